package ui

import android.content.Context
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.feed.setUpperTitle as builderUpperTitle

typealias ColorFilterUtil = util.ColorFilterUtil

typealias IntentUtil = util.IntentUtil

typealias ViewUtils = util.ViewUtils

fun Context.getColorCompat(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)

fun TextView.setTextOrGone(text: CharSequence?) = util.ViewUtils.setTextOrGone(this, text)

fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder = builderUpperTitle(title)

/** The manager's appearance holder; it keeps no state of its own yet. */
class Appearance

/** What the manager's UI-module factory creates; it carries no state. */
class UiModule

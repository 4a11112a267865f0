package util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import app.feed.isThanksSection as sectionIsThanks
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.gui.section.SectionItemNavigator

/** The text with surrounding blanks removed and each run of whitespace made one space. */
fun String.cleanText(): String = trim().replace(Regex("\\s+"), " ")

/** The text, trimmed, as it is to be shown; null when nothing is left. */
fun String.toDisplayText(): String? = trim().takeIf { it.isNotEmpty() }

fun <T : CharSequence> T.toNullIfBlank(): T? = if (isBlank()) null else this

fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

/** The receiver used as the format of [args]. */
fun String.formatBy(vararg args: Any?): String = StringFormatter.format(this, *args)

fun copyToClipboard(context: Context, text: CharSequence?) = IntentUtil.copyToClipboard(context, text)

fun hideSoftKeyboard(activity: Activity) = IntentUtil.hideSoftKeyboard(activity)

fun getColor(context: Context, colorOrAttrId: Int): Int = ViewUtils.resolveColor(context, colorOrAttrId)

fun resolveColor(context: Context, colorOrAttrId: Int): Int = ViewUtils.resolveColor(context, colorOrAttrId)

fun Context.getColorCompat(colorOrAttrId: Int): Int = ViewUtils.resolveColor(this, colorOrAttrId)

fun Context.getAttrColor(colorOrAttrId: Int): Int = ViewUtils.resolveColor(this, colorOrAttrId)

/** The activity this context stands for, or null. */
fun Context.getActivity(): Activity? = IntentUtil.findActivity(this)

/** The activity the view is shown in; throws when it is not a FlipboardActivity. */
fun View.getFlipboardActivity(): FlipboardActivity = IntentUtil.findActivity(context) as FlipboardActivity

@JvmName("flipboardActivityOf")
fun getFlipboardActivity(view: View): FlipboardActivity = view.getFlipboardActivity()

fun PackageManager.isAppInstalled(packageName: String): Boolean =
    try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

fun isThanksSection(section: Section): Boolean = section.sectionIsThanks()

/** Where [value] lies between [min] and [max], from 0 to 1 (values outside are held at the ends). */
fun normalizeRange(value: Float, min: Float, max: Float): Float = ViewUtils.normalize(value, min, max).coerceIn(0f, 1f)

/** Shows [text], or hides the view when there is none. */
infix fun TextView.setTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

/** A short side to side shake of [view], as for input that is not accepted. */
fun createShakeAnimator(view: View): Animator {
    val distance = 8 * view.resources.displayMetrics.density
    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0f)
        .setDuration(400)
}

/**
 * Opens [item] of [section] as a tap in the feed does, from [view]. Nothing opens for an item
 * that cannot be shown. [title] names where the item was found (the story board it belongs to);
 * the item is opened the same way whatever it is.
 */
@Suppress("UNUSED_PARAMETER")
fun openItem(activity: FlipboardActivity, view: View?, section: Section, item: flipboard.model.FeedItem, navFrom: String, title: String?) {
    val validItem = flipboard.model.toValidItem(item) ?: return
    SectionItemNavigator.openItem(validItem, section, 0, null, activity, false, view, navFrom)
}

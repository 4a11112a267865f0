package dialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.feed.setTitleFromResource as builderTitleFromResource

typealias AlertDialogBuilder = dialogs.AlertDialogBuilder

typealias AlertDialogListener = dialogs.AlertDialogListener

typealias FLAlertDialogFragment = dialogs.AlertDialogFragment

/** Sets the title from a string resource, in upper case. */
fun MaterialAlertDialogBuilder.setTitleFromResource(titleId: Int): MaterialAlertDialogBuilder = builderTitleFromResource(titleId)

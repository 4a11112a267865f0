package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Callbacks of an [AlertDialogFragment]. Every method does nothing unless overridden; callers
 * override the one of the names given for an event that suits them, and each is called when it
 * happens.
 */
abstract class AlertDialogListener {

    // positive button
    open fun onPositive(dialog: DialogFragment) {}
    open fun onPositiveClick(dialog: DialogFragment) {}
    open fun onPositiveClicked(dialog: DialogFragment) {}
    open fun onPositiveButton(dialog: DialogFragment) {}
    open fun onPositiveButtonClicked(dialog: DialogFragment) {}
    open fun onConfirm(dialog: DialogFragment) {}

    // negative button
    open fun onNegative(dialog: DialogFragment) {}
    open fun onNegativeClick(dialog: DialogFragment) {}
    open fun onNegativeClicked(dialog: DialogFragment) {}
    open fun onNegativeButton(dialog: DialogFragment) {}
    open fun onNegativeButtonClicked(dialog: DialogFragment) {}

    // neutral button
    open fun onNeutral(dialog: DialogFragment) {}
    open fun onNeutralClick(dialog: DialogFragment) {}
    open fun onNeutralButton(dialog: DialogFragment) {}
    open fun onNeutralButtonClicked(dialog: DialogFragment) {}

    /** Any of the buttons was pressed. */
    open fun onClick(dialog: DialogFragment) {}

    /** The item at [index] of the dialog's list was chosen. */
    open fun onItemClick(dialog: DialogFragment, index: Int) {}

    /** The dialog was cancelled (back key or a touch outside). */
    open fun onCancel(dialog: DialogFragment) {}
    open fun onCanceled(dialog: DialogFragment) {}

    /** The dialog went away, whatever the cause. */
    open fun onDismiss(dialog: DialogFragment) {}
    open fun onDialogDismissed(dialog: DialogFragment) {}
    open fun onClosed(dialog: DialogFragment) {}

    internal fun dispatchPositive(dialog: DialogFragment) {
        onPositive(dialog)
        onPositiveClick(dialog)
        onPositiveClicked(dialog)
        onPositiveButton(dialog)
        onPositiveButtonClicked(dialog)
        onConfirm(dialog)
        onClick(dialog)
    }

    internal fun dispatchNegative(dialog: DialogFragment) {
        onNegative(dialog)
        onNegativeClick(dialog)
        onNegativeClicked(dialog)
        onNegativeButton(dialog)
        onNegativeButtonClicked(dialog)
        onClick(dialog)
    }

    internal fun dispatchNeutral(dialog: DialogFragment) {
        onNeutral(dialog)
        onNeutralClick(dialog)
        onNeutralButton(dialog)
        onNeutralButtonClicked(dialog)
        onClick(dialog)
    }

    internal fun dispatchCancel(dialog: DialogFragment) {
        onCancel(dialog)
        onCanceled(dialog)
    }

    internal fun dispatchDismiss(dialog: DialogFragment) {
        onDismiss(dialog)
        onDialogDismissed(dialog)
        onClosed(dialog)
    }
}

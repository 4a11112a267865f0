package flipboard.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * A progress dialog with a message, shown while a screen waits for work to finish. Show it with
 * [FlipboardActivity.showDialog] and close it with [FlipboardActivity.dismissAlertDialog].
 */
class AlertDialogListener() : DialogFragment() {

    private var onCancel: ((AlertDialogListener) -> Unit)? = null

    constructor(activity: FlipboardActivity, messageRes: Int) : this() {
        arguments = Bundle().apply {
            if (messageRes != 0) putString(ARG_MESSAGE, activity.getString(messageRes))
        }
    }

    /** Whether the progress is shown as a spinner (true) or as a bar. */
    var isIndeterminate: Boolean
        get() = arguments?.getBoolean(ARG_INDETERMINATE, true) ?: true
        set(value) {
            (arguments ?: Bundle().also { arguments = it }).putBoolean(ARG_INDETERMINATE, value)
        }

    /** Called when the user cancels the dialog (back key or outside touch). */
    fun setOnCancelListener(listener: (AlertDialogListener) -> Unit) {
        onCancel = listener
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        ProgressDialog(requireContext()).apply {
            isIndeterminate = this@AlertDialogListener.isIndeterminate
            setMessage(arguments?.getString(ARG_MESSAGE))
        }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.invoke(this)
    }

    private companion object {
        const val ARG_MESSAGE = "message"
        const val ARG_INDETERMINATE = "indeterminate"
    }
}

/*
 * Passes a dialog list click to the listener at the same index, along with the fragment's dialog.
 */
package app.feed

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogListener

class DialogItemClickListener internal constructor(private val listeners: List<DialogInterface.OnClickListener>) : AlertDialogListener() {
    override fun onItemClick(d: DialogFragment, which: Int) {
        listeners[which].onClick(d.getDialog(), which)
    }
}

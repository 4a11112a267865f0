package app.feed

import android.content.DialogInterface
import androidx.fragment.app.c_2
import gi.AlertDialogListener
import java.util.ArrayList

class DialogItemClickListener internal constructor(private val listeners: ArrayList<DialogInterface.OnClickListener>) : AlertDialogListener() {
    /**
     * which indexes the list directly, so it needs one listener per dialog item or the lookup
     * throws.
     */
    override fun onItemClick(d: c_2, which: Int) {
        listeners[which].onClick(d.R3(), which)
    }
}

package textevents

import android.widget.TextView
import app.text.events.textChanges as viewTextChanges

object TextEvents {
    /** The text of [view], emitted on each change. */
    @JvmStatic
    fun textChanges(view: TextView) = view.viewTextChanges()
}

package app.feed

import androidx.fragment.app.c_2
import flipboard.model.FlapObjectResult
import gi.AlertDialogListener
import kj.EmptyObserver
import tj.m_2

class FlapResultDialogCallback internal constructor(private val request: m_2<FlapObjectResult<*>>) : AlertDialogListener() {
    /**
     * The request is touched only on the positive choice; other buttons leave it alone.
     */
    override fun onPositive(dialog: c_2) {
        request
        .a(EmptyObserver())
    }
}

/*
 * On a positive dialog answer, subscribes to the prepared request with an EmptyObserver; no other
 * answer is overridden.
 */
package app.feed

import androidx.fragment.app.DialogFragment
import flipboard.model.FlapObjectResult
import dialogs.AlertDialogListener
import observers.EmptyObserver
import io.reactivex.rxjava3.core.Observable

class FlapResultDialogCallback internal constructor(private val request: Observable<FlapObjectResult<*>>) : AlertDialogListener() {
    override fun onPositive(dialog: DialogFragment) {
        request
        .subscribe(EmptyObserver())
    }
}

package flipboard.util

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import reporting.logException

/** Dialogs about a section that several screens open. */
object SectionUtil {

    /**
     * Fetches the contributors of the magazine [sectionId] and lists their names in a dialog. A
     * failed request shows nothing. [navFrom] names the screen it was opened from.
     */
    @JvmStatic
    fun showContributorsDialog(context: Context, sectionId: String, navFrom: String) {
        FlipboardManager.instance.flapClient.client.magazineContributors(sectionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val names = response.contributors.orEmpty().map { it.authorDisplayName ?: it.userid ?: "" }
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.contributors_header)
                    .setItems(names.toTypedArray(), null)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }, { error ->
                logException(error)
            })
    }
}

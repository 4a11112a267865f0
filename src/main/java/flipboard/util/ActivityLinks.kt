package flipboard.util

import android.app.Activity
import flipboard.activities.GenericFragmentActivity
import res.R

/** Opens the app's own information screens. */
object ActivityLinks {
    /** Opens the legal notices (the licences of the software the app bundles). */
    @JvmStatic
    fun openLegalNotices(activity: Activity, navFrom: String) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(R.string.legal_notices), 4, navFrom))
    }
}

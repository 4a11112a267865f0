/*
 * Hosts a ProfileView and reloads it on every visibility change, shown or hidden. The load uses
 * the nav-from argument, or "simple_content_guide" when that argument is missing.
 */
package account

import ads.ProfileView
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

class ContentGuideFragment : BaseContentFragment() {
    private var contentGuideView: ProfileView? = null

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        contentGuideView?.load(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView {
        val context: Context = inflater.context
        return ProfileView(context).also {
            contentGuideView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the reference dropped, visibility changes after the view is gone skip the load.
        contentGuideView = null
    }
}

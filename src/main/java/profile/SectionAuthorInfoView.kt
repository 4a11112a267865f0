/*
 * Builds the followers sheet on demand. createView makes the list with its optional heading,
 * starts the first page request and returns the list inside a scroll view. Each page is requested
 * on an IO thread, and its rows are added on the main thread. The next page is then requested, so
 * pages load one after another until the server stops giving a new page key or the list leaves the
 * window. A page without success ends the chain quietly, and an error ends it with only a log
 * entry.
 */
package profile

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import observers.EmptyObserver
import util.observeOnMain
import util.subscribeOnIo

/**
 * The followers of the user [userId], for a sheet: [authorName] as the heading, then one row per
 * follower as the pages arrive from the server. Tapping a follower opens their profile.
 */
class SectionAuthorInfoView(
    private val activity: Activity,
    private val userId: String,
    private val authorName: String?
) {

    fun createView(): View {
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // A null or blank name gives no heading, so the first row is then a follower.
            if (!authorName.isNullOrBlank()) {
                addView(createRow(authorName).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                })
            }
        }
        // Loading starts before the view is attached. The first page's rows are added either way,
        // but each later page is requested only while the list is attached.
        loadFollowers(list, null)
        return ScrollView(activity).apply {
            addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Adds the page of followers at [pageKey] (the first when null) to [list], then the next page. */
    private fun loadFollowers(list: LinearLayout, pageKey: String?) {
        FlipboardManager.instance.flapClient.client.getFollowers(userId, pageKey)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { result ->
                if (result.success) {
                    result.items?.forEach { list.addView(createFollowerRow(it)) }
                    val nextPageKey = result.pageKey
                    // Stops on an empty key, or on a key equal to the one just read, so a server
                    // that answers the request for page "p2" with "p2" again does not loop. It
                    // also stops once the list is off the window.
                    if (!nextPageKey.isNullOrEmpty() && nextPageKey != pageKey && list.isAttachedToWindow) {
                        loadFollowers(list, nextPageKey)
                    }
                }
            }
            .subscribe(EmptyObserver())
    }

    private fun createFollowerRow(link: FeedSectionLink): View =
        createRow(link.title ?: link.remoteid).apply {
            setOnClickListener {
                // Opens the follower as a profile section, found by remote id.
                SectionNavigator.fromSectionId(link.remoteid, feedType = "profile", title = link.title)
                    .startActivity(activity, navFrom = "profile")
            }
        }

    private fun createRow(text: CharSequence): TextView {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
        return TextView(activity).apply {
            this.text = text
            setPadding(padding, padding, padding, padding)
        }
    }
}

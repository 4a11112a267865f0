package feed

import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import app.feed.isThanksSection as sectionIsThanks
import app.feed.prependHashtag as feedPrependHashtag
import app.feed.setTitleFromResource as builderTitleFromResource
import util.getFlipboardActivity as utilGetFlipboardActivity

/** The activity the view is shown in. */
fun View.getActivity(): FlipboardActivity = utilGetFlipboardActivity()

fun Section.isThanksSection(): Boolean = sectionIsThanks()

/** The text with a hash sign before it, as topics are shown. */
fun CharSequence.prependHashtag(): CharSequence = feedPrependHashtag()

@JvmName("prependHashtagOf")
fun prependHashtag(text: CharSequence?): CharSequence? = text?.feedPrependHashtag()

/** Sets the title of [builder] from a string resource, in upper case. */
fun setTitleFromResource(builder: MaterialAlertDialogBuilder, titleId: Int): MaterialAlertDialogBuilder =
    builder.builderTitleFromResource(titleId)

/** Sets the title of the alert fragment from a string resource, in upper case. */
fun setTitleFromResource(dialog: AlertDialogFragment, titleId: Int): AlertDialogFragment = dialog.setUpperTitle(titleId)

/**
 * Opens the video player for [item], whose video is at [videoUrl], reached from the section
 * [originSectionId]; [moreVideosSectionId] gives the videos offered next. With [singleTop] an open
 * player takes the new video instead of a new one opening. Without a video URL nothing opens.
 * [fromVideoList] tells that the choice was made in the player's own list, where the screen stays
 * without a transition animation.
 */
fun launchVideoPlayer(
    activity: FlipboardActivity,
    originSectionId: String?,
    moreVideosSectionId: String?,
    feedItemId: String?,
    item: flipboard.model.FeedItem,
    videoUrl: String?,
    navFrom: String,
    singleTop: Boolean,
    fromVideoList: Boolean,
    startMethod: String?
) {
    val url = videoUrl ?: return
    val intent = flipboard.activities.TvVideoActivity.buildIntent(
        activity, url, navFrom, originSectionId, moreVideosSectionId, feedItemId ?: item.id, singleTop, startMethod, null
    )
    activity.startActivity(intent)
    if (fromVideoList) {
        activity.overridePendingTransition(0, 0)
    }
}

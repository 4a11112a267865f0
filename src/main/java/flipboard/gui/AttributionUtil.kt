package flipboard.gui

import android.content.Context
import flipboard.model.FeedItem
import res.R

/** Texts for the attribution lines of items. */
object AttributionUtil {

    /**
     * Who passed a social post on, for the subtitle of its attribution: "Shared by" the author of
     * a retweet, or "Posted by" the original author of a tweet quoted by another. Null for any
     * other item, and for a retweet without an author name.
     */
    @JvmStatic
    fun getSubtitleText(context: Context, item: FeedItem): CharSequence? {
        if (item.isRetweetText) {
            val author = item.authorDisplayName
            return if (author.isNullOrEmpty()) null else context.getString(R.string.attr_shared_by_s, author)
        }
        val original = item.findOriginal()
        if (item.isAttributionTweet && original !== item) {
            return context.getString(R.string.attr_tweeted_by_s, original.authorDisplayName ?: "")
        }
        return null
    }
}

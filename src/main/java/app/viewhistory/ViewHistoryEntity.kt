/*
 * A history row holding a feed item's id, when it was viewed in whole seconds, the validated item
 * and its display fields. The companion builds rows from feed items and supplies the diff rules
 * that the paging adapter uses.
 */
package app.viewhistory

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.toValidItem

data class ViewHistoryEntity(
    val id: String,
    val timeViewedSeconds: Long,
    val validItem: ValidItem<FeedItem>,
    val title: String?,
    val publisherName: String?,
    val domainName: String?,
    val type: String
) {
    companion object Factory {
        /**
         * Rows are the same item when their ids match. Their contents match only when every field
         * is equal, so a re-viewed item with a new timeViewedSeconds counts as changed and is
         * rebound.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<ViewHistoryEntity> =
            object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
                override fun areContentsTheSame(
                    oldItem: ViewHistoryEntity,
                    newItem: ViewHistoryEntity
                ): Boolean {
                    return oldItem == newItem
                }

                override fun areItemsTheSame(
                    oldItem: ViewHistoryEntity,
                    newItem: ViewHistoryEntity
                ): Boolean {
                    return oldItem.id == newItem.id
                }
            }

        val diffCallback: DiffUtil.ItemCallback<ViewHistoryEntity>
            get() {
                return DIFF_CALLBACK
            }

        /**
         * Returns null if the item fails validation, is not a post, section link or video, or has
         * no id. The view time is whole seconds from the current clock, so 5999 ms becomes 5.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            val validItem = toValidItem(feedItem, false) ?: return null
            // Only posts, section links and videos are kept in the history
            if (!(validItem is PostItem || validItem is SectionLinkItem || validItem is VideoItem)) {
                return null
            }

            return ViewHistoryEntity(
                id = validItem.id ?: return null,
                timeViewedSeconds = System.currentTimeMillis() / 1000L,
                validItem = validItem,
                title = ViewHistoryHelper.getItemTitle(validItem),
                publisherName = ViewHistoryHelper.getSourceName(validItem),
                domainName = validItem.sourceDomain,
                type = validItem.type
            )
        }
    }
}

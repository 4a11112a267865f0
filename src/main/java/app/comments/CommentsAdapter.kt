/*
 * Turns a feed item's commentary results into a flat list of rows for a RecyclerView: a header, an
 * optional quote of the shared original, nested comment trees, "load more" and hidden-comment
 * rows, reply buttons, a thread-overflow row and related magazines. rebuildDisplayList is the one
 * place that builds that list from `items`. It runs at construction and again after expanding,
 * loading, removing, blocking and updateItems. The sets `overflowLoadedItems` and
 * `expandedHiddenItems` and the `collapsed` flag persist across rebuilds and decide which rows
 * appear. Holders call back through the implemented action interfaces. Each row's CommentType
 * ordinal is its view type.
 */
package app.comments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.gui.comments.CommentType
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.ActivityUtils
import app.feed.SocialHelper
import holders.CommentOverflowHolder
import holders.HiddenCommentOverflowHolder
import holders.MagazinesHolder
import holders.ReplyButtonHolder
import holders.ThreadOverflowHolder
import observers.EmptyObserver
import res.R
import app.usage.UsageEvents
import util.copyToClipboard
import util.formatBy
import util.getActivity
import util.observeOn
import util.subscribeOn

/**
 * Serves as the adapter and as the action target for every holder type it creates, so clicks in
 * header, overflow, vote and hidden-comment rows come back here.
 */
internal class CommentsAdapter(
        private val commentsView: CommentsView,
        context: Context,
        private val section: Section,
        private var item: FeedItem,
        private var items: List<CommentaryResult.Item>,
        private var commentaryHandler: CommentaryHandler,
        private var commentsTitle: String?)
: RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        HeaderHolder.HeaderActions,
        ThreadOverflowHolder.ThreadOverflowActions,
        CommentOverflowHolder.OverflowActions,
        CommentViewHolder.OnVoteListener,
        HiddenCommentOverflowHolder.HiddenOverflowActions {

    /**
     * While true, only the first result item's thread is listed, followed by a ThreadOverflowItem.
     * Nothing shown here sets it back to true after expandThread or the no-comments check clears
     * it.
     */
    private var collapsed = true
    /**
     * Set and cleared in onViewAttachedToWindow/onViewDetachedFromWindow so refreshHeader only
     * reaches a header that is on screen.
     */
    private var headerHolder: HeaderHolder? = null

    private val inflater = LayoutInflater.from(context)
    private val displayList = arrayListOf<CommentListItem>()
    private val flagInappropriateLabel = context.resources.getString(R.string.flag_inappropriate)
    private val removeCommentLabel = context.resources.getString(R.string.action_sheet_remove_comment)
    private val blockUserLabel = context.resources.getString(R.string.block_user_with_name)
    /**
     * Result items whose full comment list was requested. Once added, the "more comments" row is
     * suppressed and hidden comments become eligible for display.
     */
    private val overflowLoadedItems = mutableSetOf<CommentaryResult.Item>()
    /**
     * Result items whose hidden comments the user revealed. Later rebuilds list them inline
     * instead of behind a HiddenCommentOverflowItem.
     */
    private val expandedHiddenItems = mutableSetOf<CommentaryResult.Item>()

    /**
     * Maps every listed comment, nested replies included, to the result item that owns it, so
     * removeComment2 can delete it from the right list.
     */
    private val commentToItem = mutableMapOf<Commentary, CommentaryResult.Item>()

    init {
        rebuildDisplayList()
    }

    /**
     * The HeaderItem is always added first, so position 0 is the header. onViewAttachedToWindow
     * relies on this.
     */
    private fun rebuildDisplayList() {
        displayList.clear()
        displayList.add(HeaderItem(section, item))

        // With no result items the list holds only the header.
        if (items.isEmpty()) {
            return
        }

        // Result items without a target item inherit the adapter's item, so reply buttons and
        // CommentItem.replyItem point at it.
        items.forEach { resultItem ->
            if (resultItem.item == null) {
                resultItem.item = item
            }
            resultItem.commentary.forEach { commentary ->
                commentToItem[commentary] = resultItem
            }
        }

        // If the first result item has no comment-type entries (only shares, say), there is
        // nothing to collapse, so the whole thread is shown.
        val hasNoComments = items[0].commentary?.filter { it.isComment }?.size == 0
        if (hasNoComments) {
            collapsed = false
        }

        // Index 0 is the local thread and gets the caption/quote treatment. Later threads appear
        // only when expanded, each preceded by its own InsertedCommentItem header row.
        items.forEachIndexed { index, resultItem ->
            val isLocalItem = index == 0
            if (isLocalItem) {
                addResultItem(resultItem, true)
            } else if (!collapsed) {
                displayList.add(InsertedCommentItem(resultItem))
                addResultItem(resultItem, false)
            }
        }
        // Example: four collapsed result items give ThreadOverflowItem(3), one per hidden thread.
        // The usage event is submitted on every rebuild that shows this row.
        if (collapsed && items.size > 1) {
            displayList.add(ThreadOverflowItem(items.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow").submit()
        }

        // Related magazines, when there are any, are always the last row.
        val shareItems = getShareMagazines()
        if (shareItems.isNotEmpty()) {
            displayList.add(MagazinesItem(shareItems))
        }
    }

    /**
     * Appends one thread in this order: quote, visible comment trees, "more comments" row, hidden
     * comments, reply button.
     */
    private fun addResultItem(resultItem: CommentaryResult.Item, setCaption: Boolean) {
        val originalItem = item.findOriginal()

        // an attributed item that differs from its original and is not a retweet of it shows the original as a quote
        if (setCaption && item.isAttributionTweet && originalItem != item && !item.primaryItem.isRetweetText) {
            // manually create a comment containing the shared item metadata

            val authorComment = Commentary()
            with(authorComment) {
                authorDisplayName = originalItem.authorDisplayName
                text = originalItem.plainText
                userid = originalItem.userid
                dateCreated = originalItem.dateCreated
                isResponse = true
                service = originalItem.service
            }
            // The synthetic comment carries the original item's author, text and date, so it
            // renders like a comment quoting the shared content.
            val authorCommentItem = QuoteItem(authorComment, item)
            displayList.add(authorCommentItem)
        }

        val replyingTo = resultItem.item
        // Only top-level comment entries that are not hidden and whose author is not blocked start
        // a visible tree.
        val comments = resultItem.commentary?.filter { it.isComment && !it.hidden && !FlipboardManager.instance.accountService.isUserBlocked(it.userid) } ?: emptyList()
        comments.forEach { comment ->
            addCommentTree(comment, resultItem, 0, comment)
        }


        // countComments counts every comment-type entry loaded so far, including hidden ones and
        // nested replies. Example: commentCount 10 with two loaded comments that each have one
        // reply gives 4, so the overflow row offers 6 more.
        val totalComments = countComments(resultItem)
        val hiddenComments = resultItem.commentCount - totalComments
        if ("flipboard" == item.service && !overflowLoadedItems.contains(resultItem) && hiddenComments > 0) {
            displayList.add(CommentOverflowItem(resultItem, hiddenComments))
        }

        // Hidden comments are considered only after the full list was loaded. They stay folded
        // into one row until showHiddenComments records the expansion, then each is listed at
        // depth 0.
        val hiddenCommentaries = resultItem.commentary.filter { it.isComment && it.hidden }
        if (overflowLoadedItems.contains(resultItem) && hiddenCommentaries.isNotEmpty()) {
            if (!expandedHiddenItems.contains(resultItem)) {
                displayList.add(HiddenCommentOverflowItem(resultItem, hiddenCommentaries))
            } else {
                hiddenCommentaries.forEach {
                    displayList.add(CommentItem(it, resultItem.item, 0, it))
                }
            }
        }

        // The count passed on is the number of visible top-level comments, not commentCount.
        if (replyingTo != null && replyingTo.canReply && !FlipboardManager.instance.accountService.isReplyDisabled()) {
            displayList.add(ReplyItem(replyingTo, comments.size, setCaption))
        }
    }

    private fun countComments(resultItem: CommentaryResult.Item): Int {
        return resultItem.commentary
                .filter { it.isComment }
                .sumBy { countNestedComments(it) }
    }

    /**
     * Counts the comment plus all comment-type replies at any depth.
     */
    private fun countNestedComments(comment: Commentary): Int {
        val referredBy = comment.referredByItems?.filter { it.isComment }
        return 1 + (referredBy?.sumBy { countNestedComments(it) } ?: 0)
    }

    /**
     * Adds the comment and then its replies depth-first, so each reply sits directly below its
     * parent. Depths 0, 1 and 2 are listed; the depth check stops before going deeper.
     */
    private fun addCommentTree(comment: Commentary, resultItem: CommentaryResult.Item, depth: Int, replyComment: Commentary) {
        val displayComment = CommentItem(comment, resultItem.item, depth, replyComment)
        displayList.add(displayComment)

        // Replies are registered here as well, so they can be removed like top-level comments.
        commentToItem[comment] = resultItem

        if (depth > 1) {
            return
        }

        // With a limit of 1, depth-1 children get the tree's root as reply target, and depth-2
        // children get their depth-1 parent.
        comment.referredByItems?.forEach { child ->
            addCommentTree(child, resultItem, depth + 1, if (depth + 1 == COMMENT_NESTING_LEVEL_LIMIT) replyComment else comment)
        }
    }

    override fun getItemCount() = displayList.size

    /**
     * Ids are positions, so a rebuild can give the same id to a different row.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * onCreateViewHolder turns this ordinal back into CommentType with values()[viewType].
     */
    override fun getItemViewType(position: Int) = displayList[position].type.ordinal

    /**
     * Returns without doing anything if the holder lacks a result item or feed item. The item is
     * marked loaded before the request, so a rebuild during the fetch already omits the overflow
     * row.
     */
    override fun loadCommentOverflow(commentOverflowHolder: CommentOverflowHolder) {
        val resultItem = commentOverflowHolder.resultItem ?: return
        val feedItem = resultItem.item ?: return
        overflowLoadedItems.add(resultItem)

        commentOverflowHolder.loadingView.visibility = View.VISIBLE

        // Only the first result item of the response is read. The spinner is hidden in doFinally,
        // so it also goes away on error.
        FlipboardManager.instance.flapClient.client.getComments(feedItem.id).observeOn().subscribeOn()
                .doOnNext { commentaryResult -> appendCommentsToItem(resultItem, commentaryResult.items[0].commentary) }
                .doFinally {
                    commentOverflowHolder.loadingView.visibility = View.GONE
                }
                .subscribe(EmptyObserver())
    }

    /**
     * Replaces, not appends, the result item's comments with the fetched list minus blocked
     * authors, then rebuilds and redraws the whole list.
     */
    fun appendCommentsToItem(resultItem: CommentaryResult.Item, list: List<Commentary>) {
        val cleanComments = list.filterNot { FlipboardManager.instance.accountService.isUserBlocked(it.userid) }
        resultItem.also {
            it.commentary.clear()
            it.commentary.addAll(cleanComments)
        }
        overflowLoadedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * Removes the comment on the server and rebuilds the list once that succeeds.
     */
    private fun removeComment2(activity: FlipboardActivity, holder: CommentViewHolder) {
        // Takes the current item at call time, since updateItems can replace `item` before the
        // request completes.
        val item = this.item
        // The removing state stays on until the error path resets it or the success path rebuilds
        // the list.
        holder.setRemovingState(true)
        ActivityUtils.bindToView(FlipboardManager.instance.flapClient.client.removeComment(item.feedItemSocialId, holder.comment.id)
                .observeOn().subscribeOn(), commentsView)
                .doOnError { _ ->
                    holder.setRemovingState(false)
                    val errMsgTpl = activity.getString(R.string.social_error_short_title_format)
                    val errMsgVar = activity.getString(R.string.remove_button)
                    activity.toaster.showError(errMsgTpl.formatBy(errMsgVar))
                }
                .doOnNext {
                    // On success the comment is dropped from its owning result item. The view is
                    // refreshed through commentsView with the title, not through notify calls.
                    commentToItem[holder.comment]?.removeComment(holder.comment)
                    rebuildDisplayList()
                    commentsView.refresh(commentsTitle)
                }
                .subscribe(EmptyObserver())
    }

    /**
     * Shows dialog to perform actions for a particular comment. Returns true if there are actions that can be taken,
     * false otherwise.
     */
    private fun showCommentOptionsDialog(holder: CommentViewHolder): Boolean {
        // Example: a deletable, reportable comment gives 1+2+1=4 options (remove 0, block 1, flag
        // 2, copy 3). A comment that is neither has only copy, at 0. Unused indices stay -1, so
        // they never match a clicked index.
        val optionCount = (if (holder.comment.canDelete) 1 else 0) + (if (SocialHelper.isReportable(holder.comment)) 2 else 0) + 1
        val list = arrayOfNulls<CharSequence>(optionCount)
        var count = 0
        var removeCommentIndex = -1
        if (holder.comment.canDelete) {
            list[count] = removeCommentLabel
            removeCommentIndex = count++
        }
        var blockUserIndex = -1
        var flagIndex = -1
        if (SocialHelper.isReportable(holder.comment)) {
            list[count] = blockUserLabel.formatBy(holder.comment.authorDisplayName)
            blockUserIndex = count++
            list[count] = flagInappropriateLabel
            flagIndex = count++
        }

        val copyOptionIndex = count
        list[copyOptionIndex] = commentsView.resources.getString(R.string.copy_comment)

        // The cast assumes the view's context resolves to a FlipboardActivity.
        val activity = holder.itemView.context.getActivity() as FlipboardActivity
        val builder = AlertDialogBuilder()
        builder.setItems(list)
        builder.setListener(CommentOptionsListener(flagIndex, holder, this, activity, removeCommentIndex, blockUserIndex, copyOptionIndex))
        builder.showFrom(activity, "comment_options")

        // The copy option is always counted, so optionCount is at least 1 and this returns true.
        return optionCount != 0
    }

    /**
     * Clears `collapsed` for good, so every later rebuild lists all threads.
     */
    override fun expandThread() {
        collapsed = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    override fun openFeedItem(activity: FlipboardActivity, fromTopic: Boolean) {
        SocialHelper.openItemDetail(item, activity, "social_card")
    }

    /**
     * Rebuilds without any notify call. `collapsed` and both tracking sets keep their current
     * contents across the swap.
     */
    fun updateItems(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item>, title: String?) {
        item = feedItem
        items = resultItemList
        commentsTitle = title
        rebuildDisplayList()
    }

    /**
     * Returns the creation date of the item when its caption is shown, 0 otherwise.
     */
    fun getCaptionDateCreated(): Long {
        if (!item.hideCaptionInAttribution && !item.plainText.isNullOrEmpty()) {
            return item.dateCreated
        }
        return 0L
    }

    /**
     * Returns the position of the last comment written by the signed-in flipboard account, or -1.
     */
    fun findLastOwnCommentPosition(): Int {
        val account = FlipboardManager.instance.accountService.getAccount("flipboard")
        if (account != null) {
            // Matches by display name, so a comment by another user with the same display name
            // also matches.
            return displayList.indexOfLast { it is CommentItem && it.displayComment.authorDisplayName == account.displayName }
        }
        return -1
    }

    fun refreshHeader() = headerHolder?.refresh()

    /**
     * Returns the position of the last comment that replies to [feedItem], or -1.
     */
    fun findLastCommentPosition(feedItem: FeedItem): Int {
        // Compares the row's reply target with the given item using equals.
        return displayList.indexOfLast { it is CommentItem && it.replyItem == feedItem }
    }

    /**
     * Only share entries of the first result item that have a magazine section link become
     * magazines. Entries without one are skipped through the labelled return.
     */
    private fun getShareMagazines(): List<Magazine> {
        return if (items.isNotEmpty()) {
            items[0].commentary
                    .filter { it.isShare }
                    .mapNotNull { Magazine(it.findMagazineSectionLink() ?: return@mapNotNull null) }
                    .toList()
        } else {
            emptyList()
        }
    }

    /**
     * After the server confirms, the user is marked blocked locally. The rebuild then drops their
     * top-level comments through the filter in addResultItem. The view refreshes with a null
     * title.
     */
    private fun blockUser(comment: Commentary) {
        val userId = comment.userid
        val observable = FlipboardManager.instance.flapClient.client.block(listOf(userId), "flipboard")
                .observeOn().subscribeOn()
        ActivityUtils.bindToView(observable, commentsView)
                .doOnComplete {
                    FlipboardManager.instance.accountService.setUserBlocked(userId, true)
                    rebuildDisplayList()
                    commentsView.refresh(null)
                }
                .subscribe(EmptyObserver())
    }

    /**
     * Both header types use HeaderHolder, and COMMENT and QUOTE share the same comment layout and
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (CommentType.values()[viewType]) {
            CommentType.GLOBAL_COMMENTARY_HEADER, CommentType.LOCAL_COMMENTARY_HEADER -> HeaderHolder(this, inflater.inflate(R.layout.comments_header, parent, false))
            CommentType.COMMENT -> CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
            CommentType.COMMENT_OVERFLOW -> CommentOverflowHolder(this, inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false))
            CommentType.QUOTE -> CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
            CommentType.REPLY_TO_THREAD_BUTTON -> ReplyButtonHolder(parent.context, inflater.inflate(R.layout.comment_reply_button, parent, false))
            CommentType.THREAD_OVERFLOW -> ThreadOverflowHolder(this, inflater.inflate(R.layout.comment_thread_overflow, parent, false))
            CommentType.HIDDEN_COMMENT_OVERFLOW -> HiddenCommentOverflowHolder(this, inflater.inflate(HiddenCommentOverflowHolder.layout, parent, false))
            CommentType.RELATED_MAGAZINES -> MagazinesHolder(inflater.inflate(R.layout.related_magazines, parent, false))
        }
    }

    /**
     * InsertedCommentItem rows are cast to HeaderHolder, so their type must map to one of the
     * header view types created above.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = displayList[position]
        if (item is HeaderItem) {
            (holder as HeaderHolder).bindHeader(item.section, item.feedItem)
        } else if (item is InsertedCommentItem) {
            (holder as HeaderHolder).bindThreadHeader(item.resultItem)
        } else if (item is QuoteItem) {
            val viewHolder = holder as CommentViewHolder
            viewHolder.bind(item.displayComment, item.replyItem, item.depth)
            // onMoreClick is reassigned on every bind because a recycled holder may show a
            // different comment.
            viewHolder.onMoreClick = { showCommentOptionsDialog(viewHolder) }
        } else if (item is ReplyItem) {
            val viewHolder = holder as ReplyButtonHolder
            viewHolder.bind(item.feedItem, commentaryHandler, item.commentCount, item.isLocal)
        } else if (item is ThreadOverflowItem) {
            val viewHolder = holder as ThreadOverflowHolder
            viewHolder.bind(item.count)
        } else if (item is CommentItem) {
            val viewHolder = holder as CommentViewHolder
            viewHolder.bind(item.displayComment, item.replyItem, item.depth, item.replyComment)
            viewHolder.onMoreClick = { showCommentOptionsDialog(viewHolder) }
        } else if (item is CommentOverflowItem) {
            val viewHolder = holder as CommentOverflowHolder
            viewHolder.bind(item.resultItem, item.index)
        } else if (item is HiddenCommentOverflowItem) {
            val viewHolder = holder as HiddenCommentOverflowHolder
            viewHolder.bind(item)
        } else if (item is MagazinesItem) {
            val viewHolder = holder as MagazinesHolder
            viewHolder.bind(item.magazines, section, this.item)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Position 0 is always the HeaderItem, so the holder there is a HeaderHolder.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as HeaderHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    /**
     * Maps the clicked row back to an action by comparing it with the indices computed in
     * showCommentOptionsDialog. An index of -1 means that option is absent.
     */
    private class CommentOptionsListener internal constructor(private val flagIndex: Int, private val holder: CommentViewHolder, private val adapter: CommentsAdapter, private val activity: FlipboardActivity, private val removeIndex: Int, private val blockIndex: Int, private val copyIndex: Int) : AlertDialogListener() {

        override fun onItemClick(clickedDialog: DialogFragment, index: Int) {
            if (index == flagIndex) {
                // Flagging goes through a dialog whose callback can block the comment's author as
                // well.
                val blockCallback = BlockUserCallback(adapter, holder)
                SocialHelper.showFlagCommentDialog(holder.comment, adapter.section, adapter.item, activity.supportFragmentManager, blockCallback, adapter.commentsView)
            } else if (index == removeIndex) {
                // Removal is not sent directly. It waits for the user to confirm in a second
                // dialog.
                val builder = AlertDialogBuilder()
                builder.setTitle(R.string.confirm)
                builder.setMessage(R.string.alert_remove_comment)
                builder.setPositiveButton(R.string.remove_button)
                builder.setNegativeButton(R.string.cancel)
                builder.setListener(RemoveConfirmListener(adapter, holder, activity))
                builder.show(activity.supportFragmentManager, "remove_comment")
            } else if (index == blockIndex) {
                adapter.blockUser(holder.comment)
            } else if (index == copyIndex) {
                copyToClipboard(adapter.commentsView.context, holder.comment.text)
            }
        }

        private class BlockUserCallback(private val adapter: CommentsAdapter, private val holder: CommentViewHolder) : SocialHelper.OnFlagCommentListener {

            override fun onFlagComment() {
                adapter.blockUser(holder.comment)
            }
        }

        private class RemoveConfirmListener(private val adapter: CommentsAdapter, private val holder: CommentViewHolder, private val activity: FlipboardActivity) : AlertDialogListener() {

            override fun onPositive(dialog: DialogFragment) {
                adapter.removeComment2(activity, holder)
            }
        }
    }

    /**
     * Sends the vote, logs it with the caller's action name, then updates the comment's local vote
     * state so the row reflects it.
     */
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialHelper.voteComment(comment, vote)
        UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, item, null)
                .set(UsageEvent.CommonEventData.method, voteAction).submit()
        comment.setUserVoteState(vote)
    }

    /**
     * Updates the list in place instead of rebuilding. It also records the expansion, so a later
     * rebuild shows these comments inline. Example: an overflow row at 7 with 3 comments is
     * removed, then rows 7 to 9 are inserted.
     */
    override fun showHiddenComments(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        expandedHiddenItems.add(resultItem)
        val position = displayList.indexOf(hiddenCommentOverflow)

        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(position)

        val comments = hiddenCommentOverflow.comments
        displayList.addAll(position, comments.map { comment -> CommentItem(comment, resultItem.item, 0, comment) })
        notifyItemRangeInserted(position, comments.size)
        UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, item, null)
                .set("number_items", comments.size).submit()
    }

    companion object {
        /**
         * Used only to choose the reply target of nested replies. The depth at which
         * addCommentTree stops is a separate literal.
         */
        private const val COMMENT_NESTING_LEVEL_LIMIT = 1
    }
}

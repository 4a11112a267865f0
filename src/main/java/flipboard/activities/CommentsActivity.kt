package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.comments.CommentaryHandler
import app.comments.CommentsAdapter
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R

/**
 * The comments on one item of a section: the item is found by "extra_item_id" in the section named
 * by "extra_section_id" (or among the items its items refer to, as a notification's item), and its
 * commentary is fetched when the screen opens.
 */
class CommentsActivity : FlipboardActivity(), CommentaryHandler {

    private val subscriptions = CompositeDisposable()

    /** The field a comment or reply is written in, at the foot of the screen. */
    override var mentionEditText: FLMentionEditText? = null
        private set

    /** The item and comment that replyTo named; the next comment replies to them. */
    private var replyItem: FeedItem? = null
    private var replyComment: Commentary? = null

    override fun getPageName(): String = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FlipboardManager.instance.user
        val sectionId = intent.getStringExtra("extra_section_id")
        var shown: Section? = null
        // A section the user does not follow has its items only where a live screen shows it, or, for
        // the notifications, in the user's notifications section.
        FlipboardActivity.forEachActivityOfType(FlipboardActivity::class.java) { if (shown == null && sectionId != null && it.currentSection?.matchesRemoteId(sectionId) == true) shown = it.currentSection }
        val section = user.findSectionById(sectionId) ?: shown ?: user.notificationsSection.takeIf { it.matchesRemoteId(sectionId) } ?: sectionId?.let { user.getSectionById(it) }
        val itemId = intent.getStringExtra("extra_item_id")
        val item = section?.findItem(itemId) ?: section?.items?.flatMap { it.referredByItems.orEmpty() }?.find { it.id == itemId }
        if (section == null || item == null) {
            finish()
            return
        }
        val commentsView = CommentsView(this)
        val adapter = CommentsAdapter(commentsView, this, section, item, emptyList(), this, null)
        commentsView.recyclerView.adapter = adapter
        View.inflate(this, R.layout.comment_reply_box, commentsView)
        mentionEditText = commentsView.findViewById(R.id.comment_reply_text)
        commentsView.findViewById<View>(R.id.comment_reply_send).setOnClickListener { postComment(commentsView, adapter, item) }
        setContentView(commentsView)
        loadComments(commentsView, adapter, item)
    }

    /** Posts the written comment (a reply, after replyTo) and then shows the comments again; an empty one is not sent. */
    private fun postComment(commentsView: CommentsView, adapter: CommentsAdapter, item: FeedItem) {
        val field = mentionEditText ?: return
        val text = field.getStrippedText()
        if (text.isEmpty()) return
        subscriptions.add(
            FlipboardManager.instance.flapClient.client.comment((replyItem ?: item).feedItemSocialId, text, field.getMentions(), replyComment?.id, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.success) {
                        field.setText("")
                        replyItem = null
                        replyComment = null
                        loadComments(commentsView, adapter, item)
                    } else {
                        toaster.showError(getString(R.string.generic_error_message))
                    }
                }, {
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    private fun loadComments(commentsView: CommentsView, adapter: CommentsAdapter, item: FeedItem) {
        subscriptions.add(
            FlipboardManager.instance.flapClient.fetchCommentary(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resultItems ->
                    val title = if (resultItems.all { it.commentary.isEmpty() }) getString(R.string.comments_empty) else null
                    adapter.updateItems(item, resultItems, title)
                    commentsView.refresh(title)
                }, {
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    override fun replyTo(item: FeedItem, comment: Commentary) {
        replyItem = item
        replyComment = comment
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            section: Section,
            item: FeedItem,
            navFrom: String?,
            isFullScreenFlip: Boolean,
            filter: UsageEvent.Filter?
        ): Intent {
            val intent = Intent(context, CommentsActivity::class.java)
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("extra_item_id", item.id)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_full_screen_flip", isFullScreenFlip)
            intent.putExtra("flipboard_filter", filter)
            return intent
        }
    }
}

/*
 * Fills one RecyclerView row with a comment: author name and avatar, body with section links,
 * relative time, service icon, an indent that grows with depth, dimming for hidden comments, and
 * an actions line. `bind` stores the comment, its reply target and its depth in holder state,
 * which the click handlers set up in `init` later read. Reply taps go through `CommentaryHandler`
 * and its mention edit text, and "more" taps go to `onMoreClick`. Vote taps flip the two toggles,
 * rebuild the actions text with the vote status and report the new vote to `OnVoteListener`.
 */
package app.comments

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.lazyViewHolderDimen
import flipboard.gui.lazyViewHolderString
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import app.feed.SocialHelper
import app.feed.TimeFormatter
import resources.ColorRes
import resources.ColorRes2
import resources.DimenRes
import resources.IdRes
import resources.StringRes
import utils.ColorFilterUtil
import utils.IntentUtil
import utils.ViewUtils

/**
 * `commentaryHandler` handles reply taps and `onVoteListener` gets vote changes; both are fixed
 * for the life of the holder, while `bind` replaces the comment data each time the row is reused.
 */
class CommentViewHolder(
        val commentaryHandler: CommentaryHandler,
        private val onVoteListener: OnVoteListener,
        itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val context: Context = itemView.context
    /**
     * Set by `bind`; the author, reply and vote handlers read it, so they must not fire before the
     * first `bind`, or the access throws.
     */
    lateinit var comment: Commentary
    /**
     * Null for a top-level comment; when set and `depth` is at least 1, the reply link sends
     * replies here instead of to `comment`.
     */
    private var parentComment: Commentary? = null
    private lateinit var replyItem: FeedItem
    /**
     * Nesting level from `bind`; it sets the start indent and picks how the reply link routes.
     */
    var depth: Int = 0
        private set
    private val replyString: String by lazyViewHolderString(StringRes.reply)
    private val optionsString: String by lazyViewHolderString(StringRes.actions_separator)
    private val moreString: String by lazyViewHolderString(StringRes.more)
    private val upvoteString: String by lazyViewHolderString(StringRes.upvoted)
    private val downvoteString: String by lazyViewHolderString(StringRes.downvoted)
    /**
     * Size passed to the default avatar drawable used as the placeholder.
     */
    private val avatarSize: Int by lazyViewHolderDimen(DimenRes.comment_avatar_size)
    /**
     * The start padding is `baseIndent + depth * indentStep`; with a base of 16 and a step of 8,
     * depth 2 gives 32.
     */
    private val baseIndent: Int by lazyViewHolderDimen(DimenRes.comment_indent)
    private val indentStep: Int by lazyViewHolderDimen(DimenRes.comment_indent_step)

    /**
     * Each view is looked up lazily by id on first access and reused after that.
     */
    private val avatarImageView: ImageView by bindView(IdRes.comment_avatar)

    private val usernameTextView: TextView by bindView(IdRes.comment_name)

    private val commentBodyTextView: TextView by bindView(IdRes.comment_body)

    private val commentActionsTextView: TextView by bindView(IdRes.comment_text_actions)

    private val timestampTextView: TextView by bindView(IdRes.comment_timestamp)

    private val commentResponseHeader: FLTextView by bindView(IdRes.comment_response_header)

    private val upvoteToggle: FLChameleonToggleButton by bindView(IdRes.comment_upvote)

    private val downvoteToggle: FLChameleonToggleButton by bindView(IdRes.comment_downvote)

    private val serviceIconView: FLMediaView by bindView(IdRes.comment_service_icon)

    private val commentActionsView: View by bindView(IdRes.comment_actions)

    /**
     * Shown in place of the actions view while `setRemovingState(true)` is in effect.
     */
    private val commentRemovingStatusView: View by bindView(IdRes.comment_removing_status)

    private val commentRemovingProgressView: FLBusyView by bindView(IdRes.comment_removing_progress)

    // A "reply" link unless the comment is a response or the user is read-only,
    // followed by the "more" link
    private val computedActionsText: SpannableStringBuilder
        get() {
            // A `var` because `FLTextUtil.appendClickableSpan` returns the builder to keep using,
            // and that value is assigned back.
            var actionsText = SpannableStringBuilder()
            // Responses and read-only users get no reply link, so the text is then only the "more"
            // link.
            if (!comment.isResponse && !FlipboardManager.instance.currentUser.isReadOnly()) {
                val replyText = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val handler = commentaryHandler
                        // Clears any draft text before a new reply target is chosen.
                        handler.mentionEditText?.setText("")
                        val parent = parentComment
                        // A reply to a nested comment goes to its parent and mentions this
                        // comment's author, instead of nesting under this comment.
                        if (depth >= 1 && parent != null) {
                            val mentionEditText = handler.mentionEditText
                            if (mentionEditText != null) {
                                // If the author has no section link, the mention is added with a
                                // null user id and only the display name.
                                val sectionLink = comment.findAuthorSectionLink()
                                mentionEditText.addMention(sectionLink?.userID, comment.authorDisplayName)
                            }
                            handler.replyTo(replyItem, parent)
                        } else {
                            handler.replyTo(replyItem, comment)
                        }
                        // Focuses the reply field and opens the keyboard so the user can type
                        // right away; this is skipped when the handler has no mention field.
                        val editText2 = handler.mentionEditText
                        if (editText2 != null) {
                            editText2.requestFocus()
                            IntentUtil.showKeyboard(itemView.context, editText2, 1)
                        }
                    }

                    // Drops the link underline and uses the theme action color, so the reply link
                    // looks like the other action text.
                    override fun updateDrawState(textPaint: TextPaint) {
                        super.updateDrawState(textPaint)
                        textPaint.isUnderlineText = false
                        textPaint.color = ViewUtils.getThemeColor(context, ColorRes.actionTextColor)
                    }
                }
                actionsText = FLTextUtil.appendClickableSpan(actionsText, replyString, replyText)
                // The separator follows the reply link, giving "reply, separator, more".
                actionsText.append(optionsString)
            }
            val moreText = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Read into a local so the null check and the call use the same value; if the
                    // owner never set `onMoreClick`, the tap does nothing.
                    val onMoreClick = onMoreClick
                    onMoreClick?.invoke()
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    super.updateDrawState(textPaint)
                    textPaint.isUnderlineText = false
                    textPaint.color = ViewUtils.getThemeColor(context, ColorRes.actionTextColor)
                }
            }
            // The "more" link is always appended, whatever the reply rule decided.
            actionsText = FLTextUtil.appendClickableSpan(actionsText, moreString, moreText)
            return actionsText
        }

    /**
     * Set by the owner of the holder; it runs when the "more" link is tapped.
     */
    var onMoreClick: (() -> Unit)? = null

    /**
     * While a comment is being removed, the author views stop taking clicks and the removing
     * status replaces the actions row; passing false restores both.
     */
    fun setRemovingState(isRemoving: Boolean) {
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }

    /**
     * Runs once per holder: it tints the removing spinner and wires the listeners. The name and
     * the avatar share one listener that opens the author's profile.
     */
    init {
        val progressDrawable = commentRemovingProgressView.indeterminateDrawable
        val accentColor = ColorFilterUtil.createColorFilter(context, ColorRes2.busy_indicator)
        progressDrawable.colorFilter = accentColor
        val openProfileListener = View.OnClickListener { onAuthorClick(this, itemView, it) }
        usernameTextView.setOnClickListener(openProfileListener)
        avatarImageView.setOnClickListener(openProfileListener)
        upvoteToggle.setOnClickListener { onUpvoteClick(this, it) }
        downvoteToggle.setOnClickListener { onDownvoteClick(this, it) }

    }

    /**
     * Starts from a new builder each call, because the getter rebuilds the links, so vote text
     * never stacks up. For UP the result is the actions, a separator, then the bold "upvoted"
     * string; for NONE only the actions are returned.
     */
    private fun computeVoteActionsText(vote: Commentary.CommentVote): SpannableStringBuilder {
        var voteActions = computedActionsText
        if (vote != Commentary.CommentVote.NONE) {
            voteActions.append(optionsString)
            val voteStatus = if (vote === Commentary.CommentVote.UP) upvoteString else downvoteString
            voteActions = FLTextUtil.appendTypefaceSpan(voteActions, voteStatus, FlipboardManager.instance.bold)
        }
        return voteActions
    }

    /**
     * Called each time the row is reused. It stores the state the click handlers read, then resets
     * every view, so nothing from the previous comment is left showing. `parentComment` defaults
     * to null for top-level comments.
     */
    fun bind(
            comment: Commentary,
            replyItem: FeedItem,
            depth: Int,
            parentComment: Commentary? = null
    ) {
        this.comment = comment
        this.parentComment = parentComment
        this.depth = depth
        this.replyItem = replyItem

        // A reused holder may still show the removing state from an earlier comment, so it is
        // cleared first.
        setRemovingState(false)
        usernameTextView.text = comment.authorDisplayName
        // Only the start padding changes; top, end and bottom keep their current values.
        itemView.setPaddingRelative(
                computeIndent(depth),
                itemView.paddingTop,
                itemView.paddingEnd,
                itemView.paddingBottom
        )

        val placeholder = ItemTextFormatter.createDefaultAvatar(context, comment.authorDisplayName, avatarSize)
        // Cleared first so a reused row never shows the previous author's avatar while the new one
        // loads.
        avatarImageView.setImageDrawable(null)
        val authorImage = comment.authorImage?.image
        // A missing or blank image URL shows the letter placeholder at once; otherwise the image
        // is loaded circle-cropped, with that placeholder shown until it arrives.
        if (authorImage == null || authorImage.isBlank()) {
            avatarImageView.setImageDrawable(placeholder)
        } else {
            val avatarUrl = comment.authorImage.image
            ImageManager.with(context).circleCrop().load(avatarUrl).placeholder(placeholder).into(avatarImageView)
        }
        val sectionLinkColumn = ViewUtils.getThemeColor(context, ColorRes.linkTextColor)
        commentBodyTextView.text = FLTextUtil.formatSectionLinks(
                comment.text,
                comment.sectionLinks,
                null,
                null,
                "sectionLink",
                sectionLinkColumn,
                null
        )

        // Long-press is enabled only for comments the user can delete or report.
        itemView.isLongClickable = comment.canDelete || SocialHelper.isReportable(comment)
        // The creation time is multiplied by 1000 before formatting, seconds to milliseconds; for
        // example 1,600,000,000 becomes 1,600,000,000,000.
        timestampTextView.text = TimeFormatter.formatRelativeTime(context, comment.dateCreated * 1000, true)

        // The icon is shown only for a non-null service other than "flipboard", and is loaded only
        // if that service's config has an icon.
        val hasServiceIcon = comment.service != null && comment.service != "flipboard"
        if (hasServiceIcon) {
            FlipboardManager.instance.getConfigService(comment.service).icon?.also {
                ImageManager.with(context).load(it).into(serviceIconView)
            }
        }

        serviceIconView.visibility = if (hasServiceIcon) View.VISIBLE else View.GONE
        commentActionsTextView.text = computedActionsText
        // Lets the reply and "more" spans in the actions text respond to taps.
        FLTextUtil.makeLinksClickable(commentActionsTextView)
        setDimmed(comment.hidden)
        // Sets both toggles from the stored vote and replaces the actions text with the vote-aware
        // version.
        updateCommentVoteState(comment.commentVoteState)
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE

        // Voting follows the same rule as the reply link: hidden for responses and for read-only
        // users.
        val hideVoting = comment.isResponse || FlipboardManager.instance.currentUser.isReadOnly()
        upvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
    }

    private fun computeIndent(depth: Int) = baseIndent + depth * indentStep

    private fun updateCommentVoteState(vote: Commentary.CommentVote) {
        upvoteToggle.isChecked = vote === Commentary.CommentVote.UP
        downvoteToggle.isChecked = vote === Commentary.CommentVote.DOWN
        commentActionsTextView.text = computeVoteActionsText(vote)
    }

    /**
     * Hidden comments fade the avatar, time, name and body to 40% alpha, while the actions and
     * vote toggles stay fully opaque.
     */
    private fun setDimmed(isDimmed: Boolean) {
        avatarImageView.alpha = if (isDimmed) 0.4f else 1.0f
        timestampTextView.alpha = if (isDimmed) 0.4f else 1.0f
        usernameTextView.alpha = if (isDimmed) 0.4f else 1.0f
        commentBodyTextView.alpha = if (isDimmed) 0.4f else 1.0f
    }

    /**
     * Gets the comment, its new vote (UP, DOWN or NONE) and an analytics label such as "upvote" or
     * "cancel_downvote".
     */
    interface OnVoteListener {
        open fun onVote(comment: Commentary, vote: Commentary.CommentVote, analyticsValue: String)
    }

    companion object {
        /**
         * Opens the author's section with "social_card" as the source; if the comment has no
         * author section link, nothing happens.
         */
        private fun onAuthorClick(holder: CommentViewHolder, itemView: View, view: View) {
            val sectionLink = holder.comment.findAuthorSectionLink()
            if (sectionLink != null) {
                val sectionNavigator = SectionNavigator.fromFeedLink(sectionLink)
                sectionNavigator.startActivity(itemView.context, "social_card")
            }
        }

        /**
         * Clears the downvote, then writes back the negation of the upvote toggle's state as read
         * here. For example, unchecked becomes checked, giving UP and "upvote", and checked
         * becomes unchecked, giving NONE and "cancel_upvote". The stored comment is not changed
         * here; only the actions text and the listener are updated.
         */
        private fun onUpvoteClick(holder: CommentViewHolder, view: View) {
            holder.downvoteToggle.isChecked = false
            var isUpvoted = !holder.upvoteToggle.isChecked
            holder.upvoteToggle.isChecked = isUpvoted
            val vote = if (isUpvoted) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
            holder.commentActionsTextView.text = holder.computeVoteActionsText(vote)
            val analyticsValue = if (isUpvoted) "upvote" else "cancel_upvote"
            holder.onVoteListener.onVote(holder.comment, vote, analyticsValue)
        }

        /**
         * Mirror of `onUpvoteClick`: it clears the upvote and flips the downvote, sending DOWN
         * with "downvote" or NONE with "cancel_downvote".
         */
        private fun onDownvoteClick(holder: CommentViewHolder, view: View) {
            holder.upvoteToggle.isChecked = false
            var isDownvoted = !holder.downvoteToggle.isChecked
            holder.downvoteToggle.isChecked = isDownvoted
            val vote = if (isDownvoted) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
            holder.commentActionsTextView.text = holder.computeVoteActionsText(vote)
            val analyticsValue = if (isDownvoted) "downvote" else "cancel_downvote"
            holder.onVoteListener.onVote(holder.comment, vote, analyticsValue)
        }
    }

}

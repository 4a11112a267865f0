/*
 * Shows a header and up to ten follow cards for the topics carried by a bound FeedItem, leaving
 * out topics whose section the user already follows. bind puts every topic into an ordered reserve
 * and binds the first cards. onMeasure hides cards that don't fit and drops the topics of the
 * cards that do fit from the reserve. When a card's follow callback fires, the card fades out,
 * takes the next reserve topic and fades back in. Impressions are logged through the section
 * tracker and stamped on the section's metadata.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import app.community.FollowCardView
import discovery.topicLogger
import extensions.prepareForDisplay
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.dimensionPixelSize
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import resources.DimenRes
import resources.IdRes
import resources.StringRes
import tracking.ActiveStateSink
import java.util.LinkedHashMap
import java.util.Locale

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : ItemLayout(context, attrs),
        ItemView, ActiveStateSink {
    private var currentItem: FeedItem? = null
    private var section: Section? = null
    /**
     * Keyed by remoteid in insertion order, so replacements come out in the filtered topic order.
     * A repeated remoteid keeps its first position but holds the later item.
     */
    private val remainingTopicsToShow = LinkedHashMap<String, FeedItem>()
    var sectionViewUsageTracker: SectionViewTracker? = null

    private val childViews = mutableListOf<FollowCardView>()
    private val headerContainerDelegate = bindView<View>(this, IdRes.follow_discovery_header)
    private val headerContainer by headerContainerDelegate
    private val headerTextDelegate = bindView<TextView>(this, IdRes.follow_discovery_header_text)
    private val headerTextView by headerTextDelegate
    private val subHeaderTextDelegate = bindView<TextView>(this, IdRes.follow_discovery_sub_header_text)
    private val subHeaderTextView by subHeaderTextDelegate
    private val childViewMarginDelegate = dimensionPixelSize(DimenRes.follow_discovery_child_margin)
    private val childViewMargin by childViewMarginDelegate
    private val spaceDelegate = dimensionPixelSize(DimenRes.follow_discovery_space)
    private val space by spaceDelegate

    override fun trackImpression(viewing: Boolean): Boolean {
        val item = currentItem
        // The shown event needs a bound item. The timestamp below is written whenever viewing is
        // true, even before bind has run.
        if (viewing && item != null) {
            sectionViewUsageTracker?.logItemShown(section, item, "pageboxList",
                    "recommended_topics", item.itemInsertIndex)
        }
        if (viewing) {
            section?.meta?.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return viewing
    }

    override fun getItem(): FeedItem? {
        return currentItem
    }

    override fun bind(sourceSection: Section?, section: Section, item: FeedItem) {
        currentItem = item
        this.section = section

        headerTextView.text = context.getString(StringRes.follow_an_interest_title)
        subHeaderTextView.text = context.getString(StringRes.follow_an_interest_body)

        val startingTopicList = item.items
        // Leave out topics whose section is already followed
        var topicList = startingTopicList?.filter {
            // A topic is kept when the user has no section with its remoteid, or has one that
            // isn't followed.
            val otherSection = FlipboardManager.instance.user.findSectionById(it.remoteid)
            otherSection == null || !otherSection.isFollowing
        }?.prepareForDisplay()
        // When the filtered chain yields null, this falls back to the unfiltered list, or to an
        // empty list if the item has no children.
        if (topicList == null) {
            topicList = startingTopicList ?: listOf()
        }
        // Reset the reserve and the cards first, so a rebind carries nothing over from the
        // previous item.
        remainingTopicsToShow.clear()
        childViews.forEach { it.visibility = View.GONE }
        if (topicList.any()) {
            val logger = topicLogger
            if (logger.isEnabled) {
                // Uses the plain logger tag for the main logger and appends the logger's name
                // otherwise. The same pattern repeats in the other log calls.
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "${topicList.size} topics to show: ${topicList.map { "[${it.title}]" }}\n" +
                                "Original list (${startingTopicList?.size}): ${startingTopicList?.map { "[${it.title}]" }}")
            }
            // Every topic enters the reserve, including those bound to cards, and onMeasure
            // removes the ones whose cards fit. For example, 14 topics with 6 fitting cards leave
            // 8 in reserve: 4 on hidden cards and 4 past the tenth card.
            topicList.forEach {
                remainingTopicsToShow[it.remoteid] = it
            }
            // zip stops at the shorter list, so only the first min(10, topic count) cards are
            // bound and shown. The rest stay GONE.
            childViews.zip(topicList).forEach { (childView, topic) ->
                childView.visibility = View.VISIBLE
                childView.bindFeedItem(topic, section)

                // The card passes itself to the callback, so replaceTopic swaps the topic on that
                // same card.
                childView.onFollow = {
                    replaceTopic(it)
                }
            }
        } else {
            val logger = topicLogger
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "No topics to show\nOriginal list (${startingTopicList?.size}): ${startingTopicList?.map { "[${it.title}]" }}")
            }
        }
    }

    /**
     * Runs when a card's fade-out ends. It rebinds the card to the replacement item and fades it
     * back in over 300 ms after a 500 ms delay.
     */
    class ReplaceTopicListener(
            private val followCard: FollowCardView,
            private val item: FeedItem,
            private val view: FollowDiscoveryListView,
            ): AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator) {
            val logger = topicLogger
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "Replacing topic: [${followCard.item?.title}] -> [${item.title}]\n" +
                                "Remaining reserve topics (${view.remainingTopicsToShow.size}): ${view.remainingTopicsToShow.map { "[${it.value.title}]" }}")
            }
            followCard.bindFeedItem(item, view.section)
            // The listener is cleared because a view's animator keeps its listener for later
            // animations. If it were left in place, the end of this fade-in would call
            // onAnimationEnd again and start yet another fade-in.
            followCard.animate()
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(null)
                .setStartDelay(500)
                .start()
        }
    }

    /**
     * Takes the oldest reserve entry and removes it, so no topic is handed out twice. With an
     * empty reserve the card keeps its followed topic and nothing animates.
     */
    private fun replaceTopic(followCard: FollowCardView) {
        val remainingTopics = remainingTopicsToShow.keys
        val replacementTopicKey = remainingTopics.firstOrNull()
        val replacementTopic = if (replacementTopicKey == null) null else remainingTopicsToShow.remove(replacementTopicKey)

        // Animate replacement
        if (replacementTopic == null) {
            return
        }

        // Fades the card to transparent over 300 ms after a 500 ms delay. The rebind happens in
        // ReplaceTopicListener once this ends.
        followCard.animate()
            .alpha(0f)
            .setStartDelay(500)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(ReplaceTopicListener(followCard, replacementTopic, this@FollowDiscoveryListView))
            .start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // bind replaces this title with follow_an_interest_title.
        headerTextView.text = context.getString(StringRes.follow_discovery_title).uppercase(Locale.getDefault())
        headerTextView.visibility = View.VISIBLE

        // Exactly ten cards are created, once. bind and onMeasure only toggle their visibility, so
        // ten is the most cards that can show.
        repeat(10) { index ->
            val childView = FollowCardView(context)
            childViews.add(childView)
            addView(childView)
            // The first card gets extra space above it to separate it from the header. All cards
            // share the same bottom margin.
            val marginTop = if (index == 0) {
                childViewMargin + space
            } else {
                childViewMargin
            }
            val mp = childView.layoutParams as MarginLayoutParams
            mp.setMargins(mp.leftMargin, marginTop, mp.rightMargin, childViewMargin)
            childView.layoutParams = mp
            // Cards stay GONE until bind gives them a topic.
            childView.visibility = View.GONE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val x = paddingLeft
        val width = right - left - paddingRight

        // Lays out the header first, then stacks the cards below it, each one moving y down by the
        // amount layoutTop returns.
        y += ItemLayout.layoutTop(headerContainer, y, x, width, Gravity.CENTER)

        childViews.forEach {
            y += ItemLayout.layoutTop(it, y, x, width, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        var availableSpace = parentHeight - paddingTop - paddingBottom
        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        availableSpace -= ItemLayout.heightWithMargins(headerContainer)

        // Hide cards that don't fit; topics of the shown ones leave the reserve
        childViews.forEach {
            // Every card is measured, hidden ones included, and each is tested on its own, so a
            // smaller card after one that didn't fit can still show. For example, 500 px minus a
            // 100 px header leaves 400. With 120 px cards, three fit, 40 px remain, and the rest
            // are hidden.
            measureChildWithMargins(it, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childHeight = ItemLayout.heightWithMargins(it)
            if (it.visibility == View.VISIBLE && availableSpace >= childHeight) {
                availableSpace -= childHeight
                val item = it.item
                // remove returns non-null only the first time, so each topic is logged once across
                // repeated measure passes.
                if (item != null && remainingTopicsToShow.remove(item.remoteid) != null) {
                    val logger = topicLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "Showing [${item.title}] in initial list")
                    }
                }
            } else {
                // A card hidden here stays GONE until the next bind, even if more height is
                // offered later.
                it.visibility = View.GONE
            }
        }
        // Always takes the full size the parent specs give, however much the cards use.
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Item-level click listeners are ignored. The only interaction wired up here is each card's
     * onFollow callback.
     */
    override fun setClickListener(actionIdentifier: Int, onClickListener: View.OnClickListener) {

    }

    fun isActionEnabled(actionIdentifier: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    fun isSelectable(): Boolean {
        return false
    }
}

package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/** The tag naming an item's topic; a tap opens that topic's section. */
class TopicTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLTextView(context, attrs) {

    private var topicLink: FeedSectionLink? = null

    init {
        setOnClickListener {
            val link = topicLink
            if (link != null && link.toValidSectionLink() != null) {
                SectionNavigator.fromFeedLink(link).openSection(context, NAV_FROM)
            }
        }
    }

    private var touchScalingEnabled = false

    /** When enabled, the tag shrinks slightly while pressed. */
    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (touchScalingEnabled) {
            val scale = if (pressed) 0.95f else 1f
            animate().scaleX(scale).scaleY(scale).setDuration(100L).start()
        }
    }

    fun setTopicText(title: String?) {
        text = title?.let { "#$it" }
    }

    /** Shows [topicLink]'s title for [item] in [section]; a tap opens the topic. */
    fun bind(section: Section?, item: FeedItem?, topicLink: FeedSectionLink) {
        this.topicLink = topicLink
        setTopicText(topicLink.title)
    }

    fun bindTopic(section: Section?, item: FeedItem?, topicLink: FeedSectionLink) = bind(section, item, topicLink)

    companion object {
        private const val NAV_FROM = "topic_tag"
    }
}

/*
 * Builds a horizontal row holding a fixed number of topic tag views, inflated from a layout,
 * separated by fixed-width spaces and padded on both sides. The init block sets the padding and
 * adds all views. The available-width property is declared after it, so it is computed from those
 * views and that padding.
 */
package ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.R
import flipboard.gui.TopicTagView
import util.IntentUtil

/**
 * A custom view that emulates a row in a grid.
 * This view contains views defined in an XML resource and separates them with custom space.
 */
@SuppressLint("ViewConstructor")
class TopicTagRow(context: Context, maxTopicsPerRow: Int) :
    LinearLayout(context) {

    private val horizontalPadding: Int = context.resources.getDimensionPixelSize(R.dimen.topic_tag_row_horizontal_padding)
    private val columnSpacing: Int = context.resources.getDimensionPixelSize(R.dimen.topic_tag_row_column_spacing)

    val topicTagViews: List<TopicTagView>
    init {
        // A count below one throws IllegalArgumentException before any view is created.
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }

        // This padding is later read back through paddingLeft and paddingRight by the width
        // calculation.
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Inflating with attachToRoot false returns the tag view itself, so it can be cast and
        // added by hand below.
        topicTagViews = (0 until maxTopicsPerRow).map {
            inflateTopicTagView(this)
        }

        topicTagViews.forEachIndexed { index, topicTagView ->
            if (index > 0) {
                // This overload of addView makes each space columnSpacing pixels wide and as tall
                // as the row.
                addView(Space(context), columnSpacing, LayoutParams.MATCH_PARENT)
            }
            addView(topicTagView)
        }
    }

    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        return LayoutInflater.from(parent.context).inflate(R.layout.topic_tag_view, parent, false) as TopicTagView
    }

    /**
     * Example with screen width 1080, padding 16 per side, spacing 8 and three views: 1080 - 32 -
     * 16 = 1032. The value is fixed at construction and does not follow later screen changes.
     */
    val totalAvailableWidthForTopicTagViews: Int = run {
        val totalPadding = paddingLeft + paddingRight

        val totalColumnSpacing = columnSpacing * (topicTagViews.size - 1)

        val totalAvailableWidthForTopicTagViews = IntentUtil.screenWidth() - totalPadding - totalColumnSpacing

        totalAvailableWidthForTopicTagViews
    }
}

/*
 * A horizontal RecyclerView whose inner adapter reads the bar's own subsections and
 * selectedRemoteId fields. setSubsections (and bind, which forwards to it) replaces those fields,
 * rebinds every row and restores the saved scroll position from the state holder. A tap goes
 * through select, which moves the selection, rebinds the rows and calls the caller's callback.
 * When scrolling comes to rest, the layout manager's state is written back to the holder.
 * dispatchDraw paints the underline over the rows after they are drawn.
 */
package flipboard.space

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quaravan.QuaraVanContainer
import flipboard.model.ValidSectionLink

/**
 * A row of a topic's subsections, scrolled sideways. Tapping one selects it and reports it; the
 * selected one is bold and, unless turned off, underlined. The scroll position is kept in the
 * caller's state holder, so a bar bound again shows the same part of the row.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * Converts dp sizes to pixels: 8dp at a density of 2.0 is 16px.
     */
    private val density = resources.displayMetrics.density
    private val subsectionAdapter = SubsectionAdapter()
    private var subsections: List<ValidSectionLink> = emptyList()
    /**
     * Matched against each link's remoteId; when no link has this id, no row is shown as selected.
     */
    private var selectedRemoteId: String? = null
    private var onSelected: ((ValidSectionLink) -> Unit)? = null
    private var stateHolder: QuaraVanContainer.StateHolder? = null
    private var showUnderline = true

    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = subsectionAdapter
        // With clipping turned off, rows scroll through the side padding instead of being cut off
        // at it.
        clipToPadding = false
        val padding = (8 * density).toInt()
        setPadding(padding, 0, padding, 0)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The state is saved only when scrolling stops, so the holder keeps the last
                // resting position, never a position from the middle of a fling.
                if (newState == SCROLL_STATE_IDLE) {
                    stateHolder?.parcelable = layoutManager?.onSaveInstanceState()
                }
            }
        })
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        // The underline is drawn by the bar, not by the rows, so the bar itself must be redrawn.
        invalidate()
    }

    /**
     * Shows [subsections] with the one of [selectedRemoteId] selected; [onSelected] gets the one
     * the user taps.
     */
    fun setSubsections(
        subsections: List<ValidSectionLink>,
        selectedRemoteId: String?,
        stateHolder: QuaraVanContainer.StateHolder?,
        onSelected: (ValidSectionLink) -> Unit
    ) {
        this.subsections = subsections
        this.selectedRemoteId = selectedRemoteId
        this.stateHolder = stateHolder
        this.onSelected = onSelected
        // Every row is rebound because both the list and the selection may have changed.
        subsectionAdapter.notifyDataSetChanged()
        // When the holder has nothing saved, the current scroll position is left as it is.
        val saved = stateHolder?.parcelable
        if (saved != null) {
            layoutManager?.onRestoreInstanceState(saved)
        }
    }

    /** Same as [setSubsections]. */
    fun bind(
        subsections: List<ValidSectionLink>,
        selectedRemoteId: String?,
        stateHolder: QuaraVanContainer.StateHolder?,
        onSelected: (ValidSectionLink) -> Unit
    ) = setSubsections(subsections, selectedRemoteId, stateHolder, onSelected)

    private fun select(link: ValidSectionLink) {
        selectedRemoteId = link.remoteId
        // Rebinding every row clears the bold style from the old selection and applies it to the
        // new one.
        subsectionAdapter.notifyDataSetChanged()
        onSelected?.invoke(link)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!showUnderline) return
        for (i in 0 until childCount) {
            val child = getChildAt(i) as? TextView ?: continue
            // A child can have no adapter position while it is being removed, and getOrNull guards
            // against positions past a list that was just replaced.
            val position = getChildAdapterPosition(child)
            if (position != NO_POSITION && subsections.getOrNull(position)?.remoteId == selectedRemoteId) {
                underlinePaint.color = child.currentTextColor
                val lineHeight = 2 * density
                // The underline is a 2dp band at the row's bottom edge; translationX makes it
                // follow rows while they animate. At density 3, a 44dp row is 132px tall, so the
                // band runs from 126 to 132.
                canvas.drawRect(child.left.toFloat() + child.translationX, child.bottom - lineHeight,
                    child.right.toFloat() + child.translationX, child.bottom.toFloat(), underlinePaint)
            }
        }
    }

    private inner class SubsectionAdapter : Adapter<SubsectionHolder>() {
        override fun getItemCount(): Int = subsections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubsectionHolder {
            val padding = (12 * density).toInt()
            val view = TextView(parent.context).apply {
                // Rows have a fixed 44dp height and are as wide as their text.
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, (44 * density).toInt())
                gravity = Gravity.CENTER
                setPadding(padding, 0, padding, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                maxLines = 1
            }
            return SubsectionHolder(view)
        }

        override fun onBindViewHolder(holder: SubsectionHolder, position: Int) {
            val link = subsections[position]
            val view = holder.itemView as TextView
            view.text = link.title
            val selected = link.remoteId == selectedRemoteId
            view.isSelected = selected
            view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            // Rows that are not selected are dimmed to 60% opacity.
            view.alpha = if (selected) 1f else 0.6f
            // The listener is set again on each bind, so a recycled view selects the link it
            // currently shows.
            view.setOnClickListener { select(link) }
        }
    }

    private class SubsectionHolder(view: TextView) : ViewHolder(view)
}

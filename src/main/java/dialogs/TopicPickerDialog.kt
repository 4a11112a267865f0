/*
 * Builds its layout in code from a Builder: a title, a message, a progress bar, a scrolling column
 * of check boxes with one per topic, and up to two buttons. One set holds the chosen topics.
 * setTopics fills it from preselection, clicks change it, and every box is redrawn from it. A
 * button passes the chosen list to the callbacks, reports, runs its own callback and dismisses. A
 * cancel only reports, and the listener hears at most one result.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import flipboard.model.TopicInfo

/**
 * A dialog with a title, a message, an optional list of topics to choose from and one or two
 * buttons. Made with [Builder]. While a picker made as loading has no topics yet, a progress
 * indicator stands in for the list.
 */
class TopicPickerDialog private constructor(context: Context, private val builder: Builder) : Dialog(context) {

    /** Told how the dialog ended: the topics offered, the ones chosen, whether accepted, whether it was shown. */
    interface SelectionListener {
        /**
         * userChoices is a copy made when reporting; shown tells whether show() had run on this
         * dialog.
         */
        fun onSelectionResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, accepted: Boolean, shown: Boolean)
    }

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val progressView = ProgressBar(context).apply { isIndeterminate = true }
    private val topicsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Insertion order is kept, so the lists given to callbacks follow the order in which topics
     * were preselected or clicked.
     */
    private val choices = LinkedHashSet<TopicInfo>()
    /**
     * Index i here matches child i of topicsLayout, and onTopicClicked depends on that match.
     */
    private var topics: List<TopicInfo> = emptyList()
    private var onSelection: ((List<TopicInfo>) -> Unit)? = null
    private var wasShown = false
    /**
     * Set by the first report, so at most one result reaches the listener.
     */
    private var reported = false

    init {
        // 24 dp in pixels: at density 2.0 that is 48 px on the left, top and right and 24 px at
        // the bottom.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
        }
        titleView.textSize = 20f
        content.addView(titleView)
        content.addView(messageView)
        content.addView(progressView)
        content.addView(ScrollView(context).apply { addView(topicsLayout) })
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
        }
        builder.negative?.let { text ->
            buttons.addView(Button(context).apply {
                this.text = resolve(text)
                setOnClickListener { view -> finish(false, view, builder.negativeCallback) }
            })
        }
        builder.positive?.let { text ->
            buttons.addView(Button(context).apply {
                this.text = resolve(text)
                setOnClickListener { view -> finish(true, view, builder.positiveCallback) }
            })
        }
        content.addView(buttons)
        setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setTitleText(resolve(builder.title))
        setMessageText(resolve(builder.message))
        // The builder's topics are read once, here; setting them on the Builder after build
        // changes nothing in this dialog.
        setTopics(builder.topics)
        // A cancel reports the result as not accepted and runs no button callback.
        setOnCancelListener { report(false) }
    }

    /**
     * An Int is taken as a string resource id, a CharSequence is kept with its styling, and
     * anything else becomes its toString().
     */
    private fun resolve(text: Any?): CharSequence? = when (text) {
        null -> null
        is Int -> context.getText(text)
        is CharSequence -> text
        else -> text.toString()
    }

    private fun setTitleText(text: CharSequence?) {
        titleView.text = text
        titleView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun setMessageText(text: CharSequence?) {
        messageView.text = text
        messageView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Sends the title to titleView rather than the window title, hiding it when the text is null
     * or empty.
     */
    override fun setTitle(title: CharSequence?) = setTitleText(title)

    fun setMessage(message: CharSequence?) = setMessageText(message)

    /** The topics to choose from; the ones marked to preselect start chosen. */
    fun setTopics(topics: List<TopicInfo>) {
        this.topics = topics
        // Old choices go with the old views, so passing a new list discards the user's clicks.
        choices.clear()
        topicsLayout.removeAllViews()
        for (topic in topics) {
            // A marked topic starts chosen if multiple choice is allowed or nothing is chosen yet,
            // and fewer than maxChoices are chosen. Example: three marked topics give the first
            // alone in single choice, and the first two with multiple choice and maxChoices 2.
            if ((topic.preselect || topic.isSelected) && (builder.allowMultiple || choices.isEmpty()) && choices.size < builder.maxChoices) {
                choices.add(topic)
            }
        }
        for (topic in topics) {
            topicsLayout.addView(CheckBox(context).apply {
                text = topic.title
                isChecked = topic in choices
                // The box toggles itself before this listener runs; onTopicClicked then resets
                // every box from choices, which undoes the toggle of a refused click.
                setOnClickListener { onTopicClicked(topic) }
            })
        }
        // Shown only while a loading builder has no topics; any non-empty list hides it.
        progressView.visibility = if (builder.loading && topics.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onTopicClicked(topic: TopicInfo) {
        // A chosen topic is unchosen in either mode, so single choice can end with nothing chosen.
        // Single choice replaces the old topic whatever maxChoices is. Multiple choice at the
        // limit adds nothing and gives titleCallback the topic's title, or an empty string.
        when {
            topic in choices -> choices.remove(topic)
            !builder.allowMultiple -> {
                choices.clear()
                choices.add(topic)
            }
            choices.size >= builder.maxChoices -> builder.titleCallback?.invoke(topic.title ?: "")
            else -> choices.add(topic)
        }
        // Every box is redrawn, not only the clicked one, since single choice may have unchosen
        // another topic.
        for (i in 0 until topicsLayout.childCount) {
            (topicsLayout.getChildAt(i) as CheckBox).isChecked = topics[i] in choices
        }
    }

    /** Called with the chosen topics when the positive button is pressed. */
    fun setOnSelection(onSelection: (List<TopicInfo>) -> Unit) {
        this.onSelection = onSelection
    }

    override fun show() {
        super.show()
        wasShown = true
    }

    /**
     * followCallback and onSelection get the same snapshot. Then the result is reported, then the
     * button's callback gets the clicked view, and then the dialog is dismissed.
     */
    private fun finish(accepted: Boolean, view: View, callback: ((View) -> Unit)?) {
        if (accepted) {
            val chosen = choices.toList()
            builder.followCallback?.invoke(chosen)
            onSelection?.invoke(chosen)
        }
        report(accepted)
        callback?.invoke(view)
        dismiss()
    }

    private fun report(accepted: Boolean) {
        if (!reported) {
            reported = true
            // A copy of the set, so later changes to choices do not reach it.
            builder.selectionListener?.onSelectionResult(topics, LinkedHashSet(choices), accepted, wasShown)
        }
    }

    /**
     * The dialog's texts (string resource ids or texts) and callbacks. [loading] shows a progress
     * indicator until topics are set.
     */
    class Builder private constructor(
        internal val context: Context,
        internal val loading: Boolean,
        internal val title: Any?,
        internal val message: Any?,
        internal val positive: Any?,
        internal val negative: Any?,
        internal val positiveCallback: ((View) -> Unit)?,
        internal val negativeCallback: ((View) -> Unit)?,
        internal val selectionListener: SelectionListener?,
        @Suppress("UNUSED_PARAMETER") marker: Unit
    ) {
        /**
         * A null negative id leaves out the negative button. The trailing Unit argument makes the
         * delegation reach the private constructor rather than this constructor again.
         */
        constructor(
            context: Context, loading: Boolean, title: Int, message: Int, positive: Int, negative: Int?,
            positiveCallback: ((View) -> Unit)? = null, negativeCallback: ((View) -> Unit)? = null,
            selectionListener: SelectionListener? = null
        ) : this(context, loading, title, message, positive, negative, positiveCallback, negativeCallback, selectionListener, Unit)

        constructor(
            context: Context, loading: Boolean, title: CharSequence?, message: CharSequence?, positive: CharSequence?, negative: CharSequence?,
            positiveCallback: ((View) -> Unit)? = null, negativeCallback: ((View) -> Unit)? = null,
            selectionListener: SelectionListener? = null
        ) : this(context, loading, title, message, positive, negative, positiveCallback, negativeCallback, selectionListener, Unit)

        internal var topics: List<TopicInfo> = emptyList()
        /**
         * No limit unless set; with allowMultiple false, single choice is the default.
         */
        internal var maxChoices = Int.MAX_VALUE
        internal var allowMultiple = false
        internal var titleCallback: ((String) -> Unit)? = null
        internal var followCallback: ((List<TopicInfo>) -> Unit)? = null

        fun setTopics(topics: List<TopicInfo>) = apply { this.topics = topics }

        fun setMaxChoices(maxChoices: Int) = apply { this.maxChoices = maxChoices }

        fun setAllowMultiple(allowMultiple: Boolean) = apply { this.allowMultiple = allowMultiple }

        /** Called with the title of a topic that could not be chosen because the maximum was reached. */
        fun setTitleCallback(callback: (String) -> Unit) = apply { titleCallback = callback }

        /** Called with the chosen topics when the positive button is pressed. */
        fun setFollowCallback(callback: (List<TopicInfo>) -> Unit) = apply { followCallback = callback }

        /**
         * The dialog keeps this builder and reads maxChoices, allowMultiple and the title and
         * follow callbacks when they are used, so later changes to them still apply. Texts,
         * buttons and topics are fixed at construction.
         */
        fun build(): TopicPickerDialog = TopicPickerDialog(context, this)

        fun show(): TopicPickerDialog = build().also { it.show() }
    }
}

package flipboard.gui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * A row of counts (followers, flips, ...), each a value over its name. A tap on one reports its
 * type to the click listener; the selected metric is drawn in the selected colour.
 */
class MetricBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val metrics = ArrayList<Metric>()
    private var onMetricClick: ((String) -> Unit)? = null

    var selectedTextColor: Int = DEFAULT_TEXT_COLOR
        @JvmName("updateSelectedTextColor")
        set(value) {
            field = value
            updateColors()
        }

    var unselectedTextColor: Int = DEFAULT_TEXT_COLOR
        @JvmName("updateUnselectedTextColor")
        set(value) {
            field = value
            updateColors()
        }

    /** The type of the highlighted metric, or null for none. */
    var selectedMetric: String? = null
        set(value) {
            field = value
            updateColors()
        }

    init {
        orientation = HORIZONTAL
    }

    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    /** Shows [metrics], leaving out those whose type [shouldHideMetricFunc] accepts. */
    fun setMetrics(metrics: List<Metric>, shouldHideMetricFunc: (String) -> Boolean) {
        this.metrics.clear()
        metrics.filterNotTo(this.metrics) { shouldHideMetricFunc(it.type ?: "") }
        rebuild()
    }

    fun addMetric(metric: Metric) {
        metrics.add(metric)
        rebuild()
    }

    fun removeMetric(type: String) {
        if (metrics.removeAll { it.type == type }) rebuild()
    }

    private fun rebuild() {
        removeAllViews()
        for (metric in metrics) {
            val text = SpannableStringBuilder()
            text.append(metric.raw?.takeIf { it.isNotEmpty() } ?: metric.value.toString())
            val nameStart = text.length
            text.append('\n').append(metric.displayName ?: "")
            text.setSpan(RelativeSizeSpan(NAME_SIZE), nameStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val view = TextView(context)
            view.text = text
            view.gravity = Gravity.START
            view.tag = metric.type
            view.setOnClickListener { metric.type?.let { type -> onMetricClick?.invoke(type) } }
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.marginEnd = (resources.displayMetrics.density * METRIC_SPACING_DP).toInt()
            addView(view, params)
        }
        updateColors()
    }

    private fun updateColors() {
        for (i in 0 until childCount) {
            val view = getChildAt(i) as? TextView ?: continue
            view.setTextColor(if (view.tag != null && view.tag == selectedMetric) selectedTextColor else unselectedTextColor)
        }
    }

    companion object {
        private const val DEFAULT_TEXT_COLOR = 0xFF000000.toInt()
        private const val NAME_SIZE = 0.75f
        private const val METRIC_SPACING_DP = 16
    }
}

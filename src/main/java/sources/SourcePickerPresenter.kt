package sources

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.service.Section
import res.StringRes

/**
 * The page where the sources of a new magazine are chosen: a row that opens the search
 * ([onOpenSearch]), then the sources picked so far; tapping a picked source removes it. Each change
 * reports the whole selection to [onSelectionChanged].
 */
class SourcePickerPresenter(
    private val context: Context,
    private val onSelectionChanged: (List<Section>) -> Unit,
    private val onOpenSearch: (SourcePickerPresenter) -> Unit
) {
    private val selection = ArrayList<Section>()
    private val padding = (16 * context.resources.displayMetrics.density).toInt()
    private val pickedList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    val view: View = ScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                isClickable = true
                setOnClickListener { onOpenSearch(this@SourcePickerPresenter) }
                addView(TextView(context).apply {
                    setText(StringRes.add_sources_row_title)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                })
                addView(TextView(context).apply { setText(StringRes.add_sources_row_description) })
            })
            addView(pickedList, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    /** Adds [section] to the picked sources, unless it is there already. */
    fun addSection(section: Section) {
        if (selection.any { it.remoteId == section.remoteId }) {
            return
        }
        selection.add(section)
        pickedList.addView(TextView(context).apply {
            text = section.title
            setPadding(padding, padding / 2, padding, padding / 2)
            isClickable = true
            setOnClickListener { view -> removeSection(section, view) }
        })
        onSelectionChanged(selection.toList())
    }

    private fun removeSection(section: Section, row: View) {
        selection.remove(section)
        pickedList.removeView(row)
        onSelectionChanged(selection.toList())
    }
}

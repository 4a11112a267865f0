package picker

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A page for picking a source: the profiles the user follows, one row each, under a row that
 * opens a search for other sources ([onSearch]). Tapping a profile hands it to [onPicked]; a
 * profile for which [isAdded] answers true is already there and shows disabled.
 */
class SourcePicker(
    private val activity: Activity,
    private val onPicked: (List<Section>) -> Unit,
    private val isAdded: Section.() -> Boolean,
    private val onSearch: () -> Unit
) {

    val view: View = ScrollView(activity).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(createRow(activity.getString(android.R.string.search_go)) { onSearch() })
            FlipboardManager.instance.currentUser.sections
                .filter { it.isProfile }
                .forEach { section ->
                    addView(createRow(section.title ?: section.remoteId) { onPicked(listOf(section)) }.apply {
                        isEnabled = !section.isAdded()
                    })
                }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun createRow(text: CharSequence, onClick: () -> Unit): TextView {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
        return TextView(activity).apply {
            this.text = text
            setPadding(padding, padding, padding, padding)
            val background = TypedValue()
            if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                setBackgroundResource(background.resourceId)
            }
            setOnClickListener { onClick() }
        }
    }
}

/*
 * Backs a debug list: getView builds each row from the fixed template list and the landscape set,
 * and onItemClick toggles that set, then calls notifyDataSetChanged so the tapped row is drawn
 * again.
 */
package app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import account.SectionPageTemplatePreview
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate

/**
 * Lists every section page template with a preview of its areas. Tapping a row switches its
 * preview between portrait and landscape.
 */
class DebugLayoutAdapter(private val context: Context) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates: List<SectionPageTemplate> = SectionTemplates.getTemplates()
    /**
     * Positions now shown in landscape; any position not in the set is portrait.
     */
    private val landscapePositions = mutableSetOf<Int>()

    override fun getCount(): Int = templates.size

    override fun getItem(position: Int): SectionPageTemplate = templates[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        val landscape = position in landscapePositions
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        // Sizes are in dp scaled by density: at density 2 the padding is 16 px and the preview 400
        // px tall.
        val padding = (8 * density).toInt()
        row.setPadding(padding, padding, padding, padding)
        val title = TextView(context)
        // For a six-item template this reads, for example, "name (6, landscape)" or, in portrait,
        // "name (6)".
        title.text = "${template.name} (${template.numberOfItems}${if (landscape) ", landscape" else ""})"
        row.addView(title)
        val previewHeight = (200 * density).toInt()
        row.addView(SectionPageTemplatePreview(context, template, landscape, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight))
        return row
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // remove returns false when the position was absent, so this one call toggles it either
        // way.
        if (!landscapePositions.remove(position)) {
            landscapePositions.add(position)
        }
        notifyDataSetChanged()
    }
}

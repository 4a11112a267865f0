package flipboard.gui.section

import android.content.Context
import androidx.appcompat.app.AlertDialog
import flipboard.model.SectionPageTemplate

/**
 * Debug setting: forces every section page to one template until the app restarts.
 */
object SectionTemplatePicker {
    private const val NOT_FORCED = "(Not forced)"

    /** The template every page is laid out with, or null to pick per page. */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    /** Lets the user pick a template (or none) and reports the choice's name. */
    fun pickTemplate(context: Context, onPicked: (String) -> Unit) {
        val templates = SectionTemplates.getTemplates()
        val names = arrayOf(NOT_FORCED) + templates.map { it.name }
        val checked = forcedTemplate?.let { templates.indexOf(it) + 1 } ?: 0
        AlertDialog.Builder(context)
            .setTitle("Force section template")
            .setSingleChoiceItems(names, checked) { dialog, which ->
                forcedTemplate = if (which == 0) null else templates[which - 1]
                onPicked(names[which])
                dialog.dismiss()
            }
            .show()
    }
}

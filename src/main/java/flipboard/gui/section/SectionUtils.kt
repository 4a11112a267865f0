package flipboard.gui.section

import android.content.Context
import android.widget.Toast
import flipboard.service.Section

object SectionUtils {

    /**
     * Called on the first page after a section's cover: the cover showed the section's title, so
     * it is repeated briefly as a toast while the reader moves on to the items. A section without
     * a title shows nothing.
     */
    @JvmStatic
    fun showSectionCoverToast(context: Context?, section: Section) {
        val title = section.title
        if (context == null || title.isNullOrBlank()) return
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show()
    }
}

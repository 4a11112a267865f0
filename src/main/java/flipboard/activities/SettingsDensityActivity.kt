package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.service.FlipboardManager
import res.R

/**
 * Picks how many items a section lays out per page. The section comes from "extra_section_id";
 * the choice is kept as the section's density override (null for the automatic layout).
 */
class SettingsDensityActivity : FlipboardActivity() {

    override fun getPageName(): String = "settings_density"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.density)
        val section = FlipboardManager.instance.user.findSectionById(intent.getStringExtra("extra_section_id"))
        val titles = DENSITY_KEYS.map { getDensityTitle(it, false) }
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, titles)
        listView.setItemChecked(DENSITY_KEYS.indexOf(section?.prominenceOverrideType).coerceAtLeast(0), true)
        listView.setOnItemClickListener { _, _, position, _ ->
            section?.prominenceOverrideType = DENSITY_KEYS[position]
            setResult(RESULT_OK)
            finish()
        }
        setContentView(listView)
    }

    companion object {
        /** The density keys in menu order; null is the automatic layout. */
        private val DENSITY_KEYS = listOf(null, "low", "high")

        /** The title for a density [key]; [short] gives the short form used in menus. */
        @JvmStatic
        fun getDensityTitle(key: String?, short: Boolean): String {
            val resId = when (key) {
                "low" -> if (short) R.string.density_fewer_short else R.string.density_fewer
                "high" -> if (short) R.string.density_more_short else R.string.density_more
                else -> if (short) R.string.density_default_short else R.string.density_default
            }
            return FlipboardManager.instance.appContext.getString(resId)
        }
    }
}

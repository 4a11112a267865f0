/*
 * Lists layout templates from DebugLayoutAdapter, which also handles item clicks. On tablets the
 * layout's ListView is swapped for a two-column GridView; on phones the ListView is used as it is.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import app.DebugLayoutAdapter
import flipboard.service.FlipboardManager
import res.R

class DebugLayoutActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_layout)

        // The layout is inflated again into a separate tree, which is edited below and replaces
        // the content set above.
        val view = View.inflate(this, R.layout.activity_debug_layout, null) as ViewGroup

        val templateAdapter = DebugLayoutAdapter(this)

        if (FlipboardManager.instance.isTablet) {
            // The list is removed before the grid is added, so only one of the two is shown.
            view.removeView(view.findViewById(R.id.debuglayoutlistview))
            val gridView = GridView(this)
            gridView.adapter = templateAdapter
            gridView.numColumns = 2
            gridView.setOnItemClickListener(templateAdapter)
            view.addView(gridView)

        } else {
            val listView = view.findViewById<ListView>(R.id.debuglayoutlistview)
            listView.adapter = templateAdapter
            listView.setOnItemClickListener(templateAdapter)

        }

        // The toolbar may be absent, so the title is set only when there is one.
        toolbar?.title = "Layout templates"

        setContentView(view)
    }

    override fun getScreenName(): String {
        return "debug_layout"
    }
}

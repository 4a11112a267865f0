package flipboard.gui

import android.view.View
import android.widget.AdapterView

/** An [AdapterView.OnItemSelectedListener] that ignores events; subclasses override what they need. */
abstract class SimpleOnItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {}

    override fun onNothingSelected(adapterView: AdapterView<*>) {}
}

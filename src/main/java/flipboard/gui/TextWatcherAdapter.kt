package flipboard.gui

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] whose callbacks do nothing; subclasses override the ones they need. */
abstract class TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {}
}

/** The same do-nothing watcher, under the name some screens use. */
typealias SectionRecord = TextWatcherAdapter

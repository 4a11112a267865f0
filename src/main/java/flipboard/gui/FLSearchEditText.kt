/*
 * Sets up, once at construction, a one-line text field whose keyboard offers a search action.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText

/** A single-line text field for search queries. */
open class FLSearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle) {
    init {
        setSingleLine()
        // The OR keeps any other IME flags already set, for example from XML attributes that the
        // superclass applied.
        imeOptions = imeOptions or EditorInfo.IME_ACTION_SEARCH
    }
}

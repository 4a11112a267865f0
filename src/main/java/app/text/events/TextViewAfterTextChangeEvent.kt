package app.text.events

import android.text.Editable
import android.widget.TextView

/** A view text change event. */
data class TextViewAfterTextChangeEvent(val view: TextView, val editable: Editable?)

package app.text.events

import android.widget.TextView
import app.observable.a_2

/**
 * Emits the full text on each change. Like afterTextChangeEvents, the observable keeps a strong
 * reference to the view.
 */
fun TextView.textChanges(): a_2<CharSequence> {
    return TextViewTextChangesObservable(this)
}

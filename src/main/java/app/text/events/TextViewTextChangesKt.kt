/*
 * Exposes a TextView's text, starting with the current value, as an observable.
 */
package app.text.events

import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable

fun TextView.textChanges(): InitialValueObservable<CharSequence> {
    return TextViewTextChangesObservable(this)
}

package app.text.events

import android.widget.TextView
import app.observable.a_2

/**
 * Create an observable of [TextViewAfterTextChangeEvent] for the specified text view.
 *
 *     myText.afterTextChangeEvents()  // Observable<TextViewAfterTextChangeEvent>
 *
 * *Warning:* The created observable keeps a strong reference to [TextView].
 */
fun TextView.afterTextChangeEvents(): a_2<TextViewAfterTextChangeEvent> {
    // Nothing is attached to the view here. Each S0 call adds its own watcher, so every observer
    // gets a separate listener.
    return TextViewAfterTextChangeObservable(this)
}

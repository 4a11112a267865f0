package app.text.events

import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable

/**
 * Create an observable of [TextViewAfterTextChangeEvent] for the specified text view.
 *
 *     myText.afterTextChangeEvents()  // Observable<TextViewAfterTextChangeEvent>
 *
 * *Warning:* The created observable keeps a strong reference to [TextView].
 */
fun TextView.afterTextChangeEvents(): InitialValueObservable<TextViewAfterTextChangeEvent> {
    // Nothing is attached to the view here. Each subscribeListener call adds its own watcher, so every observer
    // gets a separate listener.
    return TextViewAfterTextChangeObservable(this)
}

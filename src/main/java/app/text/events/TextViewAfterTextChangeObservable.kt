package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import app.observable.a_2
import qj.b_2
import tj.r_2

/**
 * Adds one TextWatcher per observer and emits an event after each edit of the view's text.
 */
internal class TextViewAfterTextChangeObservable(
        private val view: TextView
) : a_2<TextViewAfterTextChangeEvent>() {

    override fun S0(observer: r_2<in TextViewAfterTextChangeEvent>) {
        val listener = AfterTextChangeListener(view, observer)
        // The observer gets the listener before it is attached to the view, so no text event can
        // reach the observer ahead of this call.
        observer.d(listener)
        view.addTextChangedListener(listener)
    }

    override fun R0(): TextViewAfterTextChangeEvent {
        // editableText is null when the view's text is not editable. That is why the event's
        // editable is nullable.
        return TextViewAfterTextChangeEvent(view, view.editableText)
    }

    private class AfterTextChangeListener(
            private val view: TextView,
            private val observer: r_2<in TextViewAfterTextChangeEvent>
    ) : b_2(), TextWatcher {

        /**
         * Forwarded without checking a(). The listener in TextViewTextChangesObservable checks it
         * first.
         */
        override fun afterTextChanged(s: Editable) {
            observer.e(TextViewAfterTextChangeEvent(view, s))
        }

        /**
         * This method and onTextChanged are empty only because TextWatcher requires them.
         */
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) { }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) { }

        override fun b() {
            // After removal the view no longer calls this watcher, so nothing more reaches the
            // observer.
            view.removeTextChangedListener(this)
        }
    }
}

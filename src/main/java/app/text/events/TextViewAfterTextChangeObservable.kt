/*
 * Emits a TextViewAfterTextChangeEvent for each afterTextChanged callback of a TextView. The
 * rxbinding InitialValueObservable base first delivers initialValue and then calls
 * subscribeListener, so each subscriber gets its own TextWatcher. Disposing a subscription removes
 * only that watcher.
 */
package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observer

internal class TextViewAfterTextChangeObservable(
        private val view: TextView
) : InitialValueObservable<TextViewAfterTextChangeEvent>() {

    override fun subscribeListener(observer: Observer<in TextViewAfterTextChangeEvent>) {
        val listener = AfterTextChangeListener(view, observer)
        // The disposable reaches the observer before the watcher is attached, so the observer can
        // dispose before any event arrives.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    override val initialValue: TextViewAfterTextChangeEvent
        get() = TextViewAfterTextChangeEvent(view, view.editableText)

    private class AfterTextChangeListener(
            private val view: TextView,
            private val observer: Observer<in TextViewAfterTextChangeEvent>
    ) : MainThreadDisposable(), TextWatcher {

        /**
         * Forwarded without checking isDisposed(). The listener in TextViewTextChangesObservable checks it
         * first.
         */
        override fun afterTextChanged(s: Editable) {
            observer.onNext(TextViewAfterTextChangeEvent(view, s))
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) { }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) { }

        // Runs when the subscription is disposed and removes only this subscriber's watcher.
        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}

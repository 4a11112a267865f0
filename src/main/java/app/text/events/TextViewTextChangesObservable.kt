/*
 * Emits a TextView's text on each onTextChanged callback, after first emitting the current text as
 * the initial value. Each subscription attaches its own TextWatcher, and disposing it removes that
 * watcher.
 */
package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observer

internal class TextViewTextChangesObservable(
        private val view: TextView
) : InitialValueObservable<CharSequence>() {

    override fun subscribeListener(observer: Observer<in CharSequence>) {
        val listener = TextChangesListener(view, observer)
        // The observer receives the disposable before the watcher is attached, so it can dispose
        // before the first change.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    override val initialValue: CharSequence
        get() = view.text

    private class TextChangesListener(
            private val view: TextView,
            private val observer: Observer<in CharSequence>
    ) : MainThreadDisposable(), TextWatcher {

        /**
         * The CharSequence is passed on exactly as the TextView supplies it.
         */
        override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
            // Delivery here depends on isDisposed(). The after-change listener does not check it.
            if (!isDisposed()) {
                observer.onNext(s)
            }
        }

        override fun afterTextChanged(s: Editable) { }

        override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) { }

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}

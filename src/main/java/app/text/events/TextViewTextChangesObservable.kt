package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import app.observable.a_2
import qj.b_2
import tj.r_2

internal class TextViewTextChangesObservable(
        private val view: TextView
) : a_2<CharSequence>() {

    override fun S0(observer: r_2<in CharSequence>) {
        val listener = TextChangesListener(view, observer)
        observer.d(listener)
        view.addTextChangedListener(listener)
    }

    override fun R0(): CharSequence {
        return view.text
    }

    private class TextChangesListener(
            private val view: TextView,
            private val observer: r_2<in CharSequence>
    ) : b_2(), TextWatcher {

        /**
         * The start and length arguments are ignored. Each edit emits the whole current text,
         * including edits made through setText.
         */
        override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
            // Delivery here depends on a(). The after-change listener does not check it.
            if (!a()) {
                observer.e(s)
            }
        }

        override fun afterTextChanged(s: Editable) { }

        override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) { }

        override fun b() {
            view.removeTextChangedListener(this)
        }
    }
}

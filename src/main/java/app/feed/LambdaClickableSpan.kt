/*
 * A clickable text span that forwards each click on its widget to the given function.
 */
package app.feed

import android.text.style.ClickableSpan
import android.view.View

class LambdaClickableSpan internal constructor(private val onClick: (View) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClick.invoke(widget)
    }
}

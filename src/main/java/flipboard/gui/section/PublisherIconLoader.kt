/*
 * Each invocation returns the publisher placeholder drawable, resolved through the given
 * publisher's context; the result may be null.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import res.DrawableRes

internal class PublisherIconLoader(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? {
        return ContextCompat.getDrawable(publisher.context, DrawableRes.publisherPlaceholder)
    }
}

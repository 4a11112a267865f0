/*
 * Text span that scales the alpha of whatever colour the paint already has by the given factor and
 * keeps red, green and blue, so alpha 200 at 0.5 becomes 100.
 */
package app.feed

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

internal class AlphaSpan(private val mAlpha: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        ds.color = Color.argb(
            ((color shr 24 and 0xff) * mAlpha).roundToInt(),
            color shr 16 and 0xff,
            color shr 8 and 0xff,
            color and 0xff
        )
    }
}

/*
 * Text span that applies a given typeface both when drawing and when measuring. When the paint's
 * old typeface had bold or italic that the new one lacks, it imitates them with fake bold and a
 * skew.
 */
package app.feed

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyTypeface(paint: TextPaint, tf: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0

        // Style bits that were on the old typeface but are missing from tf; for example, old
        // BOLD_ITALIC with tf BOLD leaves only ITALIC, so only the skew is applied.
        val fake = oldStyle and tf.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = tf
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}

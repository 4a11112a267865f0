package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import kotlin.math.ceil

/**
 * Helpers for styled text: appending styled pieces to a builder, link spans, and fitting text
 * into a given space.
 */
object FLTextUtil {

    /** A link drawn in the given color, without underline; subclasses say what a tap does. */
    abstract class ColoredLinkSpan(@ColorInt val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /** A web link drawn in the given color, without underline; a tap opens it. */
    class FLURLSpan(url: String, @ColorInt private val color: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /** Draws text in a given typeface. */
    private class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }

    private fun appendWithSpan(builder: SpannableStringBuilder, text: CharSequence, span: Any): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Appends the text as a link that runs the span's click; returns the builder. */
    @JvmStatic
    fun appendClickableSpan(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder =
        appendWithSpan(builder, text, span)

    /** Appends the text in the typeface; returns the builder. */
    @JvmStatic
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface): SpannableStringBuilder =
        appendWithSpan(builder, text, TypefaceSpan(typeface))

    /** Appends the text in the color; returns the builder. */
    @JvmStatic
    fun appendColorSpan(builder: SpannableStringBuilder, text: CharSequence, @ColorInt color: Int): SpannableStringBuilder =
        appendWithSpan(builder, text, ForegroundColorSpan(color))

    /**
     * Sets the first occurrence of the text inside the builder in the typeface; a null text or
     * one the builder does not contain leaves it as it is. Returns the builder.
     */
    @JvmStatic
    fun applyTypefaceSpan(builder: SpannableStringBuilder, text: String?, typeface: Typeface): SpannableStringBuilder {
        if (text.isNullOrEmpty()) return builder
        val start = builder.indexOf(text)
        if (start >= 0) {
            builder.setSpan(TypefaceSpan(typeface), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** Lets taps on the link spans of the view's text reach them. */
    @JvmStatic
    fun makeLinksClickable(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Width in pixels the text takes in the view's current font. */
    @JvmStatic
    fun getTextWidth(textView: TextView, text: CharSequence): Int =
        ceil(textView.paint.measureText(text, 0, text.length)).toInt()

    /** Limits the view to that many lines, ending a longer text with an ellipsis. */
    @JvmStatic
    fun setMaxLines(textView: TextView, maxLines: Int) {
        textView.maxLines = maxLines
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Shrinks the view's text size, one dp (density pixels) at a time, until the text fits in
     * maxWidth pixels on one line or the size reaches minSize pixels.
     */
    @JvmStatic
    fun scaleTextToFit(textView: TextView, text: String, maxWidth: Int, minSize: Int, density: Float) {
        val paint = TextPaint(textView.paint)
        var size = textView.textSize
        paint.textSize = size
        while (size > minSize && paint.measureText(text) > maxWidth) {
            size = maxOf(minSize.toFloat(), size - density)
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * Estimates whether textLength characters at fontSize pixels fit in a box of width x height
     * pixels within maxLines lines. charsPerEm is how many characters of the font fit in one font
     * size of width (the font size divided by the average character width); the line height
     * follows the paint's line spacing.
     */
    @JvmStatic
    fun fitsTextLines(charsPerEm: Double, width: Int, height: Int, textLength: Int, maxLines: Int, fontSize: Int, paint: TextPaint): Boolean {
        if (fontSize <= 0 || width <= 0) return false
        val charsPerLine = maxOf(1.0, width * charsPerEm / fontSize)
        val lines = ceil(textLength / charsPerLine).toInt()
        val spacingRatio = if (paint.textSize > 0) paint.fontSpacing / paint.textSize else 1f
        val lineHeight = fontSize * spacingRatio
        return lines <= maxLines && lines * lineHeight <= height
    }

    /**
     * The text with each of the links' titles, where it first appears, made a link in [color] that
     * opens that section ([ad] and [section] are passed on to the opened screen); with a
     * [typeface] the link text is also set in it. The links are section links of either model
     * (FeedSectionLink or ValidSectionLink); others are skipped.
     */
    @JvmStatic
    fun createLinkedText(
        text: CharSequence?,
        links: List<*>?,
        section: Section?,
        ad: Ad?,
        navFrom: String,
        @ColorInt color: Int,
        typeface: Typeface?
    ): CharSequence {
        val builder = SpannableStringBuilder(text ?: "")
        if (links == null) return builder
        var searchFrom = 0
        for (link in links) {
            val (title, navigator) = when (link) {
                is FeedSectionLink -> link.title to { SectionNavigator.fromFeedLinkWithAd(link, ad, section) }
                is ValidSectionLink -> link.title to { SectionNavigator.fromValidLink(link, ad, section) }
                else -> continue
            }
            if (title.isNullOrEmpty()) continue
            var start = builder.indexOf(title, searchFrom)
            if (start < 0) start = builder.indexOf(title)
            if (start < 0) continue
            val end = start + title.length
            builder.setSpan(object : ColoredLinkSpan(color) {
                override fun onClick(widget: View) {
                    navigator().openSection(widget.context, navFrom)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) {
                builder.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            searchFrom = end
        }
        return builder
    }

    /** A comment's or status's text with its section links made links; see [createLinkedText]. */
    @JvmStatic
    fun formatSectionLinks(text: CharSequence?, links: List<*>?, section: Section?, ad: Ad?, navFrom: String, @ColorInt color: Int, typeface: Typeface?): CharSequence =
        createLinkedText(text, links, section, ad, navFrom, color, typeface)

    /** An author's name with the author's section link made a link; see [createLinkedText]. */
    @JvmStatic
    fun formatAuthorText(text: CharSequence?, links: List<*>?, section: Section?, ad: Ad?, navFrom: String, @ColorInt color: Int, typeface: Typeface?): CharSequence =
        createLinkedText(text, links, section, ad, navFrom, color, typeface)

    /** A status text with its section links made links in the given typeface; see [createLinkedText]. */
    @JvmStatic
    fun buildStyledText(text: CharSequence?, links: List<*>?, section: Section?, ad: Ad?, navFrom: String, @ColorInt color: Int, typeface: Typeface?): CharSequence =
        createLinkedText(text, links, section, ad, navFrom, color, typeface)
}

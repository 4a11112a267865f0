package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import java.util.Locale

/**
 * A text view whose text can flow around a rectangle kept free in one of its top corners (for an
 * image placed there): [layoutText] or [positionAt] set the corner and the rectangle's size, and
 * the lines beside it are shortened by its width.
 */
open class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : FLTextView(context, attrs, defStyle) {

    enum class Alignment { TOP_LEFT, TOP_RIGHT }

    enum class Anchor { TOP_LEFT, TOP_RIGHT }

    private class Exclusion(val left: Boolean, val width: Int, val height: Int)

    private var exclusion: Exclusion? = null
    private var exclusionLayout: StaticLayout? = null

    val textPaint: TextPaint
        get() = paint

    /** Sets the text, shaping it for the given language (a BCP 47 tag; null keeps the default). */
    fun setTextWithLanguage(text: CharSequence?, language: String?) {
        if (!language.isNullOrEmpty()) {
            textLocale = Locale.forLanguageTag(language)
        }
        setText(text)
    }

    /** Sets the line height as a multiple of the font's, keeping the extra spacing. */
    fun setLineSpacingMultiplier(multiplier: Float) {
        setLineSpacing(lineSpacingExtra, multiplier)
    }

    /** Sets the text size in whole units of [unit] (a TypedValue complex unit). */
    fun setTextSize(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    /**
     * Keeps a [width] x [height] rectangle free in the corner [alignment] names; null (or an
     * empty size) lets the text use the full width again.
     */
    fun layoutText(alignment: Alignment?, width: Int, height: Int) {
        exclusion = if (alignment == null || width <= 0 || height <= 0) null else Exclusion(alignment == Alignment.TOP_LEFT, width, height)
        exclusionLayout = null
        requestLayout()
        invalidate()
    }

    fun positionAt(anchor: Anchor, width: Int, height: Int) {
        layoutText(if (anchor == Anchor.TOP_LEFT) Alignment.TOP_LEFT else Alignment.TOP_RIGHT, width, height)
    }

    private fun buildExclusionLayout(exclusion: Exclusion, availableWidth: Int): StaticLayout {
        val content: CharSequence = text ?: ""
        val lineHeight = maxOf(lineHeight, 1)
        val coveredLines = (exclusion.height + lineHeight - 1) / lineHeight
        val indents = IntArray(coveredLines + 1) { if (it < coveredLines) minOf(exclusion.width, availableWidth - 1) else 0 }
        val none = IntArray(coveredLines + 1)
        val builder = StaticLayout.Builder.obtain(content, 0, content.length, paint, maxOf(availableWidth, 1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setIndents(if (exclusion.left) indents else none, if (exclusion.left) none else indents)
            .setMaxLines(if (maxLines > 0) maxLines else Int.MAX_VALUE)
        ellipsize?.let { builder.setEllipsize(it) }
        return builder.build()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val exclusion = exclusion
        if (exclusion == null) {
            exclusionLayout = null
            return
        }
        val layout = buildExclusionLayout(exclusion, measuredWidth - paddingLeft - paddingRight)
        exclusionLayout = layout
        var height = layout.height + paddingTop + paddingBottom
        if (minLines > 0) height = maxOf(height, minLines * lineHeight + paddingTop + paddingBottom)
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val layout = exclusionLayout
        if (exclusion == null || layout == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}

package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * The app's text field. Validators added with [addValidator] are run by [validate]: the first
 * that fails sets its message as the error. A helper text, in its own colour, may be shown under
 * the text.
 */
open class FLEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle) {

    private val validators = ArrayList<METValidator>()
    private val helperPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var basePaddingBottom = paddingBottom

    /** Shown in small type under the text; null shows nothing. */
    var helperText: CharSequence? = null
        set(value) {
            field = value
            updateHelperPadding()
            invalidate()
        }

    var helperTextColor: Int = currentTextColor
        set(value) {
            field = value
            invalidate()
        }

    init {
        helperPaint.textSize = textSize * HELPER_TEXT_SCALE
    }

    fun addValidator(validator: METValidator): FLEditText {
        validators.add(validator)
        return this
    }

    /** Runs the validators in order; the first failing one's message becomes the error. */
    open fun validate(): Boolean {
        val current: CharSequence = text ?: ""
        for (validator in validators) {
            if (!validator.isValid(current, current.isEmpty())) {
                error = validator.errorMessage
                return false
            }
        }
        error = null
        return true
    }

    open fun isValid(): Boolean = validate()

    private fun updateHelperPadding() {
        val extra = if (helperText.isNullOrEmpty()) 0 else (helperPaint.fontSpacing + 0.5f).toInt()
        super.setPadding(paddingLeft, paddingTop, paddingRight, basePaddingBottom + extra)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        basePaddingBottom = bottom
        val extra = if (helperText.isNullOrEmpty()) 0 else (helperPaint.fontSpacing + 0.5f).toInt()
        super.setPadding(left, top, right, bottom + extra)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val helper = helperText
        if (!helper.isNullOrEmpty()) {
            helperPaint.color = helperTextColor
            val y = scrollY + height - basePaddingBottom - helperPaint.descent()
            canvas.drawText(helper, 0, helper.length, (scrollX + paddingLeft).toFloat(), y, helperPaint)
        }
    }

    companion object {
        private const val HELPER_TEXT_SCALE = 0.8f
    }
}

// Stand-in for MaterialEditText (com.rengwuxian.materialedittext), which is not usable from the
// registries here (its only build needs the pre-AndroidX support library): an EditText that runs
// its validators and shows the first failing one's message as its error.
package com.rengwuxian.materialedittext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.rengwuxian.materialedittext.validation.METValidator

open class MaterialEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private val validators = ArrayList<METValidator>()

    fun addValidator(validator: METValidator): MaterialEditText {
        validators.add(validator)
        return this
    }

    /**
     * Runs the validators in the order they were added. The first that fails sets its message as
     * the error and false is returned; when all pass the error is cleared.
     */
    fun validate(): Boolean {
        val text: CharSequence = getText() ?: ""
        val isEmpty = text.isEmpty()
        for (validator in validators) {
            if (!validator.isValid(text, isEmpty)) {
                setError(validator.errorMessage)
                return false
            }
        }
        setError(null)
        return true
    }
}

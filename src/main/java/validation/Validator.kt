package validation

import com.rengwuxian.materialedittext.validation.METValidator

/**
 * A check of an input field's text; [errorMessage] is what the field shows when it fails.
 */
abstract class Validator(message: String) : METValidator(message) {

    /** True when [text] is acceptable; [emptyInputOk] tells whether the field is empty. */
    abstract fun validate(text: CharSequence, emptyInputOk: Boolean): Boolean

    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = validate(text, isEmpty)
}

typealias InputValidator = Validator

/** A check of a field's text written against the field's own check method (isValid). */
typealias TextValidator = com.rengwuxian.materialedittext.validation.METValidator

/** Accepts text that matches [regex] as a whole. */
open class RegexValidator(message: String, regex: String) : Validator(message) {
    private val pattern = Regex(regex)

    override fun validate(text: CharSequence, emptyInputOk: Boolean): Boolean = pattern.matches(text)
}

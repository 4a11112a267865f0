package flipboard.activities

import validation.Validator

/**
 * Validates that the input is not blank.
 */
class NotBlankValidator(message: String) : Validator(message) {
    /**
     * Empty or whitespace-only text fails, whatever emptyInputOk says.
     */
    override fun validate(text: CharSequence, emptyInputOk: Boolean): Boolean {
        return !text.isBlank()
    }
}

package dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * An alert dialog fragment with one text field. The field's validators are the ones added to
 * [getValidators]; [getEditText] gives the field while the dialog is shown.
 */
open class TextInputDialog : AlertDialogFragment() {

    /** The field of the dialog: its text is valid when every validator accepts it. */
    class InputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialEditText(context, attrs) {
        fun hasValidInput(): Boolean = validate()
    }

    private val validators = ArrayList<METValidator>()
    private var inputType = InputType.TYPE_CLASS_TEXT
    private var maxLength = 0
    private var singleLine = false
    private var maxLines = 0
    private var initialText: CharSequence? = null
    private var editText: InputEditText? = null

    fun getValidators(): MutableList<METValidator> = validators

    /** Flags added to the text input class, for example [InputType.TYPE_TEXT_FLAG_CAP_WORDS]. */
    fun setInputType(flags: Int) {
        inputType = InputType.TYPE_CLASS_TEXT or flags
    }

    fun setMaxLength(length: Int) {
        maxLength = length
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setMaxLines(lines: Int) {
        maxLines = lines
    }

    fun setInitialText(text: CharSequence?) {
        initialText = text
    }

    fun setInputText(text: CharSequence?) = setInitialText(text)

    fun getEditText(): InputEditText? = editText

    override fun createBuilder(): MaterialAlertDialogBuilder {
        val context = requireContext()
        val field = InputEditText(context).apply {
            inputType = this@TextInputDialog.inputType
            if (this@TextInputDialog.maxLength > 0) {
                filters = arrayOf(InputFilter.LengthFilter(this@TextInputDialog.maxLength))
            }
            if (singleLine) {
                isSingleLine = true
            } else if (this@TextInputDialog.maxLines > 0) {
                maxLines = this@TextInputDialog.maxLines
            }
            this@TextInputDialog.validators.forEach { addValidator(it) }
            setText(initialText)
            initialText?.let { setSelection(it.length) }
        }
        editText = field
        return super.createBuilder().setView(field)
    }

    /**
     * The positive button does not close the dialog by itself, so input that is not accepted can
     * be corrected; the listener dismisses the dialog when it takes the input.
     */
    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as? AlertDialog ?: return
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            handlePositive(alertDialog, DialogInterface.BUTTON_POSITIVE)
        }
    }

    override fun onDestroyView() {
        editText = null
        super.onDestroyView()
    }
}

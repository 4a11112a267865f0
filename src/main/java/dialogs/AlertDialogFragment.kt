package dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.IntentUtil
import java.util.Locale

/**
 * An alert shown as a dialog fragment. Title, message and button texts are given either as string
 * resource ids or as text; the buttons, list items, cancelling and dismissal are reported to the
 * [AlertDialogListener] set with [setListener].
 *
 * A context given at construction is only used by [show] without arguments, to find the activity
 * to show in.
 */
open class AlertDialogFragment() : DialogFragment() {

    private var hostContext: Context? = null

    constructor(context: Context) : this() {
        hostContext = context
    }

    private var titleValue: Any? = null
    private var upperCaseTitle = false
    private var messageValue: Any? = null
    private var positiveValue: Any? = null
    private var negativeValue: Any? = null
    private var neutralValue: Any? = null
    private var positiveClick: DialogInterface.OnClickListener? = null
    private var negativeClick: DialogInterface.OnClickListener? = null
    private var neutralClick: DialogInterface.OnClickListener? = null
    private var items: Array<out CharSequence?>? = null
    private var checkedItem = -1
    private var singleChoice = false
    private var itemClick: DialogInterface.OnClickListener? = null
    private var multiChoiceItems: Array<out CharSequence?>? = null
    private var multiChecked: BooleanArray? = null
    private var multiChoiceClick: DialogInterface.OnMultiChoiceClickListener? = null

    private var listener: AlertDialogListener? = null

    /** Title as a string resource id or a text. */
    var title: Any?
        @JvmName("getTitleValue") get() = titleValue
        @JvmName("setTitleValue") set(value) {
            titleValue = value
        }

    /** Message as a string resource id or a text. */
    var message: Any?
        @JvmName("getMessageValue") get() = messageValue
        @JvmName("setMessageValue") set(value) {
            messageValue = value
        }

    var positiveButton: Any?
        @JvmName("getPositiveButtonValue") get() = positiveValue
        @JvmName("setPositiveButtonValue") set(value) {
            positiveValue = value
        }

    var negativeButton: Any?
        @JvmName("getNegativeButtonValue") get() = negativeValue
        @JvmName("setNegativeButtonValue") set(value) {
            negativeValue = value
        }

    var neutralButton: Any?
        @JvmName("getNeutralButtonValue") get() = neutralValue
        @JvmName("setNeutralButtonValue") set(value) {
            neutralValue = value
        }

    // ---- title ----

    fun setTitle(titleId: Int): AlertDialogFragment = apply { titleValue = titleId }
    fun setTitle(title: CharSequence?): AlertDialogFragment = apply { titleValue = title }
    fun setTitleRes(titleId: Int): AlertDialogFragment = setTitle(titleId)
    fun setTitleResId(titleId: Int): AlertDialogFragment = setTitle(titleId)
    fun setTitleResource(titleId: Int): AlertDialogFragment = setTitle(titleId)

    /** The title, shown in upper case. */
    fun setUpperTitle(title: CharSequence?): AlertDialogFragment = apply {
        titleValue = title
        upperCaseTitle = true
    }

    fun setUpperTitle(titleId: Int): AlertDialogFragment = apply {
        titleValue = titleId
        upperCaseTitle = true
    }

    /** The title from a string resource, shown in upper case. */
    fun setTitleFromResource(titleId: Int): AlertDialogFragment = setUpperTitle(titleId)

    // ---- message ----

    fun setMessage(messageId: Int): AlertDialogFragment = apply { messageValue = messageId }
    fun setMessage(message: CharSequence?): AlertDialogFragment = apply { messageValue = message }
    fun setMessageRes(messageId: Int): AlertDialogFragment = setMessage(messageId)
    fun setMessageResId(messageId: Int): AlertDialogFragment = setMessage(messageId)
    fun setMessageResource(messageId: Int): AlertDialogFragment = setMessage(messageId)

    // ---- buttons ----

    @JvmOverloads
    fun setPositiveButton(textId: Int, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        positiveValue = textId
        positiveClick = onClick
    }

    @JvmOverloads
    fun setPositiveButton(text: CharSequence?, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        positiveValue = text
        positiveClick = onClick
    }

    fun setPositiveButtonRes(textId: Int): AlertDialogFragment = setPositiveButton(textId)
    fun setPositiveButtonResId(textId: Int): AlertDialogFragment = setPositiveButton(textId)
    fun setPositive(textId: Int): AlertDialogFragment = setPositiveButton(textId)

    @JvmOverloads
    fun setNegativeButton(textId: Int, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        negativeValue = textId
        negativeClick = onClick
    }

    @JvmOverloads
    fun setNegativeButton(text: CharSequence?, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        negativeValue = text
        negativeClick = onClick
    }

    fun setNegativeButtonRes(textId: Int): AlertDialogFragment = setNegativeButton(textId)
    fun setNegativeButtonResId(textId: Int): AlertDialogFragment = setNegativeButton(textId)
    fun setNegative(textId: Int): AlertDialogFragment = setNegativeButton(textId)

    @JvmOverloads
    fun setNeutralButton(textId: Int, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        neutralValue = textId
        neutralClick = onClick
    }

    @JvmOverloads
    fun setNeutralButton(text: CharSequence?, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        neutralValue = text
        neutralClick = onClick
    }

    @JvmOverloads
    fun setNeutralButtonRes(textId: Int, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = setNeutralButton(textId, onClick)

    // ---- lists ----

    /** A list of choices; a tap reports the index to [AlertDialogListener.onItemClick] and closes. */
    fun setItems(items: Array<out CharSequence?>): AlertDialogFragment = apply {
        this.items = items
        singleChoice = false
    }

    fun setItems(items: List<CharSequence?>): AlertDialogFragment = setItems(items.toTypedArray())

    /** A list with one choice marked ([checkedItem], -1 for none); [onClick] is also told of each choice. */
    @JvmOverloads
    fun setSingleChoiceItems(items: Array<out CharSequence?>, checkedItem: Int, onClick: DialogInterface.OnClickListener? = null): AlertDialogFragment = apply {
        this.items = items
        this.checkedItem = checkedItem
        singleChoice = true
        itemClick = onClick
    }

    /** A list of choices each of which can be checked; [checked] holds their first states. */
    fun setMultiChoiceItems(items: Array<out CharSequence?>, checked: BooleanArray, onClick: DialogInterface.OnMultiChoiceClickListener?): AlertDialogFragment = apply {
        multiChoiceItems = items
        multiChecked = checked
        multiChoiceClick = onClick
    }

    // ---- listener ----

    fun setListener(listener: AlertDialogListener?): AlertDialogFragment = apply { this.listener = listener }
    fun setCallback(listener: AlertDialogListener?): AlertDialogFragment = setListener(listener)

    // ---- showing ----

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    fun showIn(activity: FragmentActivity, tag: String?) = show(activity, tag)
    fun showFrom(activity: FragmentActivity, tag: String?) = show(activity, tag)

    /** Shows the dialog in the activity of the context given at construction. */
    fun show() {
        val activity = IntentUtil.findActivity(hostContext) as? FragmentActivity
            ?: throw IllegalStateException("No activity to show the dialog in")
        show(activity, null)
    }

    protected fun resolveText(value: Any?): CharSequence? = when (value) {
        null -> null
        is Int -> requireContext().getText(value)
        is CharSequence -> value
        else -> value.toString()
    }

    /** The builder with title, message, buttons and list set; subclasses add their content. */
    protected open fun createBuilder(): MaterialAlertDialogBuilder {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val titleText = resolveText(titleValue)
        if (titleText != null) {
            builder.setTitle(if (upperCaseTitle) titleText.toString().uppercase(Locale.getDefault()) else titleText)
        }
        resolveText(messageValue)?.let { builder.setMessage(it) }
        resolveText(positiveValue)?.let {
            builder.setPositiveButton(it) { dialogInterface, which -> handlePositive(dialogInterface, which) }
        }
        resolveText(negativeValue)?.let {
            builder.setNegativeButton(it) { dialogInterface, which ->
                negativeClick?.onClick(dialogInterface, which)
                listener?.dispatchNegative(this)
            }
        }
        resolveText(neutralValue)?.let {
            builder.setNeutralButton(it) { dialogInterface, which ->
                neutralClick?.onClick(dialogInterface, which)
                listener?.dispatchNeutral(this)
            }
        }
        items?.let { choices ->
            val texts: Array<CharSequence> = choices.map { it ?: "" }.toTypedArray()
            if (singleChoice) {
                builder.setSingleChoiceItems(texts, checkedItem) { dialogInterface, which ->
                    checkedItem = which
                    itemClick?.onClick(dialogInterface, which)
                    listener?.onItemClick(this, which)
                }
            } else {
                builder.setItems(texts) { _, which -> listener?.onItemClick(this, which) }
            }
        }
        multiChoiceItems?.let { choices ->
            val texts: Array<CharSequence> = choices.map { it ?: "" }.toTypedArray()
            builder.setMultiChoiceItems(texts, multiChecked) { dialogInterface, which, isChecked ->
                multiChecked?.set(which, isChecked)
                multiChoiceClick?.onClick(dialogInterface, which, isChecked)
            }
        }
        return builder
    }

    /** The positive button was pressed: its click listener and the [AlertDialogListener] are told. */
    protected fun handlePositive(dialogInterface: DialogInterface, which: Int) {
        positiveClick?.onClick(dialogInterface, which)
        listener?.dispatchPositive(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The texts and listeners live only in fields, so a dialog that the system re-creates
        // (after a rotation or a process restart) would be blank: it closes instead.
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = createBuilder().create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.dispatchCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.dispatchDismiss(this)
    }
}

/** An alert dialog fragment, made with or without the context it is to be shown from. */
open class AlertDialogBuilder : AlertDialogFragment {
    constructor() : super()
    constructor(context: Context) : super(context)
}

/*
 * Builds a modal prompt by placing an ActionPromptView (title, description, two buttons) inside a
 * FlipboardDialog. The companion factory makes the instance, fills title and description, and
 * applies content view, title bar and cancelable settings. The caller then chains the setters,
 * which return the same instance, and finally calls show. Each button setter makes its button
 * visible and installs a click handler that dismisses the dialog and then runs the caller's
 * callback.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import extensions.getStringOrNull
import extensions.setTextOrHide

/**
 * The constructor is private, so instances come only from the factory methods, which also attach
 * the prompt view as the dialog's content.
 */
class ActionDialog private constructor(private val activity: Activity) {
    private val dialog = FlipboardDialog(activity)
    private val actionButtons = ActionPromptView(activity)

    fun dismissAction() {
        dialog.dismiss()
    }

    /**
     * Runs only when the dialog is cancelled (back press or outside touch when cancelable), not
     * when a button click dismisses it. Returns this so calls can be chained.
     */
    fun setOnCancel(onCancel: () -> Unit): ActionDialog {
        dialog.setOnCancelListener {
            onCancel.invoke()
        }
        return this
    }

    /**
     * Resolves the string resource, then delegates. The default callback does nothing, so the
     * button then only dismisses the dialog.
     */
    fun setPrimaryAction(@StringRes actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}): ActionDialog {
        val actionPrimary = activity.getString(actionPrimaryResId)
        return setPrimaryActionText(actionPrimary, onPrimaryActionClick)
    }

    fun setPrimaryActionText(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit): ActionDialog {
        actionButtons.actionButtonPrimary.visibility = View.VISIBLE
        actionButtons.actionButtonPrimary.text = actionPrimaryText
        // The dialog is dismissed before the callback runs, so anything the callback shows, such
        // as another dialog, appears after this one has closed.
        actionButtons.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onPrimaryActionClick.invoke()
        }

        return this
    }

    /**
     * Mirrors setPrimaryAction for the second button.
     */
    fun setSecondaryAction(@StringRes actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = {}): ActionDialog {
        val actionSecondary = activity.getString(actionSecondaryResId)
        return setSecondaryActionText(actionSecondary, onSecondaryActionClick)
    }

    fun setSecondaryActionText(actionSecondaryText: CharSequence, onSecondaryActionClick: () -> Unit): ActionDialog {
        actionButtons.actionButtonSecondary.visibility = View.VISIBLE
        actionButtons.actionButtonSecondary.text = actionSecondaryText
        actionButtons.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick.invoke()
        }

        return this
    }

    fun show() {
        // Showing a dialog on a finishing activity can fail with a window token error, so in that
        // case show does nothing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object FACTORY {
        /**
         * Resolves the title resource and passes descriptionResId (default 0) through
         * getStringOrNull, whose possibly null result createFromText accepts as "no description".
         */
        fun create(activity: Activity,
                   @StringRes titleResId: Int,
                   @StringRes descriptionResId: Int = 0,
                   showTitleBar: Boolean = true,
                   cancelable: Boolean = true,
                   linkifyDescription: Boolean = false): ActionDialog {
            return createFromText(
                    activity = activity,
                    title = activity.getString(titleResId),
                    description = activity.getStringOrNull(descriptionResId),
                    showTitleBar = showTitleBar,
                    cancelable = cancelable,
                    linkifyDescription = linkifyDescription)
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun createFromText(activity: Activity,
                           title: CharSequence,
                           description: CharSequence? = null,
                           showTitleBar: Boolean = true,
                           cancelable: Boolean = true,
                           linkifyDescription: Boolean = false): ActionDialog {
            val actionDialog = ActionDialog(activity)

            // The title and description are both routed through setTextOrHide. The description may
            // be null here.
            actionDialog.actionButtons.titleTextView.setTextOrHide(title)
            actionDialog.actionButtons.descriptionTextView.setTextOrHide(description)

            // LinkMovementMethod makes link spans in the description respond to taps. Without it,
            // links are drawn but do nothing.
            if (linkifyDescription) {
                actionDialog.actionButtons.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }

            // The content view is attached here, before any show call. Title bar and cancelable
            // flags are applied to the FlipboardDialog itself.
            actionDialog.dialog.setContentView(actionDialog.actionButtons)
            actionDialog.dialog.setShowTitleBar(showTitleBar)
            actionDialog.dialog.setCancelable(cancelable)

            return actionDialog
        }
    }

    /**
     * Changes only the label through updateLabel. Visibility and the click listener set by
     * setPrimaryActionText stay as they are.
     */
    fun setPrimaryLabel(text: CharSequence) {
        actionButtons.actionButtonPrimary.updateLabel(text)
    }
}

/*
 * A debug preference screen whose entries each open a test dialog, so dialog layouts can be
 * checked by hand. onCreatePreferences builds the whole screen: one edit-text test, then five
 * groups made by addDialogCategories. Each group is nine categories from addDialogCategory, one
 * per title and message pairing. Each category holds seven preferences, one per button layout. A
 * click on any preference calls showDialog with the title, message, button labels and choice
 * arrays captured when the category was built. showDialog shows either an AlertDialogFragment or
 * an AlertDialogBuilder dialog, depending on isFragment.
 */
package app.settings

import alerts.AlertDialogBuilder
import android.content.Context
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.feed.setUpperTitle
import dialogs.AlertDialogFragment
import dialogs.AlertDialogListener
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import res.StringRes
import util.IntentUtil
import util.createShakeAnimator
import validation.TextValidator

class DialogTestPreferences : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Names the shared-preferences file for this manager; none of the preferences built below
        // are given keys.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        // Groups appear in the order they are added, so the edit-text test sits at the top of the
        // screen.
        val editTextCategory = PreferenceCategory(requireContext())
        editTextCategory.setTitle("Test validate edit text")
        editTextCategory.setIconSpaceReserved(false)
        screen.addPreference(editTextCategory)
        val editTextDialogPreference = Preference(requireContext())
        editTextDialogPreference.setTitle("Dialog with edit text")
        editTextDialogPreference.setOnPreferenceClickListener {
            // The cast throws if the hosting activity is not a FlipboardActivity; returning true
            // marks the click as handled.
            showEditTextDialog(getActivity() as FlipboardActivity)
            true
        }
        editTextDialogPreference.setIconSpaceReserved(false)
        editTextCategory.addPreference(editTextDialogPreference)


        // Each call adds nine categories of seven preferences, so the five calls give 45
        // categories and 315 dialog preferences.
        addDialogCategories(screen, "No choices", null, null, false)

        // The position of numberWords picks the list type: the third argument feeds single choice
        // and the fourth feeds multiple choice.
        addDialogCategories(screen, "Single choice", numberWords, null, false)

        addDialogCategories(screen, "Multiple choice", null, numberWords, false)


        // From here on isFragment is true, so the dialogs go through AlertDialogFragment rather
        // than AlertDialogBuilder.
        addDialogCategories(screen, "Dialog fragment with no choices", null, null, true)

        addDialogCategories(
            screen,
            "Dialog fragment with single choices",
            numberWords,
            null,
            true
        )


        // The screen is attached only after every category and preference has been added to it.
        setPreferenceScreen(screen)
    }

    /**
     * Configures a TextInputDialog with fixed input settings and a seed text, then hands it to
     * showEditDialog for buttons, listener and display.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val fragment = TextInputDialog()
        // The input-type flags are combined with a bitwise or, so all three apply together.
        fragment.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // The seed text "This is a test" has 14 characters, well under this 140-character limit.
        fragment.setMaxLength(140)
        fragment.setSingleLine(true)
        fragment.setInputText("This is a test")
        // Appended to the dialog's validator list, after any validators it already holds.
        fragment.getValidators().add(TitleLengthValidator())
        showEditDialog(fragment, activity)
    }

    /**
     * Valid only when allowEmpty is false and the input has at most 140 characters, the maximum
     * length the field allows.
     */
    private class TitleLengthValidator : TextValidator("") {
        override fun isValid(input: CharSequence, allowEmpty: Boolean): Boolean {
            return !allowEmpty && input.length <= 140
        }
    }

    /**
     * Sets the title, buttons and listener on the given dialog, then shows it under the tag
     * "edit_dialog".
     */
    private fun showEditDialog(textDialog: TextInputDialog, activity: FlipboardActivity) {
        textDialog.setTitle("This is a test")
        // The dialog is not cancelable, so closing it depends on the button handlers in
        // EditDialogCallbacks.
        textDialog.setCancelable(false)
        textDialog.setPositiveButton(StringRes.ok_button)
        textDialog.setNegativeButton(StringRes.cancel_button)
        textDialog.setListener(EditDialogCallbacks(textDialog, activity))
        textDialog.show(activity, "edit_dialog")
    }

    /**
     * Positive does nothing when the dialog has no edit text; valid input dismisses the dialog, and
     * invalid input shakes the field instead.
     */
    private class EditDialogCallbacks(private val textDialog: TextInputDialog, private val activity: FlipboardActivity) : AlertDialogListener() {
        /**
         * Reads the field from the captured textDialog, but dismisses through the dialog argument
         * the callback receives.
         */
        override fun onPositiveButton(dialog: DialogFragment) {
            val field = textDialog.getEditText()
            // With no edit text, the positive press is ignored and the dialog stays open.
            if (field != null) {
                if (field.hasValidInput()) {
                    dialog.dismiss()
                } else {
                    createShakeAnimator(field).start()
                }
            }
        }

        /**
         * showEditDialog sets no neutral button, so this handler has no button to answer in that
         * dialog.
         */
        override fun onNeutralButton(dialog: DialogFragment) {
            dialog.dismiss()
        }

        /**
         * Runs on every dismissal, so the keyboard is hidden whichever button closed the dialog.
         */
        override fun onDialogDismissed(dialog: DialogFragment) {
            IntentUtil.hideKeyboard(activity)
        }
    }

    
    /**
     * Adds nine categories covering each pairing of title (short, long, none) with message (none,
     * short, long). prefix is appended to each category name, and the choice arrays and isFragment
     * are passed through unchanged.
     */
    private fun addDialogCategories(
        screen: PreferenceScreen,
        prefix: String,
        singleChoice: Array<String>?,
        multipleChoice: Array<String>?,
        isFragment: Boolean
    ) {
        addDialogCategory(
            screen, "Dialog with short title and no message: $prefix",
            isFragment,
            "This title is short", null,
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with short title and short message: $prefix",
            isFragment,
            "This title is short",
            "This message is short",
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with short title and long message: $prefix",
            isFragment,
            "This title is short",
            "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with no title and short message: $prefix",
            isFragment,
            null,
            "This message is short",
            singleChoice, multipleChoice
        )

        addDialogCategory(screen, "Dialog with no title and long message: $prefix",
            isFragment,
            null,
            "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with no title and no message: $prefix",
            isFragment,
            null, null,
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with long title and short message: $prefix",
            isFragment,
            "This title is long, it's for sure longer than the short title. Including this count",
            "This message is short",
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with long title and long message: $prefix",
            isFragment,
            "This title is long, it's for sure longer than the short title. Including this count",
            "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoice, multipleChoice
        )

        addDialogCategory(
            screen,
            "Dialog with long title and no message: $prefix",
            isFragment,
            "This title is long, it's for sure longer than the short title. Including this count",
            null,
            singleChoice, multipleChoice
        )
    }

    /**
     * Adds one category titled s with seven preferences: positive only, negative only, neutral
     * only, positive and negative, positive and neutral, negative and neutral, and all three. Each
     * click listener captures this call's title, message and choice arrays.
     */
    private fun addDialogCategory(
        screen: PreferenceScreen,
        s: String,
        isFragment: Boolean,
        title: String?,
        message: String?,
        singleChoice: Array<String>?,
        multipleChoice: Array<String>?
    ) {
        val category = PreferenceCategory(requireContext())
        category.setTitle(s)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        val positivePref = Preference(requireContext())
        positivePref.setTitle("Dialog with positive button")
        // Each listener passes its own preference's context, and a null button label means that
        // button is left off the dialog.
        positivePref.setOnPreferenceClickListener {
            showDialog(
                positivePref.context,
                isFragment,
                title,
                message,
                "Positive",
                null,
                null,
                singleChoice,
                multipleChoice
            )
            // Returning true consumes the click, so no further click handling runs.
            true
        }
        positivePref.setIconSpaceReserved(false)
        category.addPreference(positivePref)
        val negativePref = Preference(requireContext())
        negativePref.setTitle("Dialog with negative button")
        negativePref.setOnPreferenceClickListener {
            showDialog(
                negativePref.context,
                isFragment,
                title,
                message,
                null,
                "Negative",
                null,
                singleChoice,
                multipleChoice
            )
            true
        }
        negativePref.setIconSpaceReserved(false)
        category.addPreference(negativePref)
        val neutralPref = Preference(requireContext())
        neutralPref.setTitle("Dialog with Neutral button")
        neutralPref.setOnPreferenceClickListener {
            showDialog(
                neutralPref.context,
                isFragment,
                title,
                message,
                null,
                null,
                "Neutral",
                singleChoice,
                multipleChoice
            )
            true
        }
        neutralPref.setIconSpaceReserved(false)
        category.addPreference(neutralPref)
        val positiveNegativePref = Preference(requireContext())
        positiveNegativePref.setTitle("Dialog with positive and negative")
        positiveNegativePref.setOnPreferenceClickListener {
            showDialog(
                positiveNegativePref.context, isFragment, title, message,
                "Positive", "Negative", null, singleChoice, multipleChoice
            )
            true
        }
        positiveNegativePref.setIconSpaceReserved(false)
        category.addPreference(positiveNegativePref)
        val positiveNeutralPref = Preference(requireContext())
        positiveNeutralPref.setTitle("Dialog with positive and neutral")
        positiveNeutralPref.setOnPreferenceClickListener {
            showDialog(
                positiveNeutralPref.context, isFragment, title,
                message, "Positive", null, "Neutral", singleChoice, multipleChoice
            )
            true
        }
        positiveNeutralPref.setIconSpaceReserved(false)
        category.addPreference(positiveNeutralPref)
        val negativeNeutralPref = Preference(requireContext())
        negativeNeutralPref.setTitle("Dialog with Negative and neutral")
        negativeNeutralPref.setOnPreferenceClickListener {
            showDialog(
                negativeNeutralPref.context,
                isFragment,
                title,
                message,
                null,
                "Negative",
                "Neutral",
                singleChoice,
                multipleChoice
            )
            true
        }
        negativeNeutralPref.setIconSpaceReserved(false)
        category.addPreference(negativeNeutralPref)
        val threeButtonPref = Preference(requireContext())
        threeButtonPref.setTitle("Dialog with three buttons")
        threeButtonPref.setOnPreferenceClickListener {
            showDialog(
                threeButtonPref.context,
                isFragment,
                title,
                message,
                "Positive",
                "Negative",
                "Neutral",
                singleChoice,
                multipleChoice
            )
            true
        }
        threeButtonPref.setIconSpaceReserved(false)
        category.addPreference(threeButtonPref)
    }

    /**
     * Each optional field is applied only when it is not null. In the fragment path, the dialog is
     * shown through the parent fragment manager. In the builder path, the dialog also gets
     * multi-choice items, all starting unchecked, and then builder.show() displays it.
     */
    private fun showDialog(
        context: Context,
        isFragment: Boolean,
        title: String? = null,
        message: String? = null,
        positiveButton: String? = null,
        negativeButton: String? = null,
        neutralButton: String? = null,
        singleChoiceItems: Array<String>?,
        multipleChoiceItems: Array<String>?
    ) {
        if (isFragment) {
            val fragment = AlertDialogFragment()
            if (title != null) {
                fragment.setTitle(title)
            }
            if (message != null) {
                fragment.setMessage(message)
            }
            if (positiveButton != null) {
                fragment.setPositiveButton(positiveButton)
            }
            if (negativeButton != null) {
                fragment.setNegativeButton(negativeButton)
            }
            if (neutralButton != null) {
                fragment.setNeutralButton(neutralButton)
            }
            if (singleChoiceItems != null) {

                // Index 0 preselects the first item of the single-choice list.
                fragment.setSingleChoiceItems(singleChoiceItems, 0)
            }
            // Shown with a null tag, so the fragment cannot be looked up later by tag.
            fragment.show(getParentFragmentManager(), null)
        } else {
            val builder = AlertDialogBuilder(context)
            if (title != null) {
                builder.setUpperTitle(title)
            }
            if (message != null) {
                builder.setMessage(message)
            }
            if (positiveButton != null) {
                builder.setPositiveButton(positiveButton, null)
            }
            if (negativeButton != null) {
                builder.setNegativeButton(negativeButton, null)
            }
            if (neutralButton != null) {
                builder.setNeutralButton(neutralButton, null)
            }
            if (singleChoiceItems != null) {
                builder.setSingleChoiceItems(
                    singleChoiceItems,
                    0
                ) { dialog, which -> }
            }
            if (multipleChoiceItems != null) {
                // Builds one false per item, so three items become [false, false, false] before
                // toBooleanArray.
                val checked: MutableList<Boolean> = ArrayList(
                    multipleChoiceItems.size
                )
                for (s in multipleChoiceItems) {
                    checked.add(false)
                }
                builder.setMultiChoiceItems(
                    multipleChoiceItems,
                    checked.toBooleanArray()
                ) { dialog, which, isChecked -> }
            }
            builder.show()
        }
    }
}

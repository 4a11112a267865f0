/*
 * Stores developer overrides for ad requests in the global shared preferences and offers dialogs
 * to edit them: a GAM ad unit ID, an FLCPM value and a pre-roll ad unit ID. Each override is a
 * nullable string property whose setter removes the key on null, so reading it back yields null
 * rather than an old value. The unit ID picker lists a fixed set of test IDs plus a user-built set
 * of custom IDs. Its last row opens a text dialog that adds to that set and, when dismissed,
 * reopens the picker. Callers pass a callback that runs only after a stored value actually
 * changes, except for the Remove buttons, which always call it.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.R
import ui.setUpperTitle
import util.toNullIfBlank

object AdUnitOverrides {

    /**
     * Fixed test IDs: 32 generated entries with suffixes 1 through 32, followed by the listed
     * ones. The custom dialog refuses to store any ID already in this list, and the picker shows
     * these after the custom ones.
     */
    private val defaultUnitIds = (1..32)
        .map { "/21709104563/testing/celtra/celtra$it" } +
            listOf("/21709104563/testing/InMobi_Android_Test",
                "/21709104563/testing/facebook_testing",
                "/21709104563/testing/in_feed_video_optional",
                "/21709104563/testing/display_300_250",
                "/21709104563/testing/display_300_600",
                "/21709104563/testing/constructed_native",
                "/21709104563/adx_native_test",
                "/21709104563/testing/static_fsa",
                "/21709104563/testing/static_fsa_multilink",
                "/21709104563/testing/cinemaloop_vertical",
                "/21709104563/testing/cinemaloop_horizontal",
                "/21709104563/testing/MoPub_Briefing_300x250_Android_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_300x250_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_Native_Mobile",
                "/21709104563/testing/MoPub_Briefing_Native_Android_Mobile",
                "/6499/example/native",
                "/6499/example/native-video",
                "/6499/example/native-backfill",
                "/21709104563/testing/custom_template",
                "/21709104563/testing/troubleshoot/collection")

    var gamUnitIdOverride: String?
        get() = getGlobalSharedPrefs().getString("pref_key_gam_unit_id_override", null)
        set(value) {
            getGlobalSharedPrefs().edit {
                // Null removes the key instead of storing anything, so the getter's default of
                // null is what comes back.
                if (value == null) {
                    remove("pref_key_gam_unit_id_override")
                } else {
                    putString("pref_key_gam_unit_id_override", value)
                }
            }
        }

    /**
     * Kept as the raw text typed in the numeric dialog; nothing here parses it into a number.
     */
    var flcpmOverride: String?
        get() = getGlobalSharedPrefs().getString("pref_key_flcpm_override", null)
        set(value) {
            getGlobalSharedPrefs().edit {
                if (value == null) {
                    remove("pref_key_flcpm_override")
                } else {
                    putString("pref_key_flcpm_override", value)
                }
            }
        }

    var prerollUnitIdOverride: String?
        get() = getGlobalSharedPrefs().getString("pref_key_preroll_ad_unit_id_override", null)
        set(value) {
            getGlobalSharedPrefs().edit {
                if (value == null) {
                    remove("pref_key_preroll_ad_unit_id_override")
                } else {
                    putString("pref_key_preroll_ad_unit_id_override", value)
                }
            }
        }

    /**
     * Custom IDs entered through the add dialog. The setter writes the set and a companion size
     * entry together and clears both on null.
     */
    private var unitIdCustomOverrides: MutableSet<String>?
        get() = getGlobalSharedPrefs().getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)
        set(value) {
            getGlobalSharedPrefs().edit {
                if (value == null) {
                    remove("pref_key_gam_unit_id_custom_overrides_set")
                    remove("pref_key_gam_unit_id_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_gam_unit_id_custom_overrides_set", value)
                    putInt("pref_key_gam_unit_id_custom_overrides_set_size", value.size)
                }
            }
        }

    /**
     * Maps the checked row to a stored override. Row 0 is the no-override entry and becomes null,
     * and getOrNull turns an out-of-range row such as -1 into null too, so both clear the
     * override. Example: with options [(No override), A, B, (Add…)], row 2 stores B. The callback
     * fires only if the new value differs from the stored one.
     */
    private fun onUnitIdOverrideConfirmed(
        selectedIndex: Int,
        unitIdOverrides: Array<String>,
        onUnitIdOverrideChanged: () -> Unit
    ) {
        val newOverride =
            if (selectedIndex == 0) null else unitIdOverrides.getOrNull(selectedIndex)
        if (gamUnitIdOverride != newOverride) {
            gamUnitIdOverride = newOverride
            onUnitIdOverrideChanged.invoke()
        }
    }

    /**
     * Clears the custom ID set unconditionally, but clears the active override and notifies only
     * when one was set.
     */
    private fun onUnitIdOverrideReset(onUnitIdOverrideChanged: () -> Unit) {
        unitIdCustomOverrides = null
        if (gamUnitIdOverride != null) {
            gamUnitIdOverride = null
            onUnitIdOverrideChanged.invoke()
        }
    }

    private fun showCustomUnitIdDialog(
        context: Context,
        onUnitIdOverrideChanged: () -> Unit
    ) {
        val editorLayout = View.inflate(context, R.layout.text_input, null)
        val editText = editorLayout.findViewById<EditText>(R.id.text_input_field)
        // Prefills a common prefix and puts the cursor after it, so the user types only the
        // remainder.
        editText.setText("/21709104563/", TextView.BufferType.EDITABLE)
        editText.setSelection(editText.text.length)
        val dlg =
            MaterialAlertDialogBuilder(context).setUpperTitle("Enter custom GAM unit ID")
                .setView(editorLayout)
                .setPositiveButton(R.string.add_button) { _, _ ->
                    val newOverride = editText.text.toString().trim().replace(" ", "")
                    // Spaces anywhere are stripped after trimming. An ID equal to a fixed test ID
                    // is not stored, since the picker already lists it. The whole set is read,
                    // extended and written back, because it lives only in preferences.
                    if (!defaultUnitIds.contains(newOverride)) {
                        val overrides = unitIdCustomOverrides ?: mutableSetOf()
                        overrides.add(newOverride)
                        unitIdCustomOverrides = overrides
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener {
                    // Runs after Add or Cancel alike. It returns the user to the picker, which
                    // rereads preferences and so shows any ID just added.
                    showUnitIdOverridePicker(context, onUnitIdOverrideChanged)
                }
                .create()
        // Asks for the soft keyboard to open with the dialog; the window exists only after create,
        // so this sits between create and show.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
        editText.requestFocus()
    }

    fun showUnitIdOverridePicker(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // A linked set keeps insertion order and drops duplicates. The rows are therefore: the
        // no-override entry, the custom IDs, the fixed IDs, then the add-custom entry last.
        val options = mutableSetOf("(No override)")
        options.addAll(unitIdCustomOverrides ?: emptySet())
        options.addAll(defaultUnitIds)
        options.add("(Add custom ad unit ID…)")
        var selectedIndex = 0
        val unitIdOverrides = options.toTypedArray()
        // Preselects the stored override; indexOf gives -1 when it is not among the options, which
        // leaves no row checked.
        gamUnitIdOverride?.let { selectedIndex = unitIdOverrides.indexOf(it) }
        MaterialAlertDialogBuilder(context).setUpperTitle("Override GAM ad unit ID")
            .setSingleChoiceItems(unitIdOverrides, selectedIndex) { dialog, which ->
                selectedIndex = which
                // The last entry opens the dialog for entering a custom unit ID
                if (which == unitIdOverrides.lastIndex) {
                    // Choosing this row ends the picker without storing anything; the custom
                    // dialog reopens the picker once it closes.
                    dialog.dismiss()
                    showCustomUnitIdDialog(context, onUnitIdOverrideChanged)
                }
            }
            .setPositiveButton(R.string.ok_button) { _, _ ->
                onUnitIdOverrideConfirmed(selectedIndex, unitIdOverrides, onUnitIdOverrideChanged)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                onUnitIdOverrideReset(onUnitIdOverrideChanged)
            }
            .show()
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val editorLayout = View.inflate(context, R.layout.text_input, null)
        val editText = editorLayout.findViewById<EditText>(R.id.text_input_field)
        // Only changes the keyboard shown; the value is still stored as the entered text.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // A null override leaves the field empty. selectAll lets typing replace the current value.
        editText.setText(flcpmOverride)
        editText.selectAll()
        val dlg = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter FLCPM override")
            .setView(editorLayout)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val newOverride = editText.text.toString().trim().toNullIfBlank()
                // Blank input goes through toNullIfBlank before comparing, and the callback runs
                // only when the value changes.
                if (flcpmOverride != newOverride) {
                    flcpmOverride = newOverride
                    onFlcpmOverrideChanged.invoke()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                flcpmOverride = null
                // Unlike confirm, Remove notifies even when no override was stored.
                onFlcpmOverrideChanged.invoke()
            }
            .create()
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
        editText.requestFocus()
    }

    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val editorLayout = View.inflate(context, R.layout.text_input, null)
        val editText = editorLayout.findViewById<EditText>(R.id.text_input_field)
        // Same flow as the FLCPM dialog, but with an ordinary text keyboard.
        editText.setText(prerollUnitIdOverride)
        editText.selectAll()
        val dlg = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter pre-roll ad override")
            .setView(editorLayout)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val newOverride = editText.text.toString().trim().toNullIfBlank()
                // Example: stored "x" and field "  x " trims to "x", which is equal, so nothing is
                // written and the callback is skipped.
                if (prerollUnitIdOverride != newOverride) {
                    prerollUnitIdOverride = newOverride
                    onPrerollAdOverrideChanged.invoke()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                prerollUnitIdOverride = null
                // Notifies unconditionally, even if nothing was stored.
                onPrerollAdOverrideChanged.invoke()
            }
            .create()
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
        editText.requestFocus()
    }
}

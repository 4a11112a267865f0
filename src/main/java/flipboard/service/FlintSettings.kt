package flipboard.service

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.R
import helpers.setUpperTitle
import util.toNullIfBlank

/**
 * Debug settings of the Flint ad server, kept in the global shared preferences, with the dialogs
 * that edit them. A null value removes the key instead of storing null.
 */
object FlintSettings {

    private const val PREF_BASE_URL = "pref_key_flint_base_url"
    private const val PREF_AD_OVERRIDE = "pref_key_flint_ad_override"
    private const val PREF_ORDER_OVERRIDE = "pref_key_flint_order_override"

    /**
     * The address set in the debug settings, else the ad path on the API server from ServerConfig.
     */
    val baseUrl: String
        get() = getGlobalSharedPrefs().getString(PREF_BASE_URL, null) ?: "${ServerConfig.flapUrl}/flint/"

    /** Comma separated ad ids; each ad query asks for the next one in turn. */
    var adOverride: String?
        get() = getGlobalSharedPrefs().getString(PREF_AD_OVERRIDE, null)
        set(value) = putOrRemove(PREF_AD_OVERRIDE, value)

    /** Line item (order) that ad queries ask the server for. */
    var orderOverride: String?
        get() = getGlobalSharedPrefs().getString(PREF_ORDER_OVERRIDE, null)
        set(value) = putOrRemove(PREF_ORDER_OVERRIDE, value)

    private fun putOrRemove(key: String, value: String?) {
        val editor = getGlobalSharedPrefs().edit()
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }

    /**
     * Confirming stores the typed address; Remove goes back to the default. [onChanged] runs only
     * when the stored address changed.
     */
    fun showBaseUrlDialog(context: Context, onChanged: () -> Unit) {
        showTextDialog(context, "Enter Flint base URL", getGlobalSharedPrefs().getString(PREF_BASE_URL, null)) { newValue ->
            if (getGlobalSharedPrefs().getString(PREF_BASE_URL, null) != newValue) {
                putOrRemove(PREF_BASE_URL, newValue)
                onChanged.invoke()
            }
        }
    }

    fun showAdOverrideDialog(context: Context, onChanged: () -> Unit) {
        showTextDialog(context, "Enter ad override (comma separated)", adOverride) { newValue ->
            if (adOverride != newValue) {
                adOverride = newValue
                onChanged.invoke()
            }
        }
    }

    fun showOrderOverrideDialog(context: Context, onChanged: () -> Unit) {
        showTextDialog(context, "Enter order override", orderOverride) { newValue ->
            if (orderOverride != newValue) {
                orderOverride = newValue
                onChanged.invoke()
            }
        }
    }

    /**
     * [onResult] gets the trimmed entry, or null for a blank entry or the Remove button.
     */
    private fun showTextDialog(context: Context, title: String, current: String?, onResult: (String?) -> Unit) {
        val editorLayout = View.inflate(context, R.layout.text_input, null)
        val editText = editorLayout.requireViewById<EditText>(R.id.text_input_field)
        editText.setText(current)
        editText.selectAll()
        val dlg = MaterialAlertDialogBuilder(context)
            .setUpperTitle(title)
            .setView(editorLayout)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                onResult(editText.text.toString().trim().toNullIfBlank())
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                onResult(null)
            }
            .create()
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
        editText.requestFocus()
    }
}

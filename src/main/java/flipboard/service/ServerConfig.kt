package flipboard.service

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

/**
 * Where the app's API server is: the address set in the debug settings, else the one given by the
 * "flap.baseUrl" system property (which points test runs at this machine), else the default.
 */
object ServerConfig {

    private const val PREF_BASE_URL = "pref_key_flap_base_url"
    private const val DEFAULT_FLAP_BASE_URL = "https://flap.example"

    @JvmStatic
    val flapBaseUrl: String
        get() = globalSharedPrefs.getString(PREF_BASE_URL, null)
            ?: System.getProperty("flap.baseUrl")
            ?: DEFAULT_FLAP_BASE_URL

    /** The base address without a trailing slash, for URLs built by appending a path. */
    @JvmStatic
    val flapUrl: String
        get() = flapBaseUrl.trimEnd('/')

    /**
     * Lets the user type another server address; an empty entry goes back to the default.
     * [onChanged] runs after a new address was stored.
     */
    @JvmStatic
    fun showBaseUrlDialog(context: Context, onChanged: () -> Unit) {
        val input = EditText(context)
        input.setText(flapBaseUrl)
        AlertDialog.Builder(context)
            .setTitle("Flap base URL")
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString().trim()
                val editor = globalSharedPrefs.edit()
                if (value.isEmpty()) editor.remove(PREF_BASE_URL) else editor.putString(PREF_BASE_URL, value)
                editor.apply()
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

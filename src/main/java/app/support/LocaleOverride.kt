/*
 * Keeps an optional locale override as a "language_COUNTRY" string under "locale_override" in
 * global shared prefs. The override is applied by wrapping a Context in a configuration with that
 * locale and by setting the JVM default locale. wrapContext first records the system locale, so
 * effectiveLocale can fall back to it when no override is stored. The picker and the custom-entry
 * dialog write through currentLocaleOverride and call the supplied callback only when the stored
 * value actually changes. Contexts that are already wrapped keep their locale until wrapContext
 * runs again.
 */
package app.support

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.R
import app.feed.setUpperTitle
import util.toNullIfBlank
import flipboard.service.getGlobalSharedPrefs
import java.util.Locale

/**
 * Exposes `"locale_override"` global shared prefs entry. See [wrapContext].
 */
object LocaleOverride {

    /**
     * The order here is the order shown in the picker. isSupported checks the effective locale
     * against this list.
     */
    private val supportedLocales = arrayOf(
            "en_US",
            "en_CA",
            "en_GB",
            "en_AU",
            "fr_FR",
            "de_DE",
            "es_ES",
            "it_IT",
            "nl_NL",
            "pt_BR",
            "pt_PT",
            "ja_JP",
            "ko_KR",
            "zh_TW",
            "zh_HK",
            "zh_CN"
    )

    /** System locale, backed up at the beginning of [wrapContext]. */
    var systemLocale: String = Locale.US.toString()

    /** Effective locale code: [currentLocaleOverride], or else [systemLocale]. */
    val effectiveLocale: String
        /**
         * The preference is read on every access. Before wrapContext has captured anything, the
         * fallback is "en_US".
         */
        @JvmName("effectiveLocaleCode") get() = currentLocaleOverride ?: systemLocale

    /** [effectiveLocale], for callers that ask for it as a function. */
    @JvmStatic
    fun getEffectiveLocale(): String = effectiveLocale

    /** Whether the effective locale is one the app is localized and tested for. */
    @JvmStatic
    fun isSupported(): Boolean = supportedLocales.contains(effectiveLocale)

    /**
     * Reads the locale value from the preference or else returns null.
     */
    private fun readLocaleOverride(preferences: SharedPreferences): Locale? {
        val override = preferences.getString("locale_override", null)
        // Only the first two parts are used, so "en_US_x" becomes Locale("en", "US").
        return override?.split('_')?.run {
            Locale(get(0), get(1))
        }
    }

    /**
     * Reads the JVM default locale, which wrapContext replaces with the override when one is set.
     */
    @JvmStatic
    val isEnglishLocale get() = Locale.getDefault().language == Locale.ENGLISH.language

    private fun showCustomLocaleDialog(context: Context,
                                       onLocaleOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dev_options_locale_override, null)
        val localeOverrideEditText = view.findViewById<EditText>(R.id.locale_override)

        val dialog = MaterialAlertDialogBuilder(context).setUpperTitle("Enter custom locale override").setView(view).setPositiveButton(R.string.ok_button) { _, _ ->
            val input = localeOverrideEditText.text.toString().trim()
            var custom: String? = input
            if (input.toNullIfBlank() == null) {
                custom = null
            } else {
                // Example: "de" becomes "de_DE". Input that already contains '_' is stored exactly
                // as typed, with no change of case.
                val split = input.split("_")
                if (split.size == 1) {
                    // Only a language was entered (e.g. "de"): append it as the country too ("de_DE")
                    custom = split[0] + "_" + split[0].uppercase(Locale.ROOT)
                }
            }
            // Blank input returns to the picker and leaves the stored override untouched.
            if (custom == null) {
                showLocaleOverridePicker(context, onLocaleOverrideChanged)
            } else {
                // Re-entering the current value does not fire the callback.
                if (currentLocaleOverride != custom) {
                    currentLocaleOverride = custom
                    onLocaleOverrideChanged()
                }
            }
        }.setNegativeButton(R.string.cancel_button) { _, _ ->
            showLocaleOverridePicker(context, onLocaleOverrideChanged)
        }.create()
        // The keyboard opens with the dialog, and focus is requested after show so the field
        // receives it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        localeOverrideEditText.requestFocus()
    }

    @JvmStatic
    fun wrapContext(context: Context, sharedPreferences: SharedPreferences, captureSystemLocale: Boolean = true): Context {
        // Passing false keeps the value captured earlier. Capturing from a context that already
        // carries the override would record the override as the system locale.
        if (captureSystemLocale) {
            // From API 24 on, the first entry of the configuration's locale list is used.
            systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales.get(0).toString()
            } else context.resources.configuration.locale.toString()
        }

        // With no override the context is returned unchanged and the default locale is not
        // touched.
        val localeOverride = readLocaleOverride(sharedPreferences) ?: return context
        // Code that reads Locale.getDefault, such as isEnglishLocale, now follows the override as
        // well.
        Locale.setDefault(localeOverride)

        // The configuration is copied, so the original context's resources are not modified.
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(localeOverride)
        }
        return context.createConfigurationContext(configuration)
    }

    var currentLocaleOverride: String?
        get() = getGlobalSharedPrefs().getString("locale_override", null)
        set(localeOverride) {
            val editor = getGlobalSharedPrefs().edit()
            if (localeOverride == null) {
                editor.remove("locale_override")
            } else {
                editor.putString("locale_override", localeOverride)
            }
            // The write is asynchronous, but the in-memory prefs return the new value at once, so
            // the getter sees it right away.
            editor.apply()
        }

    fun showLocaleOverridePicker(
        context: Context,
        onLocaleOverrideChanged: () -> Unit
    ) {
        // Read once, so the list and the checked index both come from the same value.
        val override = currentLocaleOverride
        val localeOptions = ArrayList<String>().apply {
            add("(Follow system locale)")
            // An override outside the supported list is placed right after "(Follow system
            // locale)", so it can be shown as checked.
            if (override != null && !supportedLocales.contains(override)) {
                add(override)
            }
            addAll(supportedLocales)
            add("(Add custom…)")
        }

        // Example: with override "fr_FR" the list has no extra entry and the index is 5, following
        // "(Follow system locale)", en_US, en_CA, en_GB and en_AU.
        val overrideIndex = if (override == null) 0 else localeOptions.indexOf(override)

        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Locale Override")
            .setSingleChoiceItems(localeOptions.toTypedArray(), overrideIndex) { dialog, which ->
                val localeOption = localeOptions[which]
                when (localeOption) {
                    "(Follow system locale)" -> {
                        if (currentLocaleOverride != null) {
                            currentLocaleOverride = null
                            onLocaleOverrideChanged()
                        }
                    }

                    "(Add custom…)" -> showCustomLocaleDialog(context, onLocaleOverrideChanged)
                    else -> {
                        if (currentLocaleOverride != localeOption) {
                            currentLocaleOverride = localeOption
                            onLocaleOverrideChanged()
                        }
                    }
                }
                // Dismissed after any choice. "(Add custom…)" has already opened its own dialog at
                // this point.
                dialog.dismiss()
            }.show()
    }
}

/*
 * Builds a settings screen with two list choices, cache storage location and cache size, plus a
 * clear-cache entry that asks for confirmation before calling HttpCache.clearCache. The list
 * preferences persist their chosen entry values under "cache_location" and "cache_size". The
 * companion functions read those same keys through getGlobalSharedPrefs and map the stored strings
 * back to the enums, falling back to the defaults on a missing or unknown value. getSummary joins
 * both readings into one line of text.
 */
package flipboard.preference

import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import app.feed.HttpCache
import app.feed.setTitleFromResource
import uh.StringRes

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * location is the string persisted for each choice; displayNameResId is only the label shown
     * in the list.
     */
    enum class StorageLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.external_storage),
        INTERNAL_STORAGE("internal", StringRes.internal_storage)
    }

    /**
     * displayName is both the label and the persisted value, so renaming one makes values stored
     * under the old name fall back to MB_128 in getCacheSize.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB"),;
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is added, so the preferences below persist into the
        // "flipboard_settings" file.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings")
        val screen = getPreferenceManager().createPreferenceScreen(requireContext())

        screen.addPreference(ListPreference(requireContext()).apply {
            setKey("cache_location")
            setTitle(StringRes.cache_location)
            setDialogTitle(StringRes.cache_location)
            setEntries(StorageLocation.entries.map { getString(it.displayNameResId) }.toTypedArray<CharSequence>())
            setEntryValues(StorageLocation.entries.map { it.location }.toTypedArray<CharSequence>())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(StorageLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        })

        screen.addPreference(ListPreference(requireContext()).apply {
            setKey("cache_size")
            setTitle(StringRes.cache_size)
            setDialogTitle(StringRes.cache_size)
            setEntries(CacheSize.entries.map { it.displayName }.toTypedArray<CharSequence>())
            // Entries and values are the same size strings, so choosing "64MB" stores "64MB".
            setEntryValues(CacheSize.entries.map { it.displayName }.toTypedArray<CharSequence>())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(requireContext()).apply {
            setTitle(StringRes.clear_cache)
            setOnPreferenceClickListener {
                // showClearCacheDialog returns true, so the click counts as handled.
                showClearCacheDialog(this)
            }
            setIconSpaceReserved(false)
        })
        setPreferenceScreen(screen)
    }

    private fun showClearCacheDialog(preference: Preference):Boolean {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(preference.getContext()).run {
            setTitleFromResource(StringRes.clear_cache)
            setMessage(StringRes.clear_cache_message)
            setPositiveButton(StringRes.confirm) { _, _ ->
                onClearConfirmed(preference)
            }
            // A null listener means Cancel only closes the dialog and nothing is cleared.
            setNegativeButton(StringRes.cancel, null)
            show()
        }
        return true
    }

    private fun onClearConfirmed(preference: Preference) {
        HttpCache.clearCache()
        Toast.makeText(preference.getContext(), StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun getCacheLocation(): StorageLocation {
            val location = getGlobalSharedPrefs().getString("cache_location", StorageLocation.EXTERNAL_STORAGE.location)
            // An unrecognised stored string, e.g. "sdcard", maps to EXTERNAL_STORAGE rather than
            // failing.
            return StorageLocation.entries.find { it.location == location } ?: StorageLocation.EXTERNAL_STORAGE
        }

        fun getCacheSize(): CacheSize {
            val cacheSize = getGlobalSharedPrefs().getString("cache_size", CacheSize.MB_128.displayName)
            // Matched on displayName: a stored "256MB" gives MB_256, and any string not in the
            // list gives MB_128.
            return CacheSize.entries.find { it.displayName == cacheSize } ?: CacheSize.MB_128
        }

        fun getSummary(): String {
            // Uses the FlipboardManager context because the companion has no fragment; internal
            // storage at 64MB reads as the internal_storage label followed by ", 64MB".
            return FlipboardManager.instance.context.getString(getCacheLocation().displayNameResId) + ", " + getCacheSize().displayName
        }
    }
}

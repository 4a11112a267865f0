package flipboard.preference

import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import flipboard.util.FlipboardLog
import app.feed.setTitleFromResource
import uh.StringRes

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * location is the stored value. Renaming one makes saved choices fall back to
     * EXTERNAL_STORAGE.
     */
    enum class StorageLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.external_storage),
        INTERNAL_STORAGE("internal", StringRes.internal_storage)
    }

    /**
     * displayName is both the label and the stored value. Changing the text, such as "128MB",
     * makes saved choices fall back to MB_128.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB"),;
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        O3().r("flipboard_settings")
        val screen = O3().a(W0())

        screen.U0(ListPreference(W0()).apply {
            B0("cache_location")
            M0(StringRes.cache_location)
            a1(StringRes.cache_location)
            // Labels and values come from the same entries order, so index i in each refers to the
            // same location.
            i1(StorageLocation.entries.map { z1(it.displayNameResId) }.toTypedArray<CharSequence>())
            j1(StorageLocation.entries.map { it.location }.toTypedArray<CharSequence>())
            L0(ListPreference.SimpleSummaryProvider.getInstance())
            // Matches the fallback in getCacheLocation, so an unset preference reads the same in
            // both places.
            s0(StorageLocation.EXTERNAL_STORAGE.location)
            z0(false)
        })

        screen.U0(ListPreference(W0()).apply {
            B0("cache_size")
            M0(StringRes.cache_size)
            a1(StringRes.cache_size)
            i1(CacheSize.entries.map { it.displayName }.toTypedArray<CharSequence>())
            // Values equal the labels, so choosing "64MB" stores "64MB".
            j1(CacheSize.entries.map { it.displayName }.toTypedArray<CharSequence>())
            L0(ListPreference.SimpleSummaryProvider.getInstance())
            // Matches the fallback in getCacheSize.
            s0(CacheSize.MB_128.displayName)
            z0(false)
        })

        screen.U0(Preference(W0()).apply {
            M0(StringRes.clear_cache)
            F0 {
                showClearCacheDialog(this)
            }
            z0(false)
        })
        Z3(screen)
    }

    private fun showClearCacheDialog(preference: Preference):Boolean {
        a7.b_2(preference.o()).run {
            setTitleFromResource(StringRes.clear_cache)
            f(StringRes.clear_cache_message)
            setPositiveButton(StringRes.confirm) { _, _ ->
                onClearConfirmed(preference)
            }
            setNegativeButton(StringRes.cancel, null)
            t()
        }
        // Returning true marks the click as handled.
        return true
    }

    private fun onClearConfirmed(preference: Preference) {
        FlipboardLog.clearCache()
        Toast.makeText(preference.o(), StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun getCacheLocation(): StorageLocation {
            val location = getGlobalSharedPrefs().getString("cache_location", StorageLocation.EXTERNAL_STORAGE.location)
            // A missing or unknown stored value gives EXTERNAL_STORAGE.
            return StorageLocation.entries.find { it.location == location } ?: StorageLocation.EXTERNAL_STORAGE
        }

        fun getCacheSize(): CacheSize {
            val cacheSize = getGlobalSharedPrefs().getString("cache_size", CacheSize.MB_128.displayName)
            // A missing or unknown stored value gives MB_128.
            return CacheSize.entries.find { it.displayName == cacheSize } ?: CacheSize.MB_128
        }

        fun getSummary(): String {
            // The default result is the location name followed by ", 128MB".
            return FlipboardManager.instance.context.getString(getCacheLocation().displayNameResId) + ", " + getCacheSize().displayName
        }
    }
}

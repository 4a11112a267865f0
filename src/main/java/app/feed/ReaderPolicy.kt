/*
 * Gates reader features on AppConfig and PlayerConfig flags: the edu shows until
 * "reader_view_visited" is set, and the reader is off when the default locale string, e.g.
 * "en_US", is blacklisted.
 */
package app.feed

import flipboard.service.AppConfig
import flipboard.service.PlayerConfig
import flipboard.service.globalSharedPrefs
import java.util.Locale

object ReaderPolicy {
    @JvmStatic
    fun shouldShowReaderEdu(): Boolean {
        return AppConfig.instance.readerEduEnabled && !globalSharedPrefs.getBoolean(
            "reader_view_visited",
            false
        )
    }

    @JvmStatic
    fun isReaderEnabled(): Boolean {
        return PlayerConfig.instance.readerEnabled &&
            !PlayerConfig.instance.readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }
}

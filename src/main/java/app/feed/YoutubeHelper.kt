package app.feed

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/** Whether YouTube videos can be handed to the YouTube app on this device. */
object YoutubeHelper {

    private const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    /**
     * 1 when the YouTube app is installed and enabled, so videos open there. 2 would mean the
     * YouTube player API, which this build does not carry, so it is never returned. 0 means
     * neither: videos play in a web view.
     */
    val installState: Int
        get() = try {
            val info = FlipboardManager.instance.appContext.packageManager.getApplicationInfo(YOUTUBE_PACKAGE, 0)
            if (info.enabled) 1 else 0
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
}

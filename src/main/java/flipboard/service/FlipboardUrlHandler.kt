package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.gui.section.SectionNavigator

/**
 * Opens the app's own links ("flipboard:" scheme) and web links handed to the app:
 * flipboard://showSection/ID opens a section, flipboard://addsection/ID follows it, and http(s)
 * links open in the browser. Each method answers whether the link was handled.
 */
object FlipboardUrlHandler {

    private const val DEFAULT_NAV_FROM = "url_handler"

    @JvmStatic
    fun handleUri(activity: Activity, uri: Uri): Boolean = handleUri(activity, uri, null, null)

    @JvmStatic
    fun handleUri(activity: Activity, uri: Uri, navFrom: String?, extra: String?): Boolean =
        handleUrl(activity, uri, navFrom, extra)

    /** Like handleUri; callers use it where an unknown link goes on to another opener. */
    @JvmStatic
    fun tryHandleUri(activity: Activity, uri: Uri, navFrom: String?, extra: String?): Boolean =
        handleUrl(activity, uri, navFrom, extra)

    /**
     * [extra] is passed on to the opened section as its referrer when the link names none.
     */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String?, extra: String?): Boolean {
        return when (uri.scheme?.lowercase()) {
            "flipboard" -> handleAppUri(context, uri, navFrom ?: DEFAULT_NAV_FROM, extra)
            "http", "https" -> {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            }
            else -> false
        }
    }

    private fun handleAppUri(context: Context, uri: Uri, navFrom: String, extra: String?): Boolean {
        val sectionId = uri.lastPathSegment
        if (sectionId.isNullOrEmpty()) return false
        val title = uri.getQueryParameter("title")
        val imageUrl = uri.getQueryParameter("imageURL")
        val referrer = uri.getQueryParameter("referrer") ?: extra ?: navFrom
        return when (uri.host?.lowercase()) {
            "showsection" -> {
                SectionNavigator.fromSectionIdAndTitle(sectionId, null, title, "flipboard", imageUrl)
                    .openSection(context, referrer)
                true
            }
            "addsection" -> {
                val user = FlipboardManager.instance.user
                val section = user.findSectionById(sectionId)
                    ?: Section(sectionId, title, "flipboard", imageUrl, null, false)
                user.addSection(section, referrer)
                true
            }
            else -> false
        }
    }
}

package app.feed

import android.content.Context
import android.net.Uri
import util.ViewUtils
import java.io.File

/**
 * Finds the local file behind the source URL of an image shared from this device, so it can be
 * uploaded: a file URL or a bare path gives its path, a content URL is first copied into the
 * app's cache. Any other URL gives null.
 */
object ShareUrlResolver {
    @JvmStatic
    fun resolve(context: Context, sourceUrl: String?): String? {
        if (sourceUrl.isNullOrEmpty()) return null
        val uri = Uri.parse(sourceUrl)
        return when (uri.scheme) {
            null, "" -> sourceUrl
            "file" -> uri.path
            "content" -> copyToCache(context, uri)?.absolutePath
            else -> null
        }
    }

    /** Reads the content into a cache file named after its last path segment. */
    private fun copyToCache(context: Context, uri: Uri): File? {
        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: "shared_image"
        val file = ViewUtils.getCacheFile(context, "shared-images", name) ?: return null
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source -> file.outputStream().use { target -> source.copyTo(target) } }
        return file
    }
}

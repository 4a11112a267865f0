package app.feed

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.security.MessageDigest
import java.util.Locale

/**
 * Calculates MD5 hash from the given string.
 */
fun String.md5(): String {
    return this.digestHex("MD5")
}

/**
 * Calculates SHA-1 hash from the given string.
 */
fun String.sha1(): String {
    return this.digestHex("SHA-1")
}

/**
 * Calculates SHA-256 hash from the given string.
 */
fun String.sha256(): String {
    return this.digestHex("SHA-256")
}

/**
 * Sets an upper case title built from the specified string resource ID.
 */
fun MaterialAlertDialogBuilder.setTitleFromResource(titleId: Int): MaterialAlertDialogBuilder {
    // toUpperCase() follows the default locale's case rules.
    return this.setUpperTitle(this.context.getString(titleId))
}

/**
 * Sets upper case string title.
 */
fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder =
        this.setTitle(title.uppercase(java.util.Locale.getDefault()))

/**
 * Hashes the UTF-8 bytes and writes two lowercase hex digits per byte, so MD5 gives 32 characters
 * and SHA-256 gives 64.
 */
private fun String.digestHex(algorithm: String) =
        MessageDigest.getInstance(algorithm).digest(toByteArray())
                .fold(StringBuilder()) { sb, v -> sb.append("%02x".format(Locale.getDefault(), v)) }
                .toString()

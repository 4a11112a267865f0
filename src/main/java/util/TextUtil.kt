package util

import android.text.Spanned
import java.util.Locale

object TextUtil {

    @JvmStatic
    fun fromHtml(html: String?): Spanned = ViewUtils.fromHtml(html ?: "")

    /** Each word starting with a capital letter: "share this story" gives "Share This Story". */
    @JvmStatic
    fun toTitle(text: CharSequence?): String? = text?.split(" ")?.joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}

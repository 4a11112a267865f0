/*
 * Builds one line of text with two clickable titles, terms of use and privacy policy, each opening
 * its URL from the current app config.
 */
package flipboard.gui.section

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.service.AppConfig
import flipboard.util.LinkOpener

/**
 * Shows links to the terms of use and the privacy policy; a tap opens the page, reported as coming
 * from [navFrom].
 */
fun TextView.bindLegalInfo(navFrom: String) {
    val config = AppConfig.current()
    val text = SpannableStringBuilder()
    fun appendLink(title: String, url: String?) {
        // The span runs from the text's length before the append to its length after, so it covers
        // exactly the title, and the separator between the titles stays plain.
        val start = text.length
        text.append(title)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                LinkOpener.openUrl(widget.context, title, url, navFrom)
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    appendLink(context.getString(R.string.terms_of_use), config.termsOfUseURLString)
    text.append(" \u00b7 ")
    appendLink(context.getString(R.string.privacy_policy), config.privacyPolicyURLString)
    setText(text)
    // Without this movement method the ClickableSpans receive no taps.
    movementMethod = LinkMovementMethod.getInstance()
}

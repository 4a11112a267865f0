/*
 * Builds display text for a section: a source line joined from an optional title and first name
 * with an optional link, a "read more" string with the app title bolded, and a time-of-day
 * greeting followed by the current date.
 */
package app.feed

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import resources.R
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Section-level source line, "Read more" text, and greeting. */
object SectionTextFormatter {
    fun buildSourceLine(
        context: Context,
        link: ValidSectionLink?,
        sourceTitle: String?,
        firstName: String?,
        linkColor: Int,
        boldTypeface: Typeface?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence {
        // Nulls are dropped before joining. With title "News" and no first name, the result is
        // just "News" with no separator. With both null, an empty string is used, and it is still
        // linkified when a link is given.
        val joined = listOfNotNull(sourceTitle, firstName)
        val sourceText = joined.joinToString(context.getString(R.string.dot_separator))
        return link?.let {
            sourceText.linkifyText(
                listOf(it),
                linkColor,
                boldTypeface,
                false,
                onClickLink
            )
        } ?: sourceText
    }

    fun readMoreSpannable(context: Context): CharSequence {
        val flat = context.getString(R.string.read_more_on_flipboard)
        val out = SpannableString.valueOf(flat)
        val appTitle = context.getString(R.string.flipboard_app_title)
        // Only the first case-insensitive match is bolded. If the localized string lacks the app
        // title, it is returned without spans.
        val idx = out.indexOf(appTitle, ignoreCase = true)
        if (idx != -1) {
            out.setSpan(
                CustomTypefaceSpan(FlipboardManager.instance.boldTypeface),
                idx,
                idx + appTitle.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return out
    }

    /** Returns "GreetingLine\nMonth Day, Year". */
    fun greetingWithDate(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Hours 4–11 give morning, 12–18 afternoon, and 19–23 plus 0–3 evening, so 18:59 is still
        // afternoon and 3:30 is evening.
        val greetingRes = when {
            hour in 4..11 -> R.string.good_morning
            hour in 12..18 -> R.string.good_afternoon
            else -> R.string.good_evening
        }
        val greeting = context.resources.getString(greetingRes)
        val monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val year = calendar.get(Calendar.YEAR)
        return "$greeting\n$monthName $day, $year"
    }
}

/*
 * Extension helpers that turn feed data into display text: styled hash prefixes, link and URL
 * spans over existing text, author bylines, and absolute or relative timestamps. buildAuthorLine
 * passes its formatted byline to linkifyText so that author and text links become clickable.
 * formatRelativeTime chooses between the relative formatters and the absolute date formatter based
 * on the timestamp's age. Every timestamp given to the date helpers is in seconds and is turned
 * into milliseconds inside them.
 */
package app.feed

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import okhttp3.HttpUrl
import app.R
import author.Author
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import textutil.format
import textutil.toDisplayText
import java.util.concurrent.TimeUnit

/**
 * Splits the text on spaces, trims every part and joins the parts again with single spaces.
 */
fun CharSequence.joinWords() = split(" ").joinToString(" ") { it.trim() }

/**
 * Prepends hash symbol to the beginning of a text.
 */
fun CharSequence.prependHashSymbol(): CharSequence {
    // Only the "#" gets the black typeface and full opacity. Both spans cover just that one
    // character, so the appended text keeps its own styling.
    val builder = SpannableStringBuilder()
    val hashSymbolAlpha = AlphaSpan(1f)
    val hashSymbolTypefaceStart = builder.length
    builder.append("#")
    builder.setSpan(CustomTypefaceSpan(FlipboardManager.instance.blackTypeface), hashSymbolTypefaceStart,
            builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(hashSymbolAlpha, hashSymbolTypefaceStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

/**
 * Works like prependHashSymbol, but the prefix is "# " with a trailing space, drawn in the light
 * typeface at half opacity; both spans cover those two characters.
 */
fun CharSequence.prependHashtag(): CharSequence {
    val builder = SpannableStringBuilder()
    val hashSymbolAlpha = AlphaSpan(0.5f)
    val hashSymbolAlphaStart = builder.length
    val hashSymbolTypefaceStart = builder.length
    builder.append("# ")
    builder.setSpan(CustomTypefaceSpan(FlipboardManager.instance.lightTypeface), hashSymbolTypefaceStart,
            builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(hashSymbolAlpha, hashSymbolAlphaStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

fun CharSequence.linkifyText(
        links: List<ValidSectionLink>?,
        color: Int,
        typefaceResId: Typeface? = null,
        includeFlipboardLinks: Boolean = false,
        onLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence {
    val sb = SpannableString.valueOf(this)
    // Unless includeFlipboardLinks is set, only links of type textLink or author get spans. A null
    // list skips the link spans, but URL detection below still runs.
    val filteredLinks = if (includeFlipboardLinks) {
        links
    } else {
        links?.filter { it.type == "textLink" || it.type == "author" }
    }

    filteredLinks?.forEach { link ->
        val target = link.referringText?.toDisplayText() ?: link.title?.toDisplayText()

        if (target != null) {
            // The first referringTextLoc entry is used instead of a search. indexOf finds only the
            // first occurrence, so a repeated target is marked once. For example, target "Bob" in
            // "By Bob" gives start 3 and end 6.
            val start = when {
                link.referringTextLoc?.isNotEmpty() == true -> link.referringTextLoc!![0]
                else -> sb.indexOf(target)
            }
            // A target that is not found in the text is skipped.
            if (start > -1) {
                val end = start + target.length
                // updateDrawState sets only the color, so the clickable link text is drawn without
                // the default underline.
                if (onLinkClick != null) {
                    sb.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onLinkClick(link)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                if (typefaceResId != null) {
                    sb.setSpan(CustomTypefaceSpan(typefaceResId), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    // Every web URL match gets a URL span in the given color, plus the typeface when one is given.
    // This happens even inside text that already got a link span above.
    Patterns.WEB_URL.matcher(sb).let { matcher ->
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            sb.setSpan(FLTextUtil.FLURLSpan(matcher.group(), color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (typefaceResId != null) {
                sb.setSpan(CustomTypefaceSpan(typefaceResId), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    return sb
}

/**
 * Inserts "#" at the first occurrence of substring and returns a plain String, so any spans are
 * dropped. The substring must occur in the text.
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence {
    val indexOfSubstring = this.indexOf(substring)
    return StringBuilder(this).insert(indexOfSubstring, '#').toString()
}

/**
 * Prefers the author section link's title over authorDisplayName and formats it into the byline
 * string. It then linkifies the byline with those of the item's section links that convert to
 * valid links. The result is null when no name is available.
 */
fun FeedItem.buildAuthorLine(
        context: Context,
        color: Int,
        typefaceResId: Typeface? = null,
        onClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    return context.run {
        val authorSectionLink = authorSectionLink?.title ?: authorDisplayName
        authorSectionLink?.toDisplayText()?.let {
            format(getString(R.string.post_byline), it)
        }?.linkifyText(sectionLinks?.mapNotNull { it.toValidSectionLink() }, color, typefaceResId, onLinkClick = onClick)
    }
}

/**
 * Returns the domain of this URL, or null if it can't be parsed or is on the image attribution domain blacklist.
 */
fun String.imageAttributionDomain(): String? {
    val domain = HttpUrl.parse(this)?.topPrivateDomain()
    return if (domain != null && !AppConfig.current().imageAttributionDomainBlacklist.contains(domain)) domain else null
}

/**
 * An empty list gives null, and one or two names fill the byline directly. For three or more, the
 * first name is shown with the count of the rest; four authors, for example, give the first name
 * and 3.
 */
fun List<Author>.joinAuthorNames(context: Context): CharSequence? = this.map { it.name }.takeIf { it.isNotEmpty() }?.let {
    when (it.size) {
        1 -> format(context.getString(R.string.post_byline), it[0])
        2 -> format(context.getString(R.string.post_byline_wo_oxford_comma), it[0], it[1])
        else -> {
            val remainingAuthorsCount = it.size - 1
            if (remainingAuthorsCount == 1) {
                format(context.getString(R.string.post_byline_one_other), it[0], remainingAuthorsCount)
            } else {
                format(context.getString(R.string.post_byline_other_type), it[0], remainingAuthorsCount)
            }
        }
    }
}

/**
 * Formats date in an absolute format.
 */
fun Long.formatAbsoluteDate(context: Context, isBold: Boolean): CharSequence =
        DateUtils.formatDateTime(context, this * DateUtils.SECOND_IN_MILLIS, if (isBold) {
            // isBold only decides whether the time of day is shown next to the date.
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        } else {
            DateUtils.FORMAT_SHOW_DATE
        })

/**
 * Formats time ago in a long way.
 */
fun relativeTimeLong(lastTimestamp: Long, context: Context): CharSequence {
    // This is the age in milliseconds from a timestamp in seconds. A future timestamp clamps to 0
    // and reads as just now. For example, 90 seconds ago is past one minute but under two, so it
    // gives the one-minute string, while 45 minutes gives the n-minutes string with 45.
    val timeAgo = (System.currentTimeMillis() - lastTimestamp * DateUtils.SECOND_IN_MILLIS).coerceAtLeast(0L)
    return when {
        timeAgo < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        timeAgo < 2 * DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string._1_minute_ago)
        timeAgo < DateUtils.HOUR_IN_MILLIS -> format(context.getString(R.string.n_minutes_ago_format),
                TimeUnit.MILLISECONDS.toMinutes(timeAgo))
        timeAgo < 2 * DateUtils.HOUR_IN_MILLIS -> context.getString(R.string._1_hour_ago)
        // toHours truncates, so an age of 5 h 59 min is shown as 5 hours.
        timeAgo < DateUtils.DAY_IN_MILLIS -> format(context.getString(R.string.n_hours_ago_format),
                TimeUnit.MILLISECONDS.toHours(timeAgo))
        timeAgo < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> format(context.getString(R.string.n_days_ago_format),
                TimeUnit.MILLISECONDS.toDays(timeAgo))
    }
}

/**
 * Formats time ago in a short way.
 */
fun relativeTimeShort(lastTimestamp: Long, context: Context): CharSequence {
    // Uses the same bands as relativeTimeLong but without the separate one-minute and one-hour
    // strings. From 1 to 59 minutes it uses the minutes format, and from 1 to 23 hours the hours
    // format.
    val timeAgo = (System.currentTimeMillis() - lastTimestamp * DateUtils.SECOND_IN_MILLIS).coerceAtLeast(0L)
    return when {
        timeAgo < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        timeAgo < DateUtils.HOUR_IN_MILLIS -> format(context.getString(R.string.n_m_format),
                TimeUnit.MILLISECONDS.toMinutes(timeAgo))
        timeAgo < DateUtils.DAY_IN_MILLIS -> format(context.getString(R.string.n_h_format),
                TimeUnit.MILLISECONDS.toHours(timeAgo))
        timeAgo < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> format(context.getString(R.string.n_d_format),
                TimeUnit.MILLISECONDS.toDays(timeAgo))
    }
}

/**
 * Formats either the timestamp in an absolute format, or the time ago if the timestamp
 * falls within 7 days.
 */
fun Long.formatRelativeTime(context: Context, isShortFormat: Boolean): CharSequence {
    val currentTimestampMs = System.currentTimeMillis()
    val dateTimestampMs = this * DateUtils.SECOND_IN_MILLIS
    // A future timestamp also counts as within seven days, and the relative formatters then clamp
    // it to just now. An age of exactly seven days still takes the relative branch and shows 7
    // days.
    return if (currentTimestampMs - dateTimestampMs <= 7 * DateUtils.DAY_IN_MILLIS) {
        // Date falls within the 7 day span, so format the time ago relative to now
        if (isShortFormat) {
            relativeTimeShort(this, context)
        } else {
            relativeTimeLong(this, context)
        }
    } else {
        // Date falls outside the 7 day span, so use an absolute format
        this.formatAbsoluteDate(context, false)
    }
}

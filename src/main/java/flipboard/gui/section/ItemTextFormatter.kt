package flipboard.gui.section

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import contributors.Contributor
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.util.ImageManager
import java.util.Locale
import kotlin.math.abs

/**
 * The texts and small images that item views show about an item: titles, bylines, counts and
 * avatars.
 */
object ItemTextFormatter {

    /** The item's title, stripped of markup where a stripped form exists. */
    @JvmStatic
    fun getTitle(item: FeedItem?): String? {
        item ?: return null
        return item.strippedTitle?.takeUnless { it.isBlank() } ?: item.title?.takeUnless { it.isBlank() }
    }

    /** Who wrote the item and where: "Author · source". Null when neither is known. */
    @JvmStatic
    fun getSubtitle(item: FeedItem?): String? {
        item ?: return null
        return listOfNotNull(item.authorDisplayName, getPublisher(item))
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" \u00b7 ")
            .ifEmpty { null }
    }

    /** The publisher's name: the author section's title, else the source domain, else the author. */
    @JvmStatic
    fun getPublisher(item: FeedItem): String? =
        item.authorSectionLink?.title?.takeUnless { it.isBlank() }
            ?: item.sourceDomain?.takeUnless { it.isBlank() }
            ?: item.authorDisplayName

    /**
     * The attribution line of an item: the author (in [linkColor]), the source when it is not the
     * author and not the section shown, and how long ago it was published. The flags pick the
     * parts. Null when no part has text.
     */
    @JvmStatic
    fun buildAttribution(
        context: Context,
        section: Section?,
        item: FeedItem?,
        linkColor: Int,
        includeAuthor: Boolean,
        includeTime: Boolean,
        includeSource: Boolean,
    ): CharSequence? {
        item ?: return null
        val separator = context.getString(R.string.attribution_inline_activity_separator)
        val text = SpannableStringBuilder()
        fun appendPart(part: CharSequence, color: Int?) {
            if (text.isNotEmpty()) {
                text.append(separator)
            }
            val start = text.length
            text.append(part)
            if (color != null) {
                text.setSpan(ForegroundColorSpan(color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val author = item.authorSectionLink?.title ?: item.authorDisplayName
        if (includeAuthor && !author.isNullOrBlank()) {
            appendPart(author, linkColor)
        }
        val source = item.sourceDomain
        val sourceIsSection = section != null && item.authorSectionLink?.remoteid == section.remoteId
        if (includeSource && !source.isNullOrBlank() && source != author && !sourceIsSection) {
            appendPart(source, null)
        }
        if (includeTime && item.dateCreated > 0) {
            // dateCreated is in seconds
            appendPart(DateUtils.getRelativeTimeSpanString(item.dateCreated * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS), null)
        }
        return if (text.isEmpty()) null else text
    }

    /** A label naming the topic of an item shown outside that topic, or null. */
    @JvmStatic
    fun sectionLabel(section: Section?, item: FeedItem): String? {
        val topic = item.topicSectionLink ?: return null
        if (section != null && topic.remoteid == section.remoteId) {
            return null
        }
        return topic.title
    }

    /** A short count: 999, 1.2K, 34K, 5.6M. */
    @JvmStatic
    fun formatCount(count: Number): String {
        val value = count.toLong()
        val absolute = abs(value)
        return when {
            absolute < 1_000 -> value.toString()
            absolute < 10_000 -> String.format(Locale.getDefault(), "%.1fK", value / 1_000.0)
            absolute < 1_000_000 -> "${value / 1_000}K"
            absolute < 10_000_000 -> String.format(Locale.getDefault(), "%.1fM", value / 1_000_000.0)
            else -> "${value / 1_000_000}M"
        }
    }

    /** "1 follower" or "12K followers" for a follower metric; null for no followers. */
    @JvmStatic
    fun getFollowersCountString(context: Context, metric: Metric): String? = when {
        metric.value <= 0 -> null
        metric.value == 1L -> context.getString(R.string.followers_1_language)
        else -> context.getString(R.string.followers_many, formatCount(metric.value))
    }

    /** A metric as "value name", e.g. "12K followers"; the server's name is used as given. */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String {
        if (metric.type == "follower") {
            getFollowersCountString(context, metric)?.let { return it }
        }
        val value = metric.raw?.takeUnless { it.isBlank() } ?: formatCount(metric.value)
        return listOfNotNull(value, metric.displayName).joinToString(" ")
    }

    /** "1 comment", "5 comments" and the like from the two string resources; null for zero. */
    @JvmStatic
    fun getCountIndicator(resources: Resources, count: Int, singularRes: Int, countRes: Int): String? = when {
        count <= 0 -> null
        count == 1 -> resources.getString(singularRes)
        else -> resources.getString(countRes, formatCount(count))
    }

    /**
     * A byline naming up to [maxNames] contributors: "By A", "By A and B", "By A, B and 3 others".
     */
    @JvmStatic
    fun formatAuthors(contributors: List<Contributor>, maxNames: Int): String? {
        val names = contributors.mapNotNull { it.name?.takeUnless { name -> name.isBlank() } }
        if (names.isEmpty()) {
            return null
        }
        val resources = flipboard.service.FlipboardManager.instance.appContext.resources
        val shown = names.take(maxNames.coerceAtLeast(1))
        val others = names.size - shown.size
        return when {
            others == 0 && shown.size == 1 -> resources.getString(R.string.post_byline, shown[0])
            others == 0 -> resources.getString(R.string.post_byline_wo_oxford_comma, shown.dropLast(1).joinToString(", "), shown.last())
            others == 1 -> resources.getString(R.string.post_byline_one_other, shown.joinToString(", "), "1")
            else -> resources.getString(R.string.post_byline_other_type, shown.joinToString(", "), others.toString())
        }
    }

    /**
     * The contributors of a magazine to show on its cover: hidden ones left out, each person once,
     * the author of the cover item first.
     */
    @JvmStatic
    fun filterContributors(section: Section, coverItem: FeedItem?): List<Contributor> {
        val contributors = section.contributors
            .filter { !it.hidden }
            .map { Contributor.from(it) }
            .distinctBy { it.name }
        val coverAuthor = coverItem?.authorDisplayName ?: return contributors
        return contributors.sortedByDescending { it.name == coverAuthor }
    }

    /** The first of the first [limit] items that has an image, or null. */
    @JvmStatic
    fun firstItem(items: List<FeedItem>?, limit: Int): FeedItem? =
        items?.take(limit)?.firstOrNull { it.availableImage != null }

    /** Of the first [limit] items, the one with the largest image; null when none has one. */
    @JvmStatic
    fun pickLeadItem(items: List<FeedItem>?, limit: Int): FeedItem? =
        items?.take(limit)
            ?.filter { it.availableImage != null }
            ?.maxByOrNull { item -> item.availableImage?.let { it.original_width.toLong() * it.original_height } ?: 0L }

    /** Where the item's picture comes from: the image credit, else the source domain. */
    @JvmStatic
    fun infoText(item: FeedItem): String? =
        item.availableImage?.attribution?.takeUnless { it.isBlank() } ?: item.sourceDomain

    /** The URL of an author's avatar; Twitter avatars are asked for in their larger size. */
    @JvmStatic
    fun resolveAuthorImage(image: Image?, service: String?): String? {
        val url = image?.smallURL ?: image?.largestAvailableUrl ?: return null
        return if (service == "twitter") url.replace("_normal.", "_bigger.") else url
    }

    /**
     * A gradient of [color] from opaque at the bottom (at [alphaPercent] percent) to clear at the
     * top, with corners rounded by [cornerRadiusDp].
     */
    @JvmStatic
    fun roundedGradient(color: Int, cornerRadiusDp: Int, alphaPercent: Int): Drawable {
        val alpha = (255 * alphaPercent.coerceIn(0, 100) / 100)
        val bottom = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        val top = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
        return GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(bottom, top)).apply {
            cornerRadius = cornerRadiusDp * Resources.getSystem().displayMetrics.density
        }
    }

    /** A round avatar of [sizePx] showing the first letter of [name] on a colour picked from it. */
    @JvmStatic
    fun createDefaultAvatar(context: Context, name: String?, sizePx: Int): Drawable {
        val size = sizePx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val palette = intArrayOf(0xFF607D8B.toInt(), 0xFF8D6E63.toInt(), 0xFF5C6BC0.toInt(), 0xFF26A69A.toInt(), 0xFFEF5350.toInt(), 0xFFAB47BC.toInt())
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = palette[abs((name ?: "").hashCode() % palette.size)]
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background)
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
        if (initial != null) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                textSize = size * 0.45f
                textAlign = Paint.Align.CENTER
            }
            val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(initial, size / 2f, baseline, textPaint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Loads the avatar at [imageUrl] into [imageView], round with a border of [borderThicknessPx]
     * in [borderColor]; without a URL the default avatar for [name] is shown.
     */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, imageUrl: String?, imageView: FLMediaView, sizePx: Int, borderThicknessPx: Int, borderColor: Int) {
        val placeholder = createDefaultAvatar(context, name, sizePx)
        if (imageUrl.isNullOrBlank()) {
            imageView.setDrawable(placeholder)
            return
        }
        ImageManager.create(context)
            .circleCropWithBorder(borderThicknessPx, borderColor)
            .withPlaceholder(placeholder)
            .loadUrl(imageUrl)
            .intoMediaView(imageView)
    }

    /** [loadAvatar] with a white border. */
    @JvmStatic
    fun bindAvatar(context: Context, name: String?, imageUrl: String?, imageView: FLMediaView, sizePx: Int, borderThicknessPx: Int) =
        loadAvatar(context, name, imageUrl, imageView, sizePx, borderThicknessPx, Color.WHITE)
}

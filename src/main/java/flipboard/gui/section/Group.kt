package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One page of a paginated section: the items on it, the template that places them, and what kind
 * of page it is. Regular and favourite-cover pages are saved with the paginator's state.
 */
class Group private constructor(
    val section: Section?,
    val template: SectionPageTemplate,
    items: List<FeedItem>,
    val pageType: PageType,
    /** The full-page ad shown on this page, for ad pages. */
    val ad: AdManager.PlacedAd? = null,
) : Parcelable {

    enum class PageType { REGULAR, AD, FAVORITE_COVER, LOADING, NO_CONTENT }

    /** The franchise (group item) whose children fill this page, and its title. */
    class FranchiseMeta(val title: String?, val item: FeedItem)

    val items: List<FeedItem> = items.toList()

    /** The pagebox shown on this page, for pagebox pages. */
    var pagebox: SidebarGroup? = null

    var franchiseMeta: FranchiseMeta? = null

    var hideHeader = false

    /** Set once the page's items were scanned for brand safety tags. */
    @JvmField
    var isBrandSafetyOk = false

    /**
     * Display number of the first item on the page within its section, counting from 1; 0 when the
     * item is not among the section's items.
     */
    val firstItemDisplayNumber: Int = section?.items?.indexOf(items.firstOrNull())?.plus(1) ?: 0

    /** Pagebox pages report their usage each time they are shown. */
    val isPageboxUsed: Boolean
        get() = pagebox != null

    /** Open Measurement scripts of the franchise ad that sponsors this page. */
    val openMeasurementVerification: List<VendorVerification>?
        get() = franchiseMeta?.item?.flintAd?.vendor_verification_scripts?.takeIf { it.isNotEmpty() }

    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: PageType) :
            this(section, template, listOf(item), pageType)

    constructor(section: Section?, template: SectionPageTemplate, items: MutableList<FeedItem>, pageType: PageType) :
            this(section, template, items as List<FeedItem>, pageType)

    /** An ad page showing [placedAd]. */
    constructor(section: Section?, template: SectionPageTemplate, placedAd: AdManager.PlacedAd) :
            this(section, template, listOfNotNull(placedAd.ad.item), PageType.AD, placedAd)

    /**
     * A regular page. With [arrange], the items are placed in the areas that suit them best for a
     * page of width x height; otherwise area i gets item i.
     */
    constructor(
        section: Section?,
        template: SectionPageTemplate,
        items: List<FeedItem>,
        pagebox: SidebarGroup?,
        arrange: Boolean,
        width: Int,
        height: Int,
        landscape: Boolean,
    ) : this(
        section,
        template,
        if (arrange) arrangeItems(section, template, items, width, height, landscape) else items,
        PageType.REGULAR
    ) {
        this.pagebox = pagebox
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(section?.remoteId)
        dest.writeString(template.name)
        dest.writeString(pageType.name)
        dest.writeStringList(items.map { JsonConverter.toJson(it) })
        dest.writeString(franchiseMeta?.title)
        dest.writeString(franchiseMeta?.item?.let { JsonConverter.toJson(it) })
        dest.writeInt(if (hideHeader) 1 else 0)
        dest.writeInt(if (isBrandSafetyOk) 1 else 0)
    }

    override fun toString(): String = "Group(${pageType}, template=${template.name}, items=${items.size})"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                val sectionId = source.readString()
                val templateName = source.readString() ?: ""
                val pageType = PageType.valueOf(source.readString() ?: PageType.REGULAR.name)
                val itemsJson = ArrayList<String>().also { source.readStringList(it) }
                val franchiseTitle = source.readString()
                val franchiseJson = source.readString()
                val manager = FlipboardManager.instance
                val section = sectionId?.let { manager.user.findSectionById(it) }
                val template = manager.getSectionPageTemplate(templateName) ?: PageGroupFactory.defaultTemplate()
                val items = itemsJson.mapNotNull { JsonConverter.fromJson(it, FeedItem::class.java) }
                return Group(section, template, items, pageType).apply {
                    val franchiseItem = franchiseJson?.let { JsonConverter.fromJson(it, FeedItem::class.java) }
                    if (franchiseItem != null) {
                        franchiseMeta = FranchiseMeta(franchiseTitle, franchiseItem)
                    }
                    hideHeader = source.readInt() == 1
                    isBrandSafetyOk = source.readInt() == 1
                }
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }

        /**
         * How well [item] fits [area] on a page of width x height pixels, higher is better. The
         * reasons are appended to [why].
         */
        @JvmStatic
        fun calculateScore(width: Int, height: Int, area: SectionPageTemplate.Area, section: Section?, item: FeedItem, landscape: Boolean, why: StringBuilder): Int {
            val areaWidth = area.getWidth(landscape) * width
            val areaHeight = area.getHeight(landscape) * height
            if (areaWidth <= 0f || areaHeight <= 0f) {
                why.append("empty area; ")
                return 0
            }
            // Share of the page the area covers, 0..1
            val areaShare = area.getWidth(landscape) * area.getHeight(landscape)
            var score = 0
            val image = item.availableImage
            if (image != null) {
                val imageRatio = image.aspectRatio()
                val areaRatio = areaWidth / areaHeight
                val ratioFit = min(imageRatio / areaRatio, areaRatio / imageRatio)
                val fitScore = (ratioFit * 50).roundToInt()
                score += fitScore
                why.append("image fit ").append(fitScore).append("; ")
                val sizeScore = (areaShare * 40).roundToInt()
                score += sizeScore
                why.append("image size ").append(sizeScore).append("; ")
                // Images much smaller than the area would be blown up
                if (image.original_width in 1 until (areaWidth / 2).toInt()) {
                    score -= 30
                    why.append("small image -30; ")
                }
            } else {
                // Text without an image leaves a large area looking empty
                val emptyPenalty = (areaShare * 40).roundToInt()
                score -= emptyPenalty
                why.append("no image -").append(emptyPenalty).append("; ")
            }
            if (item.isVideo) {
                val videoScore = (areaShare * 20).roundToInt()
                score += videoScore
                why.append("video ").append(videoScore).append("; ")
            }
            val titleLength = item.title?.length ?: 0
            // A long title needs room: about 25 characters per tenth of the page
            if (titleLength > 0 && titleLength > areaShare * 250) {
                score -= 10
                why.append("long title -10; ")
            }
            if (!item.strippedExcerptText.isNullOrEmpty() && areaShare >= 0.5f) {
                score += 10
                why.append("excerpt +10; ")
            }
            // Numbered sections keep their order, so position does not matter to them
            if (section?.meta?.numbered == true) {
                why.append("numbered; ")
            }
            why.append("= ").append(score)
            return score
        }

        /** Total score of placing [items] in the template's areas in this order. */
        internal fun scoreLayout(section: Section?, template: SectionPageTemplate, items: List<FeedItem>, width: Int, height: Int, landscape: Boolean): Int {
            val areas = template.getAreas(landscape)
            var total = 0
            for (i in 0 until min(areas.size, items.size)) {
                total += calculateScore(width, height, areas[i], section, items[i], landscape, StringBuilder())
            }
            return total
        }

        /**
         * Orders [items] so each area gets the item that scores best in it, largest areas first.
         * Numbered sections keep their order.
         */
        internal fun arrangeItems(section: Section?, template: SectionPageTemplate, items: List<FeedItem>, width: Int, height: Int, landscape: Boolean): List<FeedItem> {
            val areas = template.getAreas(landscape)
            if (section?.meta?.numbered == true || width <= 0 || height <= 0 || items.size != areas.size) {
                return items
            }
            val result = arrayOfNulls<FeedItem>(areas.size)
            val remaining = items.toMutableList()
            val areaOrder = areas.indices.sortedByDescending { areas[it].getWidth(landscape) * areas[it].getHeight(landscape) }
            for (areaIndex in areaOrder) {
                val best = remaining.maxByOrNull { calculateScore(width, height, areas[areaIndex], section, it, landscape, StringBuilder()) } ?: break
                result[areaIndex] = best
                remaining.remove(best)
            }
            return result.filterNotNull()
        }

        /** Average score per item, used to compare templates with different numbers of areas. */
        internal fun averageScore(total: Int, count: Int): Int = total / max(count, 1)
    }
}

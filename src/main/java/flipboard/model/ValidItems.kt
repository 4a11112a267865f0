/*
 * Turns raw feed items into typed valid items, picking the subclass by the item's type string and
 * giving null when the type is unknown or a kind's required part is missing. toValidItem builds a
 * shared core and author through coreOf and authorOf, then fills the kind's own fields. Group,
 * roundup and follow_discovery items validate their children through childrenOf with inGroup set
 * to true. Native-ad and activity items recurse on the item they refer to. Section links come from
 * the item's nested section first, and fall back to the item's own remote id.
 */
package flipboard.model

import android.net.Uri

/** The valid, typed form of [item]; null when the item lacks what its kind needs. */
fun toValidItem(item: FeedItem, inGroup: Boolean = false): ValidItem<FeedItem>? {
    // The video branch builds its own core and author inside toVideoItem, so these two values go
    // unused there.
    val core = coreOf(item, inGroup)
    val author = authorOf(item)
    // A null or unrecognised type falls to else and gives null. A post needs nothing and is built
    // even with no title or image; an empty image list is passed as null, not as an empty list.
    return when (item.type) {
        "post" -> PostItem(core, item.strippedTitle ?: item.title, item.strippedExcerptText ?: item.excerptText,
                imagesOf(item).takeIf { it.isNotEmpty() }, item.sourceURL, item.sourceAMPURL, author)
        "video" -> item.toVideoItem(inGroup)
        "audio" -> AudioItem(core, item.strippedTitle ?: item.title, item.authorDisplayName, item.description,
                item.availableImage?.toValidImage(), author)
        "album" -> imagesOf(item).takeIf { it.isNotEmpty() }?.let {
            // An album is built only when at least one image, its own or a child's, has a URL. For
            // example, an album whose images all lack URLs gives null.
            AlbumItem(core, item.strippedTitle ?: item.title, item.description, it, author)
        }
        "image" -> item.image?.toValidImage()?.let { ImageItem(core, item.strippedTitle ?: item.title, it, author) }
        "status" -> statusOf(item, core, author)
        "section" -> item.toValidSectionLink()?.let { link ->
            SectionLinkItem(core, link, link.title ?: item.title, link.feedType ?: item.feedType,
                    link.image ?: item.availableImage?.toValidImage(), author)
        }
        "sectionCover" -> SectionCoverItem(core, item.remoteid ?: item.section?.remoteid, item.title ?: item.section?.title ?: "",
                item.availableImage?.toValidImage(), item.imageAttribution, item.description, author)
        "group" -> FranchiseItem(core, item.title, item.description, childrenOf(item),
                item.groupRenderHints?.enumerated == true, item.groupRenderHints?.preferredLayoutStyle,
                item.moreStoriesSectionLink?.toValidSectionLink())
        "roundup" -> RoundupItem(core, childrenOf(item))
        "native-ad" -> item.refersTo?.let { toValidItem(it, inGroup) }?.let {
            // The ad wraps the valid form of the item it refers to, validated with the same
            // inGroup flag. If that inner item is missing or invalid, the whole ad is null.
            NativeAdItem(core, it, item.flintAd, item.clickValue, item.clickTrackingUrls, item.sourceURL)
        }
        "activity" -> item.refersTo?.let { toValidItem(it, inGroup) }?.let { ActivityItem(core, it) }
        "follow_discovery" -> FollowDiscoveryItem(core, childrenOf(item).filterIsInstance<SectionLinkItem<FeedItem>>())
        else -> null
    }
}

/** The valid, typed form of this item; null when it lacks what its kind needs. */
@JvmName("toValidItemExt")
fun FeedItem.toValidItem(inGroup: Boolean = false): ValidItem<FeedItem>? = toValidItem(this, inGroup)

/**
 * The video form of this item: a [VideoUrlItem] when there is a URL the app can play (H.264 or
 * the video URL), else a plain [VideoItem].
 */
fun FeedItem.toVideoItem(inGroup: Boolean = false): VideoItem<FeedItem> {
    val core = coreOf(this, inGroup)
    val author = authorOf(this)
    val title = strippedTitle ?: title
    val image = availableImage?.toValidImage()
    // A duration of 0 or less becomes null, so 0 reads as unknown rather than as a zero-length
    // video.
    val duration = duration.takeIf { it > 0 }
    // The H.264 URL wins over videoUrl. Either one yields a VideoUrlItem; with neither, a plain
    // VideoItem is built.
    val playableUrl = h264URL ?: videoUrl
    return if (playableUrl != null) {
        VideoUrlItem(core, title, description, image, duration, author, playableUrl)
    } else {
        VideoItem(core, title, description, image, duration, author)
    }
}

/**
 * A caption becomes a StatusItem whose own core is built with withCaption false, so a caption's
 * caption is never followed and the recursion stops one level down.
 */
private fun coreOf(item: FeedItem, inGroup: Boolean, withCaption: Boolean = true): ItemCore<FeedItem> {
    val caption = if (withCaption) item.captionItem else null
    return ItemCore(
            item.type ?: "",
            item.id,
            item,
            null,
            inGroup,
            item.sourceDomain ?: item.sourceURL?.let { Uri.parse(it).host?.removePrefix("www.") },
            item.contentQuality,
            null,
            item.dateCreated.takeIf { it > 0 },
            item.moreStoriesSectionLink?.toValidSectionLink(),
            caption?.let { statusOf(it, coreOf(it, inGroup, false), authorOf(it)) },
            item.paywall,
    )
}

/**
 * Any of the author's name, section link, image or username may be null; an invalid link or image
 * also ends up null.
 */
private fun authorOf(item: FeedItem): AuthorCore =
        AuthorCore(item.authorDisplayName, item.authorSectionLink?.toValidSectionLink(),
                item.authorImage?.toValidImage(), item.authorUsername)

/**
 * The text is the plain text, else the stripped title, else the title. Section links that fail to
 * validate are dropped, and a missing list gives an empty one.
 */
private fun statusOf(item: FeedItem, core: ItemCore<FeedItem>, author: AuthorCore): StatusItem<FeedItem> =
        StatusItem(core, item.plainText ?: item.strippedTitle ?: item.title,
                item.sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: emptyList(),
                item.groupRenderHints?.preferredLayoutStyle, author)

/**
 * The item's own image comes first, then each child's in order. Only images with a URL are kept,
 * and children without an image are skipped.
 */
private fun imagesOf(item: FeedItem): List<ValidImage> {
    val own = listOfNotNull(item.image?.toValidImage())
    val children = item.items?.mapNotNull { it.image?.toValidImage() } ?: emptyList()
    return own + children
}

/**
 * Children are validated as in-group items. Invalid ones are dropped silently, so a group can end
 * up with fewer children or none.
 */
private fun childrenOf(item: FeedItem): List<ValidItem<FeedItem>> =
        item.items?.mapNotNull { toValidItem(it, true) } ?: emptyList()

/** The valid link of the section this item stands for; null without a remote id. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? =
        section?.let { toValidSectionLink(it) } ?: remoteid?.takeIf { it.isNotEmpty() }?.let {
            // This fallback is reached when there is no section, or when the section has no remote
            // id and yields null. The item's image stands in, or the author image when there is
            // none.
            ValidSectionLink(it, type, feedType, title, description, (image ?: authorImage)?.toValidImage(), service,
                    _private == true, authorDisplayName, authorUsername, authorImage?.toValidImage(), verifiedType)
        }

/** A valid link to this section. */
fun flipboard.service.Section.toValidSectionLink(): ValidSectionLink =
        ValidSectionLink(remoteId, "section", feedType, title, description, image?.toValidImage(), service, isPrivate)

private fun FeedItem.toValidSectionLink(section: FeedSection): ValidSectionLink? {
    // A null or empty section remote id gives null, which lets the caller fall back to the item's
    // own id.
    val id = section.remoteid?.takeIf { it.isNotEmpty() } ?: return null
    // The section's fields win, and the item's fields fill the gaps. For example, a section with
    // no title takes the item's title.
    return ValidSectionLink(id, type, section.feedType, section.title ?: title, section.description ?: description,
            (section.tileImage ?: image)?.toValidImage(), section.service ?: service, section._private,
            authorDisplayName, authorUsername, authorImage?.toValidImage(), verifiedType)
}

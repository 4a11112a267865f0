package flipboard.service

import android.content.ContentValues
import app.experiments2.NglExperiment
import flipboard.json.fromJson
import flipboard.json.toJson
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.NglFeedConfig
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.FirstRunSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Magazine
import flipboard.model.SearchResultItem
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import reporting.logException
import toolbox.EventBus
import toolbox.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One feed of the app: its descriptor (the TocSection kept in the user's table of contents), the
 * items loaded for it, its server-sent metadata and the events that tell views about loads.
 */
class Section(tocSection: TocSection) {

    /** The descriptor row stored for this section; FeedUpdater updates it from server metadata. */
    var tocSection: TocSection = tocSection
        private set

    constructor(
        remoteId: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        feedType: String?,
        isPrivate: Boolean
    ) : this(TocSection().also {
        it.remoteid = remoteId
        it.title = title
        it.service = service ?: "flipboard"
        it.imageUrl = imageUrl
        it.feedType = feedType
        it._private = isPrivate
    })

    constructor(link: FeedSectionLink) : this(link.remoteid, link.title, link.service, link.image?.largestAvailableUrl, link.feedType, false)

    constructor(item: FeedItem) : this(item.remoteid ?: item.id, item.title, item.service, item.imageUrl, item.feedType, false)

    /**
     * An ephemeral section that shows [item]'s own items (an album's pictures), or [item] alone when
     * it has none, used to open an item that has no section of its own. It is never fetched from
     * the server: it holds its items and is at its end.
     */
    constructor(item: FeedItem, originalItem: FeedItem) : this(originalItem.id, originalItem.title, originalItem.service, null, null, false) {
        isEphemeral = true
        localOnly = true
        setItems(item.items ?: listOf(item))
        markUpdated(false)
    }

    constructor(userService: UserService) : this(userService.service, userService.name, userService.service, userService.profileImage?.largestAvailableUrl, null, false)

    constructor(configSection: ConfigSection) : this(configSection.remoteid?.toString(), configSection.title, configSection.service, configSection.imageUrl, configSection.feedType, configSection._private)

    constructor(configSection: ConfigSection, title: String?) : this(configSection.remoteid?.toString(), title, configSection.service, configSection.imageUrl, configSection.feedType, configSection._private)

    constructor(firstRunSection: FirstRunSection, title: String?) : this(firstRunSection.remoteid, title, firstRunSection.service, firstRunSection.imageURL, firstRunSection.feedType, false)

    constructor(searchResultItem: SearchResultItem) : this(searchResultItem.remoteid?.toString(), searchResultItem.title, searchResultItem.service, searchResultItem.imageUrl, searchResultItem.feedType, false)

    constructor(item: flipboard.model.ContentDrawerListItemSection) : this(item.remoteid?.toString(), item.title, item.service, item.imageURL, item.feedType, false)

    constructor(magazine: Magazine) : this(magazine.remoteid, magazine.title, magazine.service, magazine.image?.largestAvailableUrl, "magazine", magazine.magazineVisibility == MagazineVisibility.privateMagazine)

    constructor(topic: TopicInfo) : this(topic.remoteid, topic.title, "flipboard", null, "topic", false)

    /** Row id in the sections table; 0 until the section is first stored. */
    var id: Long = 0L

    /** Position of the section in the user's list; stored in the pos column. */
    var position: Int = 0

    @get:JvmName("metaValue")
    var meta: Meta = Meta()
        private set

    fun getMeta(): Meta = meta

    /** The feed's own header and numbering overrides, when the feed gives them. */
    var nglFeedConfig: NglFeedConfig? = null

    val nglConfig: NglFeedConfig?
        get() = nglFeedConfig

    /** Set once the descriptor or meta changed and is not yet written by [persist]. */
    var hasPendingChanges: Boolean = false
        private set

    /** Replaces the remote id for the next update only; cleared by [clearRemoteIdOverride]. */
    var remoteIdOverride: String? = null

    /** Created on the client only: never fetched, never stored. */
    var isEphemeral: Boolean = false

    /** Set while FeedUpdater has a request in flight for this section. */
    @Volatile
    var isUpdating: Boolean = false

    /** Asks the next update to reload from the start even if it was auto-triggered. */
    var forceRefresh: Boolean = false

    /** The section's content comes from the local cache only and was not confirmed by the server. */
    var localOnly: Boolean = false

    /** Hidden sections have no feed to show (the server reported no items). */
    var isHidden: Boolean = false

    var isBlocked: Boolean = false

    /** Set once the personalization of a just-added topic has been offered for this section. */
    var profileLoaded: Boolean = false

    /** Page key for the next load-more request; null when no page was loaded yet. */
    var nextPageKey: String? = null

    fun nextPageKey(): String? = nextPageKey

    /** True once a load finished and the server sent no key for a further page. */
    val isEOF: Boolean
        get() = lastUpdateTime > 0L && nextPageKey.isNullOrBlank()

    var lastUpdateTime: Long = 0L
        private set

    var contentDisplayStyle: String? = null
        private set

    /** The cover item shown for the section in the table of contents. */
    var tocItem: FeedItem? = null
        private set

    var tabLabel: String? = null
    var secondaryTitle: String? = null
    /** Item density override for this section; reported as item_density_override when set. */
    var prominenceOverrideType: String? = null
    var sequence: Int = 0
    /** Server properties attached by the navigator; reported with usage events when set. */
    var extras: Map<String, Any>? = null
    var adMetrics: AdMetricValues? = null
        private set

    /** Users who contribute to this magazine; filled by [loadContributors]. */
    var contributors: List<Commentary> = emptyList()
        private set

    private val itemList = CopyOnWriteArrayList<FeedItem>()
    private val itemIndex = HashMap<String, FeedItem>()
    private val sidebarGroups = LinkedHashMap<String, SidebarGroup>()
    private val observers = CopyOnWriteArrayList<Observer<Section, SectionMessage, Any?>>()

    /** Load events of this section only (fetch started, items, end, errors). */
    val itemEventBus: EventBus<SectionItemEvent> = EventBus()

    private val changeBus: EventBus<SectionChanged> = EventBus()
    private val itemsBus: EventBus<List<FeedItem>> = EventBus()
    private val sidebarBus: EventBus<List<SidebarGroup>> = EventBus()

    val sectionChangedObservable: Observable<SectionChanged>
        get() = changeBus.events()

    /** Emits the item list each time it is replaced. */
    val itemsObservable: Observable<List<FeedItem>>
        get() = itemsBus.events()

    // ---------------------------------------------------------------- identity

    val remoteId: String
        get() = tocSection.remoteid ?: ""

    fun remoteId(): String = remoteId

    val remoteid: String
        get() = remoteId

    @get:JvmName("tocRemoteIdValue")
    val tocRemoteId: String
        get() = remoteId

    fun getTocRemoteId(): String = remoteId

    fun getTOCRemoteId(): String = remoteId

    /** The id sent with update requests: the override when one is set, else the remote id. */
    val updateId: String
        get() = remoteIdOverride ?: remoteId

    val sectionId: String
        get() = remoteId

    fun sectionId(): String = sectionId

    fun clearRemoteIdOverride() {
        remoteIdOverride = null
    }

    @get:JvmName("titleValue")
    val title: String?
        get() = tocSection.title

    fun getTitle(): String? = title

    val description: String?
        get() = tocSection.description

    @get:JvmName("serviceValue")
    val service: String
        get() = tocSection.service ?: "flipboard"

    fun getService(): String = service

    fun serviceName(): String = service

    val feedType: String?
        get() = tocSection.feedType

    @get:JvmName("imageUrlValue")
    val imageUrl: String?
        get() = tocSection.imageUrl

    fun getImageUrl(): String? = imageUrl

    val image: Image?
        get() = meta.topicImage

    /** The image for the section's tile: the server's topic image, else the descriptor image. */
    val tileImage: String?
        get() = meta.topicImage?.largestAvailableUrl ?: imageUrl

    val userId: String?
        get() = tocSection.userid

    val authorUserId: String?
        get() = userId

    val authorName: String?
        get() = meta.authorDisplayName ?: title

    val authorDisplayName: String?
        get() = meta.authorDisplayName

    val partnerId: String?
        get() = meta.partnerId

    val isPrivate: Boolean
        get() = tocSection._private

    val isPublicMagazine: Boolean
        get() = isMagazine && !isPrivate

    val contentService: String?
        get() = meta.contentService

    /** The user made this magazine or board. */
    fun isOwnedBy(user: User): Boolean = userId != null && userId == user.uid

    /** The user made this magazine or contributes to it. */
    fun isManagedBy(user: User): Boolean = isOwnedBy(user) || contributors.any { it.userid == user.uid }

    val isPublic: Boolean
        get() = !isPrivate

    /** Key under which favorites store this section: the favorite's own id when set, else the remote id. */
    var favoriteKey: String
        get() = tocSection.favoriteKey ?: remoteId
        set(value) {
            tocSection.favoriteKey = value
        }

    /** Favorited sections are kept loaded. */
    var neverUnload: Boolean = false

    fun hasSectionId(sectionId: String?): Boolean = matches(remoteId, sectionId)

    // ---------------------------------------------------------------- kind

    val isTopic: Boolean
        get() = feedType == "topic"

    val isBoard: Boolean
        get() = feedType == "board"

    val isMagazine: Boolean
        get() = feedType == "magazine"

    val isProfile: Boolean
        get() = feedType == "profile"

    /** A profile of a user of this app's own service (not of a linked social service). */
    val isFlipboardProfile: Boolean
        get() = isProfile && service == "flipboard"

    val isCommunity: Boolean
        get() = feedType == "community" || feedType == "communityGroup"

    val isCommunityGroup: Boolean
        get() = feedType == "communityGroup"

    val isBundle: Boolean
        get() = feedType == "bundle"

    val isLikesFeed: Boolean
        get() = feedType == "likes"

    val isCoverStories: Boolean
        get() = remoteId == COVER_STORIES_REMOTE_ID

    /** The feed the app puts together for the user from many sources (the cover stories). */
    val isSpecialFeed: Boolean
        get() = isCoverStories

    val isUserSection: Boolean
        get() = isProfile || remoteId.startsWith("flipboard/user")

    /** A board's id is the remote id of a board feed; other sections have none. */
    val boardId: String?
        get() = if (isBoard) remoteId else null

    val isBoardWithNoRootTopic: Boolean
        get() = isBoard && meta.rootTopic == null

    /** Local sections are never fetched from the server. */
    fun isLocal(): Boolean = isEphemeral || localOnly && itemList.isNotEmpty()

    fun isFetching(): Boolean = isUpdating

    fun isEndless(): Boolean = !isEOF

    /** A further page can be requested: the last load sent a key for it. */
    fun hasMore(): Boolean = !nextPageKey.isNullOrBlank()

    /** Feeds the server rebuilds (the daily ones) end with a tap to reload rather than for good. */
    fun needsTapToReload(): Boolean = meta.dynamicFeed

    /** Profiles open on a first page under the tall following header. */
    fun hasTallHeader(): Boolean = isProfile

    /** Topics and the cover stories open on a first page under the short collapsed header. */
    fun hasShortHeader(): Boolean = isTopic || isCoverStories

    /** Sections whose first page brings its own header show no toolbar while that page loads. */
    fun hidesLoadingHeader(): Boolean = hasTallHeader() || hasShortHeader()

    /** Sections made on the client have no content guide, so the section switcher does not open. */
    val isSwitcherDisabled: Boolean
        get() = isEphemeral

    /** The title's drop arrow offers the section switcher, so it goes with it. */
    val isDropArrowHidden: Boolean
        get() = isSwitcherDisabled

    /** In the partner (briefing) build, sections the server knows open inside its frame. */
    val isBoxable: Boolean
        get() = FlipboardManager.instance.isBoxer && !isEphemeral

    /** A boxable section is framed for [user] when it is in their table of contents. */
    fun isBoxedFor(user: User): Boolean = user.isFollowing(this)

    /** Signed-in users hear about the sections they own or contribute to. */
    fun hasNotifications(user: User): Boolean = !user.isAnonymous() && isManagedBy(user)

    /** Items can be hidden from other people's sections; owners remove items from their own. */
    fun canHideItems(): Boolean = !isOwnedBy(FlipboardManager.instance.user)

    val isEndOfFeed: Boolean
        get() = isEOF

    val hasReachedEnd: Boolean
        get() = isEOF

    /** Sections whose feed is built per day on the server (the daily briefing). */
    fun isTodayDynamic(): Boolean = meta.dynamicFeed && isCoverStories

    val isFollowing: Boolean
        get() = FlipboardManager.instance.user.containsSection(this)

    /** Sections the server did not describe yet need a metadata round trip. */
    fun needsMetadata(): Boolean = !isEphemeral && feedType == null

    fun metadata(): Meta? = if (feedType == null) null else meta

    /** True when sections show as the scrolling feed: the Scroll display mode (Settings → Display mode, or its default). */
    fun shouldAutoRefresh(): Boolean = NglExperiment.isNglEnabled

    fun canAddToFlipboard(user: User): Boolean = meta.canAddToFlipboard && !user.isReadOnly()

    fun isSameSection(other: Section?): Boolean = other != null && (other === this || other.remoteId == remoteId)

    fun isSameRemoteId(other: Section?): Boolean = other != null && other.remoteId == remoteId

    fun matchesRemoteId(id: String?): Boolean = matches(remoteId, id)

    fun matchesLink(link: FeedSectionLink?): Boolean = link != null && matches(remoteId, link.remoteid)

    // ---------------------------------------------------------------- items

    val items: List<FeedItem>
        get() = itemList

    /** The section's items; they are read in with the section, so nothing is left to load. */
    fun ensureItems(): List<FeedItem> = items

    fun hasItems(): Boolean = itemList.isNotEmpty()

    fun hasNoItems(): Boolean = itemList.isEmpty()

    /** True when some item is real content rather than a header or sidebar entry. */
    val hasContentItems: Boolean
        get() = itemList.any { !it.isSectionCover && !it.isSidebar }

    fun getItem(index: Int): FeedItem? = itemList.getOrNull(index)

    fun getItem(id: String?): FeedItem? = findItem(id)

    fun findItem(id: String?): FeedItem? {
        if (id == null) return null
        synchronized(itemIndex) { itemIndex[id]?.let { return it } }
        return itemList.firstOrNull { it.id == id }
    }

    fun containsItem(item: FeedItem): Boolean = item.id?.let { findItem(it) } != null || itemList.contains(item)

    fun indexOfItem(item: FeedItem): Int {
        val index = itemList.indexOf(item)
        return if (index >= 0 || item.id == null) index else itemList.indexOfFirst { it.id == item.id }
    }

    /** An item counts as indexed once a previous load of this section delivered it. */
    fun isItemIndexed(item: FeedItem): Boolean = item.id != null && synchronized(itemIndex) { itemIndex.containsKey(item.id) }

    fun findNextItemOfType(from: FeedItem, type: String): FeedItem? {
        val start = indexOfItem(from)
        if (start < 0) return null
        return itemList.subList(start + 1, itemList.size).firstOrNull { it.type == type }
    }

    fun findPreviousItemOfType(from: FeedItem, type: String): FeedItem? {
        val start = indexOfItem(from)
        if (start <= 0) return null
        return itemList.subList(0, start).lastOrNull { it.type == type }
    }

    fun shouldHideItem(item: FeedItem): Boolean = FlipboardManager.instance.user.shouldHideItem(item)

    /** True when the item is to be kept out of view (its callers skip or cover such items). */
    fun isItemVisible(item: FeedItem): Boolean = shouldHideItem(item)

    fun setItems(newItems: List<FeedItem>) {
        itemList.clear()
        itemList.addAll(newItems)
        reindex()
        itemsBus.post(ArrayList(itemList))
    }

    fun addItems(newItems: List<FeedItem>) {
        itemList.addAll(newItems)
        reindex()
        itemsBus.post(ArrayList(itemList))
    }

    fun insertItems(index: Int, newItems: List<FeedItem>) {
        itemList.addAll(index.coerceIn(0, itemList.size), newItems)
        reindex()
        itemsBus.post(ArrayList(itemList))
    }

    fun removeItem(item: FeedItem): Boolean {
        val removed = itemList.remove(item) || item.id != null && itemList.removeAll { it.id == item.id }
        if (removed) {
            reindex()
            itemsBus.post(ArrayList(itemList))
        }
        return removed
    }

    fun clearItems() {
        setItems(emptyList())
        nextPageKey = null
        lastUpdateTime = 0L
    }

    /** Emits the items already loaded, then completes; empty when nothing is loaded. */
    /** The items already held, replayed as one finished load: fetch started, each item, fetch ended. */
    fun getExistingItemsObservable(): Observable<SectionItemEvent> =
        Observable.fromIterable(ArrayList(itemList))
            .map<SectionItemEvent> { SectionItemEvent.NewItem(false, it) }
            .startWithItem(SectionItemEvent.FetchStarted(false))
            .concatWith(Observable.just(SectionItemEvent.FetchEnded(false)))

    private fun reindex() {
        synchronized(itemIndex) {
            itemIndex.clear()
            for (item in itemList) {
                item.id?.let { itemIndex[it] = item }
            }
        }
    }

    fun setTocItem(item: FeedItem?) {
        tocItem = item
        hasPendingChanges = true
    }

    fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }

    fun setContentDisplayStyle(style: String?) {
        contentDisplayStyle = style
    }

    fun setAdMetrics(values: AdMetricValues?) {
        adMetrics = values
    }

    /**
     * Records that a refresh finished: the update time, and, when [changed], the first content
     * item as the cover when the section has none.
     */
    fun markUpdated(changed: Boolean) {
        lastUpdateTime = System.currentTimeMillis()
        if (changed && tocItem == null) {
            tocItem = itemList.firstOrNull { !it.isSectionCover && !it.isSidebar }
            hasPendingChanges = true
        }
    }

    /** Drops loaded items and fetches the section again from the start. */
    fun reload() {
        clearItems()
        forceRefresh = true
        FeedUpdater.refreshSectionDefault(this, false, false)
    }

    /**
     * One of the items was opened in detail from outside the app (a widget, a notification, a
     * link), past the app's start that refreshes sections: the next update loads it from the start.
     */
    fun onDetailOpened() {
        forceRefresh = true
    }

    // ---------------------------------------------------------------- sidebar

    /** Keeps the newest sidebar group per group id and tells sidebar observers. */
    fun handleSidebarItem(item: FeedItem) {
        val group = SidebarGroup().apply {
            groupId = item.groupId
            title = item.title
            usageType = item.sidebarType
            items = item.items
            metrics = item.metrics
            item.renderHints?.let { renderHints = it }
        }
        synchronized(sidebarGroups) {
            sidebarGroups[item.groupId ?: sidebarGroups.size.toString()] = group
        }
        sidebarBus.post(getSidebarGroupList())
    }

    fun getSidebarGroupList(): List<SidebarGroup> = synchronized(sidebarGroups) { ArrayList(sidebarGroups.values) }

    /** True when the section has sidebar groups, so its sidebar menu has something to show. */
    val isSidebarVisible: Boolean
        get() = synchronized(sidebarGroups) { sidebarGroups.isNotEmpty() }

    /** The groups already received, then every later change. */
    fun getSidebarGroups(): Observable<List<SidebarGroup>> = sidebarBus.events().startWithItem(getSidebarGroupList())

    fun sidebarGroupsObservable(): Observable<List<SidebarGroup>> = getSidebarGroups()

    /** The first metric of [type] in the sidebar groups, now and after each change (empty when none). */
    fun getMetric(type: String): Observable<common.Optional<Metric>> = getSidebarGroups().map { groups ->
        common.Optional(groups.asSequence().flatMap { it.metrics.orEmpty().asSequence() }.firstOrNull { it.type == type })
    }

    fun resetSidebarState() {
        synchronized(sidebarGroups) { sidebarGroups.clear() }
        sidebarBus.post(emptyList())
    }

    // ---------------------------------------------------------------- contributors

    /**
     * Fetches the magazine's contributors in the background and posts ContributorsReady when they
     * arrive. A failed request leaves the previous list.
     */
    fun loadContributors() {
        FlipboardManager.instance.flapClient.client.magazineContributors(remoteId)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                contributors = response.contributors ?: emptyList()
                eventBus.post(SectionEvent.ContributorsReady(this))
            }, { error ->
                logException(error)
            })
    }

    /** Asks the server to take [contributor] off the magazine [magazineTarget]; [callback] hears the answer. */
    fun removeContributorFromMagazine(magazineTarget: String, contributor: Commentary, callback: FlapApi.ResultCallback<Map<String, Any>>) {
        FlipboardManager.instance.flap.removeContributor(magazineTarget, contributor.userid, callback)
    }

    // ---------------------------------------------------------------- observers

    fun addObserver(observer: Observer<Section, SectionMessage, Any?>?) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: Observer<Section, SectionMessage, Any?>?) {
        observers.remove(observer)
    }

    fun deleteObserver(observer: Observer<Section, SectionMessage, Any?>?) {
        removeObserver(observer)
    }

    /** Tells every registered observer about a load step of this section. */
    fun setMessage(message: SectionMessage, data: Any?) {
        for (observer in observers) {
            observer.update(this, message, data)
        }
    }

    fun postChange(change: SectionChanged) {
        changeBus.post(change)
    }

    // ---------------------------------------------------------------- persistence

    /** Marks the descriptor changed; [persist] writes it. */
    fun markModified() {
        hasPendingChanges = true
    }

    /** Takes a newer descriptor for this section, as sent by the server's user state. */
    fun updateDescriptor(toc: TocSection) {
        tocSection = toc
        hasPendingChanges = true
    }

    /** Restores the metadata stored in the metaData column. */
    fun restoreMeta(json: String) {
        fromJson(json, Meta::class.java)?.let { meta = it }
    }

    fun saveChanges() {
        persist()
    }

    /**
     * Writes the section into the current user's rows of the sections table. Ephemeral sections
     * and the anonymous user's sections are kept in memory only.
     */
    fun persist() {
        if (isEphemeral) return
        val user = FlipboardManager.instance.user
        val values = ContentValues().apply {
            put("uid", user.uid)
            put("service", service)
            put("sectionId", sectionId)
            put("remoteId", remoteId)
            put("title", title)
            put("image", imageUrl)
            put("private", isPrivate)
            put("pos", position)
            put("items", toJson(ArrayList(itemList)).toByteArray())
            put("tocItem", tocItem?.let { toJson(it).toByteArray() })
            put("metaData", toJson(meta).toByteArray())
            put("descriptor", toJson(tocSection).toByteArray())
        }
        FlipboardManager.instance.runDatabaseTransaction("sections", object : DatabaseHandler() {
            override fun handle() {
                if (id > 0L) {
                    update(values, "id = ?", arrayOf(id.toString()))
                } else {
                    id = insert(values)
                }
            }
        })
        hasPendingChanges = false
        eventBus.post(SectionEvent.SaveRequested(this))
    }

    override fun toString(): String = "Section[$remoteId: $title]"

    // ---------------------------------------------------------------- nested types

    /** Metadata the server sends with a feed; stored in the metaData column. */
    class Meta {
        var mastheadLogoLight: Image? = null
            private set
        var mastheadLogoDark: Image? = null
            private set
        var numbered: Boolean = false
            private set
        var topicImage: Image? = null
            private set
        var magazineContributorsCanInviteOthers: Boolean = false
            private set
        var contentService: String? = null
            private set
        var partnerId: String? = null
            private set
        var ecommerceCheckoutURL: String? = null
            private set
        var campaignTarget: String? = null
            private set
        var authorDisplayName: String? = null
            private set
        var authorUsername: String? = null
            private set
        var authorImage: Image? = null
            private set
        var verifiedType: String? = null
            private set
        var magazineTarget: String? = null
            private set
        var magazineVisibility: MagazineVisibility? = null
            private set
        var canAddToFlipboard: Boolean = true
            private set
        var canShare: Boolean = true
            private set
        var isMember: Boolean = false
            private set
        var authorDescription: String? = null
            private set
        var joinTarget: String? = null
            private set
        var reason: String? = null
            private set
        var reasonSimple: FeedItem.Reason? = null
            private set
        var sponsoredAuthor: FeedSectionLink? = null
            private set
        var adHints: AdHints? = null
            private set
        var sourceURL: String? = null
            private set
        var videoIcon: Boolean = false
            private set
        var noItemsText: String? = null
            private set
        var dynamicFeed: Boolean = false
        var profileSectionLink: FeedSectionLink? = null
        var rootTopic: String? = null
        var briefingSectionImageUrl: String? = null
        var lastShownFollowDiscoveryTimeMillis: Long = 0L
        var mastHeadAvatarLight: Image? = null

        fun setMastheadLogoLight(value: Image?) { mastheadLogoLight = value }
        fun setMastheadLogoDark(value: Image?) { mastheadLogoDark = value }
        fun setNumbered(value: Boolean) { numbered = value }
        fun setTopicImage(value: Image?) { topicImage = value }
        fun setMagazineContributorsCanInviteOthers(value: Boolean) { magazineContributorsCanInviteOthers = value }
        fun setContentService(value: String?) { contentService = value }
        fun setPartnerId(value: String?) { partnerId = value }
        fun setEcommerceCheckoutURL(value: String?) { ecommerceCheckoutURL = value }
        fun setCampaignTarget(value: String?) { campaignTarget = value }
        fun setAuthorDisplayName(value: String?) { authorDisplayName = value }
        fun setAuthorUsername(value: String?) { authorUsername = value }
        fun setAuthorImage(value: Image?) { authorImage = value }
        fun setVerifiedType(value: String?) { verifiedType = value }
        fun setMagazineTarget(value: String?) { magazineTarget = value }
        fun setMagazineVisibility(value: MagazineVisibility?) { magazineVisibility = value }
        fun setCanAddToFlipboard(value: Boolean) { canAddToFlipboard = value }
        fun setCanShare(value: Boolean) { canShare = value }
        fun setMember(value: Boolean) { isMember = value }
        fun setAuthorDescription(value: String?) { authorDescription = value }
        fun setJoinTarget(value: String?) { joinTarget = value }
        fun setReason(value: String?) { reason = value }
        fun setReasonSimple(value: FeedItem.Reason?) { reasonSimple = value }
        fun setSponsoredAuthor(value: FeedSectionLink?) { sponsoredAuthor = value }
        fun setAdHints(value: AdHints?) { adHints = value }
        fun setSourceURL(value: String?) { sourceURL = value }
        fun setVideoIcon(value: Boolean) { videoIcon = value }
        fun setNoItemsText(value: String?) { noItemsText = value }
    }

    /** Load steps told to observers added with [addObserver]. */
    enum class SectionMessage {
        IN_PROGRESS,
        EXCEPTION,
        END_UPDATE,
        ACCEPT_INVITE;

        val isEndMessage: Boolean
            get() = this == END_UPDATE || this == EXCEPTION
    }

    /** Events of one section's loads, posted on [itemEventBus]. */
    sealed class SectionItemEvent(val isLoadMore: Boolean) {
        class FetchTriggered(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
        class FetchStarted(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
        class NewItem(isLoadMore: Boolean, val item: FeedItem) : SectionItemEvent(isLoadMore)
        class MetadataProcessed(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
        class Status(val message: String?) : SectionItemEvent(false)
        class Error(isLoadMore: Boolean, val error: Throwable) : SectionItemEvent(isLoadMore)
        class Relogin(isLoadMore: Boolean, val service: String?, val message: String? = null) : SectionItemEvent(isLoadMore)
        class FetchEnded(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
    }

    /** Events about sections as a whole, posted on the shared [eventBus]. */
    sealed class SectionEvent(val section: Section) {
        class SaveRequested(section: Section) : SectionEvent(section)
        class Reset(section: Section) : SectionEvent(section)
        class MetaModified(section: Section) : SectionEvent(section)
        class IsUpToDate(section: Section) : SectionEvent(section)
        class ContributorsReady(section: Section) : SectionEvent(section)
    }

    /** Changes of one section, emitted by [sectionChangedObservable]. */
    sealed class SectionChanged {
        class InviteToContribute(val invite: Invite) : SectionChanged()
    }

    companion object FACTORY {
        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"
        const val TYPE_TOPIC = "topic"

        /** Section-wide events for every section. */
        @JvmField
        val eventBus: EventBus<SectionEvent> = EventBus()

        @JvmStatic
        val sectionEventsBus: EventBus<SectionEvent>
            get() = eventBus

        @JvmStatic
        fun observe(): Observable<SectionEvent> = eventBus.events()

        /**
         * Remote ids match when equal, or when one is the other with the "auth/" prefix the
         * server adds for signed-in feeds.
         */
        @JvmStatic
        fun matches(remoteId: String?, other: String?): Boolean {
            if (remoteId == null || other == null) return false
            return remoteId == other || remoteId.removePrefix("auth/") == other.removePrefix("auth/")
        }

        @JvmStatic
        fun isSameSection(remoteId: String?, other: String?): Boolean = matches(remoteId, other)

        @JvmStatic
        fun isSameFeed(a: Section?, b: Section?): Boolean = a != null && b != null && matches(a.remoteId, b.remoteId)

        /** The user's section for [link] when there is one, else a new section for it. */
        @JvmStatic
        fun create(link: FeedSectionLink): Section =
            FlipboardManager.instance.user.findSectionById(link.remoteid) ?: Section(link)

        @JvmStatic
        fun create(link: flipboard.model.ValidSectionLink): Section =
            FlipboardManager.instance.user.getSectionById(link.remoteId, link.feedType, link.title, link.service, link.image?.largestAvailableUrl, link.isPrivate)
    }
}

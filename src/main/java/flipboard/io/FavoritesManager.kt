/*
 * Keeps the user's favorite sections, reading them from a disk persister or the server, turning
 * them into Section objects and caching those in an in-memory set that the lookup helpers search.
 * Add, remove and move requests go to the server and then delete the persisted favorites and call
 * getFavorites, which must then fetch from the server. The persisted "version" goes with every
 * server call and decides whether the disk copy can be used. Results loaded from the server are
 * posted on updates, and the init subscriber on that bus starts a background fetch when a board
 * has no root topic, at most once every three seconds.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.observeOnMainThread
import util.subscribeOnIo
import toolbox.EventBus
import rx.ObserverAdapter
import common.Optional
import app.feed.TimeUtil
import io.reactivex.rxjava3.core.Observable
import json.TypeDescriptor
import persist.DiskPersister
import java.util.concurrent.TimeUnit

object FavoritesManager {
    @JvmField
    val updates = EventBus<UserFavoritesCacheEvent>()

    /**
     * Replaced as a whole, never mutated, so readers always iterate a complete set; toSection adds
     * entries, and only removeFavorites and clearFavorites take them out.
     */
    private var favoriteSections: Set<Section> = setOf()

    /** The user's favorites and their version, kept on disk. */
    private val userFavoritesPersister: DiskPersister
        get() = UserDataCacheHolder.getUserDataCache()

    /** What is stored on disk for the favorites, by key. */
    @JvmStatic
    val persistedValues: Map<String, Any>
        get() {
            // LinkedHashMap keeps "favorites" ahead of "version"; when nothing is stored or the
            // read fails, only "version" is present.
            val values = LinkedHashMap<String, Any>()
            readPersistedFavorites().value?.let { values["favorites"] = it }
            values["version"] = version
            return values
        }

    /**
     * Runs on first access of the object; events reach this filter only from getFavorites after a
     * server load and from updateUserDataCache.
     */
    init {
        // refetch favorites in the background when a loaded board has no root topic yet
        updates.events().filter { FavoritesManager.hasSectionsMissingRootTopic(it) }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext { fetchFavoritesInBackground(it) }
            .subscribe()
    }

    @JvmStatic
    fun getFavorites(): Observable<FavoritesAndOptOuts> {
        // Set inside the server branch and read after the switch to the main thread, so only
        // server results trigger a FavoriteEvent below.
        var isFromServer = false
        // A signed-out user has favorites too (the first-launch topic picker adds them), so every
        // user's favorites are read from disk or the server.
            return Observable.fromCallable { readPersistedFavorites() }
                // fetch favorites from disk
                .subscribeOnIo()
                .flatMap {
                    val value = it.value
                    // The disk copy wins only if it has a list and its version is at least the
                    // stored one; for example, a disk copy at version 5 against a stored 7 falls
                    // through to the server. After clearAndRefreshFavorites nothing is on disk, so
                    // this always fetches.
                    if (value?.value != null && value.version >= version) {
                        Observable.just(value)
                    } else {
                        FlipboardManager.instance.flapClient.client.getFavorites(version, TimeUtil.getLocalTimeInSeconds())
                            .map { FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version) }
                            // if new favorites, persist them
                            .doOnNext {
                                // A response without a list is still emitted and maps to empty
                                // lists, but it is neither saved nor used to change the version.
                                if (it.value != null) {
                                    userFavoritesPersister.put("favorites", it)
                                    version = it.version
                                }
                                isFromServer = true
                            }
                            // if remote request failed, use disk favorites
                            .onErrorReturn {
                                // A failed request falls back to the disk copy even when stale, or
                                // to empty lists; isFromServer stays false, so no event is posted.
                                value ?: FavoritesWithVersion(listOf(), listOf(), version)
                            }
                    }
                }
                .observeOnMainThread()
                // turn the favorites into sections for the UI
                .map { favorites ->
                    val userFavorites = favorites?.value?.map(this::toSection) ?: listOf<Section>()
                    // toSection adds every mapped section, opt-outs included, to favoriteSections,
                    // and this runs on the main thread; only user favorites are pinned with
                    // neverUnload.
                    val optOuts = favorites?.optOut?.map(this::toSection) ?: listOf<Section>()
                    userFavorites.forEach { it.neverUnload = true }
                    FavoritesAndOptOuts(userFavorites, optOuts)
                }
                .doOnNext {
                    if (isFromServer) {
                        updates.post(UserFavoritesCacheEvent.FavoriteEvent(it))
                    }
                }
    }

    /**
     * Wrapped in Optional because fromCallable may not emit null; any read or parse failure yields
     * an empty Optional.
     */
    private fun readPersistedFavorites(): Optional<FavoritesWithVersion?> {
        // The anonymous subclass keeps the generic element type, so the parser builds FeedSection
        // items instead of untyped maps.
        val type = object : TypeDescriptor<FavoritesWithVersion>() {}.type
        return try {
            val object1 = userFavoritesPersister.get<FavoritesWithVersion>("favorites", type)
            // If an element is not a FeedSection, the cast throws ClassCastException, which is
            // caught below and handled as having nothing on disk.
            object1?.value?.forEach {
                // the cast makes sure the parser really produced FeedSection objects
                @Suppress("USELESS_CAST")
                it as FeedSection
            }
            Optional(object1)
        } catch (e: Exception) {
            e.printStackTrace()
            Optional<FavoritesWithVersion?>(null)
        }
    }

    /**
     * Reads 0 when no version is stored, such as after clearFavorites; every assignment is written
     * to disk straight away.
     */
    @JvmStatic
    var version: Int
        get() = userFavoritesPersister.get<Int>("version", Int::class.javaObjectType) ?: 0
        set(value) {
            userFavoritesPersister.put("version", value)
        }

    @JvmStatic
    fun addFavorite2(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        // Usage is logged before the request is sent, so it is recorded even if the add fails.
        logSectionUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)

        return FlipboardManager.instance.flapClient.client.addFavorite(
            version,
            sectionToAdd.remoteId,
            sectionToAdd.title,
            sectionToAdd.imageUrl
        )
            .let { handleAddFavoritesResponse(it) }
    }

    @JvmStatic
    fun addFavorites(
        sectionsToAdd: List<Section>,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        sectionsToAdd.forEach {
            logSectionUsage(
                it,
                UsageEvent.EventAction.favorite,
                from
            )
        }
        // Sends remoteId values, whereas removal and opt-outs send favoriteKey.
        return FlipboardManager.instance.flapClient.client.addFavorites(version, sectionsToAdd.map { it.remoteId })
            .let { handleAddFavoritesResponse(it) }
    }

    @JvmStatic
    fun clearFavorites() {
        // Clears every key in the persister, the version included, so the next getFavorites
        // fetches with version 0.
        userFavoritesPersister.clear()
        favoriteSections = setOf()
    }

    private fun clearAndRefreshFavorites(): Observable<FavoritesAndOptOuts> {
        // always clear favorites before hitting the server
        userFavoritesPersister.remove("favorites")
        return getFavorites()
    }

    fun refreshFavorites() {
        clearAndRefreshFavorites().subscribe(ObserverAdapter())
    }

    @JvmStatic
    fun findSectionById(sectionId: String): Section? {
        return favoriteSections.find { it.hasSectionId(sectionId) }
    }

    /**
     * Topics match on their own remoteId and boards on meta.rootTopic; boards without a root topic
     * and all other sections never match.
     */
    fun findSectionsByRootTopic(rootTopicId: String): List<Section> =
        favoriteSections.filter {
            if (it.isTopic) {
                Section.isSameSection(rootTopicId, it.remoteId)
            } else if (it.isBoard) {
                val rootTopic = it.meta.rootTopic
                rootTopic != null && Section.isSameSection(rootTopicId, rootTopic)
            } else {
                false
            }
        }

    @JvmStatic
    fun findSectionsByService(service: String): List<Section> =
        favoriteSections.filter { it.service == service }

    /**
     * Dynamic feeds are not counted.
     */
    fun countNonDynamicFavorites(): Int {
        return favoriteSections.count { !it.meta.dynamicFeed }
    }

    fun containsSection(section: Section): Boolean {
        return favoriteSections.any {
            it.isSameRemoteId(section)
        }
    }

    fun containsRemoteId(remoteId: String): Boolean {
        return favoriteSections.any { it.remoteId == remoteId }
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    fun removeFavorites(
        sectionsToRemove: List<Section>,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        sectionsToRemove.forEach {
            logSectionUsage(
                it,
                UsageEvent.EventAction.unfavorite,
                navFrom
            )
        }

        // The request runs whatever success is; on failure the local set is left alone, but the
        // favorites are still refetched.
        return FlipboardManager.instance.flapClient.client.removeFavorites(version, sectionsToRemove.map { it.favoriteKey })
            .subscribeOnIo()
            .doOnNext {
                if (it.success) {
                    synchronized(this) {
                        // Removes elements equal to the given sections; a Section that is not in
                        // the set is ignored.
                        favoriteSections = favoriteSections - sectionsToRemove
                    }
                }
            }
            .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * On success the list is refetched from the server. On failure the server's copy, if any, is
     * saved with its version, and the thrown exception ends the stream before any refetch, so the
     * next getFavorites can use that saved copy.
     */
    private fun handleAddFavoritesResponse(response: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        return response.subscribeOnIo()
            .doOnNext {
                if (!it.success) {
                    val favs = it.favorites
                    if (favs != null) {
                        userFavoritesPersister.put(
                            "favorites",
                            FavoritesWithVersion(value = favs.results, optOut = favs.optOut?.feedSections, version = favs.version)
                        )
                        version = favs.version
                    }
                    if (it.maxReached) {
                        // Raised only when the server reports the limit as reached; every other
                        // failure becomes IllegalStateException.
                        throw MaxFavoritesReachedException("Add favorites failed. Home Carousel limit reached!")
                    } else {
                        throw IllegalStateException("Add favorites failed.")
                    }
                }
            }
            .flatMap { clearAndRefreshFavorites() }
    }

    @JvmStatic
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // The indices are passed to the server unchanged, and the reordered list is refetched
        // afterwards.
        return FlipboardManager.instance.flapClient.client.moveFavorite(version, fromIndex, toIndex)
            .subscribeOnIo()
            .flatMap { clearAndRefreshFavorites() }
    }

    fun optOutCarouselFavorite2(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance.flapClient.client.optOutCarouselFavorite(listOf(section.favoriteKey)).subscribeOnIo()
            .persist()
    }

    fun removeOptOutCarouselFavorite2(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance.flapClient.client.removeOptOutCarouselFavorite(listOf(section.favoriteKey))
            .subscribeOnIo()
            .persist()
    }

    /**
     * Saves each response on the thread the request runs on, and the response is then passed on
     * unchanged.
     */
    private fun Observable<FavoritesResponse>.persist(): Observable<FavoritesResponse> {
        return doOnNext { updateUserDataCache(it) }
    }

    /**
     * A response with null results changes nothing. Otherwise the stored version now equals the
     * saved copy's version, so getFavorites reads from disk and posts no event of its own, which
     * is why the event is posted here.
     */
    private fun updateUserDataCache(it: FavoritesResponse) {
        if (it.results != null) {
            userFavoritesPersister.put(
                "favorites",
                FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version)
            )
            version = it.version
            getFavorites()
                .doOnNext { updates.post(UserFavoritesCacheEvent.FavoriteEvent(it)) }
                .subscribe(ObserverAdapter())
        }
    }

    private fun toSection(section: FeedSection): Section {
        // A non-empty todayFeed takes the place of remoteid as the section id; for example, if
        // todayFeed is "" or null, remoteid is used.
        val feedSectionId = if (section.todayFeed.isNullOrEmpty()) {
            section.remoteid
        } else {
            section.todayFeed
        }

        // Looked up in order: the current user's sections, then favorites already cached, and only
        // then a new TocSection wrapped in a Section.
        var existingSection: Section? = FlipboardManager.instance.currentUser.findSection(feedSectionId)

        if (existingSection == null) {
            existingSection = favoriteSections.find { it.remoteId == feedSectionId }

            if (existingSection == null) {
                existingSection = TocSection(feedSectionId, section.feedType).apply {
                    _private = section._private
                    service = section.service
                    title = section.title
                    description = section.description
                    image = section.image
                    boardId = section.boardId
                    subsections = section.subsections ?: listOf()
                    isTodayFeed = !section.todayFeed.isNullOrEmpty()
                }.let(::Section)
            }
        }
        // Always the feed's remoteid, even when the id came from todayFeed; removal and opt-out
        // requests send this key.
        existingSection.favoriteKey = section.remoteid
        existingSection.meta.apply {
            setMastheadLogoLight(section.mastheadLogoLight)
            setMastheadLogoDark(section.mastheadLogoDark)
            dynamicFeed = section.dynamicFeed
            mastHeadAvatarLight = section.mastheadAvatarImageLight
        }

        synchronized(this) {
            // The set keeps a second entry for the same section only if Section equality treats
            // the two as different.
            favoriteSections = favoriteSections + existingSection
        }

        return existingSection
    }

    private fun logSectionUsage(
        sectionForUsage: Section,
        action: UsageEvent.EventAction,
        navFrom: String
    ) {
        val usage = UsageEvent.create(action, UsageEvent.EventCategory.section)
        usage[UsageEvent.CommonEventData.section_id] = sectionForUsage.remoteId
        usage[UsageEvent.CommonEventData.nav_from] = navFrom
        usage[UsageEvent.CommonEventData.type] = sectionForUsage.feedType
        // The sequence is sent only when it is positive.
        if (sectionForUsage.sequence > 0) {
            usage[UsageEvent.CommonEventData.ad_id] = sectionForUsage.sequence
        }
        usage[UsageEvent.CommonEventData.ad_type] = sectionForUsage.tabLabel
        usage[UsageEvent.CommonEventData.referring_section_id] = sectionForUsage.secondaryTitle
        usage.submit()
    }

    /**
     * Unlike getFavorites, this does nothing for a signed-out user; responses are persisted and
     * broadcast through updateUserDataCache.
     */
    fun fetchFavoritesIfLoggedIn() {
        if (!FlipboardManager.instance.currentUser.isLoggedIn) {
            return
        }
        FlipboardManager.instance.flapClient.client.getFavorites(version, TimeUtil.getLocalTimeInSeconds())
            .subscribeOnIo()
            .persist()
            .subscribe(ObserverAdapter())
    }

    /**
     * FavoriteEvent is its only subclass, so the when in hasSectionsMissingRootTopic needs no else
     * branch.
     */
    sealed class UserFavoritesCacheEvent {
        class FavoriteEvent(val favoritesAndOptOuts: FavoritesAndOptOuts) : UserFavoritesCacheEvent()
    }

    private fun fetchFavoritesInBackground(it: UserFavoritesCacheEvent) {
        // The result is discarded, and any error ends in ObserverAdapter.
        FlipboardManager.instance.flapClient.favoritesObservable().subscribeOnIo().subscribe(ObserverAdapter())
    }

    /**
     * True when at least one user favorite is a board whose meta has no rootTopic; opt-outs are
     * not checked.
     */
    private fun FavoritesManager.hasSectionsMissingRootTopic(it: UserFavoritesCacheEvent) = when (it) {
        is UserFavoritesCacheEvent.FavoriteEvent -> it.favoritesAndOptOuts.userFavorites.any { with(it) { isBoard && meta.rootTopic == null } }
    }
}

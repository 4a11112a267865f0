package flipboard.service

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonConverter
import flipboard.json.fromJson
import flipboard.json.toJson
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.toolbox.usage.UsageEvent
import helpers.ResultObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import reporting.logException
import toolbox.EventBus
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import flipboard.model.UserState as ServerUserState

/** The same user under the name newer code uses. */
typealias User2 = User

/**
 * The signed-in (or anonymous, uid "0") user: the sections they follow, their service accounts
 * and magazines, the items they hid, and the sync of that state with the server. Sections and
 * accounts are kept in the users database under the user's uid.
 */
class User(@JvmField val uid: String) {

    val userid: String
        get() = uid

    val userId: String
        get() = uid

    private val sectionList = CopyOnWriteArrayList<Section>()
    private val magazineList = CopyOnWriteArrayList<Magazine>()
    private val observers = CopyOnWriteArrayList<ResultObserver<User, Message, Any>>()
    private val hiddenItemIds = HashSet<String>()
    private val mutedAuthors = HashSet<String>()
    /** The site of each muted author, when the author was muted from one of their items. */
    private val mutedAuthorDomains = HashMap<String, String>()
    private val syncInProgress = AtomicBoolean(false)

    /** Service accounts by service name ("flipboard", "twitter", ...). */
    val accounts: MutableMap<String, Account> = LinkedHashMap()

    /** Item events of this user (flagged items...). */
    val eventStream: EventBus<UserEvent> = EventBus()

    /** Items removed from the user's magazines. */
    val itemEventStream: EventBus<RemoveEvent> = EventBus()

    val hiddenItemEvents: EventBus<HiddenItemsEvent> = EventBus()

    val sourceMutedEvents: EventBus<SourceMutedEvent> = EventBus()

    /** Set when the sections or settings changed and the server does not have them yet. */
    var needsSync: Boolean = false
        private set

    /** The push notification switches, kept in the user's settings file for the next start. */
    private var notificationSettings: MutableMap<String, Boolean>? =
        JsonConverter.fromJson(SharedPrefs.userPrefs().getString(PREF_NOTIFICATION_SETTINGS, null), object : TypeToken<HashMap<String, Boolean>>() {}.type)

    /** Whether the user's profile is hidden from others; kept in step with the server. */
    var privateProfile: Boolean = false

    val isPrivate: Boolean
        get() = privateProfile

    /** The board the user is working on; replaced when a board is created or opened. */
    var boardSession: BoardSession? = null

    /** When this user's session expires, in epoch milliseconds; null when it does not expire. */
    private var expiration: Long? = null

    fun isExpiredAt(timeMillis: Long): Boolean = expiration?.let { timeMillis >= it } ?: false

    fun setExpiration(timeMillis: Long?) {
        expiration = timeMillis
    }

    /** Set once the user's stored sections, accounts and magazines have been read. */
    @Volatile
    private var loaded = false

    init {
        if (uid != "0") {
            loadLocalData()
        }
        loaded = true
    }

    fun isLoaded(): Boolean = loaded

    // ---------------------------------------------------------------- identity

    fun isAnonymous(): Boolean = uid == "0"

    /** True once the user signed in to a flipboard account. */
    val isLoggedIn: Boolean
        get() = !isAnonymous()

    /** True when the user came to the app from the briefing panel. */
    val isBriefingUser: Boolean
        get() = FlipboardManager.instance.prefs.getBoolean("from_briefing", false)

    /** True when the user gets the video tab (FlipTV) on the home screen. */
    val isFlipTvUser: Boolean
        get() = app.experiments2.FtvHomeExperiment.shouldShowFtvHomeTab()

    /** True when the user has an account for [service]. */
    fun isLoggedIn(service: String?): Boolean = service != null && getAccount(service) != null

    val isGuest: Boolean
        get() = isAnonymous()

    /** Anonymous users can read but not change anything that is kept on the server. */
    fun isReadOnly(): Boolean = isAnonymous()

    /** Anonymous users get a limited app: no following, no magazines. */
    fun isLimited(): Boolean = isAnonymous()

    val isPremium: Boolean
        get() = getAccount("flipboard")?.isSubscriber == true

    val primaryAccount: Account?
        get() = getAccount("flipboard")

    val displayName: String?
        get() = primaryAccount?.name

    // ---------------------------------------------------------------- accounts

    fun getAccount(): Account? = getAccount("flipboard")

    fun getAccountByService(service: String?): Account? = getAccount(service)

    fun getAccount(service: String?): Account? = if (service == null) null else synchronized(accounts) { accounts[service] }

    fun addAccount(account: Account) {
        synchronized(accounts) { accounts[account.service] = account }
        account.save()
    }

    fun removeAccount(account: Account) {
        removeAccounts(listOf(account))
    }

    /** Drops the accounts here and their rows in the accounts table; posts AccountRemoved. */
    fun removeAccounts(toRemove: List<Account>) {
        for (account in toRemove) {
            synchronized(accounts) { accounts.remove(account.service) }
            account.delete()
            eventBus.post(AccountRemoved(this, account))
        }
    }

    /** Forgets the sections that belong to [service]; they need its account to load. */
    fun removeService(service: String) {
        val removed = sectionList.filter { it.service == service && service != "flipboard" }
        if (removed.isNotEmpty()) {
            sectionList.removeAll(removed.toSet())
            removed.forEach { deleteSectionRow(it) }
            saveSections()
            eventBus.post(SectionsChanged(this))
        }
    }

    /** Replaces the accounts with the services the server reported for this user. */
    fun setMyServices(services: List<UserService>?) {
        if (services == null) return
        val reported = services.mapNotNull { it.service }.toSet()
        val stale = synchronized(accounts) { accounts.values.filter { it.service !in reported } }
        removeAccounts(stale)
        for (userService in services) {
            val service = userService.service ?: continue
            val existing = getAccount(service)
            if (existing != null) {
                existing.setUserService(userService)
                existing.save()
            } else {
                addAccount(Account(this, userService))
            }
        }
    }

    // ---------------------------------------------------------------- sections

    val sections: List<Section>
        get() = sectionList

    /** The user's notifications, fetched like any feed; one instance for the whole session. */
    val notificationsSection: Section by lazy {
        Section(NOTIFICATIONS_REMOTE_ID, null, "flipboard", null, null, false)
    }

    /** The items the user liked, as a feed; one instance for the whole session. */
    val likesSection: Section by lazy {
        Section(LIKES_REMOTE_ID, null, "flipboard", null, "likes", false)
    }

    /** The cover stories section, when the user follows it. */
    val coverStories: Section?
        get() = sectionList.firstOrNull { it.isCoverStories }

    fun containsSection(section: Section): Boolean = findSectionById(section.remoteId) != null

    /** True when [section] is among the sections the user follows. */
    fun isFollowing(section: Section): Boolean = containsSection(section)

    fun findSectionById(remoteId: String?): Section? =
        if (remoteId == null) null else sectionList.firstOrNull { Section.matches(it.remoteId, remoteId) }

    fun findSection(remoteId: String?): Section? = findSectionById(remoteId)

    fun getSection(remoteId: String?): Section? = findSectionById(remoteId)

    /** The user's section for [remoteId], or a new section for it that the user does not follow. */
    fun getSectionById(remoteId: String): Section = findSectionById(remoteId) ?: Section(remoteId, null, null, null, null, false)

    fun getSectionById(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = findSectionById(remoteId) ?: Section(remoteId, title, service, imageUrl, feedType, isPrivate)

    fun getSection(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = getSectionById(remoteId, feedType, title, service, imageUrl, isPrivate)

    fun findOrCreateSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        getSectionById(remoteId, feedType, title, service, imageUrl, isPrivate)

    fun getSectionByLink(link: FeedSectionLink): Section = findSectionById(link.remoteid) ?: Section(link)

    fun getSectionByLink(link: flipboard.model.ValidSectionLink): Section =
        getSectionById(link.remoteId, link.feedType, link.title, link.service, link.image?.largestAvailableUrl, link.isPrivate)

    /** Adds [section] at the end of the list; returns the user's instance for its remote id. */
    fun addSection(section: Section): Section = addSection(section, null)

    fun addSection(section: Section, usageFrom: String?): Section =
        addSectionAtPosition(section, -1, false, true, usageFrom, null, null)

    /**
     * Follows [section] at [position] (-1: last, -2: after the cover stories section). An already
     * followed section is returned as it is. With [saveNow] the list is stored and synced at once.
     */
    fun addSectionAtPosition(
        section: Section,
        position: Int,
        showToast: Boolean,
        saveNow: Boolean,
        navFrom: String?,
        adMetric: String?,
        ad: Ad?
    ): Section {
        findSectionById(section.remoteId)?.let { return it }
        val index = when {
            position == -2 -> (sectionList.indexOfFirst { it.isCoverStories } + 1).coerceAtLeast(0)
            position < 0 || position > sectionList.size -> sectionList.size
            else -> position
        }
        sectionList.add(index, section)
        renumberSections()
        if (adMetric != null) {
            trackAdMetric(adMetric)
        }
        UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        needsSync = true
        if (saveNow) {
            saveSections()
            sync()
        }
        eventBus.post(FollowingChanged(this, section))
        return section
    }

    @JvmOverloads
    fun followSection(
        section: Section,
        showToast: Boolean,
        saveNow: Boolean,
        navFrom: String?,
        adMetric: String?,
        ad: Ad?,
        feedId: String? = null,
        onFollowed: ((Section) -> Unit)? = null
    ): Section {
        val followed = addSectionAtPosition(section, -1, showToast, saveNow, navFrom ?: feedId, adMetric, ad)
        onFollowed?.invoke(followed)
        return followed
    }

    fun followSection(section: Section, showToast: Boolean, navFrom: String?, adMetric: String?, ad: Ad?): Section =
        followSection(section, showToast, true, navFrom, adMetric, ad)

    /** Stops following [section]; the list is stored and synced. */
    fun unfollowSection(section: Section, showToast: Boolean, navFrom: String?, adMetric: String?, ad: Ad?) {
        removeSection(section, true, navFrom)
        if (adMetric != null) {
            trackAdMetric(adMetric)
        }
    }

    /** Logs a tap on the unfollow control of [section]; the unfollow itself waits for confirmation. */
    fun onUnfollowTapped(section: Section) {
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
    }

    @JvmOverloads
    fun removeSection(section: Section, saveNow: Boolean = true, navFrom: String? = null): Boolean {
        val existing = findSectionById(section.remoteId) ?: return false
        sectionList.remove(existing)
        renumberSections()
        UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        deleteSectionRow(existing)
        needsSync = true
        if (saveNow) {
            sync()
        }
        if (existing.isBoard) {
            eventBus.post(BoardRemoved(this, existing.remoteId))
        } else if (existing.isMagazine) {
            eventBus.post(MagazineRemoved(this, existing.remoteId))
        }
        eventBus.post(FollowingChanged(this, existing))
        return true
    }

    /** Reports a follow or unfollow of a promoted section to the ad server. */
    private fun trackAdMetric(metric: String) {
        AdRequests.trackAdMetric(metric, 0L, System.currentTimeMillis(), null, null, null, FlipboardManager.instance.isBoxer)
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { error -> logException(error) })
    }

    /** Drops every section; used when the user is reset to anonymous. */
    fun resetSections() {
        sectionList.clear()
        needsSync = false
    }

    private fun renumberSections() {
        for ((index, section) in sectionList.withIndex()) {
            section.position = index
        }
    }

    /** Writes every section row of this user. */
    fun saveSections() {
        if (isAnonymous()) return
        for (section in sectionList) {
            section.persist()
        }
    }

    /** Stores and syncs the sections when something changed since the last save. */
    fun saveIfModified(syncNow: Boolean) {
        val modified = needsSync || sectionList.any { it.hasPendingChanges }
        if (!modified) return
        saveSections()
        if (syncNow) {
            sync()
        }
    }

    fun save() {
        saveIfModified(true)
    }

    /**
     * Runs [update] (if any) and, unless it reports no change, marks the user's state changed, so
     * the next save syncs it.
     */
    fun setUpdate(update: (() -> Boolean)?) {
        if (update?.invoke() != false) needsSync = true
    }

    /** A user id the server assigned to this (anonymous) user in a feed's metadata. */
    var userIdOverride: String? = null
        private set

    fun setUserIdOverride(id: String) {
        userIdOverride = id
    }

    val hasUserId: Boolean
        get() = userIdOverride != null

    /** Only signed-in users have a state kept on the server. */
    fun hasLoggedInState(): Boolean = !isAnonymous()

    fun setServices(services: List<UserService>?) {
        setMyServices(services)
    }

    /** A feed reported the server's state revision; a newer one than ours is downloaded. */
    fun setStateRevision(revision: Int) {
        val known = UserState.instance.current?.revision
        if (known == null || known != revision) {
            refreshState()
        }
    }

    /** Tells listeners that the user's sections were refreshed. */
    fun notifyUserChanged() {
        eventBus.post(SectionsChanged(this))
    }

    // ---------------------------------------------------------------- magazines

    val magazines: List<Magazine>
        get() = magazineList

    fun setMagazines(newMagazines: List<Magazine>?) {
        magazineList.clear()
        if (newMagazines != null) {
            magazineList.addAll(newMagazines)
        }
        saveMagazines()
    }

    fun addMagazine(magazine: Magazine) {
        magazineList.removeAll { it.remoteid == magazine.remoteid }
        magazineList.add(0, magazine)
        saveMagazines()
        eventBus.post(MagazineUserEvent(this, magazine.remoteid ?: ""))
    }

    fun findMagazine(remoteId: String?): Magazine? = if (remoteId == null) null else magazineList.firstOrNull { it.remoteid == remoteId }

    /** The magazine a section links to through its magazineTarget. */
    fun getMagazineByTarget(target: String?): Magazine? =
        if (target == null) null else magazineList.firstOrNull { it.magazineTarget == target || it.remoteid == target }

    /** True when the magazine with [magazineTarget] is among the user's magazines (made or contributed to). */
    fun isMemberOf(magazineTarget: String): Boolean = getMagazineByTarget(magazineTarget) != null

    /** Signed-in users may edit the sections they made or contribute to. */
    fun isSectionEditable(section: Section): Boolean = !isAnonymous() && section.isManagedBy(this)

    /** Fetches the magazines the user made and those they contribute to, and replaces the list. */
    fun refreshMagazines() {
        if (isAnonymous()) return
        val client = FlipboardManager.instance.flapClient.client
        Observable.zip(client.getUserMagazines(uid), client.getContributorMagazines(uid)) { made, contributed ->
            made.magazines.orEmpty() + contributed.magazines.orEmpty()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ magazines ->
                setMagazines(magazines)
            }, { error -> logException(error) })
    }

    private fun saveMagazines() {
        if (isAnonymous()) return
        val rows = ArrayList(magazineList)
        FlipboardManager.instance.runDatabaseTransaction("magazines", object : DatabaseHandler() {
            override fun handle() {
                delete("uid = ? AND contributor = ?", arrayOf(uid, "0"))
                for (magazine in rows) {
                    insert(ContentValues().apply {
                        put("uid", uid)
                        put("contributor", 0)
                        put("descriptor", toJson(magazine).toByteArray())
                    })
                }
            }
        })
    }

    // ---------------------------------------------------------------- hidden items and muting

    private val flaggedItemIds = HashSet<String>()

    /** Remembers that the user flagged [item] and tells the item's listeners. */
    fun addFlaggedItem(item: FeedItem) {
        val id = item.id ?: return
        synchronized(flaggedItemIds) { flaggedItemIds.add(id) }
        eventStream.post(UserEvent(EventType.FLAGGED_ITEM, item))
    }

    /** Whether the user flagged [item], or with [includeChildren] one of the items inside it. */
    fun isFlagged(item: FeedItem, includeChildren: Boolean): Boolean {
        val flagged = synchronized(flaggedItemIds) { item.id != null && flaggedItemIds.contains(item.id) }
        if (flagged || !includeChildren) return flagged
        return item.items?.any { isFlagged(it, false) } == true
    }

    fun isItemHidden(item: FeedItem): Boolean = item.id != null && synchronized(hiddenItemIds) { hiddenItemIds.contains(item.id) }

    /** Items the user hid, and items by authors the user muted, are not shown. */
    fun shouldHideItem(item: FeedItem): Boolean {
        if (isItemHidden(item)) return true
        val author = item.authorUsername ?: return false
        return synchronized(mutedAuthors) { mutedAuthors.contains(author) }
    }

    fun hideFeedItem(item: FeedItem) {
        val id = item.id ?: return
        synchronized(hiddenItemIds) { hiddenItemIds.add(id) }
        hiddenItemEvents.post(ItemHidden(item))
        eventBus.post(ItemHiddenEvent(this, item))
    }

    fun clearHiddenItems() {
        synchronized(hiddenItemIds) { hiddenItemIds.clear() }
        hiddenItemEvents.post(HiddenItemsCleared())
    }

    fun getMutedAuthors(): List<String> = synchronized(mutedAuthors) { mutedAuthors.sorted() }

    /** Mutes the profile the link leads to: its author's items are hidden from then on. */
    fun removeSectionLink(link: flipboard.model.FeedSectionLink) {
        (link.username ?: link.authorUsername)?.let { muteAuthors(listOf(it), true) }
    }

    /** Mutes these authors, kept by username as [shouldHideItem] matches them. */
    fun muteAuthors(authors: List<flipboard.model.UserState.TargetAuthor>) {
        muteAuthors(authors.mapNotNull { it.authorUsername }, true)
    }

    /**
     * Mutes or unmutes these authors. [sourceDomain] is the site of the item they were muted from,
     * if any; it is remembered so that unmuting them later names that site too.
     */
    @JvmOverloads
    fun muteAuthors(authors: List<String>, mute: Boolean, sourceDomain: String? = null) {
        val sources = synchronized(mutedAuthors) {
            if (mute) {
                mutedAuthors.addAll(authors)
                if (sourceDomain != null) authors.forEach { mutedAuthorDomains[it] = sourceDomain }
            } else {
                mutedAuthors.removeAll(authors.toSet())
            }
            authors.map { MutedSource(it, if (mute) sourceDomain ?: mutedAuthorDomains[it] else mutedAuthorDomains.remove(it)) }
        }
        needsSync = true
        val action = if (mute) SourceMutedAction.MUTED_SOURCE else SourceMutedAction.UNMUTED_SOURCE
        sources.forEach { sourceMutedEvents.post(SourceMutedEvent(it, action)) }
    }

    /** Sets or clears the forced reload from the start on every section the user follows. */
    fun setForceRefresh(forceRefresh: Boolean) {
        sectionList.forEach { it.forceRefresh = forceRefresh }
    }

    /** Links to the user's pages on the partner's site, as the server lists them for the user's account there. */
    fun getWebLinks(partnerId: String?): List<flipboard.model.WebLink> =
        getAccount(partnerId)?.getUserService()?.webLinks ?: emptyList()

    // ---------------------------------------------------------------- push settings

    fun getNotificationSettings(): MutableMap<String, Boolean>? = notificationSettings

    fun setNotificationSettings(settings: MutableMap<String, Boolean>) {
        notificationSettings = settings
        SharedPrefs.userPrefs().edit().putString(PREF_NOTIFICATION_SETTINGS, toJson(settings)).apply()
        needsSync = true
        sync()
    }

    // ---------------------------------------------------------------- paywall and likes

    /**
     * How the user stands with a partner's paywall: "no_account" without an account for it,
     * else "subscriber" or "not_subscriber".
     */
    fun getPartnerPaywallStatus(service: String?): String {
        val account = getAccount(service)
        return when {
            account == null -> "no_account"
            account.isSubscriber -> "subscriber"
            else -> "not_subscriber"
        }
    }

    /** "full" for a subscriber of the partner, else "limited". */
    fun getPartnerPaywallAccessLevel(service: String?): String =
        if (getAccount(service)?.isSubscriber == true) "full" else "limited"

    fun paywallStatus(partnerId: String?): String = getPartnerPaywallStatus(partnerId)

    fun paywallAccessLevel(partnerId: String?): String = getPartnerPaywallAccessLevel(partnerId)

    /** Whether a like or unlike of this user has gone through, kept in the user's preferences. */
    fun setHasLikedItem(hasLiked: Boolean) {
        SharedPrefs.userPrefs().edit().putBoolean(PREF_HAS_LIKED_ITEM, hasLiked).apply()
    }

    /** Whether this user has flipped an item into a magazine, kept in the user's preferences. */
    fun setHasFlippedItem(hasFlipped: Boolean) {
        SharedPrefs.userPrefs().edit().putBoolean(PREF_HAS_FLIPPED_ITEM, hasFlipped).apply()
    }

    /** This user's answer to the rate-the-app prompt ("yes", "no" or "later"), kept in the user's preferences. */
    fun setRateState(rateState: String) {
        SharedPrefs.userPrefs().edit().putString(PREF_RATE_STATE, rateState).apply()
    }

    /** Counts the user's likes: one up for a like, one down (not below 0) for an unlike. */
    fun updateLikeCount(liked: Boolean) {
        val prefs = SharedPrefs.userPrefs()
        val count = prefs.getInt(PREF_LIKE_COUNT, 0)
        prefs.edit().putInt(PREF_LIKE_COUNT, if (liked) count + 1 else maxOf(0, count - 1)).apply()
    }

    // ---------------------------------------------------------------- sync

    /**
     * State made before the user had an account (Boxer), uploaded with syncToServerEvents once the
     * account exists.
     */
    var pendingState: ServerUserState? = null

    /** Runs [block] ahead of the next sync; a true result marks the state for upload. */
    fun runBeforeSync(block: () -> Boolean) {
        if (block()) needsSync = true
    }

    /** Uploads [state] and takes the server's answer as the current state. */
    fun syncToServerEvents(state: ServerUserState): io.reactivex.rxjava3.core.Observable<ServerUserState> =
        FlipboardManager.instance.flapClient.putUserState(state).doOnNext { saved ->
            UserState.instance.current = saved
            needsSync = false
        }

    /** The state last downloaded from the server for this user. */
    val userState: ServerUserState?
        get() = UserState.instance.current

    fun isSyncInProgress(): Boolean = syncInProgress.get()

    fun hasPendingSync(): Boolean = needsSync

    fun addObserver(observer: ResultObserver<User, Message, Any>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: ResultObserver<User, Message, Any>) {
        observers.remove(observer)
    }

    private fun notifyObservers(message: Message, data: Any?) {
        for (observer in observers) {
            observer.onResult(this, message, data)
        }
    }

    /** Downloads the user's state; [onResult] hears SYNC_SUCCEEDED or SYNC_FAILED once. */
    fun startSync(onResult: (User, Message, Any?) -> Unit) {
        addObserver(object : ResultObserver<User, Message, Any> {
            override fun onResult(sender: User?, message: Message?, data: Any?) {
                if (message == Message.SYNC_SUCCEEDED || message == Message.SYNC_FAILED) {
                    removeObserver(this)
                    onResult(this@User, message, data)
                }
            }
        })
        refreshState()
    }

    fun resetSyncState() {
        UserState.instance.clear()
        needsSync = false
    }

    /**
     * Fetches the user's state from the server and takes its table of contents as the section
     * list. Anonymous users keep their local sections. Observers hear SYNC_STARTED, then
     * SYNC_SUCCEEDED or SYNC_FAILED.
     */
    fun refreshState() {
        if (isAnonymous()) {
            notifyObservers(Message.SYNC_SUCCEEDED, null)
            return
        }
        if (!syncInProgress.compareAndSet(false, true)) return
        notifyObservers(Message.SYNC_STARTED, null)
        FlipboardManager.instance.flapClient.client.getUserState(null)
            .subscribeOn(Schedulers.io())
            .subscribe({ state ->
                UserState.instance.current = state
                val tocSections = state.state?.data?.tocSections
                if (tocSections != null && !needsSync) {
                    applyTocSections(tocSections)
                }
                syncInProgress.set(false)
                notifyObservers(Message.SYNC_SUCCEEDED, state)
            }, { error ->
                syncInProgress.set(false)
                logException(error)
                notifyObservers(Message.SYNC_FAILED, error)
            })
    }

    /** Uploads the section list with the last downloaded state; does nothing while anonymous. */
    fun sync() {
        if (isAnonymous() || !needsSync) return
        val state = UserState.instance.current ?: run {
            refreshState()
            return
        }
        state.state?.data?.tocSections = sectionList.map { it.tocSection }
        syncInProgress.set(true)
        FlipboardManager.instance.flapClient.putUserState(state)
            .subscribe({ saved ->
                UserState.instance.current = saved
                needsSync = false
                syncInProgress.set(false)
                notifyObservers(Message.SYNC_SUCCEEDED, saved)
            }, { error ->
                syncInProgress.set(false)
                logException(error)
                notifyObservers(Message.SYNC_FAILED, error)
            })
    }

    private fun applyTocSections(tocSections: List<TocSection>) {
        val newList = tocSections.map { toc ->
            findSectionById(toc.remoteid)?.also { it.updateDescriptor(toc) } ?: Section(toc)
        }
        val removed = sectionList.filter { old -> newList.none { it === old } }
        sectionList.clear()
        sectionList.addAll(newList)
        renumberSections()
        removed.forEach { deleteSectionRow(it) }
        saveSections()
        eventBus.post(SectionsChanged(this))
    }

    /** Gets a user that just became current ready: its state and magazines come from the server. */
    fun initialize() {
        refreshState()
        refreshMagazines()
    }

    /** The content guide now serves another edition, so every section reloads from the start. */
    fun onContentGuideEditionChanged() {
        sectionList.forEach { it.forceRefresh = true }
    }

    /** Downloads the user's state and magazines again. */
    fun refreshUser() {
        refreshState()
        refreshMagazines()
    }

    fun onAppForeground() {
        if (needsSync) sync() else refreshState()
    }

    fun onNetworkAvailable() {
        if (needsSync) sync()
    }

    // ---------------------------------------------------------------- local data

    /** Reads this user's sections and accounts from the users database. */
    private fun loadLocalData() {
        FlipboardManager.instance.runDatabaseTransaction("sections", true, object : DatabaseHandler() {
            override fun handle() {
                query(arrayOf("id", "descriptor", "metaData", "items", "tocItem", "pos"), "uid = ?", arrayOf(uid), "pos").use { cursor ->
                    while (cursor.moveToNext()) {
                        readSection(cursor)?.let { sectionList.add(it) }
                    }
                }
            }
        })
        FlipboardManager.instance.runDatabaseTransaction("accounts", true, object : DatabaseHandler() {
            override fun handle() {
                query(arrayOf("id", "service", "descriptor"), "uid = ?", arrayOf(uid), null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val blob = cursor.getBlob(2) ?: continue
                        val userService = fromJson(String(blob), UserService::class.java) ?: continue
                        val account = Account(this@User, userService)
                        account.rowId = cursor.getLong(0)
                        synchronized(accounts) { accounts[account.service] = account }
                    }
                }
            }
        })
        FlipboardManager.instance.runDatabaseTransaction("magazines", true, object : DatabaseHandler() {
            override fun handle() {
                query(arrayOf("descriptor"), "uid = ? AND contributor = ?", arrayOf(uid, "0"), "id").use { cursor ->
                    while (cursor.moveToNext()) {
                        val blob = cursor.getBlob(0) ?: continue
                        fromJson(String(blob), Magazine::class.java)?.let { magazineList.add(it) }
                    }
                }
            }
        })
    }

    private fun readSection(cursor: Cursor): Section? {
        val descriptor = cursor.getBlob(1) ?: return null
        val toc = fromJson(String(descriptor), TocSection::class.java) ?: return null
        val section = Section(toc)
        section.id = cursor.getLong(0)
        section.position = cursor.getInt(5)
        cursor.getBlob(2)?.let { meta -> section.restoreMeta(String(meta)) }
        cursor.getBlob(3)?.let { items ->
            fromJson(String(items), Array<FeedItem>::class.java)?.let { section.setItems(it.toList()) }
        }
        cursor.getBlob(4)?.let { tocItem -> fromJson(String(tocItem), FeedItem::class.java)?.let { section.setTocItem(it) } }
        return section
    }

    private fun deleteSectionRow(section: Section) {
        if (section.id <= 0L) return
        val rowId = section.id
        FlipboardManager.instance.runDatabaseTransaction("sections", object : DatabaseHandler() {
            override fun handle() {
                delete("id = ?", arrayOf(rowId.toString()))
            }
        })
        section.id = 0L
    }

    /** Deletes every row of this user from the users database. */
    fun deleteLocalData() {
        FlipboardManager.instance.deleteUserData(this)
    }

    override fun toString(): String = "User[$uid]"

    // ---------------------------------------------------------------- nested types

    /** Sync steps told to observers added with [addObserver]. */
    enum class Message {
        SYNC_STARTED,
        SYNC_SUCCEEDED,
        SYNC_FAILED
    }

    enum class EventType {
        FLAGGED_ITEM
    }

    class UserEvent(val type: EventType, val item: FeedItem?)

    /** An item removed from one of the user's magazines; [messageResId] names the toast. */
    class RemoveEvent(val item: FeedItem, val messageResId: Int)

    /** [messageResId] is the text shown in place of the items that stay hidden. */
    sealed class HiddenItemsEvent(val messageResId: Int)
    class ItemHidden(val item: FeedItem) : HiddenItemsEvent(res.R.string.item_hidden_message)
    class HiddenItemsCleared : HiddenItemsEvent(res.R.string.item_muted_message)

    class ItemHiddenEvent(user: User, val item: FeedItem) : ServiceEvent(user)

    enum class SourceMutedAction {
        MUTED_SOURCE,
        UNMUTED_SOURCE
    }

    /** A muted author, and the site of their items when it is known. */
    class MutedSource(val authorUsername: String, val sourceDomain: String?)

    class SourceMutedEvent(val source: MutedSource, val action: SourceMutedAction)

    companion object {
        private const val NOTIFICATIONS_REMOTE_ID = "auth/flipboard/notifications"
        private const val LIKES_REMOTE_ID = "auth/flipboard/likes"
        private const val PREF_HAS_LIKED_ITEM = "has_liked_item"
        private const val PREF_HAS_FLIPPED_ITEM = "has_flipped_item"
        private const val PREF_LIKE_COUNT = "like_count"
        private const val PREF_RATE_STATE = "rate_state"
        private const val PREF_NOTIFICATION_SETTINGS = "notification_settings"

        /** Events about users, their sections and accounts. */
        @JvmField
        val eventBus: EventBus<ServiceEvent> = EventBus()

        @JvmStatic
        val events: EventBus<ServiceEvent>
            get() = eventBus

        @JvmStatic
        fun post(event: ServiceEvent) {
            eventBus.post(event)
        }

        /** The current user. */
        @JvmStatic
        val instance: User
            get() = FlipboardManager.instance.user
    }
}

/*
 * Builds a sheet dialog that sums up one section and lists related sections, picking its header
 * text, avatar and list rows by the kind of section: board, magazine, topic, Flipboard profile or
 * anything else. The constructor fills the header at once and starts asynchronous loads. Their
 * results replace the adapter's rows or the header description on the main thread, and show() only
 * puts the views into the dialog and logs a usage event. A ViewFlipper works as a stack: the
 * content guide is its first child, pushView adds picker screens above it, and resetFlipper pops
 * back to it. Board edits go through the companion's updateBoard, which reports by toast and usage
 * event and hands the new board back so the source list can be rebuilt.
 */
package flipboard.gui.section

import ads.sendContributorInvitation
import ads.showEditSectionIfOwner
import ads.showSectionActionSheet
import ads.submitEditEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import feed.prependHashtag
import flipboard.activities.FlipboardActivity
import flipboard.gui.FastSwitcherDialog
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.search.SectionSearchDialog
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentUtil
import picker.SourcePicker
import res.AnimRes
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import rx.EmptyObserver
import toc.SectionActions
import usage.UsageEventFactory
import util.StringFormatter
import util.TextUtil
import util.observeOnComputation
import util.observeOnMain
import util.subscribeOnIo

/**
 * Building an instance already fills the header and starts every load, but nothing is on screen
 * until show() is called. contributorSection, when given, replaces section as the subject.
 * contributorRequestUsers is only read in the topic branch, and only when contributorSection is
 * also given. navFrom only reaches board updates; all other navigation passes the fixed
 * "fast_section_switcher" tag.
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    contributorSection: Section? = null,
    contributorRequestUsers: List<ValidSectionLink>? = null,
    private val onSectionClick: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Screen stack of the dialog: child 0 is the content guide, and any later children are picker
     * views added by pushView and removed again by resetFlipper.
     */
    private val viewFlipper = ViewFlipper(activity)
    /**
     * Inflating with the flipper as root attaches the layout as the flipper's first child, and
     * inflate then returns the root itself, so the two lookups below search the whole flipper.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(LayoutRes.section_content_guide, viewFlipper)
    private val headerView: SectionContentGuideHeaderView = contentView.findViewById(IdRes.section_content_guide_header)
    private val contentRecyclerView: RecyclerView = contentView.findViewById(IdRes.section_content_guide_content)
    /**
     * Shared by every click handler below, which dismiss it after acting, and sized by pushView
     * through its behavior.
     */
    private val dialog = FastSwitcherDialog(activity)
    /**
     * One adapter for every kind of section; each load replaces its whole item list and then calls
     * notifyDataSetChanged, so whichever load finishes last decides what is shown.
     */
    private val contentAdapter = SectionAdapter()
    /**
     * The contributor section, when present, is the subject of the header, the options menu, the
     * usage event and all loads.
     */
    private val mainSection = contributorSection ?: section

    init {
        contentRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentRecyclerView.adapter = contentAdapter
        // Topic titles get a hashtag prefix; a null title stays null, because the let is skipped.
        headerView.setTitle(if (mainSection.isTopic) mainSection.title?.let { prependHashtag(it) } else mainSection.title)

        // True only when the current user holds a magazine for this section's magazine target and
        // is that magazine's author; any non-magazine section is false.
        val isSelfMagazine = if (mainSection.isMagazine) {
            val currentUser = FlipboardManager.instance.currentUser
            val magazine = currentUser.getMagazineByTarget(mainSection.meta.magazineTarget)
            magazine != null && currentUser.uid == magazine.author.userid
        } else false
        // Following or unfollowing from the header closes the whole dialog.
        headerView.bindFollowButton(mainSection) {
            dialog.dismiss()
        }
        // A dynamic feed never shows the options button. Otherwise it shows when any one of the
        // three holds; for example, a favorited section that is neither sidebar-visible nor the
        // user's own magazine gets no button.
        headerView.setOptionsButtonVisibility(
            !mainSection.meta.dynamicFeed &&
                    (mainSection.isSidebarVisible || isSelfMagazine || !FavoritesManager.containsSection(mainSection))
        )
        // A fresh popup is built on every tap, anchored to the tapped view, so the menu always
        // reflects the section's current follow and ownership state.
        headerView.onOptionsClick = {
            val popup = PopupMenuWrapper(activity, it)
            if ((!FlipboardManager.instance.currentUser.isReadOnly() && mainSection.isTopic && mainSection.isFollowing)
                || mainSection.isBoard
            ) {
                // Followed topics for users who are not read-only, and all boards, get the full
                // action sheet; each action closes the dialog when it runs.
                popup.showSectionActionSheet(
                    activity,
                    mainSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) { dialog.dismiss() }

            } else if (mainSection.isMagazine) {
                // Magazines that fail the first test only get the edit entry, and only if the user
                // owns the magazine.
                popup.showEditSectionIfOwner(
                    activity,
                    mainSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) { dialog.dismiss() }
            }
            SectionActions.addSectionActions(popup, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false) {
                // The common section actions are added for every section type after the
                // type-specific entries, so they appear below them.
                dialog.dismiss()
            }
            popup.show()
        }
        val currentUser = FlipboardManager.instance.currentUser
        // The account may be absent, so the image URL and the byline name below can be null.
        val account = currentUser.getAccount("flipboard")
        // Branches are tried top to bottom and only the first match runs, so a section that is
        // both a board with no root topic and a board takes the first branch; moving isBoard above
        // it would make that branch unreachable.
        when {
            mainSection.isBoardWithNoRootTopic -> {
                // The board is the user's own, so the header shows the user's account picture and
                // name.
                headerView.setAvatarUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.imageUrl,
                    StringFormatter.format(activity.getString(StringRes.byline_format), account?.name)
                )
                // The board info fills the header description and the editable list of sources
                // through onBoardsLoaded.
                FlipboardManager.instance.flapClient.fetchBoardInfo(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(this::onBoardsLoaded)
                    .subscribe(EmptyObserver())
            }
            mainSection.isBoard -> {
                // Two independent requests run here: board info only sets the description, and the
                // content guide only fills the list, so their order of arrival does not matter.
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                FlipboardManager.instance.flapClient.fetchBoardInfo(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(this::onBoardTopicsLoaded)
                    .subscribe(EmptyObserver())

                // Rows are built off the main thread, and the adapter is only touched after
                // observeOnMain.
                FlipboardManager.instance.flapClient.client.getContentGuide(mainSection.tocRemoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map(this::buildContentGuideItems)
                    .observeOnMain()
                    .doOnNext(this::refreshAdapterContentGuide)
                    .subscribe(EmptyObserver())

            }
            mainSection.isMagazine -> {
                // The owner sees their own account in the byline; other readers see the magazine
                // author's profile image and name.
                if (mainSection.isOwnedBy(currentUser)) {

                    headerView.setAvatarUrl(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        account?.imageUrl,
                        StringFormatter.format(activity.getString(StringRes.byline_format), account?.name)
                    )
                } else {
                    headerView.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        mainSection.meta.profileSectionLink?.image,
                        StringFormatter.format(activity.getString(StringRes.byline_format), mainSection.authorName)
                    )
                }

                // The plain description is the fallback whenever no follower count can be found.
                val description = mainSection.tocSection.description
                val topStoryId = mainSection.tocItem?.itemActivityId
                if (topStoryId != null) {
                    // The follower count comes from the commentary of the magazine's top story,
                    // picked by the metric of type "follower".
                    FlipboardManager.instance.fetchCommentaryResults(listOf(topStoryId)) { commentaryResult ->
                        val followerMetric = commentaryResult.profileMetrics?.firstOrNull {
                            it.type == "follower"
                        }

                        var newDescription = followerMetric?.let { ItemTextFormatter.getFollowersCountString(activity, it) }
                        // Combines the two texts. No metric gives the plain description, which may
                        // be null. A metric plus a non-blank description gives followers,
                        // separator, description. A metric with a null or blank description gives
                        // the follower text alone.
                        newDescription = when {
                            newDescription == null -> description
                            description?.isNotBlank() == true -> newDescription + activity.getString(StringRes.attribution_inline_activity_separator) + description
                            else -> newDescription
                        }
                        // Posting to the header view runs the update on its UI thread, whichever
                        // thread delivers the commentary result.
                        headerView.post { headerView.setDescription(newDescription) }
                    }
                } else {
                    headerView.setDescription(description)
                }

                // Builds contributor rows, appends the sidebar groups to the same list through
                // loadContributorsSidebar, and only then replaces the adapter, so contributors
                // always come before sidebar groups.
                FlipboardManager.instance.flapClient.client.magazineContributors(mainSection.tocRemoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map(this::buildContributorItems)
                    .flatMap(this::loadContributorsSidebar)
                    .observeOnMain()
                    .doOnNext(this::refreshAdapterContributors)
                    .subscribe(EmptyObserver())
            }
            mainSection.isTopic -> {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                // A metric with no value becomes an empty description instead of leaving the old
                // one.
                mainSection.getMetric("follower")
                    .map {
                        it.value?.let { metric -> ItemTextFormatter.getFollowersCountString(activity, metric) }.orEmpty()
                    }
                    .observeOnMain()
                    .doOnNext(this::setFollowersDescription)
                    .subscribe(EmptyObserver())
                // Only when both contributor arguments were given is the list filled,
                // synchronously, with the requesting users; otherwise a topic leaves the list
                // empty.
                if (contributorSection != null && contributorRequestUsers != null) {
                    // Tapping a user hands the link to onSectionClick, if any, and then closes the
                    // dialog.
                    contentAdapter.items = contributorRequestUsers.map { link ->
                        SectionItemArgs(
                            title = link.title,
                            description = null,
                            service = link.service,
                            validImage = link.image,
                            placeholderResId = DrawableRes.light_gray_box,
                            clipRound = false,
                            openItem = {
                                onSectionClick?.invoke(link)
                                dialog.dismiss()
                            }
                        )
                    }
                    contentAdapter.notifyDataSetChanged()
                }
            }
            mainSection.isFlipboardProfile -> {
                val profileDataSource = mainSection.meta.profileSectionLink
                // Profiles show a large avatar on top and no byline.
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, profileDataSource?.image)
                mainSection.getMetric("follower")
                    .map {
                        val followersText = it.value?.let { metric -> ItemTextFormatter.getFollowersCountString(activity, metric) }
                        // Same combining rule as the magazine branch, except that a missing
                        // profile description counts as empty, so the result is never null.
                        val description = profileDataSource?.description.orEmpty()
                        when {
                            followersText == null -> description
                            description.isNotBlank() -> followersText + activity.getString(StringRes.attribution_inline_activity_separator) + description
                            else -> followersText
                        }

                    }
                    .observeOnMain()
                    .doOnNext(this::setProfileDescription)
                    .subscribe(EmptyObserver())

                // The profile's sidebar groups become the list, built off the main thread.
                mainSection.getSidebarGroups()
                    .observeOnComputation()
                    .map(this::buildSidebarItems)
                    .observeOnMain()
                    .doOnNext(this::refreshAdapterSidebarItems)
                    .subscribe(EmptyObserver())
            }
            else -> {
                // Sections with a profile link show its image and title as a byline; all others
                // hide the avatar.
                val profileLink = mainSection.meta.profileSectionLink
                if (profileLink != null) {
                    headerView.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileLink.image,
                        StringFormatter.format(activity.getString(StringRes.byline_format), profileLink.title)
                    )
                } else {
                    headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                }
                headerView.setDescription(mainSection.tocSection.description)

                // Same sidebar-group list as the profile branch, built through buildSidebarList.
                mainSection.getSidebarGroups()
                    .observeOnComputation()
                    .map(this::buildSidebarList)
                    .observeOnMain()
                    .doOnNext(this::refreshAdapterSidebar)
                    .subscribe(EmptyObserver())
            }
        }
    }

    private fun refreshAdapterSidebar(newItems: List<SectionItemBase>) {
        contentAdapter.items = newItems
        contentAdapter.notifyDataSetChanged()
    }

    /**
     * Fresh list per load, so earlier rows are never kept.
     */
    private fun buildSidebarList(groups: List<SidebarGroup>): List<SectionItemBase> {
        return mutableListOf<SectionItemBase>().apply {
            populateListWithSidebarItems(this, groups)
        }
    }

    /**
     * Used for boards with no root topic: the first board result gives the description, and an
     * empty result gives a null description and an empty list.
     */
    private fun onBoardsLoaded(boardsResponse: BoardsResponse) {
        headerView.setDescription(boardsResponse.results.firstOrNull()?.description)
        loadSubsectionItems(boardsResponse)
    }

    // Describes the board by its first topics, or by its own title when it has neither two nor three
    private fun onBoardTopicsLoaded(boardsResponse: BoardsResponse) {
        // first() needs at least one board result. Topics beyond the third are ignored, so a board
        // with five topics is described by its first three.
        val topics = boardsResponse.results.first().subsections.take(3)
        val description = when (topics.size) {
            2 -> StringFormatter.format(
                activity.resources.getString(StringRes.board_description_two_topics),
                topics[0].title,
                topics[1].title
            )
            3 -> StringFormatter.format(
                activity.resources.getString(StringRes.board_description_three_topics),
                topics[0].title,
                topics[1].title,
                topics[2].title
            )
            else -> StringFormatter.format(activity.resources.getString(StringRes.board_description_default), mainSection.title)
        }
        // The formatted strings may hold HTML markup, which is rendered and then flattened to
        // plain text for the header.
        headerView.setDescription(TextUtil.fromHtml(description).toString())
    }

    private fun buildSidebarItems(groups: List<SidebarGroup>): List<SectionItemBase> {
        return mutableListOf<SectionItemBase>().apply {
            populateListWithSidebarItems(this, groups)
        }
    }

    private fun refreshAdapterSidebarItems(newItems: List<SectionItemBase>) {
        contentAdapter.items = newItems
        contentAdapter.notifyDataSetChanged()
    }

    private fun setProfileDescription(newDescription: String) {
        headerView.setDescription(newDescription)
    }

    private fun setFollowersDescription(it: String) {
        headerView.setDescription(it)
    }

    /**
     * Used inside flatMap in the magazine branch: it waits for the sidebar groups and appends them
     * to the contributor list it was given.
     */
    private fun loadContributorsSidebar(items: MutableList<SectionItemBase>) =
        mainSection.getSidebarGroups()
            .observeOnComputation()
            .map {
                populateSidebarItemsStatic(items, it)
            }

    /**
     * Mutates and returns the same list it receives, so the contributor rows stay in front.
     */
    private fun populateSidebarItemsStatic(itemList: MutableList<SectionItemBase>, sidebarGroups: List<SidebarGroup>): List<SectionItemBase> {
        populateListWithSidebarItems(itemList, sidebarGroups)
        return itemList
    }

    /**
     * Each group that keeps at least one item adds a header row followed by one row per item. For
     * example, a group of three items where one has no remote id gives a header plus two rows, and
     * a group where all three lack ids adds nothing.
     */
    private fun populateListWithSidebarItems(list: MutableList<SectionItemBase>, sidebarGroups: List<SidebarGroup>) {
        for (sidebarGroup in sidebarGroups) {
            // Drops null items as well as items without a remote id, since a row without an id
            // could not open anything.
            val sidebarItems = sidebarGroup.items.filter { it?.remoteid != null }
            if (sidebarItems.isNotEmpty()) {
                // Non-owners of a magazine see the "magazines" group under a formatted title;
                // everyone else sees the group's own title.
                val groupTitle = if (mainSection.isMagazine &&
                    !mainSection.isOwnedBy(FlipboardManager.instance.currentUser) &&
                    sidebarGroup.usageType == "magazines"
                ) {
                    StringFormatter.format(activity.getString(StringRes.magazines_group_title_format), sidebarGroup.title)
                } else {
                    sidebarGroup.title
                }
                list.add(ActionItem(groupTitle))
                // Each row opens its section by id, feed type, title, service and small image,
                // with the fixed navigation tag.
                list.addAll(sidebarItems.map { item ->
                    SectionItemArgs(
                        title = item.title,
                        description = item.description,
                        image = item.image,
                        placeholderResId = DrawableRes.light_gray_box,
                        clipRound = false,
                        openItem = {
                            item.remoteid?.let { sectionId ->
                                SectionNavigator.fromSectionIdAndTitle(
                                    sectionId,
                                    item.feedType,
                                    item.title,
                                    item.service,
                                    item.image?.smallURL
                                ).open(activity, "fast_section_switcher")
                            }
                        }
                    )
                })
            }
        }
    }

    private fun refreshAdapterContributors(contributors: List<SectionItemBase>) {
        contentAdapter.items = contributors
        contentAdapter.notifyDataSetChanged()
    }

    /**
     * Rows in order: a contributors header if there are any contributors, an invite row if the
     * user may invite, then one row per contributor.
     */
    private fun buildContributorItems(response: ContributorsResponse): MutableList<SectionItemBase> {
        return mutableListOf<SectionItemBase>().apply {
            // Owners get an edit link on the header that opens the full contributors list; others
            // get a plain header.
            val isAuthor = mainSection.isOwnedBy(FlipboardManager.instance.currentUser)
            if (response.contributors.isNotEmpty()) {
                if (isAuthor) {
                    val description = activity.getString(StringRes.contributors_header)
                    val subtitle = activity.getString(StringRes.edit_button)
                    add(ActionItem(description, subtitle) {
                        IntentUtil
                            .openContributorsList(activity, mainSection.tocRemoteId, "fast_section_switcher")
                    })
                } else {
                    val description = activity.getString(StringRes.contributors_header)
                    add(ActionItem(description))
                }
            }
            // The owner can always invite. Another user can invite only when the magazine has a
            // target, the user is a member of it, and the magazine allows contributors to invite
            // others.
            val canInviteOtherContributors = isAuthor ||
                    mainSection.meta.magazineTarget.let { magazineTarget ->
                        magazineTarget != null &&
                                FlipboardManager.instance.currentUser.isMemberOf(magazineTarget) &&
                                mainSection.meta.magazineContributorsCanInviteOthers
                    }
            // The invite row is added even when the contributor list is empty, so an owner of a
            // magazine with no contributors still sees it.
            if (canInviteOtherContributors) {
                val title = activity.getString(StringRes.add_contributors_title)
                val subtitle = activity.getString(StringRes.add_contributors_row_description)
                add(
                    SectionAction(title, subtitle, DrawableRes.ic_add_source) {
                        sendContributorInvitation(
                            activity,
                            mainSection,
                            null,
                            "fast_section_switcher"
                        )
                    }
                )
            }
            addAll(response.contributors.map { person ->
                val name = person.authorDisplayName
                // Falls back to the username when no description is set.
                val description = person.authorDescription ?: person.authorUsername
                val image = Image(smallURL = ItemTextFormatter.resolveAuthorImage(person.authorImage, person.service))
                SectionItemArgs(
                    title = name,
                    description = description,
                    image = image,
                    placeholderResId = DrawableRes.avatar_default,
                    clipRound = true,
                    openItem = {
                        val link = if (person.type == "owner") {
                            // The owner opens the magazine's own profile link; other contributors
                            // open their first section link. A tap on a contributor with no link
                            // does nothing.
                            mainSection.meta.profileSectionLink
                        } else {
                            person.sectionLinks.firstOrNull()
                        }
                        if (link != null) {
                            SectionNavigator.fromFeedLink(link).open(activity, "fast_section_switcher")
                        }
                    }
                )
            })
        }
    }

    companion object {
        /**
         * The flag chooses between adding and removing sectionRemoteId. boardVersion is sent along
         * with the change, so callers pass the version of the board response they built their rows
         * from. On success, onSuccess gets the new board response.
         */
        private fun updateBoard(
            activity: FlipboardActivity,
            addToBoard: Boolean,
            sectionRemoteId: String,
            boardSection: Section,
            boardVersion: Int,
            navFrom: String,
            onSuccess: (BoardsResponse) -> Unit
        ) {
            // The progress dialog cannot be cancelled, so the user waits for the request to end;
            // doFinally removes it on success and on error alike.
            activity.createProgressDialog().setMessage(StringRes.updating_board).setCancelable(false).show()
            val observable = if (addToBoard) {
                FlipboardManager.instance.flapClient.client.updateBoardAddSection(boardSection.boardId, sectionRemoteId, boardVersion)
            } else {
                FlipboardManager.instance.flapClient.client.updateBoardRemoveSection(boardSection.boardId, sectionRemoteId, boardVersion)
            }
            observable
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { boardsResponse ->
                    onBoardUpdated(onSuccess, boardSection, navFrom, activity, boardsResponse)
                }
                .doOnError { throwable ->
                    onBoardUpdateFailed(boardSection, navFrom, activity, throwable)
                }
                // hides the progress dialog once the request has ended
                .doFinally {
                    dismissBoardUpdate(activity)
                }
                .subscribe(EmptyObserver())
        }

        private fun onBoardUpdated(onSuccess: (BoardsResponse) -> Unit, boardSection: Section, navFrom: String, activity: FlipboardActivity, boardsResponse: BoardsResponse) {
            // The caller's callback runs before the usage event and the toast, so the list is
            // rebuilt first.
            onSuccess(boardsResponse)
            // The final 1 marks the edit as succeeded; onBoardUpdateFailed sends 0 for the same
            // event.
            submitEditEvent(
                boardSection,
                UsageEvent.EventDataType.edit_sources,
                UsageEvent.MethodEventData.overflow_menu, navFrom, 1
            )
            activity.toaster.showSuccess(activity.getString(StringRes.board_updated))
        }

        private fun onBoardUpdateFailed(boardSection: Section, navFrom: String, activity: FlipboardActivity, throwable: Throwable) {
            submitEditEvent(
                boardSection,
                UsageEvent.EventDataType.edit_sources,
                UsageEvent.MethodEventData.overflow_menu, navFrom, 0
            )
            activity.toaster.showError(activity.getString(StringRes.board_update_failed))
        }

        private fun dismissBoardUpdate(activity: FlipboardActivity) {
            activity.dismissProgressDialog()
        }
    }

    /**
     * Flattens each content-guide group into a header row followed by its section rows, keeping
     * the groups' order.
     */
    private fun buildContentGuideItems(contentGuideResponse: ContentGuideResponse): List<SectionItemBase> {
        return contentGuideResponse.groups.flatMap { group ->
            mutableListOf<SectionItemBase>().apply {
                add(ActionItem(group.title))
                addAll(group.sections.map { item ->
                    val isProfile = item.feedType == "profile"
                    // Profile feeds get a round row with an avatar placeholder; all other feeds
                    // get a square grey placeholder.
                    SectionItemArgs(
                        title = item.title,
                        description = item.description,
                        service = item.service,
                        image = item.image,
                        placeholderResId = if (isProfile) {
                            DrawableRes.avatar_default
                        } else {
                            DrawableRes.light_gray_box
                        },
                        clipRound = isProfile,
                        openItem = {
                            item.remoteid?.toString()?.let { remoteId ->
                                SectionNavigator.fromSectionIdAndTitle(
                                    remoteId,
                                    item.feedType,
                                    item.title,
                                    item.service,
                                    item.image?.smallURL
                                ).open(activity, "fast_section_switcher")
                            }
                        }
                    )
                })
            }
        }
    }

    private fun refreshAdapterContentGuide(newItems: List<SectionItemBase>) {
        contentAdapter.items = newItems
        contentAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds the editable board list from a board response: an add-sources row, then, if the
     * board has topics, a header and one removable row per topic. With no result the list becomes
     * empty.
     */
    private fun loadSubsectionItems(boardsResponse: BoardsResponse) {
        val subsection = boardsResponse.results.firstOrNull()
        val items = mutableListOf<SectionItemBase>().apply {
            if (subsection != null) {
                val topics = subsection.subsections
                // The add-sources row pushes a source picker that opens fully expanded.
                add(SectionAction(
                    activity.getString(StringRes.add_sources_row_title),
                    activity.getString(StringRes.add_sources_row_description),
                    DrawableRes.ic_add_source
                ) {
                    // The first callback adds the first chosen profile and pops back to the list.
                    // The second tells the picker whether a section is already one of the board's
                    // topics. The third pushes a search dialog on top of the picker.
                    SourcePicker(activity,
                        { profilesList ->
                            resetFlipper()
                            // Only the first picked profile is added; subsection.version is the
                            // version this list was built from.
                            updateBoard(
                                activity,
                                true,
                                profilesList.first().remoteId,
                                mainSection,
                                subsection.version,
                                navFrom,
                                ::onSubsectionsLoaded
                            )
                        }, {
                            // Compares tocRemoteId with each topic's remote id, so a section
                            // already on the board is recognised.
                            topics.any { info -> info.remoteid == tocRemoteId }
                        }, {
                            // A section picked in the search also pops the stack back to the list
                            // before the board update starts.
                            val sectionPicker = SectionSearchDialog(
                                activity,
                                null,
                                true
                            ) { pickedSection ->
                                resetFlipper()
                                updateBoard(
                                    activity,
                                    true,
                                    pickedSection.tocRemoteId,
                                    mainSection,
                                    subsection.version,
                                    navFrom,
                                    ::onSubsectionsLoaded
                                )
                            }
                            pushView(sectionPicker.view)
                        }).view.also {
                            pushView(it, true)
                        }
                })
                if (topics.isNotEmpty()) {
                    add(ActionItem(activity.getString(StringRes.board_sources_header)))
                    addAll(topics.map { topic ->
                        val topicIsHosted = topic.feedType == "profile"
                        // The topic is looked up as a Section so its author name and image can be
                        // shown and opened.
                        val topicSection = FlipboardManager.instance.currentUser.getSectionById(
                            topic.remoteid,
                            topic.feedType,
                            topic.title,
                            topic.service,
                            null,
                            false
                        )
                        // The image falls back from the topic image to the table-of-contents
                        // image, then to the item's available image, and can end up null.
                        SectionItemArgs(
                            title = topic.title,
                            description = topicSection.authorName,
                            image = topicSection.meta.topicImage
                                ?: topicSection.tocSection.image?.let { Image(url = it) }
                                ?: topicSection.tocItem?.getAvailableImage(),
                            placeholderResId = if (topicIsHosted) DrawableRes.avatar_default else DrawableRes.light_gray_box,
                            clipRound = topicIsHosted,
                            openItem = {
                                SectionNavigator.fromSection(topicSection).open(activity, "fast_section_switcher")
                            },
                            buttonRightId = DrawableRes.ic_remove_source,
                            buttonRightColorId = ColorRes.remove_button_tint,
                            onButtonRightClick = {
                                updateBoard(
                                    activity,
                                    false,
                                    topic.remoteid,
                                    mainSection,
                                    subsection.version,
                                    navFrom,
                                    ::onSubsectionsLoaded
                                )
                            }
                        )
                    })
                }
            }
        }
        // Each board update rebuilds this list from the new response, so later edits send the new
        // board version and not the stale one.
        contentAdapter.items = items
        contentAdapter.notifyDataSetChanged()
    }

    private fun onSubsectionsLoaded(boardsResponse2: BoardsResponse) {
        loadSubsectionItems(boardsResponse2)
    }

    /**
     * Pops back to the content guide with the backward animations. For example, with the list,
     * picker and search as children 0 to 2, it shows child 0 and then removes children 2 and 1.
     * Switching first keeps the shown view among the children that stay.
     */
    private fun resetFlipper() {
        with(viewFlipper) {
            setInAnimation(activity, AnimRes.back_in)
            setOutAnimation(activity, AnimRes.back_out)
            setDisplayedChild(0)
            while (childCount > 1) {
                removeViewAt(childCount - 1)
            }
        }
    }

    /**
     * Must be called for anything to appear; the dialog closes with animation and on taps outside
     * it, and every call logs one tap_fast_section_switcher event for the main section.
     */
    fun show() {
        with(dialog) {
            setContentView(viewFlipper)
            setDismissWithAnimation(true)
            setCanceledOnTouchOutside(true)
            show()
        }
        UsageEventFactory.create(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            mainSection
        ).submit()
    }

    /**
     * Pushes a screen onto the flipper with the forward animations. Stepping to displayedChild + 1
     * shows the new view only while the shown child is the last one, which pushView and
     * resetFlipper keep true.
     */
    private fun pushView(view: View, resetBehaviorAfterInflate: Boolean = false) {
        with(viewFlipper) {
            addView(view)
            setInAnimation(activity, AnimRes.forward_in)
            setOutAnimation(activity, AnimRes.forward_out)
            setDisplayedChild(displayedChild + 1)
        }
        // Only the source picker asks for this; the search dialog is pushed without changing the
        // sheet state.
        if (resetBehaviorAfterInflate) {
            // 3 = fully expanded sheet
            dialog.behavior.state = 3
        }
    }
}

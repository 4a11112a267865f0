/*
 * Runs the app's screens under Robolectric against ApiServer's data and checks parts of the UI
 * that appear only because of what the server returns. Each test starts from the home activity
 * that the @Before method opens after signing in. It taps its way to a screen and then waits for
 * two things: text in the views, and changes to the server-side account record in `ada` (optOut,
 * boards, tocIds) that the app's requests should have made. `installedFromPlayStore` uses
 * package-manager and bind-service shadows to answer the Install Referrer call, so a fresh launch
 * can receive an invite link. The @After reset exists because the display-mode toggle set in one
 * test would otherwise carry into the next.
 */
package flipboard.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import app.community.FollowCardView
import app.experiments2.NglExperiment
import flipboard.flip.FlipView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.space.TopicSpaceSubsectionsBar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R
import server.ApiServer

/**
 * Parts of the screens that show only for what the server sends, against the API stand-in's data,
 * signed in as its first account (ada): a suggested favorite, a board made on the Create board page
 * (its root topic's sidebar groups and its content guide), a board's title edited from its carousel
 * page, a magazine's cover and its invite link (reaching a new install through the Play Store's
 * referral), a group's contributors, a topic's tabs and follow cards, the local-topics prompt and the
 * TV tab's Local tile.
 */
@RunWith(RobolectricTestRunner::class)
class ServerDrivenTest {

    /**
     * The account record from the server package; tests poll its fields to see what the app's
     * requests changed on the server side.
     */
    private lateinit var ada: server.Account
    /**
     * The home activity started after sign-in; tests also use it to resolve string resources.
     */
    private lateinit var home: Activity

    @Before
    fun signInAndStart() {
        // Sign-in runs before `startHome`, so the home screen is built for that account.
        ada = signInToStandIn()
        home = startHome()
    }

    /** The display mode chosen outlives a test: the others start from the default. */
    @After
    fun forgetTheDisplayMode() = NglExperiment.setNglToggle(null)

    /**
     * Plays the Play Store, which can't be had here, for this install: its package (a version the Install Referrer
     * library takes) with the referrer service the library binds to, whose binder answers its call with [referrer].
     */
    private fun installedFromPlayStore(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        // The store's package and the referrer service class inside it; the component is
        // registered with the package manager and then bound to.
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Installing the store's package with a version number is what makes the referrer client
        // treat the store as present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 83000000 })
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        // The bind action is registered as the service's intent filter, so an intent carrying that
        // action resolves to this component.
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Any bind to this component gets this Binder in place of a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Throws if the caller's interface token differs, so only a call made through the
                // referrer interface gets an answer.
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")
                // Reply layout per AIDL: no exception, a 1 marking a non-null parcelable, then the
                // Bundle holding the referrer string under `install_referrer`.
                reply!!.writeNoException()
                reply.writeInt(1)
                Bundle().apply { putString("install_referrer", referrer) }.writeToParcel(reply, 0)
                // Every transaction code gets the same reply; returning true marks the call as
                // handled.
                return true
            }
        })
    }

    /** Taps the item titled [title] of the popup menu showing last. */
    private fun tapMenuItem(title: String) {
        // `single()` throws unless the popup's content has exactly one ListView.
        pickFromList(views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, ListView::class.java).single(), title)
    }

    @Test
    fun aSuggestedFavoriteIsHiddenForeverAndUnhiddenInEditHomeAndOptedOutOfFromItsCarouselPage() {
        // The account data must hold exactly one suggested favorite, or `single()` fails here.
        val suggested = ada.suggested.single()
        tap(home.findViewById(R.id.home_carousel_header_edit_home))
        // The Edit Home sheet is the dialog that opened last; rows are searched inside its decor
        // view.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val list = views(sheet, RecyclerView::class.java).single()
        // Only attached RecyclerView children are scanned, so an unbound row reads as null until a
        // later retry finds it.
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { findText(it, title) != null }
        val title = ApiServer.data.topic(suggested)!!.title
        waitFor("the suggested favorite") { row(title) != null }

        // On a suggested row, the remove button opens a popup menu offering to hide the favorite
        // forever.
        tap(row(title)!!.findViewById(R.id.reorder_item_remove))
        tapMenuItem(home.getString(R.string.dynamic_carousel_hide_forever_confirm))
        waitFor("the hide") { suggested in ada.optOut }
        // After hiding, the row comes back under the hidden section's header, so both the header
        // and the row must be present.
        waitFor("the hidden section") { findText(sheet, home.getString(R.string.dynamic_carousel_hidden_index)) != null && row(title) != null }

        // Remove on the hidden row unhides it, so the opt-out is cleared on the server.
        tap(row(title)!!.findViewById(R.id.reorder_item_remove))
        waitFor("the unhide") { suggested !in ada.optOut }

        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as HomeCarouselAdapter
        // `indexOfSection` is negative until the carousel holds the section.
        waitFor("its carousel page") { carousel.indexOfSection(suggested) >= 0 }
        pager.currentItem = carousel.indexOfSection(suggested)
        val page = carousel.getSectionPresenter(pager.currentItem)!!.sectionView.contentView
        // Pages may share this id, so only the shown button counts.
        fun menu() = views(page, View::class.java).firstOrNull { it.id == R.id.carousel_section_actions && it.isShown }
        waitFor("its menu button") { menu() != null }
        tap(menu()!!)
        tapMenuItem(home.getString(R.string.opt_out_carousel_favorite))
        waitFor("the opt-out") { suggested in ada.optOut }
        // The opt-out removes the page, so the index drops back below zero.
        waitFor("its page gone") { carousel.indexOfSection(suggested) < 0 }
    }

    @Test
    fun aBoardMadeOnTheCreateBoardPageShowsItsControlsAndItsCarouselPageCustomizesItAgain() {
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as HomeCarouselAdapter
        val sheets = (home as FlipboardActivity).bottomSheetLayout
        // The header text it waits for is fixed, so this helper fits only the Food board. Each
        // title tap toggles that topic, then Done saves.
        fun customize(vararg titles: String) {
            // The carousel scrolls to the board on drawn frames before its customize sheet opens.
            waitFor("the customize sheet") { pager.computeScroll(); sheets.sheetView?.let { findText(it, "Related to Food") } != null }
            // The tap goes to the clickable parent, because the text view itself takes no clicks.
            for (title in titles) tap(clickableAncestor(findText(sheets.sheetView!!, title)!!))
            tap(clickableAncestor(findText(sheets.sheetView!!, home.getString(R.string.done_button))!!))
        }
        // The last carousel index holds the Create board page.
        pager.currentItem = carousel.lastIndex
        waitFor("the Create board page") { findText(carousel.currentPageView.getView(), "Food") != null }
        tap(clickableAncestor(findText(carousel.currentPageView.getView(), "Food")!!))
        customize("Design")
        // Creating the board and saving the Design pick make the version reach 2.
        waitFor("the board made and updated") { ada.boards.singleOrNull()?.version == 2 }
        val board = ada.boards.single()
        // The board's page is looked up by the remote id the server gave it.
        val page = carousel.getSectionPresenter(carousel.indexOfSection(board.remoteid))!!.sectionView.contentView
        fun actions() = views(page, View::class.java).firstOrNull { it.id == R.id.carousel_section_actions && it.isShown }
        waitFor("its carousel page's actions button") { actions() != null }

        tap(home.findViewById(R.id.home_carousel_header_edit_home))
        val editHome = ShadowDialog.getLatestDialog()
        val list = views(editHome.window!!.decorView, RecyclerView::class.java).single()
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { findText(it, board.title) != null } }
        // The personalize button appears only once the row is bound and shown for this board.
        waitFor("its Edit Home personalize button") { row()?.findViewById<View>(R.id.reorder_item_personalize)?.isShown == true }
        // The sheet is dismissed so that later taps reach the carousel page.
        editHome.dismiss()

        // The page's title opens the switcher: the board's topics, then its root topic's folder.
        tap(clickableAncestor(views(page, View::class.java).first { it.id == R.id.masthead_text_view && it.isShown }))
        val switcher = ShadowDialog.getLatestDialog()
        // Passes only once the header options are shown and both the topics heading and the root
        // topic's folder entry are present.
        waitFor("its switcher's options and list") {
            switcher.findViewById<View>(R.id.sectionContentGuideHeaderOptions).isShown &&
                findText(switcher.window!!.decorView, "Topics in Food") != null && findText(switcher.window!!.decorView, "Living") != null
        }
        // Dismissed so the actions button beneath can be tapped.
        switcher.dismiss()

        tap(actions()!!)
        // Tapping Design again toggles it off, and Photography is added, which gives the two
        // sections asserted below.
        customize("Design", "Photography")
        // The third save is this customize.
        waitFor("the board's update") { board.version == 3 }
        assertEquals(listOf("flipboard/topic%2Ffood", "flipboard/topic%2Fphotography"), board.sections)
        waitFor("the board's new mix") {
            // A Photography headline must appear and the Design headline must disappear, so the
            // old mix is no longer shown.
            findText(page, "Shooting the blue hour with a phone") != null && findText(page, "The quiet return of the wooden chair") == null
        }
    }

    @Test
    fun aBoardsTitleEditedFromItsCarouselPageIsSavedWithoutACrash() {
        // Ben makes a Science board on the Create board page, keeping the topics its customize sheet offers.
        val ben = signInToStandIn(1)
        // A second home is started for the second account, separate from `home`.
        val benHome = startHome()
        val benPager = benHome.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        // The pager is moved to its last page, the Create board page, before that page's view is
        // taken.
        val creator = (benPager.adapter as HomeCarouselAdapter).apply { benPager.currentItem = lastIndex }.currentPageView.getView()
        waitFor("the Create board page") { findText(creator, "Science") != null }
        tap(clickableAncestor(findText(creator, "Science")!!))
        val sheets = (benHome as FlipboardActivity).bottomSheetLayout
        waitFor("the customize sheet") { benPager.computeScroll(); sheets.sheetView?.let { findText(it, "Related to Science") } != null }
        // Done with no taps keeps the topics the sheet already offers.
        tap(clickableAncestor(findText(sheets.sheetView!!, home.getString(R.string.done_button))!!))
        // Exactly one board must exist for this account.
        val board = ben.boards.single()

        // Signed in again, the app knows the board from his favorites alone: its page's menu offers the board's options.
        FlipboardManager.instance.resetUser()
        // After the reset, the app knows the board only from the account's favorites.
        signInToStandIn(1)
        val pager = startHome().findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as HomeCarouselAdapter
        waitFor("its carousel page") { carousel.indexOfSection(board.remoteid) >= 0 }
        pager.currentItem = carousel.indexOfSection(board.remoteid)
        val page = carousel.getSectionPresenter(pager.currentItem)!!.sectionView.contentView
        waitFor("its page's actions button") { views(page, View::class.java).any { it.id == R.id.carousel_section_actions && it.isShown } }
        tap(views(page, View::class.java).first { it.id == R.id.carousel_section_actions && it.isShown })
        // Only a dialog that is still showing is searched; once it is dismissed, the lookup gives
        // null.
        fun dialogText(text: String) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { findText(it.window!!.decorView, text) }
        tap(clickableAncestor(dialogText(home.getString(R.string.magazine_editing_edit_title))!!))
        // The `is EditText` check makes sure the match is the editable field and not a label with
        // the same text.
        waitFor("the title field") { dialogText("Science") is EditText }
        dialogText("Science")!!.text = "Science at Night"
        // The test asserts that the throwables gathered while saving form an empty list.
        val crashes = crashesDuring {
            tap(clickableAncestor(dialogText(home.getString(R.string.ok_button))!!))
            waitFor("the saved message") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.edit_board_success_message) }
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // The title is read from the server's board record, so the new value must have been sent.
        assertEquals("Science at Night", board.title)
    }

    @Test
    fun aMagazineOpensOnItsCoverAndItsInviteLinkBringsANewInstallToTheInvitationWhoseAcceptJoinsItToTheFlipSheet() {
        // The first magazine whose owner is the signed-in account.
        val magazine = ApiServer.data.magazines.first { it.ownerid == ada.userid }
        val screen = openSection(home, ApiServer.data.magazineId(magazine), magazine.title)
        waitFor("the cover") { views(screen.window.decorView, SectionCover::class.java).isNotEmpty() }
        val cover = views(screen.window.decorView, SectionCover::class.java).single()
        val followers = ApiServer.data.sectionFollowers(ApiServer.data.magazineId(magazine))
        waitFor("the contributors and the follower count") {
            // The count and the word sit in one text view, split by a newline, e.g. "3\nFollowers"
            // for three followers.
            cover.findViewById<TextView>(R.id.section_cover_author_text).text.contains(ada.realName) && findText(cover, "$followers\nFollowers") != null
        }
        val invite = cover.findViewById<View>(R.id.section_cover_invite_button)
        assertTrue(invite.isShown)
        // The join button is a community group's, not a magazine's.
        assertNull(findText(screen.window.decorView, home.getString(R.string.join_group)))
        tap(invite)
        waitFor("the invitation to share") { shadowOf(screen).peekNextStartedActivity() != null }
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Pulls the invite link, an http URL ending in /s/ and digits, out of the shared text.
        val link = Regex("http://\\S+/s/\\d+").find(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())!!.value

        // A fresh install, no one signed in, whose Play Store referral carries the link: its first launch opens
        // Weekend Reads with the invitation, and asks for an account to accept it.
        FlipboardManager.instance.resetUser()
        FlipboardManager.instance.markFirstLaunch()
        // The referral hands the link to the fresh install.
        installedFromPlayStore(link)
        // The launch starts one activity, which is opened here; that activity then starts the
        // invited section's activity.
        val firstLaunch = open(shadowOf(launchApp()).nextStartedActivity)
        waitFor("the referral") { shadowOf(firstLaunch).peekNextStartedActivity() != null }
        val invited = open(shadowOf(firstLaunch).nextStartedActivity) as FlipboardActivity
        // The section opened from the referral is the magazine itself.
        assertEquals(ApiServer.data.magazineId(magazine), invited.currentSection!!.remoteId)
        waitFor("the invitation") { shadowOf(invited).peekNextStartedActivity() != null }
        open(shadowOf(invited).nextStartedActivity)
        fun dialogText(text: String) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { findText(it.window!!.decorView, text) }
        // No one is signed in, so accepting first asks for an account.
        waitFor("the account asked for") { dialogText(home.getString(R.string.invite_account_required_message)) != null }

        // Ben signs in as the app asks, and Weekend Reads, opened again on this phone, now offers Accept.
        val ben = signInToStandIn(1)
        val benHome = startHome()
        val magazineScreen = openSection(benHome, ApiServer.data.magazineId(magazine), magazine.title)
        waitFor("the accept dialog") { dialogText(home.getString(R.string.accept_button)) != null }
        tap(dialogText(home.getString(R.string.accept_button))!!)
        // The message comes a second after the answer.
        waitFor("ben told he is a contributor") {
            // Each retry moves the main looper's clock ahead 200 ms, so the message posted a
            // second later is eventually shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            findText(magazineScreen.window.decorView, home.getString(R.string.invite_accepted_message)) != null
        }
        // The server's contributor list now includes the second account.
        assertTrue(ben.userid in magazine.contributors)

        // His flip sheet lists Weekend Reads, and a flip lands in it.
        val travel = openSection(benHome, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        pickFromItemMenu(travel, "Add to magazine")
        val sheet = open(shadowOf(travel).nextStartedActivity)
        waitFor("Weekend Reads in the flip sheet") { findText(sheet.window.decorView, magazine.title) != null }
        // The item count is taken before the tap, so the wait below detects growth.
        val flipped = magazine.items.size
        tap(clickableAncestor(findText(sheet.window.decorView, magazine.title)!!))
        waitFor("the flip") { magazine.items.size > flipped }
        // Exactly one accept request reached the server; a repeated accept would count two.
        assertEquals(1, ApiServer.calls.count { it.startsWith("v1/curator/acceptContributorInvite") })
    }

    @Test
    fun aGroupsHeaderShowsItsContributorsInEitherDisplayModeAndATapOnThemListsThem() {
        val group = ApiServer.data.groups.single()
        // The header shows the member count, a newline, then "Contributors".
        val contributors = "${group.members.size}\nContributors"
        // The screen is found by the title of the group's first item; `mapNotNull` skips item ids
        // that have no data entry.
        fun openGroup() = openSection(home, ApiServer.data.groupId(group), group.items.mapNotNull { ApiServer.data.items[it] }.first().get("title").asString)
            .also { screen -> waitFor("the contributors count") { findText(screen.window.decorView, contributors) != null } }
        // The first open uses the default display mode.
        openGroup()
        // In the Scroll display mode the feed opens on the group's community header.
        NglExperiment.setNglToggle(true)
        // The toggle set just above applies to this open; @After clears it.
        val screen = openGroup()
        tap(clickableAncestor(findText(screen.window.decorView, contributors)!!))
        // The sheet's header line reads count, " contributors · ", then the group's description.
        waitFor("the contributors sheet") { findText(screen.window.decorView, "${group.members.size} contributors · ${group.description}") != null }
    }

    @Test
    fun travelShowsItsSubsectionsAsTabsAndATabShowsItsSection() {
        val travel = ApiServer.data.topic("flipboard/topic%2Ftravel")!!
        val screen = openSection(home, travel.remoteid, travel.items.first().get("title").asString)
        // Several pages may carry a subsections bar; the first shown one is used.
        val tabs = views(screen.window.decorView, TopicSpaceSubsectionsBar::class.java).first { it.isShown }
        val sections = listOf(travel.remoteid) + travel.subsections
        // Every TextView in the bar is compared, so tabs must be exactly the topic and then its
        // subsections, in that order.
        assertEquals(sections.map { ApiServer.data.topic(it)!!.title }, views(tabs, TextView::class.java).map { it.text.toString() })
        val harbourtown = ApiServer.data.topic(travel.subsections.first())!!
        // The first subsection's tab.
        tap(findText(tabs, harbourtown.title)!!)
        waitFor("the tab's section") { findText(screen.window.decorView, harbourtown.items.first().get("title").asString) != null }
    }

    @Test
    fun aTopicsFollowCardBetweenItsPagesFollowsIntoAdasTableOfContents() {
        val screen = openSection(home, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        val flipView = screen.findViewById<FlipView>(R.id.section_flip_view)
        // Landing on the page before the hinted one puts the card there.
        flipTo(flipView, 1)
        flipTo(flipView, 2)
        // Exactly one follow card must be shown on the page flipped to.
        val card = views(flipView, FollowDiscoveryListView::class.java).single { it.isShown }
        val topic = views(card, FollowCardView::class.java).first { it.isShown }
        val id = topic.item!!.remoteid
        // The topic is not followed yet, so the wait below shows that the tap stored it.
        assertTrue(id !in ada.tocIds)
        tap(clickableAncestor(topic.findViewById(R.id.follow)))
        waitFor("the follow stored") { id in ada.tocIds }
    }

    /** Robolectric's host has no Play services, so the location client fails and the prompt ends in its error. */
    @Test
    fun settingsLocationRowRunsTheLocalTopicsPromptToItsLocationError() {
        // Coarse location is granted before the prompt runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        FLPreferenceActivity.start(home)
        // The settings activity started from home is opened so its fragment can be reached.
        val settings = open(shadowOf(home).nextStartedActivity) as FLPreferenceActivity
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // The row is looked up by its title in the preference screen and clicked directly.
        row(fragment.preferenceScreen, home.getString(R.string.open_location_settings_title))!!.performClick()
        waitFor("the location error") {
            ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, home.getString(R.string.location_error_title)) } != null
        }
    }

    @Test
    fun theTvTabsLocalTileOpensLocalTvWithItsVideos() {
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3)))
        // The local topic's id comes from the server config's `flipboardTvLocalRemoteId` value.
        val local = ApiServer.data.topic(ApiServer.data.config.get("flipboardTvLocalRemoteId").asString)!!
        tapText(home, local.title)
        val tv = open(shadowOf(home).nextStartedActivity)
        // The class must match exactly; a subclass would fail.
        assertEquals(FlipboardLocalTvActivity::class.java, tv.javaClass)
        val first = local.items.first()
        waitFor("the local videos") { findText(tv.window.decorView, first.get("title").asString) != null }
    }
}

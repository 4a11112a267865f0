package flipboard.activities

import ads.TopicCustomizeSheet
import app.experiments2.NglExperiment
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.feed.SocialHelper
import androidx.media.MediaBrowserServiceCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import flipboard.flip.FlipView
import flipboard.gui.section.SectionPageView
import flipboard.media.MediaPlaybackService
import flipboard.gui.board.ProfileHeaderView
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R
import server.ApiServer

/**
 * Jobs a new user meets signed in to the stand-in as its first account: a board's second
 * customize, another user's follow button, the muted users' list, the notification switches, the
 * Following tab's magazine row, a comment notification's Reply, the blocked users' list, a comment's
 * author blocked from the comments, the Scroll display mode and the display usage of a flipped
 * section's items.
 */
@RunWith(RobolectricTestRunner::class)
class FoundInUseTest {

    private lateinit var account: server.Account
    private lateinit var home: Activity

    @Before
    fun signInAndStart() {
        account = signInToStandIn()
        home = startHome()
    }

    /** The display mode chosen outlives a test: the others start from the default. */
    @After
    fun forgetTheDisplayMode() = NglExperiment.setNglToggle(null)

    /**
     * Opens the customize sheet of [section]'s topic as the section menu does, and once its suggested
     * topics have come taps the first shown of each of [titles] and saves.
     */
    private fun customize(section: Activity, vararg titles: String) {
        TopicCustomizeSheet.show(section as FlipboardActivity, section.currentSection!!, UsageEvent.MethodEventData.cover, "test")
        val sheet = section.window.decorView
        waitFor("the suggested topics") { findText(sheet, "Related to Technology") != null }
        for (title in titles) tap(clickableAncestor(findText(sheet, title)!!))
        tap(clickableAncestor(findText(sheet, section.getString(R.string.done_button))!!))
    }

    @Test
    fun aBoardsSecondCustomizeSendsOnlyTheChangeMade() {
        val section = openSection(home, "flipboard/topic%2Ftechnology", "Pocket-sized solar chargers get twice as efficient")
        customize(section, "Design", "Photography")
        waitFor("the new board") { account.boards.isNotEmpty() }
        customize(section, "Design")
        waitFor("the board's update") { account.boards.single().version > 1 }
        assertEquals(listOf("flipboard/topic%2Fphotography", "flipboard/topic%2Ftechnology"), account.boards.single().sections)
    }

    @Test
    fun anotherUsersProfileShowsTheFollowButtonsLabel() {
        ActivityUtil.openSectionByRemoteId(home, "flipboard/user%2F1002", "test")
        val profile = open(shadowOf(home).nextStartedActivity)
        waitFor("the profile's header") { views(profile.window.decorView, ProfileHeaderView::class.java).any { findText(it, "Ben Ortiz") != null } }
        val header = views(profile.window.decorView, ProfileHeaderView::class.java).first { findText(it, "Ben Ortiz") != null }
        assertNotNull(findText(header, home.getString(R.string.upper_follow)))
    }

    /** Opens the settings from home and taps the row titled [title]. */
    private fun openSettingsRow(title: String): FLPreferenceActivity {
        FLPreferenceActivity.start(home)
        val settings = open(shadowOf(home).nextStartedActivity) as FLPreferenceActivity
        row(fragment(settings).preferenceScreen, title)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return settings
    }

    private fun fragment(settings: FLPreferenceActivity) =
        settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    @Test
    fun mutedUsersWithNobodyMutedShowsItsEmptyText() {
        val settings = openSettingsRow(home.getString(R.string.muted_users_pref_title))
        val muted = open(shadowOf(settings).nextStartedActivity)
        assertNotNull(findText(muted.window.decorView, muted.getString(R.string.muted_authors_empty)))
    }

    @Test
    fun flippingTravelSendsTheDisplayUsageOfTheItemsOnThePagesShown() {
        val travel = openSection(home, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        val flipView = travel.findViewById<FlipView>(R.id.section_flip_view)
        // The time each follow card's page was flipped to, by the display style its card reports.
        val cardsShown = mutableMapOf<String, Long>()
        val shown = (1..4).flatMap { page ->
            val flippedAt = System.currentTimeMillis()
            flipTo(flipView, page)
            val items = views(flipView, SectionPageView::class.java).single { it.getGlobalVisibleRect(Rect()) }.items
            items.filter { it.type == "follow_discovery" }.forEach { cardsShown[if (it.feedType == "magazine") "follow_card" else "pageboxList"] = flippedAt }
            items.map { it.id }
        }
        fun events(action: String) = ApiServer.data.usageEvents.toList().filter { it.get("event_action").asString == action }
        fun displayed() = events("display_item").map { it.getAsJsonObject("event_data").get("item_id").asString }
        waitFor("the display usage of the items shown") { displayed().containsAll(shown) }
        // Each follow card reports its showing when its page shows, and not before.
        fun cardsReported() = events("pagebox_display").groupBy({ it.getAsJsonObject("event_data").get("display_style").asString }, { it.get("time").asLong })
        assertEquals(setOf("pageboxList", "follow_card"), cardsShown.keys)
        waitFor("the follow cards' showing") { cardsReported().keys == cardsShown.keys }
        cardsShown.forEach { (style, flippedAt) -> assertTrue(style, cardsReported().getValue(style).min() >= flippedAt) }
    }

    @Test
    fun notificationSwitchesStartFromTheDefaultsAndKeepAToggleAfterTheAppStartsAgain() {
        val config = ApiServer.data.config.getAsJsonObject("pushNotificationSettingsDefaults")
        val defaults = config.keySet().associateWith { config[it].asBoolean }
        fun switch(settings: FLPreferenceActivity, key: String) =
            row(fragment(settings).preferenceScreen, FlipboardManager.instance.getDynamicString(key)!!) as SwitchPreferenceCompat
        val notifications = home.getString(R.string.push_notification_header)

        var settings = openSettingsRow(notifications)
        assertEquals(defaults, defaults.keys.associateWith { switch(settings, it).isChecked })
        val toggled = defaults.keys.first { defaults[it] == false }
        switch(settings, toggled).performClick()
        // Leaving the screen saves it; opened again, it shows the toggle.
        settings.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        row(fragment(settings).preferenceScreen, notifications)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, switch(settings, toggled).isChecked)

        // The app starts again: the user is read back from what was stored.
        FlipboardManager.instance.setCurrentUser(User(account.userid))
        settings = openSettingsRow(notifications)
        assertEquals(defaults + (toggled to true), defaults.keys.associateWith { switch(settings, it).isChecked })
    }

    @Test
    fun theFollowingTabsMagazineRowOpensTheMagazine() {
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1)))
        tapText(home, "Weekend Reads")
        val magazine = ApiServer.data.magazines.first { it.title == "Weekend Reads" }
        assertEquals(ApiServer.data.magazineId(magazine), shadowOf(home).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun aCommentNotificationsReplyOpensThatItemsComments() {
        // With the TV tab in its place, the notifications open from the profile page.
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4)))
        tapText(home, home.getString(R.string.bottom_nav_notifications_description))
        val notifications = open(shadowOf(home).nextStartedActivity)
        fun reply() = views(notifications.window.decorView, View::class.java).firstOrNull { it.id == R.id.row_notification_reply_button && it.isShown }
        waitFor("the comment notification's Reply") { reply() != null }
        tap(reply()!!)
        val comments = open(shadowOf(notifications).nextStartedActivity)
        waitFor("the item's comments") { findText(comments.window.decorView, "Booked a berth for next month!") != null }
    }

    @Test
    fun blockedUsersListsTheBlockedUserByName() {
        val profile = openSection(home, "flipboard/user%2F1002", "Local bakery wins award for its rye") as FlipboardActivity
        // The profile menu's block entry.
        SocialHelper.toggleBlockAuthor(profile.currentSection!!, profile)
        waitFor("the block dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(findText(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.block_user_confirm_button))!!)
        waitFor("the block") { "1002" in account.blocked }
        unblockBen()
    }

    /** Unblocks Ben from Settings → Blocked users, where he is listed by name. */
    private fun unblockBen() {
        val settings = openSettingsRow(home.getString(R.string.manage_blocked_users))
        val blocked = open(shadowOf(settings).nextStartedActivity)
        waitFor("the blocked user's name") { findText(blocked.window.decorView, "Ben Ortiz") != null }
        // Unblocking asks by name too, and leaves the stand-in as it was for the other tests.
        val list = views(blocked.window.decorView, ListView::class.java).single()
        list.performItemClick(list.getChildAt(0), 0, 0)
        waitFor("the unblock dialog") { ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "Unblock Ben Ortiz") } != null }
        tap(findText(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.ok_button))!!)
        // The app hears the answer when he leaves the list.
        waitFor("the unblock") { "1002" !in account.blocked && findText(blocked.window.decorView, "Ben Ortiz") == null }
    }

    @Test
    fun aCommentsAuthorBlockedFromTheCommentsLeavesTheScreenAndShowsAgainAfterAnUnblock() {
        val bens = "Saw it too, just after midnight."
        fun comments() = openComments(openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet"), "sci-1")
        val comments = comments()
        waitFor("Ben's comment") { findText(comments.window.decorView, bens) != null }
        tapLink(comments.findViewById(R.id.comment_text_actions), home.getString(R.string.more))
        fun options() = ShadowDialog.getLatestDialog()?.let { views(it.window!!.decorView, ListView::class.java).singleOrNull() }
        waitFor("the comment's options") { options() != null }
        pickFromList(options()!!, "Block Ben Ortiz")
        waitFor("his comment gone from the screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            "1002" in account.blocked && findText(comments.window.decorView, bens) == null
        }

        unblockBen()
        val again = comments()
        waitFor("his comment back") { findText(again.window.decorView, bens) != null }
    }

    @Test
    fun withScrollChosenASectionOpensAsTheScrollingFeedWhoseAudioPlayControlConnectsToThePlayer() {
        val settings = openSettingsRow(home.getString(R.string.display_mode))
        row(fragment(settings).preferenceScreen, home.getString(R.string.reader_mode_scroll))!!.performClick()
        val travel = openSection(home, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        // The feed, around its topic header's row of tabs.
        val feed = views(travel.window.decorView, RecyclerView::class.java).first { it.isShown }
        fun play() = views(feed, View::class.java).firstOrNull { it.id == R.id.package_item_playback_play_pause_icon && it.isShown && it.hasOnClickListeners() }
        waitFor("the audio item's play control") { play() != null || feed.scrollBy(0, 300).let { false } }
        // Robolectric's host binds only services it is given.
        val app = RuntimeEnvironment.getApplication()
        val player = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java), player.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        // The tap connects the app to the player service (a bind to any other fails). Robolectric's
        // media host passes no controller command on to the service's session (see MediaAndTvTest).
        tap(play()!!)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }
}

/*
 * Covers social actions against ApiServer's data, signed in through the @Before method: flipping,
 * reordering favorites, joining a group, comments, follows and notifications. Each test drives
 * real views, through taps, raw touch events or activity results, and then waits for the
 * server-side record (group members, account favorites, table of contents) or the visible text to
 * change. Where a screen has to show fresh data, tests reopen it or search only the views that are
 * shown.
 */
package flipboard.activities

import ads.TopicCustomizeSheet
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.SocialHelper
import flipboard.gui.FLMentionEditText
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R
import server.ApiServer

/**
 * Social jobs against the API stand-in, signed in as its first account (ada): flipping into a
 * magazine or group, reordering the favorites, a group's join button, comments and replies,
 * another user's followers, the notifications and a customized topic.
 */
@RunWith(RobolectricTestRunner::class)
class StandInSocialTest {

    private lateinit var ada: server.Account
    private lateinit var home: Activity

    @Before
    fun signInAndStart() {
        ada = signInToStandIn()
        home = startHome()
    }

    /**
     * Only views that are shown count, in view-tree order.
     */
    private fun texts(root: View) = views(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    @Test
    fun flipFromAMagazineIntoAGroupLandsOnlyInTheGroup() {
        val data = ApiServer.data
        val magazine = data.magazines.first { it.ownerid == ada.userid }
        val group = data.groups.single()
        // `toList` copies the items, so the later comparison uses the state from before the flip.
        val before = magazine.items.toList()
        val groupItems = group.items.size
        // The flip sheet of a link found in ada's magazine lists her other places, the group among them.
        SocialHelper.openShareActivity(home as FlipboardActivity, "https://sky.news.example/new-comet",
            FlipboardManager.instance.user.getSectionById(data.magazineId(magazine)), "test")
        val share = open(shadowOf(home).nextStartedActivity)
        val list = views(share.window.decorView, RecyclerView::class.java).single()
        waitFor("the group in the flip sheet") {
            // Each retry scrolls to the last row, so rows near the end are bound and their titles
            // become findable.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            findText(share.window.decorView, group.title) != null
        }

        tap(clickableAncestor(findText(share.window.decorView, group.title)!!))
        waitFor("the flip") { group.items.size > groupItems }
        assertEquals("the magazine flipped from is unchanged", before, magazine.items)
    }

    @Test
    fun draggingAFavoriteMovesThatFavorite() {
        tap(home.findViewById(R.id.home_carousel_header_edit_home))
        val sheet = ShadowDialog.getLatestDialog()
        val list = views(sheet.window!!.decorView, RecyclerView::class.java).single()
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun row(title: String) = rows().single { findText(it, title) != null }
        waitFor("the favorites") { rows().any { findText(it, "Science") != null } }

        // Science's handle is pressed and dragged above Technology.
        val version = ada.favoritesVersion
        val science = row("Science")
        val handle = science.findViewById<View>(R.id.reorder_item_handle)
        // The handle's center in list coordinates. For example, with the handle at (40, 300), the
        // list at (0, 100) and a 24x24 handle, x = 40 + 12 = 52 and y = 200 + 12 = 212.
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val listAt = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - listAt[0] + handle.width / 2f
        val y = at[1] - listAt[1] + handle.height / 2f
        val down = SystemClock.uptimeMillis()
        // Every event shares one down time and moves only in y, by `dy` from the start point.
        fun send(action: Int, dy: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy, 0))
        send(MotionEvent.ACTION_DOWN, 0f)
        // Thirteen moves of a tenth of a row each, with 20 ms of looper time between them. For a
        // 100 px row, the drag ends 130 px up, past the row above.
        for (step in 1..13) {
            send(MotionEvent.ACTION_MOVE, -science.height * step / 10f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_UP, -science.height * 1.3f)
        waitFor("the move") { ada.favoritesVersion > version }
        // Science now sits above Technology, and the other favorites keep their places.
        assertEquals(listOf("auth/flipboard/coverstories", "flipboard/topic%2Fscience", "flipboard/topic%2Ftechnology", "flipboard/topic%2Ftravel"),
            ada.favorites)
    }

    @Test
    fun aMemberLeavesAGroupAndJoinsItAgainWithItsButton() {
        val group = ApiServer.data.groups.single()
        val screen = openSection(home, ApiServer.data.groupId(group), group.title)
        // The button is found by either of its two labels, so the same lookup works before and
        // after leaving.
        fun button() = findText(screen.window.decorView, home.getString(R.string.community_group_title))
            ?: findText(screen.window.decorView, home.getString(R.string.join_group))
        waitFor("the group's button") { button() != null }
        // The account starts as a member, so the button shows the group's title.
        assertEquals(home.getString(R.string.community_group_title), button()!!.text.toString())

        // Leaving asks first.
        tap(button()!!)
        waitFor("the leave dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(findText(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.leave))!!)
        waitFor("the leave") { ada.userid !in group.members && button()!!.text.toString() == home.getString(R.string.join_group) }

        // Joining asks for a complete profile: the name and bio are ada's, the picture she picks.
        tap(button()!!)
        waitFor("the join sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.community_group_join_avatar) != null }
        val sheet = ShadowDialog.getLatestDialog()
        tap(sheet.findViewById(R.id.community_group_join_avatar))
        // The avatar tap starts an activity for a result; its intent is kept so the result can be
        // delivered back to it.
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        val picture = Uri.parse("content://pictures/ada.jpg")
        // The content resolver returns three bytes for this URI, enough for the picture to be
        // read.
        shadowOf(screen.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))
        val join = sheet.findViewById<View>(R.id.community_group_join_button)
        // The join button becomes enabled once the picture is set.
        waitFor("the picture") { join.isEnabled }
        tap(join)
        waitFor("the join") { ada.userid in group.members }
    }

    /** Opens the comments of Science's first item, which has Ben's comment. */
    private fun openComments(): Activity {
        // Calls the overload that takes the section screen and an item id.
        val comments = openComments(openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet"), "sci-1")
        waitFor("the comments") { findText(comments.window.decorView, "Saw it too, just after midnight.") != null }
        return comments
    }

    @Test
    fun aCommentsAuthorOpensTheirProfile() {
        val comments = openComments()
        tap(findText(comments.window.decorView, "Ben Ortiz")!!)
        val profile = shadowOf(comments).nextStartedActivity
        // The profile is opened through the author's user section id.
        assertEquals("flipboard/user%2F1002", profile.getStringExtra("extra_section_id"))
    }

    @Test
    fun aReplyShowsOnceUnderItsComment() {
        val comments = openComments()
        // The Reply link inside the comment's action text is tapped.
        tapLink(comments.findViewById(R.id.comment_text_actions), "Reply")
        val field = comments.findViewById<FLMentionEditText>(R.id.comment_reply_text)
        field.setText("Same here, from the hill.")
        comments.findViewById<View>(R.id.comment_reply_send).performClick()
        waitFor("the reply in the list") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Passes once the field is cleared and the reply text is on screen.
            field.text.isNullOrEmpty() && findText(comments.window.decorView, "Same here, from the hill.") != null
        }
        val bodies = views(comments.window.decorView, TextView::class.java).filter { it.id == R.id.comment_body && it.isShown }.map { it.text.toString() }
        // Exactly two bodies, in order, so a reply shown twice would fail here.
        assertEquals(listOf("Saw it too, just after midnight.", "Same here, from the hill."), bodies)
        // The comment replied to keeps its own reply link.
        val parentActions = views(comments.window.decorView, TextView::class.java).first { it.id == R.id.comment_text_actions && it.isShown }
        assertTrue(parentActions.text.toString(), parentActions.text.contains("Reply"))
    }

    @Test
    fun anotherUsersFollowerCountGoesUpWhenAdaFollowsAndDownWhenSheUnfollows() {
        val ben = "flipboard/user%2F1002"
        // Each call reopens the profile, so the header reflects the latest count.
        fun header() = views(openSection(home, ben, "Local bakery wins award for its rye").window.decorView, ProfileHeaderView::class.java).single()
        // The account counts as following only when a table-of-contents entry has this remote id.
        fun follows() = ada.tocState?.any { it.asJsonObject.get("remoteid").asString == ben } == true
        val one = home.getString(R.string.followers_1_language)
        var header = header()
        // Before the follow, no "one follower" text is shown.
        assertEquals(null, findText(header, one))

        tap(clickableAncestor(header.findViewById(R.id.follow)))
        waitFor("the follow stored") { follows() }
        header = header()
        waitFor("the follower count") { findText(header, one) != null }
        tap(findText(header, one)!!)
        waitFor("the followers") { ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "Ada Walker") } != null }
        // The followers sheet shows exactly these two names, in this order.
        assertEquals(listOf("Ben Ortiz", "Ada Walker"), texts(ShadowDialog.getLatestDialog().window!!.decorView))

        // Following opens a confirmation, whose Remove button unfollows.
        tap(header.findViewById(R.id.following))
        tap(findText(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.remove))!!)
        waitFor("the unfollow stored") { !follows() }
        header = header()
        assertEquals(null, findText(header, one))
    }

    @Test
    fun eachNotificationNamesWhoActed() {
        // With the TV tab in its place, the notifications open from the profile page.
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4)))
        tap(findText(home.window.decorView, home.getString(R.string.bottom_nav_notifications_description))!!)
        val notifications = open(shadowOf(home).nextStartedActivity)
        fun rows() = views(notifications.window.decorView, TextView::class.java).filter { it.id == R.id.row_notification_text && it.isShown }
        // Exactly two notification rows must be shown.
        waitFor("the notifications") { rows().size == 2 }
        val shown = rows().map { it.text.toString() }
        // Both rows are from the same account: the first a like, the second a comment.
        assertTrue(shown.toString(), shown[0].startsWith("Ben Ortiz liked your flip ") && shown[1].startsWith("Ben Ortiz commented on your flip "))
    }

    @Test
    fun aCustomizedTopicShowsTheItemsOfTheTopicsAdded() {
        val screen = openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet") as FlipboardActivity
        // The toolbar's personalize button.
        TopicCustomizeSheet.show(screen, screen.currentSection!!, UsageEvent.MethodEventData.cover, "layout_nav_bar")
        waitFor("the related topics") { findText(screen.window.decorView, "Design") != null }
        // Design is added to the Science topic.
        tap(clickableAncestor(findText(screen.window.decorView, "Design")!!))
        tap(screen.findViewById(R.id.topic_customize_done))
        // A Design headline on the Science screen shows the added topic's items.
        waitFor("the added topic's items") { findText(screen.window.decorView, "The quiet return of the wooden chair") != null }
    }
}

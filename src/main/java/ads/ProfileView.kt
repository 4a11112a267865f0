package ads

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.ThanksGate
import app.toc.MagazineGridController
import app.toc.MagazineListItem
import flipboard.activities.NotificationsActivity
import flipboard.activities.ViewHistoryActivity
import flipboard.util.ActivityUtil
import flipboard.gui.PageContent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R

/**
 * The profile page: the user's name (or the given section's title) above the user's magazines, a
 * tap on one opening it, and the entries to the reading history and, when the TV tab takes the
 * notifications tab's place, to the notifications.
 */
class ProfileView(context: Context) : LinearLayout(context), PageContent {
    private val nameView = TextView(context)
    private val magazineList = RecyclerView(context)
    private val magazineGrid = MagazineGridController(magazineList, false, true, null).apply {
        setActionListener(object : MagazineGridController.ActionListener {
            override fun onAction(watchMagazineListItem: MagazineListItem) {
                ActivityUtil.openMagazine(context, (watchMagazineListItem as MagazineListItem.MagazineItem).magazine, navFrom)
            }
        })
    }
    private val historyView = TextView(context).apply {
        setText(R.string.view_history_title)
        setOnClickListener { context.startActivity(ViewHistoryActivity.createIntent(context, navFrom)) }
    }
    private val notificationsView = TextView(context).apply {
        setText(R.string.bottom_nav_notifications_description)
        setOnClickListener { context.startActivity(NotificationsActivity.createIntent(context)) }
        visibility = if (ThanksGate.isThanksEnabled()) VISIBLE else GONE
    }
    private var navFrom = "bottom_nav"

    init {
        orientation = VERTICAL
        addView(LayoutInflater.from(context).inflate(R.layout.profile_toolbar, this, false))
        addView(nameView)
        addView(magazineList, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(historyView)
        addView(notificationsView)
    }

    override fun getView(): View = this

    /** Shows [section]'s title, or the user's name when it is null, and the user's magazines. */
    fun load(section: Section?, navFrom: String) {
        this.navFrom = navFrom
        val user = FlipboardManager.instance.user
        nameView.text = section?.title ?: user.displayName
        magazineGrid.setMagazines(user.magazines)
    }

    fun refreshCurrentContent() {
        load(null, navFrom)
    }

    override fun onPageEnter(savedState: Bundle?, navFrom: String?) {
        load(null, navFrom ?: "bottom_nav")
    }

    override fun onPageExit() {}
}

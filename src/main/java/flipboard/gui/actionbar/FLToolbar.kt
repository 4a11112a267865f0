/*
 * A toolbar widget for article and section screens that draws its own title, follow, busy and
 * personalize views and an optional bottom divider, and builds the action menu for a feed item or
 * web page. Construction wraps the context in a theme chosen from the inverted and darkTheme
 * attributes. It then reads the remaining attributes and runs initMenu, which wires navigation,
 * adds child views from the displayOptions bit flags and applies colors. Every menu click goes
 * through one internal listener that walks a list of added handlers, newest first, until one
 * returns true; updateMenu and updateWebMenu rebuild the menu and push their own handler onto that
 * list. Icon tints follow the inverted and darkTheme flags, except a checked like item, which
 * keeps its liked color.
 */
package flipboard.gui.actionbar

import ads.AddToHomeDialog
import ads.TopicCustomizeSheet
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import app.community.CommunityGroupButton
import app.feed.ActivityUtils
import app.feed.FlipboardLauncher
import app.feed.ImageSaveChecker
import app.feed.ImageSaver
import app.feed.NativeAdHelper
import app.feed.ReaderPolicy
import app.feed.SectionTextFormatter
import app.feed.SocialHelper
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ServiceLabels
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardUtil
import flipboard.util.Logger
import res.R
import toolkit.ColorFilterUtil
import toolkit.PropertyDelegate
import toolkit.TextUtil
import toolkit.ViewUtils
import app.usage.UsageEvents

/**
 * The theme is picked in wrapWithTheme before the superclass constructor runs, so the base Toolbar
 * inflates its styles against the themed context rather than the caller's.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(wrapWithTheme(context, attrs, 0), attrs) {
    private var titleTextView: FLTextView? = null
    private var busyView: FLBusyView? = null
    private var customTitleView: View? = null
    private var detailView: WebDetailView? = null
    /**
     * Set when the reader mode action is tapped and read back through isReaderModeTapped; nothing
     * in this class resets it to false.
     */
    private var readerModeTapped = false
    private var navigationEnabled = false
    private var upEnabled = false
    private var inverted = false
    private var darkTheme = false
    private var titleText: String? = null
    /**
     * Bit flags read from the displayOptions attribute and decoded in addChildViews; 0 adds none
     * of the optional child views.
     */
    private var displayOptions = 0
    private var dividerEnabled = false
    /**
     * Starts at 0 and is replaced by the dividerColor attribute if one is set; updateColors swaps
     * in the theme default when the field holds -1.
     */
    private var dividerColor = 0
    private var usagePartnerId: String? = null
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var sectionHeader: TextView? = null
    private var dividerInset = getContext().resources.getDimensionPixelSize(R.dimen.edge_margin)
    /**
     * Side length in pixels of the square busy view; its value comes from the delegate's
     * initializer, which is given this toolbar.
     */
    private var busyViewSize: Int by PropertyDelegate(BusyViewSizeInitializer(this))
    /**
     * Handlers in dispatch order. addMenuItemListener inserts at index 0, so the latest handler is
     * asked first and the earliest one last.
     */
    private val menuItemListeners = mutableListOf<Toolbar.OnMenuItemClickListener>()
    /**
     * The single listener actually registered with the base Toolbar; the
     * setOnMenuItemClickListener override accepts nothing else.
     */
    private val menuItemListener = Toolbar.OnMenuItemClickListener { item: MenuItem -> dispatchMenuItemClick(item) }
    private val dividerPaint = Paint()

    /**
     * This block sits after every property initializer, so dividerPaint and the other fields
     * already exist when readAttributes calls setDividerEnabled, which writes to the paint.
     */
    init {
        readAttributes(attrs)
        initMenu()
    }

    /**
     * The order matters: the click router is registered first, navigation may add the read-more
     * view, child views are then created, and updateColors runs last so it can reach the new title
     * and personalize views. The default handler goes in last, which puts it at the head of the
     * list until later handlers are pushed in front of it.
     */
    fun initMenu() {
        setOnMenuItemClickListener(menuItemListener)
        updateNavigation()
        addChildViews()
        updateColors()
        addMenuItemListener { item: MenuItem -> onToolbarMenuItemClick(item) }
    }

    /**
     * Applies the inverted flag to the follow button, title text and personalize icon, which all
     * share one title color. It also fills in the default divider color and repaints the divider
     * only when the divider is enabled.
     */
    private fun updateColors() {
        followButton?.setInverted(inverted)
        val titleColor = ViewUtils.getColor(context, if (inverted) R.color.v2_toc_f8 else R.color.v2_toc_ink)
        titleTextView?.setTextColor(titleColor)
        personalizeButton?.imageTintList = ColorStateList.valueOf(titleColor)
        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            invalidateDivider()
        }
    }

    /**
     * Divider color for the current inverted flag; read on each access, so it follows later
     * changes to inverted.
     */
    private val defaultDividerColor: Int
        get() = ViewUtils.getColor(context, if (inverted) R.color.v2_toc_f4 else R.color.v2_toc_d1)

    /**
     * Every attribute falls back to the field's current value, so omitted attributes keep the
     * defaults above. The styled array is recycled at the end, as TypedArray requires.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        navigationEnabled = typedArray.getBoolean(R.styleable.FLToolbar_navigationEnabled, navigationEnabled)
        upEnabled = typedArray.getBoolean(R.styleable.FLToolbar_upEnabled, upEnabled)
        // Inverted is forced on when the theme's is_dark_theme attribute is true, regardless of
        // the view's own inverted attribute.
        setInverted(ViewUtils.getBoolean(context, R.attr.is_dark_theme, false) || typedArray.getBoolean(R.styleable.FLToolbar_inverted, isInverted))
        darkTheme = typedArray.getBoolean(R.styleable.FLToolbar_darkTheme, darkTheme)
        titleText = typedArray.getString(R.styleable.FLToolbar_title) ?: titleText
        displayOptions = typedArray.getInt(R.styleable.FLToolbar_displayOptions, displayOptions)
        setDividerEnabled(typedArray.getBoolean(R.styleable.FLToolbar_dividerEnabled, getDividerEnabled()))
        dividerColor = typedArray.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInset = typedArray.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, dividerInset)
        typedArray.recycle()
    }

    /**
     * Navigation and up are independent. The arrow icon is tinted white when inverted and black
     * otherwise, and its click calls navigateUp on the hosting activity.
     */
    private fun updateNavigation() {
        if (isNavigationEnabled()) {
            navigationIcon = ColorFilterUtil.tint(ViewUtils.getDrawable(context, R.drawable.icon_arrow_left),
                    if (inverted) 0xffffffff.toInt() else 0xff000000.toInt())
            setNavigationContentDescription(R.string.content_desc_btn_navigate_up)
            setNavigationOnClickListener { ActivityUtils.getFlipboardActivity(this).navigateUp() }
        } else {
            navigationIcon = null
        }
        // In up mode a centered read-more view replaces any custom title view, and every action is
        // pushed into overflow so the read-more view has room.
        if (upEnabled) {
            val upView = LayoutInflater.from(context).inflate(R.layout.toc_read_more_view, this, false)
            val readMoreTextView: TextView = upView.findViewById<FLTextView>(R.id.toolbar_up_text)
            readMoreTextView.text = SectionTextFormatter.readMoreSpannable(context)
            readMoreTextView.setTextColor(if (inverted) -0x1 else -0x1000000)
            upView.setOnClickListener { onUpClick() }
            addCustomView(upView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            clearShowAsActions()
        } else {
            // When up mode is off only the logo is cleared; a read-more view added by an earlier
            // call stays in place until another custom view replaces it.
            logo = null
        }
    }

    /**
     * The like item is removed before the loop, so menu.size() already counts the smaller menu and
     * every remaining item is pushed into overflow.
     */
    private fun clearShowAsActions() {
        val menu = menu
        menu.removeItem(LIKE_ITEM_ID)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Only one custom view is tracked at a time; the field is nulled even when nothing was
     * attached.
     */
    private fun removeCustomView() {
        if (customTitleView != null) {
            removeView(customTitleView)
        }
        customTitleView = null
    }

    /**
     * Replaces the previous custom view, so up mode and setCustomTitleView cannot both leave a
     * view in the toolbar.
     */
    private fun addCustomView(customTitleView: View, layoutParams: ViewGroup.LayoutParams) {
        removeCustomView()
        this.customTitleView = customTitleView
        addView(customTitleView, layoutParams)
    }

    /**
     * Returns the first true result and stops there; it returns false if the list is empty or no
     * handler claims the item. For example, with handlers [web, default], a home click is rejected
     * by web and then handled by default.
     */
    private fun dispatchMenuItemClick(item: MenuItem): Boolean {
        var result = false
        for (menuItemListener in menuItemListeners) {
            result = menuItemListener.onMenuItemClick(item)
            if (result) {
                break
            }
        }
        return result
    }

    /**
     * Copies the current color into the paint and requests a redraw; dispatchDraw reads the paint
     * on the next frame.
     */
    private fun invalidateDivider() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Only stores the flag; colors and navigation are not refreshed here and pick it up on their
     * next update.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    val isInverted: Boolean get() = inverted

    /**
     * The reader mode item is promoted before the view is stored; the reader mode handler in
     * updateMenu toggles this view and does nothing to it while the field is null.
     */
    fun showDetailView(detailView: WebDetailView) {
        showReaderModeItem()
        this.detailView = detailView
    }

    /**
     * Does nothing when displayOptions lacked bit 8, because the button is then never created.
     * When it exists, a tap opens the topic customize sheet, and a saved result also offers the
     * add-to-home dialog.
     */
    fun setupPersonalizeButton(section: Section) {
        personalizeButton?.also { button ->
            button.setOnClickListener {
                TopicCustomizeSheet.Launcher.show(ActivityUtils.getFlipboardActivity(button), section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { isSaved ->
                    if (isSaved) {
                        AddToHomeDialog.showAddToHomeDialog(ActivityUtils.getFlipboardActivity(button), section, "layout_nav_bar")
                    }
                }
            }
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Stores all three values and rebuilds navigation; usagePartnerId is carried on the intent
     * built by onUpClick.
     */
    fun setNavigation(navigationEnabled: Boolean, upEnabled: Boolean, usagePartnerId: String?) {
        this.navigationEnabled = navigationEnabled
        this.upEnabled = upEnabled
        this.usagePartnerId = usagePartnerId
        updateNavigation()
    }

    /**
     * Drawn after the children so the divider sits on top of them. For example, with width 1080,
     * inset 48, height 168, no padding and no scroll, the rectangle runs from x 48 to 1032 and y
     * 167 to 168.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val left = (scrollX + dividerInset).toFloat()
            val right = (scrollX + width - dividerInset).toFloat()
            val bottom = (scrollY + height - paddingBottom).toFloat()
            canvas.drawRect(left, bottom - dividerHeight, right, bottom, dividerPaint)
        }
    }

    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        invalidateDivider()
    }

    /**
     * The title goes only to the custom text view; it is dropped when displayOptions had no title
     * bit, so the base Toolbar title is never shown.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    /**
     * The item is added with no group and no order, so it lands after the items already in the
     * menu.
     */
    fun addMenuItem(resId: Int, title: CharSequence): MenuItem {
        return menu.add(Menu.NONE, resId, Menu.NONE, title)
    }

    fun addMenuItemListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemListeners.add(0, listener)
    }

    /**
     * The debug menu appears only when the section's ad hints resolve to an ad unit and the debug
     * preference is on. With no section, as from updateWebMenu, adUnitId is null and nothing is
     * added.
     */
    fun updateDfpMenu(section: Section? = null) {
        val adUnitId = section?.meta?.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }?.unit_id
        if (adUnitId != null && getGlobalSharedPrefs()
                        .getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.dfp_menu)
            // The handler captures this ad unit id; it claims only the ad_debug item and passes
            // every other item down the list.
            addMenuItemListener { item ->
                if (item.itemId == R.id.ad_debug) {
                    MobileAds.initialize(ActivityUtils.getFlipboardActivity(this))
                    MobileAds.openDebugMenu(ActivityUtils.getFlipboardActivity(this), adUnitId)
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Rebuilds the article menu from a clean inflate and then removes whatever the item, user or
     * config does not allow. The click handler pushed at the end captures this call's arguments,
     * and handlers from earlier calls stay behind it in the list.
     */
    fun updateMenu(section: Section, feedItem: FeedItem, canComment: Boolean, canLike: Boolean, rootItem: FeedItem, navFrom: String,
        isSectionItem: Boolean) {
        val manager = FlipboardManager.instance
        val partner = manager.getConfigService("flipboard")
        val likeStateObserver = LikeStateObserver(partner)
        val isMagazineUser = !manager.currentUser.isLimited()
        // Share, like and the plus features need both a non-limited user and comment permission.
        val showPlusFeatures = isMagazineUser && canComment

        menu.clear()
        ActivityUtils.getFlipboardActivity(this).menuInflater.inflate(R.menu.article_actions_v2, menu)
        // When shown, the share item's title and icon come from the flipboard partner config.
        if (showPlusFeatures && rootItem.canShare(partner)) {
            menu.findItem(SHARE_ITEM_ID)
                    .setTitle(TextUtil.toTitle(partner.singularShareItemString()))
                    .setIcon(FlipboardUtil.getShareIcon(partner))
        } else {
            menu.removeItem(SHARE_ITEM_ID)
        }
        // The messenger item needs a shareable link; without that it is removed even when the
        // Messenger proxy is enabled.
        if (!rootItem.canShareLink) {
            menu.removeItem(MESSENGER_ITEM_ID)
        } else if (FacebookMessengerProxy.isEnabled) {
            menu.findItem(MESSENGER_ITEM_ID)?.setIcon(R.drawable.messenger_action)
        }
        val likeItem = feedItem.itemForFlipboardLike
        val notSignedInUser = !manager.currentUser.isGuest
        // Like needs the plus features, a likeable item and a non-guest user. The initial icon and
        // checked state come from the item's current like state.
        if (showPlusFeatures && likeItem != null && notSignedInUser) {
            val liked = likeItem.isLiked
            menu.findItem(LIKE_ITEM_ID).setTitle(TextUtil.toTitle(ServiceLabels.getLikeLabel(ActivityUtils.getFlipboardActivity(this), partner)))
                    .setIcon(getLikeIcon(partner, liked))
                    .setChecked(liked)
            // The observer is added while the toolbar is attached and removed on detach, so later
            // like changes update the icon only while on screen. Each call to updateMenu registers
            // another of these listeners.
            addOnAttachStateChangeListener(ItemObserverAttachListener(likeItem, likeStateObserver))
        } else {
            menu.removeItem(LIKE_ITEM_ID)
        }
        // Reply is shown only when the primary item allows replies and the caller passed canLike.
        if (feedItem.primaryItem.canReply && canLike) {
            menu.findItem(REPLY_ITEM_ID).setIcon(FlipboardUtil.getReplyIcon(partner))
        } else {
            menu.removeItem(REPLY_ITEM_ID)
        }

        if (ReaderPolicy.isReaderEnabled()) {
            menu.findItem(READER_MODE_ITEM_ID).setIcon(R.drawable.ic_reader_mode)
        } else {
            menu.removeItem(READER_MODE_ITEM_ID)
        }

        if (rootItem.canShareLink) {
            menu.findItem(AUTHOR_ITEM_ID).title = TextUtil.toTitle(resources.getString(R.string.visit_author_page))
        } else {
            menu.removeItem(AUTHOR_ITEM_ID)
        }

        // The magazine item id drives the save-image action in the handler below, so it is kept
        // only when the image can be saved.
        if (!ImageSaveChecker.canSaveImage(rootItem)) {
            menu.removeItem(MAGAZINE_ITEM_ID)
        }

        // The first entry of urls is preferred and sourceURL is the fallback; a null or blank
        // result removes view on web.
        val itemUrl = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (itemUrl.isNullOrBlank()) {
            menu.removeItem(VIEW_ON_WEB_ITEM_ID)
        }

        // Mark unread stays only if the item can be read, can be unread, and is currently read;
        // any false removes it.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(MARK_UNREAD_ITEM_ID)
        }

        if (!isSectionItem) {
            menu.removeItem(REPORT_ITEM_ID)
        }

        // This item stays only for section items whose root item can be muted, or whose section is
        // a special feed while muting is enabled. For example, a section item that cannot be
        // muted, in a special feed with muting on, keeps it.
        if (!isSectionItem || (!rootItem.canMute && (!manager.isMuteEnabled || !section.isSpecialFeed))) {
            menu.removeItem(COPY_LINK_ITEM_ID)
        }

        // Added after the removals so the debug item is inflated into the menu that was just
        // trimmed.
        updateDfpMenu(section)

        addMenuItemListener { item ->
            when (item.itemId) {
                SHARE_ITEM_ID -> SocialHelper.shareWithLogin(ActivityUtils.getFlipboardActivity(this), section, rootItem, navFrom)
                // Opens Messenger when the proxy is enabled, otherwise falls back to the system
                // share intent.
                MESSENGER_ITEM_ID -> {
                    if (FacebookMessengerProxy.isEnabled) {
                        FacebookMessengerProxy.openMessenger(section, rootItem)
                    } else {
                        SocialHelper.startIntentShare(ActivityUtils.getFlipboardActivity(this), rootItem, section, navFrom)
                    }
                }
                LIKE_ITEM_ID -> {
                    // Does nothing when there was no like item; the toggle receives this toolbar
                    // as its last argument.
                    likeItem?.run {
                        SocialHelper.toggleLikeItem(ActivityUtils.getFlipboardActivity(this@FLToolbar), section, rootItem, likeItem, navFrom, this@FLToolbar)
                    }
                }
                REPLY_ITEM_ID -> {
                    SocialHelper.openComments(feedItem, section, ActivityUtils.getFlipboardActivity(this), "detail_button", false)
                }
                // The nav-from label depends on canComment, and the title is taken from the author
                // section link, or the topic section link if there is no author link.
                AUTHOR_ITEM_ID -> SocialHelper.shareFromView(
                    ActivityUtils.getFlipboardActivity(this), ActivityUtils.getFlipboardActivity(this).contentView, section, rootItem, if (canComment) "detail" else "social_card", (rootItem.authorSectionLink
                        ?: rootItem.topicSectionLink)?.title
                )
                READER_MODE_ITEM_ID -> {
                    // The tap is recorded before the null check, so the flag is set even when no
                    // detail view has been shown yet.
                    setReaderModeTappedAtleastOnce(true)
                    detailView?.run {
                        toggleReaderMode()
                        UsageEvents.createItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                            .submit()
                    }
                }
                MAGAZINE_ITEM_ID -> {
                    ImageSaver.saveImageWithPermission(ActivityUtils.getFlipboardActivity(this), rootItem, section)
                }
                VIEW_ON_WEB_ITEM_ID -> {
                    SocialHelper.openUrl(ActivityUtils.getFlipboardActivity(this), rootItem)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                }
                COPY_LINK_ITEM_ID -> {
                    FeedItemActions.getReasonText(ActivityUtils.getFlipboardActivity(this), rootItem, section, navFrom).also {
                        FeedItemActions.showLessDialog(ActivityUtils.getFlipboardActivity(this), rootItem, section, it, navFrom)
                    }
                }
                REPORT_ITEM_ID -> FeedItemActions.showReportOptions(ActivityUtils.getFlipboardActivity(this), rootItem, section, navFrom)
                MARK_UNREAD_ITEM_ID -> {
                    // The item is marked unread locally first; the sync callback only logs, so a
                    // failed sync leaves the local state as it is.
                    rootItem.setRead(false)
                    val callback = object : FlapApi.ResultCallback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            if (Logger.main.isEnabled) {
                                Log.i(Logger.tag, "successfully mark unread item: ${rootItem.id}")
                            }
                        }

                        override fun onError(message: String) {
                            if (Logger.main.isEnabled) {
                                Log.w(Logger.tag, "failed to mark unread item: ${rootItem.id}")
                            }
                        }
                    }
                    FlipboardManager.instance.syncManager.markItemsUnread(FlipboardManager.instance.currentUser,
                        section.tocRemoteId, listOf(rootItem), callback)
                }
                else -> return@addMenuItemListener false
            }
            // Reached only for the ids listed above; unknown ids return false earlier so older
            // handlers can still claim them.
            true
        }

        tintMenuIcons()

        // Up mode keeps everything in overflow, so actions from the freshly inflated menu are
        // demoted again.
        if (upEnabled) {
            clearShowAsActions()
        }
    }

    /**
     * No effect when the current menu has no reader mode item, for example before updateMenu has
     * inflated it.
     */
    fun showReaderModeItem() {
        val item = menu.findItem(READER_MODE_ITEM_ID)
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item.isEnabled = true
        }
    }

    /**
     * Liked icons are tinted red; others take the theme icon color. mutate gives this icon its own
     * drawable state, so tinting does not change other users of the same resource.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val iconColor = dividerColorFor(isLiked)
        val icon = ResourcesCompat.getDrawable(resources, FlipboardUtil.getLikeButtonImageId(service, isLiked), null)!!.mutate()
        ColorFilterUtil.tint(icon, iconColor)
        return icon
    }

    /**
     * Rebuilds the menu for a web page. The handler reads webDetailView.currentUrl when tapped,
     * not when the menu is built, so it always uses the page currently shown.
     */
    fun updateWebMenu(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        menu.clear()
        ActivityUtils.getFlipboardActivity(this).menuInflater.inflate(R.menu.web_actions, menu)
        updateDfpMenu()
        addMenuItemListener { item: MenuItem ->
            when (item.itemId) {
                AUTHOR_ITEM_ID -> {
                    // The usage event is submitted even when currentUrl is null and no share
                    // screen opens.
                    UsageEvents.createMagazineEvent(section?.feedType, navFrom).submit()
                    webDetailView.currentUrl?.let { url ->
                        SocialHelper.openShareActivity(ActivityUtils.getFlipboardActivity(this), url, section, navFrom)
                    }
                }
                MESSENGER_ITEM_ID -> {
                    // A blank FeedItem carries only the current URL into the share intent; the
                    // section is passed as null.
                    val fi = FeedItem()
                    fi.setSourceURL(webDetailView.currentUrl)
                    SocialHelper.startIntentShare(ActivityUtils.getFlipboardActivity(this), fi, null, navFrom)
                }
                else -> return@addMenuItemListener false
            }
            true
        }
        tintMenuIcons()
    }

    private val isBusyView: Boolean
        get() = busyView != null
    /**
     * Throws instead of returning null when no busy view exists, which happens when displayOptions
     * lacked bit 4 or after addBackButton removed the view.
     */
    val loadingIndicator: FLBusyView?
        get() {
            if (!isBusyView) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            }
            return busyView
        }

    /**
     * Acts only when visibility actually changes. On becoming visible the icon is re-tinted with
     * the same rule as tintMenuIcons, except for a checked like item, which keeps its red.
     */
    fun updateItemVisibility(itemId: Int, visible: Boolean) {
        val menu = menu
        val findItem = menu.findItem(itemId)
        if (findItem != null && findItem.isVisible != visible) {
            findItem.isVisible = visible
            if (visible && (findItem.itemId != LIKE_ITEM_ID || !findItem.isChecked)) {
                val resourceId = findItem.icon
                if (resourceId != null) {
                    val iconColor = if (inverted) 0xffffffff.toInt() else if (darkTheme) ViewUtils.getColor(context, R.color.v2_toc_d5) else 0xff000000.toInt()
                    findItem.icon = ColorFilterUtil.tint(resourceId, iconColor)
                }
            }
        }
    }

    /**
     * showIfRoom is passed directly as the MenuItem show-as-action flags before visibility is
     * applied.
     */
    fun setItemVisibility(itemId: Int, visible: Boolean, showIfRoom: Int) {
        val item = menu.findItem(itemId)
        if (item != null) {
            item.setShowAsAction(showIfRoom)
        }
        updateItemVisibility(itemId, visible)
    }

    fun setMenuItemTitle(itemId: Int, title: String) {
        val item = menu.findItem(itemId)
        item?.title = title
    }

    /**
     * Does nothing unless a follow button exists, which needs display bit 2 and a user who is not
     * logged in.
     */
    fun setFollowSection(section: Section, navFrom: String) {
        followButton?.apply {
            setSection(section)
            setFeedId(section.tocRemoteId)
            from = navFrom
            visibility = View.VISIBLE
        }
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.setVisibility(visibility)
    }

    /**
     * Inverted takes precedence over darkTheme, then black. A checked like item is skipped so its
     * liked color survives, and the overflow icon gets the same tint.
     */
    fun tintMenuIcons() {
        val iconColor = when {
            inverted -> 0xffffffff.toInt()
            darkTheme -> ViewUtils.getColor(context, R.color.v2_toc_d5)
            else -> 0xff000000.toInt()
        }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!(item.itemId == LIKE_ITEM_ID && item.isChecked)) {
                val resourceId = item.icon
                if (resourceId != null) {
                    item.icon = ColorFilterUtil.tint(resourceId, iconColor)
                }
            }
        }
        overflowIcon?.run {
            overflowIcon = ColorFilterUtil.tint(this, iconColor)
        }
    }

    /**
     * Every inflated menu is tinted immediately, including the debug menu added by updateDfpMenu.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * Left empty so the base Toolbar cannot restyle its own title; the title is drawn by
     * titleTextView.
     */
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {
    }

    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    override fun setTitle(resId: Int) {
        val context = context
        setTitle(context.resources.getString(resId))
    }

    /**
     * Subtitles are not supported: the getter returns null and the setters below ignore their
     * input.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(subtitle: CharSequence) {
    }

    override fun setSubtitle(resId: Int) {
    }

    override fun setSubtitleTextColor(color: Int) {
    }

    /**
     * Any other listener is silently ignored; callers must go through addMenuItemListener so
     * routing through dispatchMenuItemClick is kept.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        if (listener === menuItemListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Prefers the title text view and falls back to the custom view; null when neither was
     * created.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    fun getReaderModeIconView(): View? {
        return findViewById(R.id.reader_mode)
    }

    /**
     * For example, displayOptions 5 (binary 101) yields the title and busy view but no follow or
     * personalize button.
     */
    private fun addChildViews() {
        // displayOptions flags: 1 title, 2 follow button, 4 busy view, 8 personalize button
        val hasFollowButton = (displayOptions and 2) == 2
        val hasTitle = (displayOptions and 1) == 1
        val hasLoadingSpinner = (displayOptions and 4) == 4
        val hasPersonalizeButton = (displayOptions and 8) == 8
        // The start content inset is reused as the busy view's top and bottom margin.
        val preferredHeight = contentInsetStart

        if (hasFollowButton && !FlipboardManager.instance.user.isLoggedIn) {
            val followButton = FollowButton(ActivityUtils.getFlipboardActivity(this))
            followButton.setInverted(isInverted)
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            layoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.toc_edge_space)
            addView(followButton, layoutParams)
            this.followButton = followButton
        }
        if (hasLoadingSpinner) {
            val busyView = FLBusyView(ActivityUtils.getFlipboardActivity(this)).apply {
                visibility = View.GONE
                id = R.id.loading_busy_view
            }
            // The busy view starts hidden with a fixed id; callers reach it through
            // loadingIndicator.
            val layoutParams = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            layoutParams.setMargins(0, preferredHeight, 0, preferredHeight)
            addView(busyView, layoutParams)
            this.busyView = busyView
        }
        if (hasTitle) {
            titleTextView = FLTextView(context).apply {
                setTextColor(ViewUtils.getColor(this@FLToolbar.context, if (this@FLToolbar.isInverted) R.color.v2_toc_f8 else R.color.v2_toc_ink))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@FLToolbar.resources.getDimension(R.dimen.font_size_m))
                maxLines = 2
                // Skipped in the layout editor, where the FlipboardManager instance is not set up.
                if (!this@FLToolbar.isInEditMode) {
                    typeface = FlipboardManager.instance.mediumTypeface
                }
                // Auto-size shrinks the two-line title from font_size_m down to toc_guide_x in
                // steps of 1 px.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, this@FLToolbar.resources.getDimensionPixelSize(R.dimen.toc_guide_x), this@FLToolbar.resources.getDimensionPixelSize(R.dimen.font_size_m), 1, TypedValue.COMPLEX_UNIT_PX)
                this@FLToolbar.addView(this, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            // Applied after the view exists because setTitle writes only to titleTextView.
            setTitle(titleText)
        }
        if (hasPersonalizeButton) {
            // Inflated with attachToRoot false and added with end gravity; it keeps its inflated
            // visibility until setupPersonalizeButton or hidePersonalizeButton changes it.
            personalizeButton = LayoutInflater.from(context).inflate(R.layout.toc_customize_topics_icon, this, false) as ImageView
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            addView(personalizeButton, layoutParams)
        }
    }

    /**
     * Turns auto-size off so the title keeps a fixed text size; no effect without a title view.
     */
    fun disableTitleAutoSize() {
        titleTextView?.let { TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) }
    }

    /**
     * The button is inserted at child index 0 and shares one click listener with the navigation
     * icon. Both open the origin section and finish the current activity.
     */
    fun addBackButton(originSection: Section, from: String, sectionTitle: String?) {
        val layoutId = if (inverted) R.layout.toc_toolbar_back_button_inverted else R.layout.toc_toolbar_back_button
        val backButton = ActivityUtils.getFlipboardActivity(this).layoutInflater.inflate(layoutId, this, false) as Button
        backButton.apply {
            maxLines = 1
            // The single-line label shrinks from 14 sp to 11 sp in 1 sp steps; sectionTitle wins
            // over the section's own title.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 11, 14, 1, TypedValue.COMPLEX_UNIT_SP)
            text = sectionTitle ?: originSection.title
            setPadding(paddingLeft, 0, paddingRight, 0)
        }
        addView(backButton, 0, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        val onclickListener = View.OnClickListener {
            val sectionNavigator = SectionNavigator.fromSection(originSection)
            sectionNavigator.startActivity(context, from) { it.putExtra("launched_by_flipboard_activity", false) }
            ActivityUtils.getFlipboardActivity(this).overridePendingTransition(R.anim.back_into_flipboard, R.anim.slide_left_out_of_flipboard)
            ActivityUtils.getFlipboardActivity(this).finish()
        }
        backButton.setOnClickListener(onclickListener)
        setNavigationOnClickListener(onclickListener)

        // The busy view is removed here, so loadingIndicator throws from this point on.
        if (isBusyView) {
            removeView(busyView)
            busyView = null
        }
    }

    fun hideSectionHeader() {
        sectionHeader?.visibility = View.GONE
    }

    /**
     * Created once and then only shown or hidden. It sits at the end on phones and at the start
     * otherwise.
     */
    fun showSectionHeader(section: Section, navFrom: String) {
        if (sectionHeader == null) {
            sectionHeader = CommunityGroupButton(ActivityUtils.getFlipboardActivity(this), section, navFrom).joinButton
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    (if (FlipboardManager.instance.isPhone()) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(sectionHeader, layoutParams)
        }
        sectionHeader?.visibility = View.VISIBLE
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    /**
     * Uses the shared centered params: wrap width, full height, centered gravity.
     */
    fun setCustomTitleView(viewResourceId: Int) {
        val customView = LayoutInflater.from(context).inflate(viewResourceId, this, false)
        addCustomView(customView, centeredLayoutParams)
    }

    fun isNavigationEnabled(): Boolean {
        return navigationEnabled
    }

    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    fun setReaderModeTappedAtleastOnce(readerModeTapped: Boolean) {
        this.readerModeTapped = readerModeTapped
    }

    val isReaderModeTapped: Boolean
        get() = readerModeTapped

    /**
     * The default handler claims home, personalize and settings; anything else returns false.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                ActivityUtils.getFlipboardActivity(this).navigateUp()
            }
            R.id.personalize_button -> {
                ActivityUtils.getFlipboardActivity(this).openOptionsMenu()
            }
            R.id.action_settings -> {
                FLPreferenceActivity.start(context)
            }
            else -> return false
        }
        return true
    }

    /**
     * Boxer builds reopen the main app and close this screen; other builds start the home carousel
     * with the stored usage partner id and leave this activity running.
     */
    private fun onUpClick() {
        if (FlipboardManager.instance.isBoxer) {
            FlipboardLauncher.openFlipboard(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            ActivityUtils.getFlipboardActivity(this).overridePendingTransition(R.anim.back_and_close_into_flipboard, R.anim.slide_up_out_of_flipboard)
            ActivityUtils.getFlipboardActivity(this).finish()
        } else {
            val intent = HomeCarouselActivity.buildIntent(context, "single_item_back")
            intent.putExtra("usage_partner_id", usagePartnerId)
            ActivityUtils.getFlipboardActivity(this).startActivity(intent)
        }
    }

    /**
     * Refreshes only the like item's icon when the item's commentary changes; the checked state is
     * not updated here.
     */
    internal inner class LikeStateObserver(private val partner: ConfigService) : FeedItem.CommentaryChangedObserver {

        override fun onCommentaryChanged(item: FeedItem) {
            val likeItem = menu.findItem(getLikeItemId())
            if (likeItem != null) {
                val liked = item.isLiked
                likeItem.icon = getLikeIcon(partner, liked)
            }
        }
    }

    private inner class ItemObserverAttachListener(
        private val item: FeedItem,
        private val observer: LikeStateObserver,
    ) : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {
            item.addObserver(observer)
        }

        override fun onViewDetachedFromWindow(v: View) {
            item.removeObserver(observer)
        }

    }

    /**
     * Used for like icons: checked means red, then white when inverted, then the dark theme color,
     * then black.
     */
    private fun dividerColorFor(checked: Boolean): Int {
        return when {
            checked -> ViewUtils.getColor(context, R.color.red)
            inverted -> -0x1
            darkTheme -> ViewUtils.getColor(context, R.color.v2_toc_d5)
            else -> 0xff000000.toInt()
        }
    }

    companion object {

        /**
         * One params instance shared by every toolbar for centered custom title views.
         */
        private val centeredLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /** Menu item id of like item.  */
        private val LIKE_ITEM_ID = R.id.like_item

        private val REPLY_ITEM_ID = R.id.reply_item
        private val SHARE_ITEM_ID = R.id.share_item
        private val MESSENGER_ITEM_ID = R.id.messenger_item
        private val AUTHOR_ITEM_ID = R.id.author_item
        private val READER_MODE_ITEM_ID = R.id.reader_mode
        /**
         * Exposed as a plain static field so Java code can read the magazine item id.
         */
        @JvmField
        val MAGAZINE_ITEM_ID = R.id.magazine_item
        private val VIEW_ON_WEB_ITEM_ID = R.id.view_on_web
        private val COPY_LINK_ITEM_ID = R.id.copyLinkToClipboard
        private val REPORT_ITEM_ID = R.id.report_item
        private val MARK_UNREAD_ITEM_ID = R.id.mark_unread_item

        /**
         * Divider thickness in pixels, used in dispatchDraw.
         */
        private val dividerHeight = 1

        fun getLikeItemId(): Int {
            return LIKE_ITEM_ID
        }

        /**
         * darkTheme wins over inverted, so a view with both set gets the dark toolbar style. The
         * array is read without defStyleRes and recycled before returning.
         */
        private fun wrapWithTheme(context: Context, attrs: AttributeSet?, defStyleAttr: Int): Context {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            val darkTheme = typedArray.getBoolean(R.styleable.FLToolbar_darkTheme, false)
            typedArray.recycle()
            val themeResId = when {
                darkTheme -> R.style.Widget_FlipboardTheme_ToolbarDarkTheme
                inverted -> R.style.Widget_FlipboardTheme_ToolbarInverted
                else -> R.style.Widget_FlipboardTheme_ToolbarCurrentTheme
            }
            return ContextThemeWrapper(context, themeResId)
        }
    }
}

/*
 * Hosts a Google Ad Manager banner inside a feed item layout, with an optional report ("flip")
 * icon when the ad report button is enabled. The caller must assign publisherAdView before bind,
 * measure, setActive or destroy. bind then attaches the ad view once. onMeasure sizes the ad
 * either to its own ad size or, when full bleed, to the incoming spec, and onLayout centres it.
 * setActive feeds a HoldDurationTracker and pauses or resumes the ad. The tracker calls back into
 * onHoldStarted and onHoldEnded, which log an impression and then the viewed duration.
 */
package flipboard.gui.section.item

import ads.AdHelper
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import extensions.dpToPx
import extensions.getColorCompat
import extensions.isNightMode
import extensions.pxToDp
import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemLayout
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.ColorRes2
import res.DimenRes
import res.DrawableRes
import state.ActiveStateSink
import app.feed.HoldDurationTracker

class BannerAdItemView(context: Context) : ItemLayout(context), ItemView, ActiveStateSink, HoldDurationTracker.HoldListener {

    /**
     * Lateinit, so reading it before the caller assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var publisherAdView: AdManagerAdView

    private lateinit var feedItem: FeedItem

    /**
     * Guards bind, because a second call would addView the same ad view again, and Android throws
     * IllegalStateException when a child already has a parent.
     */
    private var bound = false

    var fromBriefing = false

    var fullBleed = false

    /**
     * Last size pushed to the ad view. It starts at 0, so the first onMeasure always records a
     * size.
     */
    private var measuredWidth = 0

    private var measuredHeight = 0

    private val flipIcon = ImageView(context)

    /**
     * The setter only swaps the icon drawable. onAttachedToWindow hides the whole view while this
     * is true.
     */
    var flipping : Boolean = false
        set(value) {
            flipIcon.setImageResource(if (value) DrawableRes.ic_flip_selected else DrawableRes.ic_flip)
            field = value
        }

    /**
     * Read once at construction. When false, flipIcon is never added as a child and
     * onAttachedToWindow keeps it GONE.
     */
    private val canFlip = AdHelper.isAdReportButtonEnabled()

    init {
        val iconPadding = resources.getDimensionPixelSize(DimenRes.flip_icon_padding)
        val activity = FlipboardManager.instance.currentActivity
        // Falls back to the day tint when there is no current activity.
        val tintColor = if (activity != null && isNightMode(activity)) ColorRes2.icon_tint_night else ColorRes2.icon_tint_day
        if (canFlip) {
            flipIcon.setImageResource(DrawableRes.ic_flip)
            flipIcon.layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flipIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            flipIcon.imageTintList = ColorStateList.valueOf(getColorCompat(context, tintColor))
            addView(flipIcon)
        }
    }

    override fun isSticky(y: Int) = false

    override fun setClickListener(id: Int, clickListener: View.OnClickListener) {
        // No-op
    }

    override fun getItem() = feedItem

    private val viewTracker: HoldDurationTracker = HoldDurationTracker(this)

    /**
     * Becoming active forces VISIBLE, which undoes the GONE set in onAttachedToWindow for a
     * flipping view. The argument is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        viewTracker.setActive(active)

        if (active) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    override fun onHoldEnded(viewedDurationMillis: Long) {
        // Logs only when the item carries a viewed metric value. Otherwise the duration is
        // dropped.
        feedItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithInteger(
                    it,
                    viewedDurationMillis,
                    null,
                    null,
                    isFromBriefing()
            )
        }
    }

    override fun bind(fromSection: Section?, section: Section?, item: FeedItem?) {
        // Not idempotent, shouldn't be bound twice
        if (bound) {
            return
        }

        item ?: return

        feedItem = item
        // Read here and used by onMeasure to pick between the fixed ad size and the parent-driven
        // size.
        fullBleed = item.isMraidFullBleed

        val padding = resources.getDimensionPixelSize(DimenRes.banner_ad_vertical_margin)
        // Width wraps the content. Height is the ad's dp height converted to pixels.
        val lp = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(publisherAdView.adSize.height, context))
        // Keeps the existing horizontal margins and sets only top and bottom to the banner
        // vertical margin.
        lp.setMargins(lp.leftMargin, padding, lp.rightMargin, padding)

        publisherAdView.layoutParams = lp

        addView(publisherAdView)

        // The report dialog opens only when the parent's context is a FlipboardActivity. Otherwise
        // the click does nothing.
        flipIcon.setOnClickListener {
            (parent as? View)?.context?.let {
                if (it is FlipboardActivity) {
                    AdHelper.showReportAdDialog(
                            activity = it,
                            section = section,
                            ad = item,
                            view = this)
                }
            }
        }

        bound = true
    }

    override fun getView() = this

    fun isFullBleed() = fullBleed

    override fun onHoldStarted() {
        item.flintAd?.let { ad ->
            AdManager.logImpression(ad.impressionValue,
                    AdManager.AdEvent2.IMPRESSION,
                    ad.impression_tracking_urls,
                    isFromBriefing(),
                    ad,
                    null)
        }
    }

    /**
     * A view still marked flipping stays hidden on reattach until setActive(true) shows it again.
     */
    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }

        // Same condition as the click handler, so the icon is visible only where a click on it can
        // open the dialog.
        flipIcon.visibility = if (canFlip && (parent as? View)?.context is FlipboardActivity) View.VISIBLE else View.GONE

        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val pL = paddingLeft
        val pT = paddingTop
        val pR = r - l - paddingRight
        val pB = b - t - paddingBottom

        helper.run {
            // Centres the ad inside the padded box. For example, with paddingLeft 0, right content
            // edge 400 and ad width 320, cX = (400 - 0 - 320) / 2 = 40.
            val cX = pL + (pR - pL - widthOf(publisherAdView)) / 2
            val cY = pT + (pB - pT - heightOf(publisherAdView)) / 2
            layoutView(publisherAdView, cY, cX, pR, Gravity.START)
            placeEndView(flipIcon, pB, pL, pR, Gravity.END)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Full bleed takes the whole size of the spec. Otherwise the ad's declared dp width is
        // used in pixels.
        val childWidth = if (fullBleed) {
            MeasureSpec.getSize(widthMeasureSpec)
        } else {
            dpToPx(publisherAdView.adSize.width, context)
        }
        val childHeight = if (fullBleed) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            dpToPx(publisherAdView.adSize.height, context)
        }

        // setAdSizes runs only when the size actually changes, and only for full bleed, converting
        // the pixel size back to dp.
        if (childWidth != measuredWidth || childHeight != measuredHeight) {
            measuredWidth = childWidth
            measuredHeight = childHeight
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(pxToDp(measuredWidth, context), pxToDp(measuredHeight, context)))
            }
        }

        // The ad is always measured EXACTLY at the recorded size.
        publisherAdView.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))

        // With an UNSPECIFIED height, the view wraps the ad plus vertical padding. Any other mode
        // takes the given size.
        val childrenHeight = when {
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED -> paddingTop + helper.heightOf(publisherAdView) + paddingBottom
            else -> MeasureSpec.getSize(heightMeasureSpec)

        }

        measureView(flipIcon, widthMeasureSpec, heightMeasureSpec)
        // Width is always the full spec size, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), childrenHeight)
    }

    fun destroy() {
        publisherAdView.destroy()
    }

    fun isFromBriefing(): Boolean {
        return fromBriefing
    }
}

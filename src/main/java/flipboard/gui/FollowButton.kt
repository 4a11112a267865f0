/*
 * A follow/unfollow toggle for a Section: a "follow" text button and a "following" image sit in a
 * ViewFlipper (child 0 and child 1), and taps on either go through setFollowing. That method
 * either hands the choice to onFollowButtonClicked, or walks a chain of account checks before
 * following through the current user or asking to confirm an unfollow. When no external callback
 * is set, the flipper mirrors section.isFollowing on assignment, on attach, and on
 * FollowingChanged events from User.eventBus. Set onFollowButtonClicked before section, or the
 * setter syncs the flipper from the section first.
 */
package flipboard.gui

import account.TextItem
import account.TitleItem
import ads.AddToHomeDialog
import ads.TopicCustomizeSheet
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import dialog.AlertDialogBuilder
import dialog.AlertDialogListener
import app.feed.FlipboardLauncher
import feed.bindTo
import feed.getActivity
import flipboard.activities.AccountLoginActivity
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import flipboard.util.FlipboardLog
import res.R
import toolkit.ColorFilterUtil
import toolkit.StringFormatter
import toolkit.ViewUtils
import toolkit.observeOnMain

class FollowButton : FrameLayout {
    private val followButton: TextView by bindView(this, R.id.follow)
    private val followingButton: FLChameleonImageView by bindView(this, R.id.following)
    private val followingButtonFlipper: ViewFlipper by bindView(this, R.id.following_flipper)
    /** The section the button follows; setting it shows its following state. */
    var section: Section? = null
        /**
         * The JVM name is changed so this setter does not clash with the explicit
         * setSection(Section) method below; feedId's setter is renamed for the same reason.
         */
        @JvmName("assignSection")
        set(value) {
            field = value
            // With an external callback the caller owns the displayed state, so the section's own
            // flag is not applied.
            if (value != null && onFollowButtonClicked == null) {
                setFlipperShowsFollowing(followingButtonFlipper, value.isFollowing)
            }
        }
    var requireAccount = false
        set(value) {
            field = value
            // This reads isBriefingUser only when requireAccount is assigned, so a later change of
            // user does not restyle the button until it is set again.
            followButton.layoutParams.width = if (FlipboardManager.instance.currentUser.isBriefingUser) {
                resources.getDimensionPixelOffset(R.dimen.follower_count_min_width)
            } else {
                LayoutParams.WRAP_CONTENT
            }
            if (FlipboardManager.instance.currentUser.isBriefingUser && value) {
                val drawable = ViewUtils.getDrawable(getActivity(), R.drawable.briefing_follow_light)
                drawable.setColorFilter(ColorFilterUtil.colorFilter(context, R.color.briefing_dark_grey))
                // Draw the icon at 65% of its intrinsic size
                drawable.setBounds(0, 0, (drawable.intrinsicWidth * 0.65).toInt(), (drawable.intrinsicHeight * 0.65).toInt())
                // Compound drawables use the bounds already set, so an icon with a 40px intrinsic
                // width is drawn 26px wide.
                followButton.setCompoundDrawables(drawable, null, null, null)
                followButton.setText(R.string.follow_upper)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
                followButton.setText(R.string.upper_follow)
            }
        }
    var onShowPersonalizeSheet: (() -> Unit)? = null
    var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    /**
     * Holds the listener from the overridden setOnClickListener; it runs after each inner button's
     * own follow/unfollow handling.
     */
    private var clickListener: OnClickListener? = null
    var ad: Ad? = null
    var feedId: String? = null
        @JvmName("assignFeedId") set

    var from: String = "follow_button"

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates the row layout directly into this FrameLayout, so the bound child views exist
        // only after this call.
        li.inflate(R.layout.list_item_follow, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_out)
    }

    private fun setFollowing(following: Boolean) {
        val currentSection = section ?: return

        // The branches are tried in order and the first match wins; each login retry calls
        // setFollowing again so the whole chain runs once more.
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked?.invoke(currentSection, following)
            // The flipper is switched at once, without waiting for the callback's outcome.
            setFlipperShowsFollowing(followingButtonFlipper, following)
        } else if (following && FlipboardManager.instance.currentUser.isGuest && requireAccount) {
            // A guest who must have an account is sent to the section link instead; nothing is
            // followed here.
            FlipboardLauncher.openSectionLink(getActivity(), currentSection.toValidSectionLink(), false, from, campaign = "briefing_plus_follow")

        } else if (following && AccountSignInManager.hasPendingAccount() && requireAccount) {
            AccountLoginActivity.startLoginForResultFrom(getActivity(),
                    from,
                    TextItem(currentSection.title.orEmpty())
            ) { loginResult ->
                if (loginResult.isSuccessful) {
                    // After a successful login the follow is retried; a failed or cancelled login
                    // leaves everything unchanged.
                    setFollowing(true)
                }
            }
        } else if (currentSection.isProfile && FlipboardManager.instance.currentUser.isBriefingUser) {
            val builder = AlertDialogBuilder()
            builder.setTitleRes(R.string.need_to_login_briefing_title)
            builder.setMessageRes(R.string.need_to_login_briefing)
            builder.setPositiveButtonRes(R.string.sign_in_or_sign_up)
            builder.setNegativeButtonRes(R.string.cancel)
            builder.setListener(object : AlertDialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    AccountLoginActivity.startLoginForResultFrom(getActivity(),
                            "follow_button",
                            TitleItem(currentSection.title.orEmpty())
                    ) { loginResult ->
                        if (loginResult.isSuccessful) {
                            setFollowing(following)
                        }
                    }
                }
            })
            builder.show(getActivity().supportFragmentManager, "login")
        } else if (!following && currentSection.hasPendingChanges && FlipboardManager.instance.currentUser.sections.size <= 2) {
            getActivity().toaster.show(context.getString(R.string.cant_unfollow_section_no_items))
        } else if (following) {
            // tryShowPersonalizeSheet is passed as the follow completion callback; the flipper is
            // left alone here and changes only through onFollowingChanged or a later section
            // assignment.
            FlipboardManager.instance.currentUser.followSection(currentSection, true, true, from, currentSection.adMetrics?.follow, ad, feedId, ::tryShowPersonalizeSheet)
            FlipboardLog.showMessage(this, StringFormatter.format(context.getString(R.string.initial_follow_message), currentSection.title), -1)
        } else {
            showUnfollowConfirmation(currentSection)
            // This is reported when the dialog opens, before the user confirms; the real unfollow
            // happens in UnfollowDialogListener.
            FlipboardManager.instance.currentUser.onUnfollowTapped(currentSection)
        }
    }

    fun setFlipperShowsFollowing(flipper: ViewFlipper, following: Boolean) {
        // displayedChild is written only when it differs, so repeated syncs do not replay the fade
        // animations.
        if (following && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!following && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    fun setFollowingAlignment(center: Boolean) {
        val lp = followingButton.layoutParams as FrameLayout.LayoutParams
        lp.gravity = if (center) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        // The params are assigned back so the new gravity takes effect in layout.
        followingButton.layoutParams = lp
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val currentSection = section
        // The follow state may have changed while the view was detached, so it is synced again on
        // every attach.
        if (currentSection != null && onFollowButtonClicked == null) {
            setFlipperShowsFollowing(followingButtonFlipper, currentSection.isFollowing)
        }
        // Skipped in layout-editor previews, where the app's user and event bus are not available.
        if (!isInEditMode) {
            User.eventBus.events()
                    .filter { it is FollowingChanged }
                    .map { it as FollowingChanged }
                    .bindTo(this)
                    .observeOnMain()
                    .doOnNext { event: FollowingChanged -> onFollowingChanged(event) }
                    .subscribe()
        }
    }

    private fun onFollowingChanged(event: FollowingChanged) {
        val changedSection = event.section
        if (onFollowButtonClicked == null
                && section?.matchesRemoteId(changedSection.tocRemoteId) == true) {
            setFlipperShowsFollowing(followingButtonFlipper, changedSection.isFollowing)
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Stash a reference to the Section object so we can use it to persist
     * state as the user clicks follow or unfollow.
     *
     * @param section the section to track
     */
    fun setSection(section: Section) {
        this.section = section
    }

    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.set_follow_btn_on)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.around_white))
            followingButton.setBackgroundResource(R.drawable.set_follow_btn_off_light)
            followingButton.setDefaultColorResource(R.color.image_inverse)
        } else {
            followButton.setBackgroundResource(R.drawable.set_follow_btn_on_light)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.background_dark))
            followingButton.setBackgroundResource(R.drawable.set_follow_btn_off)
            followingButton.setDefaultColorResource(R.color.image_default)
        }
    }

    private fun showUnfollowConfirmation(section: Section) {
        val builder = AlertDialogBuilder()
        builder.setTitleRes(R.string.remove_section_confirmation_title)
        builder.setMessage(StringFormatter.format(resources.getString(R.string.remove_section_confirmation_description), section.title))
        builder.setPositiveButtonRes(R.string.remove)
        builder.setNegativeButtonRes(R.string.cancel)
        builder.setListener(UnfollowDialogListener(section, this))
        builder.showIn(getActivity(), "unfollow_confirmation")
    }

    /**
     * A plain nested class that holds the button explicitly; only the positive button unfollows,
     * and cancel leaves the section followed.
     */
    class UnfollowDialogListener(private val section: Section, private val followButton: FollowButton) : AlertDialogListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // Reads the button's from and ad when the user confirms, not when the dialog was
            // built.
            FlipboardManager.instance.currentUser.unfollowSection(this.section, true, this.followButton.from, this.section.adMetrics?.unfollow, this.followButton.ad)
            FlipboardLog.showMessageRes(this.followButton, this.followButton.context, R.string.will_remove_section_message, -1)
        }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    private fun tryShowPersonalizeSheet(section: Section) {
        // Only topics for non-briefing users qualify, and only below the favorites limit; with a
        // limit of 10 and 10 non-dynamic favorites, nothing is shown.
        if (section.isTopic
                && !FlipboardManager.instance.currentUser.isBriefingUser
                && FavoritesManager.countNonDynamicFavorites() < AppConfig.current().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            TopicCustomizeSheet.show(getActivity(), section, UsageEvent.MethodEventData.personalize, "follow_button", R.string.hint_change_appearance, R.string.generic_skip) { add ->
                if (add) {
                    // The add-to-home dialog opens only when the sheet reports true.
                    AddToHomeDialog.showAddToHomeDialog(getActivity(), section, "follow_button")
                }
            }
        }
    }
}

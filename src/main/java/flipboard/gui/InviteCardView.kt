/*
 * Shows a card inviting the user to contribute to a magazine: a default magazine image as the
 * background, the invite title and author with a circular avatar, and an action prompt with accept
 * and dismiss buttons. bind fills every view and wires both buttons to the caller's onDismissed
 * callback, which receives the accept result, or false on dismiss. Accepting first passes through
 * a login step when a pending account exists, shows a loading state on the primary button and
 * clears it when the accept call reports back. Measuring fixes the card height and gives the cover
 * the height the prompt leaves.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.feed.ActivityUtils.findActivity
import flipboard.gui.section.GroupMagazineHelper.acceptContributorInvite
import flipboard.gui.section.GroupMagazineHelper.requireLoginForInvite
import flipboard.model.Invite
import flipboard.service.PlayerConfig
import flipboard.service.Section
import flipboard.util.AccountSignInManager
import flipboard.util.ImageManager
import res.R
import util.IntentUtil
import util.StringFormatter

class InviteCardView(context: Context) : ItemLayout(context) {
    private val coverView by bindView<View>(R.id.invite_card_cover)
    private val backgroundImageView by bindView<FLMediaView>(R.id.invite_card_background_image)
    private val titleTextView by bindView<TextView>(R.id.invite_card_title)
    private val avatarImageView by bindView<FLMediaView>(R.id.invite_card_avatar)
    private val authorTextView by bindView<TextView>(R.id.invite_card_author)

    private val borderThicknessPx: Int by lazyViewDimen(R.dimen.invite_card_avatar_border)

    /**
     * Created with the host activity at construction but added to this layout only in bind.
     */
    private val inviteViews = ActionPromptView(findActivity(this))

    init {
        LayoutInflater.from(context).inflate(R.layout.invite_card_view, this)
    }

    private fun onPrimaryButtonClick(
        section: Section,
        invite: Invite,
        onDismissed: (Boolean) -> Unit,
    ) {
        // With a pending account, the accept runs only from the login callback; the return keeps
        // it from also running right away.
        if (AccountSignInManager.hasPendingAccount()) {
            requireLoginForInvite(findActivity(this), section, invite) {
                acceptInvite(section, invite, onDismissed)
            }
            return
        }
        acceptInvite(section, invite, onDismissed)
    }

    private fun acceptInvite(
        section: Section,
        invite: Invite,
        onDismissed: (Boolean) -> Unit,
    ) {
        inviteViews.actionButtonPrimary.showLoading(resources.getString(R.string.invite_accepting))

        // The loading state is cleared first, then the callback's Boolean is passed to onDismissed
        // unchanged.
        acceptContributorInvite(findActivity(this), section, invite) {
            inviteViews.actionButtonPrimary.hideLoading()
            onDismissed(it)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        with(ItemLayout) {
            layoutChild(backgroundImageView, 0, 0, r - l, 17)
            var currentY = 0
            currentY += layoutChild(coverView, 0, 0, r - l, 1)
            // no y offset needed - coverView lays out from y=0
            layoutChild(inviteViews, currentY, 0, r - l, 1)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = IntentUtil.getCardHeight()
        setMeasuredDimension(width, height)

        measureView(
            backgroundImageView,
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        // AT_MOST lets the prompt take only the height it needs, up to the card height.
        measureView(inviteViews, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        // Passed as the height already used when measuring the cover; for example, a 600px card
        // with a 200px prompt including margins leaves the cover 400px, minus padding and its own
        // margins.
        val currentY = ItemLayout.heightWithMargins(inviteViews)
        // match height to backgroundImageView
        measureChildWithMargins(
            coverView,
            widthMeasureSpec,
            0,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            currentY,
        )
    }

    fun bind(
        section: Section,
        invite: Invite,
        onDismissed: (Boolean) -> Unit,
    ) {
        titleTextView.text = invite.title
        val imageUrl = PlayerConfig.current().defaultMagazineImageURLString
        ImageManager.create(context).loadUrl(imageUrl).intoMediaView(backgroundImageView)
        // Without an author image, the avatar view is left as it was.
        if (invite.authorImage != null) {
            ImageManager.create(findActivity(this))
                .circleCropWithBorder(borderThicknessPx, Color.WHITE)
                .loadImage(invite.authorImage)
                .intoMediaView(avatarImageView)
        }
        authorTextView.text = findActivity(this).getString(R.string.invite_card_author_format, invite.authorDisplayName)


        inviteViews.titleTextView.setText(R.string.invite_prompt_title)
        inviteViews.descriptionTextView.text = StringFormatter.format(
            findActivity(this).getString(R.string.invite_prompt_description_format),
            invite.authorDisplayName,
            invite.title,
        )
        inviteViews.actionButtonPrimary.setText(R.string.invite_accept)
        inviteViews.actionButtonPrimary.visibility = VISIBLE
        inviteViews.actionButtonPrimary.setOnClickListener { onPrimaryButtonClick(section, invite, onDismissed) }
        inviteViews.actionButtonSecondary.visibility = VISIBLE
        inviteViews.actionButtonSecondary.setText(R.string.invite_dismiss)
        inviteViews.actionButtonSecondary.setOnClickListener { onDismissed(false) }

        // bind can run more than once, and adding a view that already has a parent throws, so the
        // prompt is attached only the first time.
        if (inviteViews.parent == null) addView(inviteViews)
    }
}

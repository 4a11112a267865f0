/*
 * A carousel page tile that shows a magazine cover with the title and author drawn over it, an
 * optional sponsored label near the cover's bottom edge, and a description and follow button below
 * the cover. setSize, from the CarouselPage interface, must be called before measuring, because
 * onMeasure sizes the cover from the stored width and height rather than from the measure specs.
 * onMeasure gives the description whatever height is left after padding, cover and follow button.
 * onLayout centres the cover, description and follow button as one vertical stack. setScrollOffset
 * fades the description and follow button as the page moves off centre.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import compat.ResourcesHelper;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.ItemLayout;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.StringRes;

public class PaginatedMagazineTile extends ItemLayout implements CarouselView.CarouselPage {

    /**
     * Pixel inset from item_spacing, used as the horizontal inset for text widths and as the
     * vertical gap between the cover edges and the title and sponsored label.
     */
    private int sidePadding;

    private View coverView;

    private FLTextView titleView;

    private FLTextView authorView;

    private FLTextView descriptionView;

    private FLTextView sponsoredView;

    public FollowButton followButton;

    /**
     * Cover size stored by setSize; both stay zero until it is called, which measures the cover to
     * zero size.
     */
    private int width, height;

    /**
     * Height reserved for the follow button during layout, taken from the follow icon's intrinsic
     * height rather than from the button's measured height.
     */
    private int followButtonHeight;

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setScrollOffset(float rawOffset) {
        // A rawOffset of 0 gives 1 and a rawOffset of ±1 gives 0. For example, -0.5 gives 0.5, so
        // the description alpha is 0.25 and the follow button alpha is 0.5.
        float offset = 1 - Math.abs(rawOffset);
        if (descriptionView != null) {
            descriptionView.setAlpha(offset - .25f);
        }
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.setAlpha(offset);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(IdRes.title);
        authorView = findViewById(IdRes.author);
        sponsoredView = findViewById(IdRes.sponsored);
        coverView = findViewById(IdRes.cover);
        descriptionView = findViewById(IdRes.description);
        followButton = findViewById(IdRes.follow_button);
        if (followButton != null) {
            // Limited users get a GONE button, and measure, layout, scroll fading and setItem all
            // check that visibility before touching it.
            boolean visible = !FlipboardManager.getInstance2().getCurrentUser().isLimited();
            followButton.setVisibility(visible ? VISIBLE : GONE);
        }
        sidePadding = getContext().getResources().getDimensionPixelSize(DimenRes.item_spacing);
        Drawable vipDrawable = ResourcesHelper.getDrawable(this.getResources(), DrawableRes.follow_button_icon, null);
        followButtonHeight = vipDrawable.getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y, nextY;
        // Turns r and b into the padded right and bottom edges in the view's own coordinates: r
        // becomes width minus right padding, and b becomes height minus bottom padding.
        r -= l + getPaddingRight();
        l = getPaddingLeft();
        y = getPaddingTop();
        b -= t + getPaddingBottom();
        // Calculate the rest of the layout sizes, then center, based on the verticalSpace remaining.
        int verticalSpace = b - y - getMeasuredHeightWithMargins(coverView);
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            verticalSpace -= followButtonHeight;
        }
        if (descriptionView != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
            // Space is reserved for three description lines plus margins whatever the text length,
            // so the stack's centring does not shift with the description.
            verticalSpace -= lp.topMargin + lp.bottomMargin + 3 * descriptionView.getLineHeight();
        }

        // Half the leftover goes above the cover. For example, a bottom of 800, top padding 0, a
        // 500 cover, a 40 follow icon and 70 for the description leave 190, so the cover starts at
        // 95.
        y = y + verticalSpace / 2;

        nextY = y;
        // nextY tracks the stack below the cover and advances by what layoutFromTop returns.
        nextY += layoutFromTop(coverView, nextY, l, r, Gravity.CENTER_HORIZONTAL);

        // Title and author are placed over the cover
        int textY = y + sidePadding;
        // The title starts sidePadding below the cover's top, and the author follows directly
        // under the title.
        textY += layoutFromTop(titleView, textY, l, r, Gravity.CENTER_HORIZONTAL);
        layoutFromTop(authorView, textY, l, r, Gravity.CENTER_HORIZONTAL);
        if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
            // The sponsored label is bottom-aligned sidePadding above the cover's bottom edge; y
            // is reused for that edge.
            y = y + coverView.getMeasuredHeight() - sidePadding;
            layoutFromBottom(sponsoredView, y, l, r, Gravity.CENTER_HORIZONTAL);
        }
        nextY += layoutFromTop(descriptionView, nextY, l, r, Gravity.CENTER_HORIZONTAL);
        layoutFromTop(followButton, nextY, l, r, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stored carousel size is used instead of the specs, so the cover always gets exactly
        // setSize's dimensions.
        int width = this.width;
        int height = this.height;

        coverView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // For example, a width of 400 with sidePadding 16 leaves 368 for the title, sponsored
        // label and author.
        int innerWidth = width - sidePadding * 2;
        titleView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
            sponsoredView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        authorView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Remaining height is the spec height minus padding, cover height and the follow button's
        // measured height, and it becomes the description's AT_MOST limit.
        int availableForDescription = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - height;
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            availableForDescription -= followButton.getMeasuredHeight();
        }

        if (descriptionView != null) {
            descriptionView.measure(MeasureSpec.makeMeasureSpec(width - sidePadding * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableForDescription, MeasureSpec.AT_MOST));
        }

        // The tile always takes the full spec size, whatever its children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setItem(FeedItem feedItem) {
        titleView.setText(feedItem.getTitle());
        // An author name that is null or empty gives an empty line; otherwise the name is put into
        // the by_author_format string.
        authorView.setText(feedItem.getAuthorDisplayName() != null && !feedItem.getAuthorDisplayName().isEmpty() ? String.format(getResources().getString(StringRes.by_author_format), feedItem.getAuthorDisplayName()) : "");

        if (descriptionView != null) {
            descriptionView.setText(feedItem.getDescription());
        }

        // A hidden follow button is left unconfigured; a visible one follows a Section built from
        // this feed item and reports "pagebox" as its source.
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            Section section = new Section(feedItem);
            followButton.setSection(section);
            followButton.setInverted(true);
            followButton.setFollowingAlignment(true);
            followButton.setFrom("pagebox");
        }
        if (sponsoredView != null) {
            // Sponsored items show the reason text when present, else the generic label. Other
            // items get GONE, which onMeasure and onLayout then skip.
            if (feedItem.getSponsored()) {
                if (feedItem.getReason() != null && !TextUtils.isEmpty(feedItem.getReason().getText())) {
                    sponsoredView.setText(feedItem.getReason().getText());
                } else {
                    sponsoredView.setText(getResources().getString(StringRes.sponsored_label));
                }
                sponsoredView.setVisibility(VISIBLE);
            } else {
                sponsoredView.setVisibility(GONE);
            }
        }
    }
}

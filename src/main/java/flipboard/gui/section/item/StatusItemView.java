/*
 * A card showing a status post's text, an optional image and an action bar. bind takes the text
 * from the original item, falling back to its first URL, styles it and binds the action bar.
 * onMeasure picks one of three text sizes by comparing the area the text needs with the area left
 * above the action bar, and caps the line count to that height. It then keeps the image and the
 * comment box decoration only if both fit under the text. onLayout stacks the image and text from
 * the top, or centres the text when there is no image, and pins the action bar to the bottom;
 * setTopOffset shifts all content down.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.FLTextView;
import flipboard.gui.ItemLayout;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.Logger;

import util.ViewUtils;

import res.ColorRes;
import res.DimenRes;
import res.IdRes;

public class StatusItemView extends ItemLayout implements ItemView {

    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView imageView;
    private FeedItem item;

    /**
     * Pixels of empty space above the content: subtracted from the height in onMeasure and used as
     * the starting y in onLayout.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding is not clipped, so children may draw into it.
        setClipToPadding(false);
    }

    private void setTextSizes(int size) {
        textView.applyTextSize(0, size);
    }

    @Override
    public void setClickListener(int action, OnClickListener listener) {
        // Only action 0 resolves to a view, so listeners for any other action are dropped.
        View v = getActionView(action);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    public boolean setTopOffset(int offset) {
        topOffset = offset;
        // Returns true to report that the offset is applied.
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, Section parent, FeedItem item) {
        this.item = item;

        // A non-status item is logged and its views are left unbound, but it is still stored, and
        // onMeasure reads it.
        if (!item.isStatus()) {
            Logger.main.warning("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);

        // Text and links come from findOriginal, while the ad and the action bar binding use the
        // item as passed in.
        FeedItem original = item.findOriginal();
        String status = original.getPlainText();
        // An empty text with at least one URL shows the first URL instead.
        if (TextUtils.isEmpty(status) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            status = original.getUrls().get(0);
        }
        textView.setText(FLTextUtil.buildStyledText(status, original.getSectionLinks(), parent, item.getFlintAd(), "layout", ViewUtils.getThemeColor(getContext(), ColorRes.link_color), FlipboardManager.getInstance2().getBoldSerifTypeface()));

        actionBar.bind(parent, item);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Register this view for the context menu
        ((Activity) getContext()).registerForContextMenu(this);

        textView = findViewById(IdRes.status_text);
        actionBar = findViewById(IdRes.status_action_bar);
        imageView = findViewById(IdRes.status_image);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        // r becomes the padded right edge, and b the padded bottom edge in the view's own
        // coordinates.
        r -= l + getPaddingRight();
        int y = topOffset;
        int height = b - t;
        b = height - getPaddingBottom();

        int nextY = y + getPaddingTop();
        if (imageView.getVisibility() != GONE) {
            // The image sits at the top, and the text follows below its height including margins.
            layoutFromTop(imageView, nextY, x, r, Gravity.START);
            nextY += getMeasuredHeightWithMargins(imageView);
        } else {
            // Center the text and action bar vertically
            int textHeight = getMeasuredHeightWithMargins(textView);
            int actionHeight = getMeasuredHeightWithMargins(actionBar);
            // Centring uses the height below topOffset and the top padding.
            int centerSpace = (height - nextY - textHeight - actionHeight) / 2;
            nextY += centerSpace;
        }

        // Place text and action layout
        layoutFromTop(textView, nextY, x, r, Gravity.START);
        // The action bar is bottom-aligned to the padded bottom edge, whatever the text height.
        layoutFromBottom(actionBar, b, x, r, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the usable space for the view
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The height excludes topOffset, matching the shift applied in onLayout.
        int height = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        // Determine how much space to reserve for the action bar
        // The comment box decoration is shown for now; the action bar's measure keeps it only
        // with a caption it has room for, and it may be turned off again at the end of measuring.
        actionBar.setShowCommentBoxDecoration(true);
        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // Clamped at zero so a tall action bar cannot make the text height negative.
        int availableHeight = Math.max(height - actionBar.getMeasuredHeight(), 0);

        float density = getResources().getDisplayMetrics().density;
        // The area is in dp². For example, 720 by 900 px at density 2 is 360 by 450 dp, which is
        // 162000.
        float availableArea = (width / density) * (availableHeight / density);
        String status = item.findOriginal().getPlainText();

        int mediumText = 0;
        int smallText = 0;
        if (status != null) {
            int largeTextSize = (int) (FlipboardManager.getInstance2().getResources().getDimensionPixelSize(DimenRes.status_text_large) / density);
            int mediumTextSize = (int) (FlipboardManager.getInstance2().getResources().getDimensionPixelSize(DimenRes.status_text_medium) / density);
            // Determine too-wide by dividing by .8
            int widthInEms = (int) ((width / density / largeTextSize) / 0.8f);
            int numLines = (int) Math.ceil((float) status.length() / widthInEms);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            mediumText = (int) ((numLines * (width / density) * largeTextSize * dm.scaledDensity) / density);

            widthInEms = (int) ((width / density / mediumTextSize) / 0.8f);
            numLines = (int) Math.ceil((float) status.length() / widthInEms);
            smallText = (int) ((numLines * (width / density) * mediumTextSize * dm.scaledDensity) / density);
        }

        // Get the text size we are using for our primary content
        if ((availableArea >= mediumText && availableArea > 160000f)) {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_text_large));
        } else if (availableArea >= smallText) {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_text_medium));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_text_small));
        }

        // Limit lines to available height to avoid creating any extra words
        Paint.FontMetrics lineBounds = textView.getPaint().getFontMetrics();
        float lineHeight = (lineBounds.bottom - lineBounds.top) * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra();
        // Rounded down, so a partial line never shows. For example, 450 px / 30 px gives 15 lines.
        int numLines = (int) Math.floor(availableHeight / lineHeight);
        textView.setMaxLines(numLines);

        // Measure content elements and determine space that is left for image if space exists, then re-apply image height on top of content
        measureWithMargins(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        availableHeight -= getMeasuredHeightWithMargins(textView);

        // The image is made VISIBLE on every pass so an earlier hide does not stick. Both the
        // image and the comment box decoration are hidden when their combined heights exceed the
        // remaining space.
        imageView.setVisibility(VISIBLE);
        measureWithMargins(imageView, widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredHeightWithMargins(imageView) + getMeasuredHeightWithMargins(actionBar.getCommentBoxDecorationView()) > availableHeight) {
            imageView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    public View getActionView(int action) {
        // Any action other than 0 returns null; action 0 is delegated to the action bar.
        if (action != 0) {
            return null;
        }
        return actionBar.getActionView(action);
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean isExpandable() {
        return false;
    }
}

/*
 * A numbered list entry showing a number, a title and a subtitle. setNumber must run before bind,
 * since bind copies the stored number into the number view. onMeasure chooses where the number
 * goes: to the left of the text on tablets and above it otherwise. onLayout reads that choice, so
 * it depends on a prior measure pass. Click listeners and top offsets are not supported.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemTextFormatter;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import res.DimenRes;
import res.IdRes;

public class PostItemEnumeratedView extends ViewGroup implements ItemView {

    private FLStaticTextView titleView;
    private FLStaticTextView subtitleView;
    private FLStaticTextView numberView;
    private int number;
    /**
     * Pixel gap from item_spacing, used as padding on phones, between a left-placed number and the
     * text, and between title and subtitle.
     */
    private final int spacing;
    /**
     * Set on every measure and read by onLayout; it is null until the first measure.
     */
    private NumberPosition numberPosition;
    private FeedItem item;

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = getResources().getDimensionPixelSize(DimenRes.item_spacing);
        if (FlipboardManager.getInstance2().isPhone()) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        final FeedItem original = item;
        this.item = original;

        // The tag holds the bound item; the view is also registered for the activity's context
        // menu.
        setTag(original);

        String title = ItemTextFormatter.getTitle(original);
        titleView.setText(title);

        String subtitle = ItemTextFormatter.getSubtitle(item);
        subtitleView.setText(subtitle);

        // The number shows 0 if setNumber was never called.
        numberView.setText(String.valueOf(number));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Register this view for the context menu
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = findViewById(IdRes.title);
        subtitleView = findViewById(IdRes.subtitle);
        numberView = findViewById(IdRes.number);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int right = x + numberView.getMeasuredWidth();
        int bottom = y + numberView.getMeasuredHeight();
        numberView.layout(x, y, right, bottom);

        // With numberLeft the text column starts spacing to the right of the number at the same
        // top. With numberTop it starts at the number's bottom edge with no extra gap.
        if (numberPosition == NumberPosition.numberLeft) {
            x = right + spacing;
        } else {
            y = bottom;
        }

        bottom = y + titleView.getMeasuredHeight();
        titleView.layout(x, y, x + titleView.getMeasuredWidth(), bottom);

        y = bottom + spacing;
        subtitleView.layout(x, y, x + subtitleView.getMeasuredWidth(), y + subtitleView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        // The view always takes the full spec size; the children share the padded remainder.
        setMeasuredDimension(w, h);

        // The number is measured unconstrained so it keeps its natural size.
        numberView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.UNSPECIFIED));
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        if (FlipboardManager.getInstance2().isTablet()) {
            numberPosition = NumberPosition.numberLeft;
            // For example, a width of 400, 16 padding each side, a number 30 wide and spacing 16
            // leave 322 for the title and subtitle.
            w -= numberView.getMeasuredWidth() + spacing;
        } else {
            numberPosition = NumberPosition.numberTop;
            h -= numberView.getMeasuredHeight();
        }

        titleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        // The subtitle gets only the height left after the title and one spacing gap.
        h -= titleView.getMeasuredHeight() + spacing;
        subtitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
    }

    /**
     * Empty body: this view wires no click actions.
     */
    @Override
    public void setClickListener(int action, OnClickListener listener) {

    }

    /**
     * Returns false because top offsets are not applied here.
     */
    public boolean setTopOffset(int offset) {
        return false;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean isExpandable() {
        return false;
    }

    enum NumberPosition {
        numberLeft,
        numberTop;
    }
}

/*
 * Draws thin divider lines between the item views of a section page. setPageData stores the page's
 * template, items and views and asks for a redraw. onDraw then walks the views in order and pairs
 * each one with the template area at the same index for the current orientation. It draws a right
 * or bottom divider wherever that area does not reach the page's far edge. The orientation comes
 * from setSubViewsOrientation, which does not trigger a redraw itself.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.gui.section.item.ItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import helpers.ViewUtils;

import res.ColorRes;
import res.DimenRes;

import java.util.List;

public class SectionPageDividerView extends View {

    private Paint dividerPaint;

    private List<ItemView> itemViews;

    private List<FeedItem> items;
    private SectionPageTemplate template;
    private boolean landscape;
    private boolean compactMode;

    public SectionPageDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds to the given number of decimals so that float sums landing just under 1 compare as 1.
     * Example: 0.9999 at 3 decimals scales to 999.9, rounds to 1000 and returns 1.0, so no edge
     * divider is drawn.
     */
    private float roundToDecimals(float value, int decimals) {
        float factor = (int) Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private void initPaint() {
        dividerPaint = new Paint();
        dividerPaint.setColor(ViewUtils.getColor(getContext(), ColorRes.section_divider));
        dividerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline, whatever the canvas scaling.
        dividerPaint.setStrokeWidth(0);
    }

    public void setPageData(SectionPageTemplate template, List<FeedItem> items, List<ItemView> itemViews, boolean compactMode) {
        this.template = template;
        this.items = items;
        this.itemViews = itemViews;
        this.compactMode = compactMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemViews != null) {
            int dividerMargin = getResources().getDimensionPixelSize(DimenRes.section_divider_margin);
            for (int i = 0; i < itemViews.size(); i++) {
                // Areas are looked up by the view's index, so the template must define at least as
                // many areas for this orientation as there are item views.
                SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(landscape).get(i);
                View view = itemViews.get(i).getView();
                // The check looks only at the first item, so when it holds, every divider on the
                // page is skipped. It applies only when there is more than one item.
                if (items != null && items.size() > 1) {
                    // On phones, skip dividers for compact pages or when the first item is an image or video.
                    FeedItem firstItem = items.get(0);
                    if (FlipboardManager.getInstance2().isPhone()
                            && (compactMode || firstItem.isImage() || firstItem.isVideo())) {
                        continue;
                    }
                }
                float startY = area.getY(landscape);
                float startX = area.getX(landscape);
                float bottom = roundToDecimals(area.getHeight(landscape) + startY, 3);
                float right = roundToDecimals(area.getWidth(landscape) + startX, 3);

                int viewLeft = view.getLeft();
                int viewRight = view.getRight();
                int viewTop = view.getTop();
                int viewBottom = view.getBottom();

                // A right edge below 1 means another area follows to the right, so the line goes
                // on the view's right edge.
                if (right < 1) {
                    // Draw right divider.
                    canvas.drawLine(viewRight, viewTop, viewRight, viewBottom, dividerPaint);
                }
                if (bottom < 1) {
                    // Inset the bottom divider at the outer edges of the page.
                    int leftMargin = startX > 0 ? 0 : dividerMargin;
                    int rightMargin = right < 1 ? 0 : dividerMargin;
                    canvas.drawLine(viewLeft + leftMargin, viewBottom, viewRight - rightMargin, viewBottom, dividerPaint);
                }
            }
        }
    }

    protected void setSubViewsOrientation(boolean landscape) {
        this.landscape = landscape;
    }
}

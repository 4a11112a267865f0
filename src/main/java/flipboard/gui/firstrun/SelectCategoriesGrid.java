/*
 * Lays out first-run category tiles in a fixed grid whose row and column counts depend on screen
 * size and orientation. addCategory inflates a tile, tags it with its section and binds it. The
 * static bindCategory switches a tile between its followed and unfollowed looks. onMeasure sizes
 * every child to one equal cell and reads the spacing, so it must run before onLayout, which
 * centers the block and places the children row by row.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageManager;

import res.R;

import toolbox.ViewUtils;

public class SelectCategoriesGrid extends ViewGroup {
    private int spacing;
    private int columns;
    private int rows;
    private boolean compact;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Unfollowed images are drawn grayscale at 40% opacity: saturation is set to 0, then alpha
        // is scaled by 0.4.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrix alpha = new ColorMatrix();
        alpha.setScale(1f, 1f, 1f, 0.4f);
        colorMatrix.postConcat(alpha);
        // The filter is stored in a static field so that the static bindCategory can use it; each
        // new grid rebuilds the same filter.
        grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);

        compact = false;
        // Screens whose smallest width is under 600dp get 6 rows by 3 columns in compact mode.
        // Larger screens get 3 by 6 in landscape and 5 by 4 otherwise, which gives 18, 18 or 20
        // cells.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rows = 6;
            columns = 3;
            compact = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rows = 3;
            columns = 6;
        } else {
            rows = 5;
            columns = 4;
        }
    }

    private static ColorMatrixColorFilter grayscaleFilter;

    /**
     * Applies the followed state to an inflated tile: followed tiles get the blue check, the
     * active label color, no image filter and the selected background. Unfollowed tiles get no
     * check, the themed label color, the grayscale filter and the plain background.
     */
    public static void bindCategory(Context context, View child, FLStaticTextView label, FirstRunSection section, boolean isFollowing) {
        ImageView check = (ImageView) child.findViewById(R.id.check);
        if (isFollowing) {
            check.setImageResource(R.drawable.check_blue_1x);
            label.setTextColor(ContextCompat.getColor(context, R.color.first_run_on_boarding_category_label_active));
        } else {
            check.setImageDrawable(null);
            label.setTextColor(ViewUtils.getColor(context, R.attr.first_run_on_boarding_category_label));
        }

        ImageView imageView = (ImageView) child.findViewById(R.id.image);
        String selectedImageStr = null;
        if (section.selectedImageName != null) {
            // Turns dashes into underscores and drops the last four characters. The replacement
            // keeps the length unchanged, so the original length is still correct here; for
            // example, tech-active.png becomes tech_active.
            selectedImageStr = section.selectedImageName.replaceAll("-", "_").substring(0, section.selectedImageName.length() - 4);
        }
        // With no image name, the image view and its background are left untouched.
        if (selectedImageStr != null) {
            View parent = child.findViewById(R.id.images);
            if (isFollowing) {
                imageView.setColorFilter(null);
                parent.setBackgroundResource(R.drawable.category_item_background_selected);
            } else {
                imageView.setColorFilter(grayscaleFilter);
                parent.setBackgroundResource(R.drawable.category_item_background);
            }
            // The image is fetched from a remote asset path built from the converted name plus
            // .webp, and a placeholder color is shown until it loads.
            String url = "https://cdn.flipboard.com/android_assets/" + selectedImageStr + ".webp";
            ImageManager.create(context).withPlaceholderResource(R.color.placeholder_item).loadUrl(url)
                    .into(imageView);
        }
    }

    public void addCategory(FirstRunSection section, boolean isFollowing, OnClickListener categoryClickListener) {
        // Create a view for this category
        View child = ViewGroup.inflate(getContext(), R.layout.first_run_on_boarding_category_item, null);
        child.setTag(section);
        child.setOnClickListener(categoryClickListener);

        // A missing selected image name is derived from the mask name by replacing mask with
        // active, so news-mask.png becomes news-active.png; the section object is changed in
        // place.
        if (section.selectedImageName == null && section.maskImageName != null) {
            section.selectedImageName = section.maskImageName.replace("mask", "active");
        }
        FLStaticTextView label = (FLStaticTextView) child.findViewById(R.id.label);
        label.setText(section.title);

        addView(child);

        // In compact mode the check mark is hidden, although bindCategory still sets its image.
        if (compact) {
            ImageView check = (ImageView) child.findViewById(R.id.check);
            check.setVisibility(GONE);
        }

        bindCategory(getContext(), child, label, section, isFollowing);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        // Centers the block by splitting the leftover space evenly. For example, with a width of
        // 1080, spacing of 16 and 3 columns of 349, startX is (1080 - 1047 - 32) / 2 = 0. The cell
        // size comes from the first child, which matches the others because onMeasure gives every
        // child the same size.
        int startX = (r - l - columns * (this.getChildAt(0).getMeasuredWidth()) - (columns - 1) * spacing) / 2;
        int startY = (b - t - rows * (this.getChildAt(0).getMeasuredHeight()) - (rows - 1) * spacing) / 2;
        for (int index = 0; index < count; index++) {
            // Placement is row-major: with 3 columns, index 4 lands at column 1, row 1.
            int col = index % columns;
            int row = index / columns;

            int left = startX + col * (this.getChildAt(index).getMeasuredWidth() + spacing);
            int top = startY + row * (this.getChildAt(index).getMeasuredHeight() + spacing);
            int right = left + this.getChildAt(index).getMeasuredWidth();
            int bottom = top + (this.getChildAt(index).getMeasuredHeight());
            this.getChildAt(index).layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spacing is read during measuring, so onLayout relies on a measure pass having run first.
        spacing = getResources().getDimensionPixelSize(R.dimen.grid_padding);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int numberOfChildren = this.getChildCount();
        // Each cell gets an equal share after the gaps are subtracted; for example, (1080 - 2 *
        // 16) / 3 = 349. Integer division leaves any remainder to the centering in onLayout.
        int childWidth = (measuredWidth - (columns - 1) * spacing) / columns;
        int childHeight = (measuredHeight - (rows - 1) * spacing) / rows;

        int widthMeasureSpecChild = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpecChild = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int index = 0; index < numberOfChildren; index++) {
            this.getChildAt(index).measure(widthMeasureSpecChild, heightMeasureSpecChild);
        }
    }
}

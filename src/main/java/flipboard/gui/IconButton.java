/*
 * Turns a text view into a button that swaps its label for a spinner drawn as the start compound
 * drawable. startLoading saves the label and clickability on the first call only and turns clicks
 * off; stopLoading puts both back and removes the spinner. Because the label field holds what is
 * restored, setLabel and updateLabel during loading change only what reappears. showLoading,
 * hideLoading and hideProgress just forward to these two.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * A labelled button that can show a spinner while the action it started is running. While
 * loading it shows the loading text (or only the spinner) and ignores clicks; when loading ends
 * its label and clickability come back.
 */
public class IconButton extends AppCompatTextView {

    /**
     * Text restored when loading ends; outside loading it matches the shown text.
     */
    private CharSequence label;
    private CharSequence loadingText;
    private CircularProgressDrawable progressDrawable;
    private boolean loading;
    /**
     * Captured when loading begins and handed back by stopLoading.
     */
    private boolean clickableBeforeLoading = true;
    private int backgroundTintColor;

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
        // Starts as whatever text the attributes set.
        label = getText();
    }

    /** The label; null shows the spinner instead. */
    public void setLabel(CharSequence label) {
        if (label == null) {
            startLoading(null);
        } else {
            this.label = label;
            if (loading) {
                stopLoading();
            } else {
                setText(label);
            }
        }
    }

    /** Changes the label only; a running spinner stays until loading ends. */
    public void updateLabel(CharSequence label) {
        this.label = label;
        if (!loading) {
            setText(label);
        }
    }

    /** Text shown next to the spinner by {@link #startLoading()}. */
    public void setLoadingText(CharSequence loadingText) {
        this.loadingText = loadingText;
    }

    public void startLoading() {
        startLoading(loadingText);
    }

    public void startLoading(CharSequence text) {
        // Only the first start saves state; a second call while loading would otherwise save the
        // loading text and the disabled state as the ones to restore.
        if (!loading) {
            label = getText();
            clickableBeforeLoading = isClickable();
            loading = true;
        }
        setClickable(false);
        // A null text leaves only the spinner showing.
        setText(text != null ? text : "");
        if (progressDrawable == null) {
            progressDrawable = new CircularProgressDrawable(getContext());
            progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        }
        // The spinner takes the current text colour on each start.
        progressDrawable.setColorSchemeColors(getCurrentTextColor());
        // Sized to the text size in pixels, at least 1 so the bounds are never empty; a 42.0 text
        // size gives a 42 by 42 spinner.
        int size = (int) Math.max(getTextSize(), 1f);
        progressDrawable.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(progressDrawable, null, null, null);
        progressDrawable.start();
    }

    public void showLoading(CharSequence text) {
        startLoading(text);
    }

    public void stopLoading() {
        if (progressDrawable != null) {
            progressDrawable.stop();
        }
        setCompoundDrawablesRelative(null, null, null, null);
        // On a button that is not loading, only the drawable is cleared and the text and
        // clickability stay as they are.
        if (loading) {
            loading = false;
            setClickable(clickableBeforeLoading);
            setText(label);
        }
    }

    public void hideLoading() {
        stopLoading();
    }

    public void hideProgress() {
        stopLoading();
    }

    public boolean isLoading() {
        return loading;
    }

    public int getBackgroundTintColor() {
        return backgroundTintColor;
    }

    public void setBackgroundTintColor(int color) {
        backgroundTintColor = color;
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }
}

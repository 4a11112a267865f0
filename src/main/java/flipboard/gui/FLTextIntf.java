package flipboard.gui;

/** A view that shows text set by the code (implemented by the app's text views). */
public interface FLTextIntf {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}

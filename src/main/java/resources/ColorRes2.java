package resources;

/** Typed names for the app's colours, each the same id as in R. */
public final class ColorRes2 {
    public static final int busy_indicator = R.color.busy_indicator;
    public static final int invertedText = R.color.invertedText;
    public static final int metric_bar_text = R.color.metric_bar_text;

    private ColorRes2() {
    }
}

package res;

/** Typed names for the app's font resources, each the same id as in R. */
public final class FontIds {
    public static final int black = R.font.black;
    public static final int bold = R.font.bold;
    public static final int boldSerif = R.font.bold_serif;
    public static final int light = R.font.light;
    public static final int medium = R.font.medium;
    public static final int mediumCondensed = R.font.medium_condensed;
    public static final int normal = R.font.normal;
    public static final int normalBold = R.font.normal_bold;
    public static final int normalSerif = R.font.normal_serif;

    private FontIds() {
    }
}

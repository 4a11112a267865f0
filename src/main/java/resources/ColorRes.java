package resources;

/** Typed names for the app's colours, each the same id as in R. Names read through the theme are attributes; the rest are colour resources. */
public final class ColorRes {
    public static final int actionTextColor = R.attr.actionTextColor;
    public static final int image_placeholder = R.color.image_placeholder;
    public static final int linkText = R.color.linkText;
    public static final int linkTextColor = R.attr.linkTextColor;
    public static final int textPrimary = R.color.textPrimary;
    public static final int usernameText = R.color.usernameText;

    private ColorRes() {
    }
}

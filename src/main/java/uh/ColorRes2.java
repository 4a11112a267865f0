package uh;

/** Typed names for the app's colours, each the same id as in R. */
public final class ColorRes2 {
    public static final int full_bleed_overlay = R.color.full_bleed_overlay;
    public static final int full_bleed_title_text = R.color.full_bleed_title_text;

    private ColorRes2() {
    }
}

package uh;

/** Typed names for the app's colours, each the same id as in R. Names read through the theme are attributes; the rest are colour resources. */
public final class ColorRes {
    public static final int attribution_text = R.attr.attribution_text;
    public static final int default_color = R.attr.default_color;
    public static final int expert_color = R.attr.expert_color;
    public static final int item_background = R.attr.item_background;
    public static final int primary_text = R.color.primary_text;
    public static final int reorder_item_background = R.attr.reorder_item_background;

    private ColorRes() {
    }
}

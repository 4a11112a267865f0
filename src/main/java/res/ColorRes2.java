package res;

/** Typed names for the app's colours, each the same id as in R. Names read through the theme are attributes; the rest are colour resources. */
public final class ColorRes2 {
    public static final int d = R.color.d;
    public static final int icon_tint_day = R.color.icon_tint_day;
    public static final int icon_tint_night = R.color.icon_tint_night;
    public static final int image_foreground = R.color.image_foreground;
    public static final int link = R.color.link;
    public static final int menu_background = R.attr.menu_background;
    public static final int menu_overlay = R.attr.menu_overlay;
    public static final int rate_me_background = R.color.rate_me_background;
    public static final int tint_on_dark = R.attr.tint_on_dark;
    public static final int tint_on_light = R.attr.tint_on_light;
    public static final int title_inverted_color = R.color.title_inverted_color;
    public static final int toc_tile_color_first = R.color.toc_tile_color_first;
    public static final int toc_tile_color_fourth = R.color.toc_tile_color_fourth;
    public static final int toc_tile_color_second = R.color.toc_tile_color_second;
    public static final int toc_tile_color_third = R.color.toc_tile_color_third;

    private ColorRes2() {
    }
}

package uh;

/** Typed names for the app's drawable resources, each the same id as in R. */
public final class DrawableRes {
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_volume_off = R.drawable.ic_volume_off;
    public static final int ic_volume_on = R.drawable.ic_volume_on;
    public static final int image_placeholder = R.drawable.image_placeholder;

    private DrawableRes() {
    }
}

package resources;

/** Typed names for the app's drawable resources, each the same id as in R. */
public final class DrawableRes {
    public static final int avatar_placeholder = R.drawable.avatar_placeholder;
    public static final int pause_icon = R.drawable.pause_icon;
    public static final int play_icon = R.drawable.play_icon;

    private DrawableRes() {
    }
}

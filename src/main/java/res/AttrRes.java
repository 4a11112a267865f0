package res;

/** Typed names for the app's theme attributes, each the same id as in R. */
public final class AttrRes {
    public static final int textPrimary = R.attr.textPrimary;

    private AttrRes() {
    }
}

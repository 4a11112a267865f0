package res;

/** Typed names for the app's boolean resources, each the same id as in R. */
public final class BoolIds {
    public static final int isTablet = R.bool.isTablet;

    private BoolIds() {
    }
}

package res;

/** Typed names for the app's animation resources, each the same id as in R. */
public final class AnimRes {
    public static final int back_in = R.anim.back_in;
    public static final int back_out = R.anim.back_out;
    public static final int forward_in = R.anim.forward_in;
    public static final int forward_out = R.anim.forward_out;
    public static final int slideInFromEnd = R.anim.slide_in_from_end;
    public static final int slideOutToEnd = R.anim.slide_out_to_end;
    public static final int slide_in = R.anim.slide_in;
    public static final int slide_out = R.anim.slide_out;
    public static final int stackPop = R.anim.stack_pop;
    public static final int stackPush = R.anim.stack_push;

    private AnimRes() {
    }
}

// Stand-in for the app maker's bottomsheet library (com.flipboard.bottomsheet), which no registry
// serves: the layout that shows a sheet view over its content view, peeks, expands and dismisses
// it, follows drags and taps, and tells its listeners.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The first child is the content view. A sheet is added on top of it and moved up from the
 * bottom edge: its translation is how many pixels of it show, from 0 (hidden) to the max
 * translation (the sheet's height, or the layout's height when the sheet is taller).
 */
public class BottomSheetLayout extends FrameLayout {

    /** The sheet's state. */
    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    /** Told of every state change. */
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;

    private final CopyOnWriteArrayList<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArrayList<>();
    private final View dimView;
    private final int touchSlop;

    private State state = State.HIDDEN;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private float sheetTranslation;
    private float peek;
    private ValueAnimator currentAnimator;
    private Runnable runAfterDismiss;

    private float downY;
    private float downTranslation;
    private boolean dragging;
    private boolean touchOutside;

    private final OnLayoutChangeListener sheetLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (bottom - top != oldBottom - oldTop) {
                settleAfterLayout();
            }
        }
    };

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** The first child, unless the layout holds only the sheet. */
    public View getContentView() {
        if (getChildCount() == 0) {
            return null;
        }
        View first = getChildAt(0);
        return first == dimView || first == sheetView ? null : first;
    }

    /** 0 means the default: the whole sheet, or a third of the layout when the sheet fills it. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peek = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        float max = getMaxSheetTranslation();
        float value = peek == 0 ? (hasFullHeightSheet() ? getHeight() / 3f : max) : peek;
        return Math.min(value, max);
    }

    public float getMaxSheetTranslation() {
        if (sheetView == null) {
            return 0f;
        }
        return Math.min(sheetView.getHeight(), getHeight() - getPaddingTop());
    }

    private boolean hasFullHeightSheet() {
        return sheetView == null || sheetView.getHeight() >= getHeight() - getPaddingTop();
    }

    public void showWithSheetView(View view) {
        showWithSheetView(view, null);
    }

    /**
     * Shows view as the sheet; a sheet already showing is dismissed first. The sheet peeks once
     * it has been laid out.
     */
    public void showWithSheetView(final View view, final ViewTransformer transformer) {
        if (state != State.HIDDEN) {
            dismissSheet(new Runnable() {
                @Override
                public void run() {
                    showWithSheetView(view, transformer);
                }
            });
            return;
        }
        ViewGroup.LayoutParams given = view.getLayoutParams();
        LayoutParams params;
        if (given == null) {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        } else {
            params = given instanceof LayoutParams ? (LayoutParams) given : new LayoutParams(given);
            if (params.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }
        }
        viewTransformer = transformer;
        sheetView = view;
        sheetTranslation = 0f;
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(view, params);
        view.setTranslationY(getHeight());
        view.addOnLayoutChangeListener(sheetLayoutListener);
        setState(State.PREPARING);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (sheetView == view && state == State.PREPARING) {
                            peekSheet();
                        }
                    }
                });
                return true;
            }
        });
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(getMaxSheetTranslation(), null);
        setState(State.EXPANDED);
    }

    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(getPeekSheetTranslation(), null);
        setState(State.PEEKED);
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    /**
     * Slides the sheet out; at the end it is removed, the state becomes HIDDEN and the dismissed
     * listeners are told, then runAfter runs.
     */
    private void dismissSheet(Runnable runAfter) {
        if (state == State.HIDDEN || sheetView == null) {
            return;
        }
        runAfterDismiss = runAfter;
        final View view = sheetView;
        view.removeOnLayoutChangeListener(sheetLayoutListener);
        animateTo(0f, new Runnable() {
            @Override
            public void run() {
                removeView(view);
                removeView(dimView);
                dimView.setAlpha(0f);
                dimView.setVisibility(INVISIBLE);
                sheetView = null;
                viewTransformer = null;
                sheetTranslation = 0f;
                setState(State.HIDDEN);
                for (OnSheetDismissedListener listener : dismissedListeners) {
                    listener.onDismissed(BottomSheetLayout.this);
                }
                Runnable after = runAfterDismiss;
                runAfterDismiss = null;
                if (after != null) {
                    after.run();
                }
            }
        });
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    private void setState(State newState) {
        if (newState != state) {
            state = newState;
            for (OnSheetStateChangeListener listener : stateListeners) {
                listener.onSheetStateChanged(newState);
            }
        }
    }

    private void animateTo(float target, final Runnable onEnd) {
        cancelCurrentAnimation();
        final ValueAnimator animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentAnimator == animator) {
                    currentAnimator = null;
                }
                if (!canceled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        currentAnimator = animator;
        animator.start();
    }

    private void cancelCurrentAnimation() {
        ValueAnimator animator = currentAnimator;
        currentAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    /** Moves the sheet, then lets the transformer follow and sets the dim from it. */
    private void setSheetTranslation(float translation) {
        if (sheetView == null) {
            return;
        }
        float max = getMaxSheetTranslation();
        sheetTranslation = Math.max(0f, Math.min(translation, max));
        sheetView.setTranslationY(getHeight() - sheetView.getTop() - sheetTranslation);
        float dimAlpha = 0f;
        if (viewTransformer != null) {
            View target = getContentView() != null ? getContentView() : sheetView;
            float peeked = getPeekSheetTranslation();
            viewTransformer.transformView(sheetTranslation, max, peeked, this, target);
            dimAlpha = viewTransformer.getDimAlpha(sheetTranslation, max, peeked, this, target);
        }
        dimView.setAlpha(dimAlpha);
        dimView.setVisibility(dimAlpha > 0 ? VISIBLE : INVISIBLE);
    }

    /** After the sheet or the layout changes size, the sheet is put back at its state's place. */
    private void settleAfterLayout() {
        if (sheetView == null || currentAnimator != null || dragging) {
            return;
        }
        if (state == State.EXPANDED) {
            setSheetTranslation(getMaxSheetTranslation());
        } else if (state == State.PEEKED) {
            setSheetTranslation(getPeekSheetTranslation());
        } else if (state == State.PREPARING) {
            sheetView.setTranslationY(getHeight() - sheetView.getTop());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            settleAfterLayout();
        }
    }

    private boolean isTouchable() {
        return sheetView != null && (state == State.PEEKED || state == State.EXPANDED);
    }

    private float sheetTop() {
        return getHeight() - sheetTranslation;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isTouchable()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downTranslation = sheetTranslation;
                dragging = false;
                touchOutside = ev.getY() < sheetTop();
                // A touch above the sheet is the layout's: it dismisses the sheet.
                return touchOutside;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - ev.getY();
                if (!dragging && Math.abs(dy) > touchSlop && canDrag(dy, ev)) {
                    dragging = true;
                    downY = ev.getY();
                    downTranslation = sheetTranslation;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Up drags move the sheet until it is fully out; down drags move it once the content under
     * the finger cannot scroll further up.
     */
    private boolean canDrag(float dy, MotionEvent ev) {
        if (dy > 0) {
            return sheetTranslation < getMaxSheetTranslation();
        }
        float x = ev.getX() - sheetView.getLeft();
        float y = ev.getY() - sheetTop();
        return !canScrollUp(sheetView, x, y);
    }

    private static boolean canScrollUp(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                float childLeft = child.getLeft() - view.getScrollX();
                float childTop = child.getTop() - view.getScrollY();
                boolean inside = x > childLeft && x < child.getRight() - view.getScrollX()
                        && y > childTop && y < child.getBottom() - view.getScrollY();
                if (inside && canScrollUp(child, x - childLeft, y - childTop)) {
                    return true;
                }
            }
        }
        return view.canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isTouchable()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downTranslation = sheetTranslation;
                dragging = false;
                touchOutside = ev.getY() < sheetTop();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchOutside) {
                    return true;
                }
                float dy = downY - ev.getY();
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    cancelCurrentAnimation();
                    setSheetTranslation(downTranslation + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchOutside) {
                    touchOutside = false;
                    if (ev.getY() < sheetTop()) {
                        dismissSheet();
                    }
                } else if (dragging) {
                    dragging = false;
                    // The outcome here depends only on where the drag stopped. The library's
                    // layout also tracks the release velocity, so a fast fling can expand or
                    // dismiss the sheet whatever its position.
                    settleAfterDrag();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchOutside = false;
                if (dragging) {
                    dragging = false;
                    if (state == State.EXPANDED) {
                        expandSheet();
                    } else {
                        peekSheet();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A drag ends expanded past halfway between peeked and expanded, dismissed below half the
     * peek, and peeked otherwise.
     */
    private void settleAfterDrag() {
        float peeked = getPeekSheetTranslation();
        float max = getMaxSheetTranslation();
        if (max > peeked && sheetTranslation > peeked + (max - peeked) / 2) {
            expandSheet();
        } else if (sheetTranslation < peeked / 2) {
            dismissSheet();
        } else {
            peekSheet();
        }
    }
}

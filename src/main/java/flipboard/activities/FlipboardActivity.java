package flipboard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import account.TabStateViewModel;
import com.flipboard.bottomsheet.BottomSheetLayout;
import flipboard.app.R;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.dialog.AlertDialogListener;
import flipboard.app.flipping.FlippingBitmapPool;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SharedPrefs;
import flipboard.util.FirstLaunchIntents;
import flipboard.util.LaunchIntents;
import io.reactivex.rxjava3.core.ObservableTransformer;
import kotlin.jvm.functions.Function0;
import toolbox.EventBus;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Base of the app's screens. Keeps the list of live screens, the lifecycle flags other code asks
 * about (alive, running), back-press listeners, result callbacks for started activities, runtime
 * permission requests and the screen's toolbar.
 *
 * Written in Java so callers may use both the getter and the property form of its members
 * (getScreenName() and screenName, isActive() and isActive).
 */
public class FlipboardActivity extends AppCompatActivity {

    /** Intent extras set by the home-screen widgets on the intents they launch. */
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_METHOD = "extra_widget_method";

    private static final String EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity";

    /** Broadcast on sign-out; screens close on it unless they opt out. */
    private static final String ACTION_QUIT = "flipboard.app.QUIT";

    /** Every created and not yet destroyed screen, oldest first. */
    private static final List<WeakReference<FlipboardActivity>> liveActivities = new ArrayList<>();

    /**
     * Handles a back press before the screen does. Returns true when the press was consumed.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /** Receives the result of an activity started with {@link #launchForResult}. */
    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    /** Saved state of one tab page, kept in the screen's {@link TabStateViewModel}. */
    public static final class TabState {
        @Nullable
        public final Bundle state;

        public TabState(@Nullable Bundle state) {
            this.state = state;
        }
    }

    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private final android.util.SparseArray<ActivityResultCallback> resultCallbacks = new android.util.SparseArray<>();
    private final android.util.SparseArray<PublishSubject<Boolean>> permissionRequests = new android.util.SparseArray<>();
    private int nextPermissionRequestCode = 0x4200;

    private boolean created;
    private boolean running;
    private boolean destroyed;
    private boolean stateSaved;
    private boolean fullScreen;
    private boolean backEnabled;
    private boolean allowNightMode = true;
    private boolean shouldFinishOnSignOut = true;
    private boolean checkFirstLaunch = true;
    private boolean firstLaunchChecked;

    /** Time spent on the screen before the current resume, in ms. */
    private long startTimeSpent;
    /** When the screen was last resumed, or 0 while it is paused. */
    private long startResumeTimestamp;

    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shouldFinishOnSignOut) {
                finish();
            }
        }
    };

    @Nullable
    private FLToolbar toolbar;

    @Nullable
    private Toaster toaster;

    /** The progress dialog shown with {@link #createProgressDialog}, until it is dismissed. */
    @Nullable
    private AlertDialogListener shownProgressDialog;

    @Nullable
    private BottomSheetLayout bottomSheetLayout;

    @Nullable
    private View contentView;

    /** The blocking indicator shown by {@link #getLoadingIndicator}, until it is hidden. */
    @Nullable
    private AlertDialogListener loadingDialog;

    /** Asked first on a back press; returns true when it handled the press. */
    @Nullable
    private Function0<Boolean> backPressedHandler;

    @Nullable
    private Runnable reportTimeSpentCallback;

    @Nullable
    private CustomTabsSession customTabsSession;
    @Nullable
    private CustomTabsServiceConnection customTabsConnection;

    private final EventBus<FlipboardActivity> destroyEvents = new EventBus<>();

    @Nullable
    private Handler uiHandler;

    private boolean homeActivity;
    private boolean usesDefaultLayout = true;
    private boolean shouldOpenAppFromDeepLink = true;
    private boolean navigationShown = true;
    private boolean shouldFinishResume;

    @Nullable
    private SidePanel sidePanel;

    @Nullable
    private OrientationController orientationController;

    /** The view that pages through the screen's content, if it has one. */
    @Nullable
    private View flipView;

    /**
     * Calls back each live screen of the given class (or a subclass of it).
     */
    public static <T extends FlipboardActivity> void forEachActivityOfType(Class<T> type, Function1<T, Unit> action) {
        for (FlipboardActivity activity : snapshotActivities()) {
            if (type.isInstance(activity)) {
                action.invoke(type.cast(activity));
            }
        }
    }

    /**
     * Same as {@link #forEachActivityOfType}, with a result callback.
     */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, app.feed.ResultCallback<T> callback) {
        for (FlipboardActivity activity : snapshotActivities()) {
            if (type.isInstance(activity)) {
                callback.onResult(type.cast(activity));
            }
        }
    }

    private static List<FlipboardActivity> snapshotActivities() {
        List<FlipboardActivity> result = new ArrayList<>();
        synchronized (liveActivities) {
            for (WeakReference<FlipboardActivity> ref : liveActivities) {
                FlipboardActivity activity = ref.get();
                if (activity != null) {
                    result.add(activity);
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        synchronized (liveActivities) {
            liveActivities.add(new WeakReference<>(this));
        }
        setDefaultOrientation();
        ContextCompat.registerReceiver(this, quitReceiver, new IntentFilter(ACTION_QUIT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
        FlipboardManager.getInstance().onActivityStarted(this);
        if (!firstLaunchChecked) {
            firstLaunchChecked = true;
            // A screen opened from outside the app (a link, a notification) while the first
            // launch has not been gone through sends the user there instead.
            if (checkFirstLaunch && !isLaunchedByFlipboard() && FlipboardManager.getInstance().isFirstLaunch()) {
                startActivity(FirstLaunchIntents.create(this));
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        FlipboardManager.getInstance().onActivityResumed(this);
        if (shouldFinishResume) {
            finish();
            return;
        }
        stateSaved = false;
        startResumeTimestamp = System.currentTimeMillis();
        applyFullScreen();
        // A page opened outside the app (a custom tab) reports its time once the user is back.
        if (reportTimeSpentCallback != null) {
            Runnable callback = reportTimeSpentCallback;
            reportTimeSpentCallback = null;
            callback.run();
        }
        // A crash report names the screen the user was last on.
        FlipboardManager.getInstance().getCrashInfo().lastEnteredScreen = getScreenName();
    }

    @Override
    protected void onPause() {
        running = false;
        if (startResumeTimestamp > 0) {
            startTimeSpent += System.currentTimeMillis() - startResumeTimestamp;
            startResumeTimestamp = 0;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        FlipboardManager.getInstance().onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        running = false;
        unregisterReceiver(quitReceiver);
        destroyEvents.post(this);
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
            customTabsSession = null;
        }
        synchronized (liveActivities) {
            for (int i = liveActivities.size() - 1; i >= 0; i--) {
                FlipboardActivity activity = liveActivities.get(i).get();
                if (activity == null || activity == this) {
                    liveActivities.remove(i);
                }
            }
        }
        for (int i = 0; i < permissionRequests.size(); i++) {
            permissionRequests.valueAt(i).onComplete();
        }
        permissionRequests.clear();
        resultCallbacks.clear();
        backPressedListeners.clear();
        super.onDestroy();
    }

    /**
     * Orientation the screen starts with: tablets (or devices set to act as one) rotate freely,
     * phones stay in portrait. Screens that rotate on phones too override this.
     */
    protected void setDefaultOrientation() {
        setRequestedOrientation(FlipboardManager.getInstance().useTabletLayout()
                ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Name of the screen in usage events, or null when it reports none. */
    @Nullable
    public String getPageName() {
        return null;
    }

    /** Name of the screen in analytics and crash reports. */
    public String getScreenName() {
        String pageName = getPageName();
        return pageName != null ? pageName : getClass().getSimpleName();
    }

    /** Name reported with the app's background and foreground events. */
    @Nullable
    public String usageName() {
        return getPageName();
    }

    /** The view model whose tab state the screen keeps, if it has one. */
    @Nullable
    public TabStateViewModel getTabStateViewModel() {
        return null;
    }

    /** The feed items the screen shows now, or null when it shows no feed. */
    @Nullable
    public List<FeedItem> getFeedItems() {
        return null;
    }

    /** Key of the section or page the screen shows now, or null when it shows none. */
    @Nullable
    public String getCurrentSectionKey() {
        return null;
    }

    /** The section the screen shows now, or null when it shows none. */
    @Nullable
    public Section getCurrentSection() {
        return null;
    }

    /** Called once the home feed is ready; the home screen runs what waited for it. */
    public void onHomeFeedReady() {
    }

    /** False for screens that lay out their content themselves instead of the default layout. */
    public boolean getUsesDefaultLayout() {
        return usesDefaultLayout;
    }

    public void setUsesDefaultLayout(boolean usesDefaultLayout) {
        this.usesDefaultLayout = usesDefaultLayout;
    }

    /** True from onCreate until onDestroy, while the screen is not finishing. */
    public boolean isAlive() {
        return created && !destroyed && !isFinishing();
    }

    /** True between onResume and onPause. */
    public boolean isRunning() {
        return running;
    }

    /** True once the screen has been destroyed. */
    public boolean isFinalized() {
        return destroyed;
    }

    /** True while fragment transactions may be committed (state not yet saved). */
    public boolean isSafeToCommit() {
        return isAlive() && !stateSaved;
    }

    /** True when another screen of the app started this one. */
    public boolean isLaunchedByFlipboard() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false);
    }

    public boolean getFullScreen() {
        return fullScreen;
    }

    public boolean getShouldFinishResume() {
        return shouldFinishResume;
    }

    /** A screen that only hands off to another one sets this, so coming back to it closes it. */
    public void setShouldFinishResume(boolean shouldFinishResume) {
        this.shouldFinishResume = shouldFinishResume;
    }

    /**
     * Gives the status bar a black background with light icons for dark screens such as video,
     * or the theme's own status bar colour otherwise.
     */
    public void handleStatusBarColor(boolean dark) {
        android.view.Window window = getWindow();
        if (window == null) {
            return;
        }
        int color = android.graphics.Color.BLACK;
        if (!dark) {
            android.util.TypedValue value = new android.util.TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.statusBarColor, value, true)) {
                color = value.data;
            }
        }
        window.setStatusBarColor(color);
        if (dark) {
            androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        }
    }

    /** Hides the status bar while set. */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        applyFullScreen();
    }

    private void applyFullScreen() {
        if (getWindow() == null) {
            return;
        }
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public long getStartTimeSpent() {
        return startTimeSpent;
    }

    public void setStartTimeSpent(long startTimeSpent) {
        this.startTimeSpent = startTimeSpent;
    }

    public long getStartResumeTimestamp() {
        return startResumeTimestamp;
    }

    public boolean getAllowNightMode() {
        return allowNightMode;
    }

    /** When cleared, the screen always shows in the light theme. */
    public void setAllowNightMode(boolean allowNightMode) {
        this.allowNightMode = allowNightMode;
        getDelegate().setLocalNightMode(allowNightMode ? AppCompatDelegate.MODE_NIGHT_UNSPECIFIED : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public boolean getCheckFirstLaunch() {
        return checkFirstLaunch;
    }

    /** Screens that are part of the first launch clear this, so they are not redirected to it. */
    public void setCheckFirstLaunch(boolean checkFirstLaunch) {
        this.checkFirstLaunch = checkFirstLaunch;
    }

    public boolean getShouldFinishOnSignOut() {
        return shouldFinishOnSignOut;
    }

    /** Screens close when the user signs out, unless this is cleared. */
    public void setShouldFinishOnSignOut(boolean shouldFinishOnSignOut) {
        this.shouldFinishOnSignOut = shouldFinishOnSignOut;
    }

    public boolean getBackEnabled() {
        return backEnabled;
    }

    /** When set, the toolbar's navigation button goes back like the back key. */
    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    @Nullable
    public FLToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Makes the toolbar this screen's toolbar; its navigation button then calls {@link #navigateUp}.
     */
    public void setupToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setNavigationOnClickListener(v -> navigateUp());
    }

    /**
     * The toolbar's up action: a back press when back is enabled, else the screen closes.
     */
    public void navigateUp() {
        if (backEnabled) {
            onBackPressed();
        } else {
            finish();
        }
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        if (backPressedHandler != null && backPressedHandler.invoke()) {
            return;
        }
        // The listener added last is asked first.
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        markLaunchedByFlipboard(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable Bundle options) {
        markLaunchedByFlipboard(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    private static void markLaunchedByFlipboard(Intent intent) {
        // An existing value is kept, not overwritten.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true);
        }
    }

    /**
     * Starts an activity and calls back once with its result.
     */
    public void launchForResult(Intent intent, int requestCode, Function3<Integer, Integer, Intent, Unit> callback) {
        resultCallbacks.put(requestCode, (code, resultCode, data) -> callback.invoke(code, resultCode, data));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for a runtime permission. Emits once whether it is granted, then completes.
     */
    public Observable<Boolean> requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        PublishSubject<Boolean> result = PublishSubject.create();
        int requestCode = nextPermissionRequestCode++;
        permissionRequests.put(requestCode, result);
        return result.doOnSubscribe(d -> ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PublishSubject<Boolean> result = permissionRequests.get(requestCode);
        if (result != null) {
            permissionRequests.remove(requestCode);
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            result.onNext(granted);
            result.onComplete();
        }
    }

    /**
     * The screen's content goes inside a bottom-sheet layout, so sheets can be shown over any
     * screen.
     */
    public BottomSheetLayout getBottomSheetLayout() {
        if (bottomSheetLayout == null) {
            bottomSheetLayout = new BottomSheetLayout(this);
        }
        return bottomSheetLayout;
    }

    /** The view last set with setContentView, without the sheet layout around it. */
    public View getContentView() {
        return contentView;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getBottomSheetLayout(), false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        BottomSheetLayout sheetLayout = getBottomSheetLayout();
        // The content is the sheet layout's first child; a sheet shown over it stays.
        if (contentView != null) {
            sheetLayout.removeView(contentView);
        }
        contentView = view;
        sheetLayout.addView(view, 0, params);
        if (sheetLayout.getParent() == null) {
            super.setContentView(sheetLayout);
        }
    }

    public void setFlipView(@Nullable View flipView) {
        this.flipView = flipView;
    }

    /**
     * A snapshot of what the screen shows: the paging view when there is one, else the content.
     * Null before layout. Give it back to {@link FlippingBitmapPool#release} when done.
     */
    @Nullable
    public FlippingBitmap createFlippingBitmap() {
        View view = flipView != null ? flipView : contentView;
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        FlippingBitmap snapshot = FlippingBitmapPool.obtain(view.getWidth(), view.getHeight());
        view.draw(new Canvas(snapshot.getBitmap()));
        return snapshot;
    }

    /** Shows the dialog over this screen, unless the screen can no longer take fragments. */
    public void showDialog(DialogFragment dialog) {
        if (isSafeToCommit()) {
            dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
        }
    }

    /** Closes a dialog shown with {@link #showDialog}. */
    public void dismissAlertDialog(DialogFragment dialog) {
        if (!dialog.isAdded() && !isFinalized()) {
            // A dialog whose show transaction is still pending is added first, so it can be closed.
            getSupportFragmentManager().executePendingTransactions();
        }
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Starts a progress dialog for this screen; it replaces one that is already shown.
     */
    public ProgressDialogBuilder createProgressDialog() {
        return new ProgressDialogBuilder();
    }

    /** Same as {@link #createProgressDialog}. */
    public ProgressDialogBuilder progressDialog() {
        return createProgressDialog();
    }

    /** Closes the dialog from {@link #createProgressDialog}, if one is shown. */
    public void dismissProgressDialog() {
        if (shownProgressDialog != null) {
            dismissAlertDialog(shownProgressDialog);
            shownProgressDialog = null;
        }
    }

    public final class ProgressDialogBuilder {
        private int messageRes;
        private boolean cancelable = true;
        private boolean indeterminate = true;

        public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            return this;
        }

        public ProgressDialogBuilder setMessage(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Shows the dialog while the stream runs: from subscription until it ends, fails or is
         * disposed.
         */
        public <T> ObservableTransformer<T, T> asTransformer() {
            return upstream -> upstream
                    .doOnSubscribe(d -> runOnUiThread(this::show))
                    .doFinally(() -> runOnUiThread(FlipboardActivity.this::dismissProgressDialog));
        }

        public void show() {
            dismissProgressDialog();
            AlertDialogListener dialog = new AlertDialogListener(FlipboardActivity.this, messageRes);
            dialog.setCancelable(cancelable);
            dialog.setIndeterminate(indeterminate);
            shownProgressDialog = dialog;
            showDialog(dialog);
        }
    }

    /** The transition of a screen that closes and goes back to the one before it. */
    public void overrideExitTransition() {
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    /** Short messages shown over this screen. */
    public Toaster getToaster() {
        if (toaster == null) {
            toaster = new Toaster();
        }
        return toaster;
    }

    /**
     * Shows short messages as toasts on the main thread, whichever thread asks, while the screen is
     * alive; messages for a closed screen are dropped.
     */
    public final class Toaster {
        public void show(String message) {
            show(message, Toast.LENGTH_SHORT);
        }

        public void showSuccess(String message) {
            show(message);
        }

        public void showError(String message) {
            show(message, Toast.LENGTH_LONG);
        }

        private void show(String message, int duration) {
            runOnUiThread(() -> {
                if (isAlive()) {
                    Toast.makeText(FlipboardActivity.this, message, duration).show();
                }
            });
        }
    }

    /** Starts a loading indicator that is shown while a stream runs. */
    public LoadingIndicatorBuilder loadingIndicator() {
        return new LoadingIndicatorBuilder();
    }

    public final class LoadingIndicatorBuilder {
        private int messageRes;
        private boolean blocking;
        private boolean cancelable = true;

        public LoadingIndicatorBuilder message(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /** A blocking indicator cannot be dismissed by the user before the work ends. */
        public LoadingIndicatorBuilder blocking(boolean blocking) {
            this.blocking = blocking;
            return this;
        }

        /** A cancelable indicator ends the stream when the user cancels it. */
        public LoadingIndicatorBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Shows a progress dialog from subscription until the stream ends, fails or is disposed.
         */
        public <T> ObservableTransformer<T, T> build() {
            int message = messageRes;
            boolean userCancelable = cancelable && !blocking;
            return upstream -> Observable.<T>defer(() -> {
                PublishSubject<Boolean> cancelled = PublishSubject.create();
                AlertDialogListener dialog = new AlertDialogListener(FlipboardActivity.this, message);
                dialog.setCancelable(userCancelable);
                dialog.setOnCancelListener(d -> {
                    cancelled.onNext(true);
                    return Unit.INSTANCE;
                });
                runOnUiThread(() -> showDialog(dialog));
                return upstream
                        .takeUntil(cancelled)
                        .doFinally(() -> runOnUiThread(() -> dismissAlertDialog(dialog)));
            });
        }
    }

    /** A blocking indicator shown over the screen until {@link #hideLoadingIndicator}. */
    public LoadingIndicator getLoadingIndicator() {
        return new LoadingIndicator();
    }

    public final class LoadingIndicator {
        public void show() {
            hideLoadingIndicator();
            AlertDialogListener dialog = new AlertDialogListener(FlipboardActivity.this, 0);
            dialog.setCancelable(false);
            loadingDialog = dialog;
            showDialog(dialog);
        }
    }

    public void hideLoadingIndicator() {
        if (loadingDialog != null) {
            dismissAlertDialog(loadingDialog);
            loadingDialog = null;
        }
    }

    /** An alert with a title, a message and OK and Cancel buttons; the caller shows it. */
    public dialogs.AlertDialogFragment createAlertDialog(int titleRes, int messageRes) {
        dialogs.AlertDialogFragment dialog = new dialogs.AlertDialogFragment();
        dialog.setTitle(titleRes);
        dialog.setMessage(messageRes);
        dialog.setPositiveButton(R.string.ok_button, null);
        dialog.setNegativeButton(R.string.cancel_button, null);
        return dialog;
    }

    /** Shows an alert over this screen, unless the screen can no longer take fragments. */
    public void showAlert(DialogFragment alert) {
        showDialog(alert);
    }

    /** True when a bottom sheet can be shown over the screen's content now. */
    public boolean isBottomSheetAvailable() {
        return isAlive() && bottomSheetLayout != null && bottomSheetLayout.getParent() != null
                && !bottomSheetLayout.isSheetShowing();
    }

    /** Applies the full-screen setting the user chose in the settings. */
    public void updateFullscreenMode() {
        setFullScreen(SharedPrefs.main().getBoolean("fullscreen", false));
    }

    /** Run once when the screen next resumes, e.g. on coming back from a custom tab. */
    @Nullable
    public Runnable getReportTimeSpentCallback() {
        return reportTimeSpentCallback;
    }

    public void setReportTimeSpentCallback(@Nullable Runnable reportTimeSpentCallback) {
        this.reportTimeSpentCallback = reportTimeSpentCallback;
    }

    /**
     * The session with the custom-tabs browser, or null while not connected. The first call
     * connects to the browser; later calls get the session once it is up.
     */
    @Nullable
    public CustomTabsSession getCustomTabsSession() {
        if (customTabsConnection == null) {
            String browserPackage = CustomTabsClient.getPackageName(this, null);
            if (browserPackage != null) {
                CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                        client.warmup(0);
                        customTabsSession = client.newSession(null);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        customTabsSession = null;
                    }
                };
                if (CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
                    customTabsConnection = connection;
                }
            }
        }
        return customTabsSession;
    }

    /** Posts this screen once, when it is destroyed. */
    public EventBus<FlipboardActivity> getDestroyObservable() {
        return destroyEvents;
    }

    /**
     * The steps of this screen's life from the moment of subscribing, ending after DESTROY.
     * Subscribe on the main thread.
     */
    public Observable<lifecycle.ActivityEvent> lifecycle() {
        return Observable.create(emitter -> {
            androidx.lifecycle.LifecycleEventObserver observer = (source, event) -> {
                switch (event) {
                    case ON_CREATE: emitter.onNext(lifecycle.ActivityEvent.CREATE); break;
                    case ON_START: emitter.onNext(lifecycle.ActivityEvent.START); break;
                    case ON_RESUME: emitter.onNext(lifecycle.ActivityEvent.RESUME); break;
                    case ON_PAUSE: emitter.onNext(lifecycle.ActivityEvent.PAUSE); break;
                    case ON_STOP: emitter.onNext(lifecycle.ActivityEvent.STOP); break;
                    case ON_DESTROY:
                        emitter.onNext(lifecycle.ActivityEvent.DESTROY);
                        emitter.onComplete();
                        break;
                    default: break;
                }
            };
            getLifecycle().addObserver(observer);
            emitter.setCancellable(() -> getLifecycle().removeObserver(observer));
        });
    }

    /** A handler on the main thread. */
    public Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public void setOnBackPressedHandler(@Nullable Function0<Boolean> handler) {
        backPressedHandler = handler;
    }

    public boolean isTablet() {
        return FlipboardManager.getInstance().isTablet();
    }

    public boolean isHomeActivity() {
        return homeActivity;
    }

    /** The home screen sets this; it is where the app starts. */
    public void setHomeActivity(boolean homeActivity) {
        this.homeActivity = homeActivity;
    }

    public boolean getShouldOpenAppFromDeepLink() {
        return shouldOpenAppFromDeepLink;
    }

    /**
     * A screen opened from a link outside the app, as the first of its task, opens the app when
     * it closes, unless this is cleared.
     */
    public void setShouldOpenAppFromDeepLink(boolean shouldOpenAppFromDeepLink) {
        this.shouldOpenAppFromDeepLink = shouldOpenAppFromDeepLink;
    }

    @Override
    public void finish() {
        if (shouldOpenAppFromDeepLink && !homeActivity
                && Intent.ACTION_VIEW.equals(getIntent().getAction()) && !isLaunchedByFlipboard() && isTaskRoot()
                && !FlipboardManager.getInstance().isFirstLaunch()) {
            startActivity(LaunchIntents.create(this));
        }
        super.finish();
    }

    /** False while the system navigation bar is hidden by {@link #hideNavigation}. */
    public boolean getShowNavigation() {
        return navigationShown;
    }

    /** Shows the system bars hidden with {@link #hideNavigation}. */
    public void showNavigation() {
        navigationShown = true;
        androidx.core.view.WindowInsetsControllerCompat controller = androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.show(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
        if (!fullScreen) {
            controller.show(androidx.core.view.WindowInsetsCompat.Type.statusBars());
        }
    }

    /**
     * Hides the system navigation bar, and the status bar too when {@code hideStatusBar} is set.
     * With {@code transientBySwipe} a swipe shows the bars for a moment only.
     */
    public void hideNavigation(boolean hideStatusBar, boolean transientBySwipe) {
        navigationShown = false;
        androidx.core.view.WindowInsetsControllerCompat controller = androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(transientBySwipe
                ? androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                : androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
        if (hideStatusBar) {
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars());
        }
    }

    /** Sets which way the screen is held; values are those of ActivityInfo.SCREEN_ORIENTATION_*. */
    public OrientationController getOrientationController() {
        if (orientationController == null) {
            orientationController = new OrientationController();
        }
        return orientationController;
    }

    public final class OrientationController {
        public int getOrientation() {
            return getRequestedOrientation();
        }

        public void setOrientation(int orientation) {
            setRequestedOrientation(orientation);
        }
    }

    /** The panel at the start edge over the screen's content, once enabled. */
    public SidePanel getSidePanel() {
        if (sidePanel == null) {
            sidePanel = new SidePanel();
        }
        return sidePanel;
    }

    public void setSidePanelEnabled(boolean enabled) {
        getSidePanel().setEnabled(enabled);
    }

    /** Screens deep in the app get the side panel as home does. */
    public void enableDeepDrawer(boolean enabled) {
        setSidePanelEnabled(enabled);
    }

    /**
     * A view shown at the start edge over the content. It opens only while enabled; a back press
     * closes it on screens that ask it first.
     */
    public final class SidePanel {
        private boolean enabled;
        @Nullable
        private View panelView;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) {
                close();
            }
        }

        public boolean isOpen() {
            return panelView != null;
        }

        public void open(View view) {
            if (!enabled) {
                return;
            }
            close();
            panelView = view;
            getBottomSheetLayout().addView(view, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        }

        public void close() {
            if (panelView != null) {
                getBottomSheetLayout().removeView(panelView);
                panelView = null;
            }
        }
    }
}

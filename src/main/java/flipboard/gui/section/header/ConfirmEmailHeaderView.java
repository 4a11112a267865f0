/*
 * Renders a header that asks the user to confirm an email address and sends that address to the
 * server. onFinishInflate binds the title, message, input and button, prefills the input with the
 * account's stored email and logs a display event. onMeasure and onLayout stack the title and
 * message at the top and split a bottom row between the input and the button. submitEmail checks
 * the input, sends the update on a background thread and reports the outcome on the main thread
 * through dialogs. Those dialogs appear only once setActivity has supplied an activity.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.ItemLayout;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import dialogs.AlertDialogBuilder;
import dialogs.AlertDialogListener;

import helpers.FileUtil;

import observers.EmptyObserver;

import res.IdRes;
import res.StringRes;

public class ConfirmEmailHeaderView extends ItemLayout {
    private FLTextView titleView;
    private FLTextView messageView;
    private FLEditText emailInput;
    private FLButton confirmButton;
    /**
     * Hosts the dialogs. While it is null, submitEmail still sends the request but shows no error
     * or success dialog.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the preference flag, then reports that the current user changed so listeners can check
     * again whether the prompt should show.
     */
    public static void bypassConfirmEmailPrompt() {
        FlipboardManager.getInstance2().getPrefs().edit().putBoolean(
                "pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance2().getCurrentUser().notifyUserChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(IdRes.confirm_email_title);
        messageView = (FLTextView) findViewById(IdRes.confirm_email_message);
        emailInput = (FLEditText) findViewById(IdRes.confirm_email_input);
        confirmButton = (FLButton) findViewById(IdRes.confirm_email_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
        // Prefills the address stored on the account fetched under the id "flipboard", so the user
        // can confirm it unchanged.
        String email = FlipboardManager.getInstance2().getCurrentUser().getAccount("flipboard").getEmail();
        emailInput.setText(email);

        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        usageEvent.set("type", "confirm_email");
        usageEvent.submit();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        // The value returned by layoutFromTop advances top, so the message sits directly below the
        // title.
        top += layoutFromTop(titleView, top, left, right, Gravity.CENTER);
        layoutFromTop(messageView, top, left, right, Gravity.CENTER);
        // The button takes the right end, and the input fills from left up to it. Example: inner
        // width 400 and button 100 put the button at 300–400 and the input at 0–300. Both sit on
        // the bottom of the inner height.
        right -= getMeasuredWidthWithMargins(confirmButton);
        int bottom = getPaddingTop() + height;
        layoutFromBottom(confirmButton, bottom, right, r - l - getPaddingRight(), Gravity.CENTER);
        layoutFromBottom(emailInput, bottom, left, right, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The button's width is passed as already used, so the input is measured in what is left
        // of the row. This is why the button must be measured first.
        measureChildWithMargins(emailInput, widthMeasureSpec, getMeasuredWidthWithMargins(confirmButton), heightMeasureSpec, 0);
        // The bottom row is as tall as its taller child. The total height is title plus message
        // plus that row, resolved against the parent's constraint.
        int buttonsHeight = Math.max(getMeasuredHeightWithMargins(emailInput), getMeasuredHeightWithMargins(confirmButton));
        int h = getMeasuredHeightWithMargins(titleView) + getMeasuredHeightWithMargins(messageView) + buttonsHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ViewGroup.resolveSize(h, heightMeasureSpec));
    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    public void submitEmail() {
        // Trimmed so that input made only of spaces counts as empty and is rejected before any
        // request is made.
        final String email = emailInput.getText().toString().trim();
        if (FileUtil.isEmpty(email)) {
            showErrorDialog(getResources().getString(StringRes.email_empty_error));
        } else {
            // The request runs on the IO scheduler and its callbacks run on the main thread, since
            // they show dialogs and touch the current user.
            FlipboardManager.getInstance2().getFlapClient().getClient().updateEmail(email)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver<FlapObjectResult<String>>() {

                @Override
                public void onError(Throwable t) {
                    // A network or parsing failure shows a fixed localized message, not the
                    // details of the error.
                    if (activity != null) {
                        String errorMessage = activity.getString(StringRes.confirm_email_failed);
                        showErrorDialog(errorMessage);
                    }
                }

                @Override
                public void onNext(FlapObjectResult<String> result) {
                    if (activity != null) {
                        // A response that reports failure shows the server's display message as it
                        // is.
                        if (!result.success) {
                            showErrorDialog(result.displaymessage);
                        } else {
                            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder();
                            dialogBuilder.setTitleResId(StringRes.confirm_email_sent_title);
                            // The sent-confirmation message is formatted with the address that was
                            // submitted.
                            dialogBuilder.setMessage(String.format(getResources()
                                    .getString(StringRes.confirm_email_sent_message), email));
                            dialogBuilder.setNegativeButtonResId(StringRes.not_now);
                            dialogBuilder.setPositiveButtonResId(StringRes.open_mail);
                            dialogBuilder.setListener(new AlertDialogListener() {
                                @Override
                                public void onNegativeClick(DialogFragment fragment) {
                                    UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                    usageEvent.set("type", "confirm_email_prompt");
                                    usageEvent.set("method", "not_now");
                                    usageEvent.submit();
                                }

                                @Override public void onPositiveClick(DialogFragment fragment) {
                                    UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory
                                            .alert);
                                    usageEvent.set("type", "confirm_email_prompt");
                                    usageEvent.set("method", "open_mail");
                                    usageEvent.submit();

                                    // Opens the main screen of an email app that the system
                                    // chooses. The null checks guard both the context and the
                                    // intent.
                                    final Intent mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                                    if (ConfirmEmailHeaderView.this.getContext() != null && mailIntent != null) {
                                        ConfirmEmailHeaderView.this.getContext().startActivity(mailIntent);
                                    }
                                }
                            });
                            dialogBuilder.show(activity, "confirm_success_dialog");

                            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory
                                    .alert);
                            usageEvent.set("type", "confirm_email_prompt");
                            usageEvent.submit();

                            // If the confirmed address differs from the one stored on the account,
                            // the user's state is refreshed so it picks up the new address.
                            String currentEmail = FlipboardManager.getInstance2().getCurrentUser().getAccount("flipboard").getEmail();
                            if (!email.equals(currentEmail)) {
                                FlipboardManager.getInstance2().getCurrentUser().refreshState();
                            }
                        }
                    }
                }

                // Completion needs no action; results are handled in onNext and onError.
                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Does nothing without an activity, so even the empty-input error stays silent until
     * setActivity is called.
     */
    void showErrorDialog(String msg) {
        if (activity != null) {
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder();
            dialogBuilder.setTitleResId(StringRes.error_title);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButtonResId(StringRes.ok_button);
            dialogBuilder.show(activity, "error_dialog");
        }
    }
}

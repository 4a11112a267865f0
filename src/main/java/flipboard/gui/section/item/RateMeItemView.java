/*
 * A feed card asking the user to rate the app, with rate, deny and feedback controls wired in
 * onFinishInflate. Accepting and denying both save the answer in preferences under "rate_state"
 * and on the current user. They then submit a usage event carrying how many times the prompt has
 * been shown, read from "rate_me_shown_count". Accepting opens the rating link and, after a delay,
 * shows a thanks message. Denying animates the buttons out and brings in a feedback title and
 * link. bind stores only the item and the background colour.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.AppConfig;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import res.ColorRes2;
import res.IdRes;
import res.StringRes;
import app.feed.HelpshiftHelper;

public class RateMeItemView extends FrameLayout implements ItemView {

    /**
     * Set up in onFinishInflate, and used by the rate and deny handlers to hide or animate the
     * choice buttons.
     */
    View rateButton;
    View denyButton;
    View laterButton;

    TextView titleView;
    TextView subtitleView;
    private FLTextView linkView;
    private FeedItem item;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onRateDenied() {
        FlipboardManager.getInstance2().getPrefs().edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance2().getCurrentUser().setRateState("no");


        // The event is logged as an alert exit of type rate_app with target "rate denied".
        UsageEvent rateApp = UsageEvent.create(EventAction.exit, EventCategory.alert);
        rateApp.set(CommonEventData.type, "rate_app");
        rateApp.set(CommonEventData.target_id, "rate denied");
        // The shown count defaults to 0 when the preference is missing.
        int rateMeShownCount = FlipboardManager.getInstance2().getPrefs().getInt("rate_me_shown_count", 0);
        rateApp.set(CommonEventData.number_items, rateMeShownCount);
        rateApp.submit();

        titleView.setText(getResources().getString(StringRes.rate_me_feedback));

        // Child clipping is turned off before the slide animations, so translated views are not
        // cut at their bounds.
        setClipChildren(false);

        // Rate and deny slide down by their own height while later slides up, each fading out over
        // 400 ms.
        rateButton.animate().translationY(rateButton.getHeight()).alpha(0f).setDuration(400).start();
        denyButton.animate().translationY(denyButton.getHeight()).alpha(0f).setDuration(400).start();
        laterButton.animate().translationY(-laterButton.getHeight()).alpha(0f).setDuration(400).start();

        titleView.setVisibility(VISIBLE);
        linkView.setVisibility(VISIBLE);

        // The title starts one height below its place and the link one height above, both
        // transparent. They then slide in over the same 400 ms as the outgoing buttons.
        titleView.setTranslationY(titleView.getHeight());
        linkView.setTranslationY(-linkView.getHeight());
        titleView.setAlpha(0f);
        linkView.setAlpha(0f);
        titleView.animate().alpha(1f).translationY(0f).setDuration(400).start();
        linkView.animate().alpha(1f).translationY(0f).setDuration(400).start();

        // Redraws once at 400 ms, when the slide animations have finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    public void onRateAccepted() {
        FlipboardManager.getInstance2().getPrefs().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance2().getCurrentUser().setRateState("yes");

        ConfigSetting config = AppConfig.getConfigSetting();
        // When isBoxer is true the briefing rating URL is used, otherwise the app rating URL; it
        // is opened with an ACTION_VIEW intent.
        Uri uri = Uri.parse(FlipboardManager.getInstance2().isBoxer() ? config.getAppRatingBriefingURL() : config.getAppRatingURL());
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        UsageEvent rateApp = UsageEvent.create(EventAction.exit, EventCategory.alert);
        rateApp.set(CommonEventData.type, "rate_app");
        rateApp.set(CommonEventData.target_id, "rate clicked");
        int rateMeShownCount = FlipboardManager.getInstance2().getPrefs().getInt("rate_me_shown_count", 0);
        rateApp.set(CommonEventData.number_items, rateMeShownCount);
        rateApp.submit();

        // The same shown count is also sent to analytics as "willing_to_rate" under the key
        // "quantity".
        Bundle params = new Bundle();
        params.putInt("quantity", rateMeShownCount);
        FlipboardManager.getInstance2().getAnalytics()
                .logEvent("willing_to_rate", params);

        // After 1000 ms the card shows the thanks and feedback texts. The buttons become INVISIBLE
        // rather than GONE, so they keep their space.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setText(getResources().getString(StringRes.rate_me_thanks));
                subtitleView.setText(getResources().getString(StringRes.rate_me_feedback));
                titleView.setVisibility(VISIBLE);
                subtitleView.setVisibility(VISIBLE);
                rateButton.setVisibility(INVISIBLE);
                denyButton.setVisibility(INVISIBLE);
                laterButton.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    /**
     * The context is cast to Activity, so the card must be hosted directly in an Activity.
     */
    public void openFeedback() {
        HelpshiftHelper.openChat((Activity) getContext(), "layout");
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, Section parent, FeedItem item) {
        this.item = item;
        // Binding does not restore texts or button visibility that earlier taps changed on this
        // view.
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes2.rate_me_background));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rateButton = findViewById(IdRes.rate_yes);
        rateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateAccepted();
            }
        });

        denyButton = findViewById(IdRes.rate_no);
        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDenied();
            }
        });

        // This feedback view is also kept as linkView below, which the deny path fades in.
        findViewById(IdRes.rate_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        laterButton = findViewById(IdRes.rate_later);

        titleView = findViewById(IdRes.rate_title);
        subtitleView = findViewById(IdRes.rate_subtitle);
        linkView = findViewById(IdRes.rate_feedback);
        // Adds underlining to the link's existing paint flags.
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Empty body: click actions are handled by the card's own listeners.
     */
    @Override
    public void setClickListener(int action, OnClickListener listener) {

    }

    public boolean setTopOffset(int offset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean isExpandable() {
        return false;
    }
}

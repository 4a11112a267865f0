package flipboard.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import kotlin.Unit;

/**
 * A screen that shows the items of one section, or one of its items in detail. The section comes
 * from the "extra_section_id" extra and the item from "extra_current_item"; both are read in
 * onCreate, before a subclass sets up its views.
 */
public abstract class FeedActivity extends FlipboardActivity {

    /** The app's manager; set in onCreate. */
    protected FlipboardManager flipboardManager;

    /** The section the items come from, or null when the intent names none. */
    @Nullable
    protected Section section;

    /** The id of the item the screen opened on, or null when the intent names none. */
    @Nullable
    protected String sectionItemId;

    /** That item, once it is found among the section's items; null until then. */
    @Nullable
    protected FeedItem sectionItem;

    /** False when the screen was opened from outside the app: a link, a widget or a notification. */
    protected boolean launchedFromApp;

    /** Whether the bars name the place the screen was opened from; only done for outside launches. */
    protected boolean showNavLabel;

    /** Whether a drag on the screen may turn its pages; off while the content takes the drags itself (an image being panned). */
    protected boolean flipGesturesEnabled = true;

    private boolean detailMode;

    private final UsageTracker usageTracker = new UsageTracker();

    /** Whether the user has interacted with the item shown, for the item's usage events. */
    public static final class UsageTracker {
        private boolean engaged;

        public boolean isEngaged() {
            return engaged;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        flipboardManager = FlipboardManager.getInstance();
        super.onCreate(savedInstanceState);
        launchedFromApp = isLaunchedByFlipboard();
        showNavLabel = !launchedFromApp;
        String sectionId = getIntent().getStringExtra("extra_section_id");
        if (sectionId != null) {
            section = findOpenSection(sectionId);
        }
        sectionItemId = getIntent().getStringExtra("extra_current_item");
        if (section != null && sectionItemId != null) {
            sectionItem = section.getItem(sectionItemId);
        }
    }

    /**
     * The section with the given id: one the user follows, else one a live screen shows (its items
     * are loaded there), else a new section that still has to be fetched.
     */
    private Section findOpenSection(String sectionId) {
        Section followed = flipboardManager.getUser().getSection(sectionId);
        if (followed != null) {
            return followed;
        }
        final Section[] shown = new Section[1];
        forEachActivityOfType(FlipboardActivity.class, activity -> {
            Section current = activity.getCurrentSection();
            if (shown[0] == null && current != null && current.matchesRemoteId(sectionId)) {
                shown[0] = current;
            }
            return Unit.INSTANCE;
        });
        return shown[0] != null ? shown[0] : flipboardManager.getUser().getSectionById(sectionId);
    }

    @Nullable
    @Override
    public Section getCurrentSection() {
        return section;
    }

    public boolean isFlipGesturesEnabled() {
        return flipGesturesEnabled;
    }

    /** Whether the screen shows a single item in detail rather than a feed. */
    public boolean isDetailMode() {
        return detailMode;
    }

    /** In detail mode, the user's taps on the item count as engagement (see {@link #getUsageTracker}). */
    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    @Nullable
    public UsageTracker getUsageTracker() {
        return detailMode ? usageTracker : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (detailMode && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            usageTracker.engaged = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The view the screen's content sits in; its first child is the content. */
    @Nullable
    public View getContentContainer() {
        View content = getContentView();
        return content != null && content.getParent() instanceof View ? (View) content.getParent() : null;
    }

    /** Lays the content out again, as after a configuration change. */
    public void refreshLayout() {
        View content = getContentView();
        if (content != null) {
            content.requestLayout();
        }
    }

    /** Applies the screen's orientation policy: the app's default one. */
    protected void enforceOrientation() {
        setDefaultOrientation();
    }

    /** What the screen shows, for usage and reports: "section" here, "item" on a detail screen. */
    public String getSourceType() {
        return "section";
    }

    /** The items the screen shows now. */
    public List<FeedItem> getCurrentItems() {
        return section != null ? section.getItems() : Collections.emptyList();
    }

    /** The web address of what the screen shows, or null when it has none. */
    @Nullable
    protected String getSourceUrl() {
        return sectionItem != null ? sectionItem.getSourceURL() : null;
    }
}

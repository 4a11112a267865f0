/*
 * Builds a bottom-sheet view where the user types a caption with mentions and picks a magazine to
 * flip the current item into. A magazine can be picked by tapping the embedded list or through a
 * MagazineUserEvent on the user event bus, and both go to publishTo. publishTo first uploads a
 * local image to a reserved URL when one is needed, then either creates a dummy magazine on the
 * server or posts straight away through sendFlip. sendFlip fills a usage event and hands the
 * request to submitFlap, which does its work on the io scheduler and reports the outcome on the
 * main thread. sourceUrl and needsUpload are shared state that the upload step rewrites before
 * publishing again.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import ads.MagazineActions;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineUserEvent;
import flipboard.service.Section;
import flipboard.service.ServiceEvent;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import reactive.EmptyObserver;
import reactive.ViewLifecycle;

import app.feed.StringPair;
import common.ImageToUpload;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import kotlin.Unit;

import res.R;

import toolbox.MapUtil;
import toolbox.StringUtil;

import app.usage.UsageEvents;

import flipboard.json.JsonConverter;

import io.reactivex.rxjava3.core.Observable;

import kotlin.jvm.functions.Function1;

import io.reactivex.rxjava3.functions.Function;

public class MagazinePickerSheet {

    final FlipboardActivity activity;
    /**
     * Optional; notified when the caption field is clicked or gains focus, and null until
     * setListener is called.
     */
    private TapListener listener;
    private final View view;

    /**
     * Called on the UI thread once a flip or a magazine creation has been started, not once it has
     * finished.
     */
    private DoneListener doneListener;

    /**
     * Starts as the item's source URL and is replaced by the reserved upload URL once a local
     * image has been uploaded.
     */
    private String sourceUrl;
    /**
     * True only for image items whose source URL is not a network URL; cleared after a successful
     * upload so that the next publishTo call posts directly.
     */
    private boolean needsUpload;
    private FLMentionEditText mentionEditText;
    private final Section section;
    private final FeedItem item;
    private final String navFrom;
    /**
     * Marks the usage event as promoted, and is passed to sendFlip both for existing magazines and
     * for newly created ones.
     */
    private boolean promoted;
    /**
     * May be null; it is attached to the usage event only when set.
     */
    private final UsageEvent.Filter filter;

    public interface TapListener {
        void onTap();
    }

    /**
     * Delegates with a null usage filter.
     */
    public MagazinePickerSheet(FlipboardActivity activity, Section section, FeedItem item, String defaultText, String navFrom, DoneListener doneListener, boolean promoted) {
        this(activity, section, item, defaultText, navFrom, doneListener, promoted, null);
    }

    public MagazinePickerSheet(FlipboardActivity activity, final Section section, final FeedItem item, final String defaultText, String navFrom, DoneListener doneListener, boolean promoted, UsageEvent.Filter filter) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // attachToRoot is false, so the bottom-sheet layout only supplies layout params and the
        // view is not attached here; getView exposes it.
        view = inflater.inflate(R.layout.flip_magazine_with_picker, activity.getBottomSheetLayout(), false);
        LinearLayout magazinePickerLayout = (LinearLayout) view.findViewById(R.id.flip_magazine_picker);
        mentionEditText = (FLMentionEditText) view.findViewById(R.id.flip_magazine_edit_text);
        this.activity = activity;
        this.section = section;
        this.item = item;
        this.navFrom = navFrom;
        this.promoted = promoted;
        this.filter = filter;
        mentionEditText.init(activity, "flipboard", null);
        mentionEditText.setText(defaultText);
        this.doneListener = doneListener;
        sourceUrl = item.getSourceURL();
        // An image item whose source is a local path or a content reference gets needsUpload true,
        // while an item with an http or https source does not.
        needsUpload = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);
        // The section may be null, in which case no table-of-contents id is passed to the picker
        // or to the flip request.
        String tocRemoteId = section != null ? section.getTocRemoteId() : null;
        // Selecting a magazine in the list publishes to it; the Kotlin callback returns null in
        // place of Unit.
        FlipMagazineListView flipToMagazinePicker = new FlipMagazineListView(activity, tocRemoteId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                publishTo(magazine);
                return null;
            }
        });
        magazinePickerLayout.addView(flipToMagazinePicker.getContentView());

        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTap();
                }
            }
        });
        // Gaining focus notifies the tap listener as well as clicking does, so the listener can
        // fire on either path.
        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (listener != null && hasFocus) {
                    listener.onTap();
                }
            }
        });

        // The subscription ends when the view detaches, and events are handled on the main thread.
        // A MagazineUserEvent is matched by remote id against the user's magazines, and the item
        // is published to the first match; an id that matches nothing is ignored.
        User.eventBus.observe().compose(ViewLifecycle.untilDetached(view)).observeOn(AndroidSchedulers.mainThread()).subscribe(new EmptyObserver<ServiceEvent>() {
            @Override
            public void onNext(ServiceEvent serviceEvent) {
                super.onNext(serviceEvent);
                if (serviceEvent instanceof MagazineUserEvent) {
                    String remoteId = ((MagazineUserEvent) serviceEvent).getRemoteId();
                    for (Magazine magazine : FlipboardManager.getInstance().getUser().getMagazines()) {
                        if (magazine.remoteid.equals(remoteId)) {
                            publishTo(magazine);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the caption and source URL to the single target magazine. The success map runs on the
     * io thread: it refreshes the target magazine's section if the user has one, saves the user
     * and submits the usage event. A result whose success is false is thrown, so it reaches
     * onError instead.
     */
    private static void submitFlap(String body, final Magazine targetMagazine, String sourceURL, String tocRemoteId, List<MentionLink> clickActions, final UsageEvent event, final FeedItem item) {
        FlipboardManager.getInstance().getFlapClient()
                .getClient()
                .compose(body, targetMagazine.service, sourceURL, tocRemoteId,
                        Collections.singletonList(targetMagazine.magazineTarget), clickActions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> stringFlapObjectResult) {
                        if (stringFlapObjectResult.success) {
                            Section section = FlipboardManager.getInstance().getUser().getSection(targetMagazine.remoteid);
                            if (section != null) {
                                FeedUpdater.refreshSection(section, false, false, -1, null, Collections.<String, Object>emptyMap(), false);
                            }
                            FlipboardManager.getInstance().getUser().saveIfModified(true);
                            event.submit(true);
                        } else {
                            throw new RuntimeException("Flap returned false");
                        }
                        return stringFlapObjectResult;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmptyObserver<FlapObjectResult<String>>() {
                    @Override
                    public void onNext(FlapObjectResult<String> value) {
                        // On success, the ad flip metric is logged only if the item carries an ad
                        // that has metric values.
                        Ad flintAd = item.getFlintAd();
                        if (flintAd != null) {
                            AdMetricValues adMetricValues = flintAd.getMetricValues();
                            if (adMetricValues != null) {
                                AdManager.logAdMetricSimple(adMetricValues.getFlip(), flintAd, true, false);
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        final Context context = FlipboardManager.getInstance().getAppContext();
                        String message;
                        // The error text depends on connectivity at the time of the failure: the
                        // offline message when disconnected, the generic flip error otherwise.
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            message = context.getString(R.string.flip_error_offline);
                        } else {
                            message = context.getString(R.string.flip_error);
                        }
                        new MessageBar(context).show(message);
                    }
                });
    }


    /**
     * Creates the dummy magazine on the server from its title, visibility and link, then flips
     * into the magazine the server returns rather than into the dummy that was passed in.
     */
    private void createMagazine(final Magazine magazine) {
        final FlipboardManager manager = FlipboardManager.getInstance();
        FlapApi.ResultCallback<Map<String, Object>> callback = new FlapApi.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                // If the response has no magazine map, or the map does not convert, nothing
                // further happens and no error is shown.
                Map<String, Object> magazineData = MapUtil.getMap(map, "magazine");
                if (magazineData != null) {
                    final Magazine magazine = JsonConverter.convert(JsonConverter.toJsonElement(magazineData), Magazine.class);
                    if (magazine != null) {
                        // The description length is reported as null when there is no description.
                        MagazineActions.INSTANCE.submitMagazineVisibilityEvent(magazine.magazineVisibility, 1, MagazinePickerSheet.this.navFrom,
                                magazine.description != null ? Integer.valueOf(magazine.description.length()) : null,
                                FlipboardLog.extractMagazineId(magazine.remoteid), magazine.title);
                        // The magazine is added to the user before the flip is sent, so the
                        // number_items count in sendFlip's usage event includes it.
                        manager.getUser().addMagazine(magazine);
                        // sendFlip reads the edit text, so it is posted to the UI thread.
                        FlipboardManager.getInstance().runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                sendFlip(magazine, promoted);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Callback errors are shown as a toast on the UI thread, using the same
                // offline-or-generic choice as submitFlap.
                manager.runOnUi(new Runnable() {
                    @Override
                    public void run() {

                        String errorMsg;
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            errorMsg = activity.getString(R.string.flip_error_offline);
                        } else {
                            errorMsg = activity.getString(R.string.flip_error);
                        }
                        activity.getToaster().show(errorMsg);
                    }
                });
            }
        };
        // The link may be null, in which case null is sent; otherwise its string form is sent.
        String url = (magazine.link != null) ? magazine.link.toString() : null;
        manager.getFlap().createMagazine(manager.getUser(), magazine.title, null, magazine.magazineVisibility, null, url, callback);
    }

    /**
     * Chains three steps: ask for permission to read storage, reserve an upload URL paired with
     * the resolved local source, then upload the image. A denied permission or an unsuccessful
     * reservation is thrown inside the chain and surfaces as a stream error.
     */
    private Observable<FlapObjectResult<String>> requestReservedUrl(String sourceUrl) {
        return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(new PermissionUrlReserver(this, sourceUrl))
                .flatMap(new Function<StringPair, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(StringPair pair) {
                        return FlipboardManager.getInstance().getFlapClient().uploadImage(new ImageToUpload(pair.getSecond(), pair.getFirst()));
                    }
                });
    }

    /**
     * Reads the mentions and the stripped caption from the edit text, records them in a flip usage
     * event together with details of the magazine, then submits the flip.
     */
    void sendFlip(Magazine magazine, boolean promoted) {
        List<MentionLink> clickActions = mentionEditText.getMentions();
        String commentary = mentionEditText.getStrippedText();

        UsageEvent event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section,
                item, null, -1);
        String magazineId = FlipboardLog.extractMagazineId(magazine.remoteid);
        // The type is public_mag or private_mag depending on the magazine's visibility; a null
        // category is sent as an empty string.
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
        // An empty stripped caption is recorded as without_caption, and any other caption as
        // with_caption.
        event.set(UsageEvent.CommonEventData.method, commentary.length() == 0 ? UsageEvent.EventDataMethod.without_caption :
                UsageEvent.EventDataMethod.with_caption);
        if (promoted) {
            event.set(UsageEvent.CommonEventData.promoted, true);
        }
        // target_id is set only when the item is a section item that actually holds a section
        // object.
        if (item.isSection() && item.getSection() != null) {
            event.set(UsageEvent.CommonEventData.target_id, item.getSection().remoteid);
        }
        // number_items counts all of the user's magazines at this moment, and tap_count counts the
        // mention links in the caption.
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getMagazines().size());
        event.set(UsageEvent.CommonEventData.tap_count, clickActions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter);
        }

        // The ad flip metric is logged here whenever the item has metric values, before the
        // request has any result.
        AdMetricValues adMetricValues = item.getAdMetricValues();
        if (adMetricValues != null) {
            AdManager.logAdMetricSimple(adMetricValues.getFlip(), item.getFlintAd(), true, false);
        }
        // For default magazines, magazine_type is the title passed through StringUtil.prefixed
        // with default_.
        if (magazine.magazineIsDefault) {
            String type = StringUtil.prefixed("default_", magazine.title);
            event.set(UsageEvent.CommonEventData.magazine_type, type);
        }
        String tocRemoteid = section == null ? null : section.getTocRemoteId();

        // submitFlap returns at once, so the success message below appears before the server
        // answers; a later failure shows its own error bar.
        submitFlap(commentary, magazine, sourceUrl, tocRemoteid, clickActions, event, item);
        MessageBar.showMessage(activity, String.format(activity.getString(R.string.flip_success_message), magazine.title));
    }

    void publishTo(final Magazine magazine) {
        // Only when an upload is needed does the work wait for the stream; the request is dropped
        // if the view detaches or the activity is destroyed.
        if (needsUpload) {
            // Local images are uploaded to a reserved URL before flipping
            requestReservedUrl(sourceUrl)
                    .compose(ViewLifecycle.untilDetached(view))
                    .takeUntil(activity.getDestroyObservable().observe())
                    .subscribe(new EmptyObserver<FlapObjectResult<String>>() {
                        // Replaces the source with the reserved URL and clears the flag, so the
                        // recursive call takes the else branch and publishes with the uploaded
                        // URL.
                        @Override
                        public void onNext(FlapObjectResult<String> reserved) {
                            sourceUrl = reserved.result;
                            needsUpload = false;
                            publishTo(magazine);
                        }

                        // An upload failure shows an error and never reaches the done listener.
                        @Override
                        public void onError(Throwable e) {
                            MessageBar.showError(activity, activity.getResources().getString(R.string.flip_error));
                        }
                    });

        } else {
            // A dummy magazine has to be created first; createMagazine flips into the server's
            // copy once that copy exists.
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                sendFlip(magazine, promoted);
            }
            // Done is signalled right after the request is started, without waiting for the
            // creation or the post to finish.
            FlipboardManager.getInstance().runOnUi(new Runnable() {
                @Override
                public void run() {
                    doneListener.onDone();
                }
            });
        }
    }

    public interface DoneListener {
        void onDone();
    }

    public View getView() {
        return view;
    }

    public void setListener(TapListener listener) {
        this.listener = listener;
    }
}

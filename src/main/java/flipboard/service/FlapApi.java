/*
 * Builds request URLs for a remote social and curation API, sends them with OkHttp from small task
 * objects, and reports results through callback interfaces. Each public entry method creates a
 * FlapTask subclass. The subclass's setter method stores the inputs and then calls start, which
 * runs execute on the RxJava io scheduler. execute builds a URL with buildUrl, whose appendParams
 * turns key and value pairs into a query, then sends the request and maps the status code and JSON
 * body to onSuccess or onError. Many tasks share executeRequest, which expects a JSON map carrying
 * a success flag and an errormessage, while RetryingRequestTask retries 5xx answers with growing
 * delays. Inputs must be assigned before start, because execute reads them on another thread.
 */
package flipboard.service;

import android.content.Context;

import okhttp3.MediaType;

import app.experiments.ExperimentManager;
import app.experiments2.NglExperiment;
import app.support.LocaleOverride;

import flipboard.json.JsonConverter;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.util.FlipboardLog;
import flipboard.util.UserAgentUtil;
import flipboard.util.Logger;

import toolbox.FileUtil;
import toolbox.IntentUtil;
import toolbox.StringFormatter;
import toolbox.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flap API shim. Responsible for basic user utils like logging in, social stuff, magazines, etc.
 */
public class FlapApi {
    /**
     * Shared logger for every task; the login and token tasks pass only the URL path to it.
     */
    public static final Logger LOG = Logger.create("flap");
    /**
     * Manager singleton captured once per instance; buildUrl and buildUrlWithParams read the
     * device ids from it, and getAppMode reads the tablet flag.
     */
    private final FlipboardManager settings = FlipboardManager.getInstance();

    final public String baseUrl;
    final Context context;
    /**
     * Prefix written before the path in every buildUrl result; it is taken from
     * ServerConfig.getFlapUrl at construction.
     */
    private String userAgent;

    /**
     * Package-private, so instances are created inside this package; the context is kept for the
     * user agent lookup done by RetryingRequestTask.
     */
    FlapApi(Context context) {
        this.context = context;
        this.baseUrl = FlipboardManager.getInstance().getPlatform();
        this.userAgent = ServerConfig.getFlapUrl();
    }

    /**
     * Base for one request. Subclasses store their inputs in fields and then call start; execute
     * later reads those fields on a worker thread, so every input must be assigned before start.
     */
    public abstract static class FlapTask {
        /**
         * The user whose uid buildUrl puts into the path and into the userid parameter; it may be
         * null, in which case 0 is used.
         */
        final User request;

        protected FlapTask(User request) {
            this(request, false);
        }

        /**
         * Wraps the task in a one-item Observable subscribed on the io scheduler, so execute runs
         * off the calling thread and start returns at once; onNext calls execute once for each
         * start.
         */
        public void start() {
            io.reactivex.rxjava3.core.Observable.just(this).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new observers.EmptyObserver<FlapTask>() {
                @Override
                public void onNext(FlapTask task) {
                    FlapTask.this.execute();
                }
            });
        }

        protected FlapTask(User request, boolean addDefaultParams) {
            this.request = request;
        }

        /**
         * Runs on an io thread; each subclass sends its request synchronously there and reports
         * through its callback.
         */
        protected abstract void execute();
    }

    /**
     * Fetches a CommentaryResult for a list of item ids from a configurable endpoint; the same
     * class serves commentary and likes, and only the endpoint differs.
     */
    private class CommentaryTask extends FlapTask {
        List<String> oids;
        /**
         * Default endpoint used by fetch; fetchFrom overwrites it, which is how fetchLikes sends
         * to its own path.
         */
        private String endpoint = "/v1/social/commentary";
        CommentaryCallback callback;
        private String pageKey;
        /**
         * Assigned directly by fetchCommentaryFiltered before fetch; when null, appendParams
         * leaves it out of the URL.
         */
        private String sectionId;

        CommentaryTask(User request) {
            super(request);
        }

        /**
         * Passes the current endpoint field and a null pageKey, so no pageKey parameter is sent.
         */
        public CommentaryTask fetch(List<String> oids, CommentaryCallback callback) {
            return fetchFrom(oids, endpoint, null, callback);
        }

        /**
         * Stores every input and then starts the task; the fields are assigned first because
         * execute reads them on the io thread.
         */
        public CommentaryTask fetchFrom(List<String> oids, String endpoint, String pageKey, CommentaryCallback callback) {
            this.oids = oids;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            okhttp3.Response response = null;
            try {
                // The oids List becomes one oid entry per id, so ids a and b give &oid=a&oid=b; a
                // null pageKey or sectionId is dropped.
                String url = buildUrl(endpoint, request, "oid", oids, "pageKey", pageKey, "sectionid", sectionId);

                LOG.info("flap.commentary: url=%s", url);

                // A GET with a form Content-Type header, run synchronously on the current io
                // thread.
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // Only status 200 is parsed; any other status reports the response message through
                // onError.
                if (response.code() == 200) {
                    // got a good response; handle the results
                    CommentaryResult result = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), CommentaryResult.class);
                    // The parsed result goes to onSuccess exactly as the converter returned it.
                    callback.onSuccess(result);
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Network failures and stream read failures arrive here as IOException; other
                // exception types are not caught by this block.
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                // Clearing the callback releases the caller's listener once the task has reported,
                // and closing the response frees its connection whether or not the body was read.
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Sends a like or an unlike for one item, and lets the server ask for a service relogin
     * through SocialCallback.
     */
    private class LikeTask extends FlapTask {
        final FeedItem item;
        /**
         * Set by submit; it picks the endpoint, true for like and false for unlike.
         */
        boolean like;
        SocialCallback callback;

        LikeTask(User request, Section section, FeedItem item) {
            super(request);
            this.item = item;
        }

        @Override
        protected void execute() {
            // For example, like set to false gives the path /v1/social/unlike.
            String action = like ? "like" : "unlike";
            // The item's activity id, not its plain id, is sent as the oid.
            String url = buildUrl("/v1/social/" + action, request, "oid", item.getItemActivityId());
            LOG.info("flap.%s: url=%s", action, url);

            okhttp3.Response response = null;
            try {
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    // got a good response; handle the results
                    Map map = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), Map.class);
                    if (map != null) {
                        // A missing success key counts as false, so only an explicit true reaches
                        // onSuccess.
                        boolean ok = FileUtil.getBoolean(map, "success", false);
                        if (ok) {
                            callback.onSuccess(map);
                        } else {
                            String serverAction = FileUtil.getString(map, "action", null);
                            String error = FileUtil.getString(map, "errormessage", null);
                            // When there is no errormessage, the relogin action is not checked and
                            // a generic error is reported instead.
                            if (error != null) {
                                // When the server answers with action relogin and a message, the
                                // caller gets the service to log in to again; that service is null
                                // if its key is absent.
                                if (serverAction != null && serverAction.equals("relogin")) {
                                    callback.onReloginRequired(FileUtil.getString(map, "service", null), error);
                                } else {
                                    callback.onError(FileUtil.getString(map, "errormessage", null));
                                }
                            } else {
                                callback.onError("Unexpected response from flap");
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }

        /**
         * Stores the direction and the callback, then starts; the item was fixed at construction.
         */
        public LikeTask submit(boolean like, SocialCallback callback) {
            this.like = like;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    /**
     * Sends the URL from getUrl up to three times, retrying only on 5xx answers. It reports
     * through the onSuccess and onFailure hooks, which do nothing unless a subclass overrides
     * them.
     */
    public abstract class RetryingRequestTask extends FlapTask {
        /**
         * When true, the Content-Type and ab_test headers are left off, but the User-Agent header
         * is still set; fetchUrl sets this flag before it starts the task.
         */
        public boolean skipHeaders = false;
        /**
         * When false, a 200 ends the task without reading the body and without calling either
         * hook.
         */
        private final boolean parseBody;

        RetryingRequestTask(User request, boolean parseBody) {
            super(request);
            this.parseBody = parseBody;
        }

        @Override
        protected void execute() {
            // The URL is read once and reused by every attempt, while the headers are rebuilt for
            // each attempt.
            String url = getUrl();
            okhttp3.Response response;
            // Trace of the limit: after the first call attempt is 2, so a 5xx retries after 1000
            // ms. After the second call attempt is 3, which is still allowed, so the task waits
            // 2000 ms. After the third call attempt is 4, and a 5xx then falls through to
            // onFailure, so at most three requests are sent.
            final int requestRetries = 3;
            final int startDelay = 1000;
            int delay = startDelay;
            int attempt = 1;
            try {
                do {
                    LOG.info("URL %s", url);
                    okhttp3.Request.Builder httpRequest = FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url);
                    if (!skipHeaders) {
                        httpRequest.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        // Each comma-separated experiment becomes its own ab_test header;
                        // addHeader adds rather than replaces, so all of them are sent.
                        String abTestsParam = ExperimentManager.getAllExperiments();
                        if (!FileUtil.isEmpty(abTestsParam)) {
                            String[] abTests = abTestsParam.split(",");
                            for (String abTest : abTests) {
                                httpRequest.addHeader("ab_test", abTest);
                            }
                        }
                    }

                    // The user agent is looked up through the kept context; when its first part is
                    // null, the client's default User-Agent is left in place.
                    String ua = IntentUtil.getUserAgentPair(context).first;
                    if (ua != null) {
                        httpRequest.header("User-Agent", UserAgentUtil.formatFlipboardAndroidUserAgent(ua));
                    }

                    response = FlipboardManager.getInstance().getNetworkManager().getClient().newCall(httpRequest.build()).execute();
                    // attempt is raised before the status check, so the check compares the number
                    // of the next try with the limit.
                    attempt++;
                    try {
                        if (response.code() >= 500 && response.code() < 600 && attempt <= requestRetries) {
                            // retry for 5xx errors
                            try {
                                // The attempt number in this log line is the one about to be sent.
                                LOG.warning("RETRY attempt %s after %s ms: %s", attempt, delay, url);
                                // If the sleep is interrupted or fails, the throwable is only
                                // logged, the delay is not doubled, and the loop sends the next
                                // attempt at once.
                                Thread.sleep(delay);
                                // Doubling gives waits of 1000 ms and then 2000 ms.
                                delay = delay * 2;
                            } catch (Throwable t) {
                                try {
                                    Logger.main.logThrowable(t);
                                } catch (Throwable t2) {}
                            }
                        } else if (response.code() == 200) {
                            // got a good response; handle the results
                            if (parseBody) {
                                // The body is parsed as a FlintObject; a null result is reported
                                // as a failure that names the URL.
                                FlintObject response2 = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), FlintObject.class);
                                if (response2 != null) {
                                    onSuccess(response2);
                                } else {
                                    String message = "Unexpected null response from " + url;
                                    onFailure(message);
                                }
                            }
                            // A 200 ends the loop whether or not the body was parsed.
                            break;
                        } else {
                            // something went wrong
                            String message = "Unexpected response: " + response.message();
                            // Any non-200 answer that is not a retryable 5xx ends the loop with
                            // the status message, and that includes a 5xx on the last attempt.
                            onFailure(message);
                            break;
                        }
                    } finally {
                        // Each attempt's response is closed before the next request is sent, so a
                        // retried answer does not keep holding its connection.
                        response.close();
                    }
                } while (true);
            } catch (Exception e) {
                // Any exception from building, sending or parsing ends all retries and is reported
                // once through onFailure.
                LOG.error(e);
                onFailure("unexpected exception: " + e);
            }
        }

        protected abstract String getUrl();

        protected void onSuccess(FlintObject response) {}

        protected void onFailure(String message) {}
    }

    /**
     * Retrying request to a URL given by the caller, built with parseBody false, so a 200 finishes
     * without calling onSuccess.
     */
    public class UrlRequestTask extends RetryingRequestTask {
        String url;

        UrlRequestTask(User request) {
            super(request, false);
        }

        /**
         * Stores the URL before start, because getUrl is read on the io thread.
         */
        public UrlRequestTask request(String url) {
            this.url = url;
            super.start();
            return this;
        }

        @Override
        protected String getUrl() {
            return url;
        }
    }

    /**
     * Fetches a SectionListResult from a path given by the caller, paged with an optional pageKey.
     */
    private class SectionListsTask extends FlapTask {
        SectionListCallback callback;
        String path;
        String pageKey;

        SectionListsTask(User request) {
            super(request);
        }

        public SectionListsTask fetch(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            okhttp3.Response response = null;
            try {
                // The path arrives without a leading slash and one is added here; a null pageKey
                // is dropped from the query.
                String url = buildUrl("/" + path, request, "pageKey", pageKey);

                LOG.info("flap.lists: url=%s", url);

                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    // got a good response; handle the results
                    SectionListResult result = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Posts item ids to the read or unread endpoint in a form body instead of the query.
     */
    private class ReadStateTask extends FlapTask {
        /**
         * action picks the endpoint; service stays null for unread, so buildUrl leaves it out.
         */
        String action, sectionId, service;
        Collection<FeedItem> items;

        ResultCallback<Map<String, Object>> callback;

        ReadStateTask(User request) {
            super(request);
        }

        /**
         * Sets the read action and the service, then starts.
         */
        public void markRead(String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        /**
         * Does not set service, so for this new task the field keeps its null default.
         */
        public void markUnread(String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        @Override
        protected void execute() {
            okhttp3.Response response = null;
            String body;

            // The ids go in the body, while the section and the service stay in the query built by
            // buildUrl.
            final String url = buildUrl("/v1/social/" + action, request, "sectionid", sectionId, "service", service);
            final StringBuilder builder = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    // An ampersand is written only between entries, so items with ids a and b give
                    // the body oid=a&oid=b, and no items give an empty body.
                    if (builder.length() > 0) {
                        builder.append("&");
                    }
                    // Each id is URL-encoded because it is written into a form-encoded body.
                    builder.append("oid=").append(UrlUtil.encode(item.getId()));
                }
            }
            body = builder.toString();

            // The body is logged after the URL for tracing; the request itself sends the URL and
            // the body separately.
            LOG.info("flap.%s: url=%s?%s", action, url, body);

            try {
                // A POST whose body media type carries the form encoding, so no separate
                // Content-Type header is set here.
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .post(okhttp3.RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), body.getBytes())).build()).execute();
                if (response.code() == 200) {
                    // got a good response; handle the results
                    Map map = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), Map.class);
                    if (map != null) {
                        boolean ok = FileUtil.getBoolean(map, "success", false);
                        if (ok) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(FileUtil.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // An IOException here is not logged, and only its message, which may be null, is
                // passed on.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Shares one item on its own service and logs an ad share metric when the share succeeds.
     */
    private class ShareTask extends FlapTask {
        final FeedItem item;

        ResultCallback<Map<String, Object>> callback;

        ShareTask(User request, Section section, FeedItem item) {
            super(request);
            this.item = item;
        }

        public ShareTask share(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            okhttp3.Response response = null;
            // Sends the item's social id and its service name; appendParams drops a null service.
            final String url = buildUrl("/v1/social/share", request, "oid", item.getFeedItemSocialId(), "service", item.getService());

            LOG.info("flap.share: url=%s", url);

            try {
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    // got a good response; handle the results
                    Map map = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), Map.class);
                    if (map != null) {
                        boolean ok = FileUtil.getBoolean(map, "success", false);
                        if (ok) {
                            // The metric is logged only for items that carry ad metric values, and
                            // it is logged before the callback runs.
                            AdMetricValues metric = item.getAdMetricValues();
                            if (metric != null) {
                                AdManager.logAdMetricSimple(metric.getShare(), null, false, false);
                            }

                            callback.onSuccess(map);
                        } else {
                            callback.onError(FileUtil.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Exchanges a token through the convertToken endpoint and reports the resulting map.
     */
    public class ConvertTokenTask extends FlapTask {
        private String token;
        ResultCallback<Map<String, Object>> callback;

        ConvertTokenTask(User request) {
            super(request);
        }

        public ConvertTokenTask convert(String token, ResultCallback<Map<String, Object>> callback) {
            LOG.info("converting oauth token");
            this.token = token;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The token travels as a query parameter, which appendParams encodes.
            final String url = buildUrl("/v1/users/convertToken", request, "token", token);
            // the query carries the token, so only the path is logged
            int queryStart = url.indexOf('?');
            // For example, a URL whose question mark is at index 40 is logged as its first 40
            // characters; a URL with no question mark is logged whole.
            LOG.info("flap.convertToken: url=%s", queryStart >= 0 ? url.substring(0, queryStart) : url);
            // Because this task is nested in FlapApi, executeRequest resolves to the outer
            // instance's method and runs on the current io thread.
            executeRequest(callback, url, this, true);
        }
    }

    /**
     * Sends the title, description, visibility, category and link of a new magazine; any of them
     * that are null are left out of the query.
     */
    public class CreateMagazineTask extends FlapTask {
        private String title;
        private MagazineVisibility visibility;
        private String description;
        private String category;
        private String link;
        ResultCallback<Map<String, Object>> callback;

        CreateMagazineTask(User request) {
            super(request);
        }

        public CreateMagazineTask create(String title, String description, MagazineVisibility visibility, String category, String link, ResultCallback<Map<String, Object>> callback) {
            LOG.info("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // appendParams writes the visibility enum through its toString value.
            final String url = buildUrl("/v1/curator/createMagazine", request, "magazineVisibility", visibility, "title", title, "description", description, "magazineCategory", category,
                    "link", link);
            LOG.info("flap.createMagazine: url=%s", url);
            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Destroys the magazine named by target through the shared map request.
     */
    public class DeleteMagazineTask extends FlapTask {
        private String target;
        ResultCallback<Map<String, Object>> callback;

        DeleteMagazineTask(User request) {
            super(request);
        }

        public DeleteMagazineTask delete(String target, ResultCallback<Map<String, Object>> callback) {
            LOG.info("deleting magazine %s", target);
            this.target = target;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/curator/destroyMagazine", request, "target", target);
            LOG.info("flap.deleteMagazine: url=%s", url);
            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Removes one contributor id from the magazine named by target.
     */
    private class RemoveContributorTask extends FlapTask {
        private String contributorId;
        private String target;
        ResultCallback<Map<String, Object>> callback;

        RemoveContributorTask(User request) {
            super(request);
        }

        public RemoveContributorTask remove(String target, String contributorId, ResultCallback<Map<String, Object>> callback) {
            LOG.info("remove contributor %s from %s", contributorId, target);
            this.target = target;
            this.callback = callback;
            this.contributorId = contributorId;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/curator/removeContributor", request, "target", target, "contributorid", contributorId);
            LOG.info("flap.removeContributor: url=%s", url);
            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Removes one item from a magazine, identified by both its id and its source URL.
     */
    public class RemoveItemTask extends FlapTask {
        private String target;
        private String oid;
        private String url;
        ResultCallback<Map<String, Object>> callback;

        RemoveItemTask(User request) {
            super(request);
        }

        /**
         * The title, id and source URL are read from item at once on the caller's thread, so item
         * must not be null.
         */
        public RemoveItemTask remove(String target, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            LOG.info("Removin item %s from magazine %s", item.getTitle(), target);
            this.target = target;
            this.oid = item.getId();
            this.url = item.getSourceURL();
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The url field here holds the item's source URL and is sent as a parameter; it is
            // separate from the local request URL built on this line.
            String url = buildUrl("/v1/social/destroy", request, "url", this.url, "oid", oid, "target", target);
            LOG.info("flap.removeItemFromMagazine: url=%s", url);
            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Removes a linked service; the callback may be null, and in that case the request is still
     * sent and its answer is ignored.
     */
    private class RemoveServiceTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        String serviceName;

        RemoveServiceTask(User request) {
            super(request);
        }

        public RemoveServiceTask remove(String serviceName, ResultCallback<Map<String, Object>> callback) {
            this.serviceName = serviceName;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            okhttp3.Response response = null;
            final String url = buildUrl("/v1/flipboard/removeService", request, "service", serviceName);

            LOG.info("Flap removeService: %s", url);

            try {
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // Every use of the callback is guarded, so a null callback only skips reporting,
                // and the response is still closed in finally.
                if (callback != null) {
                    if (response.code() == 200) {
                        // got a good response; handle the results
                        Map map = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), Map.class);
                        if (map != null) {
                            boolean ok = FileUtil.getBoolean(map, "success", false);
                            if (ok) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(FileUtil.getString(map, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        // something went wrong
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Maps both the generic onError and the maintenance answer onto a single onFailure that
     * carries a result code, a sub error and a message.
     */
    public abstract static class UserInfoCallback implements ResultCallback<UserInfo> {
        @Override
        public void onError(String message) {
            // Plain errors and maintenance both use this same result code with a subError of -1;
            // only the message tells them apart.
            onFailure(1100, -1, message);
        }

        // called when flap answers 418
        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }

        /**
         * Receives the server's error code and login sub error for failures the server reports,
         * and the fixed code above for local errors.
         */
        public abstract void onFailure(int result, int subError, String errorString);
    }

    /**
     * Base for requests that answer with a UserInfo; subclasses supply getUrl, and the callback
     * must be set before start.
     */
    private abstract class UserInfoTask extends FlapTask {
        UserInfoCallback callback;

        UserInfoTask(User request) {
            super(request);
        }

        protected abstract String getUrl();

        @Override
        protected void execute() {
            final String url = getUrl();
            handleResponse(url);
        }

        void setCallback(UserInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * Sends the URL, then maps the answer: a 200 with success goes to onSuccess, a 200 without
         * success to onFailure with the server's codes, a 418 to onMaintenance, and anything else
         * to onError.
         */
        protected void handleResponse(String url) {
            // the query may carry credentials, so only the path is logged
            int queryStart = url.indexOf('?');
            // For example, a URL whose query begins at index 30 is logged as its first 30
            // characters, so credential values after the question mark never reach the log.
            LOG.info("flap: %s", queryStart >= 0 ? url.substring(0, queryStart) : url);

            okhttp3.Response response = null;
            try {
                response = FlipboardManager.getInstance().getNetworkManager().getClient()
                        .newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // 418 error is "down for maintenance"
                int status = response.code();
                if (status == 200) {
                    // got a good response; handle the results
                    UserInfo result = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), UserInfo.class);
                    if (result != null) {
                        // The experiments are saved before the callback runs, so code started from
                        // onSuccess already sees them.
                        if (result.success) {
                            // store the experiments returned by the server
                            ExperimentManager.saveServerExperiments(result.experiments);
                            // When the response wraps a nested userInfo, that object is passed on;
                            // otherwise the parsed top-level object is the result.
                            callback.onSuccess(result.userInfo != null ? result.userInfo : result);
                        } else {
                            // A missing loginDetails gives a subError of -1, and a missing message
                            // gives an empty string, so onFailure never receives a null message
                            // from this branch.
                            callback.onFailure(result.errorcode, result.loginDetails != null ? result.loginDetails.error : -1, result.errormessage != null ? result.errormessage : "");
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else if (status == 418) {
                    callback.onMaintenance();
                } else {
                    // something went wrong
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
                if (response != null) { response.close(); }
            }
        }
    }

    /**
     * Loads suggested people to follow, either paged by pageKey or matched against a list of email
     * addresses that are sent only as hashes.
     */
    private class FollowListTask extends FlapTask {
        /**
         * Default service name; it is replaced only when load or loadFromEmails receives a
         * non-empty service.
         */
        public String service = "flipboard";
        public String serviceUserId;
        public String pageKey;
        public FollowListType listType;
        public boolean showStaffPicks;
        public List<String> emails;
        ResultCallback<Map<String, Object>> callback;

        FollowListTask(User request) {
            super(request);
        }

        /**
         * Fixes the list type to the email endpoint and leaves pageKey null, so no pageKey
         * parameter is sent.
         */
        void loadFromEmails(String serviceUserId, List<String> emails, String service, ResultCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            this.listType = FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!FileUtil.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.start();
        }

        /**
         * Leaves emails null, so no email parameters are sent.
         */
        void load(String serviceUserId, String pageKey, FollowListType listType, boolean showStaffPicks, String service, ResultCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.listType = listType;
            this.showStaffPicks = showStaffPicks;
            if (!FileUtil.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.start();
        }

        @Override
        protected void execute() {
            List<String> serviceEmails = null;
            // Each email is lowercased with Locale.ROOT, so the result does not depend on the
            // device locale; a fixed suffix is then appended and the whole string is hashed. Two
            // spellings that differ only in case therefore give the same hash.
            if (this.emails != null) {
                serviceEmails = new ArrayList<>();
                for (String email : this.emails) {
                    serviceEmails.add(FileUtil.hash(email.toLowerCase(Locale.ROOT) + "friend"));
                }
            }
            // The endpoint comes from the list type, and serviceEmails, as a List, becomes one
            // email entry per hash. showStaffPicks sits in a value slot, so it is always sent as
            // true or false.
            final String url = buildUrl(listType.endpoint, request, "pageKey", pageKey, "service", service, "serviceUserid", serviceUserId,
                    "email", serviceEmails, "showStaffPicks", showStaffPicks);
            LOG.info("flap.followList: url=%s", url);

            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Maps each list kind to the endpoint path that FollowListTask sends to.
     */
    public static enum FollowListType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Logs in with a username and a password; the service configuration may override both the
     * endpoint and the parameter name used for the username.
     */
    public class XAuthLoginTask extends UserInfoTask {
        ConfigService configService;
        String username, password;

        XAuthLoginTask(User request, ConfigService config) {
            super(request);
            this.configService = config;
        }

        /**
         * The callback is set through setCallback before start, so handleResponse finds it on the
         * io thread.
         */
        XAuthLoginTask login(String username, String password, UserInfoCallback callback) {
            super.setCallback(callback);
            this.username = username;
            this.password = password;
            super.start();
            return this;
        }

        @Override
        protected String getUrl() {
            // Without a configured name, the username goes under the key username; a configured
            // name is URL-encoded here because appendParams writes keys without encoding.
            String key = "username";
            if (configService.authenticationUserNameKey != null) {
                key = UrlUtil.encode(configService.authenticationUserNameKey);
            }
            String url;
            // A configured endpoint replaces the default path and is encoded as a single segment
            // after a slash; in that case no loginService parameter is sent.
            if (configService.authenticationEndPoint != null) {
                url = buildUrl("/" + UrlUtil.encode(configService.authenticationEndPoint), this.request, key, this.username, "password", this.password);
            } else {
                // The default path also sends the configured service id as loginService.
                url = buildUrl("/v1/users/xauthLogin", this.request, key, this.username, "password", this.password,
                        "loginService", configService.id);
            }
            return url;
        }
    }

    /**
     * Fetches any given URL with retries and without the form and ab_test headers; skipHeaders is
     * set before request starts the task.
     */
    public UrlRequestTask fetchUrl(User request, String url) {
        UrlRequestTask task = new UrlRequestTask(request);
        task.skipHeaders = true;
        return task.request(url);
    }

    public ConvertTokenTask convertToken(User user, String token, ResultCallback<Map<String, Object>> callback) {
        return new ConvertTokenTask(user).convert(token, callback);
    }

    /**
     * Shorthand used by the curator, cover and follow tasks; it always passes false for
     * useContext.
     */
    void execute(ResultCallback<Map<String, Object>> callback, String url, FlapTask task) {
        executeRequest(callback, url, task, false);
    }

    /**
     * Runs a request synchronously on the caller's thread and reports a JSON map. A 200 with
     * success true goes to onSuccess, a 200 with any other success value goes to onError with the
     * server's errormessage, and a null parse or any other status also goes to onError. The
     * callback must be non-null, and this method does not clear the task's callback field.
     */
    void executeRequest(ResultCallback<Map<String, Object>> callback, String url, FlapTask task, boolean useContext) {
        okhttp3.Response response = null;
        try {
            response = FlipboardManager.getInstance().getNetworkManager().getClient().newCall(FlipboardManager.getInstance().getNetworkManager().newEncodedRequestBuilder().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
            if (response.code() == 200) {
                // got a good response; handle the results
                Map map = JsonConverter.fromJson(FlipboardManager.getInstance().getNetworkManager().openDecodedStream(response), Map.class);
                if (map != null) {
                    boolean ok = FileUtil.getBoolean(map, "success", false);
                    if (ok) {
                        callback.onSuccess(map);
                    } else {
                        // When the server sends no errormessage, onError receives null.
                        callback.onError(FileUtil.getString(map, "errormessage", null));
                    }
                } else {
                    // something went wrong
                    String message = "Unexpected null response for: " + url;
                    // The message includes the full URL, query values included.
                    callback.onError(message);
                }
            } else {
                // something went wrong
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            LOG.error(e);
            callback.onError("unexpected exception: " + e);
        } finally {
            if (response != null) { response.close(); }
        }
    }

    /**
     * Log in using xAuth credentials.
     *
     * @param user     The {@link User} to associate the login with. Can be {@code null} if there isn't a current user.
     * @param service  The {@link ConfigService} to log in to.
     * @param username The email/username of the user who would like to login.
     * @param password The user's password.
     * @param callback A {@link UserInfoCallback} to receive callbacks when the task is completed.
     */
    public XAuthLoginTask loginXAuth(User user, ConfigService service, String username, String password, UserInfoCallback callback) {
        // The task is started inside login, so the returned task is already running.
        return new XAuthLoginTask(user, service).login(username, password, callback);
    }

    /**
     * Sets a magazine's cover to an item, or clears the cover when the item is null.
     */
    private class EditCoverTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        private String target;
        private FeedItem item;

        EditCoverTask(User request) {
            super(request);
        }

        public EditCoverTask promote(String target, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            // The log line is skipped for a null item or a null title, but the task still runs.
            if (item != null && item.getTitle() != null) {
                LOG.info("promoting item %s to cover of magazine %s", item.getTitle(), target);
            }
            this.target = target;
            this.item = item;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url;
            //Remove the cover when there is no item associated with it
            if (item == null) {
                // Clearing sends the coverItemId key with an empty value; an empty string is not
                // null, so appendParams still writes it.
                url = buildUrl("/v1/curator/editMagazine", request, "target", target, "key", "coverItemId", "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // Trace with an image: target, then key=coverItemId, key=imageURL, value set to
                // the item id, value set to the image URL. Without an image, the two false flags
                // drop the imageURL key and its value, which leaves key=coverItemId and value set
                // to the item id, so keys and values keep the same order.
                url = buildUrl("/v1/curator/editMagazine", request, "target", target, "key", "coverItemId", imageUrl != null, "key", "imageURL", "value", item.getId(), imageUrl != null, "value", imageUrl);
            }
            LOG.info("flap.editMagazine: url=%s", url);

            FlapApi.this.execute(callback, url, this);
        }
    }

    // ------------------------------------------- public interfaces ------------------------------------------------------------

    public interface ResultCallback<T> {
        /**
         * Called on the io thread that ran the task, not on the main thread.
         */
        void onSuccess(T result);

        /**
         * The message may be null when the server sends no errormessage or an IOException carries
         * no message.
         */
        void onError(String errorMessage);
    }

    public interface SectionListCallback extends ResultCallback<SectionListResult> {
    }

    public interface CommentaryCallback extends ResultCallback<CommentaryResult> {
    }

    /** Result of a social action; the server can ask for the user to log in to a service again. */
    public interface SocialCallback extends ResultCallback<Map<String, Object>> {
        /**
         * Called by LikeTask only when the server answers with action relogin together with an
         * error message.
         */
        void onReloginRequired(String service, String errorMessage);
    }

    /**
     * The task is started inside create, so the returned task is already running.
     */
    public CreateMagazineTask createMagazine(User user, String title, String description, MagazineVisibility visibility, String category, String link, ResultCallback<Map<String, Object>> callback) {
        return new CreateMagazineTask(user).create(title, description, visibility, category, link, callback);
    }

    /**
     * Copies the target, visibility, title, description, category and invite flag from the
     * magazine into the task; magazine must not be null.
     */
    public EditMagazineTask editMagazine(User user, Magazine magazine, ResultCallback<Map<String, Object>> callback) {
        return new EditMagazineTask(user).edit(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
    }

    /**
     * Updates several magazine fields in one editMagazine call by sending a list of key entries
     * followed by a matching list of value entries.
     */
    class EditMagazineTask extends FlapTask {
        private String target;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInviteOthers;
        ResultCallback<Map<String, Object>> callback;

        EditMagazineTask(User request) {
            super(request);
        }

        public EditMagazineTask edit(String target, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInviteOthers, ResultCallback<Map<String, Object>> callback) {
            LOG.info("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInviteOthers = contributorsCanInviteOthers;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // Trace: when description and category are both non-null, the keys are
            // magazineVisibility, title, description, magazineContributorsCanInviteOthers and
            // magazineCategory, and the values follow in that same order. A null description or
            // category sends false as its flag, which drops both its key and its value, so the two
            // lists stay aligned.
            final String url = buildUrl("/v1/curator/editMagazine", request, "target", target, "key", "magazineVisibility", "key", "title", description != null, "key", "description",
                    "key", "magazineContributorsCanInviteOthers", category != null, "key", "magazineCategory", "value", visibility, "value", title, description != null, "value", description, "value", contributorsCanInviteOthers
                    , category != null, "value", category);
            LOG.info("flap.editMagazine: url=%s", url);
            FlapApi.this.execute(callback, url, this);
        }
    }

    /**
     * Starts an ApiTokenTask without returning it, so the result arrives only through the
     * callback.
     */
    public void getApiToken(User request, String clientId, ResultCallback<Map<String, Object>> callback) {
        new ApiTokenTask(request).request(clientId, callback);
    }

    private class ApiTokenTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        String clientId;

        ApiTokenTask(User request) {
            super(request);
        }

        public ApiTokenTask request(String clientId, ResultCallback<Map<String, Object>> callback) {
            LOG.info("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The client id is sent under the parameter name client_id.
            final String url = buildUrl("/v1/users/getApiToken", request, "client_id", clientId);
            LOG.info("flap.geAPIToken: url=%s", url);
            executeRequest(callback, url, this, true);
        }
    }

    /**
     * Joins the prefix, device language, effective locale and app version name with hyphens, so a
     * change in any of them gives a different key.
     */
    public String buildCacheKey(String prefix) {
        String locale = LocaleOverride.getEffectiveLocale();
        return prefix + "-" + Locale.getDefault().getLanguage() + "-" + locale + "-" + FlipboardManager.getInstance().getFlapClient().getVersionName();
    }

    /**
     * Writes the prefix, the path, a slash and the user's uid, then the fixed device and locale
     * query, a fresh job id, an optional variant flag, and finally the caller's pairs through
     * appendParams. For example, the path /v1/social/share with uid 7 begins as the prefix plus
     * /v1/social/share/7?userid=7, and a null user gives /0 and userid=0.
     */
    public String buildUrl(String path, User user, Object... params) {
        StringBuilder url = new StringBuilder(128);
        url.append(userAgent);
        url.append(path).append("/").append(user == null ? 0 : user.uid);

        String locale = LocaleOverride.getEffectiveLocale();
        String locale_cg = ContentGuideManager.getContentGuideLocale();
        // A new job id is generated on every call, so two URLs built for the same request differ.
        String jobid = FlipboardManager.getInstance().getNetworkManager().generateJobId();
        String lang = Locale.getDefault().getLanguage();
        // The app parameter is one of two fixed names, chosen by isBoxer.
        String app = FlipboardManager.getInstance().isBoxer() ? "briefingplus" : "flipboard";

        // user params
        url.append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                String.valueOf(user == null ? 0 : user.uid), settings.getUdid(), settings.getTuuid(),
                FlipboardManager.getInstance().getFlapClient().getVersionName(), UrlUtil.encode(FlipboardManager.getInstance().getFlapClient().getDevice()),
                UrlUtil.encode(lang), UrlUtil.encode(locale), FlipboardManager.getInstance().getScreenDiagonal(), UrlUtil.encode(locale_cg), app));

        // The job id is appended without URL encoding.
        url.append(String.format("&jobid=%s", jobid));
        // While the experiment is on, every URL built here carries variant=ngl.
        if (NglExperiment.INSTANCE.isNglEnabled()) {
            url.append("&variant=ngl");
        }
        // The caller's pairs come last, so they are added after the defaults instead of replacing
        // them; a caller key that repeats a default name appears twice.
        return appendParams(url, params);
    }

    /**
     * Builds a query on the given path without the prefix, the uid path segment or the job id, and
     * adds userid only for a non-anonymous user; user must be non-null because isAnonymous is
     * called on it.
     */
    public String buildUrlWithParams(String path, User user, Object... params) {
        StringBuilder url = new StringBuilder(128);
        url.append(path);

        String locale = LocaleOverride.getEffectiveLocale();
        String lang = Locale.getDefault().getLanguage();

        url.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                settings.getUdid(), settings.getTuuid(),
                FlipboardManager.getInstance().getFlapClient().getVersionName(), UrlUtil.encode(FlipboardManager.getInstance().getFlapClient().getDevice()),
                UrlUtil.encode(lang), UrlUtil.encode(locale), FlipboardManager.getInstance().getScreenDiagonal()));

        // An anonymous user gets no userid parameter at all.
        if (!user.isAnonymous()) {
            url.append("&userid=").append(user.uid);
        }
        return url.toString();
    }

    /**
     * Reads params as key and value pairs and writes &key=value for each; keys are written as
     * given, while values are URL-encoded from their toString.
     */
    private String appendParams(StringBuilder url, Object... params) {
        for (int i = 0; i < params.length;) {
            Object key = params[i++];

            // A Boolean in a key slot is a condition: false skips the key and value that follow,
            // and true is dropped so the next entry becomes the key. For example, false, key,
            // imageURL writes nothing, while true, key, imageURL writes &key=imageURL.
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // The index is already past the flag, so adding 2 steps over exactly one key
                    // and one value; that pair must be present, or later reads go out of bounds.
                    i += 2; // skip -- not included in API request
                    continue;
                } else {
                    // first param is arbitrary 'true' value, real key is the next param.
                    key = params[i++];
                }
            }

            // Every key needs a value slot; an odd count with no flags throws
            // ArrayIndexOutOfBoundsException here.
            Object value = params[i++];
            // Only null drops a pair; an empty string or a false value in the value slot is still
            // written.
            if (value == null) { // param is null, don't include it
                continue;
            }

            // Arrays and Lists repeat the key for each element, so oid with a and b gives
            // &oid=a&oid=b, and an empty collection writes nothing. Elements must not be null,
            // because toString is called on each.
            if (value instanceof Object[]) {
                for (Object object : (Object[]) value) {
                    url.append("&").append(key).append('=')
                            .append(UrlUtil.encode(object.toString()));
                }
            } else if (value instanceof List) {
                for (Object object : (List) value) {
                    url.append("&").append(key).append('=')
                            .append(UrlUtil.encode(object.toString()));
                }
            } else {
                // Other values use toString, so a Boolean writes true or false and an enum writes
                // its toString.
                url.append("&").append(key).append('=')
                        .append(UrlUtil.encode(value.toString()));
            }
        }

        return url.toString();
    }

    /**
     * Reuses CommentaryTask with the likes endpoint and a page key.
     */
    public void fetchLikes(User request, List<String> oids, String pageKey, FlapApi.CommentaryCallback callback) {
        new CommentaryTask(request).fetchFrom(oids, "/v1/social/likes", pageKey, callback);
    }

    /**
     * Uses the default commentary endpoint with no page key.
     */
    public void fetchCommentary(User request, List<String> oids, FlapApi.CommentaryCallback callback) {
        new CommentaryTask(request).fetch(oids, callback);
    }

    /** Commentary limited to what is visible in one section; a null sectionId is left out. */
    public void fetchCommentaryFiltered(User request, List<String> oids, String sectionId, FlapApi.CommentaryCallback callback) {
        // sectionId is set before fetch, because fetch starts the task and execute may read the
        // field at once on another thread.
        CommentaryTask task = new CommentaryTask(request);
        task.sectionId = sectionId;
        task.fetch(oids, callback);
    }

    /**
     * Only returns the URL string; nothing is sent.
     */
    public String buildLoginUrl(User user, String serviceName, String entrypoint) {
        return buildUrl("/v1/users/services", user, "loginService", serviceName, "entrypoint", entrypoint);
    }

    public String buildLoginSubscribeUrl(User user, String serviceName, String entrypoint) {
        // true sits in a value slot here, so it is written as subscribe=true instead of being read
        // as a condition.
        return buildUrl("/v1/users/services", user, "loginService", serviceName, "subscribe", true, "entrypoint", entrypoint);
    }

    public void shareItem(User request, Section section, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        new ShareTask(request, section, item).share(callback);
    }

    public void removeService(final User user, String serviceName, ResultCallback<Map<String, Object>> callback) {
        new RemoveServiceTask(user).remove(serviceName, callback);
    }

    /**
     * The request user is the manager's current user, not one passed in.
     */
    public void removeContributor(String target, String contributorId, ResultCallback<Map<String, Object>> callback) {
        new RemoveContributorTask(FlipboardManager.getInstance().getCurrentUser()).remove(target, contributorId, callback);
    }

    public void likeItem(User request, boolean like, Section section, FeedItem item, SocialCallback callback) {
        new LikeTask(request, section, item).submit(like, callback);
    }

    public RemoveItemTask removeItemFromMagazine(User request, String target, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        return new RemoveItemTask(request).remove(target, item, callback);
    }

    public DeleteMagazineTask deleteMagazine(User request, String target, ResultCallback<Map<String, Object>> callback) {
        return new DeleteMagazineTask(request).delete(target, callback);
    }

    /**
     * The layout the app runs in, sent with usage: "tablet" or "phone".
     */
    public String getAppMode() {
        return settings.isTablet() ? "tablet" : "phone";
    }

    public void markItemsUnread(User request, String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
        // An empty collection sends nothing and never calls the callback; items must not be null,
        // because size is called on it.
        if (items.size() > 0) {
            new ReadStateTask(request).markUnread(sectionId, items, callback);
        }
    }

    public void markItemsRead(User request, String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
        // As with unread, an empty collection sends nothing and items must not be null.
        if (items.size() > 0) {
            new ReadStateTask(request).markRead(sectionId, service, items, callback);
        }
    }

    public void fetchSectionLists(User request, ConfigService configService, String pageKey, SectionListCallback callback) {
        // The config's subsectionMethodName becomes the request path, with a slash added by the
        // task.
        new SectionListsTask(request).fetch(configService.subsectionMethodName, pageKey, callback);
    }

    public void promoteCover(User request, String target, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        // A null item is allowed here and clears the cover.
        new EditCoverTask(request).promote(target, item, callback);
    }

    /**
     * The first argument is stored as serviceUserId, and the manager's current user is used for
     * the request.
     */
    public void fetchSuggestedFollows(String serviceName, List<String> emails, String service, ResultCallback<Map<String, Object>> callback) {
        new FollowListTask(FlipboardManager.getInstance().getCurrentUser()).loadFromEmails(serviceName, emails, service, callback);
    }

    /**
     * Paged variant: the first argument is stored as serviceUserId, and listType picks the
     * endpoint.
     */
    public void fetchFollowList(String serviceName, String pageKey, FollowListType listType, boolean showStaffPicks, String service, ResultCallback<Map<String, Object>> callback) {
        new FollowListTask(FlipboardManager.getInstance().getCurrentUser()).load(serviceName, pageKey, listType, showStaffPicks, service, callback);
    }
}

/*
 * Declares the Flipboard API as a Retrofit service interface. Each method maps one request to a
 * path, and its parameters are bound to query strings, form fields, headers, multipart parts or a
 * converted body. Methods returning Observable send nothing until subscribed and issue a new
 * request for each subscription. A plain result type makes non-2xx replies arrive as errors, while
 * Response wrappers and the single Call method expose status codes and headers. Several methods
 * share one endpoint and differ only in the parameters they send, and most paths carry a {uid}
 * placeholder that no parameter here binds.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.EditorialBoards;
import flipboard.model.EduResponse;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Body;
import retrofit2.http.Url;

public interface FlapNetwork {

    /**
     * The registration id travels as a query parameter on a GET, and a null id drops the parameter
     * entirely.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userid, @Query("registrationId") String registrationId);

    @POST("v1/flipboard/updateEmail/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * type=user is fixed in the path. A null revision omits the revision parameter, while 42 sends
     * revision=42.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Retrofit sends the RequestBody bytes unchanged, so the caller must supply a body already
     * compressed with deflate to match the declared Content-Encoding. userid and revision go in
     * the query string, not in that body.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({
            "Content-Encoding: deflate",
            "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
    })
    Observable<UserState> putUserState(@Query("userid") long userid, @Query("revision") Integer revision, @Body RequestBody body);

    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);

    /**
     * The leading slash resolves this path from the host root, dropping any path prefix the base
     * URL carries, unlike the relative v1/ paths elsewhere.
     */
    @GET("/v1/users/edu")
    Observable<EduResponse> getEdus();

    /**
     * The varargs become one edu_id parameter per element, so ("a","b") sends edu_id=a&edu_id=b.
     * With no arguments the request is the same as getEdus.
     */
    @GET("/v1/users/edu")
    Observable<EduResponse> getEduById(@Query("edu_id") String... eduIds);

    @POST("v1/flipboard/loginWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginServiceWithToken(
            @Field("service") String service,
            @Field("access_token") String accessToken,
            @Field("tokenType") String tokenType
    );

    /**
     * Uses the same form fields as loginServiceWithToken plus api_server_url.
     */
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginWithSsoToken(
            @Field("service") String service,
            @Field("access_token") String accessToken,
            @Field("tokenType") String tokenType,
            @Field("api_server_url") String apiServerUrl
    );

    /**
     * Takes the same parameters as loginWithSsoToken; only the endpoint path tells the two calls
     * apart.
     */
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectWithSsoToken(
            @Field("service") String service,
            @Field("access_token") String accessToken,
            @Field("tokenType") String tokenType,
            @Field("api_server_url") String apiServerUrl
    );

    /**
     * SL-Token is sent as a request header rather than a form field, and it is left off when null.
     */
    @POST("v1/flipboard/connect/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connect(
            @Field("email") String email,
            @Field("realName") String realName,
            @Field("password") String password,
            @Field("image") String image,
            @Field("from") String from,
            @Header("SL-Token") String socialLinkToken
    );

    /**
     * The current password goes under the form key password and the replacement under newPassword.
     */
    @POST("v1/flipboard/changePassword/{uid}")
    @FormUrlEncoded
    Observable<FlipboardBaseResponse> changePassword(
            @Field("password") String oldPassword,
            @Field("newPassword") String newPassword);

    @POST("v1/flipboard/updateAccount/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateUserEmail(@Field("email") String email, @Field("password") String password);

    /**
     * generateUsername is a primitive, so it is always sent as true or false, while each null
     * string sends no field at all.
     */
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateUserProfile(
            @Field("realName") String realName,
            @Field("image") String image,
            @Field("description") String description,
            @Field("username") String username,
            @Field("generateUsername") boolean generateUsername);

    /**
     * Shares the updateAccountProfile endpoint with updateUserProfile but sends only
     * privateProfile=true or false.
     */
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String userName);

    /**
     * service=flipboard is fixed in the path. A null pageKey omits paging from the query.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdDataToS3(
            @Url String url,
            @Header("Cookie") Set<String> cookies,
            @Part("screenshot.jpg") RequestBody screenshot,
            @Part("ad.json") RequestBody adData,
            @Part("metadata.json") RequestBody metaData
    );

    /**
     * The wrapper object is the whole POST body, converted by the Retrofit instance's converter.
     * queryId, section, type and needsSignedUrl ride in the query string.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId,
                                   @Query("section") String ad,
                                   @Query("type") String type,
                                   @Query("needsSignedUrl") boolean needsSignedUrl,
                                   @Body AdReportingBodyFlapWrapper adJsonData);

    /**
     * This is the only method returning a Call, which the caller executes or enqueues itself. With
     * the If-None-Match or If-Modified-Since header set, a 304 reply comes back as an unsuccessful
     * Response whose body() is null. Passing null for both headers makes the request
     * unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(
            @Path("fileName") String fileName,
            @Header("If-None-Match") String onerHasEtag,
            @Header("If-Modified-Since") String modifiedSince,
            @Query("lang") String lang,
            @Query("locale") String locale);

    /**
     * Sends the same request as fetchStaticFile, so a 304 is emitted as a value instead of an
     * error. The map's entries are appended as extra query parameters, and Retrofit throws if the
     * map, a key or a value is null.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFile(
            @Path("fileName") String fileName,
            @Header("If-None-Match") String onerHasEtag,
            @Header("If-Modified-Since") String modifiedSince,
            @Query("lang") String lang,
            @Query("locale") String locale,
            @QueryMap Map<String, Object> metricsQueryParametersMap
    );

    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * The image bytes form the raw request body, and type=Avatar is fixed in the path.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody image);

    /**
     * width and height are always sent. reserved is omitted when null.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String urlPath, @Body RequestBody image);

    /**
     * This GET expands the list into repeated addSection parameters, so ["a","b"] becomes
     * addSection=a&addSection=b, and an empty list sends none.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> sectionIds);

    /**
     * Targets the same createBoard endpoint as a form POST, which moves title, description and the
     * repeated addSection fields into the body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Field("title") String title, @Field("description") String desc, @Field("addSection") List<String> sectionIds);

    /**
     * Every updateBoard variant hits one endpoint and always sends the primitive version. They
     * differ only in which edit parameters accompany boardId.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazines, @Query("version") int version);

    /**
     * Adds and removes in one request: each list expands into repeated addSection or removeSection
     * parameters, and a null or empty list adds nothing.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSectionIds, @Query("removeSection") List<String> removeSectionIds, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String sectionId, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") String sectionId, @Query("version") int version);

    /**
     * A null title or description drops that parameter, so either one can be sent alone.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId, @Query("addExclusion") String exclusionSectionId, @Query("version") int version);

    /**
     * Uses the same endpoint as getBoardInfo, without the boardIds parameter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * boardIds is a single string, not a list, so it is never expanded into repeated parameters.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * version stays in the URL, while the section ids become repeated sections fields in the form
     * body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    /**
     * Shares addCarouselFavorites with addFavorites but sends one sectionId with its title and
     * imageURL.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    /**
     * Both indexes are primitives and always sent, so moving from 2 to 0 sends
     * fromIndex=2&toIndex=0.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    /**
     * Any Iterable is accepted here, and each element becomes its own addSections field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> addSections);

    /**
     * Uses the same endpoint as optOutCarouselFavorite; only the field name removeSections
     * differs.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeOptOutCarouselFavorite(@Field("removeSections") Iterable<String> removeSections);

    /**
     * injectLocal=true is fixed in the path. A null clientTestGroup omits that parameter.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards(@Query("clientTestGroup") Integer clientTestGroup);
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String aTopicId);

    /**
     * Each board id becomes a repeated boardId query parameter on a GET.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String visibility);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String userId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String sectionIds, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @Query("ngl") boolean useNgl);

    /**
     * Calls the same updateFeed endpoint as a GET, with only sections.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sectionIds);

    /**
     * The doubles are rendered with String.valueOf, so 37.5 becomes lat=37.5, and pageKey=local is
     * fixed in the path.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * Mixes fixed query parameters, the map's extra entries and a separate RequestBody sent as the
     * POST body. A null map entry makes Retrofit throw before any request is sent.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sectionIds, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String sectionToCover, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryMap, @Body RequestBody useNgl);

    /**
     * oid goes in the query string of a POST that Retrofit sends with an empty body.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult<Object>> likeItem(@Query("oid") String oid);

    /**
     * nostream=true and limit=10 are fixed in the path, and the reply converts into a
     * FeedItemStream, not a raw body.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    Observable<FeedItemStream> getFlapTopicsForBixby(@Query("sections") String sectionIds);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult<Object>> unlikeItem(@Query("oid") String oid);

    /**
     * Without the categories and nostream parameters, the result stays a raw body for the caller
     * to parse.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String q);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String q);

    /**
     * Adds see_more to sectionSearch's fixed query. A null seeMoreSectionId makes it the plain
     * sectionSearch request.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String q, @Query("see_more") String seeMoreSectionId);

    /**
     * Drops nostream=true from the fixed query and returns the raw body.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String q, @Query("see_more") String seeMoreSectionId);

    /**
     * The form key event_data.rootTopic is sent literally, dot included, and any null field is
     * omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(
            @Field("sectionid") String sectionId,
            @Field("title") String title,
            @Field("imageURL") String imageUrl,
            @Field("createAction") String createAction,
            @Field("event_data.rootTopic") String rootTopic);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String shortUrl);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    @GET("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(@Query("password") String password);

    /**
     * The path fixes four key entries in order, and the four value parameters are appended after
     * them in declaration order. That order pairs visibility, title, description and the boolean
     * with magazineVisibility, title, description and magazineContributorsCanInviteOthers. A null
     * string value is omitted, so the later values move up one place relative to the keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String magazineId, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * targets and links expand into repeated target and link fields. Each MentionLink is turned
     * into text by the Retrofit instance's string conversion, which by default uses toString.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String message,
                                          @Field("service") String service,
                                          @Field("url") String url,
                                          @Field("sectionid") String sectionId,
                                          @Field("target") List<String> targets,
                                          @Field("link") List<MentionLink> links);

    /**
     * flagItem, flagComment and flagMagazine share this endpoint and differ only in which query
     * parameters they fill.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(
            @Query("oid") String oid,
            @Query("section") String section,
            @Query("url") String url,
            @Query("type") String type);

    /**
     * Adds commentid and fuid to the flagItem parameters.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(
            @Query("oid") String oid,
            @Query("section") String section,
            @Query("url") String url,
            @Query("type") String type,
            @Query("commentid") String commentId,
            @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(
            @Query("section") String section,
            @Query("type") String type);

    /**
     * type=reportUser is fixed in the path, so callers pass only fuid and section.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(
            @Query("fuid") String fuid,
            @Query("section") String section);

    /**
     * Each oid becomes its own oid parameter, and global is always sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> oid, @Query("global") boolean isGlobal);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> oid);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /**
     * service goes in the form body of a POST, not in the query string.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult<Object>> authorizeToken(@Query("token") String token);

    /**
     * oid, text, links and parent go in the form body, while force sits in the query string. A
     * null parent omits its field.
     */
    @POST("v1/social/reply/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid, @Field("text") String text,
                                                       @Field("link") List<MentionLink> link, @Field("parent") String parentId, @Query("force") boolean force);

    @POST("v1/social/replyRemove/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String target);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    /**
     * This POST has no parameters, so Retrofit sends an empty body, and the reply converts to a
     * plain Object.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * forgetCurrentAccount is a boxed Boolean, so null leaves the field out, while true or false
     * is sent as text.
     */
    @POST("v1/flipboard/login/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> login(@Field("username") String userName,
                        @Field("password") String password,
                        @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * ts and undo are primitives and always sent. A null type, entity or context is omitted.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity,
                                              @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * Hits the members endpoint with filter=experts fixed in the path. limit is always sent, and
     * pageKey only when non-null.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String page);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptInviteToContribute(@Query("target") String magazineId, @Query("inviteToken") String inviteToken);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(
            @Query("serviceUserid") List<String> serviceUserId,
            @Query("service") String service);

    /**
     * states=user and refreshFlipboard=true are fixed in the path, and the primitive revisions is
     * always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String magazineId);

    /**
     * Calls the same members endpoint as getCommunityGroupExperts, without the experts filter.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String page);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String userId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String magazineId);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String magazineId);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    /**
     * Each id becomes a repeated serviceUserid parameter, and a null username is omitted.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(
            @Query("serviceUserid") List<String> serviceUserId,
            @Query("service") String service,
            @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(
            @Query("serviceUserid") List<String> serviceUserId,
            @Query("service") String service,
            @Query("username") String username);

    /**
     * Uses the same repeated serviceUserid expansion as unblock, on the block path.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(
            @Query("serviceUserid") List<String> serviceUserId,
            @Query("service") String service);
}

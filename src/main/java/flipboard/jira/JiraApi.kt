package flipboard.jira

import okhttp3.RequestBody
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * createIssue returns the key that addIssueAttachments takes as issueIdOrKey.
 */
interface JiraApi {
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * Jira rejects multipart attachment uploads without this header. Each part name below closes
     * the quote after file and adds a quoted filename. All fourteen parts therefore share the
     * field name file that the attachment endpoint reads, and differ only by filename. A null part
     * is left out of the upload.
     */
    @Headers("X-Atlassian-Token: no-check")
    @Multipart
    @POST("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
            @Path("issueIdOrKey") issueIdOrKey: String,
            @Part("file\"; filename=\"history.json") history: RequestBody?,
            @Part("file\"; filename=\"selectedSection.json") selectedSection: RequestBody?,
            @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody?,
            @Part("file\"; filename=\"userState.json") userState: RequestBody?,
            @Part("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: RequestBody?,
            @Part("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: RequestBody?,
            @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
            @Part("file\"; filename=\"apiRequests.json") requests: RequestBody?,
            @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody?,
            @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
            @Part("file\"; filename=\"experiments.txt") experiments: RequestBody?,
            @Part("file\"; filename=\"networkInfo.json") networkInfo: RequestBody?,
            @Part("file\"; filename=\"config.json") config: RequestBody?,
            @Part("file\"; filename=\"logcat.txt") logcat: RequestBody?
    ): Completable
}

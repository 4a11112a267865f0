package flipboard.jira

import ao.e0_2
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import tj.b_2
import tj.m_2
import uo.a_2
import uo.f_2
import uo.k_2
import uo.l_2
import uo.o_2
import uo.q_2
import uo.s_2
import uo.t_2

/**
 * createIssue returns the key that addIssueAttachments takes as issueIdOrKey.
 */
interface JiraApi {
    @f_2("user/search?username=")
    fun searchUsers(@t_2("query") query: String): m_2<List<User>>

    @k_2("Content-Type: application/json;charset=UTF-8")
    @o_2("issue")
    fun createIssue(@a_2 issue: Issue): m_2<IssueResponse>

    /**
     * Jira rejects multipart attachment uploads without this header. Each part name below closes
     * the quote after file and adds a quoted filename. All fourteen parts therefore share the
     * field name file that the attachment endpoint reads, and differ only by filename.
     */
    @k_2("X-Atlassian-Token: no-check")
    @l_2
    @o_2("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
            @s_2("issueIdOrKey") issueIdOrKey: String,
            @q_2("file\"; filename=\"history.json") history: e0_2,
            @q_2("file\"; filename=\"selectedSection.json") selectedSection: e0_2,
            @q_2("file\"; filename=\"itemsOnPage.json") itemsOnPage: e0_2,
            @q_2("file\"; filename=\"userState.json") userState: e0_2,
            @q_2("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: e0_2,
            @q_2("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: e0_2,
            @q_2("file\"; filename=\"favorites.json") favorites: e0_2,
            @q_2("file\"; filename=\"apiRequests.json") requests: e0_2,
            @q_2("file\"; filename=\"adRequests.json") adRequests: e0_2,
            @q_2("file\"; filename=\"screenshot.jpg") screenshot: e0_2,
            @q_2("file\"; filename=\"experiments.txt") experiments: e0_2,
            @q_2("file\"; filename=\"networkInfo.json") networkInfo: e0_2,
            @q_2("file\"; filename=\"config.json") config: e0_2,
            @q_2("file\"; filename=\"logcat.txt") logcat: e0_2
    ): b_2
}

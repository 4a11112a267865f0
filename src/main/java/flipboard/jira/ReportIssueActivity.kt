/*
 * Collects an issue report from the user, files it with the issue tracker through the
 * jiraApiClient, then uploads diagnostic attachments to the new issue. Callers start the screen
 * with launch, which packs the section id, the serialized page items, source and AML URLs and a
 * screenshot Uri into intent extras. onCreate reads these back, wires up the reporter search and
 * the area and issue-type pickers, and clears field errors as the user types. The send button runs
 * validateForm, then buildIssue, then submitIssue, so buildIssue may assume that reporter and
 * project are set. onCreate also reads a remembered reporter from global shared preferences.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.net.toFile
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import app.experiments.ExperimentManager
import extensions.FileUtil
import extensions.IntentUtil
import extensions.getDrawable
import extensions.getLocaleName
import extensions.observeOnMainThread
import extensions.toEventStream
import extensions.toRequestBody
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindActivityView
import flipboard.gui.lazyString
import flipboard.io.FavoritesManager
import flipboard.io.RequestLogStore
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.model.UserState
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs
import flipboard.util.ImageManager
import flipboard.util.Logger
import helpers.bindToActivity
import helpers.bindToView
import helpers.setTitleFromResource
import helpers.setUpperTitle
import java.util.concurrent.TimeUnit
import observers.EmptyObserver
import observers.SilentObserver
import resources.R
import serialization.JsonSerializer
import app.text.events.textChanges

class ReportIssueActivity : FlipboardActivity() {

    private val reporterTextInputLayout: TextInputLayout by bindActivityView(R.id.reporter_input_layout)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.reporter_auto_complete)
    private val reporterChipGroup: ViewGroup by bindActivityView(R.id.reporter_chips)
    private val areaTextInputLayout: TextInputLayout by bindActivityView(R.id.area_input_layout)
    private val areaAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.area_auto_complete)
    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.issue_type_auto_complete)
    private val summaryTextInputLayout: TextInputLayout by bindActivityView(R.id.summary_input_layout)
    private val summaryTextView: TextView by bindActivityView(R.id.summary)
    private val descriptionTextInputLayout: TextInputLayout by bindActivityView(R.id.description_input_layout)
    private val descriptionTextView: TextView by bindActivityView(R.id.description)
    private val screenshotImageView: ImageView by bindActivityView(R.id.screenshot)
    private val backButton: View by bindActivityView(R.id.back_button)
    private val sendButton: View by bindActivityView(R.id.send_button)

    private val requiredError by lazyString(R.string.field_required)

    /**
     * Looked up from the id passed by launch and may be null. Every use goes through a safe call,
     * and the section feeds both the issue description and the section attachment.
     */
    private var section: Section? = null
    /**
     * Set by onReporterSelected and cleared by the chip's close icon. validateForm requires it to
     * be non-null before buildIssue runs.
     */
    private var reporter: User? = null
    /**
     * Stays null until an area is picked. updateIssueTypes reads it to decide which issue types
     * are offered.
     */
    private var project: IssueProject? = null
    /**
     * Starts as BUG and is reset to BUG whenever the current project does not offer the chosen
     * type.
     */
    private var issueType: IssueType = IssueType.BUG
    /**
     * Shown in the preview and uploaded as an image part. Its toFile call in submitIssue accepts
     * only a file-scheme Uri.
     */
    private var screenshotUri: Uri? = null

    override fun getPageName() = "report_issue"

    fun onItemsLoaded(section: Section, items: List<FeedItem>) {}

    /**
     * Leaving needs confirmation. Only the positive button calls finish, the negative one just
     * closes the dialog, and setCancelable(false) stops back or an outside tap from dismissing it.
     */
    override fun onBackPressed() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitleFromResource(R.string.report_issue_exit_title)
                .setMessage(R.string.report_issue_exit_message)
                .setPositiveButton(R.string.report_issue_exit_confirm) { _, _ -> finish() }
                .setNegativeButton(R.string.report_issue_exit_cancel, null)
                .setCancelable(false)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldOpenAppFromDeepLink = false

        val currentUser = FlipboardManager.instance.currentUser
        // launch stores the section's tocRemoteId under this key, so the extra is null when launch
        // got no section.
        val section = currentUser.findSection(intent.getStringExtra(EXTRA_SECTION_ID))
        this.section = section

        setContentView(R.layout.report_issue)

        // The on-screen back button goes through the same confirmation dialog as the system back.
        backButton.setOnClickListener { onBackPressed() }

        // Reporter search waits for 500 ms without typing before it runs. switchMap drops any
        // search still in flight for an older query, so only results for the latest text reach the
        // dropdown. Blank text yields an empty list without a network call, and a failed search
        // becomes an empty list so the stream keeps running.
        val userSearch = reporterAutoCompleteTextView.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .switchMap { query: CharSequence ->
                    if (query.isBlank()) {
                        io.reactivex.rxjava3.core.Observable.just(emptyList<User>())
                    } else {
                        FlipboardManager.instance.jiraApiClient.client.searchUsers(query.toString()).onErrorReturn { emptyList() }
                    }
                }
                .observeOnMainThread()
                .doOnNext { users: List<User> ->
                    reporterAutoCompleteTextView.apply {
                        // With no matches, the adapter and the end icon are removed so that
                        // suggestions from an older query are not left showing.
                        if (users.isEmpty()) {
                            setAdapter(null)
                            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                        } else {
                            // names is parallel to users by index, which the click handler below
                            // relies on.
                            val names = users.map { it.displayName }
                            val namesAdapter = ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item,
                                    names)
                            setAdapter(namesAdapter)
                            // The clicked position indexes the adapter's filtered items, so the
                            // selected name is mapped back to its entry in this users list.
                            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                val selected = namesAdapter.getItem(position)
                                onReporterSelected(users[names.indexOfFirst { it === selected }])
                            }
                            showDropDown()
                            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                        }
                    }
                }
        userSearch.bindToActivity(this)
                .subscribe(EmptyObserver())

        // Restores the reporter picked in a previous session. usingPrevious = true keeps
        // onReporterSelected from writing the same value back to preferences.
        val previousReporter = JsonConverter.fromJson(globalSharedPrefs
                .getString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, null), User::class.java)
        if (previousReporter != null) {
            onReporterSelected(previousReporter, usingPrevious = true)
        }

        areaAutoCompleteTextView.apply {
            // Lists IssueProject.values() in enum order, so a clicked position maps straight back
            // to the enum constant.
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item,
                    IssueProject.values().map { it.displayName }))
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.error = null
                // The position indexes values() directly, which matches as long as the dropdown
                // shows the full list in enum order.
                project = IssueProject.values()[position]
                // Changing the project can narrow the issue-type choices and reset issueType.
                updateIssueTypes()
            }
            // TYPE_NULL makes this a pick-only field. The focus listener also hides any keyboard
            // left open by the text fields.
            setInputType(InputType.TYPE_NULL)
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    IntentUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }

        issueTypeAutoCompleteTextView.apply {
            setInputType(InputType.TYPE_NULL)
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    IntentUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        // This first call runs before any area is picked, so project is null and only BUG and TASK
        // are offered.
        updateIssueTypes()

        // Errors are cleared as soon as the user edits the field. validateForm sets them again on
        // the next send if the field is still blank.
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // Set up screenshot image
        screenshotUri = intent.getParcelableExtra(EXTRA_SCREENSHOT_URI)
        // Copied into a local val so the mutable property can be smart-cast to non-null.
        val screenshotUri = this.screenshotUri
        if (screenshotUri != null) {
            screenshotImageView.setImageURI(screenshotUri)
        }

        // validateForm marks every missing field at once. buildIssue depends on it passing, since
        // checkNotNull throws if reporter or project is null.
        sendButton.setOnClickListener {
            if (validateForm()) {
                val issue = buildIssue()
                submitIssue(issue)
            }
        }
    }

    /**
     * Makes user the reporter and replaces the search field's content with a single removable
     * chip.
     */
    private fun onReporterSelected(user: User, usingPrevious: Boolean = false) {
        reporter = user
        // Skipped when restoring, because the value came from preferences already.
        if (!usingPrevious) {
            globalSharedPrefs.edit()
                    .putString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, user.toString())
                    .apply()
        }
        reporterTextInputLayout.error = null
        IntentUtil.hideKeyboard(this)
        reporterAutoCompleteTextView.apply {
            // Setting text to " " fires the debounced search with blank text, which yields an
            // empty list and so removes the dropdown adapter and end icon.
            isFocusable = false
            setText(" ")
        }

        val chip = Chip(this)

        // Avatar URL under the "48x48" key. A missing or blank value falls back to the placeholder
        // drawable.
        val imageUrl = user.avatarUrls["48x48"]
        if (imageUrl.isNullOrBlank()) {
            chip.chipIcon = getDrawable(this, R.drawable.profile_avatar_missing)
        } else {
            // Loaded round-clipped at 48 by 48 and set on the main thread. bindToView ties the
            // load to the chip view.
            ImageManager.with(this)
                    .load(imageUrl)
                    .clipRound()
                    .into(48, 48)
                    .observeOnMainThread()
                    .doOnNext {
                        chip.chipIcon = BitmapDrawable(chip.resources, it)
                    }
                    .bindToView(chip)
                    .subscribe(EmptyObserver())
        }

        chip.apply {
            text = user.displayName
            isCloseIconVisible = true
            // Undoes a selection: clears the reporter, forgets the stored preference, and removes
            // the chip. It re-enables touch focus, which on Android also makes the view focusable
            // again, and clears the text so the user can search anew.
            setOnCloseIconClickListener {
                reporter = null
                globalSharedPrefs.edit().remove(PREF_KEY_PREVIOUS_SELECTED_REPORTER).apply()
                reporterChipGroup.removeView(it)
                reporterAutoCompleteTextView.apply {
                    isFocusableInTouchMode = true
                    setText(null)
                }
            }
        }
        reporterChipGroup.apply {
            // Removing old views first keeps at most one reporter chip.
            removeAllViews()
            addView(chip)
        }
    }

    /**
     * Runs two network steps in sequence: createIssue, then addIssueAttachments with the returned
     * key. The chain completes only when the upload completes, so the success dialog appears after
     * both steps.
     */
    private fun submitIssue(issue: Issue) {
        // Captured outside the chain because the Completable carries no value to doOnComplete.
        var issueKey: String? = null
        toEventStream(FlipboardManager.instance.jiraApiClient.client.createIssue(issue))
                .flatMapCompletable { response ->
                    issueKey = response.key

                    // Keeps only the last 200 request log entries. The ad log below is filtered
                    // from these 200, not from the whole store.
                    val logs = RequestLogStore.getLogEntries().takeLast(200)
                    val manager = FlipboardManager.instance
                    val issueKey = response.key

                    val jiraApi = manager.jiraApiClient.client

                    // Each part is built with safe calls, so a null serialization becomes a null
                    // part instead of an exception.
                    val crashInfo = JsonSerializer.toJson(manager.crashInfo)?.toRequestBody()
                    // The section snapshot is sent only when a section was found in onCreate.
                    val sectionJson = section?.let {
                        JsonSerializer.toJson(mapOf(
                                "inUserToc" to it.hasPendingChanges,
                                "loading" to it.isUpdating,
                                "EOF" to it.isEOF,
                                "actionRefresh" to it.isHidden,
                                "toc_data" to it.tocSection,
                                "meta" to it.meta,
                                "sidebar" to it.getSidebarGroupList(),
                                "items" to it.ensureItems()
                        ))?.toRequestBody()
                    }
                    // The string as packed by launch: one item serialized by FileUtil, any other
                    // count as JSON.
                    val itemsOnPage = intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toRequestBody()
                    val userState = manager.currentUser.userState?.let { JsonSerializer.toJson<UserState>(it) }?.toRequestBody()
                    val sharedPrefs = JsonSerializer.toJson(globalSharedPrefs.all)?.toRequestBody()
                    val userSharedPrefs = JsonSerializer.toJson(globalUserSharedPrefs.all)?.toRequestBody()
                    val favoritesManagerJson = JsonSerializer.toJson(FavoritesManager.persistedValues)?.toRequestBody()
                    val requestLogs = JsonSerializer.toJson(logs)?.toRequestBody()
                    val adLogs = JsonSerializer.toJson(logs.filter { RequestLogEntry.isAdApiRequest(it.url) })?.toRequestBody()
                    // toFile throws for a non-file Uri. Because this runs inside the
                    // flatMapCompletable mapper, RxJava turns that throw into an error and the
                    // error dialog is shown.
                    val screenshot = screenshotUri?.let { it.toFile() }?.let {
                        okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/*"), it)
                    }
                    val experiments = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), ExperimentManager.getAllExperiments())
                    val networkManager = FlipboardManager.instance.networkManager
                    val networkDetails = JsonSerializer.toJson(mapOf(
                            "connected" to networkManager.isNetworkAvailable(),
                            "wifi" to networkManager.isOnWifi,
                            "paused" to networkManager.isNetworkPaused(),
                            "network_type" to networkManager.getConnectionType(),
                            "is_metered" to networkManager.isMetered,
                            "reduce_data_use_setting" to networkManager.getMobileData(),
                            "available" to networkManager.isActiveAndNotPaused(),
                    ))?.toRequestBody()
                    val appConfig = JsonSerializer.toJson(AppConfig.getConfig())?.toRequestBody()
                    val logOutput = Logger.getLogs()?.toRequestBody()

                    // The arguments are positional, so their order must match the parameters of
                    // addIssueAttachments.
                    jiraApi.addIssueAttachments(
                            issueKey,
                            crashInfo,
                            sectionJson,
                            itemsOnPage,
                            userState,
                            sharedPrefs,
                            userSharedPrefs,
                            favoritesManagerJson,
                            requestLogs,
                            adLogs,
                            screenshot,
                            experiments,
                            networkDetails,
                            appConfig,
                            logOutput,
                    )
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Shown at subscription time, before createIssue is sent. The subscription
                    // happens in the send click handler on the main thread.
                    createProgressDialog()
                            .setMessage(R.string.please_wait)
                            .setIndeterminate(true)
                            .setCancelable(false)
                            .show()
                }
                .doOnComplete {
                    // The local copy gives the string template a stable value of the captured var.
                    val issueKey = issueKey
                    // The browse link is built from the key that createIssue returned.
                    val issueUrl = "https://tracker.example/browse/$issueKey"
                    // The items are given no listener and are handled by the ListView listener set
                    // after show(), so neither action closes the dialog. Any dismissal, including
                    // Done, finishes the activity.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setUpperTitle("Success! Issue filed as $issueKey")
                            .setItems(arrayOf("Copy link", "View Jira"), null)
                            .setPositiveButton(R.string.done_button, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                            .show()
                            .getListView().apply {
                                onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                    when (position) {
                                        // Positions follow the order of the setItems array: 0 is
                                        // copy link, 1 is view.
                                        0 -> {
                                            IntentUtil.copyText(this@ReportIssueActivity, issueUrl)
                                            toaster.show("Jira link copied to clipboard!")
                                        }

                                        1 -> {
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(issueUrl)))
                                        }
                                    }
                                }
                            }

                }
                .doOnError {
                    // Covers a failure in either step, whether the create, a part built in the
                    // mapper, or the upload. The activity stays open.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setTitleFromResource(R.string.report_issue_error)
                            .setPositiveButton(R.string.ok_button, null)
                            .setCancelable(false)
                            .show()
                }
                .doFinally {
                    // Runs after either completion or error, so the progress dialog never outlives
                    // the request.
                    dismissProgressDialog()
                }
                .subscribe(SilentObserver<Any>())
    }

    /**
     * The project whose projectId is "13570" also offers FEATURE. Every other project, and the
     * case with no project picked, offers BUG and TASK.
     */
    private fun updateIssueTypes() {
        val issueTypes = if (project?.projectId == "13570") {
            listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
        } else {
            listOf(IssueType.BUG, IssueType.TASK)
        }
        // Keeps the selection valid. For example, if FEATURE was picked and the user then switches
        // to a project offering BUG and TASK, issueType resets to BUG and the field shows BUG's
        // display name.
        if (!issueTypes.contains(issueType)) {
            issueType = IssueType.BUG
        }
        issueTypeAutoCompleteTextView.apply {
            setText(issueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item,
                    issueTypes.map { it.displayName }))
            // The position indexes issueTypes, the same list the adapter displays.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                issueType = issueTypes[position]
            }
        }
    }

    /**
     * Checks every required field instead of stopping at the first failure, so all errors show
     * together. It returns false if any field is missing.
     */
    private fun validateForm(): Boolean {
        var result = true

        if (reporter == null) {
            reporterTextInputLayout.error = requiredError
            result = false
        }
        if (project == null) {
            areaTextInputLayout.error = requiredError
            result = false
        }
        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredError
            result = false
        }
        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredError
            result = false
        }

        return result
    }

    private fun buildIssue(): Issue {
        // Throws IllegalStateException if it is called without validateForm passing first.
        val reporter = checkNotNull(reporter)
        val project = checkNotNull(project)
        val issueType = issueType
        val summary = summaryTextView.text.toString()

        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        val amlUrl = intent.getStringExtra(EXTRA_AML_URL)
        val manager = FlipboardManager.instance

        // listOfNotNull drops the optional lines whose source is null, and the rest are joined
        // with newlines. The user's text ends in "\n\n" and the join adds one more newline. For
        // example, "Crash" becomes "Crash\n\n\n[Device Type]..." with two blank lines before the
        // device block.
        val description = listOfNotNull(
                descriptionTextView.text.toString() + "\n\n",
                "[Device Type]: Android," + (if (manager.isTablet) "tablet" else "phone") + "," + manager.deviceModel,
                "[OS Version]: ${manager.osVersion}",
                "[App Version]: ${manager.userAgent}",
                "[Device Details]: ${manager.getDeviceStats()},${manager.getDisplayInfo()}",
                "[Locale]: ${resources.configuration.getLocaleName()}",
                sourceUrl?.let { "[Source URL]: $it" },
                amlUrl?.let { "[AML URL]: $it" },
                section?.partnerId?.let { "[Partner ID]: $it" },
                section?.tocRemoteId?.let { "[Feed ID]: $it" },
        ).joinToString("\n")

        return Issue(
                fields = IssueFields(
                        project = Field(id = project.projectId),
                        components = project.componentId?.let { listOf(Field(it)) },
                        labels = when (project) {
                            // Labels are sent only for CLIENT, as "briefing" when isBoxer is set
                            // and "core" otherwise. Other projects send null.
                            IssueProject.CLIENT -> listOf(if (manager.isBoxer) "briefing" else "core")
                            else -> null
                        },
                        issueType = Field(id = issueType.id),
                        reporter = Field(id = reporter.accountId),
                        summary = summary,
                        description = description,
                )
        )
    }

    /**
     * The extra keys are shared between launch and the readers in onCreate, submitIssue and
     * buildIssue.
     */
    companion object {
        private const val EXTRA_SECTION_ID = "extra_current_section_id"
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_AML_URL = "extra_aml_url"
        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"
        private const val PREF_KEY_PREVIOUS_SELECTED_REPORTER = "pref_key_previous_selected_reporter"

        @JvmStatic fun launch(
                context: Context,
                section: Section?,
                itemsOnPage: List<FeedItem>?,
                amlUrl: String?,
                screenshotUri: Uri?,
        ) {
            val intent = Intent(context, ReportIssueActivity::class.java)
            // The section is passed as its tocRemoteId and looked up again with findSection in
            // onCreate.
            intent.putExtra(EXTRA_SECTION_ID, section?.tocRemoteId)
            intent.putExtra(
                    EXTRA_ITEMS_ON_PAGE,
                    when {
                        itemsOnPage == null -> null
                        // One item goes through FileUtil.serialize. An empty list or several items
                        // fall to the else branch and are serialized as JSON.
                        itemsOnPage.size == 1 -> FileUtil.serialize(itemsOnPage[0])
                        else -> JsonSerializer.toJson(itemsOnPage)
                    }
            )
            // singleOrNull gives a source URL only when there is exactly one item on the page, and
            // null for none or many.
            intent.putExtra(EXTRA_SOURCE_URL, itemsOnPage?.singleOrNull()?.sourceURL)
            intent.putExtra(EXTRA_AML_URL, amlUrl)
            // Uri is Parcelable, so onCreate reads it back with getParcelableExtra.
            intent.putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
            context.startActivity(intent)
        }
    }
}

package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.json.JsonConverter
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import helpers.ResultObserver

/**
 * Signs the user in to the service named by "service" through the server's login pages, shown in a
 * web view. The last page answers with the user's info; once it reports success the account is
 * added, and the result is RESULT_OK. "subscribe" opens the subscription variant of the pages, and
 * "viewSectionAfterSuccess" opens the service's new section afterwards. Leaving earlier cancels.
 */
class ServiceLoginActivity : FlipboardActivity() {

    private var finished = false

    override fun getPageName(): String = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service")
        if (service == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val manager = FlipboardManager.instance
        title = manager.getConfigService(service).name
        val entryPoint = intent.getStringExtra("extra_entry_point_for_thanks_login")
            ?: intent.getStringExtra("extra_usage_login_opened_from")
        val url = if (intent.getBooleanExtra("subscribe", false)) {
            manager.flap.buildLoginSubscribeUrl(manager.user, service, entryPoint)
        } else {
            manager.flap.buildLoginUrl(manager.user, service, entryPoint)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, pageUrl: String?) {
                view.evaluateJavascript("document.body ? document.body.innerText : ''") { text ->
                    checkLoginResult(service, JsonConverter.fromJson(text, String::class.java))
                }
            }
        }
        setContentView(webView)
        setResult(Activity.RESULT_CANCELED)
        webView.loadUrl(url)
    }

    /** A page whose text is a successful user info ends the login. Any other page is part of it. */
    private fun checkLoginResult(service: String, pageText: String?) {
        if (finished || pageText.isNullOrBlank() || !pageText.trimStart().startsWith("{")) return
        val userInfo = try {
            JsonConverter.fromJson(pageText, UserInfo::class.java)
        } catch (e: RuntimeException) {
            null
        } ?: return
        if (!userInfo.success) return
        finished = true
        val usageFrom = intent.getStringExtra("extra_usage_login_opened_from") ?: pageName
        val viewSection = intent.getBooleanExtra("viewSectionAfterSuccess", false)
        FlipboardManager.instance.finishServiceLogin(service, userInfo.userInfo ?: userInfo, usageFrom,
            object : ResultObserver<FlipboardManager, Section, Any> {
                override fun onResult(sender: FlipboardManager?, message: Section?, data: Any?) {
                    if (viewSection && message != null) {
                        FlipboardManager.instance.postOnMain {
                            startActivity(SectionActivity.createIntent(this@ServiceLoginActivity, message.remoteId, usageFrom, null, null, false, null))
                        }
                    }
                }
            })
        setResult(Activity.RESULT_OK)
        finish()
    }
}

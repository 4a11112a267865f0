package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import events.Observers
import app.experiments.FeatureFlags
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.ActivityLinks
import flipboard.util.LinkOpener
import helpers.StringFormatter
import kotlin.math.abs
import res.R

class AboutActivity : FlipboardActivity() {
    /**
     * Number of ACTION_DOWN events since the last reset. It keeps its value across gestures only
     * when the first two swipe branches return early.
     */
    private var tapState = 0
    private var downX = 0f
    private var downY = 0f

    // Hides the given view once a value is delivered.
    internal class HideViewCallback(private val view: TextView) : (String) -> Unit {
        /**
         * Any delivered string sets the view to GONE, which also removes it from layout.
         */
        fun hide(brandingKey: String) {
            view.visibility = View.GONE
        }

        override fun invoke(p1: String) {
            hide(p1)
        }
    }

    /**
     * Long press on the partner logo opens the partner ads settings
     */
    private fun showPartnerAds(logo: View, v: View): Boolean {
        PartnerAdsPreferenceActivity.start(logo.context)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }

    override fun getScreenName(): String {
        // Passed on through screenName to the link openers below.
        return "about"
    }

    private fun openTermsOfUse(activity: AboutActivity, v: View) {
        LinkOpener.openUrl(activity, activity.getString(R.string.terms_of_use), AppConfig.current().termsOfUseURLString, screenName)
    }

    private fun openPrivacyPolicy(activity: AboutActivity, v: View) {
        // Uses this rather than the activity parameter. The callers pass this@AboutActivity, so
        // both refer to the same instance.
        LinkOpener.openUrl(this, getString(R.string.privacy_policy), AppConfig.current().privacyPolicyURLString, screenName)
    }

    private fun openAboutPage(activity: AboutActivity, v: View) {
        ActivityLinks.openLegalNotices(activity, screenName)
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Keeping the low byte is the same as actionMasked, so pointer-index bits don't hide DOWN
        // or UP.
        val `when` = me.action and 0x00ff
        if (`when` == MotionEvent.ACTION_DOWN) {
            tapState++
            downX = me.x
            downY = me.y
        } else if (`when` == MotionEvent.ACTION_UP) {
            // For example, a down at (100,100) and an up at (120,600) moves 20 sideways and 500
            // down. This passes the event on and leaves tapState at 1, so the next gesture is
            // counted as 2.
            if (tapState == 1 && abs(me.x - downX) < 50 && me.y > downY + 400) {
                return super.dispatchTouchEvent(me)
            } else if (tapState == 2 && abs(me.y - downY) < 50 && me.x > downX + 100) {
                // The second step is a nearly horizontal swipe more than 100 px to the right. It
                // is consumed without a reset, so the next down makes tapState 3.
                return true
            } else if (tapState == 3 && abs(me.y - downY) < 50 && me.x > downX + 100) {
                LinkOpener.openUrl(this, null, "https://shortlink.example/about-android", null)
            }

            // After any other up, a count above 1 is cleared and the event is consumed.
            if (tapState > 1) {
                tapState = 0
                return true
            }
            tapState = 0
        }

        // While tapState is above 1, down and move events are swallowed so the views underneath
        // don't react in the middle of the sequence.
        return tapState > 1 || super.dispatchTouchEvent(me)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity is already finishing, the layout is never built.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.about_activity)
        val textAbout = findViewById<TextView>(R.id.about_version_text)

        val copyright = findViewById<TextView>(R.id.about_copyright_text)
        val textBuild = findViewById<TextView>(R.id.about_build_text)
        val loggingBranch = findViewById<TextView>(R.id.about_logging_branch)
        val textMonth = findViewById<TextView>(R.id.about_month_text)

        val poweredByPartner = findViewById<TextView>(R.id.about_powered_by_partner)
        val partnerLogo = findViewById<View>(R.id.about_partner_logo)
        if (FeatureFlags.isAdsPartnerSettingsEnabled()) {
            partnerLogo.setOnLongClickListener { v -> showPartnerAds(partnerLogo, v) }
        }

        val mgr = FlipboardManager.instance
        // Gives text such as the app name followed by a space and the version name.
        textAbout.text = StringFormatter.format("%s %s", getString(R.string.app_name), mgr.versionName)
        copyright.text = StringFormatter.format("%s", getString(R.string.app_copyright))
        textBuild.text = mgr.versionString + ", store"
        loggingBranch.text = mgr.loggingBranch

        // The month text stays visible until Observers delivers a value to this callback.
        Observers.subscribe(HideViewCallback(textMonth))
        val uid = mgr.user.uid

        // The partner line is hidden on every launch, whatever the feature flag says.
        poweredByPartner.visibility = View.GONE
        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { v -> openTermsOfUse(this@AboutActivity, v) }
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { v -> openPrivacyPolicy(this@AboutActivity, v) }
        findViewById<View>(R.id.about_legal).setOnClickListener { v -> openAboutPage(this@AboutActivity, v) }
    }
}

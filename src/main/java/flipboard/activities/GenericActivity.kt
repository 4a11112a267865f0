/*
 * Hosts one screen from a fixed set, chosen by the integer "extra_type" in the launch intent. It
 * hands the view, title, full-screen flag, tracking name and activity results to a Presenter.
 * createIntent/start set the type, and onCreate maps it through createPresenter: 0 gives the
 * change-password page and 1 the change-email page. Any other value logs a non-fatal error and
 * finishes. The presenter also decides whether its view is wrapped in the toolbar layout.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.feed.CrashReporter
import account.ChangeEmailPage
import account.ChangePasswordPage
import flipboard.gui.actionbar.FLToolbar

class GenericActivity : FlipboardActivity() {
    /**
     * Null before onCreate and for an unknown type, so other callbacks reach it through safe
     * calls.
     */
    private var presenter: Presenter? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1, which falls to the else branch and produces no presenter.
        val type = intent.getIntExtra("extra_type", -1)
        presenter = createPresenter(type)
        if (presenter == null) {
            CrashReporter.logNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
            finish()
            return
        }
        // The presenter is non-null at this point; the true is only a type-level fallback.
        val wrapInToolbar = presenter?.wrapInToolbar() ?: true
        if (wrapInToolbar) {
            setContentView(R.layout.generic_toolbar_activity)
            val toolbar = findViewById<FLToolbar>(R.id.root_toolbar)
            setupToolbar(toolbar)
            presenter?.title?.let {
                // A blank title leaves the toolbar's own title untouched.
                if (!it.isBlank()) {
                    toolbar.setTitle(it)
                }
            }
        } else {
            setContentView(R.layout.generic_activity)
        }
        fullScreen = presenter?.isFullScreen ?: true
        val contentViewGroup = findViewById<ViewGroup>(R.id.content)
        // Both layouts must provide R.id.content, which receives the presenter's view.
        contentViewGroup.addView(presenter?.createView())
    }

    private fun createPresenter(type: Int): Presenter? {
        return when (type) {
            0 -> { ChangePasswordPage(this) }
            1 -> { ChangeEmailPage(this) }
            else -> { null }
        }
    }

    override fun getPageName(): String {
        // "unknown_generic" is used when no presenter was created.
        return presenter?.trackingName ?: "unknown_generic"
    }

    companion object {
        fun createIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra("extra_type", type)
            return intent
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }

    /**
     * Contract for hosted screens. Toolbar wrapping and full-screen mode default to true unless a
     * presenter overrides them.
     */
    interface Presenter {
        fun createView(): View
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        val title: String
        fun wrapInToolbar(): Boolean {
            return true
        }
        val isFullScreen: Boolean
            get() = true
        val trackingName: String
    }
}

/*
 * Gives its whole screen to a NotificationsPresenter and forwards the lifecycle to it. Full-screen
 * mode is turned off before the presenter's view is set. Pause is forwarded before super, resume
 * after super, and destroy before super.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import notifications.NotificationsPresenter

class NotificationsActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate; the pause, resume and destroy callbacks rely on that.
     */
    private lateinit var notificationsPresenter: NotificationsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreen = false
        notificationsPresenter = NotificationsPresenter(this)
        setContentView(notificationsPresenter.view)
    }

    override fun getPageName() = "notifications"

    override fun onDestroy() {
        notificationsPresenter.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        notificationsPresenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        notificationsPresenter.resume(null, null)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, NotificationsActivity::class.java)
        }
    }
}

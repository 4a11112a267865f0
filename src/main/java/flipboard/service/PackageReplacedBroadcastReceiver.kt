/*
 * A broadcast receiver whose onReceive takes no action for any intent it is given.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intentionally does nothing.
    }

}

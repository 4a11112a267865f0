package flipboard.service

import android.util.Log
import flipboard.model.FeedItem
import flipboard.util.Logger

class FlipboardManager {

    class MarkReadCallback(
        private val items: ArrayList<FeedItem>,
        private val manager: FlipboardManager,
        private val section: Section
    ) : FlapApi.ResultCallback<Map<String, Any?>> {

        /**
         * Drops the items sent in this batch from pendingReadItems, then starts another
         * markItemRead pass for any items still pending.
         */
        override fun onSuccess(data: Map<String, Any?>) {
            for (item in items) {
                (manager.pendingReadItems as MutableMap<String, FeedItem>).remove(item.id)
            }
            manager.markReadFlag.set(false)
            if (!manager.pendingReadItems.isEmpty()) {
                manager.markItemRead(section, null)
            }
        }

        override fun onError(message: String) {
            val log = manager.LOG
            if (log.isEnabled) {
                Log.w(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "failed to mark ${items.size} items as read")
            }
            // The flag is cleared on failure too, but the items stay in pendingReadItems so a
            // later markItemRead can send them again.
            manager.markReadFlag.set(false)
        }
    }
}

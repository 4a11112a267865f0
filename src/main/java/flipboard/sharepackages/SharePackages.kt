package flipboard.sharepackages

import android.content.Intent
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Shares an item through another app the user picked.
 */
object SharePackages {
    /**
     * Shortens the item's link, puts its title and the short link (the full link when shortening
     * fails) into [intent], starts it and reports the share. Emits the shortening response.
     * [isFullScreenFlip] tells where the share started; the report does not tell it apart.
     */
    @JvmStatic
    fun shareWith(
        activity: FlipboardActivity,
        section: Section?,
        item: FeedItem,
        intent: Intent,
        navFrom: String,
        @Suppress("UNUSED_PARAMETER") isFullScreenFlip: Boolean,
        filter: UsageEvent.Filter?
    ): Observable<ShortenURLResponse> {
        val url = item.sourceURL ?: return Observable.error(IllegalArgumentException("Item has no source URL"))
        return FlipboardManager.instance.flapClient.client.shortenURL(url, item.id)
            .subscribeOn(Schedulers.io())
            // A failed request shares the full link, as an unsuccessful response does.
            .onErrorReturnItem(ShortenURLResponse())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { response ->
                val link = response.result?.takeIf { response.success } ?: url
                val title = item.title
                intent.putExtra(Intent.EXTRA_SUBJECT, title)
                intent.putExtra(Intent.EXTRA_TEXT, if (title.isNullOrEmpty()) link else "$title $link")
                activity.startActivity(intent)

                val category = if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
                UsageEvents.createItemEvent(category, UsageEvent.EventAction.share, section, item, intent.component?.packageName).apply {
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    if (filter != null) {
                        set(UsageEvent.CommonEventData.filter, filter)
                    }
                }.submit(true)
            }
    }
}

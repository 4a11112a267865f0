/*
 * Keeps a disk cache for each section in three separate directories under the app cache dir: one
 * for feed items, one for sidebar groups and one for section meta, each entry keyed by the
 * section's remoteId. Each store is a DiskPersister with a JSON serializer, built lazily, so no
 * directory is created until a store is first used. The save methods write the section's current
 * state. The read and observe methods return it, or an empty list when nothing is stored.
 * clearSection removes one key from all three stores, and clearAll wipes them.
 */
package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.File
import json.JsonSerializer
import json.TypeDescriptor
import persist.DiskPersister
import io.reactivex.rxjava3.core.Observable
import util.Tracer
import util.observeOnMain
import util.subscribeOnIo

object SectionCache {

    private val itemCache: DiskPersister by lazy {
        // mkdir's result is ignored, so a directory left from an earlier run is simply reused.
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "item-cache")
        cacheDir.mkdir()
        DiskPersister(cacheDir, JsonSerializer())
    }
    private val sidebarPersister: DiskPersister by lazy {
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache")
        cacheDir.mkdir()
        DiskPersister(cacheDir, JsonSerializer())
    }
    private val metaCache: DiskPersister by lazy {
        val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache")
        cacheDir.mkdir()
        DiskPersister(cacheDir, JsonSerializer())
    }

    @JvmStatic
    fun clearSection(item: Section?) {
        startTrace("ItemCache:clear")
        // A null section removes nothing, but the trace above is still recorded.
        item?.let { section ->
            itemCache.remove(section.remoteId)
            sidebarPersister.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarPersister.clear()
        metaCache.clear()
    }

    @JvmStatic
    fun readItemsFromDisk(section: Section?): List<FeedItem> {
        // A null section gives a fresh empty mutable list without touching the disk.
        return section?.let {
            readItemsFromDisk2(it.remoteId)
        } ?: mutableListOf<FeedItem>()
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The disk read happens on the IO scheduler at subscription, and results stay there;
        // unlike observeSidebar, they are not moved to the main thread.
        return Observable.just(section)
            .subscribeOnIo()
            .map { readItemsFromDisk(it) }
    }

    @JvmStatic
    fun readItemsFromDisk2(remoteId: String?): List<FeedItem> {
        startTrace("ItemCache:readItemsFromDisk")
        // The anonymous subclass keeps the full generic type ArrayList<FeedItem>, so the stored
        // JSON can be read back as a list of FeedItem.
        val type = object : TypeDescriptor<ArrayList<FeedItem>>() {}.type
        val list = remoteId?.let {
            itemCache.get<List<FeedItem>>(it, type)
        }
        // A null remoteId and a missing cache entry both end here as an empty list.
        return list ?: emptyList()
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return Observable.just(section.remoteId)
            .map { sectionRemoteId ->
                val listType = object : TypeDescriptor<ArrayList<SidebarGroup>>() {}.type
                sidebarPersister.get<List<SidebarGroup>>(sectionRemoteId, listType) ?: emptyList()
            }
            .subscribeOnIo()
            .observeOnMain()
    }

    /**
     * Unlike the other reads, this runs on the calling thread and returns null when no meta is
     * stored.
     */
    fun readMeta(section: Section): Section.Meta? {
        return metaCache.read(section.remoteId, Section.Meta::class.java)
    }

    @JvmStatic
    fun saveItemsToDisk(section: Section?, limitToMax: Boolean) {
        startTrace("ItemCache:saveItemsToDisk")
        section?.let { section ->
            var items: List<FeedItem> = section.items
            // An empty item list writes nothing, so any list cached earlier for this section is
            // kept.
            if (!items.isEmpty()) {
                val maxCount = AppConfig.getConfigSetting().getMaxSavedItemCount()
                if (limitToMax) {
                    var size = 0
                    val copy: MutableList<FeedItem> = mutableListOf<FeedItem>()

                    for (item in items) {
                        // A group counts as its child count, or as 1 if it has no child list. With
                        // maxCount 5 and items [plain, group of 3, group of 3, plain], the running
                        // sizes are 1, 4, 7, 8, so only the first two are kept. Because size only
                        // grows, every item after the first overflow is dropped too.
                        size += if (item.isGroup()) item.getItems()?.size ?: 1 else 1
                        if (size <= maxCount) {
                            copy.add(item)
                        }
                    }

                    items = copy
                }

                // Without limitToMax, the full list is stored whatever its size.
                itemCache.put(section.remoteId, items)
            }
        }
    }

    @JvmStatic
    fun saveMetaToDisk(section: Section?) {
        startTrace("ItemCache:saveMetaToDisk")
        section?.let { metaCache.put(it.remoteId, it.meta) }
    }

    @JvmStatic
    fun saveSidebarToDisk(section: Section?) {
        startTrace("ItemCache:saveSidebarToDisk")
        section?.let { sidebarPersister.put(it.remoteId, it.getSidebarGroupList()) }
    }

    private fun startTrace(name: String) {
        try {
            Tracer.trace(name)
        } catch (ignored: Exception) {
            // tracing failures are ignored
        }
    }
}

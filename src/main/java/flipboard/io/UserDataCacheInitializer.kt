package flipboard.io

import flipboard.service.AppManager
import jj.DiskCache
import jj.FileStorage
import vi.CachedModelSerializer
import java.io.File

internal object UserDataCacheInitializer : Function0<DiskCache> {

    override fun invoke(): DiskCache {
        val directory = File(AppManager.instance.context.filesDir, "user-data-cache")
        // The result is ignored, so an existing directory is simply reused.
        directory.mkdir()
        return DiskCache(FileStorage(directory, CachedModelSerializer()))
    }
}

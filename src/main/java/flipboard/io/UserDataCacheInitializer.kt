/*
 * Builds the user data cache as a DiskPersister with a JSON serializer in the "user-data-cache"
 * folder under filesDir, calling mkdir on that folder first.
 */
package flipboard.io

import flipboard.service.AppManager
import json.JsonSerializer
import persist.DiskPersister
import java.io.File

internal object UserDataCacheInitializer : Function0<DiskPersister> {

    override fun invoke(): DiskPersister {
        val directory = File(AppManager.instance.context.filesDir, "user-data-cache")
        directory.mkdir()
        return DiskPersister(directory, JsonSerializer())
    }
}

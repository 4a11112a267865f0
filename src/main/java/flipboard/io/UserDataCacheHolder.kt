/*
 * Lazily creates one shared user data cache on first access, using UserDataCacheInitializer.
 */
package flipboard.io

internal object UserDataCacheHolder {

    private val userDataCacheLazy = lazy(UserDataCacheInitializer)

    fun getUserDataCache() = loadUserDataCache()

    private fun loadUserDataCache() = userDataCacheLazy.value
}

package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies of the API hosts in memory; other hosts get no cookies.
 */
class ApiCookieJar : CookieJar {
    var cookies: List<Cookie> = emptyList()
        private set

    /**
     * Only these two hosts read or write the single shared cookie list.
     */
    private fun isApiHost(url: HttpUrl) = url.host() == "prod.api.example" || url.host() == "staging.api.example"

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isApiHost(url)) cookies else emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            // Replaces the whole list rather than merging, so earlier cookies are dropped.
            this.cookies = cookies
        }
    }
}

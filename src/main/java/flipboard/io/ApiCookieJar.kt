package flipboard.io

import ao.o_2
import ao.p_2
import ao.x_2

/**
 * Keeps the cookies of the API hosts in memory; other hosts get no cookies.
 */
class ApiCookieJar : p_2 {
    var cookies: List<o_2> = emptyList()
        private set

    /**
     * Only these two hosts read or write the single shared cookie list.
     */
    private fun isApiHost(url: x_2) = url.i() == "prod.api.example" || url.i() == "staging.api.example"

    override fun a(url: x_2): List<o_2> {
        return if (isApiHost(url)) cookies else emptyList()
    }

    override fun b(url: x_2, cookies: List<o_2>) {
        if (isApiHost(url)) {
            // Replaces the whole list rather than merging, so earlier cookies are dropped.
            this.cookies = cookies
        }
    }
}

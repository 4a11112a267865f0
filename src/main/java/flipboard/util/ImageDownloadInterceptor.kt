package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Network interceptor of the image client: a fetched image whose server sent no caching rule is
 * marked cacheable, so it lands in the image disk cache that later loads and cache checks read.
 * Images keep their address for their lifetime, so a stored copy stays good.
 */
class ImageDownloadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful || response.header("Cache-Control") != null) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$MAX_AGE_SECONDS")
            .build()
    }

    private companion object {
        val MAX_AGE_SECONDS = TimeUnit.DAYS.toSeconds(30)
    }
}

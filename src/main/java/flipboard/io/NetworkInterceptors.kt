package flipboard.io

import flipboard.service.FlipboardManager
import okhttp3.Interceptor

/** Interceptors that every API request goes through. */
object NetworkInterceptors {
    /** Names the app in each request's User-Agent header, unless the request sets its own. */
    @JvmStatic
    fun defaultInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        if (request.header("User-Agent") != null) {
            chain.proceed(request)
        } else {
            chain.proceed(request.newBuilder().header("User-Agent", FlipboardManager.instance.userAgent).build())
        }
    }
}

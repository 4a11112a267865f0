package flipboard.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.InflaterInputStream

/**
 * The app's usage events: starting the app sends the app enter event to the usage server, and an
 * upload the server failed is kept and sent again once the network comes back.
 */
@RunWith(RobolectricTestRunner::class)
class UsageEventsTest {

    companion object {
        private lateinit var server: MockWebServer
        /** Each usage upload: its events as JSON text and whether the server took it. */
        private val uploads = CopyOnWriteArrayList<Pair<String, Boolean>>()
        @Volatile
        private var serverUp = false

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                if (request.path != "/usage") return@serveApi MockResponse().setResponseCode(404)
                // The body is "data=" and the URL-encoded event list, deflated.
                val form = InflaterInputStream(request.body.inputStream()).readBytes().toString(Charsets.UTF_8)
                uploads.add(URLDecoder.decode(form.removePrefix("data="), "UTF-8") to serverUp)
                MockResponse().setResponseCode(if (serverUp) 200 else 503)
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)

        private fun isEnter(events: String) = events.contains("\"event_action\":\"enter\"") && events.contains("\"event_category\":\"app\"")
    }

    @Test
    fun appEnterIsSentAndAFailedUploadIsSentAgainWhenTheNetworkIsBack() {
        startHome()
        waitFor("the app enter event") { uploads.any { !it.second && isEnter(it.first) } }

        // The connection drops and comes back, now with the usage server answering.
        serverUp = true
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the drop to be seen") { !flipboard.service.FlipboardManager.instance.networkManager.isConnected }
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        waitFor("the failed upload sent again") { uploads.any { it.second && isEnter(it.first) } }
    }
}

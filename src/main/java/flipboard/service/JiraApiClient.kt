package flipboard.service

import flipboard.jira.JiraApi
import flipboard.json.JsonConverter
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the issue tracker that internal builds report problems to. Its address is the issue
 * path on the API server from ServerConfig.
 */
class JiraApiClient(private val httpClient: OkHttpClient) {

    val client: JiraApi by lazy {
        Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(httpClient)
            .baseUrl("${ServerConfig.flapUrl}/jira/rest/api/2/")
            .addConverterFactory(GsonConverterFactory.create(JsonConverter.gson))
            .build()
            .create(JiraApi::class.java)
    }
}

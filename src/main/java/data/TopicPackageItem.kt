package data

/** The server's response to an upload of ad data. */
typealias TopicPackageItem = retrofit2.Response<okhttp3.ResponseBody>

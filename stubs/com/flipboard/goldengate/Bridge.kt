// Stand-in for the app maker's goldengate library (a WebView JavaScript bridge), which no
// registry serves: the holder of the JSON serializer the bridges use (Bridge).
package com.flipboard.goldengate

object Bridge {
    /** The serializer bridges turn their arguments and results to and from JSON with. */
    @JvmStatic
    var serializer: JsonSerializer? = null
        private set

    @JvmStatic
    fun setJsonSerializer(jsonSerializer: JsonSerializer) {
        serializer = jsonSerializer
    }
}

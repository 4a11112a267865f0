// Stand-in for the app maker's goldengate library (a WebView JavaScript bridge), which no
// registry serves: the holder of the JSON serializer the bridges use, under the name the app
// calls it by.
package com.flipboard.goldengate

object c_2 {
    /** The serializer bridges turn their arguments and results to and from JSON with. */
    @JvmStatic
    var serializer: d_2? = null
        private set

    @JvmStatic
    fun setJsonSerializer(jsonSerializer: d_2) {
        serializer = jsonSerializer
    }
}

// Stand-in for the InMobi SDK, which no registry here serves:
// the result of a unified id fetch; a non-null error means it failed.
package com.inmobi.unifiedId

import org.json.JSONObject

fun interface UnifiedIdInterface {
    fun onFetchCompleted(response: JSONObject?, error: Error?)
}

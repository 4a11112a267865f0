// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// the error an ad request fails with.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val NO_FILL_ERROR_CODE = 1001
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the error an ad request fails with.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "LoadAdError(code=$code, message=$message, domain=$domain)"

    companion object {
        const val ERROR_CODE_NO_FILL = 3
        const val ERROR_DOMAIN = "com.google.android.gms.ads"

        /** The answer of an ad service with nothing to give: no fill. */
        internal fun noFill() = LoadAdError(ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN)
    }
}

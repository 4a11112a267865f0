// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// what a session measures: an HTML ad in a WebView, or a native ad with its scripts.
package com.iab.omid.library.flipboard.adsession

import android.webkit.WebView

class AdSessionContext private constructor(
    val partner: Partner,
    val webView: WebView?,
    val omidJsScriptContent: String?,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?
) {
    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, contentUrl: String?, customReferenceData: String?): AdSessionContext =
            AdSessionContext(partner, webView, null, emptyList(), contentUrl, customReferenceData)

        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner, omidJsScriptContent: String, verificationScriptResources: List<VerificationScriptResource>,
                                         contentUrl: String?, customReferenceData: String?): AdSessionContext =
            AdSessionContext(partner, null, omidJsScriptContent, ArrayList(verificationScriptResources), contentUrl, customReferenceData)
    }
}

// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// a vendor's verification script.
package com.iab.omid.library.flipboard.adsession

import java.net.URL

class VerificationScriptResource private constructor(val vendorKey: String?, val resourceUrl: URL, val verificationParameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL): VerificationScriptResource =
            VerificationScriptResource(null, resourceUrl, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, verificationParameters: String?): VerificationScriptResource =
            VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
    }
}

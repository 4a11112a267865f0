// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the integration partner's name and version.
package com.iab.omid.library.flipboard.adsession

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner = Partner(name, version)
    }
}

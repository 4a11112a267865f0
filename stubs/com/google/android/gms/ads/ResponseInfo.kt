// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// what a served ad tells about its response. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads

abstract class ResponseInfo {
    abstract val mediationAdapterClassName: String?
}

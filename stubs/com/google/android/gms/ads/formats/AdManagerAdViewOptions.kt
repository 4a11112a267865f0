// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the view options of banner ads loaded through an ad loader.
package com.google.android.gms.ads.formats

class AdManagerAdViewOptions private constructor() {
    class Builder {
        fun build(): AdManagerAdViewOptions = AdManagerAdViewOptions()
    }
}

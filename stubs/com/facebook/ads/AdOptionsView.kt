// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// the ad choices icon of a native ad. With no ad loaded there is nothing to show.
package com.facebook.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

class AdOptionsView(context: Context, val nativeAd: NativeAd?, val adLayout: ViewGroup?) : FrameLayout(context)

// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the view a native ad shows its media in. With no ad served it stays empty.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

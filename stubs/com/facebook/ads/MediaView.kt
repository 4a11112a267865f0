// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// the view a native ad shows its media in. With no ad loaded it stays empty.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

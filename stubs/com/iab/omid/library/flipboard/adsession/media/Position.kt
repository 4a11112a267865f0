// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// where a video ad plays.
package com.iab.omid.library.flipboard.adsession.media

enum class Position { STANDALONE }

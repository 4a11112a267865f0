// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the state of a video player.
package com.iab.omid.library.flipboard.adsession.media

enum class PlayerState { COLLAPSED, EXPANDED }

// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the kind of creative a session measures.
package com.iab.omid.library.flipboard.adsession

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO }

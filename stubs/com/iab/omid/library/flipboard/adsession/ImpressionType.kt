// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// what counts as an impression.
package com.iab.omid.library.flipboard.adsession

enum class ImpressionType { VIEWABLE }

// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// which layer sends a session's events.
package com.iab.omid.library.flipboard.adsession

enum class Owner { NATIVE }

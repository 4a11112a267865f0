// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// SDK activation. There is no measurement SDK to activate, so it never becomes active, and
// sessions cannot be made.
package com.iab.omid.library.flipboard

import android.content.Context

object Omid {
    @JvmStatic
    fun activate(context: Context) {}

    @JvmStatic
    fun isActive(): Boolean = false
}

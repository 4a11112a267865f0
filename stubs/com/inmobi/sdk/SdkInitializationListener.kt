// Stand-in for the InMobi SDK, which no registry here serves:
// the result of SDK start-up; a non-null error means it failed.
package com.inmobi.sdk

fun interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

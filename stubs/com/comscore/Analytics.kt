// Stand-in for the comScore analytics SDK, which no registry here serves:
// start-up and event calls. There is no measurement service, so nothing is sent.
package com.comscore

import android.content.Context

object Analytics {
    private val configuration = Configuration()

    @JvmStatic
    fun getConfiguration(): Configuration = configuration

    @JvmStatic
    fun start(context: Context) {}

    @JvmStatic
    fun notifyHiddenEvent() {}
}

// Stand-in for the Button SDK (com.usebutton.sdk), which no registry here serves: purchase paths,
// the links Button opens in a partner's app. There is no Button service, so no path is ever
// fetched: every fetch completes with no path and an error.
package com.usebutton.sdk.purchasepath

import android.content.Context

class PurchasePathRequest(val url: String) {
    var pubRef: String? = null
}

class PurchasePath internal constructor(val url: String) {
    fun start(context: Context) {}
}

fun interface PurchasePathListener {
    fun onComplete(purchasePath: PurchasePath?, throwable: Throwable?)
}

class PurchasePathExtension internal constructor() {
    fun fetch(request: PurchasePathRequest, listener: PurchasePathListener) {
        listener.onComplete(null, IllegalStateException("no Button service"))
    }
}

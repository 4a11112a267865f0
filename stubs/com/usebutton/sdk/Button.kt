// Stand-in for the Button SDK (com.usebutton.sdk), which no registry here serves: the user
// identity calls. There is no Button service, so nothing is sent or stored.
package com.usebutton.sdk

object Button {
    private val user = ButtonUser()

    @JvmStatic
    fun user(): ButtonUser = user

    @JvmStatic
    fun clearAllData() {}

    private val purchasePath = com.usebutton.sdk.purchasepath.PurchasePathExtension()

    @JvmStatic
    fun purchasePath(): com.usebutton.sdk.purchasepath.PurchasePathExtension = purchasePath

    class ButtonUser internal constructor() {
        fun setIdentifier(identifier: String?) {}
    }
}

// Stand-in for the Helpshift support SDK (in-app FAQs and support chat), which no registry here
// serves. There is no support service: nothing is opened, and each call returns false so the
// caller can tell the user that support is not available.
package com.helpshift.support

import android.app.Activity

object Support {
    /** Would open the FAQ list; returns whether it was opened (never). */
    @JvmStatic
    fun showFAQs(activity: Activity): Boolean = false

    /** Would open the FAQ section with [sectionPublishId]; returns whether it was opened (never). */
    @JvmStatic
    fun showFAQSection(activity: Activity, sectionPublishId: String): Boolean = false

    /** Would open a support conversation tagged with [customMetadata]; returns whether it was opened (never). */
    @JvmStatic
    fun showConversation(activity: Activity, customMetadata: Map<String, String>): Boolean = false
}

/*
 * Collects the app version, device stats, display info, crash info and the current user's summary
 * from the shared FlipboardManager instance into one labelled text block. It returns that block as
 * a single entry named additional_info.txt.
 */
package app.feed

import flipboard.service.FlipboardManager
import sf.a_2
import tf.b_2

internal class AdditionalInfoReporter : a_2() {
    override fun d(report: vf.a_2): Iterable<b_2> {
        val instance = FlipboardManager.instance
        val additionalInfo = "Additional Info: \n\n" +
                "appVersion: ${instance.flapClient.appVersion}\n" +
                "systemInfo: ${instance.deviceStats}\n" +
                "displayInfo: ${instance.displayInfo}\n\n" +
                "crashInfo: ${instance.crashInfo}\n\n" +
                "userInfo: ${instance.currentUser.summary()}"


        return listOf(
                b_2.p(additionalInfo, "additional_info.txt")
        )
    }
}

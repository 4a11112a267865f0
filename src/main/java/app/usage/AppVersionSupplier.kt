/*
 * Supplies the usage version string, picking one of two fixed version pairs by the isBoxer flag;
 * the last argument is always false.
 */
package app.usage

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageManager

object AppVersionSupplier : () -> String {
    override fun invoke() =
        UsageManager.constructAppVersionString(
            if (FlipboardManager.instance.isBoxer) "3.3.5" else "4.2.81",
            if (FlipboardManager.instance.isBoxer) 3169 else 5143,
            FlipboardManager.instance.isInternalBuild,
            false
        )
}

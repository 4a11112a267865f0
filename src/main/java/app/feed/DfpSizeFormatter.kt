/*
 * Formats an ad size as width, x, then height, e.g. 300x250.
 */
package app.feed

import flipboard.model.DfpAdSize

object DfpSizeFormatter : Function1<DfpAdSize, CharSequence> {
    override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
}

/*
 * Gives the same width-x-height string as DfpSizeFormatter, with an explicit CharSequence return
 * type.
 */
package app.feed

import flipboard.model.DfpAdSize

object DfpSizeFormatterAlt : Function1<DfpAdSize, CharSequence> {
    override fun invoke(it: DfpAdSize): CharSequence = "${it.width}x${it.height}"
}

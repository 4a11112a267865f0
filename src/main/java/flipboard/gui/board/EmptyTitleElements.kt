package flipboard.gui.board

import flipboard.model.Image

/** No titles: what the sliding title strip shows before it is given any. */
class EmptyTitleElements : SlidingTitleLayout.TitleElements {
    override val count2: Int
        get() = 0

    override fun getTitle(i: Int): CharSequence = throw IndexOutOfBoundsException("No title at $i")

    override fun getImage(i: Int): Image? = null

    override fun getSecondaryImage(i: Int): Image? = null

    override fun isHeader(i: Int): Boolean = false

    override fun isDisabled(i: Int): Boolean = false
}

package flipboard.gui.section

/**
 * A page in a horizontal carousel, told when it becomes the shown page and when it stops being it.
 */
interface CarouselPage {
    fun setCarouselPageActive(active: Boolean)
}

package oh

object ViewabilityCheck {

    /**
     * Checks whether the given coordinates are inside the area of the view that is visible within threshold
     *
     * @param totalHeight total height of the view
     * @param totalWidth total width of the view
     * @param top top (y) coordinate of the view that's visible
     * @param left left (x) coordinate of the view that's visible
     * @param scale scale of the view (ie if content is zoomed etc.)
     * @param threshold threshold as the left over area that's toegestaan to be visible
     */
    @JvmStatic
    fun isInsideBounds(totalHeight: Int, totalWidth: Int, top: Int, left: Int, scale: Float, threshold: Int): Boolean {
        val scaledHeight = totalHeight * scale - top
        val scaledWidth = totalWidth * scale - left

        // True only when both leftover width and height are at most twice the scaled threshold;
        // e.g. height 100, scale 2, top 190 leaves 10, within 2*5*2 = 20.
        return scaledWidth <= +(2 * threshold * scale) && scaledHeight <= +(2 * threshold * scale)
    }

}

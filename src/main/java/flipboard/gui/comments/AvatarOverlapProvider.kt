/*
 * Returns the face-pile avatar overlap in pixels, read from the view's resources when invoked.
 */
package flipboard.gui.comments

import resources.DimenRes

internal class AvatarOverlapProvider(val view: OverlappingFacePileView) : () -> Int {
    override fun invoke(): Int {
        return view.resources.getDimensionPixelSize(DimenRes.face_pile_avatar_overlap)
    }
}

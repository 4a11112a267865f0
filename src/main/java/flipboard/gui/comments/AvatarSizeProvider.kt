/*
 * Returns the face-pile avatar size in pixels, read from the view's resources when invoked.
 */
package flipboard.gui.comments

import resources.DimenRes

internal class AvatarSizeProvider(val view: OverlappingFacePileView) : () -> Int {
    override fun invoke(): Int {
        return view.resources.getDimensionPixelSize(DimenRes.face_pile_avatar_size)
    }
}

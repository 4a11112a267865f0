package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * View data for an item with type code 1. All three image sources are optional, and a null
 * onDismiss means there is no dismiss action.
 */
class SectionItemArgs(val title: String?
                      , val subtitle: String?
                      , val imageUrl: String? = null
                      , val image: Image? = null
                      , val validImage: ValidImage? = null
                      , val position: Int
                      , val promoted: Boolean
                      , val openItem: () -> Unit
                      , val pagesSinceLastAd: Int = 0
                      , val positionInRoundUp: Int = 0
                      , val onDismiss: (() -> Unit)? = null
) : SectionItemBase(1)

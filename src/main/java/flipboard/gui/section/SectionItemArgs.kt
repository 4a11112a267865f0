package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * View data for an item with type code 1: a row with an icon, a title and a description, and
 * optionally an action button on its right. The icon comes from validImage or image (either may
 * be absent) and shows placeholderResId meanwhile; clipRound crops it to a circle. service names
 * the social service the row belongs to ("twitter" rows get a tweet badge). buttonRightId is the
 * button's drawable (0 for no button), tinted with the color buttonRightColorId unless that is 0;
 * a null onButtonRightClick makes a click on it do nothing.
 */
class SectionItemArgs(val title: String?
                      , val description: String?
                      , val service: String? = null
                      , val image: Image? = null
                      , val validImage: ValidImage? = null
                      , val placeholderResId: Int
                      , val clipRound: Boolean
                      , val openItem: () -> Unit
                      , val buttonRightId: Int = 0
                      , val buttonRightColorId: Int = 0
                      , val onButtonRightClick: (() -> Unit)? = null
) : SectionItemBase(1)

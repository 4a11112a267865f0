// Stand-in for the app maker's bottomsheet library, which no registry serves: the transformer
// that follows the sheet's movement (ViewTransformer).
package com.flipboard.bottomsheet;

import android.view.View;

/**
 * translation is how much of the sheet shows, from 0 (hidden) to maxTranslation (expanded);
 * peekedTranslation is the amount shown when peeked. getDimAlpha() gives the dim alpha of the
 * content view (0 to 1) and transformView() changes the view as the sheet moves.
 */
public interface ViewTransformer {
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}

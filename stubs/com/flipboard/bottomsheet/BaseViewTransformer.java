// Stand-in for the app maker's bottomsheet library, which no registry serves: the base
// transformer (BaseViewTransformer) whose dim grows with the sheet.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    /** The dim grows linearly from 0 when hidden to MAX_DIM_ALPHA when fully expanded. */
    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        if (maxTranslation <= 0) {
            return 0f;
        }
        return translation / maxTranslation * MAX_DIM_ALPHA;
    }
}

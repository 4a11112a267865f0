// Stand-in for the app maker's bottomsheet library, which no registry serves: the transformer
// that follows the sheet's movement (ViewTransformer), under the names the app calls it by.
package x3;

import android.view.View;
import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * translation is how much of the sheet shows, from 0 (hidden) to maxTranslation (expanded);
 * peekedTranslation is the amount shown when peeked. a() gives the dim alpha of the content
 * view (0 to 1) and b() changes the view as the sheet moves.
 */
public interface c_2 {
    float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    void b(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}

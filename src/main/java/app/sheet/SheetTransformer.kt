package app.sheet

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Changes the sheet's view as the bottom sheet moves; the content behind it is dimmed by the
 * base transformer.
 */
abstract class SheetTransformer : BaseViewTransformer() {
    /**
     * Called on every move of the sheet, with how much of it shows ([translation], from 0 up to
     * [maxTranslation]) and the amount shown when peeked.
     */
    abstract fun transform(translation: Float, maxTranslation: Float, peekedTranslation: Float, sheet: BottomSheetLayout, sheetView: View)

    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        transform(translation, maxTranslation, peekedTranslation, parent, view)
    }
}

package ads

import android.view.View
import app.sheet.SheetTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * A sheet transformer that leaves the sheet view unchanged.
 */
class NoOpSheetListener : SheetTransformer() {
    /**
     * The body is empty, so the sheet view is never moved or changed.
     */
    override fun transform(v: Float, minOffset: Float, maxOffset: Float, sheet: BottomSheetLayout, sheetView: View) {}
}

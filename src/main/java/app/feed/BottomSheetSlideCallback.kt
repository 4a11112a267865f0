/*
 * Moves, shrinks, fades and recolors the views behind a bottom sheet as it slides, using a factor
 * derived from the dim level the sheet reports.
 */
package app.feed

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

class BottomSheetSlideCallback internal constructor(private val view: View,
  private val translateX: Float,
  private val translateY: Float,
  private val scale: Float,
  private val views: List<View>,
  private val drawable: ColorDrawable,
  private val evaluator: ArgbEvaluator,
  private val startColor: Int,
  private val endColor: Int) : ViewTransformer {

  override fun getDimAlpha(y1: Float, y2: Float, bottomSheetHeight: Float, parent: BottomSheetLayout, child: View): Float {
    // Zero until y1 passes bottomSheetHeight, then rises linearly to 0.7 at the parent's height;
    // e.g. parent height 1000, sheet 400 and y1 700 give 300/600*0.7 = 0.35.
    return Math.max(y1 - bottomSheetHeight, 0f) / (parent.height - bottomSheetHeight) * 0.7f
  }

  override fun transformView(dimLevel: Float, x1: Float, y1: Float, parent: BottomSheetLayout, child: View) {
    // The factor is capped at 1; at 1 translation and scale are full, the listed views are
    // invisible and the color reaches endColor.
    val factor = Math.min(dimLevel / y1, 1f)
    view.translationX = translateX * factor
    view.translationY = translateY * factor
    view.scaleX = 1f - (1f - scale) * factor
    view.scaleY = 1f - (1f - scale) * factor
    for (v in views) {
      v.alpha = 1f - factor
    }
    drawable.color = evaluator.evaluate(factor, startColor, endColor) as Int
  }
}

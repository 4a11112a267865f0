/*
 * Pull-to-refresh indicator whose arrow and label switch between a pull state and a release state
 * as willRefresh changes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import res.IdRes
import res.StringRes

class PullToRefreshPage(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {
    /**
     * String resource ids for the two states; changing them only shows on the next willRefresh
     * transition, not right away.
     */
    var stateNotOverFlipTextId: Int = StringRes.pullToRefreshDefaultText
    var stateOverFlipTextId: Int = StringRes.releaseToRefreshText
    private val arrowView by bindView<View>(this, IdRes.arrow)
    val textView by bindView<FLTextView>(this, IdRes.text)
    var willRefresh: Boolean = false
        set(willRefresh) {
            // Assigning the value it already holds does nothing, so each +180 rotation pairs with
            // a -180 one and the arrow stays in one of two orientations.
            if (willRefresh != field) {
                field = willRefresh
                if (willRefresh) {
                    arrowView.animate().rotationBy(180f).setDuration(DURATION).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180f).setDuration(DURATION).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }

    companion object {
        private const val DURATION: Long = 300
    }
}

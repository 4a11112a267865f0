package flipboard.gui

import android.content.Context
import android.view.View

/**
 * A view that floats over a feed (an ad). It lays its children out by hand and is told when it
 * becomes visible on screen or stops being so.
 */
abstract class FloaterView(context: Context) : ItemLayout(context) {

    /** Called as the view comes on screen ([visible] true) or leaves it; returns the new state. */
    abstract fun onVisibilityChanged(visible: Boolean): Boolean

    /** The placement helpers floaters use. */
    object FloaterLayoutHelper {
        /** Places [view] with its top at [top], aligned in [left]..[right]; returns the height used. */
        @JvmStatic
        fun layoutView(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int =
            ItemLayout.layoutFromTop(view, top, left, right, gravity)
    }
}

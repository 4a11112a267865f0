/*
 * Builds a sheet by stacking text rows in one vertical layout: create gives an empty dialog, each
 * add call appends a row below the rows added before it, so the call order is the on-screen order,
 * and every add returns the same dialog so calls chain.
 */
package feed

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet with a header and a list of actions; tapping an action runs it (the sheet stays
 * until dismissed).
 */
class ActionSheetDialog private constructor(context: Context) : BottomSheetDialog(context) {

    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * This is 16 dp in pixels, scaled by screen density; at density 2.0 it is 32 px, applied to
     * all four sides of every row.
     */
    private val padding = (16 * context.resources.displayMetrics.density).toInt()

    init {
        // The height wraps the rows, so the sheet grows by one row with each add call.
        setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun addHeaderFromResource(textId: Int): ActionSheetDialog = apply {
        content.addView(TextView(context).apply {
            setText(textId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(padding, padding, padding, padding)
        })
    }

    fun addActionFromResource(textId: Int, action: () -> Unit): ActionSheetDialog = apply {
        content.addView(TextView(context).apply {
            setText(textId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, padding, padding, padding)
            isClickable = true
            setOnClickListener { action() }
        })
    }


    companion object {
        @JvmStatic
        fun create(context: Context): ActionSheetDialog = ActionSheetDialog(context)
    }
}

/*
 * Builds its whole layout in code at construction: a horizontally centred vertical stack of image,
 * header, subhead and button. The image gets a height of 0 with weight 1, so it takes whatever
 * height the texts and button leave. The button is public so the caller can attach its own click
 * handling.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import res.R

/** The first screen of a new install: a picture, a short welcome and a continue button. */
class FirstLaunchCoverView(context: Context) : LinearLayout(context) {

    val continueButton = IconButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Converts 24dp to pixels, truncated: at a density of 2.75 this gives 66.
        val padding = (resources.displayMetrics.density * PADDING_DP).toInt()
        setPadding(padding, padding, padding, padding)

        val image = ImageView(context)
        image.setImageResource(R.drawable.intro_page_1_image)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val header = TextView(context)
        header.setText(R.string.intro_page_1_header)
        header.gravity = Gravity.CENTER
        // The textSize property is in sp, so this is 24sp.
        header.textSize = HEADER_TEXT_SP
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val subhead = TextView(context)
        subhead.setText(R.string.intro_page_1_subhead)
        subhead.gravity = Gravity.CENTER
        addView(subhead, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        continueButton.setText(R.string.continue_button)
        // The top margin reuses the padding to separate the button from the subhead.
        addView(continueButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = padding })
    }

    companion object {
        private const val PADDING_DP = 24
        private const val HEADER_TEXT_SP = 24f
    }
}

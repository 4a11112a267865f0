package app.support

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import app.ui.BaseDialogFragment

class ContentDialogFragment(private val contentView: View) : BaseDialogFragment() {

    override fun C2() {
        super.C2()

        // If there is no dialog or window, the default background and size stay.
        R3()?.window?.run {
            // With a transparent background, only the content view's own background shows.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width comes from a fixed dimension. Height follows the content.
            setLayout(s1().getDimensionPixelSize(R.dimen.content_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun l2(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return contentView
    }
}

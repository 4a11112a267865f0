package app.support

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import androidx.fragment.app.DialogFragment

/**
 * The content view can't be saved, so a dialog that the system re-creates (after a rotation or a
 * process restart) has none and closes.
 */
class ContentDialogFragment(private val contentView: View? = null) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentView == null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()

        // If there is no dialog or window, the default background and size stay.
        getDialog()?.window?.run {
            // With a transparent background, only the content view's own background shows.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width comes from a fixed dimension. Height follows the content.
            setLayout(getResources().getDimensionPixelSize(R.dimen.content_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return contentView
    }
}

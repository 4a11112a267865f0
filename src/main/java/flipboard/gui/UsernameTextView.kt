package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import res.R

/** A user's name, with a verified badge after it when the user has a verified type. */
class UsernameTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLTextView(context, attrs) {

    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrEmpty()) 0 else R.drawable.ic_verified_badge
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
    }
}

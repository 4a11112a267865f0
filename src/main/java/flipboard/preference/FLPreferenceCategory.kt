/*
 * Preference category that clears the margins of its item view on every bind when showDivider is
 * set and no title is present.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    var showDivider: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A category without a title takes up no margin.
        if (showDivider && getTitle().isNullOrBlank()) {
            val view = holder.itemView
            // Requires the item view's layout params to be MarginLayoutParams; they are written
            // back so the new margins take effect.
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            view.layoutParams = layoutParams
        }
    }
}

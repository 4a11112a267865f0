package flipboard.preference

import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.feed.HelpshiftHelper
import uh.IdRes
import uh.LayoutRes
import util.getActivity

class FLPreference(context: Context) : Preference(context) {
    /**
     * Passed to the FAQ section lookup on a FAQ button click, and may be null.
     */
    var value: String? = null
        set(style) {
            field = style
            // Any assignment, null included, sets the FAQ widget layout.
            setWidgetLayoutResource(LayoutRes.preference_with_faq)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.faq_button)?.apply {
            setOnClickListener {
                // Clicks do nothing when no Activity wraps the button's context.
                val activity = context.getActivity()
                activity?.let {
                    HelpshiftHelper.showFaqSection(it, this@FLPreference.value)
                }
            }
        }
    }
}

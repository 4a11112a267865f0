/*
 * Checkbox preference that, once value is assigned, swaps in a widget layout holding an FAQ
 * button. Each bind wires that button to open the FAQ section named by value through
 * HelpshiftHelper.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.feed.HelpshiftHelper
import uh.IdRes
import uh.LayoutRes
import util.getActivity

class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {
    var value: String? = null
        set(style) {
            field = style
            // Any assignment, null included, sets the FAQ widget layout.
            setWidgetLayoutResource(LayoutRes.checkbox_preference_with_faq)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.faq_button)?.apply {
            setOnClickListener {
                // Clicks do nothing when no Activity wraps the button's context.
                val activity = context.getActivity()
                activity?.let {
                    // value is read at click time, so a later assignment changes which section
                    // opens.
                    HelpshiftHelper.showFaqSection(it, this@FLCheckBoxPreference.value)
                }
            }
        }
    }
}

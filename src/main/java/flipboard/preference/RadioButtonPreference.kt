package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import uh.LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        // Every instance passes the radio button layout to setWidgetLayoutResource when it is constructed.
        setWidgetLayoutResource(LayoutRes.radio_button_preference)
    }

    // A checked radio button stays checked when clicked again.
    override fun onClick() {
        if (!isChecked()) {
            super.onClick()
        }
    }
}

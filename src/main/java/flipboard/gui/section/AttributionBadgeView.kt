package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.app.R

/**
 * The small badge over an attribution avatar that says how the person attributed the item.
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class Type(val iconRes: Int) {
        ADD(R.drawable.add),
        LIKE(R.drawable.icon_like),
        TWEET(R.drawable.actionbar_twitter_icon),
        COMMENT(R.drawable.messenger_action),
    }

    var attribution: Type? = null
        private set

    fun setAttribution(type: Type) {
        attribution = type
        setImageResource(type.iconRes)
        contentDescription = type.name.lowercase()
    }
}

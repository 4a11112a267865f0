/*
 * A ConstraintLayout that takes its default style from R.style.ActionPrompt, inflates the
 * action_prompt layout into itself and exposes a title, a description and two IconButtons, each
 * looked up by id on first read.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R

class ActionPromptView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr, R.style.ActionPrompt) {

    val titleTextView: TextView by bindView(R.id.action_prompt_title)
    val descriptionTextView: TextView by bindView(R.id.action_prompt_description)
    val actionButtonPrimary: IconButton by bindView(R.id.action_prompt_primary_button)
    val actionButtonSecondary: IconButton by bindView(R.id.action_prompt_secondary_button)

    init {
        // Inflation runs in init, before any caller can read the bound properties, so their first
        // lookup finds the children already attached.
        LayoutInflater.from(this.context).inflate(R.layout.action_prompt, this)
    }
}

/*
 * Shows a hidden item's message and sends taps on the manage-muted view to the action handler.
 * That tap listener is set once in init and does not depend on the bound item.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import flipboard.service.Section
import resources.IdRes
import resources.LayoutRes

/**
 * Shows the message of a [HiddenItem] and a link to manage muted sources.
 */
class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionItemActions) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_hidden_item, parent, false)) {
    private val messageText: TextView = itemView.findViewById(IdRes.package_hidden_item_message)
    private val manageMutedView: View = itemView.findViewById(IdRes.package_hidden_item_manage_muted_sources)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Binding any item that is not a HiddenItem throws ClassCastException here.
        val hiddenItem = (packageItem as HiddenItem)
        val message = itemView.context.getString(hiddenItem.getMessageResId())
        // Line breaks in the resource text are flattened to spaces, so "Story hidden\nTap to undo"
        // is shown as "Story hidden Tap to undo".
        messageText.text = message.replace("\n", " ")
    }

    private fun onManageMutedClicked(view: View) {
        actionHandler.startMuteActivity()
    }

    init {
        manageMutedView.setOnClickListener { view: View -> onManageMutedClicked(view) }
    }
}

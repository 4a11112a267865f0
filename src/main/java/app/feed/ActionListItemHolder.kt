/*
 * Inflates the list item layout into the parent without attaching it, so the parent supplies the
 * layout params, and looks up the title, description, icon and selected-marker views once.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import res.IdRes
import res.LayoutRes

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(LayoutRes.d, parent, false)
    val titleView: TextView = itemView.findViewById(IdRes.M)
    val descriptionView: TextView = itemView.findViewById(IdRes.J)
    val iconView: ImageView = itemView.findViewById(IdRes.K)
    val selectedIconView: View = itemView.findViewById(IdRes.L)
}

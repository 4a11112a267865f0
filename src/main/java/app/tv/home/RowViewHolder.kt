/*
 * Base holder whose bind receives any TvRow; subclasses cast to their own row type.
 */
package app.tv.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: TvRow)
}

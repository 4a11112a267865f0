/*
 * Static end-of-list row; bind has nothing to fill because the layout is fixed.
 */
package account

import android.view.LayoutInflater
import android.view.ViewGroup
import resources.R

class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)) {
    override fun bind(item: PlayerItem) = Unit
}

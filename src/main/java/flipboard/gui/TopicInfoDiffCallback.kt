package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    /**
     * Items match only by reference, so a re-created but equal TopicInfo counts as a new item.
     */
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem === newItem

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem == newItem
}

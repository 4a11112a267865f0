package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    /**
     * Items match by remote id, so a re-created TopicInfo for the same topic is the same item.
     */
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem.remoteid == newItem.remoteid

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem == newItem
}

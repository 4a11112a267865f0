/*
 * Row model carrying a row's videos, their section id and the carousel kind that shows them.
 */
package app.tv.home

import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.TvAdapter

class VideoRow(
        val videos: List<VideoItem<FeedItem>>,
        val sectionId: String,
        viewType: TvAdapter.Row.RowKind) : TvRow(viewType)

/*
 * Room type converter that stores a ValidItem as the JSON of its legacy FeedItem, and rebuilds it
 * by parsing that JSON and calling toValidItem(false).
 */
package app.viewhistory

import androidx.room.TypeConverter
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

class ViewHistoryConverter {
  @TypeConverter
  fun serialize(validItem: ValidItem<FeedItem>): String {
    return JsonConverter.toJson(validItem.legacyItem)
  }

  @TypeConverter
  fun deserialize(validItemStr: String): ValidItem<FeedItem> {
    val feedItem = JsonConverter.fromJson(validItemStr, FeedItem::class.java)!!
    // Both !! assertions throw if the JSON parses to null or the FeedItem cannot be turned into a
    // ValidItem.
    return feedItem.toValidItem(false)!!
  }
}

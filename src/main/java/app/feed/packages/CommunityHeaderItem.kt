/*
 * Package list entry drawn with the community feed header view type.
 */
package app.feed.packages

class CommunityHeaderItem : PackageItem(PackageAdapter.Companion.ViewType.FEED_HEADER_COMMUNITY, false, false, false), PackageMarker

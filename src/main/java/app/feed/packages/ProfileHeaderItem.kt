/*
 * Package list entry drawn with the profile feed header view type.
 */
package app.feed.packages

class ProfileHeaderItem : PackageItem(PackageAdapter.Companion.ViewType.FEED_HEADER_PROFILE, false, false, false), PackageMarker

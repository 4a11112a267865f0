// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// a banner size in dp.
package com.google.android.gms.ads

/**
 * A banner size in dp. a() is the width and c() the height, under the names the app calls them by.
 */
class AdSize(val width: Int, val height: Int) {
    fun a(): Int = width

    fun c(): Int = height

    override fun equals(other: Any?): Boolean = other is AdSize && other.width == width && other.height == height

    override fun hashCode(): Int = 31 * width + height

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val INVALID = AdSize(0, 0)
    }
}

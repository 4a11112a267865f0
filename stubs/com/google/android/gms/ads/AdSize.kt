// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// a banner size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    override fun equals(other: Any?): Boolean = other is AdSize && other.width == width && other.height == height

    override fun hashCode(): Int = 31 * width + height

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val INVALID = AdSize(0, 0)
    }
}

package app.feed

import java.util.TimeZone

object TimeUtil {
    /**
     * The wall-clock time of this device's time zone, as seconds counted like epoch seconds: the
     * current time with the zone's offset (daylight saving included) added.
     */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }
}

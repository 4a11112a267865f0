/*
 * Sorts files newest first by modification time; it accepts nullable arguments but throws on null.
 */
package flipboard.io

import java.io.File
import java.util.Comparator

class NewestFirstLogFileComparator : Comparator<File> {
    override fun compare(o1: File?, o2: File?): Int {
        return compareValues(o2!!.lastModified(), o1!!.lastModified())
    }
}

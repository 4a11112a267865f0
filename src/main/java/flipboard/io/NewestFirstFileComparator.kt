/*
 * Orders files by last-modified time, newest first, by swapping the compared arguments.
 */
package flipboard.io

import java.io.File
import java.util.Comparator

class NewestFirstFileComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o2.lastModified(), o1.lastModified())
    }
}

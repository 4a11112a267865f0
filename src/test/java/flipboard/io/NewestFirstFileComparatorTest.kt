/*
 * Gives three cache-dir files distinct modification times and checks that the comparator orders
 * them by modification time, newest first.
 */
package flipboard.io

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewestFirstFileComparatorTest {
    @Test
    fun sortsTheNewestFileFirst() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val old = File(dir, "old.log").apply { writeText("a"); setLastModified(1_000_000L) }
        val new = File(dir, "new.log").apply { writeText("b"); setLastModified(9_000_000L) }
        val middle = File(dir, "middle.log").apply { writeText("c"); setLastModified(5_000_000L) }

        // The input order differs from the expected output, so ordering by mere stability cannot
        // pass.
        val sorted = listOf(old, new, middle).sortedWith(NewestFirstFileComparator())

        assertEquals(listOf(new, middle, old), sorted)
    }
}

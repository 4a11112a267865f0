/*
 * A string predicate that rejects every input by always returning false.
 */
package flipboard.gui

internal object AlwaysFalseStringPredicate : (String) -> Boolean {
    override fun invoke(input: String): Boolean = false
}

/*
 * Renders a header entry as key=value with the list's toString, e.g. a=[b, c].
 */
package app.feed

object HeaderEntryFormatter : Function1<Map.Entry<String, List<String>>, CharSequence> {
    override fun invoke(it: Map.Entry<String, List<String>>): CharSequence = "${it.key}=${it.value}"
}

/*
 * Renders a map entry as key=value using the value's toString, so a null value prints as null.
 */
package app.feed

object ObjectEntryFormatter : Function1<Map.Entry<String, Any?>, CharSequence> {
    override fun invoke(it: Map.Entry<String, Any?>): CharSequence = "${it.key}=${it.value}"
}

/*
 * Base item pairing an integer type with a string id.
 */
package account

sealed class ListItem(val type: Int, val id: String)

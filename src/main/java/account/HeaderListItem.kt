/*
 * A ListItem of type 2 carrying the given string.
 */
package account

class HeaderListItem(s: String) : ListItem(2, s)

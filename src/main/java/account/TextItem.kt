/*
 * Wraps an id as a ListItem with a fixed first argument of 1.
 */
package account

class TextItem(id: String) : ListItem(1, id)

package author

/** An author of an item, by the name shown for them. */
data class Author(val name: String)

package app.feed

/**
 * Two strings that travel together: for an image upload, the URL reserved for it ([first]) and
 * where the image is read from ([second]).
 */
data class StringPair(val first: String?, val second: String?)

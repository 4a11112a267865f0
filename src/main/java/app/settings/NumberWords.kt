/*
 * Top-level array of the words one to three; index 0 holds "one".
 */
package app.settings

val numberWords = arrayOf("one", "two", "three")

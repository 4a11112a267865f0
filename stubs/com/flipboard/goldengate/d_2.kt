// Stand-in for the app maker's goldengate library (a WebView JavaScript bridge), which no
// registry serves: the JSON serializer interface bridges use, under the name the app calls it by.
package com.flipboard.goldengate

/**
 * a parses a JSON string into an object of the given class; b writes an object as JSON.
 */
interface d_2 {
    fun <T> a(s: String, tClass: Class<T>): T

    fun <T> b(o: T): String
}

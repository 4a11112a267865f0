// Stand-in for the app maker's goldengate library (a WebView JavaScript bridge), which no
// registry serves: the JSON serializer interface bridges use (JsonSerializer).
package com.flipboard.goldengate

/**
 * fromJson parses a JSON string into an object of the given class; toJson writes an object as
 * JSON.
 */
interface JsonSerializer {
    fun <T> fromJson(s: String, tClass: Class<T>): T

    fun <T> toJson(o: T): String
}

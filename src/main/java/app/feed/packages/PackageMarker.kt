/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package app.feed.packages

interface PackageMarker

/*
 * Marks package action listeners as expandable, adding nothing beyond Collapsible.
 */
package app.feed.packages

interface PackageActionListener : Collapsible

package app.feed

/**
 * Sealed with no members. Every subclass must be declared in this package and module.
 */
sealed class AbstractBase

package app.feed

/**
 * Holds no state of its own and passes null to AbstractBase.
 */
class EmptyPlaceholder : AbstractBase(null)

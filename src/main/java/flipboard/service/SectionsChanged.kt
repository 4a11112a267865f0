/*
 * Event posted on User's eventBus when that user's section list is replaced or trimmed.
 */
package flipboard.service

class SectionsChanged(user: User2) : ServiceEvent(user)

/*
 * ServiceEvent holding only the user; the event type itself conveys the change.
 */
package flipboard.service

class ProfileUpdated(user: User2) : ServiceEvent(user) {

}

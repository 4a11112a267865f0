/*
 * A ServiceEvent for a user that also carries one Account.
 */
package flipboard.service

class AccountRemoved(user: User2, val account: Account) : ServiceEvent(user)

package flipboard.service

/**
 * Event tied to both a user and one of their accounts.
 */
class AccountSession(user: User2, val account: Account) : ServiceEvent(user)

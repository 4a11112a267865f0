/*
 * Service event with a toggled flag, false by default; @JvmOverloads gives Java a one-argument
 * constructor.
 */
package flipboard.service

class UserToggleEvent @JvmOverloads constructor(user: User2, val toggled: Boolean = false) : ServiceEvent(user)

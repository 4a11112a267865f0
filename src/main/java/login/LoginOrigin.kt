package login

/** Where a login was asked for (for instance the action that needs an account), when known. */
data class LoginOrigin(val origin: String?)

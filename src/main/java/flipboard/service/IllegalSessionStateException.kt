/*
 * An IllegalStateException subtype that takes only a message and adds nothing.
 */
package flipboard.service

class IllegalSessionStateException(message: String) : IllegalStateException(message)

/*
 * Wraps logToServer as a function object for the usage manager's error hook.
 */
package app.usage

import common.logToServer

object LogToServerFunction: (Throwable, String?) -> Unit {
    override fun invoke(p1: Throwable, p2: String?) = logToServer(p1, p2)
}

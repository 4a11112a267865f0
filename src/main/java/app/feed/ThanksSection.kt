/*
 * Recognizes Thanks sections by a remote id starting with thanks or auth/thanks.
 */
package app.feed

import flipboard.service.Section

fun Section.isThanksSection(): Boolean {
    return this.tocRemoteId.isThanksUrl()
}

fun String.isThanksUrl(): Boolean {
    return this.startsWith("thanks") || this.startsWith("auth/thanks")
}

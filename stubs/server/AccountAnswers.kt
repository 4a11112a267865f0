/*
 * Answers account calls by name from the in-memory StandInData, which it also changes: sign-in by
 * username or email, sign-up, changes to the profile, email and password, image keys, the stored
 * table-of-contents state and push tokens. A name it does not know gives null, so the router
 * passes the call on to socialCall.
 */
package server

import com.google.gson.JsonObject

// The API stand-in's accounts: sign-in and sign-up, profile and password changes, and the user's
// stored state (the table of contents).

internal fun StandInData.accountCall(c: Call, name: String): Answer? = when (name) {
    "flipboard/login" -> {
        val given = c.param("username").orEmpty()
        val account = accounts.find { it.username.equals(given, true) || it.email.equals(given, true) }
        when {
            account == null -> Answer.json(mapOf("success" to false, "errorcode" to 1102, "errormessage" to "There is no account for $given."))
            account.password != c.param("password") -> Answer.json(mapOf("success" to false, "errorcode" to 1107, "errormessage" to "The password is not right."))
            else -> Answer.json(userInfo(account))
        }
    }
    "flipboard/connect" -> connect(c)
    "flipboard/checkUsername" -> {
        val wanted = c.param("username").orEmpty()
        Answer.ok("username" to wanted, "available" to (wanted.isNotBlank() && accounts.none { it.username.equals(wanted, true) }))
    }
    "flipboard/checkEmail" -> {
        val email = c.param("email").orEmpty()
        if (accounts.any { it.email.equals(email, true) }) {
            Answer.json(mapOf("success" to true, "available" to false, "errorcode" to 3109, "errormessage" to "An account already uses $email."))
        } else Answer.ok("available" to true)
    }
    "flipboard/updateAccountProfile" -> updateProfile(c)
    "flipboard/changePassword" -> {
        val account = account(c.uid)
        val newPassword = c.param("newPassword").orEmpty()
        when {
            account == null || account.password != c.param("password") -> Answer.failed("The current password is not right.")
            newPassword.length < setting("passwordMinLength") -> Answer.failed("Use at least ${setting("passwordMinLength")} characters.")
            else -> { account.password = newPassword; Answer.ok() }
        }
    }
    "flipboard/updateAccount" -> {
        val account = account(c.uid)
        val email = c.param("email").orEmpty()
        when {
            account == null || account.password != c.param("password") -> Answer.failed("The password is not right.")
            accounts.any { it !== account && it.email.equals(email, true) } -> Answer.failed("An account already uses $email.")
            else -> { account.email = email; Answer.json(userInfo(account)) }
        }
    }
    "flipboard/uploadImage", "social/imageURL" -> {
        val key = c.param("reserved") ?: nextId("image-")
        images[key] = c.body
        Answer.ok("result" to "${ApiServer.address}/images/$key")
    }
    "social/reserveURL" -> Answer.ok("result" to nextId("image-"))
    "flipboard/logout" -> Answer.ok("userid" to c.uid)
    "flipboard/userInfo" -> account(c.uid)?.let { Answer.json(userInfo(it)) } ?: Answer.failed("Not signed in")
    "social/getState" -> state(user(c))
    "social/putState" -> {
        val user = user(c)
        val data = ApiServer.gson.fromJson(c.param("data") ?: "{}", JsonObject::class.java)
        data.getAsJsonArray("tocSections")?.let { user.tocState = it }
        user.stateRevision++
        state(user)
    }
    "social/registerNotification" -> { pushTokens[c.uid] = c.param("registrationId").orEmpty(); Answer.ok() }
    "social/unregisterNotification" -> Answer.json(mapOf("success" to (pushTokens.remove(c.uid) != null)))
    else -> null
}

/** Makes an account, unless the email is in use or the password too short. */
private fun StandInData.connect(c: Call): Answer {
    val email = c.param("email").orEmpty()
    val password = c.param("password").orEmpty()
    if (accounts.any { it.email.equals(email, true) }) return Answer.json(mapOf("success" to false, "errorcode" to 3109, "errormessage" to "An account already uses $email."))
    if (password.length < setting("passwordMinLength")) return Answer.failed("Use at least ${setting("passwordMinLength")} characters.")
    val base = email.substringBefore('@').filter { it.isLetterOrDigit() }.ifEmpty { "reader" }
    val account = Account().apply {
        userid = (accounts.maxOf { it.userid.toInt() } + 1).toString()
        username = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { name -> accounts.none { it.username.equals(name, true) } }
        this.email = email
        this.password = password
        realName = c.param("realName") ?: base
        image = c.param("image")
        favorites = defaultFavorites.toMutableList()
    }
    accounts.add(account)
    return Answer.json(userInfo(account, hasToc = false))
}

private fun StandInData.updateProfile(c: Call): Answer {
    val account = account(c.uid) ?: return Answer.failed("Not signed in")
    val wanted = if (c.param("generateUsername") == "true") account.realName.filter { it.isLetterOrDigit() }.lowercase() else c.param("username")
    if (wanted != null && accounts.any { it !== account && it.username.equals(wanted, true) }) return Answer.failed("The username $wanted is taken.")
    wanted?.let { account.username = it }
    c.param("realName")?.let { account.realName = it }
    c.param("image")?.let { account.image = it }
    c.param("description")?.let { account.description = it }
    c.param("privateProfile")?.let { account.privateProfile = it == "true" }
    return Answer.json(userInfo(account))
}

/** The user's state as UserState: the table of contents the app stored, else the followed sections. */
private fun StandInData.state(user: Account) = Answer.json(mapOf(
    "success" to true, "userid" to (user.userid.toLongOrNull() ?: 0L), "revision" to user.stateRevision,
    "state" to mapOf("data" to mapOf("tocSections" to (user.tocState ?: user.toc.map { sectionInfo(it) })))))

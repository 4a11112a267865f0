package flipboard.service

import android.content.ContentValues
import flipboard.json.toJson
import flipboard.model.UserService

/**
 * One service account of a user (the flipboard account, or a linked social service), kept in the
 * accounts table of the users database.
 */
class Account(val user: User, userService: UserService?) {

    private var userService: UserService = userService ?: UserService()

    /** Row id in the accounts table; 0 until the account is first stored. */
    var rowId: Long = 0L

    fun userService(): UserService = userService

    fun getUserService(): UserService = userService

    fun setUserService(newService: UserService) {
        userService = newService
    }

    @get:JvmName("serviceValue")
    val service: String
        get() = userService.service ?: ""

    fun getService(): String = service

    val serviceId: String?
        get() = userService.userid

    val userId: String?
        get() = userService.userid

    /** The token this account's requests are signed with, while the account holds one. */
    val authToken: String?
        get() = userService.accessToken

    /** How much of the service the account may use (for instance "all"), as the service tells. */
    val accessLevel: String?
        get() = userService.accessLevel

    val name: String?
        get() = userService.name

    fun setName(name: String?) {
        userService.name = name
    }

    val displayName: String?
        get() = userService.name ?: userService.screenname

    val screenName: String?
        get() = userService.screenname

    val email: String?
        get() = userService.email

    val imageUrl: String?
        get() = userService.profileImage?.largestAvailableUrl

    val image: String?
        get() = imageUrl

    fun setImageUrl(url: String?) {
        userService.profileImage = url?.let { flipboard.model.Image(it) }
    }

    val isSubscriber: Boolean
        get() = userService.isSubscriber

    /** False once the service reports the subscription as no longer in force. */
    val isSubscriptionValid: Boolean
        get() = userService.subscriptionValid

    /** Accounts whose sign-in went through a web page, which needs cookies kept in WebViews. */
    fun isWebAuthenticated(): Boolean = userService.webAuthenticated

    /** Writes the account into the accounts table under the user's uid. */
    fun save() {
        if (user.isAnonymous()) return
        val values = ContentValues().apply {
            put("uid", user.uid)
            put("service", service)
            put("serviceId", serviceId)
            put("name", name)
            put("screenName", screenName)
            put("email", email)
            put("image", imageUrl)
            put("descriptor", toJson(userService).toByteArray())
        }
        FlipboardManager.instance.runDatabaseTransaction("accounts", object : DatabaseHandler() {
            override fun handle() {
                if (rowId > 0L) {
                    update(values, "id = ?", arrayOf(rowId.toString()))
                } else {
                    rowId = insert(values)
                }
            }
        })
    }

    /** Removes the account's row. */
    fun delete() {
        if (rowId <= 0L) return
        val id = rowId
        FlipboardManager.instance.runDatabaseTransaction("accounts", object : DatabaseHandler() {
            override fun handle() {
                delete("id = ?", arrayOf(id.toString()))
            }
        })
        rowId = 0L
    }

    override fun toString(): String = "Account[$service: $name]"

    companion object {
        /** True for a partner whose content is behind its own paywall: a subscription service the server listed. */
        @JvmStatic
        fun hasPartnerPaywall(service: String?): Boolean {
            if (service == null) return false
            val configService = FlipboardManager.instance.getConfigService(service)
            return configService.fromServer && configService.isSubscriptionService
        }

        @JvmStatic
        fun hasPaywall(partnerId: String?): Boolean = hasPartnerPaywall(partnerId)
    }
}

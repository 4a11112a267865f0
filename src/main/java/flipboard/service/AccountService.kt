package flipboard.service

import flipboard.model.flapresponse.BlockedUsersResponse
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The current user's accounts, and the ids of the people they blocked, which are loaded from the
 * server on first use and kept in step with the blocks and unblocks made in the app.
 */
class AccountService(private val manager: FlipboardManager) {

    private val blockedUserIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val blockedLoadStarted = AtomicBoolean(false)

    fun getAccount(service: String): Account? = manager.user.getAccount(service)

    /**
     * Until the list has arrived nobody counts as blocked.
     */
    fun isUserBlocked(userId: String?): Boolean {
        if (blockedLoadStarted.compareAndSet(false, true)) {
            manager.flapClient.client.blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .subscribe({ response: BlockedUsersResponse ->
                    response.items?.let { blockedUserIds.addAll(it) }
                }, {
                    // Try again on the next question.
                    blockedLoadStarted.set(false)
                })
        }
        return userId != null && blockedUserIds.contains(userId)
    }

    /** Notes a block ([blocked] true) or an unblock of [userId] that the server accepted. */
    fun setUserBlocked(userId: String?, blocked: Boolean) {
        if (userId == null) return
        if (blocked) blockedUserIds.add(userId) else blockedUserIds.remove(userId)
    }

    /** Replies need a signed-in account. */
    fun isReplyDisabled(): Boolean = getAccount("flipboard") == null
}

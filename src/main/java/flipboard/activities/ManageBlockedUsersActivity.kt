/*
 * Shows the current user's blocked users in a plain list, fills it from the server when the screen
 * opens, and removes a row once a confirmed unblock succeeds. The load and each unblock run on the
 * io scheduler and deliver their results on the main thread. All of these subscriptions share one
 * CompositeDisposable, which is cleared when the screen is destroyed. onCreate creates the adapter
 * before it calls loadBlockedUsers, because the load callback writes into that adapter.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The users the current user blocked, by name. Tapping one asks whether to unblock them; once the
 * server confirms, they leave the list.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    private val subscriptions = CompositeDisposable()
    private lateinit var adapter: ArrayAdapter<BlockedUser>

    override fun getPageName(): String = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.manage_blocked_users)
        // The adapter starts empty and labels each row through BlockedUser.toString, which gives
        // the name or an empty string.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<BlockedUser>())
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            adapter.getItem(position)?.let { confirmUnblock(it) }
        }
        setContentView(listView)
        loadBlockedUsers()
    }

    private fun loadBlockedUsers() {
        subscriptions.add(
            FlipboardManager.instance.flapClient.client.blocks(SERVICE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    adapter.clear()
                    // Rows follow the order of response.items. A missing names map, or an id with
                    // no entry in it, gives a null name and so an empty-looking row. A null items
                    // list leaves the list empty after the clear.
                    response.items?.let { ids -> adapter.addAll(ids.map { BlockedUser(it, response.names?.get(it)) }) }
                }, {
                    // A failed load leaves the adapter as it was, which is empty on the first
                    // load, and only shows a generic error.
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    private fun confirmUnblock(user: BlockedUser) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.unblock_user_with_name, user.name))
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.ok_button) { _, _ -> unblock(user) }
            .show()
    }

    private fun unblock(user: BlockedUser) {
        subscriptions.add(
            FlipboardManager.instance.flapClient.client.unblock(listOf(user.id), SERVICE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.success) {
                        // The local blocked flag changes only after the server reports success, so
                        // it stays in step with the list.
                        FlipboardManager.instance.accountService.setUserBlocked(user.id, false)
                        // BlockedUser does not override equals, so remove matches by identity.
                        // This works because the instance passed in is the one taken from the
                        // adapter.
                        adapter.remove(user)
                    } else {
                        toaster.showError(getString(R.string.generic_error_message))
                    }
                }, {
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    override fun onDestroy() {
        // Disposing the pending calls keeps their callbacks from touching the adapter or the
        // toaster after the screen is gone.
        subscriptions.clear()
        super.onDestroy()
    }

    /** A blocked user as the list shows them: by name. */
    private class BlockedUser(val id: String, val name: String?) {
        override fun toString() = name.orEmpty()
    }

    companion object {
        private const val SERVICE = "flipboard"
    }
}

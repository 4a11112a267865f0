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
 * The users the current user blocked. Tapping one asks whether to unblock them; once the server
 * confirms, they leave the list.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    private val subscriptions = CompositeDisposable()
    private lateinit var adapter: ArrayAdapter<String>

    override fun getPageName(): String = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.manage_blocked_users)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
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
                    response.items?.let { adapter.addAll(it) }
                }, {
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    private fun confirmUnblock(userId: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.unblock_user_with_name, userId))
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.ok_button) { _, _ -> unblock(userId) }
            .show()
    }

    private fun unblock(userId: String) {
        subscriptions.add(
            FlipboardManager.instance.flapClient.client.unblock(listOf(userId), SERVICE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.success) {
                        adapter.remove(userId)
                    } else {
                        toaster.showError(getString(R.string.generic_error_message))
                    }
                }, {
                    toaster.showError(getString(R.string.generic_error_message))
                })
        )
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }

    companion object {
        private const val SERVICE = "flipboard"
    }
}

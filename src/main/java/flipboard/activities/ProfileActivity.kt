package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.service.FlipboardManager
import res.R

/**
 * The current user's profile: the name of each account the user is signed in with, listed by
 * service, the main account first.
 */
class ProfileActivity : FlipboardActivity() {

    override fun getPageName(): String = "profile"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.profile_accounts_header)
        val user = FlipboardManager.instance.user
        val accounts = synchronized(user.accounts) { user.accounts.values.toList() }
            .sortedBy { if (it.service == "flipboard") 0 else 1 }
        val rows = accounts.map { account ->
            val name = account.displayName ?: account.name ?: account.screenName ?: ""
            "${account.service}: $name"
        }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        setContentView(listView)
    }
}

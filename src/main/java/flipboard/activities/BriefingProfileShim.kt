/*
 * Forwards to another screen and finishes at once. A page_type extra of 1 opens
 * GenericFragmentActivity titled with connected accounts; any other value, including a missing
 * extra that reads as 0, opens ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import res.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            val title = resources.getString(R.string.connected_accounts)
            GenericFragmentActivity.createIntent(this, title, 1, "briefing")
        } else {
            Intent(this, ProfileActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * The same key that onCreate reads as a literal.
         */
        const val PAGE_TYPE = "page_type"
    }
}

package account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import resources.R

@Suppress("DEPRECATION")
open class LifecycleFragment : Fragment(), kj.d_2 {
    /**
     * Receives every lifecycle event in order. d() exposes it through hide() so callers can't
     * emit.
     */
    private val lifecycleSubject: qk.a_2<bh.b_2> = qk.a_2.U0()

    private fun onToolbarMenuItem(item: MenuItem) = onOptionsItemSelected(item)

    override fun onStart() {
        super.onStart()
        lifecycleSubject.e(bh.b_2.START)
    }

    override fun onStop() {
        // Teardown events are emitted before the super call and setup events after it, so
        // subscribers see each event while the fragment is in a matching state.
        lifecycleSubject.e(bh.b_2.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.e(bh.b_2.CREATE_VIEW)
        if (I1()) {
            val toolbar = view.findViewById<FLToolbar>(R.id.drawer_menu_toolbar)
                    ?: getFlipboardActivity()?.toolbar
            toolbar?.addMenuItemListener(::onToolbarMenuItem)
        }
    }

    override fun startActivity(intent: Intent) {
        // Marks intents started from this fragment. An existing value is kept, not overwritten.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    fun getFlipboardActivityOrNull(): FlipboardActivity? = getFlipboardActivity()

    /**
     * Unsafe cast: null passes, but a host of another Activity type throws ClassCastException.
     */
    fun getFlipboardActivity(): FlipboardActivity? = activity as FlipboardActivity?

    override fun d(): tj.m_2<bh.b_2> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.e(bh.b_2.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.e(bh.b_2.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.e(bh.b_2.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.e(bh.b_2.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.e(bh.b_2.DETACH)
        super.onDetach()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }
}

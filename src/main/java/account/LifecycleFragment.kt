/*
 * Fragment base class that republishes each Android lifecycle callback as an RxLifecycle
 * FragmentEvent, so subclasses can tie Rx subscriptions to the fragment's life. Callbacks that
 * begin a phase emit after calling super. Callbacks that end a phase emit before super, so bound
 * streams stop while the fragment is still in its earlier state. The class also wires the options
 * menu to a toolbar and marks each activity it starts with a launch extra.
 */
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
import com.trello.rxlifecycle4.LifecycleProvider
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.RxLifecycle
import com.trello.rxlifecycle4.android.FragmentEvent
import com.trello.rxlifecycle4.android.RxLifecycleAndroid

@Suppress("DEPRECATION")
open class LifecycleFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * Receives every lifecycle event in order. lifecycle() exposes it through hide() so callers can't
     * emit.
     */
    private val lifecycleSubject: io.reactivex.rxjava3.subjects.BehaviorSubject<FragmentEvent> = io.reactivex.rxjava3.subjects.BehaviorSubject.create()

    private fun onToolbarMenuItem(item: MenuItem) = onOptionsItemSelected(item)

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(FragmentEvent.RESUME)
    }

    override fun onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // Menu items go to the view's own drawer toolbar if the layout has one, and otherwise to
        // the host activity's toolbar. If neither exists, nothing is wired.
        if (hasOptionsMenu()) {
            val toolbar = view.findViewById<FLToolbar>(R.id.drawer_menu_toolbar)
                    ?: getFlipboardActivity()?.toolbar
            toolbar?.addMenuItemListener(::onToolbarMenuItem)
        }
    }

    override fun startActivity(intent: Intent) {
        // The extra is added only when it is missing, so a value the caller already set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    fun getFlipboardActivityOrNull(): FlipboardActivity? = getFlipboardActivity()

    /**
     * Returns null when detached. A host that is not a FlipboardActivity makes the cast throw
     * ClassCastException.
     */
    fun getFlipboardActivity(): FlipboardActivity? = activity as FlipboardActivity?

    override fun lifecycle(): io.reactivex.rxjava3.core.Observable<FragmentEvent> = lifecycleSubject.hide()

    /**
     * Completes the bound stream the next time the given event is emitted.
     */
    override fun <T> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> = RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    /**
     * Ends the stream at the event that closes the phase in which it was subscribed. For example,
     * a stream subscribed after CREATE_VIEW ends at DESTROY_VIEW, and one subscribed after START
     * ends at STOP. Subscribing after DETACH errors with OutsideLifecycleException.
     */
    override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(lifecycleSubject)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }
}

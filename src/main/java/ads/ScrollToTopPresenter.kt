/*
 * Keeps a section's RecyclerView feed able to jump back to the top and offer an undo snackbar. It
 * also drives that section's SectionViewTracker through loading changes. The last first-visible
 * position is recorded from layout and scroll callbacks set up in onCreate; scrollToTop uses it as
 * a fallback, and scrollToPosition uses it to shorten the smooth scroll. onCreate also stores the
 * tracker in model.sectionViews, which setLoading later reads, and opens two bus subscriptions
 * that onDestroy disposes. Subclasses supply the layout manager, recycler view, content view and
 * tracker.
 */
package ads

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionStateProvider
import util.bindTo
import app.ui.setLoadingIndicator
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import streams.observeOnMainThread

abstract class ScrollToTopPresenter(override val section: Section, @get:JvmName("modelValue") protected val model: SectionStateProvider, @get:JvmName("navFromValue") protected var navFrom: String) :
        ScrollToTopHost {
    /**
     * Filled in onCreate and by subclasses through getDisposables; onDestroy disposes each entry
     * but never clears the list.
     */
    private val disposables: MutableList<Disposable> = ArrayList()
    override val savedInstanceState: Bundle? = null
    override val isEnabled = true
    /**
     * True once the list cannot scroll further up (direction -1).
     */
    override val isAtTop: Boolean
        get() = !recyclerView.canScrollVertically(-1)
    private var undoSnackbar: Snackbar? = null
    private var loading = false
    /**
     * Stays at -1 until the first layout or the first scroll records a position.
     */
    private var firstVisiblePosition = -1
    protected abstract val layoutManager: LinearLayoutManager
    protected abstract val recyclerView: RecyclerView
    abstract fun onScrollSettled()
    protected abstract fun createSectionState(): SectionViewTracker
    override fun scrollTo(position: Int) {
        scrollToPosition(position)
    }

    override fun scrollToTop() {
        var firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        // When no item is fully visible, for example one tall item filling the screen, the last
        // recorded position is used instead; before any layout this is still -1.
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = firstVisiblePosition
        }
        scrollToPosition(0)
        // Any earlier snackbar that is still shown or queued is dismissed first, so only the new
        // one stays.
        dismissUndoSnackbar()
        undoSnackbar = showUndoSnackbar(contentView, firstVisible)
    }

    override fun setLoading(loading: Boolean, animate: Boolean) {
        // Repeating the current value does nothing, so tracker enter and exit calls only happen on
        // a real change.
        if (this.loading != loading) {
            this.loading = loading
            setLoadingIndicator(contentView, loading)
            if (loading) {
                updateSectionState()
            } else {
                restoreScrollState()
            }
        }
    }

    override fun setNavFromBackground() {
        navFrom = "background"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        recyclerView.let {
            // Already laid out with no pending layout means the position can be read now;
            // otherwise it is read on the next layout only.
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    }
                })
            }
        }
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // onScrollSettled fires only when scrolling goes idle while loading is true.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isLoading()) {
                    onScrollSettled()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The position is updated on every vertical scroll, up or down.
                if (dy != 0) {
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // Replaces any tracker already stored for this section.
        model.sectionViews[section] = createSectionState()
        disposables += SectionViewTracker.bus.events()
                .bindTo(recyclerView)
                .filter { it.sectionId == section.tocRemoteId }
                .doOnNext {
                    val tracker = model.sectionViews[section]
                    // Each matching event adds its startTime to the tracker's subActivitiesTime.
                    tracker?.subActivitiesTime = tracker!!.subActivitiesTime + it.startTime
                }
                .subscribe()
        // A fetch triggered for this section dismisses a pending undo snackbar.
        disposables += section.itemEventBus
                .events()
                .bindTo(contentView)
                .filter { it is Section.SectionItemEvent.FetchTriggered }
                .observeOnMainThread()
                .doOnNext { dismissUndoSnackbar() }
                .subscribe()
    }

    override fun onDestroy() {
        disposables.forEach(Disposable::dispose)
    }

    fun addOnScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(listener)
    }

    fun removeOnScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(listener)
    }

    abstract val contentView: View
    open fun showUndoSnackbar(view: View, position: Int): Snackbar? {
        return ScrollToTopHost.UndoSnackbars.createUndoSnackbar(this, view, position)
    }

    // Jumps to about 10 items away from the target first so that the smooth scroll stays short.
    private fun scrollToPosition(position: Int) {
        val startingVisible = firstVisiblePosition
        // For example, going to 0 from position 40 first jumps to 10, and going to 25 first jumps
        // to 15. Targets 1 to 10, or 0 when starting at 10 or less, only smooth-scroll.
        if (position == 0 && startingVisible > 10) {
            recyclerView.scrollToPosition(10)
        } else if (position > 10) {
            recyclerView.scrollToPosition(position - 10)
        }
        // Posted so the smooth scroll starts on a later main-loop pass, after the jump has been
        // requested.
        recyclerView.post { recyclerView.smoothScrollToPosition(position) }
    }

    private fun dismissUndoSnackbar() {
        undoSnackbar?.let {
            // The reference is cleared only if the snackbar was still shown or queued; an already
            // dismissed one stays referenced.
            if (it.isShownOrQueued) {
                it.dismiss()
                undoSnackbar = null
            }
        }
    }

    private fun restoreScrollState() {
        // A true flag pauses the tracker and resets the flag. Otherwise exit is logged with
        // navFrom, and navFrom becomes model.title for the next enter.
        if (model.sectionFlags[section] == true) {
            model.sectionViews[section]?.pause()
            model.sectionFlags[section] = false
        } else {
            model.sectionViews[section]?.logSectionExit(section, navFrom)
            navFrom = model.title
        }
    }

    protected open fun updateSectionState() {
        val tracker: SectionViewTracker? = model.sectionViews[section]
        // A paused tracker resumes rather than logging a new enter.
        if (tracker != null && tracker.isPaused) {
            tracker.resume()
        } else {
            tracker?.logSectionEnter(section, navFrom)
        }
    }

    /**
     * Returns the live list, so subscriptions a subclass adds are also disposed in onDestroy.
     */
    protected fun getDisposables(): MutableList<Disposable> {
        return disposables
    }

    protected fun isLoading(): Boolean {
        return loading
    }

    /**
     * May be -1 if no layout or vertical scroll has happened yet.
     */
    protected fun getFirstVisiblePosition(): Int {
        return firstVisiblePosition
    }

    protected fun getNavFrom(): String {
        return navFrom
    }

    protected fun getModel(): SectionStateProvider {
        return model
    }
}

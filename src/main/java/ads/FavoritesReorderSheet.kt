/*
 * Shows a bottom sheet that lists the user's home favorites, lets the user drag their own
 * favorites into a new order, and offers remove, hide and unhide actions for each section. The
 * list is built from FavoritesManager results. Cover stories come first, then the favorites, then,
 * when any exist, a header followed by the opted-out sections. One mutable items list is shared by
 * the refresh logic, the adapter and the drag callbacks. Drags move entries in that list as they
 * happen, and the drop sends a single move request to FavoritesManager. Nothing appears until
 * show() is called, and dismissing the sheet submits a usage event saying whether anything
 * changed.
 */
package ads

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import dialogs.ProgressDialog
import dragdrop.ItemDragCallback
import extensions.StringFormatter
import extensions.observeOnMainThread
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import observers.EmptyObserver
import app.usage.UsageEvents
import views.bindTo
import views.bindToActivity
import views.findActivity

/**
 * Bottom sheet for reordering the home favorites. Sections can also be removed from home, hidden or unhidden from here.
 */
class FavoritesReorderSheet(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {

    /**
     * Set to true by a drop and by any tap on a remove button, even if the user then cancels. It
     * is reported as success 1 or 0 when the sheet is dismissed.
     */
    private var reordered = false
    /**
     * Assigned only in show(); onPersonalizeClicked dismisses it, which is reachable only once the
     * sheet is visible.
     */
    private lateinit var dialog: Dialog
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)

    /**
     * Holds, in display order, an optional cover-stories entry, the favorites, and, only when
     * there are opt-outs, one IndexState header followed by the opted-out sections with selected =
     * false.
     */
    private val items = mutableListOf<SectionState>()
    private val adapter = ReorderAdapter()
    /**
     * Section ids whose hidden-section-viewed event has already been sent. Rows are rebound on
     * scroll and refresh, so this keeps that event to once per id for the life of the sheet.
     */
    private val viewedHiddenIds = mutableSetOf<String>()
    /**
     * Assigned at the end of init, after the adapter and layout manager exist, and used by
     * onReorderTouch to begin a drag from the handle.
     */
    private val touchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val manager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = manager

        // Tied to contentView through bindTo and delivered on the main thread, so later favorites
        // changes rebuild the list while the sheet is around.
        FavoritesManager.updates.events()
                .bindTo(contentView)
                .observeOnMainThread()
                .doOnNext { onFavoritesEvent(it) }
                .subscribe(EmptyObserver())

        // Initial load runs on the IO scheduler and is delivered on the main thread. On error the
        // trace is printed and the list stays empty.
        FavoritesManager.getFavorites()
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : EmptyObserver<FavoritesAndOptOuts>() {
                    override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                        refreshItems(favoritesAndOptOuts.userFavorites, favoritesAndOptOuts.userOptOuts)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })

        // The adapter is both the data source and the drag listener, so drag moves and drops come
        // back to ReorderAdapter.
        touchHelper = ItemTouchHelper(ItemDragCallback(adapter, manager, false))
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Only FavoriteEvent carries favorites and opt-outs; every other cache event type is ignored.
     */
    private fun onFavoritesEvent(event: FavoritesManager.UserFavoritesCacheEvent) {
        if (event is FavoritesManager.UserFavoritesCacheEvent.FavoriteEvent) {
            refreshItems(event.favoritesAndOptOuts.userFavorites, event.favoritesAndOptOuts.userOptOuts)
        }
    }

    /**
     * The dialog argument is unused. navMethod, given at construction, is recorded as target_id.
     */
    private fun onSheetDismissed(di: DialogInterface) {
        UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
            set(UsageEvent.CommonEventData.target_id, navMethod)
        }.submit()
    }

    /**
     * Replaces the whole list, which is why notifyDataSetChanged is used rather than item-level
     * notifications. Example: with cover stories set, 3 favorites and 2 opt-outs, items holds 1 +
     * 3 + 1 header + 2 = 7 entries.
     */
    private fun refreshItems(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        FlipboardManager.instance.user.coverStories?.let { items.add(SectionState.SectionSelectState(it, true)) }
        items.addAll(favorites.map { SectionState.SectionSelectState(it, true) })
        if (optOuts.isNotEmpty()) {
            items.add(SectionState.IndexState(R.string.dynamic_carousel_hidden_index))
            items.addAll(optOuts.map { SectionState.SectionSelectState(it, false) })
        }
        adapter.notifyDataSetChanged()
        // The counter counts only entries of favorites whose meta.dynamicFeed is false. Example: 3
        // favorites, one of them dynamic, gives 2 against AppConfig's maxFavoritesCount.
        countView.text = StringFormatter.format(activity.getString(R.string.dynamic_carousel_sheet_counter),
                favorites.count { !it.meta.dynamicFeed },
                AppConfig.getInstance().maxFavoritesCount)
    }

    /**
     * Builds a fresh BottomSheetDialog around the same contentView each time, stores it for later
     * dismissal, and submits an enter event.
     */
    fun show() {
        BottomSheetDialog(activity).apply {
            setContentView(contentView)
            setOnDismissListener { onSheetDismissed(it) }
            dialog = this
            show()
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
        }.submit()
    }

    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDragCallback.Listener {
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * 1 means header, 2 a favorite (selected) and 3 a hidden section. Types 2 and 3 both use
         * ItemViewHolder, but separate types keep them in separate recycling pools.
         */
        override fun getItemViewType(position: Int): Int {
            return when(val item = items[position]) {
                is SectionState.IndexState -> 1
                is SectionState.SectionSelectState -> {
                    if (item.selected) 2 else 3
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Every type other than 1 gets an ItemViewHolder.
            return if (viewType == 1) HeaderViewHolder(parent) else ItemViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Both type checks are needed so that a holder is bound only with the kind of state it
            // can show; any other pairing binds nothing.
            if (holder is ItemViewHolder && item is SectionState.SectionSelectState) {
                holder.bind(item.section, item.selected)
            } else if (holder is HeaderViewHolder && item is SectionState.IndexState) {
                holder.titleView.setText(item.index)
            }
        }

        /**
         * Marks the sheet as reordered, shows a saving dialog, and sends one move request. The
         * dialog is dismissed in doFinally, so it closes on both success and error.
         */
        override fun onItemDropped(draggedFromPosition: Int, draggedViewHolder: RecyclerView.ViewHolder, targetPosition: Int, targetViewHolder: RecyclerView.ViewHolder) {
            val progress = ProgressDialog()
            progress.setMessage(R.string.saving_label)
            progress.show(activity, "reordering")
            reordered = true
            // only the user's own favorites can be moved, so positions are counted among those
            val userFavorites: List<SectionState> = items.filterIsInstance<SectionState.SectionSelectState>()
                    .filter { !it.section.meta.dynamicFeed && !it.section.isCoverStories }

            // Positions in items are turned into indices among the user favorites only. Example:
            // items [cover, A, B, C] with positions 1 and 3 become indices 0 and 2 in [A, B, C].
            // An item not in that filtered list gives indexOf -1. onNext is not overridden, so a
            // successful result changes nothing here.
            FavoritesManager.moveFavorite2(
                    userFavorites.indexOf(items[draggedFromPosition]),
                    userFavorites.indexOf(items[targetPosition])
                )
                .subscribeOnIo()
                .observeOnMainThread()
                .doFinally { progress.dismiss() }
                .bindToActivity(activity)
                .subscribe(object : EmptyObserver<FavoritesAndOptOuts>() {
                    // On failure the trace is printed and an error alert is shown. The local list
                    // keeps its dragged order.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        val errorDialog = AlertDialogBuilder()
                        errorDialog.setTitle(R.string.error_label)
                        errorDialog.setMessage(R.string.reorder_err_message)
                        errorDialog.show(activity, "error")
                    }
                })
        }

        /**
         * Headers and rows that bind marked non-reorderable (cover stories, dynamic feeds, hidden
         * sections) cannot be dragged.
         */
        override fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is ItemViewHolder && viewHolder.isReorderable()
        }

        /**
         * Moves the entry during the drag so the list matches the screen. Example: from 1 to 3
         * removes the entry at index 1, then inserts it at index 3.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = targetViewHolder.adapterPosition
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }

        override fun onItemSwiped(position: Int) {

        }

        /**
         * The inflated layout's root must be a TextView, because it is cast directly.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.hidden_section_index_header, parent, false)) {
            val titleView = itemView as TextView
        }

        /**
         * The row view is created in code, so init gives it full width and a fixed height from
         * resources.
         */
        inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(ReorderItemView(parent.context)) {
            private val sectionView = itemView as ReorderItemView

            /**
             * Recomputed on every bind, because a recycled holder may show a different section.
             */
            private var reorderable: Boolean

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_carousel_item_height))
                reorderable = true
            }

            fun bind(section: Section, selected: Boolean) {
                val id = section.tocRemoteId
                // Only hidden sections are reported, and only the first time their id is bound.
                if (!selected && !viewedHiddenIds.contains(id)) {
                    // hidden section
                    viewedHiddenIds.add(id)
                    UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section).apply {
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                    }.submit()
                }

                // Only selected sections that are neither cover stories nor dynamic feeds can be
                // dragged.
                reorderable = !section.isCoverStories && !section.meta.dynamicFeed && selected

                sectionView.removeButton.visibility = if (!section.isCoverStories) View.VISIBLE else View.GONE
                // INVISIBLE rather than GONE, so rows without a handle keep the same layout space.
                sectionView.reorderHandleView.visibility = if (reorderable) View.VISIBLE else View.INVISIBLE

                // The personalize button and the title icon are shown together, only for
                // sidebar-visible sections that are not boards without a root topic.
                val showPersonalize = (section.isSidebarVisible && !section.isBoardWithNoRootTopic)
                sectionView.titleIconView.visibility = if (showPersonalize) View.VISIBLE else View.GONE
                sectionView.personalizeButton.visibility = if (showPersonalize) View.VISIBLE else View.GONE

                if (selected) {
                    // favorite section
                    sectionView.removeButton.setImageResource(R.drawable.ic_tool_delete)
                } else {
                    // hidden section
                    sectionView.removeButton.setImageResource(R.drawable.add_24dp)
                }

                // Today-dynamic sections are titled by author name; all others by section title.
                sectionView.titleTextView.text = if (section.isTodayDynamic()) section.authorName else section.title

                val item = section.tocItem
                val image = item?.availableImage
                // Uses the TOC item's image when there is one, otherwise the default magazine
                // image URL from AppConfig.
                if (image != null) {
                    ImageManager.with(activity).load(image).crop().into(sectionView.itemImageView)
                } else {
                    ImageManager.with(activity).loadUrl(AppConfig.getInstance().defaultMagazineImageURLString).crop().into(sectionView.itemImageView)
                }

                // Listeners are reset on every bind so their closures capture this row's current
                // section and selected flag, not the values from an earlier bind.
                sectionView.personalizeButton.setOnClickListener { view -> onPersonalizeClicked(section, view) }
                sectionView.removeButton.setOnClickListener { view -> onRemoveClicked(selected, section, view) }
                sectionView.reorderHandleView.setOnTouchListener { view, event -> onReorderTouch(view, event) }
            }

            fun isReorderable() = reorderable

            /**
             * Asks for confirmation, then on OK removes the favorite. Success submits an edit
             * event with 1 and rebuilds the list from the returned favorites and opt-outs; an
             * error submits the same event with 0.
             */
            fun showDeleteBoardConfirmation(section: Section) {
                AlertDialogBuilder().apply {
                    setTitle(itemView.findActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    setPositiveButton(R.string.ok_button)
                    setNegativeButton(R.string.cancel)
                    setListener(object : AlertDialogListener() {
                        override fun onPositiveButtonClicked(dialog: DialogFragment) {
                            FavoritesManager.removeFavorite(section, "carousel")
                                    .subscribeOnIo()
                                    .observeOnMainThread()
                                    .bindToActivity(itemView.findActivity())
                                    .doOnNext { (favorites, optOuts) ->
                                        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                        refreshItems(favorites, optOuts)
                                    }
                                    .doOnError {
                                        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                    }
                                    .subscribe(EmptyObserver())
                        }
                    })
                    show(itemView.findActivity(), "remove_from_home")
                }
            }

            /**
             * Dismisses this sheet before opening the customize sheet for the section.
             */
            private fun onPersonalizeClicked(section: Section, view: View) {
                dialog.dismiss()
                TopicCustomizeSheet.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
            }

            /**
             * For selected sections: dynamic feeds get a hide-forever popup, boards with a root
             * topic get a remove-or-delete popup, and the rest go straight to the remove
             * confirmation. For hidden sections, only dynamic feeds can be unhidden; other hidden
             * sections do nothing beyond setting reordered.
             */
            private fun onRemoveClicked(selected: Boolean, section: Section, view: View) {
                reordered = true
                if (selected) {
                    if (section.meta.dynamicFeed) {
                        UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                        }.submit()

                        val popup = PopupMenuWrapper(activity, view)
                        popup.addItem(R.string.dynamic_carousel_hide_forever_confirm) {
                            activity.loadingIndicator.show()

                            // The loading indicator shown just before is hidden in doFinally,
                            // whether the opt-out succeeds or fails. The request is tied to
                            // contentView.
                            FavoritesManager.optOutCarouselFavorite2(section)
                                    .observeOnMainThread()
                                    .bindTo(contentView)
                                    .doFinally { onHideSettled() }
                                    .subscribe(EmptyObserver())

                            UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                            }.submit()
                        }
                        popup.show()
                    } else if (section.isBoard && !section.isBoardWithNoRootTopic) {
                        PopupMenuWrapper(activity, view).apply {
                            addTitledItem(activity.getString(R.string.action_sheet_remove_from_home), { showDeleteBoardConfirmation(section) })
                            addTitledItem(activity.getString(R.string.action_sheet_delete_section), {
                                // Deleting the board rebuilds the list from the favorites and
                                // opt-outs passed back to the callback.
                                showDeleteBoardDialog(section, activity, section.boardId, navMethod, "edit_home") { favs, optOuts ->
                                    refreshItems(favs, optOuts)
                                }
                            })
                        }.show()
                    } else {
                        showDeleteBoardConfirmation(section)
                    }
                } else {
                    // can only unhide dynamic features
                    if (section.meta.dynamicFeed) {
                        UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                        }.submit()

                        activity.loadingIndicator.show()

                        // Unhiding follows the same pattern as hiding: the loading indicator is
                        // hidden in doFinally, and the result itself is not used here.
                        FavoritesManager.removeOptOutCarouselFavorite2(section)
                                .observeOnMainThread()
                                .bindTo(contentView)
                                .doFinally { onHideSettled() }
                                .subscribe(EmptyObserver())
                    }
                }
            }

            private fun onHideSettled() {
                activity.hideLoadingIndicator()
            }

            /**
             * A touch down on the handle starts a drag at once, without a long press. Returning
             * false leaves the event unconsumed for other handlers.
             */
            private fun onReorderTouch(view: View, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(this)
                }
                return false
            }
        }
    }

}

/*
 * Keeps one mutable list of grid entries (magazines, boards and section-title headers) that backs
 * an inner adapter laid out by a grid layout manager. setMagazines and setAllItems rebuild that
 * list wholesale. While the view is attached, board update events from the user's event bus remove
 * or refresh board entries. Overflow menus and drag callbacks reorder the list locally, then send
 * moveMagazine requests to the server. The list, ownMagazinesVisible and boardCount are shared by
 * the controller and its adapter, and each change to the list is followed by an adapter notify
 * call so positions stay in step.
 */
package app.toc

import ads.MagazineActions
import actions.SectionOptions
import ads.TopicCustomizeSheet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.R
import util.bindTo
import app.feed.getFlipboardActivity
import drag.DragCallback
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MagazineItemView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.bindView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.BoardUpdatedEvent
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSession
import flipboard.service.SectionUserRequest
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import observers.EmptyObserver
import util.format
import util.observeOnMain
import util.toFlapObservable

/**
 * Makes a recycler view display a grid of magazines and boards, with optional section headers.
 */
class MagazineGridController(
        private val magazineRecyclerView: RecyclerView,
        enableDrag: Boolean,
        private val showEditActions: Boolean,
        private val onCountChanged: ((Int) -> Unit)?) {

    /**
     * Adapter positions are indexes into this list, so every add, remove or move here must be
     * paired with a matching notify call on the adapter.
     */
    private val items = mutableListOf<MagazineListItem>()
    private val activity = magazineRecyclerView.getFlipboardActivity()
    private val adapter: MagazineAdapter = MagazineAdapter()
    /**
     * On tablets the grid uses a fixed dimension for its width; on other devices it uses the full
     * screen width in pixels.
     */
    private val totalWidth = if (FlipboardManager.instance.isTablet) {
        activity.resources.getDimensionPixelSize(R.dimen.grid_width)
    } else {
        activity.resources.displayMetrics.widthPixels
    }

    /**
     * Integer division drops the remainder, e.g. a 1080 px width with 340 px items gives 3 columns
     * with 60 px left over.
     */
    private val columnCount = totalWidth / activity.resources.getDimensionPixelSize(R.dimen.grid_item_width)

    /**
     * Becomes true only in setAllItems and false in setMagazines; it gates dragging and "move to
     * top" through isOwnMagazine, and is passed to each item view on bind.
     */
    private var ownMagazinesVisible = false
    /**
     * Set from the board list size in setAllItems, decremented when a board is removed, and
     * reported through onCountChanged.
     */
    private var boardCount = 0

    init {
        val gridLayoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
        magazineRecyclerView.layoutManager = gridLayoutManager
        val context = magazineRecyclerView.context
        magazineRecyclerView.addItemDecoration(GridSpacingDecoration(context, columnCount))
        magazineRecyclerView.adapter = adapter
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // view type 0 is a section header, which spans the whole row
                return if (adapter.getItemViewType(position) == 0) columnCount else 1
            }
        }

        // A new event subscription is made on each attach and tied to the recycler view through
        // bindTo; events arrive on the main thread, where user-request events remove a board and
        // session events reload it.
        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                User2.eventBus
                        .events()
                        .filter { it is BoardUpdatedEvent }
                        .map { it as BoardUpdatedEvent }
                        .bindTo(magazineRecyclerView)
                        .observeOnMain()
                        .doOnNext { e ->
                            if (e is SectionUserRequest) {
                                removeBoardItem(e.section)
                            } else if (e is SectionSession) {
                                loadBoardInfo(e.section)
                            }
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })

        // Dragging is wired only when requested; the adapter acts as the DragCallback listener,
        // and its canDrag limits dragging to the user's own magazines.
        if (enableDrag) {
            val callback = DragCallback(adapter, gridLayoutManager, true)
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Matches a board by its remote id; a null section, a null id or no match leaves the list and
     * boardCount unchanged, and the count is clamped so it never drops below zero.
     */
    private fun removeBoardItem(section: Section?) {
        if (section?.tocRemoteId != null) {
            val boardItem = items.find { it is MagazineListItem.BoardItem && it.tocSection.remoteid == section.tocRemoteId }
            if (boardItem != null) {
                items.remove(boardItem)
                adapter.notifyDataSetChanged()
                boardCount = Math.max(0, boardCount - 1)
                onCountChanged?.invoke(boardCount)
            }
        }
    }

    /**
     * Fetches fresh board info asynchronously and, on the main thread, replaces the matching entry
     * at the same index with a new BoardItem built from the first result; if the board is no
     * longer in the list, nothing changes.
     */
    private fun loadBoardInfo(section: Section) {
        FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
                .toFlapObservable()
                .observeOnMain()
                .doOnNext { result ->
                    val tocSection = result.results.first()
                    val item = items.find { it is MagazineListItem.BoardItem && it.tocSection.remoteid == section.tocRemoteId }
                    val index = items.indexOf(item)
                    if (item != null) {
                        items[index] = MagazineListItem.BoardItem(tocSection)
                        adapter.notifyDataSetChanged()
                    }
                }.subscribe()
    }

    /**
     * True only for magazine entries authored by the signed-in user, and only when setAllItems
     * populated the grid; boards and headers are never "own".
     */
    private fun isOwnMagazine(item: MagazineListItem): Boolean {
        return ownMagazinesVisible && item is MagazineListItem.MagazineItem && item.magazine.author.userid == FlipboardManager.instance.user.userid
    }

    /**
     * Builds the overflow menu for one cell; magazines may get "move to top", an edit entry when
     * authored by the user, and the shared section actions, while boards get entries only when
     * they carry a board id.
     */
    private fun showItemMenu(item: MagazineListItem, position: Int, view: View) {
        val flipboardManager = FlipboardManager.instance
        val popupMenuWrapper = PopupMenuWrapper(activity, view)

        if (item is MagazineListItem.MagazineItem) {
            val magazine = item.magazine

            if (isOwnMagazine(item) && position != 0) {
                // Only offered for own magazines not already first; e.g. at position 3 the item
                // moves to index 0 and the former entries 0 to 2 shift to 1 to 3, and the server
                // request passes null as the neighbour, the same value onMoveItem sends for a drop
                // at the top.
                popupMenuWrapper.addItem(R.string.move_to_top, handler = {
                    items.add(0, items.removeAt(position))
                    adapter.notifyItemMoved(position, 0)
                    flipboardManager.flapClient.client.moveMagazine(magazine.magazineTarget, null)
                            .toFlapObservable()
                            .subscribe(EmptyObserver())
                })
            }

            val section = flipboardManager.user.getSectionById(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
            if (flipboardManager.user.userid == magazine.author.userid) {
                // The section is refreshed and its contributors loaded before the edit entry is
                // added, so the settings menu opened from it works on current data.
                FeedUpdater.refreshSectionDefault(section, false, false)
                section.loadContributors()
                popupMenuWrapper.addTitledItem(format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)) {
                    MagazineActions.showMagazineSettingsMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }

            SectionActions.addSectionActions(popupMenuWrapper, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
        } else if (item is MagazineListItem.BoardItem) {
            val tocSection = item.tocSection

            if (tocSection.boardId != null) {

                // A board the user does not already hold a section for gets a new Section built
                // from the toc data, marked with the "board" feed type.
                var section = flipboardManager.user
                        .findSectionById(tocSection.remoteid)
                if (section == null) {
                    section = Section(tocSection)
                    section.tocSection.setFeedType("board")
                }

                // Copied to a val because the lambdas below cannot smart-cast the captured
                // nullable var.
                val finalSection = section

                // Boards without a root topic open the generic section options; boards with one
                // open the topic customization sheet instead.
                if (tocSection.rootTopic == null) {
                    popupMenuWrapper.addTitledItem(format(activity.getString(R.string.action_sheet_edit_section_format), tocSection.title)) {
                        SectionOptions.showSectionOptions(activity, finalSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    popupMenuWrapper.addItem(R.string.edit_topics, handler = {
                        TopicCustomizeSheet.show(activity, finalSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                    })
                }
                SectionActions.addSectionActions(popupMenuWrapper, activity, finalSection, UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }
        popupMenuWrapper.show()
    }

    /**
     * Listener for taps on magazine and board items.
     */
    interface ActionListener {

        /**
         * Called when the user taps a magazine or board item.
         *
         * @param watchMagazineListItem the tapped item.
         */
        fun onAction(watchMagazineListItem: MagazineListItem)
    }

    /**
     * Headers are never forwarded, and taps are dropped silently when no listener is set.
     */
    private fun dispatchItemAction(item: MagazineListItem) {
        val listener = actionListener
        if (listener != null && (item is MagazineListItem.MagazineItem || item is MagazineListItem.BoardItem)) {
            listener.onAction(item)
        }
    }

    /**
     * Scrolls to the magazine or board with the given remote id, if it is in the list.
     */
    fun scrollToSection(remoteId: String) {
        // Linear scan in which the first magazine or board with the id wins; if none matches, the
        // scroll position is left as it was.
        for (index in 0 until items.size) {
            val item = items[index]
            if (item is MagazineListItem.MagazineItem && item.magazine.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(index)
                return
            } else if (item is MagazineListItem.BoardItem && item.tocSection.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(index)
                return
            }
        }
    }

    fun scrollToTop() {
        magazineRecyclerView.scrollToPosition(0)
    }

    /**
     * Turns off the own-magazine behaviour, so nothing is draggable and "move to top" is hidden; a
     * null list yields an empty grid, and boardCount is left as it was.
     */
    fun setMagazines(result: List<Magazine>?) {
        ownMagazinesVisible = false
        items.clear()
        result?.forEach { items.add(MagazineListItem.MagazineItem(it)) }
        adapter.notifyDataSetChanged()
    }

    private var actionListener: ActionListener? = null

    fun setActionListener(actionListener: ActionListener?) {
        this.actionListener = actionListener
    }

    /**
     * Builds own magazines, then contributor magazines, then boards, adding a header before a
     * group only when something precedes it; e.g. no own magazines, 2 contributor ones and 3
     * boards gives [C1, C2, boards header, B1, B2, B3] with no contributor header.
     */
    fun setAllItems(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        ownMagazinesVisible = true
        items.clear()

        magazineList.forEach { items.add(MagazineListItem.MagazineItem(it)) }

        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MagazineListItem.HeaderItem(FlipboardManager.instance.resources.getString(R.string.contributor_magazines_title)))
            }
            contributorMagazineList.forEach { items.add(MagazineListItem.MagazineItem(it)) }
        }

        if (boardList.isNotEmpty()) {
            boardCount = boardList.size
            if (items.size > 0) {
                items.add(MagazineListItem.HeaderItem(FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)))
            }
            boardList.forEach { items.add(MagazineListItem.BoardItem(it)) }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * A [RecyclerView.Adapter] for magazine items.
     */
    private inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallback.Listener {

        override fun getItemViewType(position: Int): Int {
            return items[position].getViewType()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Every non-header type, magazine or board, shares the magazine cell.
            return if (viewType == 0) HeaderViewHolder(parent) else MagazineViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bind(items[position] as MagazineListItem.HeaderItem)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * A header cell showing a section title.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_header, parent, false)) {

            private val headerTextView: TextView by bindView(R.id.header_text)

            fun bind(headerRow: MagazineListItem.HeaderItem) {
                headerTextView.text = headerRow.title
            }
        }

        /**
         * A cell to display a magazine or board.
         */
        private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineItemView(parent.context)) {

            /**
             * Assigned in bind, which runs before the cell can be shown and tapped.
             */
            private lateinit var magazineGridItem: MagazineListItem
            private var position = 0
            private val rowView: MagazineItemView = itemView as MagazineItemView
            private val actionMenu: View by bindView(R.id.action_menu)

            init {
                rowView.setOnClickListener { dispatchItemAction(magazineGridItem) }
                // Uses adapterPosition at click time rather than the stored position, so the menu
                // sees the current index after moves since the last bind.
                actionMenu.setOnClickListener { showItemMenu(magazineGridItem, adapterPosition, actionMenu) }
            }

            fun bind(item: MagazineListItem, position: Int) {
                magazineGridItem = item
                this.position = position
                // Colors cycle by bind position, e.g. with 4 colors position 5 gets colors[1]; an
                // item moved by drag keeps its old color until it is rebound.
                val color = SectionActions.colors[position % SectionActions.colors.size]
                rowView.bind(magazineGridItem, ownMagazinesVisible, showEditActions, color)
            }
        }

        /**
         * Reads the item at the holder's current position, so only own magazines can start a drag.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            val item = items[viewHolder.adapterPosition]
            return isOwnMagazine(item)
        }

        /**
         * Runs for each hover step during a drag and moves the entry one step at a time in both
         * the list and the adapter, so the list already holds the new order by the time the drop
         * is reported.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemDismiss(position: Int) {}

        /**
         * Called on drop after the list was reordered; it sends the target of the entry now just
         * before the drop index, e.g. index 1 for a drop at 2, or null for a drop at the top, so
         * the server places the magazine after that neighbour.
         */
        override fun onMoveItem(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val item = (items[draggedItemViewHolder.adapterPosition] as MagazineListItem.MagazineItem)

            val next = if (dropPosition != 0) {
                (items[dropPosition - 1] as MagazineListItem.MagazineItem).magazine.magazineTarget
            } else {
                null
            }

            FlipboardManager.instance.flapClient.client.moveMagazine(item.magazine.magazineTarget, next)
                    .toFlapObservable()
                    .subscribe(EmptyObserver())
        }
    }
}

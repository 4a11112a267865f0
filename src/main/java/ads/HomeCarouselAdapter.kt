package ads

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionView
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.service.Section
import observers.EmptyObserver
import util.observeOnMain
import util.subscribeOnIo

/**
 * The pages of the home carousel: one per favorite section, in order, and the board creator as
 * the last page. The title strip above shows their titles; scrolling onto the last page expands
 * the board creator.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.CarouselViewModel,
    private val viewPager: HomeCarouselViewPager,
    private val titleSlider: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    onBoardClick: (TopicInfo) -> Unit,
    private val onExpandedChanged: (Boolean) -> Unit,
) : PagerAdapter() {

    /** A section's page: its [SectionView], and the calls the carousel makes on it. */
    class SectionPage(val sectionView: SectionView) {
        fun setLoading(loading: Boolean, partialUpdate: Boolean) = sectionView.setLoading(loading, partialUpdate)
        fun isAtFirstPage(): Boolean = sectionView.isAtTop
        fun scrollToFirstPage() = sectionView.scrollTo(0)
        fun onReturnFromBackground() = sectionView.setNavFromBackground()
        fun saveState(): Bundle = Bundle().apply {
            putInt("section_page_index", sectionView.pageFlipView.currentPageIndex)
        }
    }

    /** The saved state of one page, given to that page when it is created. */
    var pendingState: Pair<Int, Bundle>? = null

    private var sections: List<Section> = emptyList()
    private val pages = mutableMapOf<Section, SectionPage>()
    private val boardCreator = BoardCreatorView(activity, onBoardClick)
    private var visibleToUser = false

    /** The board creator, the carousel's last page. */
    val currentPageView: BoardCreatorView
        get() = boardCreator

    val lastIndex: Int
        get() = sections.size

    val currentPageIndex: Int
        get() = viewPager.currentItem

    val selectedPage: Int
        get() = viewPager.currentItem

    init {
        titleSlider.setPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // 0 on the sections, rising to 1 as the board creator page slides fully in.
                val progress = when {
                    position >= lastIndex -> 1f
                    position == lastIndex - 1 -> positionOffset
                    else -> 0f
                }
                boardCreator.applyScrollProgress(progress)
                titleSlider.updateTransforms(progress, boardCreator.searchTextScale, boardCreator.searchInputOffset)
                onScrollPositionChanged(progress)
                onExpandedChanged(progress >= 1f)
            }
        })
    }

    override fun getCount(): Int = sections.size + 1

    override fun isViewFromObject(view: View, page: Any): Boolean = view === pageView(page)

    /**
     * The board creator is placed again after a change rather than followed, so the pager keeps its
     * position; the carousel itself returns to the board creator when it was shown.
     */
    override fun getItemPosition(page: Any): Int {
        if (page === boardCreator) return POSITION_NONE
        val index = sections.indexOfFirst { pages[it] === page }
        return if (index >= 0) index else POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page: Any = if (position == lastIndex) boardCreator else sectionPage(position)
        container.addView(pageView(page))
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(pageView(page))
        if (page is SectionPage) {
            page.sectionView.onDestroy()
            pages.values.remove(page)
        }
    }

    private fun pageView(page: Any): View = when (page) {
        is SectionPage -> page.sectionView.contentView
        else -> boardCreator.getView()
    }

    private fun sectionPage(position: Int): SectionPage {
        val section = sections[position]
        return pages.getOrPut(section) {
            val sectionView = SectionView(
                originalNavFrom = "home_carousel",
                coverStoryType = null,
                item = null,
                isTopLevel = true,
                section = section,
                showSectionHeader = true,
                pullToRefreshEnabled = true,
                showInfoBar = false,
                showSectionCover = true,
                isInHomeCarousel = true,
                visible = false,
                activityProvider = { activity },
            )
            // A saved state is handed only to the page it was saved from.
            val state = pendingState?.takeIf { it.first == position }?.second
            if (state != null) {
                pendingState = null
            }
            sectionView.onCreate(state)
            SectionPage(sectionView).also {
                it.setLoading(visibleToUser && position == viewPager.currentItem, false)
            }
        }
    }

    /** The page of the section at [position], if it is a section page and has been created. */
    fun getSectionPresenter(position: Int): SectionPage? = sections.getOrNull(position)?.let { pages[it] }

    fun getPageFragment(position: Int): SectionPage? = getSectionPresenter(position)

    fun getSectionAt(position: Int): Section? = sections.getOrNull(position)

    /** The section's remote id, or "create_board" for the board creator page. */
    fun getPageIdAt(position: Int): String? =
        if (position == lastIndex) "create_board" else sections.getOrNull(position)?.remoteId

    /**
     * The page of the section with [remoteId]; "create_board" is the board creator page when
     * [includeBoardCreator]. -2 when there is no such page.
     */
    fun indexOfSection(remoteId: String, includeBoardCreator: Boolean = true): Int {
        if (includeBoardCreator && remoteId == "create_board") return lastIndex
        val index = sections.indexOfFirst { it.remoteId == remoteId }
        return if (index >= 0) index else -2
    }

    /** The items on the current page of the section shown now; none on the board creator. */
    fun getFeedItems(): List<FeedItem> = getSectionPresenter(currentPageIndex)?.sectionView?.feedItems ?: emptyList()

    fun setSections(newSections: List<Section>) {
        sections = newSections.toList()
        // Pages of sections that are gone are dropped by getItemPosition.
        pages.keys.retainAll(sections.toSet())
        notifyDataSetChanged()
        titleSlider.setElements(object : SlidingTitleLayout.TitleElements {
            override val count2: Int
                get() = count

            override fun getTitle(i: Int): CharSequence =
                sections.getOrNull(i)?.title ?: activity.getString(R.string.create_board)

            override fun getImage(i: Int): Image? = null

            override fun getSecondaryImage(i: Int): Image? = null

            override fun isHeader(i: Int): Boolean = i == lastIndex

            override fun isDisabled(i: Int): Boolean = false
        })
    }

    /** Loads the favorites again and shows them as the pages. */
    fun refreshPagesWhenFavoritesAreReady() {
        FavoritesManager.getFavorites()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { setSections(it.userFavorites) }
            .subscribe(EmptyObserver())
    }

    /** Only the current section page shows its content, and only while the carousel is visible. */
    fun setVisibleToUser(visible: Boolean) {
        visibleToUser = visible
        getSectionPresenter(currentPageIndex)?.setLoading(visible, false)
    }
}

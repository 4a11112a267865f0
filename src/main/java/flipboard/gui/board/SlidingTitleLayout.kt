/*
 * Shows a horizontal strip of page titles that follows a ViewPager, with a colored underline that
 * tracks the current page. setPager must be called before setElements, which builds one title view
 * per element and reuses text titles through a pool. Each pager scroll event goes to updateScroll,
 * which scrolls the strip, stretches the underline and fades title colors between the two visible
 * pages. updateTransforms separately slides, fades and shrinks the whole strip, and onLayout
 * re-applies the last values of both methods once child sizes are known.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import binding.bindToView
import flipboard.gui.FLMediaView
import flipboard.gui.lazyViewDimen
import flipboard.model.Image
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import helpers.IntentUtil
import helpers.ItemPool
import helpers.ViewUtils
import java.time.LocalDate
import java.time.Month
import res.R
import rx.EmptyObserver

class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

	private lateinit var viewPager: ViewPager
	/**
	 * The last pager position and offset, kept so onLayout and onAttachedToWindow can redraw
	 * without a new scroll event.
	 */
	private var currentPosition = 0
	private var positionOffset = 0f
	/**
	 * These three hold the last arguments given to updateTransforms, so onLayout can apply them
	 * again.
	 */
	private var scrollProgress = 0f
	private var scrollPositionOffset = 0f
	private var scrollOffsetWidth = 0f
	/**
	 * Width of the second-to-last title plus spacing; updateTransforms uses it to shift the
	 * underline.
	 */
	private var lastTitleSlot = 0f
	private var lastTitleWidth = 0f
	private val imageHeight by lazyViewDimen(R.dimen.sliding_title_image_height)
	private val titleSpacing = resources.getDimensionPixelSize(R.dimen.sliding_title_spacing)
	private val edgeMargin = resources.getDimensionPixelSize(R.dimen.sliding_title_start_offset)
	private val stripBackground: View
	private val scrollView: View
	private val container: ViewGroup
	private val bottomLine: View
	private val underline: View
	/**
	 * Only TextTitleItem instances are put into this pool, keyed by their class.
	 */
	private val itemPool = ItemPool<Class<*>>(1, 10)
	private val items = ArrayList<TitleItem>()
	private var elements: TitleElements = EmptyTitleElements()

	private val pageChangeListener = object : ViewPager.OnPageChangeListener {
		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			updateScroll(position, positionOffset)
		}

		override fun onPageSelected(position: Int) {}

		override fun onPageScrollStateChanged(state: Int) {}
	}

	init {
		LayoutInflater.from(context).inflate(R.layout.sliding_title_layout, this)
		stripBackground = findViewById(R.id.sliding_title_strip_background)
		scrollView = findViewById(R.id.sliding_title_strip_scroll_view)
		container = findViewById(R.id.sliding_title_strip_container)
		bottomLine = findViewById(R.id.sliding_title_strip_bottom_line)
		underline = findViewById<View>(R.id.sliding_title_strip_underline).apply {
			// During June the underline uses the rainbow drawable, otherwise the brand red color;
			// pivotX 0 makes later scaleX stretch it from its left edge.
			setBackgroundResource(if (LocalDate.now().month == Month.JUNE) R.drawable.rainbow_underline else R.color.brand_red)
			val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
			marginLayoutParams.marginStart = edgeMargin
			layoutParams = marginLayoutParams
			pivotX = 0f
		}
	}

	/**
	 * Scrolls so the left title sits at edgeMargin and interpolates both the scroll and the
	 * underline width toward the next title by positionOffset. For position 2 and offset 0.25,
	 * title 2 gets progress 0.75 and title 3 gets 0.25, while all other titles get 0.
	 */
	private fun updateScroll(position: Int, positionOffset: Float) {
		currentPosition = position
		this.positionOffset = positionOffset
		val count = container.childCount
		if (count == 0 || position < 0 || position >= count) {
			// Nothing to draw yet.
			return
		}
		val leftView = container.getChildAt(position)
		var scrollX = leftView.left - edgeMargin
		var slotWidth = leftView.width.toFloat()
		val rightIndex = position + 1
		if (rightIndex < count) {
			val rightView = container.getChildAt(rightIndex)
			scrollX = ViewUtils.lerp(positionOffset, scrollX.toFloat(), (rightView.left - edgeMargin).toFloat()).toInt()
			// When the next element is a header, the underline takes lastTitleWidth instead of
			// interpolating toward the header's width.
			slotWidth = if (elements.isHeader(rightIndex)) {
				lastTitleWidth
			} else {
				ViewUtils.lerp(positionOffset, slotWidth, rightView.width.toFloat())
			}
		} else {
			slotWidth = lastTitleWidth
		}
		scrollView.scrollTo(scrollX, 0)
		val underlineWidth = underline.measuredWidth
		// scaleX is the target width over the measured width, so a 120px slot with a 60px
		// underline gives 2; before measurement it stays 1.
		underline.scaleX = if (underlineWidth == 0) 1f else slotWidth / underlineWidth
		for (i in items.indices) {
			val item = items[i]
			// Disabled elements always stay at progress 0, so they never light up.
			val progress = if (elements.isDisabled(i)) 0f else when (i) {
				position -> 1f - positionOffset
				rightIndex -> positionOffset
				else -> 0f
			}
			item.setSelectionProgress(progress)
		}
	}

	/**
	 * Up to 0 the strip slides horizontally; in (0, 1] it fades, shrinks towards [finalScale]
	 * and moves by [scaledWidth].
	 */
	fun updateTransforms(boardProgress: Float, finalScale: Float, scaledWidth: Float) {
		scrollProgress = boardProgress
		scrollPositionOffset = finalScale
		scrollOffsetWidth = scaledWidth
		if (boardProgress <= 0) {
			stripBackground.alpha = 1f
			bottomLine.alpha = 1f
			scrollView.scaleX = 1f
			scrollView.scaleY = 1f
			// For example, -0.5 moves the strip right by half its width.
			scrollView.translationX = -boardProgress * scrollView.width
			scrollView.isVisible = true
			underline.translationX = 0f
		} else if (boardProgress in (0f..1f)) {
			if (boardProgress <= 0.5f) {
				// The background and bottom line fade over the first half only: 0.25 gives alpha
				// 0.5, and 0.5 gives 0.
				val alpha = (0.5f - boardProgress) / 0.5f
				stripBackground.alpha = alpha
				bottomLine.alpha = alpha
			}
			scrollView.apply {
				pivotX = 0f
				val scale = ViewUtils.lerp(boardProgress, 1f, finalScale)
				scaleX = scale
				scaleY = scale
				translationX = scaledWidth * boardProgress
				// Hidden once it has nearly reached full progress.
				isInvisible = boardProgress >= 0.999f
			}
			underline.apply {
				// Shifts the underline left in step with boardProgress, up to one full last-title
				// slot at 1.
				translationX = -boardProgress * lastTitleSlot
			}
		}
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// The lateinit check avoids an exception when the view is attached before setPager.
		if (::viewPager.isInitialized) {
			updateScroll(viewPager.currentItem, 0f)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// getChildAt returns null when there are fewer than two children, and then the previous
		// widths are kept.
		container.getChildAt(container.childCount - 2)?.let {
			lastTitleWidth = it.width.toFloat()
			lastTitleSlot = lastTitleWidth + titleSpacing
		}
		updateScroll(currentPosition, positionOffset)
		updateTransforms(scrollProgress, scrollPositionOffset, scrollOffsetWidth)
	}

	/**
	 * Rebuilds all title views from elements. It reads viewPager.currentItem, so setPager must
	 * have run first or the lateinit access throws. Old text titles go back to the pool before
	 * clearing, and image and composite titles are rebuilt each time.
	 */
	fun setElements(elements: TitleElements) {
		container.removeAllViews()

		// Pool all the label views if we can
		items.forEach {
			if (it is TextTitleItem) {
				itemPool.put(it.javaClass, it)
			}
		}
		items.clear()
		lastTitleSlot = 0f

		val selected = viewPager.currentItem
		// The limit is the display width minus the leading margin, the room left after the first
		// title's offset.
		val maxTitleWidth = IntentUtil.getDisplayWidth() - edgeMargin
		val count = elements.count2
		for (i in 0 until count) {
			val title = elements.getTitle(i)
			val image = elements.getImage(i)
			val secondaryImage = elements.getSecondaryImage(i)
			val item: TitleItem
			var width = ViewGroup.LayoutParams.WRAP_CONTENT
			if (image != null) {
				item = ImageTitleItem(context, container, titleClickListener).apply {
					bind(title, image)
				}
				// Image titles are sized from imageHeight times the image aspect ratio; the others
				// wrap content.
				width = (imageHeight * image.aspectRatio()).toInt()
			} else if (secondaryImage != null) {
				// We have a title AND a secondary image
				item = CompositeTitleItem(context, container, titleClickListener).apply {
					bind(title, secondaryImage)
				}
			} else {
				val textItem = itemPool.get(TextTitleItem::class.java, TextTitleItem::class.java) ?: TextTitleItem(context, container, titleClickListener)
				item = textItem
				textItem.setTitle(title)
				// A header whose text fits within maxTitleWidth is widened to that width.
				if (FLTextUtil.getTextWidth(textItem.textView, title) <= maxTitleWidth && elements.isHeader(i)) {
					width = maxTitleWidth
				}
			}
			val itemView = item.view
			(itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
				this.width = width
				// Only the first title gets the leading margin, and every title except the last
				// gets trailing spacing.
				leftMargin = if (i == 0) edgeMargin else 0
				rightMargin = if (i == count - 1) 0 else titleSpacing
				itemView.layoutParams = this
			}
			item.setSelectionProgress(if (i == selected) 1f else 0f)
			container.addView(item.view)
			items.add(item)
		}
		this.elements = elements
	}

	/**
	 * Moves the page listener from any earlier pager to the new one, so only one pager drives the
	 * strip.
	 */
	fun setPager(pager: ViewPager) {
		if (::viewPager.isInitialized) {
			viewPager.removeOnPageChangeListener(pageChangeListener)
		}
		pager.addOnPageChangeListener(pageChangeListener)
		viewPager = pager
	}

	// Selects the page of the tapped title
	private val titleClickListener = OnClickListener { view ->
		var index = 0
		val count = container.childCount
		while (index < count) {
			val child = container.getChildAt(index)
			if (view == child) {
				val pager = viewPager
				if (pager.currentItem != index) {
					pager.currentItem = index
				}
				break
			}
			index++
		}
	}

	/**
	 * Base for one title view: it inflates resId without attaching it and routes clicks to the
	 * shared listener. Subclasses color themselves from a selection progress in 0..1.
	 */
	private abstract class TitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener, @LayoutRes resId: Int) {
		val view = LayoutInflater.from(context).inflate(resId, parent, false).apply {
			setOnClickListener(onTitleClickListener)
		}

		abstract fun setSelectionProgress(progress: Float)
	}

	private class TextTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_text_item) {
		val textView: TextView = view.findViewById(R.id.sliding_title_text_view)
		private val selectedColor = ViewUtils.getColor(context, R.attr.titleSelectedColor)
		private val unselectedColor = ViewUtils.getColor(context, R.attr.titleUnselectedColor)

		/**
		 * The exact ends 0 and 1 use the theme colors directly, and anything in between is
		 * blended.
		 */
		override fun setSelectionProgress(progress: Float) {
			val textColor = when (progress) {
				0f -> unselectedColor
				1f -> selectedColor
				else -> IntentUtil.blendColors(unselectedColor, selectedColor, progress)
			}
			textView.setTextColor(textColor)
		}

		fun setTitle(title: CharSequence) {
			textView.text = title
		}
	}

	private class ImageTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_image_item) {
		private val textView: TextView
		private val imageView: FLMediaView
		private val selectedColor = ViewUtils.getColor(context, R.attr.titleSelectedColor)
		private val unselectedColor = ViewUtils.getColor(context, R.attr.titleUnselectedColor)

		init {
			textView = view.findViewById(R.id.sliding_image_text_view)
			imageView = view.findViewById<FLMediaView>(R.id.sliding_image_image_view).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
		}

		override fun setSelectionProgress(progress: Float) {
			val textColor = when (progress) {
				0f -> unselectedColor
				1f -> selectedColor
				else -> IntentUtil.blendColors(unselectedColor, selectedColor, progress)
			}
			textView.setTextColor(textColor)
			// Image opacity goes from 0.25 at progress 0 to 1 at progress 1, for example 0.625 at
			// 0.5.
			imageView.orCreateImageView.alpha = 0.25f + progress * 0.75f
		}

		fun bind(title: CharSequence, image: Image) {
			ViewUtils.setText(textView, title)
			// The text label stays visible until the image load emits, and then it is hidden so
			// the image stands in place of the title.
			ImageManager.create(view.context).loadImage(image).intoEvents(imageView).bindToView(imageView)
				.doOnNext {
					textView.isGone = true
				}.subscribe(EmptyObserver())
		}
	}

	private class CompositeTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_composite_item) {
		private val textView: TextView
		private val imageView: FLMediaView
		private val selectedColor = ViewUtils.getColor(context, R.attr.titleSelectedColor)
		private val unselectedColor = ViewUtils.getColor(context, R.attr.titleUnselectedColor)

		init {
			textView = view.findViewById(R.id.sliding_composite_text_view)
			imageView = view.findViewById<FLMediaView>(R.id.sliding_composite_image_view).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
		}

		override fun setSelectionProgress(progress: Float) {
			val textColor = when (progress) {
				0f -> unselectedColor
				1f -> selectedColor
				else -> IntentUtil.blendColors(unselectedColor, selectedColor, progress)
			}
			textView.setTextColor(textColor)
			imageView.orCreateImageView.alpha = 0.25f + progress * 0.75f
		}

		/**
		 * Unlike ImageTitleItem, the text stays visible next to the image, which loads from its
		 * mediumURL.
		 */
		fun bind(title: CharSequence, image: Image) {
			textView.text = title
			ImageManager.create(view.context)
				.loadUrl(image.mediumURL)
				.intoEvents(imageView)
				.bindToView(imageView)
				.subscribe(EmptyObserver())
		}
	}

	/**
	 * Supplies the strip's data by index from 0 until count2. setElements uses getImage first,
	 * then getSecondaryImage, then plain text.
	 */
	interface TitleElements {
		val count2: Int
		fun getTitle(i: Int): CharSequence
		fun getImage(i: Int): Image?
		fun getSecondaryImage(i: Int): Image?
		fun isHeader(i: Int): Boolean
		/**
		 * Disabled indexes are never highlighted during scrolling.
		 */
		fun isDisabled(i: Int): Boolean
	}
}

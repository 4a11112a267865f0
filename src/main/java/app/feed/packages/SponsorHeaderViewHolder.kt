/*
 * Builds the sponsor header row in code, with no layout file: a horizontal LinearLayout holding an
 * image view and a text view. The public constructor creates the three views. The init block lays
 * them out once, with sizes taken from package_item_spacing. Each bind then sets the text and the
 * image for its item.
 */
package app.feed.packages

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * Shows a [SponsorHeaderItem] as one row: the sponsor's image, when it has one, then "Presented
 * by" and the sponsor's name.
 */
class SponsorHeaderViewHolder private constructor(
    private val row: LinearLayout,
    private val imageView: ImageView,
    private val textView: TextView
) : SectionItemViewHolder(row) {

    /**
     * The views are created from the parent's context but are not attached to the parent. The
     * RecyclerView attaches the row itself.
     */
    constructor(parent: ViewGroup) : this(
        LinearLayout(parent.context),
        ImageView(parent.context),
        TextView(parent.context)
    )

    init {
        val spacing = row.resources.getDimensionPixelSize(R.dimen.package_item_spacing)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // With a spacing of 8 px, the row gets 16 px of padding on each side and 8 px at the top
        // and bottom. The image is then 32 by 32 px.
        row.setPadding(spacing * 2, spacing, spacing * 2, spacing)
        // The image is a square as high as four spacings, with one spacing before the text.
        row.addView(imageView, LinearLayout.LayoutParams(spacing * 4, spacing * 4).apply { marginEnd = spacing })
        // Zero width with weight 1 gives the text all the width the image and its margin leave
        // free.
        row.addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as SponsorHeaderItem
        val context = itemView.context
        textView.text = "${context.getString(R.string.presented_by)} ${item.name}"
        val image = item.image
        if (image == null) {
            imageView.visibility = View.GONE
            // The drawable is cleared as well, so a reused holder does not keep the previous
            // sponsor's image.
            imageView.setImageDrawable(null)
        } else {
            imageView.visibility = View.VISIBLE
            ImageManager.create(context).loadValidImage(image).into(imageView)
        }
    }
}

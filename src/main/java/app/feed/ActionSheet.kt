/*
 * Builds a bottom-sheet dialog whose content view is inflated once in init, and lets callers
 * append action rows, headers, dividers, custom views or a loading indicator to one container,
 * each add method returning the sheet for chaining. Only action rows, added views and the loading
 * indicator count toward actionCount; headers and dividers do not. show refuses to display the
 * sheet while that count is zero and logs a non-fatal error instead. Clicking a row runs the
 * caller's callback and then, by default, dismisses the dialog. setConfirmClickListener reveals
 * the done button and changes the sheet's state each time it is shown.
 */
package app.feed

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.lazyPixelDimen
import res.ColorRes
import res.DimenRes
import res.IdRes
import res.LayoutRes
import utils.ViewUtils

/**
 * Creates and controls a connected BottomSheet, and provides API to create and add one or more
 * selectable actions to it.
 *
 *
 * After creating and adding actions, call [show] to make the sheet visible.
 */
class ActionSheet(context: Context) {
    /**
     * Hides the dialog.
     */
    fun dismiss() {
        dialog.dismiss()
    }

    private val context: Context
    /**
     * Both divider sizes are resolved from dimension resources only on first use, which is when
     * addDivider sizes a divider.
     */
    private val dividerHeight by lazyPixelDimen(context, DimenRes.action_sheet_divider_height)
    private val dividerMargin by lazyPixelDimen(context, DimenRes.action_sheet_divider_margin)
    /**
     * The text and icon defaults both come from the same color resource; per-action colors replace
     * them.
     */
    private val dividerColor: Int
    private val defaultTextColor: Int
    private val defaultIconColor: Int
    private val dialog: BottomSheetDialog
    private val contentView: ViewGroup
    private val doneButton: View

    /**
     * The container that holds the added actions.
     */
    private val actionContainer: ViewGroup
    /**
     * Counts action rows, added views and the loading indicator, but not headers or dividers; show
     * uses it to reject an empty sheet.
     */
    private var actionCount = 0
    /**
     * Non-null only while setProgressVisible(true) has added the indicator and it has not yet been
     * removed.
     */
    private var loadingView: BusyFrameLayout? = null

    init {
        this.context = context
        dividerColor = ViewUtils.color(context, ColorRes.action_sheet_divider)
        defaultTextColor = ViewUtils.color(context, ColorRes.action_sheet_item)
        defaultIconColor = ViewUtils.color(context, ColorRes.action_sheet_item)
        dialog = BottomSheetDialog(context)
        // Inflated without a parent; it becomes the dialog's content only in show, so actions can
        // be added before the dialog exists on screen.
        contentView = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_bottom_sheet, null) as ViewGroup
        actionContainer = contentView.findViewById(IdRes.bottom_sheet_content_view)
        doneButton = contentView.findViewById(IdRes.bottom_sheet_done_button)
    }

    fun addActionFromResource(
        titleResId: Int,
        subtitleResId: Int = 0,
        titleColorResId: Int = 0,
        subtitleColorResId: Int = 0,
        iconResId: Int = 0,
        iconColorResId: Int = 0,
        isVisible: Boolean = false,
        trailingIcon: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (holder: ActionListItemHolder) -> Unit
    ): ActionSheet {
        // A zero title resource skips the action entirely and returns the sheet unchanged, while
        // other zero ids fall back to no subtitle, no icon or the default colors.
        return if (titleResId != 0) addAction(
            context.resources.getString(titleResId),
            if (subtitleResId != 0) context.resources.getString(subtitleResId) else null,
            if (titleColorResId != 0) ViewUtils.resolveColor(context, titleColorResId) else defaultTextColor,
            if (subtitleColorResId != 0) ViewUtils.resolveColor(context, subtitleColorResId) else defaultTextColor,
            if (iconResId != 0) ContextCompat.getDrawable(context, iconResId) else null,
            if (iconColorResId != 0) ViewUtils.resolveColor(context, iconColorResId) else defaultIconColor,
            isVisible,
            trailingIcon,
            dismissOnClick,
            onActionClickListener
        ) else this
    }

    fun addAction(
        title: CharSequence,
        subtitle: CharSequence? = null,
        titleColor: Int = defaultTextColor,
        subtitleColor: Int = defaultTextColor,
        icon: Drawable? = null,
        iconColor: Int = defaultIconColor,
        isVisible: Boolean = false,
        trailingIcon: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (holder: ActionListItemHolder) -> Unit
    ): ActionSheet {
        // Blank titles (empty or only whitespace) add nothing and leave actionCount unchanged, so
        // a sheet whose only actions were blank is still rejected by show.
        if (title.isNotBlank()) {
            val holder = ActionListItemHolder(actionContainer)
            // The callback runs before dismissal, so it can still read the holder's views.
            holder.itemView.setOnClickListener {
                onActionClickListener(holder)
                if (dismissOnClick) {
                    dialog.dismiss()
                }
            }
            holder.titleView.text = title
            holder.titleView.setTextColor(titleColor)
            ViewUtils.setTextOrHide(holder.descriptionView, subtitle)
            // The subtitle color is set even when the subtitle is null.
            holder.descriptionView.setTextColor(subtitleColor)
            if (trailingIcon != null) {
                // The trailing icon sits at the end of the title; setCompoundDrawables uses the
                // drawable's existing bounds, so the caller must set them for it to be drawn at a
                // size.
                holder.titleView.setCompoundDrawables(null, null, trailingIcon, null)
                holder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.action_sheet_trailing_icon_padding)
            }
            ViewUtils.setDrawableOrHide(holder.iconView, icon)
            // The tint is applied even when icon is null.
            holder.iconView.setColorFilter(iconColor)
            // isVisible controls only the selection marker; the row itself is always added.
            holder.selectedIconView.visibility = if (isVisible) View.VISIBLE else View.GONE
            actionContainer.addView(holder.itemView)
            ++actionCount
        }
        return this
    }

    /**
     * Adds a prepared view to the sheet.
     */
    fun addView(view: View): ActionSheet {
        // Counts as an action for show whatever the view is.
        actionContainer.addView(view)
        ++actionCount
        return this
    }

    fun addDivider(colorResId: Int = 0): ActionSheet {
        val divider = View(context)
        // A zero color resource falls back to the divider color resolved in init.
        divider.setBackgroundColor(if (colorResId != 0) ViewUtils.resolveColor(context, colorResId) else dividerColor)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dividerHeight
        )
        // The divider spans the full width minus dividerMargin on each side.
        params.leftMargin = dividerMargin
        params.rightMargin = dividerMargin
        // Dividers do not increment actionCount, so they alone cannot make show display the sheet.
        actionContainer.addView(divider, params)
        return this
    }

    fun addHeaderFromResource(stringResId: Int): ActionSheet {
        val label = actionContainer.context.resources.getString(stringResId)
        return addHeader(label)
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated against the container so its layout params fit, but not attached until addView
        // below; headers do not count as actions.
        val headerView = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_header, actionContainer, false) as TextView
        headerView.text = headerText
        actionContainer.addView(headerView)
        return this
    }

    /**
     * Returns a view laid out for the container but not added; pass it to addView to place it and
     * count it.
     */
    fun inflateLayout(layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionContainer, false)
    }

    fun setProgressVisible(visible: Boolean): ActionSheet {
        // Each branch checks the current state, so repeating a call with the same value does
        // nothing and actionCount stays balanced.
        if (visible && loadingView == null) {
            val loadingView = BusyFrameLayout(context)
            actionContainer.addView(loadingView)
            ++actionCount
            // The local variable shadows the field, so the field is assigned explicitly after the
            // view is added.
            this.loadingView = loadingView
        } else if (!visible && loadingView != null) {
            actionContainer.removeView(loadingView)
            --actionCount
            loadingView = null
        }
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    /**
     * Displays the action sheet with all visible actions.
     */
    fun show() {
        // With nothing counted, this logs and returns without showing; for example, a sheet with
        // only a header and a divider is never displayed.
        if (actionCount < 1) {
            CrashReporter.logNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }
        // The content view is attached here rather than in init, so everything added before this
        // call appears.
        dialog.setContentView(contentView)
        dialog.show()
    }

    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // Sets the sheet behaviour's state each time the dialog appears; this replaces any show
        // listener set earlier on the dialog.
        dialog.setOnShowListener { dialog.getBehavior().setState(3) }
    }

    companion object {
        /**
         * Equivalent to calling the constructor directly.
         */
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}

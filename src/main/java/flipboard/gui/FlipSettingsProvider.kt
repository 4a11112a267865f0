/*
 * Builds a fresh FlipHelper.FlipSettings on each call, filling its color, texts, lock icons,
 * padding and typeface from FlipboardManager's context and resources.
 */
package flipboard.gui

import extensions.ViewUtils
import flipboard.app.flipping.FlipHelper
import flipboard.service.FlipboardManager
import res.R

object FlipSettingsProvider {
    fun createFlipSettings(): FlipHelper.FlipSettings {
        val flipMgr = FlipboardManager.instance
        val settings = FlipHelper.FlipSettings()
        settings.color = ViewUtils.getColorCompat(flipMgr.context, R.color.white_translucent50)
        settings.title = flipMgr.context.getString(R.string.vertical_page_sync)
        settings.subtitle = flipMgr.context.getString(R.string.this_page_and_following_turn_page)
        settings.lockOpenDrawable = flipMgr.getDrawable(R.drawable.flip_lock_open)
        settings.lockClosedDrawable = flipMgr.getDrawable(R.drawable.flip_lock_closed)
        settings.actionText = flipMgr.context.getString(R.string.click_to_sync_turn_page)
        settings.releaseText = flipMgr.context.getString(R.string.dialog_release_to_log_in)
        settings.padding = flipMgr.resources.getDimensionPixelSize(R.dimen.grid_unit_double)
        settings.typeface = flipMgr.mediumTypeface
        // The settings are returned with enabled false, so a caller wanting them active has to set
        // enabled itself.
        settings.enabled = false
        // Orientation is sampled once here; the returned object does not follow later rotations.
        settings.isPortraitPhone = flipMgr.isPortraitPhone()
        return settings
    }
}

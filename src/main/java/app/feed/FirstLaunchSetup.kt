/*
 * Runs the first launch. startFirstLaunch checks the network, shows a progress dialog and marks
 * the user as fresh, and in its background callback applySections merges the prefetched first-run
 * sections with the configured defaults and adds them to the user. saveSectionsAndRefresh then
 * saves the sections and refreshes Cover Stories plus the next two sections. SectionLoadObserver
 * waits for a download to finish, then either opens the tiles page and does the completion
 * bookkeeping or shows a load-failure dialog. The redirecting and firstLaunchDone flags are shared
 * across these steps.
 */
package app.feed

import alerts.AlertBuilder
import android.content.DialogInterface
import android.content.Intent
import dialogs.AlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.util.AccountSignInManager
import observer.Observer
import resources.R
import settings.ExperimentSettings

object FirstLaunchSetup {
    /**
     * When true, a successful load still redirects but skips the activation bookkeeping; it is
     * reset to false after every redirect.
     */
    var redirecting = false
    private var firstLaunchDone = false

    private fun applySections(activity: FlipboardActivity, firstLaunch: ConfigFirstLaunch?, prefetchedFirstRunSections: Set<FirstRunSection>) {
        // Reset on each run, so each new run can do the completion bookkeeping once.
        firstLaunchDone = false
        val sections = prefetchedFirstRunSections.toMutableList()
        val isTablet = FlipboardManager.instance.isTablet
        // Phones prefer the topic-picker list when it is present; tablets always use
        // DefaultSections, and a null config gives no defaults.
        val defaultSectionsToUse = if (!isTablet && firstLaunch?.TopicPickerDefaultSections != null) {
            firstLaunch.TopicPickerDefaultSections
        } else {
            firstLaunch?.DefaultSections ?: emptyList()
        }
        var startIndex = 2
        for (section in defaultSectionsToUse) {
            if (FlipboardManager.instance.hasConfigService(section.remoteid)) {
                // The insertion index is clamped to the list size: with one prefetched section,
                // index 2 becomes 1, and startIndex still grows to 3 for the next match.
                sections.add(if (startIndex > sections.size) sections.size else startIndex, section)
                startIndex++
            } else {
                sections.add(section)
            }
        }
        // Sections whose remoteid has a config service are dropped; the rest are wrapped as
        // Section objects.
        val filtered = sections
            .filter { !FlipboardManager.instance.hasConfigService(it.remoteid) }
            .map { Section(it, it.title) }
        val lastIndex = filtered.size - 1
        for (index in filtered.indices) {
            val section = filtered[index]
            // Position -1 is used here, and the flag is true only for the last added section.
            FlipboardManager.instance.user.addSectionAtPosition(section, -1, true, index == lastIndex, "firstlaunch", null, null)
        }
        // The user's whole section list is passed on, not just the sections added here.
        saveSectionsAndRefresh(activity, FlipboardManager.instance.user.sections)
    }

    private fun saveSectionsAndRefresh(activity: FlipboardActivity, sections: List<Section>) {
        sections.forEach { it.forceRefresh = true }
        FlipboardManager.instance.user.saveSections()
        val sectionsToFetch = ArrayList<Section>(3)
        sectionsToFetch.add(FlipboardManager.instance.user.getSectionById(Section.COVER_STORIES_REMOTE_ID))
        // Cover Stories comes first in the user's sections, so the two after it are added.
        sectionsToFetch.addAll(sections.slice(1 until minOf(3, sections.size)))
        FeedUpdater.refreshSections(sectionsToFetch, true, false, -1, sections, emptyMap(), SectionLoadObserver(activity))
    }

    /**
     * One instance observes every refreshed section. The first section that finishes downloading
     * decides the outcome: if it has items, the app redirects; if it is empty, the failure dialog
     * is shown and later sections only update loaded. After a success, loaded is true and later
     * finishes do nothing.
     */
    private class SectionLoadObserver(private val activity: FlipboardActivity) : Observer<Section, Section.SectionMessage, Any?> {
        private var exception: Exception? = null
        private var loaded = false
        private var dialogShown = false

        override fun update(observable: Section, msg: Section.SectionMessage, arg: Any?) {
            when (msg) {
                // Only the first exception is kept.
                Section.SectionMessage.EXCEPTION -> if (exception == null) exception = arg as Exception
                Section.SectionMessage.IN_PROGRESS -> {
                    val downloading = arg as Boolean
                    if (!downloading) {
                        // Each section stops being observed once its download ends, whatever the
                        // result.
                        observable.removeObserver(this)
                        if (!loaded) {
                            loaded = observable.hasItems()
                            if (dialogShown) return
                            if (loaded) {
                                FlipboardManager.instance.runOnUiThread {
                                    FlipboardManager.instance.markFirstLaunchDone()
                                    val intent = TabletTocActivity.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE)
                                    // NEW_TASK with CLEAR_TASK replaces the whole task stack with
                                    // the tiles page.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    activity.finish()
                                    activity.startActivity(intent)
                                    // Activation is tracked and first-run state is cleared only
                                    // once per run, and never while redirecting.
                                    if (!redirecting && !firstLaunchDone) {
                                        firstLaunchDone = true
                                        AccountSignInManager.trackActivation("firstlaunch")
                                        FlipboardManager.instance.markFirstLaunchDone()
                                        FlipboardManager.instance.firstRunSections.clear()
                                        globalSharedPrefs.edit().remove("key_playstore_flipit_redirect").apply()
                                    }
                                    redirecting = false
                                }
                            } else {
                                // Set before posting, so a later empty section cannot queue a
                                // second dialog.
                                dialogShown = true
                                FlipboardManager.instance.runOnUiThread {
                                    val dialogBuilder = AlertBuilder(activity).apply {
                                        setTitleFromResource(R.string.unable_to_connect)
                                        setMessageRes(R.string.first_launch_load_failed)
                                        setPositiveButton(R.string.ok, null)
                                        // The neutral button opens the help FAQs; OK just closes
                                        // the dialog.
                                        setNeutralButtonRes(R.string.help, DialogInterface.OnClickListener { _, _ ->
                                            HelpshiftHelper.showFaqs(activity)
                                        })
                                    }
                                    activity.showAlert(dialogBuilder)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    @JvmStatic
    fun startFirstLaunch(activity: FlipboardActivity) {
        // When offline, only the error dialog is shown and no sections are changed.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            AlertDialogBuilder().apply {
                setTitleRes(R.string.unable_to_connect)
                setMessage(activity.getString(R.string.no_network_first_launch_status_title))
                setNegativeButtonRes(R.string.ok)
            }.show(activity.supportFragmentManager, "error")
        } else {
            activity.createProgressDialog().setMessage(R.string.first_launch_loading).show()
            // fresh_user is written before any section work begins.
            globalSharedPrefs.edit().putBoolean("fresh_user", true).apply()
            FlipboardManager.instance.subscribeInBackground {
                // The config and the prefetched sections are read when the callback runs, not when
                // startFirstLaunch is called.
                applySections(activity, ExperimentSettings.getFirstLaunchConfig(), FlipboardManager.instance.firstRunSections)
            }
        }
    }
}

/*
 * Opens a section screen, or the service login screen when the section's id is a configured
 * service the user isn't logged into. The companion factories resolve a Section from drawer items,
 * search results, TOC entries, links or ids, then wrap it. Most of them look the section up on the
 * current user first and add a new one if it is missing, while fromValidLink always creates a
 * fresh one. When an ad is given, applyAdMetrics stamps the ad's id, type, parent and metrics onto
 * the section before it is wrapped. Every start and createIntent call goes through buildIntent, so
 * the login check runs each time.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Wraps one resolved section; instances come only from the companion factories, because the
 * constructor is private.
 */
class SectionNavigator private constructor(private val section: Section) {

    /**
     * Chooses between the login intent and the section intent from the section's remote id;
     * onIntent runs only on the section intent, so caller extras never reach the login screen.
     */
    private fun buildIntent(
        context: android.content.Context,
        navFrom: String,
        feedType: String?,
        title: String?,
        promoted: Boolean,
        filter: UsageEvent.Filter?,
        onIntent: ((Intent) -> Unit)?
    ): Intent {
        val sectionId = section.getTocRemoteId()

        val intent = if (FlipboardManager.instance.hasConfigService(sectionId) &&
            !FlipboardManager.instance.currentUser.isLoggedIn(sectionId)
        ) {
            // The login screen gets the section id as the service to log into and navFrom as the
            // place login was opened from.
            Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
            }
        } else {
            SectionActivity.createIntent(context, sectionId, navFrom, feedType, title, promoted, filter).apply {
                // Only an activity not launched by Flipboard gets the explicit false flag; other
                // contexts leave the extra absent.
                if (context is FlipboardActivity && !context.isLaunchedByFlipboard) {
                    putExtra("launched_by_flipboard_activity", false)
                }
            }.also { onIntent?.invoke(it) }
        }

        return intent
    }

    /**
     * Returns the same intent that startActivity would launch, without starting it.
     */
    fun createIntent(
        context: android.content.Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
        onIntent: ((Intent) -> Unit)? = null
    ): Intent {
        return buildIntent(context, navFrom, feedType, title, promoted, filter, onIntent)
    }

    fun startActivity(
        context: android.content.Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
        onIntent: ((Intent) -> Unit)? = null
    ) {
        context.startActivity(buildIntent(context, navFrom, feedType, title, promoted, filter, onIntent))
    }

    /**
     * Passes only the origin; feed type, title, filter and the other options keep their defaults.
     */
    fun openSection(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    fun openSectionWithIds(context: Context, navFrom: String, feedType: String?, title: String?) {
        startActivity(context, navFrom, feedType, title)
    }

    /**
     * Opens the section; the originating topic and suggestion go in as the nav-from section and
     * item ids, and decorator runs on the section intent after its extras are set.
     */
    fun open(
        context: Context,
        navFrom: String?,
        navFromTopic: String? = null,
        navFromSuggestion: String? = null,
        decorator: (Intent.() -> Unit)? = null
    ) {
        // A missing origin is recorded as "unknown", the section screen's own default.
        startActivity(context, navFrom ?: "unknown", navFromTopic, navFromSuggestion, onIntent = decorator)
    }

    companion object {
        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            val user = FlipboardManager.instance.currentUser
            var section = user.findSection(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): SectionNavigator {
            return fromFeedLinkWithAd(sectionLink)
        }

        @JvmStatic
        fun fromFeedLinkWithAd(sectionLink: FeedSectionLink, ad: Ad? = null, section: Section? = null): SectionNavigator {
            // Throws if the feed link can't be converted to a valid link, because the result is
            // asserted non-null.
            val validLink = sectionLink.toValidSectionLink()!!
            return fromValidLink(validLink, ad, section)
        }

        /**
         * Same find-or-add rule as fromContentDrawerItem, keyed by the search result's remote id.
         */
        fun fromSearchResult(searchResultItem: SearchResultItem): SectionNavigator {
            val user = FlipboardManager.instance.currentUser
            var section = user.findSection(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /**
         * Same rule again, with the TOC entry's remote id used as it is rather than converted to a
         * string.
         */
        fun fromToc(tocSection: TocSection): SectionNavigator {
            val user = FlipboardManager.instance.currentUser
            var section = user.findSection(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        fun fromValidLink(sectionLink: ValidSectionLink, ad: Ad? = null, section: Section? = null): SectionNavigator {
            // Always creates a new section from the link; it is never looked up on or added to the
            // user, unlike fromSection and the lookup factories.
            val newSection = Section.FACTORY.create(sectionLink)
            applyAdMetrics(newSection, ad, section)
            return SectionNavigator(newSection)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionNavigator {
            val user = FlipboardManager.instance.currentUser
            // The section is added to the user only when none with its remote id exists, so it
            // isn't stored twice.
            if (user.findSection(section.getTocRemoteId()) == null) {
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        @JvmStatic
        fun fromSectionId(
            sectionId: String,
            feedType: String? = null,
            title: String? = null,
            service: String? = "flipboard",
            imageUrl: String? = null,
            ad: Ad? = null,
            section: Section? = null,
            extras: Map<String, Any>? = null
        ): SectionNavigator {
            // Finding or creating is left to the user object; service defaults to "flipboard" when
            // callers omit it.
            val navSection = FlipboardManager.instance.currentUser
                .findOrCreateSection(sectionId, feedType, title, service, imageUrl, false)
            applyAdMetrics(navSection, ad, section)
            // Replaces the section's extras outright, so a call without extras sets them to null.
            navSection.extras = extras
            return SectionNavigator(navSection)
        }

        @JvmStatic
        fun fromSectionIdOnly(sectionId: String): SectionNavigator {
            // Only the id is given; every other field takes fromSectionId's defaults, including
            // the "flipboard" service.
            return fromSectionId(sectionId = sectionId)
        }

        @JvmStatic
        fun fromSectionIdAndTitle(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionNavigator {
            return fromSectionId(sectionId, feedType, title, service, imageUrl)
        }

        @JvmStatic
        fun fromSectionIdWithAd(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, ad: Ad?, section: Section?): SectionNavigator {
            return fromSectionId(sectionId, feedType, title, service, imageUrl, ad, section)
        }

        fun fromSectionIdWithExtras(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, ad: Ad?, section: Section?, extras: Map<String, Any>?): SectionNavigator {
            return fromSectionId(sectionId, feedType, title, service, imageUrl, ad, section, extras)
        }

        /**
         * Does nothing without an ad. With one, it copies the ad's id, type and metrics onto the
         * section; for example, ad_id "42" gives sequence 42.
         */
        private fun applyAdMetrics(section: Section, ad: Ad?, parent: Section?) {
            if (ad != null) {
                // A missing or non-numeric ad id leaves the sequence at 0 (unset).
                section.sequence = ad.ad_id?.toIntOrNull() ?: 0
                section.tabLabel = UsageEvents.resolveAdType(ad)
                if (parent != null) {
                    // The parent's remote id goes into secondaryTitle only when a parent section
                    // was passed.
                    section.secondaryTitle = parent.getTocRemoteId()
                }
                section.setAdMetrics(ad.metricValues)
            }
        }

    }
}

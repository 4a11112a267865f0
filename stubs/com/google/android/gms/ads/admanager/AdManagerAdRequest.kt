// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// an Ad Manager ad request and its targeting.
package com.google.android.gms.ads.admanager

import android.location.Location

/**
 * A builder gathers targeting values per key, a publisher id, a location and a content URL; build
 * copies the targeting map, so later builder calls leave built requests unchanged.
 */
class AdManagerAdRequest private constructor(
    val customTargeting: Map<String, List<String>>,
    val publisherProvidedId: String?,
    val location: Location?,
    val contentUrl: String?
) {
    class Builder {
        private val customTargeting = LinkedHashMap<String, List<String>>()
        private var publisherProvidedId: String? = null
        private var location: Location? = null
        private var contentUrl: String? = null

        fun addCustomTargeting(key: String, value: String): Builder {
            customTargeting[key] = listOf(value)
            return this
        }

        fun addCustomTargeting(key: String, values: List<String>): Builder {
            customTargeting[key] = ArrayList(values)
            return this
        }

        fun setPublisherProvidedId(publisherProvidedId: String): Builder {
            this.publisherProvidedId = publisherProvidedId
            return this
        }

        fun setLocation(location: Location?): Builder {
            this.location = location
            return this
        }

        fun setContentUrl(contentUrl: String): Builder {
            this.contentUrl = contentUrl
            return this
        }

        fun build(): AdManagerAdRequest = AdManagerAdRequest(LinkedHashMap(customTargeting), publisherProvidedId, location, contentUrl)
    }
}

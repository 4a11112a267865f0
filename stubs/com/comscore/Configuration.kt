// Stand-in for the comScore analytics SDK, which no registry here serves:
// the SDK's configuration: the registered publisher clients, found again by their id.
package com.comscore

class Configuration internal constructor() {
    private val publisherConfigurations = ArrayList<PublisherConfiguration>()

    fun addClient(configuration: PublisherConfiguration) {
        publisherConfigurations.add(configuration)
    }

    fun getPublisherConfiguration(publisherId: String): PublisherConfiguration? =
        publisherConfigurations.firstOrNull { it.publisherId == publisherId }

    /** Validation mode checks calls sent to the service; nothing is sent. */
    fun enableImplementationValidationMode() {}
}

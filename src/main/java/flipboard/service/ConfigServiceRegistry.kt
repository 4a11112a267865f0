/*
 * Holds the service definitions from the remote services.json, indexed by id and by each content
 * domain URL. On first access the object parses any response bytes the request already holds. It
 * parses again on each emission of the request's observable, replacing both maps together. Until a
 * parse succeeds, both getters return empty maps.
 */
package flipboard.service

import flipboard.json.JsonConverter
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

/**
 * Registry that encapsulates services.json.
 */
object ConfigServiceRegistry {

    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByContentDomain: Map<String, ConfigService>? = null

    @JvmStatic
    val contentDomains: Map<String, ConfigService>
        get() = servicesByContentDomain ?: emptyMap()

    @JvmStatic
    val services: Map<String, ConfigService>
        get() = servicesById ?: emptyMap()

    init {
        val servicesJsonRequest = FlipboardManager.instance.getRemoteRequest("services.json")
        loadServices(servicesJsonRequest)

        servicesJsonRequest.observable.doOnNext {
            loadServices(it)
        }.subscribe()
    }

    private fun loadServices(request: RemoteRequest) {
        // A null body or a null parse result returns early and keeps the previous maps.
        val responseBytes = request.responseBytes ?: return
        val configServices = JsonConverter.fromJson(responseBytes, ConfigServices::class.java) ?: return
        val newServicesById = mutableMapOf<String, ConfigService>()
        val newServicesByContentDomain = mutableMapOf<String, ConfigService>()
        configServices.services.forEach { service ->
            if (service.id != "googleplus" && service.id != "facebook") {
                service.fromServer = true
                newServicesById[service.id] = service
                // A service without domain URLs is still indexed by id, because this only skips
                // its domain entries. When two services list the same domain, the later one wins.
                val domains = service.contentDomainURLs ?: return@forEach
                domains.forEach {
                    newServicesByContentDomain[it] = service
                }
            }
        }
        servicesById = newServicesById
        servicesByContentDomain = newServicesByContentDomain
    }
}

/*
 * Fetches edu items on each loadEdus call and records each one by id; a repeated id overwrites the
 * earlier item but keeps its original insertion position.
 */
package app.feed

import extensions.applySchedulers
import flipboard.model.EduItem
import flipboard.service.FlipboardManager
import observers.EmptyObserver

object EduRepository {
    private val edusById = LinkedHashMap<String, EduItem>()

    fun loadEdus() {
        FlipboardManager.instance.flapClient.client.edus.applySchedulers()
            .doOnNext { response ->
                response.results.forEach { edu ->
                    edusById[edu.id] = edu
                }
            }
            .subscribe(EmptyObserver())
    }
}

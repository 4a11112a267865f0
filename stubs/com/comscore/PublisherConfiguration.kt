// Stand-in for the comScore analytics SDK, which no registry here serves:
// a publisher client and its persistent labels. Labels are kept here and sent nowhere.
package com.comscore

class PublisherConfiguration private constructor(val publisherId: String?) {
    private val persistentLabels = LinkedHashMap<String, String>()

    fun setPersistentLabel(name: String, value: String) {
        persistentLabels[name] = value
    }

    class Builder {
        private var publisherId: String? = null

        fun publisherId(publisherId: String): Builder {
            this.publisherId = publisherId
            return this
        }

        fun build(): PublisherConfiguration = PublisherConfiguration(publisherId)
    }
}

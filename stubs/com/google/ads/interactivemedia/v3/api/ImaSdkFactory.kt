// Stand-in for the Google IMA SDK (interactive media ads), which no registry here serves:
// the factory of the SDK's objects; only the settings are made here.
package com.google.ads.interactivemedia.v3.api

class ImaSdkFactory private constructor() {
    fun createImaSdkSettings(): ImaSdkSettings = Settings()

    private class Settings : ImaSdkSettings {
        override var language: String = "en"
    }

    companion object {
        private val instance = ImaSdkFactory()

        @JvmStatic
        fun getInstance(): ImaSdkFactory = instance
    }
}

// Stand-in for the Google IMA SDK (interactive media ads), which no registry here serves:
// the SDK settings given to an ads loader.
package com.google.ads.interactivemedia.v3.api

interface ImaSdkSettings {
    var language: String
}

// Stand-in for the Google IMA SDK (interactive media ads), which no registry here serves:
// the error of a failed ad request or playback.
package com.google.ads.interactivemedia.v3.api

class AdError(val errorCode: Int, message: String) : Exception(message)

// Stand-in for the InMobi SDK, which no registry here serves:
// the exception of a call made before the SDK started.
package com.inmobi.ads.exceptions

class SdkNotInitializedException(message: String) : Exception(message)

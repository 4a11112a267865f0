// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// an ad of the network.
package com.facebook.ads

interface Ad {
    val placementId: String
}

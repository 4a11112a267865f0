// Stand-in for the Adjust attribution SDK, which no registry here serves:
// where an install came from (tracker, campaign, ad group).
package com.adjust.sdk

class AdjustAttribution(
    val trackerToken: String?,
    val trackerName: String?,
    val network: String?,
    val campaign: String?,
    val adgroup: String?,
    val creative: String?
)

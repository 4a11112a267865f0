// Stand-in for the Adjust attribution SDK, which no registry here serves:
// an event to track, named by its token.
package com.adjust.sdk

class AdjustEvent(val eventToken: String)

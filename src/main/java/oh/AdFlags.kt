/*
 * Holds ad playback switches; every one defaults true except autoPlay.
 */
package oh

class AdFlags(val allowSkip: Boolean = true, val allowMute: Boolean = true, val allowFullscreen: Boolean = true, val autoPlay: Boolean = false)

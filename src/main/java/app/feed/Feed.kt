package app.feed

import flipboard.util.Logger

/**
 * Log of the feed's item actions (promoting a cover, removing from a magazine).
 */
object Feed {
    val log: Logger = Logger.create("feed")
}

package adconfig

/** The playback choices given with each ad query. */
typealias AdQueryConfig = oh.AdFlags

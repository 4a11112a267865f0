/*
 * Declares the shared logger tagged for follow discovery topics.
 */
package app.community

import flipboard.util.Logger

val followDiscoveryTopic = Logger.create("follow_discovery_topic")

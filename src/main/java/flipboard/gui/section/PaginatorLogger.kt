/*
 * Holds the shared "paginator" logger, reachable from Java through PaginatorLogger.
 */
@file:JvmName("PaginatorLogger")

package flipboard.gui.section

import flipboard.util.Logger

val log: Logger = Logger.create("paginator")

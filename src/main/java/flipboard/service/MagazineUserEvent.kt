/*
 * Service event carrying a user and a magazine remote id, read from Java through getRemoteId.
 */
package flipboard.service

class MagazineUserEvent(user: User2, @get:JvmName("getRemoteId") val magazineRemoteId: String) : ServiceEvent(user)

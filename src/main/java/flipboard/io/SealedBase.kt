/*
 * Sealed root type of the NetworkOnline and NetworkOffline events that NetworkManager posts.
 */
package flipboard.io

sealed class SealedBase

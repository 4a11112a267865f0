/*
 * Lets viewstate code name state.ActiveStateSink without importing state.
 */
package viewstate

typealias ActiveStateSink = state.ActiveStateSink

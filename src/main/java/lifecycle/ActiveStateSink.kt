/*
 * Lets lifecycle code use state.ActiveStateSink by this name.
 */
package lifecycle

typealias ActiveStateSink = state.ActiveStateSink

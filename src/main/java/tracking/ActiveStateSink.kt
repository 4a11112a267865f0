/*
 * Lets code in package tracking name state.ActiveStateSink as ActiveStateSink.
 */
package tracking

typealias ActiveStateSink = state.ActiveStateSink

/*
 * Lets this package use five util helpers under their own names, with nothing wrapped.
 */
package extensions

typealias ColorFilterUtil = util.ColorFilterUtil

typealias FileUtil = util.FileUtil

typealias IntentUtil = util.IntentUtil

typealias StringFormatter = util.StringFormatter

typealias ViewUtils = util.ViewUtils

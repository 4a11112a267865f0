/*
 * Lets this package use util's AndroidUtil, IntentUtil and StringFormatter by name.
 */
package helpers

typealias AndroidUtil = util.AndroidUtil

typealias IntentUtil = util.IntentUtil

typealias StringFormatter = util.StringFormatter

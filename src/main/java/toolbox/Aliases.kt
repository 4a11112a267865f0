/*
 * Names four types from util, observers and common inside package toolbox.
 */
package toolbox

typealias AndroidUtil = util.AndroidUtil

typealias ColorFilterUtil = util.ColorFilterUtil

typealias EmptyObserver<T> = observers.EmptyObserver<T>

typealias Optional<T> = common.Optional<T>

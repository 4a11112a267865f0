/*
 * Names json.TypeDescriptor in package types, keeping its type parameter T.
 */
package types

typealias TypeDescriptor<T> = json.TypeDescriptor<T>

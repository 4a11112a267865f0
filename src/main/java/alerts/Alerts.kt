/*
 * Gives two names to the same dialog builder from the dialogs package.
 */
package alerts

typealias AlertBuilder = dialogs.AlertDialogBuilder

typealias AlertDialogBuilder = dialogs.AlertDialogBuilder

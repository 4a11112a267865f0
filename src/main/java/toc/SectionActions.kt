/*
 * Lets code in package toc name app.toc.SectionActions as SectionActions.
 */
package toc

typealias SectionActions = app.toc.SectionActions

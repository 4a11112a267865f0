/*
 * Makes experiments.ExperimentSettings usable as settings.ExperimentSettings, and both names refer
 * to one type.
 */
package settings

typealias ExperimentSettings = experiments.ExperimentSettings

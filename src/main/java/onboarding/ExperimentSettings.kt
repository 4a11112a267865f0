/*
 * Lets onboarding code name the experiments package's settings type directly.
 */
package onboarding

typealias ExperimentSettings = experiments.ExperimentSettings

/*
 * Turns experiment assignments into one comma-joined list of experimentId_groupId tokens, and sets
 * local flags for client-side tests. saveServerExperiments stores a server map as JSON and parses
 * it. loadExperiments parses the stored server and flea JSON back from SharedPreferences. Parsing
 * splits entries: client tests go through per-experiment apply functions, which write
 * ExperimentFlags and return whether the token is recorded, while other entries are listed as they
 * are. getAllExperiments merges the client preference, the parsed lists, the recorded client tests
 * and Firebase Remote Config values into one string.
 */
package app.experiments

import android.content.SharedPreferences
import android.os.Build
import app.feed.CrashReporter
import json.TypeDescriptor
import app.support.LocaleOverride
import app.util.getBoolean
import app.util.getMap
import app.util.getString
import app.util.getStringPref
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.json.JsonConverter
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs

object ExperimentManager {

    /**
     * Each supplies the .type that loadExperiments passes to JsonConverter.fromJson for its stored
     * source.
     */
    private class ServerExperimentsType : TypeDescriptor<Map<String, Any>>()
    private class FleaExperimentsType : TypeDescriptor<Map<String, Any>>()

    /**
     * Comma-joined tokens from the last server parse that were not client tests, or null when
     * there were none.
     */
    private var clientExperiments: String? = null
    /**
     * Same format, built from the flea map; it is read only through getFleaExperiments.
     */
    private var fleaExperiments: String? = null
    /**
     * Tokens of client tests whose apply function returned true; an empty builder is filtered out
     * in getAllExperiments.
     */
    private var clientTestGroups = StringBuilder()

    /**
     * Rebuilds clientExperiments and clientTestGroups from one server map and skips entries with a
     * missing or blank group. Example: {"678": {client_test: true, group: "1"}, "12": {group:
     * "3"}} gives clientExperiments "12_3" and, when applyExperiment678 accepts group 1,
     * clientTestGroups "678_1". Synchronized so a load and a save do not interleave writes to the
     * shared fields.
     */
    @Synchronized
    private fun parseServerExperiments(experimentsFromServer: Map<String, Any>) {
        val experiments = StringBuilder()
        // Reset before the loop so tokens accepted by an earlier parse are not kept.
        clientTestGroups = StringBuilder()
        for (experimentId in experimentsFromServer.keys) {
            val experiment = experimentsFromServer.getMap(experimentId)
            val isClientTest = experiment.getBoolean("client_test", false)
            val groupId = experiment.getString("group", null)
            if (groupId.isNullOrBlank()) {
                continue
            }
            if (isClientTest) {
                // Client tests are applied locally and only recorded when the group was accepted
                val success = when (experimentId) {
                    "678" -> applyExperiment678(groupId)
                    "682" -> applyExperiment682(groupId)
                    "692" -> applyExperiment692(groupId)
                    "699" -> applyExperiment699(groupId)
                    "704" -> applyExperiment704(groupId)
                    "707" -> applyExperiment707(groupId)
                    "709" -> applyExperiment709(groupId)
                    else -> false
                }
                // An id with no branch above yields false, so that client test lands in neither
                // list.
                if (success) {
                    // Commas go only between tokens, giving for example "678_1,682_4".
                    if (clientTestGroups.isNotEmpty()) {
                        clientTestGroups.append(',')
                    }
                    clientTestGroups.append(experimentId)
                    clientTestGroups.append('_')
                    clientTestGroups.append(groupId)
                }
            } else {
                if (experiments.isNotEmpty()) {
                    experiments.append(",")
                }
                experiments.append(experimentId)
                experiments.append("_")
                experiments.append(groupId)
            }
        }
        // An empty result is stored as null rather than as an empty string.
        clientExperiments = if (experiments.isNotEmpty()) experiments.toString() else null
    }

    /**
     * Same token format as parseServerExperiments, but client tests are skipped with no apply call
     * and no flag change. The result replaces fleaExperiments and is null when no entry qualified.
     */
    @Synchronized
    private fun parseFleaExperiments(experimentsFromFlea: Map<String, Any>) {
        val serverExperiments = StringBuilder()
        for (experimentId in experimentsFromFlea.keys) {
            val experiment = experimentsFromFlea.getMap(experimentId)
            val isClientTest = experiment.getBoolean("client_test", false)
            if (isClientTest) {
                continue
            }
            val groupId = experiment.getString("group", null)
            if (groupId.isNullOrBlank()) {
                continue
            }
            if (serverExperiments.isNotEmpty()) {
                serverExperiments.append(",")
            }
            serverExperiments.append(experimentId)
            serverExperiments.append("_")
            serverExperiments.append(groupId)
        }
        fleaExperiments = if (serverExperiments.isNotEmpty()) serverExperiments.toString() else null
    }

    /**
     * Adds or replaces one token in the experiments_from_client preference, and throws
     * IllegalArgumentException when either argument is blank. Example: stored "5_1,7_2" with ("7",
     * "3") parses to {5=1, 7=2}, replaces the group for 7 and writes "5_1,7_3". A new id is
     * appended at the end because the map keeps insertion order. A repeated id in the stored
     * string keeps its last group.
     */
    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        }
        val prefsKey = "experiments_from_client"
        val value = getStringPref(getGlobalSharedPrefs(), prefsKey)

        val newValue = if (value.isNullOrBlank()) {
            "${experimentId}_$groupId"
        } else {
            val experiments = value.split(',')
                    .map { it.split('_') }
                    .associateBy({ it[0] }, { it[1] })
                    .toMutableMap()
            if (experiments[experimentId] != groupId) {
                experiments[experimentId] = groupId
            }
            experiments.entries.joinToString(separator = ",") { "${it.key}_${it.value}" }
        }

        val editor = FlipboardManager.instance.prefs.edit()
        editor.putString(prefsKey, newValue)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getAllExperiments sees the new value.
        editor.apply()
    }

    /**
     * Stores the raw map as JSON under experiments_from_server so loadExperiments can restore it,
     * then parses it to update the lists and flags. A null map is ignored and leaves the earlier
     * state untouched.
     */
    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        if (experiments != null) {
            val editor = FlipboardManager.instance.prefs.edit()
            val json = JsonConverter.toJson(experiments)
            editor.putString("experiments_from_server", json)
            editor.apply()
            parseServerExperiments(experiments)
        }
    }

    /**
     * Joins the parts in a fixed order: client preference, server list, flea list (logged-in users
     * only), accepted client tests, then each Remote Config value whose key starts with
     * flab_experiment_. Null or blank parts are dropped, so no doubled commas appear, and with
     * nothing set the result is the empty string.
     */
    @JvmStatic
    fun getAllExperiments(): String {
        val experimentFromClient = FlipboardManager.instance.prefs.getString("experiments_from_client", null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val firebaseExperiments = remoteConfig.getKeysByPrefix("flab_experiment_")
                .map { remoteConfig.getString(it) }

        val separator = ","
        return listOf(experimentFromClient, clientExperiments, getFleaExperiments(), clientTestGroups.toString())
                .plus(firebaseExperiments)
                .filter { !it.isNullOrBlank() }
                .joinToString(separator)
    }

    @JvmStatic
    fun getExperimentList(): List<String> {
        // An empty combined string splits into a list holding one empty string, not an empty list.
        return getAllExperiments().split(",")
    }

    /**
     * Restores the lists and client-test flags from JSON saved earlier. A missing key skips that
     * source. JSON that converts to null is logged to CrashReporter as non-fatal with the raw text
     * attached, and the earlier state for that source stays.
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        val experimentsJson = sharedPrefs.getString("experiments_from_server", null)
        if (experimentsJson != null) {
            val experiments = JsonConverter.fromJson<Map<String, Any>>(experimentsJson, ServerExperimentsType().type)
            if (experiments != null) {
                parseServerExperiments(experiments)
            } else {
                CrashReporter.logNonFatal(RuntimeException("Experiments was null, but json was not"), experimentsJson)
            }
        }

        val experimentsFromFleaJson = sharedPrefs.getString("experiments_from_flea", null)
        if (experimentsFromFleaJson != null) {
            val experimentsFromFlea = JsonConverter.fromJson<Map<String, Any>>(experimentsFromFleaJson, FleaExperimentsType().type)
            if (experimentsFromFlea != null) {
                parseFleaExperiments(experimentsFromFlea)
            } else {
                CrashReporter.logNonFatal(RuntimeException("Experiments from flea was null, but json was not"), experimentsFromFleaJson)
            }
        }
    }

    /**
     * Hides the flea tokens unless the current user is logged in; this is checked on each call, so
     * a login change takes effect without reparsing.
     */
    private fun getFleaExperiments(): String? {
        val experiments = fleaExperiments
        return if (experiments == null || !FlipboardManager.instance.currentUser.isLoggedIn) null else experiments
    }

    /**
     * In every apply function, isExperimentOn goes to ExperimentFlags and isToBeEnabled is
     * returned to decide whether the token is recorded. Here only group 1 turns the flag on and is
     * recorded; isBoxer or excluded users and all other groups clear the flag and record nothing.
     */
    private fun applyExperiment678(groupId: String): Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean

        if (FlipboardManager.instance.isBoxer || FlipboardManager.instance.isExcludedFromExperiments) {
            isExperimentOn = false
            isToBeEnabled = false
        } else if (groupId == "1") {
            isExperimentOn = true
            isToBeEnabled = true
        } else {
            isExperimentOn = false
            isToBeEnabled = false
        }

        ExperimentFlags.experiment678Enabled = isExperimentOn
        return isToBeEnabled
    }

    /**
     * Groups 1 and 2 are recorded with the flag off and group 4 is recorded with it on. Any other
     * group, including 3, clears the flag and records nothing, and no isBoxer or exclusion check
     * is made.
     */
    private fun applyExperiment682(groupId: String) : Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean

        when (groupId) {
            "1", "2" -> {
                isExperimentOn = false
                isToBeEnabled = true
            }
            "4" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            else -> {
                isExperimentOn = false
                isToBeEnabled = false
            }
        }

        ExperimentFlags.experiment682Enabled = isExperimentOn
        return isToBeEnabled
    }

    /**
     * The flag ends up on in most cases: isBoxer devices below API level 26 and unknown groups get
     * it on but are not recorded, and groups 1 and 2 are recorded with it on. Only group 3 is
     * recorded with it off.
     */
    private fun applyExperiment699(groupId: String): Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean

        if (FlipboardManager.instance.isBoxer && Build.VERSION.SDK_INT < 26) {
            isExperimentOn = true
            isToBeEnabled = false
        } else when (groupId) {
            "1", "2" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            "3" -> {
                isExperimentOn = false
                isToBeEnabled = true
            }
            else -> {
                isExperimentOn = true
                isToBeEnabled = false
            }
        }

        ExperimentFlags.experiment699Enabled = isExperimentOn
        return isToBeEnabled
    }

    /**
     * Groups 3, 4 and 5 are recorded and on, and each sets only its own group flag; groups 1 and 2
     * are recorded with all three flags false. isBoxer users, excluded users, an unsupported
     * LocaleOverride and unknown groups record nothing.
     */
    private fun applyExperiment704(groupId: String): Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean

        if (FlipboardManager.instance.isBoxer || FlipboardManager.instance.isExcludedFromExperiments || !LocaleOverride.isSupported()) {
            isExperimentOn = false
            isToBeEnabled = false
        } else when (groupId) {
            "1", "2" -> {
                isExperimentOn = false
                isToBeEnabled = true
            }
            "3" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            "4" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            "5" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            // Default is off
            else -> {
                isExperimentOn = false
                isToBeEnabled = false
            }
        }

        // Each flag needs both the matching id and isExperimentOn, so the excluded path clears all
        // three even for group 3, 4 or 5.
        ExperimentFlags.experiment704Group4 = (groupId == "4") && isExperimentOn
        ExperimentFlags.experiment704Group3 = (groupId == "3") && isExperimentOn
        ExperimentFlags.experiment704Group5 = (groupId == "5") && isExperimentOn
        return isToBeEnabled
    }

    /**
     * Same gating as applyExperiment704 with a single flag: only group 3 turns it on, groups 1 and
     * 2 are recorded with it off, and anything else is neither on nor recorded.
     */
    private fun applyExperiment707(groupId: String): Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean

        if (FlipboardManager.instance.isBoxer || FlipboardManager.instance.isExcludedFromExperiments || !LocaleOverride.isSupported()) {
            isExperimentOn = false
            isToBeEnabled = false
        } else when (groupId) {
            "1", "2" -> {
                isExperimentOn = false
                isToBeEnabled = true
            }
            "3" -> {
                isExperimentOn = true
                isToBeEnabled = true
            }
            // Default is off
            else -> {
                isExperimentOn = false
                isToBeEnabled = false
            }
        }

        ExperimentFlags.experiment707Enabled = isExperimentOn
        return isToBeEnabled
    }

    /**
     * Sets two nullable values instead of a boolean: groups 3, 4 and 5 set the pairs (1, 4), (1,
     * 6) and (2, 5), and groups 1 and 2 are recorded with both null. isBoxer users, excluded users
     * and unknown groups clear both and record nothing.
     */
    private fun applyExperiment709(groupId: String): Boolean {
        val isToBeEnabled: Boolean
        if (FlipboardManager.instance.isBoxer || FlipboardManager.instance.isExcludedFromExperiments) {
            ExperimentFlags.experiment709FirstValue = null
            ExperimentFlags.experiment709SecondValue = null
            return false
        }
        when (groupId) {
            "1", "2" -> {
                ExperimentFlags.experiment709FirstValue = null
                ExperimentFlags.experiment709SecondValue = null
                isToBeEnabled = true
                return isToBeEnabled
            }
            "3" -> {
                ExperimentFlags.experiment709FirstValue = 1
                ExperimentFlags.experiment709SecondValue = 4
                isToBeEnabled = true
            }
            "4" -> {
                ExperimentFlags.experiment709FirstValue = 1
                ExperimentFlags.experiment709SecondValue = 6
                isToBeEnabled = true
            }
            "5" -> {
                ExperimentFlags.experiment709FirstValue = 2
                ExperimentFlags.experiment709SecondValue = 5
                isToBeEnabled = true
            }
            // Default is off
            else -> {
                ExperimentFlags.experiment709FirstValue = null
                ExperimentFlags.experiment709SecondValue = null
                isToBeEnabled = false
                return isToBeEnabled
            }
        }
        return isToBeEnabled
    }

    /**
     * Three group flags of which at most one is true: groups 3, 4 and 5 each set only their own
     * flag and are recorded, and groups 1 and 2 are recorded with all three false. Exclusion, an
     * unsupported LocaleOverride or an unknown group clears all three and records nothing.
     */
    private fun applyExperiment692(groupId: String): Boolean {
        val isExperimentOn: Boolean
        val isToBeEnabled: Boolean
        if (FlipboardManager.instance.isBoxer || FlipboardManager.instance.isExcludedFromExperiments || !LocaleOverride.isSupported()) {
            ExperimentFlags.experiment692Group3 = false
            ExperimentFlags.experiment692Group4 = false
            ExperimentFlags.experiment692Group5 = false
            return false
        }
        when (groupId) {
            "1", "2" -> {
                isExperimentOn = false
                isToBeEnabled = true
                ExperimentFlags.experiment692Group3 = isExperimentOn
                ExperimentFlags.experiment692Group4 = false
                ExperimentFlags.experiment692Group5 = false
            }
            "3" -> {
                isExperimentOn = true
                isToBeEnabled = true
                ExperimentFlags.experiment692Group3 = isExperimentOn
                ExperimentFlags.experiment692Group4 = false
                ExperimentFlags.experiment692Group5 = false
            }
            "4" -> {
                ExperimentFlags.experiment692Group3 = false
                isToBeEnabled = true
                ExperimentFlags.experiment692Group4 = true
                ExperimentFlags.experiment692Group5 = false
            }
            "5" -> {
                ExperimentFlags.experiment692Group3 = false
                isToBeEnabled = true
                ExperimentFlags.experiment692Group4 = false
                ExperimentFlags.experiment692Group5 = true
            }
            // Default is off
            else -> {
                ExperimentFlags.experiment692Group3 = false
                ExperimentFlags.experiment692Group4 = false
                ExperimentFlags.experiment692Group5 = false
                isToBeEnabled = false
            }
        }
        return isToBeEnabled
    }
}

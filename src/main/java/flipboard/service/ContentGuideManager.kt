/*
 * Holds the content guide editions loaded from a cached static file, tracks which edition is
 * current and lets the user switch editions. getContentGuideObservable parses the file; on each
 * valid guide it replaces the edition list and current edition and posts a ContentGuideUpdated on
 * the event bus. The picker dialog reads that list, so it shows only the system-default row until
 * the observable has emitted a guide. The chosen edition's language and locale go to global
 * preferences. There a sentinel value removes the key, so the getters fall back to device
 * settings.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.R
import flipboard.json.JsonConverter
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import java.util.Locale
import app.support.LocaleOverride
import toolbox.EmptyObserver
import toolbox.EventBus
import toolbox.Optional
import ui.setUpperTitle

object ContentGuideManager {

    /**
     * Set both from the loaded file and directly by the picker; null when no edition in the guide
     * is flagged current.
     */
    @JvmStatic
    var currentEdition: ConfigEdition? = null

    private var contentGuideEditions = listOf<ConfigEdition>()

    @JvmStatic
    val eventBus = EventBus<ContentGuideUpdated>()

    /**
     * Each call builds a new chain from the file load, and the state updates and event post run
     * for every emitted value of each subscription. doOnError only logs, so errors still reach the
     * subscriber.
     */
    @JvmStatic
    fun getContentGuideObservable() =
        StaticFileCache[StaticFileInfo.CONTENT_GUIDE].load()
            .map { fileEvent ->
                parseFileEvent(fileEvent)
            }
            .doOnNext { h ->
                h.value?.let { configContentGuide ->
                    contentGuideEditions = configContentGuide.editions
                    // find takes the first flagged edition; any later flagged ones are ignored.
                    currentEdition = configContentGuide.editions.find { it.currentEdition }
                    eventBus.post(ContentGuideUpdated(configContentGuide))
                }
            }
            .doOnError { e ->
                StaticFileCache.log.debug(e) { "[${StaticFileInfo.CONTENT_GUIDE.filename}] Error parsing file" }
            }

    // Only a guide with both sections and editions counts as valid
    private fun parseFileEvent(e: FileEvent): Optional<ConfigContentGuide> {
        // Other file events, and payloads with no data, give an empty Optional, which the doOnNext
        // skips.
        return if (e is BinaryPayload) {
            val response: ConfigContentGuide? =
                e.data?.let { JsonConverter.fromJson(it, ConfigContentGuide::class.java) }?.takeIf {
                    !it.sections.isNullOrEmpty() && !it.editions.isNullOrEmpty()
                }
            Optional(response)
        } else {
            Optional(null)
        }
    }

    @JvmStatic
    var contentGuideLanguage
        get() = getGlobalSharedPrefs().getString("content_guide_language", null) ?: Locale.getDefault().language
        set(value) {
            getGlobalSharedPrefs().edit {
                // This is the sentinel used by the system-default picker row. Removing the key
                // makes the getter fall back to the device language.
                if (value == "use_system_default") {
                    remove("content_guide_language")
                } else {
                    putString("content_guide_language", value)
                }
            }
        }

    @JvmStatic
    var contentGuideLocale
        get() = getGlobalSharedPrefs().getString("content_guide_locale", null) ?: LocaleOverride.getEffectiveLocale()
        set(value) {
            getGlobalSharedPrefs().edit {
                // Same sentinel as for language; without the key the getter falls back to
                // LocaleOverride's effective locale.
                if (value == "use_system_default") {
                    remove("content_guide_locale")
                } else {
                    putString("content_guide_locale", value)
                }
            }
        }

    @JvmStatic
    fun showEditionPickerDialog(context: Context, onChanged: (() -> Unit)? = null) {
        // A pseudo-edition whose sentinel language and locale make the preference setters remove
        // the stored values.
        val systemDefaultConfig = ConfigEdition().apply {
            displayName = context.getString(R.string.content_guide_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }
        // This is a new list holding the same edition objects, so the flag changes below also
        // change the entries of contentGuideEditions.
        val options: MutableList<ConfigEdition> = contentGuideEditions.toMutableList()
        options.add(0, systemDefaultConfig)
        val optionLabels = options.map { it.displayName ?: "" }.toTypedArray()
        // Example: editions [A, B] with B flagged give options [default, A, B] and index 2. With
        // none flagged, the default row at 0 is checked.
        val (currentEditionIndex, currentEdition) =
            options.withIndex().find { it.value.currentEdition } ?: IndexedValue(0, systemDefaultConfig)

        MaterialAlertDialogBuilder(context).setUpperTitle(context.getString(R.string.content_guide_edition_picker_title))
            .setSingleChoiceItems(optionLabels, currentEditionIndex) { dialog, which ->
                currentEdition.currentEdition = false
                options[which].currentEdition = true
                contentGuideLanguage = options[which].language
                contentGuideLocale = options[which].locale
                ContentGuideManager.currentEdition = options[which]
                onChanged?.invoke()
                // Subscribing starts the reload. EmptyObserver discards the results, but the
                // doOnNext still refreshes the editions and posts an update.
                getContentGuideObservable().subscribe(EmptyObserver())
                FlipboardManager.instance.currentUser.onContentGuideEditionChanged()
                dialog.dismiss()
            }
            .show()
    }

    @JvmStatic
    fun showEditionPicker(context: Context) {
        // Entry point without a change callback.
        showEditionPickerDialog(context)
    }
}

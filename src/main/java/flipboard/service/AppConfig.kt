package flipboard.service

import flipboard.json.JsonConverter
import flipboard.model.ConfigSetting

/** The same configuration under the names other parts of the app use for it. */
typealias PlayerConfig = AppConfig
typealias ConfigHolder = AppConfig
typealias FeatureConfig = AppConfig
typealias ActiveConfig = AppConfig
typealias FlipboardPreferences = AppConfig

/**
 * The app's server configuration: config.json, read through a RemoteFile and kept as the current
 * ConfigSetting. Until the file first loads, the settings have their default values.
 */
object AppConfig {

    @Volatile
    private var current: ConfigSetting = ConfigSetting()

    private val fileObserver = object : RemoteFile.Observer {
        override fun onFailure(msg: String) {
            val log = FlipboardManager.instance.log
            if (log.isEnabled()) {
                android.util.Log.w(flipboard.util.Logger.appTag(), "fail loading config.json: $msg")
            }
        }

        override fun onLoaded(name: String, data: ByteArray, updated: Boolean) {
            JsonConverter.fromJson(data, ConfigSetting::class.java)?.let { current = it }
        }
    }

    private val file: RemoteFile by lazy {
        FlipboardManager.instance.watchRemoteFile("config.json", fileObserver)
    }

    /** The config.json remote file; its updates() emit each load. */
    @JvmStatic
    fun settingsFile(): RemoteFile = file

    /** The current settings; the first call starts loading config.json. */
    @JvmStatic
    fun settings(): ConfigSetting {
        file
        return current
    }

    @JvmStatic
    fun getSettings(): ConfigSetting = settings()

    @JvmStatic
    fun getConfigSetting(): ConfigSetting = settings()

    @JvmStatic
    fun current(): ConfigSetting = settings()

    @JvmStatic
    fun getCurrent(): ConfigSetting = settings()

    @JvmStatic
    fun get(): ConfigSetting = settings()

    @JvmStatic
    fun getConfig(): ConfigSetting = settings()

    @JvmStatic
    fun getInstance(): ConfigSetting = settings()

    @get:JvmName("instanceSettings")
    val instance: ConfigSetting
        get() = settings()

    @get:JvmName("configSettings")
    val config: ConfigSetting
        get() = settings()

    val setting: ConfigSetting
        get() = settings()
}

/** The current server configuration. */
val configSetting: ConfigSetting
    get() = AppConfig.settings()

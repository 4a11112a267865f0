package video

import android.content.Context
import android.media.AudioManager

/** The media volume of the device, from 0 (muted) to 1 (loudest). */
fun Context.getDeviceVolume(): Float {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    if (max <= 0) {
        return 0f
    }
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

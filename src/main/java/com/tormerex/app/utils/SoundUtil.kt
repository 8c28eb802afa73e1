/*
 * Plays one or two raw sound resources in turn on the alarm stream, each through its own
 * MediaPlayer, which is released when it finishes and before the next one starts.
 */
package com.tormerex.app.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

class SoundUtil {
    fun playCustomBeep(
        soundRes1: Int,
        soundRes2: Int? = null,
        currentIndex: Int = 0,
        context: Context
    ) {

        // A missing second sound becomes 0, which playNext treats as the end of the sequence.
        val soundResIds = listOfNotNull(soundRes1, soundRes2 ?: 0)
        playNext(soundResIds, context, 0)
    }

    private fun playNext(soundResIds: List<Int>, context: Context, currentIndex: Int) {
        // Stops at the end of the list or at the first id of zero or below, so a non-positive
        // first id plays nothing.
        if (currentIndex >= soundResIds.size || soundResIds[currentIndex] <= 0) return

        val mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)  // Explicitly use Alarm Stream
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )

            val packageName = context.packageName
            val uri = "android.resource://${packageName}/${soundResIds[currentIndex]}"
            setDataSource(context, Uri.parse(uri))

            setOnPreparedListener {
                it.setVolume(1.0f, 1.0f) // Ensure volume is max
                it.start()
            }

            setOnCompletionListener {
                release()
                playNext(soundResIds, context, currentIndex + 1) // Play next in sequence
            }

            prepareAsync()
        }
    }

}

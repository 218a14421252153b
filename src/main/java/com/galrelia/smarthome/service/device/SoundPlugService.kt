/*
 * Builds one display string for a sound device from an optional voice command and an optional
 * music command, reading each one's value through Gson as CommandValues. When both values are
 * non-empty they are joined with " & ", a single non-empty value is returned as is, and no Gson or
 * no commands yields an empty string.
 */
package com.galrelia.smarthome.service.device

import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues

class SoundPlugService {
    companion object {
        const val VOICE_CHANNEL = "NxpCoordinator_InternalTextToSpeechChannel"
        const val MUSIC_CHANNEL = "NxpCoordinator_MusicChannel"
        fun getStateSoundDevice(gson: Gson?, voiceCommand: Command?, musicCommand: Command?): String {
            if (gson == null) return ""
            if (voiceCommand == null && musicCommand == null) return ""

            // Converting commandValues to JSON and back reads it as CommandValues whatever object
            // type it holds.
            val voiceValue: String =
                if (voiceCommand != null) gson.fromJson(
                    gson.toJson(voiceCommand.commandValues),
                    CommandValues::class.java
                ).value else ""
            val musicValue: String =
                if (musicCommand != null) gson.fromJson(
                    gson.toJson(musicCommand.commandValues),
                    CommandValues::class.java
                ).value else ""

            // Example: voice "Hello" with music "Song" gives "Hello & Song"; voice "" with music
            // "Song" gives "Song".
            return when {
                !TextUtils.isEmpty(voiceValue) && !TextUtils.isEmpty(musicValue) -> {
                    "${voiceValue} & ${musicValue}"
                }
                !TextUtils.isEmpty(voiceValue) -> {
                    voiceValue
                }
                !TextUtils.isEmpty(musicValue) -> {
                    musicValue
                }
                else -> {
                    ""
                }
            }
        }
    }
}

/*
 * Describes one recorded playback file by name, timestamp, thumbnail and labels, and supplies a
 * DiffUtil callback for lists of files plus Gson serialization.
 */
package com.galrelia.smarthome.ui.device.camera

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.Gson
import java.util.Calendar

data class PlaybackFileModel(
    var name: String?,
    var localDateTime: Calendar?,
    var thumbnailUrl: String? = "",
    var description: String? = "",
    var title: String? = "",
    var isSdcard: Boolean = true,
) {
    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<PlaybackFileModel> = object : DiffUtil.ItemCallback<PlaybackFileModel>() {

            // Two files count as the same item when their names match, and two null names also
            // match.
            override fun areItemsTheSame(oldFile: PlaybackFileModel, newFile: PlaybackFileModel): Boolean {
                return oldFile.name == newFile.name
            }

            // Data class equality compares every constructor field, including the Calendar
            // timestamp.
            override fun areContentsTheSame(oldFile: PlaybackFileModel, newFile: PlaybackFileModel): Boolean {
                return oldFile == newFile
            }
        }
    }

    fun toJsonString(): String {
        return Gson().toJson(this)
    }
}

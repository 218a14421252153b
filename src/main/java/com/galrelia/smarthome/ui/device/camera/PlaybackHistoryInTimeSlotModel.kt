/*
 * Groups playback files under one time slot with its start time and date, labels and an optional
 * thumbnail. HistoryItemAdapter diffs these slots with DIFF_CALLBACK and shows the size of
 * fileList.
 */
package com.galrelia.smarthome.ui.device.camera

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.Gson

data class PlaybackHistoryInTimeSlotModel(
    val startTime: String,
    val startDate: String,
    val fileList: ArrayList<PlaybackFileModel>,
    val title: String? = "",
    val desc: String? = "",
    val thumbnailUrl: String? = null,
) {
    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<PlaybackHistoryInTimeSlotModel> =
            object : DiffUtil.ItemCallback<PlaybackHistoryInTimeSlotModel>() {

                override fun areItemsTheSame(
                    oldItemSlot: PlaybackHistoryInTimeSlotModel,
                    newItemSlot: PlaybackHistoryInTimeSlotModel
                ): Boolean {
                    // Identity rests on startTime alone, so two slots with equal startTime but
                    // different startDate count as the same item.
                    return oldItemSlot.startTime == newItemSlot.startTime
                }

                override fun areContentsTheSame(
                    oldItemSlot: PlaybackHistoryInTimeSlotModel,
                    newItemSlot: PlaybackHistoryInTimeSlotModel
                ): Boolean {
                    // Equality covers every field, and fileList is compared element by element
                    // through PlaybackFileModel equality, so a change to any file rebinds the row.
                    return oldItemSlot == newItemSlot
                }
            }
    }

    /**
     * The nested fileList is serialized along with the slot fields.
     */
    fun toJsonString(): String {
        return Gson().toJson(this)
    }
}

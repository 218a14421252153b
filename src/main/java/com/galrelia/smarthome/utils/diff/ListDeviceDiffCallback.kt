/*
 * Describes how DiffUtil compares two lists of DeviceEntity. Rows are the same device when their
 * deviceToken values are equal. A matched row counts as unchanged only when its deviceName and
 * areaToken also match.
 */
package com.galrelia.smarthome.utils.diff

import androidx.recyclerview.widget.DiffUtil

import com.galrelia.smarthome.service.model.device.DeviceEntity

class ListDeviceDiffCallback(private val oldList: List<DeviceEntity>,
                             private val newList: List<DeviceEntity>) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].deviceToken == newList[newItemPosition].deviceToken
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * A null name or area token is read as an empty string, so null and "" compare equal. For
     * example, an old name of null and a new name of "" leave the row unchanged.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldName = oldList[oldItemPosition].deviceName ?: ""
        val oldAreaToken = oldList[oldItemPosition].areaToken ?: ""

        val newName = newList[newItemPosition].deviceName ?: ""
        val newAreaToken = newList[newItemPosition].areaToken ?: ""
        return (oldName == newName) && (oldAreaToken == newAreaToken)
    }

    /**
     * Defers to the DiffUtil.Callback default, so changed rows get no partial-update payload and
     * are rebound in full.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}

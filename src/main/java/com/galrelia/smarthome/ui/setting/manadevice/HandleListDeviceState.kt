/*
 * Applies a single OTA state to its matching device on the main thread, refreshing only that list
 * row when it can. If the entity is not in the adapter's data, the fragment rebuilds the whole
 * list instead.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.text.TextUtils
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.ota.OtaStateData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HandleListDeviceState constructor(
    private val fragment: DeviceManagementFragment,
    private val otaStateData: OtaStateData?
) {
    
    suspend fun run() {
        withContext(Dispatchers.Main) {
            val entity: DeviceEntity?
            if (TextUtils.isEmpty(fragment.mGatewayId)) {
                entity = fragment.mDeviceEntities!!.firstOrNull {
                    it.configurationGatewayClass?.uid ==
                            otaStateData?.thing_token ||
                            (it.deviceTypeToken.equals(ThingType.VsmCamera)
                                    && it.deviceToken == otaStateData?.thing_token)
                }
            } else {
                // With a gateway id, only the device token is compared. The first match wins.
                entity = fragment.mDeviceEntities!!.firstOrNull {
                    it.deviceToken == otaStateData?.thing_token
                }
            }
            if (entity == null) {
                return@withContext
            }
            val adaperData = fragment.mAdapter!!.data
            // An index of -1 from null or empty adapter data forces the full rebuild below.
            val index = if (!adaperData.isNullOrEmpty()) {
                adaperData.indexOf(entity)
            } else {
                -1
            }
            val i = fragment.mDeviceEntities!!.indexOf(entity)
            if (fragment.mDeviceEntities.isNullOrEmpty() ||
                i < 0 ||
                i >= fragment.mDeviceEntities!!.size
            ) {
                return@withContext
            }
            entity.statusUpdate = otaStateData!!.status
            entity.process = otaStateData.progress
            entity.resultUpdateOta =
                if (!TextUtils.isEmpty(otaStateData.result) && "null" != otaStateData.result) otaStateData.result else ""
            // Always true on this path, whereas the batch path sets it to false for final results.
            entity.isUpdateFromMqtt = true
            fragment.mDeviceEntities!![i] = entity
            if (index > -1) {
                val recyclerView =
                    fragment.view!!.findViewById<RecyclerView>(R.id.list_devices)

                // If layout is being computed, the row is not updated and no rebuild happens
                // either.
                if (recyclerView != null && !recyclerView.isComputingLayout()) {
                    fragment.mAdapter?.setItem(index, entity)
                }
            } else if (!fragment.mDeviceEntities.isNullOrEmpty()) {
                fragment.handleResponse()
            }
        }
    }
}

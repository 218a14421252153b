/*
 * Merges the fragment's batch of OTA states into its device entities on a background dispatcher,
 * matching each state to a device by token, then asks the fragment to rebuild its display. Devices
 * with a status above zero are counted as updating. When that count equals the number of thing
 * tokens, it switches to the main thread to set the settings icon. Nothing runs if either list is
 * null or empty.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.text.TextUtils
import android.widget.ImageView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HandleDisplayUpdateOtaState constructor(private val fragment: DeviceManagementFragment) {
    
    suspend fun run() {
        withContext(Dispatchers.Default) {
            if (fragment.mOtaStateList.isNullOrEmpty()
                || fragment.mDeviceEntities.isNullOrEmpty()
            ) {
                return@withContext
            }
            var updatingCount = 0
            try {
                val deviceEntities: MutableList<DeviceEntity> =
                    ArrayList(fragment.mDeviceEntities!!)
                for (data in fragment.mOtaStateList!!) {
                    val entity = deviceEntities.find { it.deviceToken == data.thing_token }
                    if (entity != null) {
                        LogUtils.d(
                            "OtaStateApi: " + Gson().toJson(
                                data
                            )
                        )
                        val index = fragment.mDeviceEntities!!.indexOf(entity)
                        // Skips the state if the matched entity is no longer found in the
                        // fragment's list.
                        if (index < 0 || index >= fragment.mDeviceEntities!!.size) continue
                        entity.statusUpdate = data.status
                        entity.process = data.progress
                        entity.resultUpdateOta =
                            if (!TextUtils.isEmpty(data.result) && "null" != data.result) data.result else ""
                        entity.isUpdateFromMqtt = false
                        if (entity.statusUpdate > 0) {
                            // The MQTT flag is set only when there is a positive status and the
                            // result is not one of the three final strings. The count is raised
                            // for any positive status.
                            if ((data.result != "SUCCESS") && (data.result != "ERROR") && (data.result != "CANCELED")) {
                                entity.isUpdateFromMqtt = true
                            }
                            updatingCount++
                        }
                        fragment.mDeviceEntities!![index] = entity
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            fragment.handleResponse()
            if (fragment.mThingTokens != null
                && (fragment.mThingTokens!!.size == updatingCount)
            ) {
                // The settings button is enabled only while some devices are not updating
                withContext(Dispatchers.Main) {
                    val imgSetting =
                        fragment.view!!.findViewById<ImageView>(R.id.img_setting)
                    // Here the count equals the token count, so this evaluates to false and the
                    // icon is disabled.
                    imgSetting?.isEnabled =
                        !(fragment.mThingTokens.isNullOrEmpty() || fragment.mThingTokens!!.size <= updatingCount)
                }
            }
        }
    }
}

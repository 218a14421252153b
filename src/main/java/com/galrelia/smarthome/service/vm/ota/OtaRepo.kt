/*
 * Checks which of the user's devices have newer firmware on an OTA service and tells the UI once
 * per application flag state. getCurrentVersionDevicesFromApi stores the device list in
 * mDeviceEntities and fetches each device's installed version. updateListDeviceVersionApi narrows
 * and annotates that list and builds one request per distinct spec. getLatestVersionDevices looks
 * those specs up, and handleDisplayLatestVersion keeps the devices whose latest version differs,
 * then posts an OtaNotification. Every stage reads and replaces the shared mDeviceEntities from
 * its own coroutine, so the device list must be set before the chain starts; the two refresh
 * methods only send commands and ignore the reply.
 */
package com.galrelia.smarthome.service.vm.ota

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.ota.OtaCurrentVersion
import com.galrelia.smarthome.service.model.ota.OtaDataRequest
import com.galrelia.smarthome.service.model.ota.OtaLatestVersion
import com.galrelia.smarthome.service.model.ota.OtaRequest
import com.galrelia.smarthome.service.model.ota.SpecNameRequest
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class OtaRepo(val activity : FragmentActivity) {

    /**
     * Working device list for the version chain; each stage replaces it with a narrower list,
     * ending with only devices that have a differing latest version.
     */
    private var mDeviceEntities : MutableList<DeviceEntity>? = null

    /**
     * Sends a per-device refresh command through the device's configuration gateway; the response
     * is not read.
     */
    fun callRefreshVersionDevices(device: DeviceEntity) {
        activity?.lifecycleScope?.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.IO){
                    try {
                        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
                        val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
                        // A missing or empty "uid" entry skips the request entirely, because
                        // return@withContext leaves only the IO block with nothing sent.
                        val configurationGatewayUID = device.configurationGatewayHashMap["uid"] ?: ""
                        if (configurationGatewayUID.isEmpty()) return@withContext
                        val otaRequest = OtaRequest(COMMAND_REFRESH_VERSION, device.deviceToken ?: "", configurationGatewayUID)
                        ApiUtils.getOtaService().refreshCurrentVersion(accessToken, homeToken, otaRequest).execute()
                    } catch (e : Exception) {
                        // Every exception, not only timeouts, lands here and is logged with the
                        // same message.
                        LogUtils.e("Api timeout")
                    }
                }
            }
        }
    }

    /**
     * Sends the refresh_version_all command with no device token or gateway uid, asking for every
     * device at once; the reply is discarded.
     */
    fun getCurrentVersionDevices() {
        activity?.lifecycleScope?.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.IO){
                    try {
                        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
                        val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
                        val otaRequest = OtaRequest(COMMAND_REFRESH_VERSION_ALL)
                        ApiUtils.getOtaService().refreshCurrentVersion(accessToken, homeToken, otaRequest).execute()
                    } catch (e : Exception) {
                        LogUtils.e("Api timeout")
                    }
                }
            }
        }
    }

    fun getCurrentVersionDevicesFromApi(deviceEntities: MutableList<DeviceEntity>) {
        // Assigned before launching so the later stages see this list; a second call replaces it
        // even if an earlier chain is still running.
        mDeviceEntities = deviceEntities

        activity?.lifecycleScope?.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.IO){
                    try {
                        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
                        val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
                        // execute() blocks the thread, which is why this runs on Dispatchers.IO; a
                        // non-successful HTTP reply gives a null body and ends the chain silently.
                        val responseApi = ApiUtils.getOtaService()
                            .getCurrentVersionDevices(accessToken, homeToken)
                            .execute()
                            .body()
                        responseApi?.data?.let {
                            // An empty version list stops here, so no latest-version request is
                            // made.
                            if (it.isNotEmpty()) {
                                updateListDeviceVersionApi(it.toMutableList())
                            }
                        }
                    } catch (e : Exception) {
                        LogUtils.e("Api timeout")
                    }
                }
            }
        }
    }

    /**
     * Matches reported versions to devices by thing_token and copies firmware, hardware, model and
     * serial onto each device. Example: devices A, B, C with versions reported for A and C leaves
     * A and C. Only the first device per distinct OtaDataRequest, compared with equals, is
     * annotated and kept, so two devices with identical specs produce one request and one
     * remaining device.
     */
    private suspend fun updateListDeviceVersionApi(otaVersions: MutableList<OtaCurrentVersion>) {
        withContext(Dispatchers.Default) {
            LogUtils.d(TAG, "updateListDeviceVersionApi START")
            val items: MutableList<OtaDataRequest> = ArrayList()
            if (!mDeviceEntities.isNullOrEmpty()) {
                if (otaVersions.isNotEmpty()) {
                    val listUpdateTokens = otaVersions.map { it.thing_token }
                    // Keep only devices that reported a current version
                    mDeviceEntities =
                        mDeviceEntities!!.filter { listUpdateTokens.contains(it.deviceToken) }
                            .toMutableList()
                    val newStatusListDevices: MutableList<DeviceEntity> =
                        mDeviceEntities!!.toMutableList()
                    val listCurrentVersionDB = ArrayList<DeviceEntity>()
                    newStatusListDevices.forEach { device ->
                        otaVersions.find { it.thing_token == device.deviceToken }?.let {
                            // Removing the matched entry means a repeated token is consumed in
                            // order, one entry per device.
                            otaVersions.remove(it)
                            val standardModelCode = it.firmware_version
                            val generation = it.hardware_version
                            val modelId = it.model_id
                            val serialNumber = it.serial_number
                            // Argument order is firmware, hardware, model id, serial number, which
                            // the latest-version lookup receives as the spec list.
                            val version = OtaDataRequest(
                                standardModelCode,
                                generation,
                                modelId,
                                serialNumber
                            )
                            if (!items.contains(version)) {
                                device.firmwareVersion = it.firmware_version
                                device.modelId = it.model_id
                                device.hardwareVersion = it.hardware_version
                                device.serialNumber = it.serial_number
                                if (!listCurrentVersionDB.contains(device)) {
                                    listCurrentVersionDB.add(device)
                                }
                                LogUtils.d(
                                    TAG,
                                    "CurrentVersion: ${Gson().toJson(it)}"
                                )
                                items.add(version)
                            }
                        }
                    }
                    // Only devices that were annotated and not duplicates survive into the
                    // latest-version stage.
                    mDeviceEntities = listCurrentVersionDB
                }
            }
            LogUtils.d(TAG, "updateListDeviceVersionApi END")
            if (items.isNotEmpty()) {
                // Launches a separate coroutine and returns at once, so this method does not wait
                // for the lookup.
                getLatestVersionDevices(items)
            }
        }
    }

    private fun getLatestVersionDevices(specNames: List<OtaDataRequest>) {
        activity?.lifecycleScope?.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.IO){
                    try {
                        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
                        val requestData = SpecNameRequest(specNames)
                        // Only the access token is sent here, unlike the current-version calls
                        // that also pass the home token.
                        val responseApi = ApiUtils.getOtaService().refreshLatestVersion(accessToken, requestData).execute().body()
                        LogUtils.d("Get latest version successfully")
                        responseApi?.data?.let {
                            if (it.isNotEmpty()) {
                                handleDisplayLatestVersion(it.toMutableList())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * For each latest entry, finds the first device with the same model id and hardware version, a
     * non-empty firmware equal to the entry's firmware_version, and a version different from it. A
     * null serial_number in the entry matches any serial. Example: firmware "1.0" against an entry
     * with firmware_version "1.0" and version "1.2" matches and gets latestVersion "1.2"; an entry
     * with version "1.0" does not match.
     */
    private fun handleDisplayLatestVersion(listLatestVersion: MutableList<OtaLatestVersion>) {
        activity?.lifecycleScope?.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.Default) {
                    if (!mDeviceEntities.isNullOrEmpty()) {
                        if (listLatestVersion.isNotEmpty()) {
                            // The search runs on this copy, so removing from mDeviceEntities below
                            // does not stop the same device from matching a later entry; a later
                            // match overwrites require and latestVersion.
                            val deviceList = mDeviceEntities!!.toMutableList()
                            val listLatestVersionDB = ArrayList<DeviceEntity>()
                            listLatestVersion.forEach { latest ->
                                val deviceEntity = deviceList.find {
                                    (latest.model_id == it.modelId &&
                                            latest.hardware_version == it.hardwareVersion &&
                                            !TextUtils.isEmpty(it.firmwareVersion) &&
                                            latest.firmware_version == it.firmwareVersion &&
                                            latest.version != it.firmwareVersion) &&
                                            (latest.serial_number == null || latest.serial_number == it.serialNumber)

                                }
                                if (deviceEntity != null && !mDeviceEntities.isNullOrEmpty()) {
                                    try {
                                        mDeviceEntities!!.remove(deviceEntity)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    LogUtils.d("LatestVersion: ${latest.version}")
                                    deviceEntity.require = latest.require
                                    deviceEntity.latestVersion = latest.version
                                    // The contains check keeps a device matched by several entries
                                    // in the result only once.
                                    if (!listLatestVersionDB.contains(deviceEntity)) {
                                        listLatestVersionDB.add(deviceEntity)
                                    }
                                }
                            }
                            // Keep only devices whose latest version differs from the installed one
                            mDeviceEntities = listLatestVersionDB.filter {
                                // Besides differing versions, a device must have a non-empty
                                // latestVersion to stay in the list.
                                !TextUtils.isEmpty(it.firmwareVersion) && !TextUtils.isEmpty(it.latestVersion)
                                        && it.firmwareVersion != it.latestVersion
                            }.toMutableList()

                            if (!mDeviceEntities.isNullOrEmpty()) {
                                // The flag is read on Dispatchers.Default but set on the main
                                // thread after posting, so the event is posted only while it is
                                // still false.
                                if (!(activity.application as SmartApplication).isShownOtaUpdate) {
                                    val requireUpdateCount =
                                        mDeviceEntities!!.count { it.require == 0 }
                                    val event = OtaNotification(true, requireUpdateCount)
                                    // The event is posted and the flag set on the main thread.
                                    withContext(Dispatchers.Main) {
                                        EventBus.getDefault().post(event)
                                        (activity.application as SmartApplication).isShownOtaUpdate =
                                            true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = OtaRepo::class.simpleName
        /**
         * Command for refreshing one device's version through its gateway.
         */
        private const val COMMAND_REFRESH_VERSION = "refresh_version"
        /**
         * Command for refreshing versions of all devices without a device token.
         */
        private const val COMMAND_REFRESH_VERSION_ALL = "refresh_version_all"
    }
}

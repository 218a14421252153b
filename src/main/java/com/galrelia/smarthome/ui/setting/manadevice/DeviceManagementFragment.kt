package com.galrelia.smarthome.ui.setting.manadevice

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.ota.OtaLatestVersion
import com.galrelia.smarthome.service.model.ota.OtaStateRequest
import com.galrelia.smarthome.service.model.ota.OtaStateResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceManagementFragment : ScreenFragmentBase() {
    private fun getUpdateOtaState() {
        lifecycleScope.launch {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            // mThingTokens must be non-null here or the request building throws.
            val service =
                ApiUtils.getOtaService()
                    .getUpdateOtaState(
                        accessToken,
                        OtaStateRequest(mThingTokens!!)
                    )
            ApiCallListener.callApi(
                activity as Activity?,
                service,
                "GetUpdateOtaState",
                object : ApiResponseListener<OtaStateResponse?> {
                    override fun success(
                        strApiName: String,
                        response: OtaStateResponse?
                    ) {
                        // A missing body or data only closes the dialog and leaves mOtaStateList
                        // as it was.
                        if (response == null || response.data == null) {
                            dismissProcessDialog()
                        } else {
                            mOtaStateList = response.data
                            handleDisplayUpdateOtaState()
                        }
                    }

                    override fun error(
                        strApiName: String,
                        error: String
                    ) {
                        // The callback is posted to the UI thread before showing the error. It is
                        // skipped when the fragment has no activity.
                        activity?.runOnUiThread { showError(error) }
                    }

                    override fun failure(
                        strApiName: String,
                        error: String
                    ) {
                        activity?.runOnUiThread { showError(error) }
                    }

                    // The retry is tied to the name passed to callApi above, so after a token
                    // refresh the same request is re-issued with the new token.
                    override fun refreshTokenCompleted(strApiName: String) {
                        // Goi lai API sau khi token da duoc lam moi
                        if ("GetUpdateOtaState" == strApiName) {
                            getUpdateOtaState()
                        }
                    }
                })
        }
    }

    private fun handleCurrentVersionApi(data: MutableList<DeviceEntity>?) {
        lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                if (!data.isNullOrEmpty()) {
                    Log.i(
                        "DeviceManagementFragment",
                        "handleCurrentVersionApi - " + mGson.toJson(data) + " "
                    )
                    updateListDeviceVersionApi(data)
                } else {
                    // An empty or null result still goes through handleResponse, so the screen
                    // shows an empty list.
                    mDeviceEntities = ArrayList()
                    handleResponse()
                }
            }
        }
    }

    /**
     * Keeps only devices that have a newer firmware and collects their tokens for the OTA state
     * request.
     */
    private fun handleDisplayLatestVersion(listLatestVersion: MutableList<OtaLatestVersion>?) {
        lifecycleScope.launch {
            LogUtils.d("handleDisplayLatestVersion START")
            withContext(Dispatchers.Default) {
                if (!mDeviceEntities.isNullOrEmpty() && !listLatestVersion.isNullOrEmpty()) {
                    // Danh sach HARDWARE_VERSION se cap nhat
                    val listHardwareVersion = listLatestVersion
                        .map { it.hardware_version }
                    // Loc danh sach device
                    mDeviceEntities = mDeviceEntities!!
                        .filter { listHardwareVersion.contains(it.hardwareVersion) }.toMutableList()
                    // Tim phien ban OTA moi phu hop voi tung thiet bi
                    val updateEntities = mutableListOf<DeviceEntity>()

                    // mThingTokens is rebuilt from scratch on every pass because getUpdateOtaState
                    // sends it as the request body.
                    if (mThingTokens == null) {
                        mThingTokens = ArrayList()
                    } else {
                        mThingTokens?.clear()
                    }
                    mDeviceEntities!!.forEach { mEntity ->
                        val mOtaLatestVersion = listLatestVersion
                            .find {
                                // An entry matches only if its firmware_version equals the
                                // device's current firmware, so firmware_version is the version
                                // being upgraded from. version must differ from that firmware, and
                                // a null serial_number applies to any device.
                                it.model_id == mEntity.modelId &&
                                        it.hardware_version == mEntity.hardwareVersion &&
                                        !TextUtils.isEmpty(mEntity.firmwareVersion) &&
                                        it.firmware_version == mEntity.firmwareVersion &&
                                        it.version != mEntity.firmwareVersion &&
                                        (it.serial_number == null || it.serial_number == mEntity.serialNumber)
                            }
                        if (mOtaLatestVersion != null) {
                            // Removing the matched entry means each latest-version entry serves at
                            // most one device. With two devices on the same model, hardware and
                            // firmware 1.0 and a single 1.1 entry, only the first device gets
                            // latestVersion. This also changes the caller's list.
                            listLatestVersion.remove(mOtaLatestVersion)
                            LogUtils.d("LatestVersion: ${mOtaLatestVersion.version}")
                            mEntity.require = mOtaLatestVersion.require
                            mEntity.latestVersion = mOtaLatestVersion.version
                            if (!updateEntities.contains(mEntity)) {
                                updateEntities.add(mEntity)
                                LogUtils.d("SerialNumber: ${mEntity.serialNumber}")
                            }
                            // Tokens stay unique even when several devices share one.
                            if (!mThingTokens!!.contains(mEntity.deviceToken)) {
                                mThingTokens!!.add(mEntity.deviceToken)
                            }
                        }
                    }
                    // Loc du lieu update khong bang firmware voi latestFirmware
                    mDeviceEntities = updateEntities
                        .toMutableList()
                        .filter { deviceEntity: DeviceEntity ->
                            !TextUtils.isEmpty(
                                deviceEntity.firmwareVersion
                            )
                                    && !TextUtils.isEmpty(deviceEntity.latestVersion)
                                    && deviceEntity.firmwareVersion != deviceEntity.latestVersion
                        }.toMutableList()
                } else {
                    mDeviceEntities = ArrayList()
                }
                LogUtils.d("handleDisplayLatestVersion END")

                // The no-device message appears only if the adapter is also empty, so rows already
                // on screen are not hidden.
                if (mDeviceEntities.isNullOrEmpty()) {
                    activity?.runOnUiThread {
                        swipeLayout?.isRefreshing = false
                        if (mAdapter != null) {
                            if (mAdapter!!.data.isNullOrEmpty()) {
                                showMsgNoDevice(true, "")
                            }
                        }
                    }
                } else {
                    handleResponse()
                }

                // View access needs the main thread. The settings icon stays disabled while no
                // device needs an update.
                withContext(Dispatchers.Main) {
                    view!!.findViewById<ImageView?>(R.id.img_setting)?.apply {
                        isEnabled = !mThingTokens.isNullOrEmpty()
                    }
                    // getUpdateOtaState dereferences mThingTokens with !!, so it is only started
                    // when tokens exist.
                    if (!mThingTokens.isNullOrEmpty()) {
                        getUpdateOtaState()
                    }
                }
            }
        }
    }

}

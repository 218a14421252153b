/*
 * Loads the device info screen's contents shortly after its view exists. After a 300 ms pause off
 * the main thread, it switches to Main and reads the device from the arguments. It then sets the
 * title, prepares the detail view model and observes the home's rooms. A non-empty room list
 * drives the same steps as GetListRoomListener's success path: store, draw, request detail, read
 * firmware. An empty or null list falls back to getListRoom(). Both branches are held back once
 * hasSendDelete is set.
 */
package com.galrelia.smarthome.ui.device.info

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.utils.AppTokenManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/**
 * The bundle arrives inside an ObjectRef and its element is read only after the delay. Whatever
 * the reference holds at that point is what gets loaded.
 */
suspend fun DeviceInfoFragment.loadDetailAfterViewCreated(arguments: Ref.ObjectRef<Bundle?>, view: View) = withContext(
    Dispatchers.Default) {
    // Waiting on Dispatchers.Default keeps the main thread free during the 300 ms pause.
    delay(300)
    // Fragment, view and LiveData calls below must run on the main thread.
    withContext(Dispatchers.Main) {
        // detail device
        arguments.element?.let {
            // A missing or absent entry leaves mDevice null, and the title then falls back to an
            // empty string.
            mDevice = it.getSerializable("device_data") as DeviceEntity?
            openFromChartSmartPlug = it.getBoolean(KEY_OPEN_FROM_SMART_PLUG)
            setTitle(view, mDevice?.deviceName ?: "")
            initVmDetail()

            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            // The provider is scoped to the fragment, so repeated calls reuse the same
            // AreaViewModel.
            val areaViewModel = ViewModelProvider(this@loadDetailAfterViewCreated).get(
                AreaViewModel::class.java
            )
            val roomLiveData = areaViewModel.getAreaRoom(homeToken)
            // The observer is bound to the view's lifecycle and is removed when the view is
            // destroyed. Every new emission reruns this whole block, including the detail
            // requests.
            roomLiveData?.observe(viewLifecycleOwner, Observer {
                if (!it.isNullOrEmpty()) {
                    mListArea = it
                    setupListDetail(mDevice, it)
                    // a gateway is queried by the token of the persisted device when one is known
                    var deviceToken = mDevice?.deviceToken ?: ""
                    if (mDevice?.deviceTypeToken == ThingType.Gateway.type) {
                        PersistenceService.getPersistenceDevice()?.deviceToken?.let { token -> deviceToken = token }
                    }
                    mDeviceViewModel?.getDeviceDetail(deviceToken)

                    // Once hasSendDelete is set, neither the firmware lookup nor the room-list
                    // fallback runs.
                    if (!hasSendDelete) {
                        getDetailDevice(mDevice?.deviceToken) { entityTemp ->
                            if (entityTemp != null) {
                                updateVersionDevice(
                                    OtaDeviceFirmwareVersion(
                                        entityTemp.properties?.firmwareVersion
                                    )
                                )
                            } else {
                                dismissProcessDialog()
                            }
                        }
                    }
                } else {
                    if (!hasSendDelete) {
                        getListRoom()
                    }
                }
            })
        }
    }
}

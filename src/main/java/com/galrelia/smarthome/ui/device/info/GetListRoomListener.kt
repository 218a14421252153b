/*
 * Handles the response to a room-list request for the device info screen. On a successful response
 * it stores the areas on the fragment and draws the detail list. It then requests device detail
 * through the view model and, unless the device has been changed, reads the firmware version.
 * Unsuccessful responses, errors and failures all end the same way: an error message, the progress
 * dialog dismissed, and the list redrawn with whatever mListArea already holds.
 */
package com.galrelia.smarthome.ui.device.info

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion

class GetListRoomListener(
    private val fragment: DeviceInfoFragment
) : ApiResponseListener<AreaEntityResponse> {
    override fun success(strApiName: String, response: AreaEntityResponse?) {
        // The `== true` comparison also covers a null response, so both null and false fall
        // through to error().
        if (response?.isSuccess == true) {
            fragment.mListArea = response.data
            // The list is drawn before the detail requests, so it is visible while they are still
            // loading.
            fragment.setupListDetail(fragment.mDevice, fragment.mListArea)
            // a gateway is queried by the token of the persisted device when one is known
            var deviceToken = fragment.mDevice?.deviceToken ?: ""
            if (fragment.mDevice?.deviceTypeToken == ThingType.Gateway.type) {
                PersistenceService.getPersistenceDevice()?.deviceToken?.let { deviceToken = it }
            }
            fragment.mDeviceViewModel?.getDeviceDetail(deviceToken)

            // mChangeDevice only skips the firmware-version lookup. The view-model detail request
            // above still runs.
            if (!fragment.mChangeDevice) {
                fragment.getDetailDevice(fragment.mDevice?.deviceToken) { entityTemp ->
                    if (entityTemp != null) {
                        fragment.updateVersionDevice(
                            OtaDeviceFirmwareVersion(
                                entityTemp.properties?.firmwareVersion
                            )
                        )
                    } else {
                        // A missing entity closes the progress dialog here, with no version
                        // update.
                        fragment.dismissProcessDialog()
                    }
                }
            }
        } else {
            // Unsuccessful responses go through the same handling as API errors.
            error(strApiName, "")
        }
    }

    override fun error(strApiName: String, error: String) {
        // getString throws on a detached fragment, so a response that arrives after the fragment
        // is removed is ignored.
        if (fragment.isAdded) {
            fragment.showError(fragment.getString(R.string.get_info_device_fail))
            fragment.dismissProcessDialog()
            // This redraws with the previous mListArea, which may still be null or out of date.
            fragment.setupListDetail(fragment.mDevice, fragment.mListArea)
        }
    }

    override fun failure(strApiName: String, message: String) {
        if (fragment.isAdded) {
            fragment.showError(fragment.getString(R.string.get_info_device_fail))
            fragment.dismissProcessDialog()
            fragment.setupListDetail(fragment.mDevice, fragment.mListArea)
        }
    }
}

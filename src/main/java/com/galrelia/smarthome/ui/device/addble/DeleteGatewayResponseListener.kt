/*
 * Handles the API result of deleting a gateway for AddGatewayBleFragment. A successful response
 * that carries data, received while the fragment is still added, is stored as the fragment's area.
 * It then clears the openHAB account fields and saves the area through the view model. Only after
 * that save completes are the related devices deleted.
 */
package com.galrelia.smarthome.ui.device.addble

import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.area.AreaResponse

internal class DeleteGatewayResponseListener(private val fragment: AddGatewayBleFragment) :
    ApiResponseListener<AreaResponse> {
    override fun error(strApiName: String, error: String) {

    }

    override fun failure(strApiName: String, message: String) {

    }

    override fun refreshTokenCompleted(strApiName: String) {
        // Only a token refresh for the DeleteGateway call repeats deleteGateway; refreshes for
        // other API names are ignored.
        if ("DeleteGateway" == strApiName) {
            fragment.deleteGateway()
        }
    }

    override fun success(strApiName: String, response: AreaResponse?) {
        if (response != null) {
            // A destroyed, detached or no-longer-added fragment gets no state changes from a late
            // response.
            if (response.isSuccess && !fragment.isDestroyed && !fragment.isDetached && fragment.isAdded) {
                if (response.data != null) {
                    fragment.mArea = response.data
                    fragment.setAccountOpenhab("", "")
                    fragment.mAreaViewModel?.updateAreaEntity(
                        fragment.mArea,
                        object : OnExecuteCompleteListener {
                            override fun onExecuteCompleted() {
                                // Device cleanup waits for the area save to complete, so it runs
                                // after the new area is stored.
                                fragment.deleteDeviceRelate()
                            }
                        })
                }
            }
        }
    }

}

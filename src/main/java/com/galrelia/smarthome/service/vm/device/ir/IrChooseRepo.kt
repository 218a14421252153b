/*
 * Supplies the list of infrared device types. It uses the list already held by IrDeviceTypeService
 * and goes to the network only when that list is null or empty. On a network fetch, the response's
 * data field becomes the Success value, and a missing body or missing data becomes a Failure with
 * the server message. The fetched list goes to the caller but is not written back into
 * IrDeviceTypeService here, so every call made while that list is empty issues a new request.
 */
package com.galrelia.smarthome.service.vm.device.ir

import androidx.fragment.app.FragmentActivity

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse
import com.galrelia.smarthome.service.vm.BaseRepository
import com.galrelia.smarthome.utils.AppTokenManager

class IrChooseRepo(val activity: FragmentActivity): BaseRepository<List<InfraredDeviceType>>() {
    override fun getData(onResult: (isSuccess: Boolean, data: ResultOf<List<InfraredDeviceType>>) -> Unit) {
        val types = IrDeviceTypeService.getInfraredDeviceTypeList()
        // An empty list is treated like null, so a held empty list never skips the request.
        if (types.isNullOrEmpty()) {
            val token = AppTokenManager.getInstance().getAccessToken(activity)
            val call = ApiUtils.getResourceService().getListType(token)
            ApiCallListener.callApi(activity, call, "GetListType",
                object : ApiResponseListener<InfraredTypeResponse> {
                    override fun success(strApiName: String?, data: InfraredTypeResponse?) {
                        if (data != null && data.data != null) {
                            onResult(true, ResultOf.Success(data.data!!))
                        } else {
                            onResult(false, ResultOf.Failure(data?.message.orEmpty()))
                        }
                    }

                    override fun error(strApiName: String?, strMessage: String?) {
                        onResult(false, ResultOf.Failure(strMessage.orEmpty()))
                    }

                    override fun failure(strApiName: String?, strMessage: String?) {
                        onResult(false, ResultOf.Failure(strMessage.orEmpty()))
                    }

                })
        }else{
            onResult(true, ResultOf.Success(types))
        }
    }
}

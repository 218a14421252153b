/*
 * Deletes an infrared code set on the server and reports the outcome through a callback.
 * deleteCodeSet reads the access token for the held activity, builds the delete call from the
 * device service and passes it to ApiCallListener.callApi. The anonymous listener then turns
 * whichever of its three methods is invoked into an onResult call carrying a ResultOf<Boolean>.
 */
package com.galrelia.smarthome.service.vm.device.ir

import androidx.fragment.app.FragmentActivity

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet
import com.galrelia.smarthome.service.vm.BaseRepository
import com.galrelia.smarthome.utils.AppTokenManager

class CodeSetRepo(val activity: FragmentActivity): BaseRepository<InfraredCodeSet>() {
    override fun getData(onResult: (isSuccess: Boolean, data: ResultOf<InfraredCodeSet>) -> Unit) {
    }

    fun deleteCodeSet(typeCode: String, brandCode: String, codeSetName: String,
                     onResult: (isSuccess: Boolean, data: ResultOf<Boolean>) -> Unit){
        val token = AppTokenManager.getInstance().getAccessToken(activity)
        val service = ApiUtils.getDeviceService()
        val call = service.deleteCodeSet(
            token,
            typeCode,
            brandCode,
            codeSetName
        )

        ApiCallListener.callApi(activity, call, "DeleteCodeSet",
            object :ApiResponseListener<BaseResponse<Any>>{
                override fun success(strApiName: String?, data: BaseResponse<Any>?) {
                    // Success needs both a non-null body and its isSuccess flag. A null body or a
                    // false flag becomes a Failure with the body's message, or an empty string
                    // when the body is null.
                    if (data!= null && data.isSuccess){
                        onResult(true, ResultOf.Success(true))
                    }else{
                        onResult(false, ResultOf.Failure(data?.message.orEmpty()))
                    }
                }

                // error and failure are handled the same way: the listener's message, or an empty
                // string when it is null, becomes the Failure text.
                override fun error(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(strMessage.orEmpty()))
                }

                override fun failure(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(strMessage.orEmpty()))
                }

            })
    }
}

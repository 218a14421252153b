/*
 * Handles the reply to a camera owner registration call.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.event.MsgOwnerChange
import org.greenrobot.eventbus.EventBus

/**
 * On success it copies the returned data flag into isPeopleOwner on the wrapped fragment. When
 * that flag is false, it posts MsgOwnerChange(true) on the default EventBus so that subscribers
 * learn ownership was lost. A null response or null data leaves everything unchanged, and error or
 * failure replies are only logged.
 */
class OwnerChangeListener(val owner: OwnerAnswerTarget) : ApiResponseListener<CameraOwnerResponse> {
    override fun success(strApiName: String, response: CameraOwnerResponse?) {
        response?.apply {
            data?.let { newValue ->
                Log.i(
                    "NewCameraFragment",
                    "cameraRegisterOwner success #697: isPeopleOwner ${owner.fragment.isPeopleOwner} newValue: $newValue"
                )
                // The log call above records the old value, because it runs before this
                // assignment.
                owner.fragment.isPeopleOwner = newValue
                if (!owner.fragment.isPeopleOwner) {
                    Logger.d("MsgOwnerChange")
                    EventBus.getDefault().post(MsgOwnerChange(true))
                }

            }
        }
    }

    override fun error(strApiName: String, error: String) {
        Log.e("NewCameraFragment", "cameraRegisterOwner error #707: $error")
    }

    override fun failure(strApiName: String, message: String) {
        Log.e("NewCameraFragment", "cameraRegisterOwner failure #711: $message")
    }
}

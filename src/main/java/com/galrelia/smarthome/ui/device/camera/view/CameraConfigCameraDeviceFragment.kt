/*
 * Shows a camera's settings screen and sends each change the user makes to the camera service as
 * one config command. The device arrives serialized in the fragment arguments and is read in
 * onViewCreated. The settings view's callbacks then route resolution, bit rate, position and
 * upload-image changes, plus an SD-card format after a confirm dialog, into four send methods.
 * Each send method builds a request from the device token and an access token, shows a progress
 * dialog, and re-runs itself with the same arguments when a token refresh completes. On a
 * successful response the new value is written into the shared deviceEntity and saved through the
 * device view model.
 */
package com.galrelia.smarthome.ui.device.camera.view

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.ConfigureDeviceCameraView
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.camera.event.ChangeResolutionCameraSuccessEvent
import com.galrelia.smarthome.ui.device.camera.event.PingCameraEvent
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.isConnected
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

class CameraConfigCameraDeviceFragment: BaseCameraFragment<CameraConfigCameraDeviceViewModel>() {

    companion object{
        /**
         * Key shared by newInstance, which writes the device, and onViewCreated, which reads it
         * back.
         */
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"

        /**
         * Each tag is passed to ApiCallListener.callApi and compared again in
         * refreshTokenCompleted, so a listener retries only when the refresh reports its own call;
         * three tags are public and two private.
         */
        private const val API_NAME_FORMAT_SD_CARD = "API_NAME_FORMAT_SD_CARD"
        const val API_NAME_SET_POSITION_CONFIG = "API_NAME_SET_POSITION_CONFIG"
        private const val API_NAME_CONFIG_UPLOAD_IMAGE = "API_NAME_CONFIG_UPLOAD_IMAGE"
        const val API_NAME_CONFIG_VIDEO_ENCODE = "API_NAME_CONFIG_VIDEO_ENCODE"
        const val API_NAME_RESET_DEFAULT_CONFIG = "API_RESET_DEFAULT_CONFIG"

        /**
         * The default is null, but onViewCreated casts the argument to a non-null DeviceEntity, so
         * callers must pass a device or view creation throws.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null): CameraConfigCameraDeviceFragment {
            val fragment = CameraConfigCameraDeviceFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARGUMENT_DEVICE, deviceEntity)
            }
            return fragment
        }
    }

    /**
     * Set once in onViewCreated and changed in place by the success handlers, so later sends and
     * redraws read the values the camera last accepted.
     */
    private lateinit var deviceEntity: DeviceEntity;

    // Taken while the view is created: an answer that comes once the screen has closed still saves through it.
    private lateinit var mDeviceViewModel: DeviceViewModel

    override fun getLayoutId(): Int {
        return R.layout.fragment_camera_config_device
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the callbacks are attached, so the dialog text is set before any send method
        // can show the dialog.
        initProgressDialog(getString(R.string.processing))

        // The cast to a non-null type throws if the argument is missing or not a DeviceEntity.
        deviceEntity =  arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity;
        // ViewModelProvider(this) scopes the view model to this fragment rather than to its
        // activity.
        mDeviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // Each of the four change callbacks checks isConnected first and drops the change silently
        // when offline; the format callback only opens a dialog, with no connectivity check.
        view.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
            ?.setCallback(object : ConfigureDeviceCameraView.OnConfigureDeviceCameraListener {
                override fun onChangeResolution(valueResolution: Int) {
                    if (isConnected(requireContext())){
                        // The video-encode command carries resolution and bit rate together, so
                        // the stored bit rate goes along with the new resolution; picking
                        // resolution 2 while "512" is stored sends (2, "512").
                        sendConfig(valueResolution, deviceEntity.configCamera?.bitrateConfig?.bitrate)
                    }
                }

                override fun onChangeSpeedTransferData(valueBitRate: String) {
                    if (isConnected(requireContext())){
                        // Mirror of the resolution case: the stored resolution goes with the new
                        // bit rate, and it may be null if the camera config has none.
                        sendConfig(deviceEntity.configCamera?.bitrateConfig?.resolution, valueBitRate)
                    }

                }

                override fun onReformatSDCard() {
                    showDialogConfirmFormatSDCard()
                }

                override fun onChangeUploadImage(isUploadImage: Boolean) {
                    if (isConnected(requireContext())){
                        sendConfigUploadImage(isUploadImage)
                    }
                }

                override fun onChangePosition(valuePosition: String) {
                    if (isConnected(requireContext())){
                        sendConfigPosition(valuePosition)
                    }
                }
            })

        // Draws the controls from deviceEntity; the error paths call the same method to put them
        // back to stored values.
        view.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
            ?.updateUI(true, deviceEntity)
    }

    override fun onDestroy() {
        job?.cancel()  // Đảm bảo hủy job khi fragment bị destroy
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Posts true here and false in onStop, so the flag follows whether the screen is in the
        // foreground.
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post(PingCameraEvent(false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Posts true again when the view is torn down, which comes after onStop has already posted
        // false.
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    private fun showDialogConfirmFormatSDCard() {
        val chooseDialog = ChooseDialog.newInstance(getString(R.string.camera_reformat_memory_card), getString(
            R.string.camera_reformat_memory_card_message), getString(R.string.agree), getString(R.string.cancel))
        chooseDialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener{
            override fun onConfirmed() {
                sendCommandFormatSDCard()
            }

            // Cancelling only closes the dialog; no command is sent.
            override fun onCancel() {

            }
        } )

        // requireFragmentManager throws if the fragment is not attached when the user taps format.
        chooseDialog.show(requireFragmentManager(), "DeleteDevice")
    }

    /**
     * Cau hinh chat luong video
     * @param valueBitrate: tốc độ bit video
     */
    private fun sendConfig(valueResolution: Int?, valueBitrate: String?) {
        // With no device token the method returns before showing the dialog or making a call, so
        // the user gets no message.
        val deviceToken = deviceEntity.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        // The token is read on every call, retries included, so a retry after a refresh uses
        // whatever the manager then holds.
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // Positional arguments: resolution goes tenth, bit rate eleventh and the stored fps
        // twelfth, so the frame rate is resent unchanged; every other field is null.
        val data = CameraConfigData(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            valueResolution,
            valueBitrate,
            deviceEntity.configCamera?.bitrateConfig?.fps,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
        val updateConfigRequest = CameraConfigCommand(CameraConfigConst.SET_VIDEO_ENCODE, data)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, updateConfigRequest)
        // Shown before the call; the success, error and failure branches dismiss it, while a retry
        // shows it again through the recursive call.
        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, cameraConfigRequest)
        ApiCallListener.callApi(activity, call, API_NAME_CONFIG_VIDEO_ENCODE,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_CONFIG_VIDEO_ENCODE == strApiName) {
                        // Re-sends the same resolution and bit rate; the retried call registers a
                        // fresh listener with the same tag.
                        sendConfig(valueResolution, valueBitrate)
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    // A response that arrives but is not marked successful only closes the dialog:
                    // no alert, no redraw, and deviceEntity keeps its old values.
                    if (response != null && response.isSuccess){
                        // The alert is skipped when the fragment is detached, but the update and
                        // save below still run.
                        context?.let { ctx ->
                            AppUtils.showAlertMsg(ctx,
                                ctx.getString(R.string.notification),
                                ctx.getString(R.string.camera_update_config_sucessful))
                        }
                        // A null resolution keeps the stored one, but the bit rate is assigned
                        // even when null; sending (null, "1024") keeps the resolution and stores
                        // "1024". If configCamera or bitrateConfig is null, nothing is written yet
                        // the entity is still saved.
                        valueResolution?.let { deviceEntity.configCamera?.bitrateConfig?.resolution = it }
                        deviceEntity.configCamera?.bitrateConfig?.bitrate = valueBitrate
                        mDeviceViewModel.updateDeviceEntity(deviceEntity, null)

                        // Posted after the save is requested, whether or not the config fields
                        // above existed.
                        EventBus.getDefault().post(ChangeResolutionCameraSuccessEvent())
                    }
                }

                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()
                    // Redrawing from deviceEntity, which still holds the previous values, moves
                    // the control back from the rejected choice; view? skips this when the view is
                    // gone.
                    showError(error)
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }

                // Handled exactly like error: dismiss, show the message, redraw from stored
                // values.
                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }
            })
    }

    /**
     * Cau hinh camera thay doi vi tri
     */
    private fun sendConfigPosition(valuePosition: String) {
        // Same token guard as sendConfig: no token means no dialog and no call.
        val deviceToken = deviceEntity.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The position string is the third positional argument; every other field is null.
        val data = CameraConfigData(
            null,
            null,
            valuePosition,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null)
        // Sent through the same sendConfig endpoint as the video settings; only the command
        // constant and data differ.
        val updateConfigRequest = CameraConfigCommand(CameraConfigConst.SET_POSITION_CONFIG, data)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, updateConfigRequest)
        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, cameraConfigRequest)
        ApiCallListener.callApi(activity, call, API_NAME_SET_POSITION_CONFIG,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_SET_POSITION_CONFIG == strApiName) {
                        // Retries with the same position string after a token refresh for this
                        // tag.
                        sendConfigPosition(valuePosition)
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    if (response != null && response.isSuccess){
                        context?.let { ctx ->
                            AppUtils.showAlertMsg(ctx,
                                ctx.getString(R.string.notification),
                                ctx.getString(R.string.camera_update_config_sucessful))
                        }
                        // If configCamera or positionConfig is null the position is not stored,
                        // yet the entity is still saved below.
                        deviceEntity.configCamera?.positionConfig?.position  =valuePosition
                        mDeviceViewModel.updateDeviceEntity(deviceEntity, null)
                    }
                }

                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()
                    showError(error)
                    // Reverts the position control to the stored value after a rejected change.
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }

                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }
            })
    }

    /**
     * Format the SDcard
     */
    private fun sendCommandFormatSDCard() {
        // Called only from the confirm dialog, after the user agrees; the token guard matches the
        // other send methods.
        val deviceToken = deviceEntity.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The format command carries no data, only the command constant.
        val updateConfigRequest = CameraConfigCommand(CameraConfigConst.FORMAT_SD_CARD, null)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, updateConfigRequest)
        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, cameraConfigRequest)
        ApiCallListener.callApi(activity, call, API_NAME_FORMAT_SD_CARD,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_FORMAT_SD_CARD == strApiName) {
                        // Retries the format after a token refresh, without asking the user to
                        // confirm again.
                        sendCommandFormatSDCard()
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    // Nothing in deviceEntity changes on a successful format, so there is no save
                    // and no event.
                    if (response != null && response.isSuccess){
                        context?.let { ctx ->
                            AppUtils.showAlertMsg(ctx,
                                ctx.getString(R.string.notification),
                                ctx.getString(R.string.camera_update_config_sucessful))
                        }
                    }
                }

                // No redraw here, since a format changes no stored setting for the controls to
                // fall back to.
                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }

    /**
     * Che do tu anh bat dong
     * @param isEnableUploadImage: true / false
     */
    private fun sendConfigUploadImage(isEnableUploadImage: Boolean) {
        val deviceToken = deviceEntity.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The flag goes in the seventeenth position and a fixed false in the fourteenth; every
        // other field is null.
        val data = CameraConfigData(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            null,
            null,
            isEnableUploadImage,
            null,
            null,
            null,
            null
        )
        val updateConfigRequest = CameraConfigCommand(CameraConfigConst.SET_CONFIG_UPLOAD_IMAGE, data)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, updateConfigRequest)
        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, cameraConfigRequest)
        ApiCallListener.callApi(activity, call, API_NAME_CONFIG_UPLOAD_IMAGE,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_CONFIG_UPLOAD_IMAGE == strApiName) {
                        // Retries with the same flag after a token refresh for this tag.
                        sendConfigUploadImage(isEnableUploadImage)
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    if (response != null && response.isSuccess){
                        context?.let { ctx ->
                            AppUtils.showAlertMsg(ctx,
                                ctx.getString(R.string.notification),
                                ctx.getString(R.string.camera_update_config_sucessful))
                        }
                        // If configCamera or uploadConfig is null the flag is not stored, though
                        // the entity is still saved.
                        deviceEntity.configCamera?.uploadConfig?.image_upload = isEnableUploadImage
                        mDeviceViewModel.updateDeviceEntity(deviceEntity, null)
                    }
                }

                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()

                    showError(error)
                    // Redraws from deviceEntity so the upload switch returns to its stored state
                    // after the error.
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }

                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                    // Same revert as the error branch, for a call that failed without a server
                    // answer.
                    view?.findViewById<ConfigureDeviceCameraView>(R.id.camera_config_device_frag_view_config)
                        ?.updateUI(true, deviceEntity)
                }
            })
    }
}

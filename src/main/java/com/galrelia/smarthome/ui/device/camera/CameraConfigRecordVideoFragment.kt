/*
 * Drives a camera's recording-mode screen, which offers either motion-triggered recording or
 * recording on a cross line the user draws on a canvas. On view creation it sends a stop-playback
 * request on the IO dispatcher and builds a per-fragment view model from the device in the
 * arguments. It then wires the mode view's callback and loads device detail, redrawing any saved
 * line. Saving a mode sends two camera config requests, one enabling the chosen kind and one
 * disabling the other. A successful response updates the view model, and for motion also the
 * activity-scoped DeviceViewModel. Lifecycle callbacks post PingCameraEvent over EventBus, and
 * onDestroy cancels pending calls and the coroutine job.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.ModeRecordCameraView
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.camera.event.PingCameraEvent
import com.galrelia.smarthome.ui.device.camera.view.CustomCanvasForDraw
import com.galrelia.smarthome.ui.device.camera.viewmodel.CameraConfigRecordVideoViewModel
import com.galrelia.smarthome.ui.device.camera.viewmodel.CameraConfigRecordVideoViewModelFactory
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.awaitResponse

/**
 * Expects its device under ARGUMENT_DEVICE, as set by newInstance; a missing argument leaves the
 * view model with a null entity, and the config senders then return early.
 */
class CameraConfigRecordVideoFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated before stopPlayback, setupActionDevice and updateUINameCamera, all
     * of which read it, so those calls must stay after the assignment.
     */
    private lateinit var viewmodel: CameraConfigRecordVideoViewModel
    /**
     * Scoped to the hosting activity rather than this fragment, so an updated entity pushed here
     * is seen by other screens of the same activity; created on first use, which is after a
     * successful motion config.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_camera_config_record_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initProgressDialog(getString(R.string.processing))
        // The top padding equals the status bar height so content starts below it, on the
        // screen's own background. The host activity must be a BaseActivity for the cast.
        view.setPadding(view.paddingLeft, (activity as BaseActivity).getStatusBarHeight(), view.paddingRight, view.paddingBottom)

        // The shared title bar's menu is disabled and made INVISIBLE, which keeps its space in the
        // layout instead of collapsing it.
        requireView().findViewById<LinearLayout>(R.id.menu)?.isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.menu)?.visibility = View.INVISIBLE

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setSafeOnClickListener {
                backFragment(1)
            }

        requireView().findViewById<TextView>(R.id.title_bar)?.text =
            getString(R.string.camera_establish_virtual_fence)

        // Cast to a nullable type, so a missing or null argument gives null instead of throwing.
        val deviceEntity = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        viewmodel = ViewModelProvider(
            this,
            CameraConfigRecordVideoViewModelFactory(deviceEntity)
        ).get(CameraConfigRecordVideoViewModel::class.java)

        // Reads viewmodel.deviceEntity inside its coroutine, so it relies on the assignment just
        // above.
        stopPlayback()
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setOnClickListener { backFragment(1) }

        // set location
        val nameArea = deviceEntity?.area?.name
        val areaTypeToken = deviceEntity?.area?.areaTypeToken
        // The location row appears only when the area has a non-empty name and its type token is
        // exactly "room"; a token such as "floor", or an empty name, hides the row.
        if (!nameArea.isNullOrEmpty()
            && !areaTypeToken.isNullOrEmpty()
            && areaTypeToken == "room"
        ) {
            requireView().findViewById<LinearLayout>(R.id.ln_location)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.device_location)?.text = nameArea
        } else {
            requireView().findViewById<LinearLayout>(R.id.ln_location)?.visibility = View.GONE
        }

        // Setup for Action Device
        setupActionDevice()

        initDrawCrossLine()

        updateUINameCamera()

        requireView().findViewById<ModeRecordCameraView>(R.id.mode_record_camera_frag_view_mode_record_camera)
            ?.let { viewModeRecordCamera ->
                viewModeRecordCamera.setCallback(object : ModeRecordCameraView.OnModeRecordCameraListener {
                    override fun onAgree(typeRecord: ModeRecordCameraView.TypeRecord, sensitivityName: String) {
                        Log.d(TAG, "onAgree typeRecord:${typeRecord.name}; sensitivityName:$sensitivityName")
                        // Motion mode enables motion with the chosen sensitivity and disables the
                        // line config. It sends the last saved positions from the view model, not
                        // the canvas contents, and these may be null.
                        when (typeRecord.type) {
                            ModeRecordCameraView.TypeRecord.TYPE_RECORD_WHEN_HAS_MOTION.type -> {
                                sendConfigMotion(true, sensitivityName)

                                val listPosition: List<String>? = viewmodel.lineConfigPosition
                                LogUtils.d("listPosition of type motion $listPosition")
                                sendConfigCrossLine(false, listPosition, sensitivityName)
                            }
                            else -> {
                                // Custom mode reads what the user drew; when exactly four entries
                                // are "0", the saved line is used instead, so an untouched canvas
                                // resubmits the existing line.
                                var listPosition: List<String>? = requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.listPosition
                                if (listPosition?.filter { it == "0" }?.size == 4) {
                                    listPosition = viewmodel.lineConfigPosition
                                }

                                Logger.d("listPosition of custom: $listPosition")
                                Logger.d("customCanvas width: ${ requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.width}")
                                Logger.d("customCanvas height: ${ requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.height}")
                                Logger.d("listPosition of type cross line $listPosition")
                                // Both requests are fired back to back without waiting on each
                                // other; only the motion request shows the progress dialog.
                                if (isValidListPositionCrossLine(listPosition)) {
                                    sendConfigCrossLine(true, listPosition, sensitivityName)
                                    sendConfigMotion(false, sensitivityName)
                                } else {
                                    context?.let {
                                        AppUtils.showAlertMsg(
                                            it, getString(R.string.notification),
                                                getString(R.string.camera_please_draw_valid_crossline))
                                    }
                                }
                            }
                        }
                    }

                    // When the canvas is shown, the saved line is drawn inside post so it runs
                    // after layout, once the canvas has its size.
                    override fun setVisibleDrawLine(isShow: Boolean) {
                        setVisibleViewDrawLine(isShow)
                        if (isShow) {
                            val lineConfigPosition = viewmodel.lineConfigPosition
                            if (isValidListPositionCrossLine(lineConfigPosition)) {
                                requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.post {
                                    requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)
                                        ?.drawALine(lineConfigPosition)
                                }
                            }
                        }
                    }
                })
                viewModeRecordCamera.updateUIData(deviceEntity)
            }

        // The detail callback refreshes the mode view with the fetched entity, shows the canvas
        // only when motion config is off, and redraws the stored line if it passes validation.
        context?.let { context ->
            viewmodel.getDetailDevice(requireActivity(), context, action = {
                requireView().findViewById<ModeRecordCameraView>(R.id.mode_record_camera_frag_view_mode_record_camera)
                    ?.updateUIData(it)

                val motionConfigEnable = viewmodel.motionConfigEnable
                setVisibleViewDrawLine(!motionConfigEnable)

                val lineConfigPosition = viewmodel.lineConfigPosition
                if (!motionConfigEnable && isValidListPositionCrossLine(lineConfigPosition)) {
                    // Khi dang set type = record_when_has_motion --> chi enable config motion
                    // Khi chuyen sang type customer --> moi hien thi va cho phep ve cross line
                    requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.post {
                        requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)
                            ?.drawALine(lineConfigPosition)
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Posts true when resumed; onStop posts false and onDestroyView posts true again, so the
        // last event after leaving the screen is true.
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post(PingCameraEvent(false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    /**
     * GONE removes the canvas from layout entirely rather than only hiding it.
     */
    fun setVisibleViewDrawLine(isShow: Boolean) {
        requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)
            ?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * A line is valid when it has at least four entries and every entry is above zero, including
     * any beyond the fourth. Its two points must also differ. For example, ["10","20","10","20"]
     * fails because entries 0 and 2 match and entries 1 and 3 match, while ["10","20","30","20"]
     * passes. A null list fails.
     */
    fun isValidListPositionCrossLine(listPosition: List<String>?): Boolean {
        listPosition?.let {
            if (it.size < 4) {
                return false
            }
            it.forEach { IntVal ->
                if (IntVal.toInt() <= 0) {
                    return false
                }
            }

            // Entries are compared as strings here, after the numeric check above.
            val horizontalView = it[0] == it[2]
            val verticalView = it[1] == it[3]
            if (horizontalView && verticalView) {
                return false
            }

            return listPosition.size > 0
        }
        return false
    }

    private fun initDrawCrossLine() {
        requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)?.setDebugMode(false)
    }

    /**
     * Uses the entity from the arguments; the later detail fetch does not rewrite these two
     * labels.
     */
    private fun updateUINameCamera() {
        requireView().findViewById<TextView>(R.id.mode_record_camera_frag_tv_name_camera)?.text =
            viewmodel.deviceEntity?.deviceName

        requireView().findViewById<TextView>(R.id.mode_record_camera_frag_tv_name_room)?.text =
            viewmodel.deviceEntity?.area?.name
    }

    private fun setupActionDevice() {
        // The edit icon is made visible and clickable only for owners or admins; otherwise it
        // keeps whatever visibility the layout gives it.
        if (isOwnerOrAdmin()) {
            requireView().findViewById<ImageView>(R.id.txt_edit)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.txt_edit)
                ?.setSafeOnClickListener {
                    handleEditAction()
                }
        }
    }

    /**
     * Handle Edit Action
     */
    private fun handleEditAction() {
        // Adds the function screen into the com.mukesh.R.id.content container, passing the current
        // device entity.
        FragmentUtils.addFragment(fragmentManager,
            CameraFunctionFragment.newInstance(viewmodel.deviceEntity),
            com.mukesh.R.id.content, true
        )
    }

    /**
     * Holds the most recent motion call so onDestroy can cancel it; each new send replaces the
     * reference.
     */
    private var callApiConfigMotion: Call<BaseResponse<Any>>? = null
    /**
     * Returns silently when the device has no token. Otherwise it sends SET_MOTION_CONFIG with the
     * given enable flag and sensitivity through ApiCallListener, keyed by
     * API_NAME_CONFIG_RECORD_VIDEO.
     */
    fun sendConfigMotion(isEnable: Boolean, sensitivityName: String) {
        val deviceToken = viewmodel.deviceEntity?.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }

        val token = AppTokenManager.getInstance().getAccessToken(context)

        val data = CameraConfigData(
            sensitivity = sensitivityName,
            enable = isEnable
        )

        val request = CameraConfigRequest(
            deviceToken!!,
            CameraConfigCommand(CameraConfigConst.SET_MOTION_CONFIG, data)
        )
        Log.d(TAG, "sendConfigMotion with request: ${Gson().toJson(request)}")

        showProcessDialog()
        callApiConfigMotion =
            ApiUtils.getCameraService().sendConfig(
                token,
                request
            )
        ApiCallListener.callApi(
            activity, callApiConfigMotion, API_NAME_CONFIG_RECORD_VIDEO,
            object : ApiResponseListener<BaseResponse<Any>> {

                // After a token refresh for this API name, the whole method runs again with the
                // same arguments. It reads the access token afresh and creates a new call.
                override fun refreshTokenCompleted(strApiName: String?) {
                    when (strApiName) {
                        API_NAME_CONFIG_RECORD_VIDEO -> {
                            sendConfigMotion(isEnable, sensitivityName)
                        }
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    // Ignores results arriving after the fragment is detached, since the handlers
                    // below need its context and view models.
                    if (!isAdded) {
                        return
                    }
                    dismissProcessDialog()
                    if (response != null && response.isSuccess) {
                        AppUtils.showAlertMsg(context,
                            getString(R.string.notification),
                            getString(R.string.camera_update_config_sucessful),
                            getString(R.string.close))
                        // Stores the values that were sent, not values read back from the
                        // response, so the view model mirrors the request.
                        viewmodel.setMotionConfig(data.enable, data.sensitivity)

                        mDeviceViewModel.updateDeviceEntity(viewmodel.deviceEntity, null)
                    } else {
                        // A response that is null or unsuccessful pops one fragment instead of
                        // showing an error.
                        backFragment(1)
                    }
                }

                // Both error paths close the dialog opened before the call and show the message.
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
     * Holds the most recent line call so onDestroy can cancel it; each new send replaces the
     * reference.
     */
    private var callApiConfigCrossLine: Call<BaseResponse<Any>>? = null
    /**
     * Follows the same flow as sendConfigMotion but with SET_LINE_CONFIG and the line positions,
     * keyed by API_NAME_SET_LINE_CONFIG. It shows no progress dialog and no success alert.
     */
    fun sendConfigCrossLine(isEnable: Boolean, listPosition: List<String>?, sensitivityName: String) {
        val deviceToken = viewmodel.deviceEntity?.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }

        val token = AppTokenManager.getInstance().getAccessToken(context)

        val data = CameraConfigData(
            sensitivity = sensitivityName,
            line_position = listPosition,
            enable = isEnable
        )

        val request = CameraConfigRequest(
            deviceToken!!,
            CameraConfigCommand(CameraConfigConst.SET_LINE_CONFIG, data)
        )

        Log.d(TAG, "sendConfigCrossLine with request: ${Gson().toJson(request)}")

        callApiConfigCrossLine =
            ApiUtils.getCameraService().sendConfig(
                token,
                request
            )
        ApiCallListener.callApi(
            activity, callApiConfigCrossLine, API_NAME_SET_LINE_CONFIG,
            object : ApiResponseListener<BaseResponse<Any>> {

                override fun refreshTokenCompleted(strApiName: String?) {
                    when (strApiName) {
                        API_NAME_SET_LINE_CONFIG -> {
                            sendConfigCrossLine(isEnable, listPosition, sensitivityName)
                        }
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    if (!isAdded) {
                        return
                    }
                    if (response != null && response.isSuccess) {
                        // On success the sent positions become the saved line and the canvas is
                        // reset. A later redraw then comes from the view model rather than from
                        // the user's strokes.
                        viewmodel.setLineConfigPosition(listPosition)
                        requireView().findViewById<CustomCanvasForDraw>(R.id.mode_record_camera_frag_custom_canvas)
                            ?.resetView()
                    } else {
                        // A response that is null or unsuccessful pops one fragment.
                        backFragment(1)
                    }
                }

                override fun error(strApiName: String?, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String?, message: String) {
                    showError(message)
                }
            })
    }

    /**
     * Sends SET_STOP_PLAYBACK with the Android ID as tempcode, off the main thread. awaitResponse
     * suspends until the HTTP response arrives. The body is only logged; nothing on screen depends
     * on it.
     */
    private fun stopPlayback() {
        launch {
            withContext(Dispatchers.IO) {
                val deviceToken = viewmodel.deviceEntity?.deviceToken
                val tempcode = AppUtils.getAndroidId(context)
                // Without a device token, no request is made.
                if (TextUtils.isEmpty(deviceToken)) {
                    return@withContext
                }
                val token = AppTokenManager.getInstance().getAccessToken(context)
                val request = CameraConfigRequest(
                    deviceToken!!,
                    CameraConfigCommand(CameraConfigConst.SET_STOP_PLAYBACK),
                    tempcode
                )
                val call = ApiUtils.getCameraService().stopPlayback(token, request)
                val response = call?.awaitResponse()
                response?.let { httpResponse ->
                    val stopPlaybackResponse = httpResponse.body()
                    LogUtils.d("selectVideo " + Gson().toJson(stopPlaybackResponse))
                }
            }
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onDestroy() {
        // Both pending config calls are cancelled and cleared, and the coroutine job is cancelled,
        // before the base class tears down.
        callApiConfigCrossLine?.cancel()
        callApiConfigCrossLine = null

        callApiConfigMotion?.cancel()
        callApiConfigMotion = null

        job.cancel()
        super.onDestroy()
    }

    companion object {
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        /**
         * These names are passed to ApiCallListener and matched in refreshTokenCompleted to decide
         * which request to repeat.
         */
        const val API_NAME_CONFIG_RECORD_VIDEO = "API_NAME_CONFIG_RECORD_VIDEO"
        const val API_NAME_SET_LINE_CONFIG = "SET_LINE_CONFIG"
        const val API_STOP_PLAYBACK = "API_STOP_PLAYBACK"

        const val TAG = "CameraConfigRecordVideo"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param deviceEntity Device infor.
         * @return A new instance of fragment CameraConfigRecordVideoFragment.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null
        ) = CameraConfigRecordVideoFragment().apply {
            // The entity may be null; onViewCreated reads it back under the same key.
            arguments = Bundle().apply {
                putSerializable(ARGUMENT_DEVICE, deviceEntity)
            }
        }
    }

}

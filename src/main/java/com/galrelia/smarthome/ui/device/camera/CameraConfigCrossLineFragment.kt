/*
 * Shows a camera's live video and lets the user draw a crossing line on a canvas over it, pick a
 * sensitivity and an on/off switch, then sends all three to the device as a line config. The
 * device arrives as a fragment argument; onCreateView reads the room address, id and pin from it,
 * and onViewCreated wires the controls and asks for the audio permission. Only once that
 * permission is granted does performCamera join the video room, and onMessage hides the spinner
 * when the room first answers. onDestroyView tears down the room and the renderer. Saving goes
 * through sendConfig, which calls the camera service and retries itself after a token refresh.
 */
package com.galrelia.smarthome.ui.device.camera

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton

import com.google.gson.reflect.TypeToken
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.TurnServer
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.janus.PeerConnectionParameters
import com.galrelia.smarthome.ui.device.camera.janus.test.Callback
import com.galrelia.smarthome.ui.device.camera.janus.test.Constant
import com.galrelia.smarthome.ui.device.camera.janus.test.VideoRoomTest
import com.galrelia.smarthome.ui.device.camera.view.CustomCanvasForDraw
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Acts as the Callback for VideoRoomTest (onMessage, attachPluginSuccess) and as the
 * PermissionResult for PermissionUtil, so both the room and the permission request report back
 * into this fragment.
 */
class CameraConfigCrossLineFragment : BaseFragment(), Callback, PermissionUtil.PermissionResult {
    private var mDevice: DeviceEntity? = null
    /**
     * Sent as-is by sendConfig. It takes the stored level on load and changes when a sensitivity
     * radio button is clicked.
     */
    private var mSensitivity: String? = CameraConfigConst.Sensitivity.Medium.name
    /**
     * Set once in onCreateView from the device's camera config, falling back to "" when any link
     * in the chain is null, so the later non-null assertions in performCamera hold.
     */
    private var mJanusUri: String? = null
    /**
     * Parsed from the stored TURN server JSON in initVideoRoom; it stays null when that stored
     * string is empty.
     */
    private var mJanusTurnServer: List<TurnServer>? = null
    private var mRoomId: String? = null
    private var mRoomPin: String? = null

    private var peerConnectionParameters: PeerConnectionParameters? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var videoRoomTest: VideoRoomTest? = null

    companion object {
        const val TAG = "CameraConfigCrossLineFragment"
        const val EXTRA_VIDEO_CALL = "org.bradarex.apprtc.VIDEO_CALL"
        const val EXTRA_VIDEO_FPS = "org.bradarex.apprtc.VIDEO_FPS"
        const val EXTRA_VIDEO_BITRATE = "org.bradarex.apprtc.VIDEO_BITRATE"
        const val EXTRA_VIDEOCODEC = "org.bradarex.apprtc.VIDEOCODEC"
        const val EXTRA_HWCODEC_ENABLED = "org.bradarex.apprtc.HWCODEC"
        const val EXTRA_FLEXFEC_ENABLED = "org.bradarex.apprtc.FLEXFEC"
        const val EXTRA_AUDIO_BITRATE = "org.bradarex.apprtc.AUDIO_BITRATE"
        const val EXTRA_AUDIOCODEC = "org.bradarex.apprtc.AUDIOCODEC"
        const val EXTRA_NOAUDIOPROCESSING_ENABLED = "org.bradarex.apprtc.NOAUDIOPROCESSING"
        const val EXTRA_AECDUMP_ENABLED = "org.bradarex.apprtc.AECDUMP"
        const val EXTRA_SAVE_INPUT_AUDIO_TO_FILE_ENABLED = "org.bradarex.apprtc.SAVE_INPUT_AUDIO_TO_FILE"
        const val EXTRA_OPENSLES_ENABLED = "org.bradarex.apprtc.OPENSLES"
        const val EXTRA_DISABLE_BUILT_IN_AEC = "org.bradarex.apprtc.DISABLE_BUILT_IN_AEC"
        const val EXTRA_DISABLE_BUILT_IN_AGC = "org.bradarex.apprtc.DISABLE_BUILT_IN_AGC"
        const val EXTRA_DISABLE_BUILT_IN_NS = "org.bradarex.apprtc.DISABLE_BUILT_IN_NS"
        const val EXTRA_DISABLE_WEBRTC_AGC_AND_HPF =
            "org.bradarex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL"
        const val EXTRA_ENABLE_RTCEVENTLOG = "org.bradarex.apprtc.ENABLE_RTCEVENTLOG"
        const val EXTRA_USE_LEGACY_AUDIO_DEVICE = "org.bradarex.apprtc.USE_LEGACY_AUDIO_DEVICE"
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        const val API_NAME_SET_LINE_CONFIG : String = "SET_LINE_CONFIG"

        /**
         * The bundle holds only the device, so every EXTRA_* lookup in onCreateView falls back to
         * its default unless a caller adds those keys itself. A null device is allowed; the
         * fragment then has no room data and sendConfig returns early.
         */
        fun newInstance(selectDevice: DeviceEntity? = null): CameraConfigCrossLineFragment {
            val fragment = CameraConfigCrossLineFragment()
            val bundle = Bundle()
            bundle.putSerializable(
                ARGUMENT_DEVICE,
                selectDevice
            )
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_camera_cross_line, container, false)
        val args = arguments
        // The safe cast yields null when the argument is missing, and every later use of mDevice
        // goes through ?. for that reason.
        mDevice = args?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        mJanusUri = mDevice?.configCamera?.webrtc_sig_server_ip ?: ""
        mRoomId = mDevice?.configCamera?.webrtc_roomid ?: ""
        mRoomPin = mDevice?.configCamera?.secureRoomConfig?.pin ?: ""

        remoteRenderer = view.findViewById(R.id.remote_video_view)
        // Each parameter is read from the arguments with the same default given twice: once for a
        // missing key and once, through ?:, for a null arguments bundle.
        peerConnectionParameters = PeerConnectionParameters(
            arguments?.getBoolean(EXTRA_VIDEO_CALL, true) ?: true,
            0,
            0,
            arguments?.getInt(EXTRA_VIDEO_FPS, 0) ?: 0,
            arguments?.getInt(EXTRA_VIDEO_BITRATE, 0) ?: 0,
            arguments?.getString(EXTRA_VIDEOCODEC),
            arguments?.getBoolean(EXTRA_HWCODEC_ENABLED, true) ?: true,
            arguments?.getBoolean(EXTRA_FLEXFEC_ENABLED, false) ?: false,
            arguments?.getInt(EXTRA_AUDIO_BITRATE, 0) ?: 0,
            arguments?.getString(EXTRA_AUDIOCODEC),
            arguments?.getBoolean(EXTRA_NOAUDIOPROCESSING_ENABLED, false) ?: false,
            arguments?.getBoolean(EXTRA_AECDUMP_ENABLED, false) ?: false,
            arguments?.getBoolean(EXTRA_SAVE_INPUT_AUDIO_TO_FILE_ENABLED, false) ?: false,
            arguments?.getBoolean(EXTRA_OPENSLES_ENABLED, false) ?: false,
            arguments?.getBoolean(EXTRA_DISABLE_BUILT_IN_AEC, false) ?: false,
            arguments?.getBoolean(EXTRA_DISABLE_BUILT_IN_AGC, false) ?: false,
            arguments?.getBoolean(EXTRA_DISABLE_BUILT_IN_NS, false) ?: false,
            arguments?.getBoolean(EXTRA_DISABLE_WEBRTC_AGC_AND_HPF, false) ?: false,
            arguments?.getBoolean(EXTRA_ENABLE_RTCEVENTLOG, false) ?: false,
            arguments?.getBoolean(EXTRA_USE_LEGACY_AUDIO_DEVICE, false) ?: false,
            null
        )
        return view
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val mTitle = getString(R.string.camera_config_cross_line)
        setTitle(view, mTitle)
        // INVISIBLE rather than GONE keeps the location row's space in the layout; its text is
        // still filled in below.
        val lnDeviceLocation = requireView().findViewById<LinearLayout>(R.id.ln_location)
        if (lnDeviceLocation != null) {
            lnDeviceLocation.visibility = View.INVISIBLE
        }
        val tvDeviceLocation = requireView().findViewById<TextView>(R.id.device_location)
        if (tvDeviceLocation != null) {
            tvDeviceLocation.text = mDevice?.area?.name
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener { activity?.onBackPressed() }

        initDrawCrossLine()
        initSensitiveConfigValue()

        // Save handler. It takes the line drawn on the canvas first, then the line already stored
        // on the device. If neither exists, or every entry is "0", it shows a warning and sends
        // nothing. For example, ["0","0","0","0"] gives the warning, while ["12","0","0","0"] is
        // sent.
        requireView().findViewById<AppCompatButton>(R.id.btnSave)?.setOnClickListener {
            var listPosition: List<String>? = null
            listPosition = requireView().findViewById<CustomCanvasForDraw>(R.id.customCanvas)?.listPosition
            LogUtils.d("listPosition: " + listPosition?.toString())

            LogUtils.d("customCanvas width: " + requireView().findViewById<CustomCanvasForDraw>(R.id.customCanvas)?.width)
            LogUtils.d("customCanvas height: " + requireView().findViewById<CustomCanvasForDraw>(R.id.customCanvas)?.height)
            // Nothing drawn: fall back to the line already saved on the device
            if (listPosition.isNullOrEmpty()) {
                listPosition = mDevice?.configCamera?.lineConfig?.linePosition
                if (!listPosition.isNullOrEmpty()) {
                    LogUtils.d("crosslines: " + listPosition?.toString())
                }
            }
            // none { it != "0" } is true only when every entry equals "0", which treats an
            // all-zero line as not drawn.
            if (listPosition.isNullOrEmpty() || listPosition?.none { it != "0" }  == true) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.camera_config_crossline_warning)
                )
            } else {
                sendConfig(listPosition)
            }
        }
        // The video room is not joined here: granting the permission calls onGrantedAll, which
        // starts performCamera, and refusing it calls onError, which leaves the screen.
        requestPermission()

        // Each sensitivity click stores the matching level and unchecks the other two buttons
        // itself, so exactly one of the three stays checked.
        requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.setOnClickListener {
            this.mSensitivity = CameraConfigConst.Sensitivity.High.name
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false

        }
        requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.setOnClickListener {
            this.mSensitivity = CameraConfigConst.Sensitivity.Medium.name
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.setOnClickListener {
            this.mSensitivity = CameraConfigConst.Sensitivity.Low.name
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
        }
    }

    private fun initDrawCrossLine() {
        requireView().findViewById<CustomCanvasForDraw?>(R.id.customCanvas)?.setDebugMode(false)
    }

    /**
     * Matches the stored level against the enum names, case-sensitively. A null or unknown value
     * (String?.equals returns false on null) ends in the last branch, which checks Medium. The
     * Medium and fallback branches leave mSensitivity alone and rely on its initial Medium value.
     */
    private fun initSensitiveConfigValue() {
        val sensitivityConfig = mDevice?.configCamera?.motionConfig?.sensitivity
        if (sensitivityConfig.equals(CameraConfigConst.Sensitivity.High.name)) {
            this.mSensitivity = CameraConfigConst.Sensitivity.High.name
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        } else if (sensitivityConfig.equals(CameraConfigConst.Sensitivity.Medium.name)) {
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        } else if (sensitivityConfig.equals(CameraConfigConst.Sensitivity.Low.name)) {
            this.mSensitivity = CameraConfigConst.Sensitivity.Low.name
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = true
        } else {
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        }
    }

    /**
     * Tears down the room and the renderer when the view is destroyed. performCamera is reached
     * only through the permission result.
     */
    override fun onDestroyView() {
        disconnectRoom()
        super.onDestroyView()
    }

    override fun onGrantedAll() {
        performCamera()
    }

    override fun onError() {
        activity?.onBackPressed()
    }

    /**
     * Called by VideoRoomTest when the plugin attaches; nothing extra is done at that point.
     */
    override fun attachPluginSuccess() {

    }

    /**
     * Requests only RECORD_AUDIO; the answer comes back through onGrantedAll or onError.
     */
    fun requestPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(arrayOf(
            Manifest.permission.RECORD_AUDIO
        ))
    }

    /**
     * The spinner shown here stays up until onMessage hides it. The camera token is passed as the
     * feed id.
     */
    private fun performCamera() {
        val cameraToken = AppTokenManager.getInstance().getCameraToken(context)
        showDialogLoading()
        initVideoRoom(mJanusUri!!, mRoomId!!, mRoomPin ?: "", cameraToken, "vsmarthome")
    }

    /**
     * Order matters: the EglBase is set before initializeMediaContext and Start, and the renderer
     * is then initialised with the EglBase taken back from videoRoomTest, so video and renderer
     * share one EGL context.
     */
    private fun initVideoRoom(url: String, roomId: String, roomPin: String?, feedId: String, userName: String?) {
        val gSonTurnServer: String = AppTokenManager.getInstance().getCameraTurnServer(context)
        if (!gSonTurnServer.isNullOrEmpty()) {
            // A TypeToken is needed because the generic List<TurnServer> type is erased at runtime
            // and Gson could not tell the element type otherwise.
            val turnServerType = object : TypeToken<List<TurnServer>>() {}.type
            this.mJanusTurnServer = mGson?.fromJson<List<TurnServer>>(
                gSonTurnServer,
                turnServerType
            )
        }

        // url holds only the gateway's host (webrtc_sig_server_ip), so the room is reached at the
        // gateway's address, as the live view reaches it.
        videoRoomTest = VideoRoomTest(Constant.JANUS_URI, mJanusTurnServer, roomId, roomPin, feedId, userName, null, null, this)
        videoRoomTest?.setEglBase(EglBase.create())
        videoRoomTest?.initializeMediaContext(peerConnectionParameters, context, 1920, 1080, 60)
        videoRoomTest?.Start()
        videoRoomTest?.eglBase?.let { initRender(it) }
    }

    /**
     * The spinner is hidden on any message, not only on "created", and the hiding goes through
     * runOnUiThread so the view change runs on the UI thread. getString throws JSONException when
     * the "videoroom" key is missing; that is caught and printed. A null msg gives a null value
     * and logs nothing.
     */
    override fun onMessage(msg: JSONObject?) {
        activity?.runOnUiThread{
            hideDialogLoading()
        }
        try {
            val videoroom = msg?.getString("videoroom");
            if (videoroom == "created") {
                LogUtils.d("videoroom created")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * SCALE_ASPECT_FIT keeps the stream's aspect ratio inside the view, and the hardware scaler is
     * turned off.
     */
    private fun initRender(eglBase: EglBase) {
        remoteRenderer?.init(eglBase.eglBaseContext, null);
        remoteRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer?.setEnableHardwareScaler(false);
    }

    /**
     * The last frame is cleared before release so nothing stale stays on the surface.
     */
    private fun releaseRender() {
        if (remoteRenderer != null) {
            remoteRenderer?.clearImage();
            remoteRenderer?.release();
        }
    }

    /**
     * Setting videoRoomTest to null after Destroy means a second call skips the room and only
     * releases the renderer.
     */
    private fun disconnectRoom() {
        if (videoRoomTest != null) {
            videoRoomTest?.Destroy();
            videoRoomTest = null;
        }
        releaseRender()
    }

    private fun showDialogLoading() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progressBar.visibility = View.VISIBLE;
        }
    }

    private fun hideDialogLoading() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progressBar.visibility = View.GONE;
        }
    }

    /**
     * Builds a SET_LINE_CONFIG command from the current sensitivity, the enable switch (false if
     * the switch view is missing) and the given positions, then wraps it with the device token. It
     * returns silently, with no dialog, when the device has no token.
     */
    private fun sendConfig(listPositionResult: List<String>?) {
        val device_token = mDevice?.deviceToken
        if (TextUtils.isEmpty(device_token)) return
        val mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
        val lineEnable = requireView().findViewById<SwitchButton>(R.id.switchEnable)?.isChecked ?: false
        val cameraBody = CameraConfigData(sensitivity = mSensitivity, enable = lineEnable, line_position = listPositionResult )
        val request = CameraConfigCommand(CameraConfigConst.SET_LINE_CONFIG, cameraBody)
        val cameraRequest = CameraConfigRequest(device_token, request)
        showProcessDialog()

        val call = ApiUtils.getCameraService().sendConfig(mAccessToken, cameraRequest)
        ApiCallListener.callApi(activity, call, API_NAME_SET_LINE_CONFIG, object : ApiResponseListener<BaseResponse<Any>> {
            // After the shared listener refreshes the access token, the whole call is rebuilt with
            // the same positions, so the new token is read again from AppTokenManager.
            override fun refreshTokenCompleted(apiName: String?) {
                if (API_NAME_SET_LINE_CONFIG == apiName) {
                    sendConfig(listPositionResult)
                }
            }

            // On a successful response the canvas is reset, so the next save falls back to the
            // stored line unless a new one is drawn. On an unsuccessful response the screen goes
            // back one fragment.
            override fun success(apiName: String?, entity: BaseResponse<Any>?) {
                dismissProcessDialog()
                if (entity?.isSuccess() == true) {
                    Toast.makeText(
                        context,
                        "Send set line config successful",
                        Toast.LENGTH_LONG
                    ).show()

                    requireView().findViewById<CustomCanvasForDraw?>(R.id.customCanvas)?.resetView()
                } else {
                    backFragment(1)
                }
            }

            // Both error and failure close the process dialog and show the message; neither leaves
            // the screen.
            override fun error(apiName: String?, error: String) {
                dismissProcessDialog()
                showError(error)
            }

            override fun failure(apiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }
        })
    }
}

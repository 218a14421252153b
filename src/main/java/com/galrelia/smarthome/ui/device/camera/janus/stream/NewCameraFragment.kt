/*
 * onCreateView reads the device from the arguments. onViewCreated then wires the buttons, the
 * orientation listener, a power-save receiver and the device's MQTT topics, and either shows the
 * disconnected screen or starts the stream. Starting the stream requests a camera token from
 * CameraViewModel. The first token that arrives while no room exists builds a VideoRoomTest, which
 * draws into remoteRender through remoteProxyVideoSink. Reconnects and returns from other screens
 * destroy the room and build it again from a new token. onDestroyView releases the room, the
 * renderer and the listeners. MQTT messages are handed to OnMessageEventWork in the fragment's
 * coroutine scope.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.LeaveRoomRequest
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.service.device.camera.RevokeOwnerRequest
import com.galrelia.smarthome.service.device.camera.TurnServer
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.automation.ActionDeviceAdapter
import com.galrelia.smarthome.ui.device.camera.CameraHistoryFragment
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.ui.device.camera.janus.PeerConnectionParameters
import com.galrelia.smarthome.ui.device.camera.janus.test.Constant
import com.galrelia.smarthome.ui.device.camera.janus.test.VideoRoomTest
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import java.util.Timer
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/** The scope one MQTT message is handled in: the fragment and the message. */
internal class OnMessageEventScope(val fragment: NewCameraFragment, val result: MsgMqttData)

/** A step run on behalf of the fragment (its outer owner). */
class OnMessageEventStep(val outer: NewCameraFragment)

/** Ties an API answer back to the fragment. */
class OwnerAnswerTarget(val fragment: NewCameraFragment)

/** The answer to cameraRegisterOwner when the stream starts: stores ownership, tells others. */
fun registerOwnerListener(fragment: NewCameraFragment): ApiResponseListener<CameraOwnerResponse> =
    OwnerChangeListener(OwnerAnswerTarget(fragment))

/**
 * Live view of one camera: gets a Janus token, joins the camera's video room through VideoRoomTest,
 * shows the remote video, and handles the camera's MQTT topics (owner, info, status).
 */
class NewCameraFragment : BaseFragment() {
    /**
     * Also the tag a PopBackFragment event must carry for this screen to react to it.
     */
    val TAG = "NewCameraFragment"
    /**
     * Set in onCreateView; reading it earlier throws because it is still uninitialised.
     */
    lateinit var mDevice: DeviceEntity
    var mListAnotherDevices: MutableList<DeviceEntity> = ArrayList()
    var mDeviceAdapter: ActionDeviceAdapter? = null
    /**
     * Filled in onViewCreated, and empty when no token is stored. sendConfigResolution reads the
     * token afresh instead of using this field.
     */
    var mAccessToken: String = ""
    var mLastClickTime = 0L
    var isRecording = false
    /**
     * Restarts at zero with each recording and is reset by stopRecording. RecordTimerTask is
     * scheduled every second while recording runs.
     */
    var recordTimeCount = 0
    private var recordTimer: Timer? = null
    var isPlayRemoteSound = true
    /**
     * The microphone goes live only when remote sound, talk and live view are all on; see the
     * btnTalk listener.
     */
    var mAudioCall = false
    @JvmField
    var isPlayLive = true
    var shouldTryReconnect = false
    /**
     * Cleared while history covers this screen, and set again by the PopBackFragment handler.
     */
    var isCurrentVisible = true
    /**
     * Gates the resolution dialog and decides whether logOut also revokes ownership.
     */
    var isPeopleOwner = false
    var supportTalk2Way = false
    var connectingTimeCount = 0
    var mIsPlayback = false
    var isInitViewStreamming = false
    @JvmField
    var videoRoomTest: VideoRoomTest? = null
    var remoteRender: SurfaceViewRenderer? = null
    /**
     * Created once with the fragment and shared by every room. initRender points it at the
     * renderer, disconnectWebRtc detaches it, and each VideoRoomTest is given this same sink.
     */
    val remoteProxyVideoSink = ralritix.janusclientapi.JanusServer.ProxyVideoSink(CallbackProxyVideoSink(this))
    var jobAnimationPlayPause: Job? = null
    var mDialogOptionResolution: OptionResolutionCameraBottomSheet? = null
    /**
     * Created on first use, and the same reference is returned afterwards, unlike the viewModel
     * getter below.
     */
    val mDeviceViewModel: DeviceViewModel? by lazy { ViewModelProvider(this)[DeviceViewModel::class.java] }
    /** Asked of the fragment's store each time: DeviceUtils adds a cached instance again, whose earlier model is cleared. */
    val viewModel: CameraViewModel
        get() = ViewModelProvider(this, object : ViewModelProvider.Factory {
            // The factory runs only when the store holds no CameraViewModel yet. The device it
            // captures is the one set when the model was first made.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CameraViewModel(requireContext(), mDevice) as T
        })[CameraViewModel::class.java]
    /** Message 1: the screen turned; lay the views out for the new orientation. */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1) updateOrientationViews()
        // Returning true marks every message as handled, including any what other than 1, which
        // does nothing.
        true
    }

    /** VideoRoomTest holds its sink (remoteProxyVideoSink) and callback weakly, so the fragment keeps them. */
    private val videoRoomCallback = OnCallbackVideoRoomTest(this)
    private var orientationListener: CameraOrientationListener? = null
    /**
     * Registered in onViewCreated and unregistered in onDestroyView against the same context.
     */
    private var powerSaveReceiver: PowerSaveReceiver? = null
    /**
     * Created in initRender when null and released in disconnectWebRtc, so each view lifetime gets
     * a fresh EGL context.
     */
    private var eglBase: EglBase? = null

    /**
     * True only when this fragment is the last visible one in its manager, i.e. no sibling screen
     * such as history is shown over it. It is false when the fragment is not added. JvmName
     * renames the property getter so it does not clash with the function of the same name.
     */
    @get:JvmName("noChildrenFragmentOver")
    val isNoChildrenFragmentOver: Boolean
        get() = isAdded && parentFragmentManager.fragments.lastOrNull { it.isVisible } == this

    fun isNoChildrenFragmentOver() = isNoChildrenFragmentOver

    fun isPlayLive() = isPlayLive

    fun getVideoRoomTest() = videoRoomTest

    override fun getDarkMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DeviceUtils adds a cached instance again; its last onDestroy cancelled the scope.
        if (!job.isActive) job = SupervisorJob()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DeviceUtils may hand a cached instance a new device through its arguments.
        mDevice = requireArguments().getSerializable(ARGUMENT_DEVICE) as DeviceEntity
        return inflater.inflate(R.layout.fragment_new_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps an empty string when no token is stored; the ownership and stream calls below use
        // this value.
        mAccessToken = AppTokenManager.getInstance().getAccessToken(requireContext()) ?: ""
        view.findViewById<View>(R.id.action_bar_back).setOnClickListener(BackClickListener(this))
        view.findViewById<View>(R.id.btnSetting).setOnClickListener {
            // Both settings and history show the progress dialog first, so it covers the ownership
            // request that follows.
            showProcessDialog()
            registerCameraOwner(this, requireActivity())
        }
        view.findViewById<View>(R.id.btnHistory).setOnClickListener {
            showProcessDialog()
            registerOwnerForHistory(requireActivity(), this)
        }
        view.findViewById<View>(R.id.btnResolution).setOnClickListener { showResolutionOptions() }
        view.findViewById<View>(R.id.btnRecord).setOnClickListener {
            if (isRecording) showStopRecordVideoDialog() else startRecording()
        }
        view.findViewById<View>(R.id.btnSound).setOnClickListener {
            isPlayRemoteSound = !isPlayRemoteSound
            videoRoomTest?.setAudioRemote(isPlayRemoteSound)
        }
        view.findViewById<View>(R.id.btnTalk).setOnClickListener {
            mAudioCall = !mAudioCall
            // Talk is toggled, but the local audio is only enabled while remote sound and live
            // view are also on.
            videoRoomTest?.setAudioLocal(isPlayRemoteSound && mAudioCall && isPlayLive)
        }
        view.findViewById<View>(R.id.remote_video_view).setOnClickListener(DoubleClickListener(this))
        viewModel.viewCount.observe(viewLifecycleOwner) {
            // A null count shows an empty label; any other count is shown as a whole number.
            view.findViewById<TextView>(R.id.viewCountText).text = it?.toInt()?.toString() ?: ""
        }
        // Enabled here, and disabled in onDestroyView.
        orientationListener = CameraOrientationListener(requireActivity(), requireContext(), this)
            .apply { enable() }
        val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        powerSaveReceiver = PowerSaveReceiver(this, powerManager).also {
            requireContext().registerReceiver(it, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        }
        val token = mDevice.deviceToken
        // Three topics for this device: one suffixed with this phone's Android id, the device's
        // own topic, and its telemetry topic. The same list is registered with the response
        // service before the connection starts.
        val topics = arrayOf(
            "VinIOT/VSMART/$token/device/" + AppUtils.getAndroidId(requireContext()),
            "VinIOT/VSMART/$token",
            "VSM/DMP/VSMART/SMH/$token/telemetry"
        )
        initParamForMQTT()
        mMqttResponseService?.setupListSubscribedTopic(topics.asList())
        startConnectMQTT("broker.example", false, *topics)
        initInforDevices()
        // A device marked disconnected gets the disconnected screen, and no stream is started
        // here.
        if (mDevice.isDisconnected) showDisconnectScreen() else initCameraView()
    }

    /**
     * Stops listeners and pending messages, ends and saves any recording, then leaves the room and
     * releases rendering. All of this runs before super, while the view and context are still
     * there.
     */
    override fun onDestroyView() {
        orientationListener?.disable()
        powerSaveReceiver?.let { requireContext().unregisterReceiver(it) }
        // A null token removes every pending message, so no orientation update runs after the view
        // is gone.
        handler.removeCallbacksAndMessages(null)
        recordTimer?.cancel()
        if (isRecording) stopRecording(true)
        disconnectWebRtc()
        super.onDestroyView()
    }

    fun initInforDevices() {
        requireView().findViewById<TextView>(R.id.title_bar)?.text = mDevice.deviceName
        updateUIViewResolution()
    }

    fun initCameraView() {
        isInitViewStreamming = true
        initRender()
    }

    /** Points the proxy sink at the renderer and (re)starts the stream. */
    fun initRender() {
        remoteRender = view?.findViewById(R.id.remote_video_view)
        try {
            // Reuses the EGL context while it exists; only a null eglBase creates a new one.
            val egl = eglBase ?: EglBase.create().also { eglBase = it }
            remoteRender?.init(egl.eglBaseContext, null)
        } catch (e: Throwable) {
            // WebRTC's native library is missing (e.g. off-device): the stream still connects.
            e.printStackTrace()
        }
        remoteProxyVideoSink.setFirstFrame(false)
        remoteProxyVideoSink.setTarget(remoteRender)
        // Runs through the fragment's coroutine scope, whose job onCreate renews when it finds it
        // cancelled.
        launch { initStream() }
    }

    /** Asks for a Janus token; the video room starts when it arrives. */
    fun initStream() {
        registerOwner(this)
        // Observers from an earlier call are removed first, so reconnects do not stack observers
        // that each try to start a room.
        viewModel.changeNotifier.removeObservers(viewLifecycleOwner)
        viewModel.changeNotifier.observe(viewLifecycleOwner) { cameraToken ->
            if (cameraToken != null && videoRoomTest == null) startVideoRoom(cameraToken)
        }
        viewModel.getAuthToken(requireContext(), mAccessToken)
    }

    private fun startVideoRoom(cameraToken: String) {
        val turnJson = AppTokenManager.getInstance().getCameraTurnServer(requireContext())
        // The TURN list is stored as JSON. When it is empty or missing, null is passed to the room
        // instead.
        val turnServers: List<TurnServer>? = if (turnJson.isNullOrEmpty()) null
        else mGson.fromJson(turnJson, object : TypeToken<List<TurnServer>>() {}.type)
        videoRoomTest = VideoRoomTest(
            Constant.JANUS_URI, turnServers, mDevice.deviceToken, null, cameraToken,
            AppUtils.getAndroidId(requireContext()), null, remoteProxyVideoSink, videoRoomCallback
        ).apply {
            // Media setup errors are printed and Start still runs, so the room is started even
            // when initializeMediaContext fails.
            try {
                // 1280x720 at 20 fps appears both in the parameters and as the three trailing
                // arguments; change them together.
                initializeMediaContext(
                    PeerConnectionParameters(
                        true, 1280, 720, 20, 0, "VP8", true, false, 0, "opus",
                        false, false, false, false, false, false, false, false, false, false, null
                    ), requireContext(), 1280, 720, 20
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            Start()
        }
    }

    fun disconnectRoom() {
        videoRoomTest?.Destroy()
        // Nulling the room after Destroy lets the changeNotifier observer start a new room on the
        // next token.
        videoRoomTest = null
    }

    fun disconnectWebRtc() {
        // The room is destroyed and the sink detached before the renderer and EGL context are
        // released, so frames no longer reach a released renderer.
        disconnectRoom()
        remoteProxyVideoSink.setTarget(null)
        try {
            remoteRender?.release()
            eglBase?.release()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Cleared even when release threw, so the next initRender creates a new context.
        eglBase = null
    }

    fun processReconnectStream() {
        // Rebuilds only the room and keeps the renderer: the old room is destroyed and a new token
        // is requested, and its arrival starts the next room.
        launch {
            disconnectRoom()
            initStream()
        }
    }

    suspend fun handleCameraState(isDisconnect: Boolean) = updateCameraState(this, isDisconnect)

    fun showDisconnectScreen() {
        view?.findViewById<View>(R.id.disconnectView)?.visibility = View.VISIBLE
    }

    fun hideDisconnectScreen() {
        view?.findViewById<View>(R.id.disconnectView)?.visibility = View.GONE
    }

    /** Leaves the room on the server and gives ownership back. */
    fun logOut() {
        val androidId = AppUtils.getAndroidId(requireContext())
        viewModel.sendLeaveRoomRequest(requireActivity(), mAccessToken, LeaveRoomRequest(androidId, mDevice.deviceToken))
        // Leaving the room is sent on every call; ownership is revoked only when this phone holds
        // it.
        if (isPeopleOwner) {
            RevokeOwnerCameraTask(requireActivity(), this, mAccessToken, RevokeOwnerRequest(androidId, mDevice.deviceToken)).run()
        }
    }

    fun registerOwnerCamera(accessToken: String, request: RegisterOwnerRequest) {
        RegisterOwnerCameraTask(requireActivity(), this, accessToken, request).run()
    }

    fun pingHeartBeat() {
        launch { pingHeartBeatTask() }
    }

    fun enableTalk2Way() {
        view?.findViewById<View>(R.id.btnTalk)?.isEnabled = supportTalk2Way
    }

    fun changeVideoResolution(resolution: Int?) {
        updateResolution(OnMessageEventStep(this), resolution)
    }

    fun updateUIViewResolution() {
        // 720 shows the HD label, 1080 the full-HD label, and anything else, including no stored
        // config, the SVGA label.
        view?.findViewById<TextView>(R.id.btnResolution)?.text = getString(
            when (mDevice.configCamera?.bitrateConfig?.resolution) {
                720 -> R.string.camera_resolution_hd
                1080 -> R.string.camera_resolution_fhd
                else -> R.string.camera_resolution_svga
            }
        )
    }

    private fun showResolutionOptions() {
        // Only the owner may change resolution; anyone else gets the denied toast and no dialog.
        if (!isPeopleOwner) {
            showNoPermissionToast()
            return
        }
        mDialogOptionResolution = OptionResolutionCameraBottomSheet().apply {
            // With no stored resolution, 360 is preselected.
            setResolutionSelected(mDevice.configCamera?.bitrateConfig?.resolution ?: 360)
            setCallback(object : OptionResolutionCameraBottomSheet.OnCallback {
                override fun onChangeResolution(value: Int) = sendConfigResolution(value)
            })
            show(this@NewCameraFragment.childFragmentManager, "OptionResolutionCameraBottomSheet")
        }
    }

    /** The owner's pick goes to the camera (26) as the playback's does; the button follows once it is taken. */
    private fun sendConfigResolution(resolution: Int) {
        val bitrateConfig = mDevice.configCamera?.bitrateConfig
        // Changes only the resolution and keeps the camera's current bitrate and fps. Both are
        // null when no config is stored.
        val data = CameraConfigData(resolution = resolution, bitrate = bitrateConfig?.bitrate, fps = bitrateConfig?.fps)
        // The token is read again here, so the retry made from refreshTokenCompleted sends the
        // refreshed token.
        val call = ApiUtils.getCameraService().sendConfig(AppTokenManager.getInstance().getAccessToken(context),
            CameraConfigRequest(mDevice.deviceToken, CameraConfigCommand(CameraConfigConst.SET_VIDEO_ENCODE, data)))
        showProcessDialog()
        ApiCallListener.callApi(activity, call, "CONFIG_RESOLUTION_VIDEO", object : ApiResponseListener<BaseResponse<Any>?> {
            override fun success(strApiName: String, response: BaseResponse<Any>?) {
                dismissProcessDialog()
                // The button label changes only after a successful response. A response not marked
                // success just closes the dialog.
                if (response != null && response.isSuccess) changeVideoResolution(resolution)
            }

            override fun failure(strApiName: String, message: String) {
                dismissProcessDialog()
                showError(message)
            }

            override fun error(strApiName: String, error: String) {
                dismissProcessDialog()
                showError(error)
            }

            // After a token refresh, the whole request is rebuilt and sent again, showing the
            // dialog once more.
            override fun refreshTokenCompleted(strApiName: String) = sendConfigResolution(resolution)
        })
    }

    fun showNoPermissionToast() {
        CustomToast.makeText(activity, getString(R.string.denied_permission), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
    }

    fun gotoHistory() {
        // Mutes both directions before history covers the live view. The PopBackFragment handler
        // restores remote sound and visibility on return.
        videoRoomTest?.setAudioRemote(false)
        videoRoomTest?.setAudioLocal(false)
        isCurrentVisible = false
        // History is placed in the container that holds this fragment's view.
        FragmentUtils.addFragment(
            parentFragmentManager, CameraHistoryFragment.newInstance(mDevice),
            (requireView().parent as ViewGroup).id, true, tag = "CameraHistoryFragment"
        )
    }

    private fun startRecording() {
        // Nothing changes without a room (the elvis returns) or when recording fails to start.
        // Only a started recording sets the flags, shows the label and starts the timer.
        try {
            videoRoomTest?.startRecordingToFile(ralritix.janusclientapi.record.AudioChannel.OUTPUT) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        isRecording = true
        recordTimeCount = 0
        view?.findViewById<View>(R.id.timeRecordLabel)?.visibility = View.VISIBLE
        // The first tick comes after one second, then one every second.
        recordTimer = Timer().apply { schedule(RecordTimerTask(this@NewCameraFragment), 1000, 1000) }
    }

    fun stopRecording(isSave: Boolean) {
        isRecording = false
        recordTimer?.cancel()
        recordTimer = null
        recordTimeCount = 0
        view?.findViewById<View>(R.id.timeRecordLabel)?.visibility = View.GONE
        // With isSave false, the recording UI is reset without asking the room to stop recording.
        if (isSave) videoRoomTest?.stopRecording()
    }

    fun showStopRecordVideoDialog() {
        val dialog = ChooseDialog.newInstance(getString(R.string.notification), getString(R.string.stop))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                dialog.dismiss()
                stopRecording(true)
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })
        dialog.show(childFragmentManager, "StopRecord")
    }

    fun openFullScreen() {
        // Toggles the orientation: from landscape it requests portrait, otherwise landscape.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        activity?.requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun resetScreenToPortrait() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun updateOrientationViews() {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The extra view is shown only in landscape.
        view?.findViewById<View>(R.id.landscapeExtraView)?.visibility = if (landscape) View.VISIBLE else View.GONE
    }

    /**
     * Valid means the text parses as a JSON object or, failing that, as a JSON array. "{}" and
     * "[]" are valid, "abc" is not.
     */
    fun isJSONValid(data: String): Boolean = try {
        JSONObject(data)
        true
    } catch (e: Exception) {
        try {
            JSONArray(data)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * POSTING calls this on whatever thread posted the event, so the work moves straight into the
     * fragment's coroutine scope.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    override fun onMessageEvent(result: MsgMqttData) {
        launch { OnMessageEventWork(this@NewCameraFragment, result).run() }
    }

    suspend fun onMessageEventIo(result: MsgMqttData) {
        NewCameraFragmentMessageHandler(OnMessageEventScope(this, result))()
    }

    /** Back on top after settings, history or playback: sound and reconnects resume. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(data: PopBackFragment) {
        // Events carrying another screen's tag are ignored.
        if (data.tag != TAG) return
        isCurrentVisible = true
        shouldTryReconnect = true
        // A new room is built when the event asks for one or none exists. Otherwise only remote
        // sound is restored, following the sound toggle.
        if (data.resumeRoom || videoRoomTest == null) processReconnectStream()
        else videoRoomTest?.setAudioRemote(isPlayRemoteSound)
    }

    companion object {
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        private const val ARGUMENT_START_FROM = "ARGUMENT_START_FROM"

        /**
         * onCreateView reads the device back with requireArguments and a cast, so an instance
         * built without these arguments fails there.
         */
        fun newInstance(device: DeviceEntity, startFrom: String? = null) = NewCameraFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARGUMENT_DEVICE, device)
                putString(ARGUMENT_START_FROM, startFrom)
            }
        }
    }
}

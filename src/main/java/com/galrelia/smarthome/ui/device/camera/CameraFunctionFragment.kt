/*
 * Shows a camera's list of functions and keeps this phone's claim on the camera in step with the
 * server. onViewCreated reads the device and root screen from the arguments, asks the server
 * whether this phone owns the camera, registers a network callback and subscribes to the device's
 * MQTT telemetry topic. While ownership holds, heartbeat pings go out on resume and on
 * PingCameraEvent, and onDetach releases ownership. A lost network, an ExitCameraEvent, an owner
 * change or an OFFLINE telemetry status each pops the back stack. Server and system callbacks
 * reach the fragment through WeakReference-holding listener classes.
 */
package com.galrelia.smarthome.ui.device.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.google.gson.JsonSyntaxException
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerPermission
import com.galrelia.smarthome.service.device.camera.CameraOwnerRequest
import com.galrelia.smarthome.service.event.MsgOwnerChange
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.addsmart.camera.ConfigCameraFragment
import com.galrelia.smarthome.ui.device.camera.event.ExitCameraEvent
import com.galrelia.smarthome.ui.device.camera.event.PingCameraEvent
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.info.DeviceInfoFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.dismissDialog

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import timber.log.Timber

/**
 * Builds on DeviceInfoFragment, whose mDevice, mRootScreen, mAdapter, mMqttResponseService and
 * isSetupDevice are read and written here.
 */
class CameraFunctionFragment : DeviceInfoFragment() {

    /**
     * Kept so a pending ownership check can be cancelled before a new one starts and in onDetach,
     * so its listener does not fire after detach.
     */
    private var mCallApiCheckOwner: Call<CameraOwnerPermission>? = null
    /**
     * False until the ownership check succeeds with a true answer. It gates heartbeat pings and
     * the release request sent from onDetach.
     */
    private var isCameraOwner = false
    /**
     * Set in onViewCreated and used again in onDestroyView to unregister mNetworkCallback.
     */
    private var mConnectManager: ConnectivityManager? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private var ssid = ""
    private var encryptionType = ""
    /**
     * Job of the coroutine that first runs setupListDetail, so later calls can join it instead of
     * building the list twice.
     */
    private var listSetup: Job? = null

    /**
     * POSTING runs this on the poster's thread, so the dialog and back stack work is moved to the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(ownerChangeMsg: MsgOwnerChange) {
        activity?.runOnUiThread {
            dismissProcessDialog()
            dismissDialog()
            try {
                chooseDialog?.dismiss()
                // With no root name nothing is popped. From NewCameraFragment, flag 0 pops down to
                // that entry and leaves it on top; from any other root, only the top entry is
                // popped.
                mRootScreen?.let {
                    if (it == "NewCameraFragment") {
                        fragmentManager?.popBackStack(NewCameraFragment::class.java.simpleName, 0)
                    } else {
                        fragmentManager?.popBackStack()
                    }
                }
            } catch (e: java.lang.Exception) {
                // Back stack calls can throw once the fragment state is saved; the failure is only
                // logged.
                e.printStackTrace()
            }
        }
    }

    /**
     * The rows are built on IO, disabled ones are dropped, and the rest are added to the adapter
     * on Main. Example: 6 rows with 2 disabled puts 4 rows in the list. An empty result shows a
     * device error alert instead.
     */
    override fun setupListDetail(deviceEntity: DeviceEntity?, listArea: List<AreaEntity>?): Job {
        return launch {
            deviceEntity?.let { device ->
                // A later call waits until the first has added the rows, which its caller then fills.
                if (isSetupDevice) {
                    listSetup?.join()
                    return@launch
                }
                isSetupDevice = true
                // coroutineContext[Job] is this launch's own Job, which a second call joins.
                listSetup = coroutineContext[Job]
                var listFilter = mutableListOf<DeviceDetailInfo>()
                withContext(Dispatchers.IO) {
                    val listDetailDevice =
                        DeviceUtils.getListDetailDevice(
                            requireContext(),
                            device,
                            listArea,
                            isOwner
                        )
                    listFilter =
                        listDetailDevice.filter { it.enable }.toMutableList()
                }
                // Adapter changes and the alert must run on the main thread.
                withContext(Dispatchers.Main) {
                    if (listFilter.isNotEmpty()) {
                        mAdapter?.addData(listFilter)
                    } else {
                        AppUtils.showAlertMsg(
                            requireContext(),
                            getString(R.string.notification),
                            getString(R.string.device_error)
                        )
                    }
                }
            }
        }
    }

    override fun handleItemClick(info: DeviceDetailInfo?) {
        super.handleItemClick(info)
        // info must be non-null, or the !! throws. Snapshot, Video and Notification ids, like
        // unknown ids, do nothing beyond the base class handling.
        when (info!!.id) {
            DeviceUtils.CameraInfo.DeviceSettings.getMode() -> transitToCameraSettings()
            DeviceUtils.CameraInfo.Snapshot.getMode(),
            DeviceUtils.CameraInfo.Video.getMode() -> {}
            DeviceUtils.CameraInfo.RemotePlayback.getMode() -> transitToCameraRemotePlayback()
            DeviceUtils.CameraInfo.Notification.getMode() -> {}
            DeviceUtils.CameraInfo.WifiConfig.getMode() -> transitToConfigOnBoardCamera()
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The keys match the ones written in newInstance.
        mDevice = arguments?.getSerializable("device_data") as? DeviceEntity
        mRootScreen = arguments?.getString("root")

        // mDevice must be set first, because the request carries its device token.
        checkOwnerOfCamera()

        mConnectManager =
            activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        mNetworkCallback = ConnectNetworkCallback(this)
        // Registers for network changes with a default request. ConnectNetworkCallback.onLost then
        // offers to leave the screen.
        mConnectManager?.registerNetworkCallback(
            NetworkRequest.Builder().build(), mNetworkCallback!!
        )
        // initParamForMQTT runs before the topics are subscribed.
        initParamForMQTT()
        subscribeMQTTTopics()
    }

    override fun onDetach() {
        // Cancelled first, so a late ownership answer cannot start a ping on a detached fragment.
        mCallApiCheckOwner?.cancel()
        mCallApiCheckOwner = null
        if (isCameraOwner) logOut()
        // Tells listeners to close the NewCameraFragment screen as this fragment goes away.
        EventBus.getDefault().post(PopBackFragment("NewCameraFragment"))
        super.onDetach()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Renews the claim each time the screen returns to the foreground, once ownership is
        // known.
        if (isCameraOwner == true) {
            pingHeartBeat()
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            AppUtils.dismissAllAlertMessage(it)
        }
        // Unregisters the callback registered in onViewCreated. The field keeps its value
        // afterwards.
        mNetworkCallback?.let {
            mConnectManager?.unregisterNetworkCallback(it)
        }
    }

    /**
     * Confirming pops every back stack entry, because a null name with POP_BACK_STACK_INCLUSIVE
     * clears the whole stack.
     */
    private fun showDialogExitSetting(ctx: Context, message: String) {
        AppUtils.showAlertMsg(ctx, ctx.getString(R.string.notification), message,
            object : OnSingletonAlertDialogListener(this) {
                override fun onConfirm() {
                    try {
                        weak?.get()?.fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: ExitCameraEvent) {
        // Clears the whole back stack, not just this fragment.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: PingCameraEvent) {
        // A ping goes out only when the event asks for one and this phone holds ownership.
        if (result.isPingCamera && isCameraOwner == true) {
            pingHeartBeat()
        }
    }

    /**
     * Nothing happens without an MQTT service or a device. The topic must be non-empty and
     * subscribed, the fragment visible, and the payload valid JSON. Only the telemetry topic for
     * this device's token is parsed.
     */
    override fun onMessageEvent(result: MsgMqttData) {
        try {
            if (mMqttResponseService == null || mDevice == null) return
            launch {
                withContext(Dispatchers.IO) {
                    val topic = result.topic ?: ""
                    // The payload bytes are decoded as UTF-8 before logging and parsing.
                    val strReceive = String(result.payload, Charsets.UTF_8)
                    Logger.d("onMessageEvent topic:$topic, data:$strReceive")
                    val isRight = mMqttResponseService?.isSubscribedTopic(topic) ?: false
                    if (!TextUtils.isEmpty(topic) && isVisible && isRight) {
                        if (!isJSONValid(strReceive)) {
                            Logger.e("mqtt data is not json format")
                            return@withContext
                        }
                        val case1 =
                            topic == "VSM/DMP/VSMART/SMH/${mDevice?.getDeviceToken()}/telemetry"
                        if (case1 && strReceive.isNotEmpty()) {
                            try {
                                val isRight = mMqttResponseService?.isSubscribedTopic(topic) ?: false
                                Logger.d("onMessageEvent isRight:$isRight")
                                if (isRight) {
                                    val mqttNoGwInfo = mGson.fromJson(strReceive, MqttNoGwInfo::class.java)
                                    // A message whose thing_token is not this device's is dropped,
                                    // even on a matching topic.
                                    if (mqttNoGwInfo.thing_token != mDevice?.getDeviceToken()) return@withContext
                                    mqttNoGwInfo.valuesHash?.let { hash ->
                                        if (hash.containsKey("status") && hash.get("status") != null) {
                                            val status = hash["status"] as String
                                            // The comparison ignores case, so offline and Offline
                                            // also count.
                                            val isOffline = status.equals("OFFLINE", true)
                                            Logger.d("Receive MQTT message status $status - $isOffline")
                                            // The camera went offline: leave the stream screen
                                            if (isOffline) {
                                                // Dialogs and fragment transactions must run on the
                                                // main thread.
                                                withContext(Dispatchers.Main) {
                                                try {
                                                    AppUtils.dismissAllAlertMessage(context)
                                                    EventBus.getDefault().post(
                                                        PopBackFragment(
                                                            "NewCameraFragment",
                                                            true
                                                        )
                                                    )
                                                    // Flag 0 pops down to NewCameraFragment and keeps
                                                    // it, as in the owner change handler.
                                                    parentFragmentManager.popBackStack(
                                                        NewCameraFragment::class.java.simpleName,
                                                        0
                                                    )
                                                } catch (e: IllegalStateException) {
                                                    e.printStackTrace()
                                                }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        } else if (strReceive.isNotEmpty()) {
                            Timber.d("Not handle case : $strReceive")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun transitToCameraSettings() {
        // Adds the settings screen into the container that holds this fragment's view, found
        // through the parent ViewGroup's id. requireView throws if the view is gone.
        FragmentUtils.addFragment(
            fragmentManager,
            CameraSettingsFragment.newInstance(mDevice),
            requireView().parent.let { it as ViewGroup }.id,
            true
        )
    }

    private fun transitToConfigOnBoardCamera() {
        // Uses the same container lookup as transitToCameraSettings.
        FragmentUtils.addFragment(
            fragmentManager,
            ConfigCameraFragment.newInstance(mDevice),
            requireView().parent.let { it as ViewGroup }.id,
            true
        )
    }

    private fun checkOwnerOfCamera() {
        mCallApiCheckOwner?.cancel()
        mCallApiCheckOwner = null
        // The request carries the Android id, the device token and true to claim ownership. Any
        // earlier call was cancelled first, so only one check is in flight.
        mCallApiCheckOwner = ApiUtils.getCameraService().getPermissionOwner(
            AppTokenManager.getInstance().getAccessToken(
                requireContext()
            ), CameraOwnerRequest(
                AppUtils.getAndroidId(
                    context
                ), mDevice?.getDeviceToken(), true
            )
        )
        // When the server confirms ownership, the ping's success closes the progress dialog;
        // otherwise it is closed here. Error and failure do nothing, so isCameraOwner stays false.
        ApiCallListener.callApi(
            activity, mCallApiCheckOwner, "checkOwner",
            object : ApiCheckPermissionOwnerOfCameraListener(this) {
                override fun success(strApiName: String, response: CameraOwnerPermission?) {
                    response?.let { permission ->
                        weak?.get()?.let { fragment ->
                            fragment.isCameraOwner = permission.data
                            if (fragment.isCameraOwner) {
                                fragment.pingHeartBeat()
                            } else {
                                fragment.dismissProcessDialog()
                            }
                        }
                    }
                }
            }
        )
    }

    private fun logOut() {
        if (isCameraOwner == true) {
            // Cleared before the request is sent, so a second call sends nothing.
            isCameraOwner = false
            // Same request as the ownership claim, but with false to release it. The answer is
            // ignored.
            val mCallCheck = ApiUtils.getCameraService().getPermissionOwner(
                AppTokenManager.getInstance().getAccessToken(
                    requireContext()
                ), CameraOwnerRequest(
                    AppUtils.getAndroidId(
                        context
                    ), mDevice?.getDeviceToken(), false
                )
            )
            ApiCallListener.callApi(
                activity, mCallCheck, "logOut",
                ApiCheckPermissionOwnerOfCameraListener(this)
            )
        }
    }

    /**
     * Base listener with empty callbacks. Callers override only what they need and reach the
     * fragment through weak, which may hold nothing once the fragment is collected.
     */
    open class ApiCheckPermissionOwnerOfCameraListener(frag: CameraFunctionFragment) :
        ApiResponseListener<CameraOwnerPermission> {
        var weak: WeakReference<CameraFunctionFragment>? = WeakReference(frag)

        override fun success(strApiName: String, response: CameraOwnerPermission?) {

        }

        override fun error(strApiName: String, error: String) {

        }

        override fun failure(strApiName: String, message: String) {

        }
    }

    private fun subscribeMQTTTopics() {
        // With no device, no topic is subscribed and no connection starts.
        val device = mDevice ?: return
        val listTopic = mutableListOf<String>()
        val subTopic: String =
            "VSM/DMP/VSMART/SMH/" + device.getDeviceToken() + "/telemetry"
        listTopic.add(subTopic)
        // Registers the list that isSubscribedTopic checks in onMessageEvent, before the
        // connection starts.
        mMqttResponseService?.setupListSubscribedTopic(listTopic)
        startConnectMQTT("broker.example", false, *listTopic.toTypedArray())
    }

    open class OnSingletonAlertDialogListener(frag: CameraFunctionFragment) :
        SingletonAlertDialog.AlertConfirmListener {
        var weak: WeakReference<CameraFunctionFragment>? = WeakReference(frag)

        override fun onConfirm() {

        }
    }

    open class ApiPingStatusListener(frag: CameraFunctionFragment) :
        ApiResponseListener<CameraOwnerPermission> {
        var weak: WeakReference<CameraFunctionFragment>? = WeakReference(frag)

        override fun success(strApiName: String, response: CameraOwnerPermission?) {

        }

        override fun error(strApiName: String, error: String) {

        }

        override fun failure(strApiName: String, message: String) {

        }
    }

    /**
     * Holds the fragment weakly, because the ConnectivityManager keeps the callback until
     * onDestroyView unregisters it.
     */
    class ConnectNetworkCallback(frag: CameraFunctionFragment) :
        ConnectivityManager.NetworkCallback() {
        var weak: WeakReference<CameraFunctionFragment>? = WeakReference(frag)

        /**
         * onLost is not called on the UI thread, so the exit dialog is shown through
         * runOnUiThread. A missing activity or context shows nothing.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            weak?.get()?.let { weakCmp ->
                weakCmp.activity?.runOnUiThread {
                    weakCmp.context?.let { ctx ->
                        weakCmp.showDialogExitSetting(ctx, ctx.getString(R.string.add_camera_vsm_no_internet))
                    }
                }
            }
        }
    }

    /** Tells the server that this phone still holds the camera; its answer closes the progress dialog. */
    private fun pingHeartBeat() {
        // Sends the same body as the ownership claim, to the pingStatus endpoint.
        val mCallPing = ApiUtils.getCameraService().pingStatus(
            AppTokenManager.getInstance().getAccessToken(requireContext()),
            CameraOwnerRequest(AppUtils.getAndroidId(context), mDevice?.getDeviceToken(), true)
        )
        ApiCallListener.callApi(activity, mCallPing, "pingStatus", object : ApiPingStatusListener(this) {
            override fun success(strApiName: String, response: CameraOwnerPermission?) {
                weak?.get()?.dismissProcessDialog()
            }
        })
    }

    // Accepts either a JSON object or a JSON array
    internal fun isJSONValid(jsonStringInput: String): Boolean {
        // Tries an object first, then an array. Example: [1,2] passes as an array, while 42 fails
        // both parses and returns false.
        try {
            JSONObject(jsonStringInput)
        } catch (e: JSONException) {
            try {
                JSONArray(jsonStringInput)
            } catch (e1: JSONException) {
                return false
            }
        }

        return true
    }

    private fun transitToCameraRemotePlayback() {
    }

    companion object {
        const val FRAGMENT_TAG = "CameraFunctionFragment"

        /**
         * Both arguments may be null. The Bundle keys must match the ones read in onViewCreated.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null, rootName: String? = null) =
            CameraFunctionFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("device_data", deviceEntity)
                    putString("root", rootName)
                }
            }
    }
}

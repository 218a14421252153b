/*
 * Onboards a camera from a screen with two paths: a LAN path that sends a configuration straight
 * to the camera's access-point address, and a Wi-Fi path that hands off to ConfigCameraFragment.
 * After the view model reports the send result, the fragment unbinds from the camera network and,
 * on success, subscribes to the device's telemetry topic. It then waits for confirmation from the
 * view model's onboarding event, from status checks driven by the process dialog, or from
 * MsgGetStateNoGw. Volatile flags make the success dialog appear at most once and block it after a
 * timed-out check, and either result dialog ends by posting MsgAddDevice and going home.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgGetStateNoGw
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.event.network.SwitchNetworkEvent
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.camera.CameraConfig
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusRequest
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.camera.dialog.OnBoardProcessDialog
import com.galrelia.smarthome.ui.device.camera.dialog.OnBoardResultDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectConnectCameraFragment : BaseCameraFragment<ConfigCameraViewModel>() {

    companion object {
        private const val TAG = "SelectConnectCameraFragment"

        const val ARGUMENT_FROM_QRCODE = "ARGUMENT_FROM_QRCODE"
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        const val PORT_CAMERA = 5000
        // The camera's access point addresses are settings (system properties), so that runs and
        // tests can point them at this machine.
        const val CAMERA_HOST_PROPERTY = "smarthome.camera.host"
        const val CAMERA_OLD_HOST_PROPERTY = "smarthome.camera.oldhost"
        /**
         * Both hosts are read from system properties on every access, so a property changed after
         * class load applies to the next click.
         */
        val HOST_CAMERA: String
            get() = System.getProperty(CAMERA_HOST_PROPERTY, "192.168.153.144")
        val HOST_OLD_CAMERA: String
            get() = System.getProperty(CAMERA_OLD_HOST_PROPERTY, "192.168.2.1")

        /**
         * onCreate casts the device argument to a non-null DeviceEntity, so a device must be
         * supplied despite the null default.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null,
            isFromScanQrCode: Boolean = false,
        ): SelectConnectCameraFragment {
            val args = Bundle()
            val fragment = SelectConnectCameraFragment()
            args.putSerializable(ARGUMENT_DEVICE, deviceEntity)
            args.putBoolean(ARGUMENT_FROM_QRCODE, isFromScanQrCode)
            fragment.arguments = args
            return fragment
        }
    }

    var connectivityManager: ConnectivityManager? = null

    var wifiManager: WifiManager? = null

    private lateinit var processDialog: OnBoardProcessDialog
    private lateinit var successDialog: OnBoardResultDialog
    private lateinit var failDialog: OnBoardResultDialog

    private val TIME_WAITING_RECONNECT_WIFI = 20

    private var isFromScanQrCode: Boolean = false

    lateinit var mDeviceCamera: DeviceEntity

    /**
     * Set from each send result reported by the view model.
     */
    @Volatile
    internal var isSendConfigSuccess: Boolean = false

    /**
     * Set on the first success so later success signals return early.
     */
    @Volatile
    private var isOnboardSuccess: Boolean = false

    /**
     * Set once a timed-out status check fails, which stops any later success dialog.
     */
    @Volatile
    private var isConfigTimeout: Boolean = false

    @Volatile
    private var timeSendConfigSuccess: Int = -1

    @Volatile
    private var confirmTurnOffOnWifi: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParamForMQTT()
        connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        wifiManager =
            context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        isFromScanQrCode = arguments?.getBoolean(ARGUMENT_FROM_QRCODE, false) == true
        mDeviceCamera = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity
        // Only MQTT messages whose topic equals this string exactly are forwarded to the view
        // model.
        mTopic = "VSM/DMP/VSMART/SMH/${mDeviceCamera.deviceToken}/telemetry"

    }

    override fun getLayoutId() = R.layout.fragment_select_connect_camera
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.action_bar_ic_right)?.setSafeOnClickListener {
            selectGuideInstall()
        }
        val llConnectLAN: RelativeLayout? =
            requireView().findViewById<RelativeLayout>(R.id.camera_onboard_lan)
        llConnectLAN?.setOnClickListener {
            // The LAN path sends empty ssid, password and sn with WPA security to HOST_CAMERA on
            // port 5000.
            sendConfigForCamera(
                CameraConfig(
                    ip = HOST_CAMERA,
                    port = PORT_CAMERA,
                    ssid = "",
                    password = "",
                    security = EncryptionType.WPA.type,
                    sn = "",
                    device = mDeviceCamera
                )
            )
        }
        val llConnectWifi: RelativeLayout? =
            requireView().findViewById<RelativeLayout>(R.id.camera_onboard_wifi)
        llConnectWifi?.setOnClickListener {
            FragmentUtils.replaceFragment(
                fragmentManager, ConfigCameraFragment.newInstance(
                    mDeviceCamera, isFromScanQrCode = isFromScanQrCode,
                ), R.id.content, true
            )
        }

        // The camera network is released on both outcomes, before the topic subscription or the
        // failure dialog.
        viewModel().sendConfigCameraResult?.observe(viewLifecycleOwner) { isSuccess ->
            unBindcameraNetwork()
            Log.i(TAG, "Config_camera sendConfigCameraResult $isSuccess")

            isSendConfigSuccess = isSuccess
            if (isSuccess) {
                // The subscription runs 2000 ms later on the view model's scope rather than
                // immediately.
                viewModel().viewModelScope.launch {
                    delay(2000)
                    setTopic(mTopic)
                }
            } else {
                handleSendOnBoardFail()
            }
        }
        viewModel().onBoardResultEvent.observe(viewLifecycleOwner, { result ->
            if (result)
                handleConfirmOnBoardSuccess()
        })

        successDialog = OnBoardResultDialog(true) { backToListDevice() }
        failDialog = OnBoardResultDialog(false) { backToListDevice() }

        // The first callback is the dialog's timeout and runs a final check that can fail the
        // onboarding; the second gets a tick value, and at 40, 20 and 10 it runs a non-final
        // check, but only while the phone has a network connection.
        processDialog = OnBoardProcessDialog({
            checkResult(true)
        }, {
            if (it == 40 || it == 20 || it == 10) {
                if (AppUtils.isConnectedToNetwork(requireContext())) checkResult(false)
            }
        })
    }

    /**
     * A positive status always leads to success; a negative one acts only when timeOut is true, so
     * interim checks never show failure. On timeout the failure dialog is shown before
     * isConfigTimeout is set.
     */
    private fun checkResult(timeOut: Boolean) {
        viewModel().checkCameraStatus(
            accessToken = AppTokenManager.getInstance()
                .getAccessToken(context),
            CheckDeviceStatusRequest(listOf(mDeviceCamera.deviceToken))
        ) {
            if (it) {
                handleConfirmOnBoardSuccess()
            } else {
                if (timeOut) {
                    unBindcameraNetwork()
                    handleConfirmOnBoardFail()
                    isConfigTimeout = true
                }
            }
        }
    }

    private fun sendConfigForCamera(camConfig: CameraConfig) {

        // The process dialog is added before configCamera so it is on screen while the send is in
        // progress.
        FragmentUtils.addFragment(
            fragmentManager, processDialog, R.id.content, false, false
        )
        viewModel().configCamera(camConfig)
    }

    /**
     * The isAdded check keeps getString and fragmentManager from being used once the fragment has
     * left its activity.
     */
    internal fun handleSendOnBoardFail() {
        Log.i(TAG, "handleSendOnBoardFail - ")
        if (!isAdded) return
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        viewModel().cancelOnBoardCamera()
        failDialog.setFailContent(getString(R.string.send_data_to_cam_fail))
        FragmentUtils.addFragment(
            fragmentManager, failDialog, R.id.content, false, false
        )
    }

    /**
     * Differs from the send failure in its title, content text and callback type 1.
     */
    private fun handleConfirmOnBoardFail() {
        Log.i(TAG, "handleConfirmOnBoardFail - ")
        if (!isAdded) return
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        viewModel().cancelOnBoardCamera()
        failDialog.setTitle(getString(R.string.connect_failed))
        failDialog.setFailContent(getString(R.string.waiting_cam_online_fail))
        failDialog.setTypeCallBackDialog(1)
        FragmentUtils.addFragment(
            fragmentManager, failDialog, R.id.content, false, false
        )
    }

    override fun onMessageEvent(event: MsgMqttData) {
        // Messages are ignored while the fragment is hidden or before the MQTT service exists.
        if (mMqttResponseService != null && isVisible) {
            val topic = event.topic
            if (mTopic == topic && mMqttResponseService?.isSubscribedTopic(topic) == true) {
                val payload = String(event.payload, Charsets.UTF_8)
                Log.i(TAG, "onMessageEvent - $payload")
                viewModel().handleMQTTMessage(payload)
            }
        }
    }

    /**
     * Delivered on the posting thread, and it reads the shared no-gateway state map only once the
     * event reports it is done.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgGetStateNoGw) {
        if (event.isDone) {
            val mapStateNoGW = MapStateService.getInstance().mapStateNoGw
            val deviceToken = mDeviceCamera.deviceToken
            // Connected only for a non-null, non-empty token whose map entry is true; a missing
            // entry or false does nothing.
            val isConnect =  deviceToken?.let {
                if (deviceToken.isNotEmpty()
                    && mapStateNoGW.containsKey(deviceToken)
                ) {
                    if(mapStateNoGW[deviceToken] == true)
                        true
                    else false
                } else
                    false
            } ?: false
            if(isConnect) handleConfirmOnBoardSuccess()
        }
    }

    /**
     * Several sources can call this; for example, if the view model event and MsgGetStateNoGw both
     * arrive, the second returns at the isOnboardSuccess check.
     */
    private fun handleConfirmOnBoardSuccess() {
        Log.i(TAG, "handleConfirmOnBoardSuccess - ")
        if (!isAdded || isConfigTimeout || isOnboardSuccess) return
        isOnboardSuccess = true
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        // A failure dialog left by an earlier send failure is removed so only the success dialog
        // remains.
        if(failDialog.isAdded) {
            failDialog.dismiss()
            fragmentManager?.let { FragmentUtils.removeFragment(it, failDialog) }
        }
        viewModel().cancelOnBoardCamera()
        FragmentUtils.addFragment(
            fragmentManager, successDialog, R.id.content, false, false
        )
    }

    internal fun unBindcameraNetwork() {
        Log.i(TAG, "unBindcameraNetwork - ")
        // Passing null drops the process binding, so traffic goes back to the default network.
        connectivityManager?.bindProcessToNetwork(null)
        val event = SwitchNetworkEvent()
        EventBus.getDefault().post(event)
        // The network id is read before disconnecting so that the network being left is the one
        // removed.
        val quitConnectNetworkID: Int? = wifiManager?.connectionInfo?.networkId
        // Disconnecting
        wifiManager?.disconnect()

        quitConnectNetworkID?.let { idNetwork ->
            wifiManager?.removeNetwork(idNetwork)
        }
        // Reconnect runs 1000 ms after the disconnect, on the view model's scope.
        viewModel().viewModelScope.launch {
            delay(1000)
            wifiManager?.reconnect()
        }

    }

    private fun backToListDevice() {
        Log.i(TAG, "backToListDevice - ")
        processDialog.dismissOnBoardProcessDialog()
        // Other screens learn through this event that a camera-type device was added before the
        // fragment returns home.
        val event = MsgAddDevice(true, ThingType.VsmCamera.type)
        EventBus.getDefault().post(event)
        comebackHome()
    }
}

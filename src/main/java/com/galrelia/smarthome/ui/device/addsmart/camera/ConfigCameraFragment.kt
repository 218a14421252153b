/*
 * Collects a Wi-Fi name and password, sends them to a camera through the view model, and then
 * waits for the camera to show up online. While it waits, a process dialog is on screen, and at
 * the end it is replaced by a success or a fail dialog. Three sources can confirm success: the
 * view model's onBoardResultEvent (fed by MQTT payloads on the device's telemetry topic),
 * MsgGetStateNoGw events read against MapStateService, and server status checks driven by the
 * process dialog's timer. The volatile flags isOnboardSuccess and isConfigTimeout are shared by
 * these paths, so success is handled at most once and is ignored once the final check has failed.
 * onCreate must set mDeviceCamera and mTopic, and onViewCreated must create the dialogs, before
 * doConfigCamera can run.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.mukesh.R as MukeshR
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
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.appContext
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConfigCameraFragment : BaseCameraFragment<ConfigCameraViewModel>() {

    private val TIME_WAITING_RECONNECT_WIFI = 20

    /**
     * Read from the arguments in onCreate; its deviceToken builds the MQTT topic and the
     * status-check request.
     */
    lateinit var mDeviceCamera: DeviceEntity
    /**
     * Taken from ARGUMENT_FROM_QRCODE and used only to choose the value that numberBackToScreen
     * returns.
     */
    private var isFromScanQrCode = false
    var wifiManager: WifiManager? = null
    var connectivityManager: ConnectivityManager? = null


    /**
     * Holds the latest value from sendConfigCameraResult, true when the config reached the camera.
     */
    @Volatile
    internal var isSendConfigSuccess: Boolean = false


    /**
     * Set once, at the start of handleConfirmOnBoardSuccess, so that later online reports from any
     * source are ignored.
     */
    @Volatile
    private var isOnboardSuccess = false

    @Volatile
    private var timeSendConfigSuccess = -1

    @Volatile
    private var confirmTurnOffOnWifi = false

    /**
     * Set after the final status check finds the camera offline, and from then on
     * handleConfirmOnBoardSuccess returns early.
     */
    @Volatile
    private var isConfigTimeout = false


    /**
     * The three dialogs are created in onViewCreated, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var processDialog: OnBoardProcessDialog
    private lateinit var successDialog: OnBoardResultDialog
    private lateinit var failDialog: OnBoardResultDialog
    /**
     * Every config sent from this screen carries the WPA encryption type.
     */
    private val encryptionType:String = EncryptionType.WPA.type

    /**
     * Returns 6 when the fragment was opened with ARGUMENT_FROM_QRCODE true and 7 otherwise.
     */
    fun numberBackToScreen(): Int {
        return if (isFromScanQrCode){
            6
        }else{
            7
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or a missing key both read as false.
        isFromScanQrCode = arguments?.getBoolean(ARGUMENT_FROM_QRCODE, false) ?: false

        initParamForMQTT()
        // Needs an attached context: a null result cast to the non-null WifiManager type throws.
        wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        mDeviceCamera = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity
        // For example, the token abc gives VSM/DMP/VSMART/SMH/abc/telemetry, and the MQTT handler
        // matches incoming topics against this exact string.
        mTopic = "VSM/DMP/VSMART/SMH/${mDeviceCamera.deviceToken}/telemetry"

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_config_camera
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The right icon in the action bar opens the install guide.
        requireView().findViewById<ImageView>(R.id.action_bar_ic_right)?.setSafeOnClickListener {
            selectGuideInstall()

        }


        requireView().findViewById<AppCompatButton>(R.id.config_camera_frag_btn_connect)?.setSafeOnClickListener {
            doConfigCamera()
        }

        requireView().findViewById<AppCompatImageView>(R.id.btClear).setOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.textPassword).text?.clear()
        }

        // Prefills the password that savePasswordToLocal stored when the remember box was checked.
        val pass = PreferencesUtiles.getSpString(context, "camera_onboard_wifi_pass", "")
        if (pass.isNullOrEmpty().not()) {
            view?.findViewById<TextInputEditText>(R.id.textPassword)?.setText(pass)
        }

        // Right edges are read inside post, after layout, because before layout they are still 0.
        var rightViewDelPass = 0
        val delPassword = requireView().findViewById<AppCompatImageView>(R.id.btClear)
        delPassword.post {
            rightViewDelPass = delPassword.right
        }

        var rightViewInputPass = 0
        val inputPassword = requireView().findViewById<TextInputEditText>(R.id.textPassword)
        inputPassword.post {
            rightViewInputPass = (inputPassword.right)
        }

        // On each edit, the right padding is set to the gap between the two right edges; an input
        // right of 900 and a clear-button right of 860 give 40 px of padding.
        requireView().findViewById<TextInputEditText>(R.id.textPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextInputEditText>(R.id.textPassword).setPadding(
                    inputPassword.paddingLeft, inputPassword.paddingTop,
                    (rightViewInputPass - rightViewDelPass), inputPassword.paddingBottom
                )
                // INVISIBLE hides the clear button but keeps its space, so the padding stays
                // valid.
                requireView().findViewById<AppCompatImageView>(R.id.btClear).visibility =
                    if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })

        // The camera network binding is released before the result is checked, whatever the
        // outcome, and a false result goes to the send-fail dialog.
        viewModel().sendConfigCameraResult?.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                unBindcameraNetwork()
                LogUtils.e("Config_camera sendConfigCameraResult $value")
                isSendConfigSuccess = value
                if (value.not()) {
                    handleSendOnBoardFail()
                } else {

                    // Subscribes to the telemetry topic 2000 ms later, after the 1000 ms Wi-Fi
                    // reconnect scheduled by unBindcameraNetwork. The delay runs in
                    // viewModelScope, so it is cancelled if the view model is cleared.
                    viewModel().viewModelScope.launch {
                        delay(2000)
                        setTopic(mTopic)
                    }
                }
            }

        })

        // Only true is acted on; a false value leaves the process dialog running.
        viewModel().onBoardResultEvent.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    handleConfirmOnBoardSuccess()
                }
            }
        })

        // Both result dialogs lead back to the device list.
        successDialog = OnBoardResultDialog(true) { backToListDevice() }
        failDialog = OnBoardResultDialog(false) { backToListDevice() }

        // Final check when the process ends; intermediate checks at selected seconds while online
        processDialog = OnBoardProcessDialog({
            checkResult(true)
        }) { second ->
            if (second == 40 || second == 20 || second == 10) {
                // Intermediate checks pass false, so an offline answer at seconds 40, 20 or 10
                // does nothing, and only the final check can end in failure.
                if (AppUtils.isConnectedToNetwork(requireContext()))
                    checkResult(false)
            }
        }




    }

    /**
     * Asks the server about this single device token, using the stored access token. When online,
     * it hands over to the success handler, which drops repeats. When offline on the final check,
     * it unbinds the network, shows the fail dialog and then sets isConfigTimeout, which blocks
     * any late success.
     */
    private fun checkResult(finishProcess: Boolean) {
        viewModel().checkCameraStatus(
            AppTokenManager.getInstance().getAccessToken(context),
            CheckDeviceStatusRequest(listOf(mDeviceCamera.deviceToken)),
        ) { online ->
            if (online) {
                handleConfirmOnBoardSuccess()
            } else {
                if (finishProcess) {
                    unBindcameraNetwork()
                    handleConfirmOnBoardFail()
                    isConfigTimeout = true
                }
            }
        }
    }


    /**
     * Each dismiss sits in its own try, so a dialog that was never initialised or never shown does
     * not stop the remaining cleanup.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            successDialog.dismiss()
        } catch (e: Exception) {
        }
        try {
            failDialog.dismiss()
        } catch (e: Exception) {
        }
        try {
            processDialog.dismissOnBoardProcessDialog()
        } catch (e: Exception) {
        }

        // isOnBoardingCam is set true only in sendConfigForCamera. Every outcome handler and detach
        // clear it, so it cannot stay set after this screen leaves.
        appContext.isOnBoardingCam = false
    }

    /**
     * Returns true only when Wi-Fi is enabled; a disabled radio or a null wifiManager shows the
     * enable-Wi-Fi alert and returns false.
     */
    private fun checkWifiConnect(): Boolean {
        wifiManager?.apply {
            if (this.isWifiEnabled) {


                val ssid = wifiManager?.connectionInfo
                if (null != ssid) {
                    val SSID = ssid.ssid.substring(1, ssid.ssid.length - 1)
                    val BSSID = ssid.bssid
                }
                return true
            } else {

                showDialogNotificationWifi(getString(R.string.camera_config_enable_wifi))

                return false
            }
        }

        showDialogNotificationWifi(getString(R.string.camera_config_enable_wifi))

        return false
    }

    /**
     * The checks run in a fixed order (SSID, then password, then Wi-Fi state) and stop at the
     * first failure with an alert, so the password is stored or removed only when every check
     * passes.
     */
    private fun doConfigCamera() {
        val wifiSSD =
            view?.findViewById<TextInputEditText>(R.id.editTextWifi)?.text?.toString() ?: ""
        val wifiPassword =
            view?.findViewById<TextInputEditText>(R.id.textPassword)?.text?.toString() ?: ""

        if (!isValidNameOfWifi(wifiSSD)) {
            showDialogNotificationValidate(getString(R.string.camera_config_invalid_name_wifi))
            return
        }

        if (!isValidPassword(wifiPassword)) {
            showDialogNotificationValidate(getString(R.string.camera_config_invalid_password))
            return
        }

        if (!checkWifiConnect()){
            return
        }

        // When the checkbox is absent or unchecked, any stored password is removed.
        val remember = view?.findViewById<MaterialCheckBox>(R.id.checkBoxRememberPassword)
        if (remember != null && remember.isChecked) {
            savePasswordToLocal(wifiPassword)
        } else {
            removePassword()
        }

        // Host and port come from SelectConnectCameraFragment, while the SSID, password and WPA
        // type come from this screen.
        sendConfigForCamera(
            CameraConfig(
                SelectConnectCameraFragment.HOST_CAMERA,
                SelectConnectCameraFragment.PORT_CAMERA, wifiSSD, wifiPassword,encryptionType, "", mDeviceCamera
            )
        )
    }


    /**
     * Ignores the message when no MQTT service is present, when the topic differs from mTopic, or
     * when the topic is not subscribed. Kotlin's String(ByteArray) decodes the payload as UTF-8,
     * and parsing is left to the view model.
     */
    override fun onMessageEvent(result: MsgMqttData) {

        if (mMqttResponseService == null) {
            return
        }
        val topic = result.topic
        if (mTopic == topic) {
            if (mMqttResponseService?.isSubscribedTopic(topic) == true) {
                val payload = String(result.payload)
                Log.i(TAG, "onMessageEvent - $payload")
                viewModel().handleMQTTMessage(payload)
            }
        }
    }

    /**
     * POSTING runs the handler on whichever thread posted the event. Success needs a finished
     * state load, a non-empty device token, and that token mapped to true in mapStateNoGw.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgGetStateNoGw) {

        if (result.isDone) {

            val mapStateNoGw = MapStateService.getInstance().mapStateNoGw
            val deviceToken = mDeviceCamera.deviceToken
            if (!deviceToken.isNullOrEmpty() && mapStateNoGw.containsKey(deviceToken) && mapStateNoGw[deviceToken] == true) {
                if (!isOnboardSuccess) {
                    handleConfirmOnBoardSuccess()
                }
            }


        }

    }


    /**
     * Raises the global onboarding flag and shows the process dialog in the content container
     * without a back-stack entry, then starts the send. The result comes back through
     * sendConfigCameraResult.
     */
    private fun sendConfigForCamera(camConfig: CameraConfig) {
        appContext.isOnBoardingCam = true
        FragmentUtils.addFragment(fragmentManager, processDialog, MukeshR.id.content, addBackStack = false, animate = false)

        viewModel().configCamera(
            camConfig
        )
    }


    /**
     * The flag is cleared before the isAdded check, so it is reset even after the fragment has
     * left. Only the send-failure text is set on the dialog.
     */
    internal fun handleSendOnBoardFail() {
        appContext.isOnBoardingCam = false
        Log.i(TAG, "handleSendOnBoardFail - ")
        if (isAdded.not()) {
            return
        }
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        viewModel().cancelOnBoardCamera()
        failDialog.setFailContent(getString(R.string.send_data_to_cam_fail))
        FragmentUtils.addFragment(fragmentManager, failDialog, MukeshR.id.content, addBackStack = false, animate = false)
    }

    /**
     * Sets the connect-failed title, the waiting-for-camera text and callback type 1 before
     * showing the fail dialog.
     */
    private fun handleConfirmOnBoardFail() {
        appContext.isOnBoardingCam = false
        Log.i(TAG, "handleConfirmOnBoardFail - ")
        if (isAdded.not()) {
            return
        }
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        viewModel().cancelOnBoardCamera()
        failDialog.setTitle(getString(R.string.connect_failed))
        failDialog.setFailContent(getString(R.string.waiting_cam_online_fail))
        failDialog.setTypeCallBackDialog(1)
        FragmentUtils.addFragment(fragmentManager, failDialog, MukeshR.id.content, addBackStack = false, animate = false)
    }

    /**
     * The flag is cleared on every call, even ones the guard then stops. isOnboardSuccess is set
     * before any UI work, so a second caller returns early. A fail dialog already on screen is
     * removed before success is shown.
     */
    private fun handleConfirmOnBoardSuccess() {
        appContext.isOnBoardingCam = false
        Log.i(TAG, "handleConfirmOnBoardSuccess - ")


        if (isAdded.not() || isConfigTimeout || isOnboardSuccess) {
            return
        }
        isOnboardSuccess = true
        processDialog.dismissOnBoardProcessDialog()
        fragmentManager?.let { FragmentUtils.removeFragment(it, processDialog) }
        if (failDialog.isAdded) {
            failDialog.dismiss()
            fragmentManager?.let { FragmentUtils.removeFragment(it, failDialog) }
        }
        viewModel().cancelOnBoardCamera()
        FragmentUtils.addFragment(fragmentManager, successDialog, MukeshR.id.content, addBackStack = false, animate = false)

    }

    /**
     * Unbinding the process from a specific network lets traffic take the default route again. The
     * current Wi-Fi network is then disconnected and removed, and a reconnect is issued one second
     * later.
     */
    internal fun unBindcameraNetwork() {

        Log.i(TAG, "unBindcameraNetwork - ")


        connectivityManager?.bindProcessToNetwork(null)

        EventBus.getDefault().post(SwitchNetworkEvent())

        val connection = wifiManager?.connectionInfo
        val wifiNetworkID = connection?.networkId
        wifiManager?.disconnect()
        if (wifiNetworkID != null) {
            wifiManager?.removeNetwork(wifiNetworkID)
        }
        launch {
            delay(1000)
            wifiManager?.reconnect()
        }
    }

    /**
     * Posts MsgAddDevice with success true and the VsmCamera type before returning home.
     */
    private fun backToListDevice() {
        processDialog.dismissOnBoardProcessDialog()
        val msgAddDeviceSuccess = MsgAddDevice(true, ThingType.VsmCamera.type)
        EventBus.getDefault().post(msgAddDeviceSuccess)
        comebackHome()
    }

    private fun isInternetConnected(context: Context?): Boolean {
        if(context == null)  return false

        val connectivityManager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connectivityManager.activeNetworkInfo?.isConnected ?: false
        val mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        return mobileNetworkInfo != null && (networkCapabilities || mobileNetworkInfo.isConnected)
    }

    private fun savePasswordToLocal(password: String) {
        PreferencesUtiles.setSpString(context, "camera_onboard_wifi_pass", password)
    }

    private fun removePassword() {
        PreferencesUtiles.removePref(context, "camera_onboard_wifi_pass")
    }

    /**
     * Rejects null, empty and whitespace-only names, so "   " fails while "My Wifi" passes.
     */
    private fun isValidNameOfWifi(name: String?) = name.isNullOrEmpty().not() && name?.isBlank()?.not() ?: false

    /**
     * Uses the same blank rules plus a 32-character limit: a 33-character password fails, and
     * spaces inside it are allowed.
     */
    private fun isValidPassword(password: String?) =
        password.isNullOrEmpty()
            .not() && (password?.isBlank()?.not() ?: false) && password!!.length <= PASSWORD_MAX_LEN

    private fun showDialogNotificationWifi(msg: String){
        AppUtils.showAlertMsg(context,getString(R.string.notification),msg)
    }

    private fun showDialogNotificationValidate(msg: String){
        AppUtils.showAlertMsg(context,getString(R.string.notification),msg)
    }

    companion object {
        const val TAG = "ConfigCameraFragment"
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        const val ARGUMENT_FROM_QRCODE = "ARGUMENT_FROM_QRCODE"
        /**
         * Upper bound checked by isValidPassword.
         */
        const val PASSWORD_MAX_LEN = 32


        /**
         * deviceEntity defaults to null, but onCreate casts it to non-null, so callers must pass a
         * device.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? =null,
            isFromScanQrCode: Boolean = false
        ): ConfigCameraFragment {
            val fragment = ConfigCameraFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARGUMENT_DEVICE, deviceEntity)
            bundle.putBoolean(ARGUMENT_FROM_QRCODE, isFromScanQrCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}

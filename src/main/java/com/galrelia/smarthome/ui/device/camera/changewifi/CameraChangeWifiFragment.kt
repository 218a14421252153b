/*
 * Lets the user send a new Wi-Fi name and password to a camera and reports the outcome. The device
 * comes in as a serialized argument, and its token is formatted into the MQTT telemetry topic that
 * incoming messages must match. Text watchers on both fields enable the continue button only while
 * both trimmed values are non-empty. Pressing it checks connectivity, shows a progress dialog and
 * asks the view model to change the Wi-Fi; the callback dismisses the dialog and then either
 * leaves the screen or shows a failure alert. Matching MQTT payloads go to the view model, whose
 * waiting flag drives the success or failure toasts.
 */
package com.galrelia.smarthome.ui.device.camera.changewifi

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.mqtt.service.MqttResponseService
import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.isConnected
import com.galrelia.smarthome.utils.showLongToast
import com.galrelia.smarthome.utils.showToast
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.Job

class CameraChangeWifiFragment : BaseCameraFragment<CameraChangeWifiViewModel>() {

    companion object {
        const val KEY_DEVICE = "key_device"
        private const val TAG = "CameraChangeWifiFragment"

        /**
         * Stores the device in the arguments under KEY_DEVICE, which onCreate reads back.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null): CameraChangeWifiFragment {
            val fragment = CameraChangeWifiFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_DEVICE, deviceEntity)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.camera_change_wifi_fragment
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    private var device: DeviceEntity? = null
    private var mTransCodeFromServer = ""
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        device = arguments?.getSerializable(KEY_DEVICE) as DeviceEntity
        // The topic is fixed per device, so token abc gives VSM/DMP/VSMART/SMH/abc/telemetry, and
        // onMessageEvent ignores messages on any other topic.
        mTopic = String.format("VSM/DMP/VSMART/SMH/%s/telemetry", device?.deviceToken)
        Log.i(TAG, "onCreate - topic " + mTopic)
    }

    @SuppressLint("LongLogTag")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initClick()
        // Observed with the view lifecycle owner, so toasts stop once the view is destroyed; true
        // shows the success toast and false the failure toast.
        viewModel().waitingCamResponseLive.observe(
            viewLifecycleOwner,
            Observer<Boolean> {
                Log.i(TAG, "waitingCamResponseLive - " + it)
                if (it) {
                    requireContext().showToast(R.string.change_wifi_success)
                } else {
                    requireContext().showToast(R.string.change_wifi_unsuccessfully)
                }
            }
        )
    }

    @SuppressLint("LongLogTag")
    override fun onMessageEvent(result: MsgMqttData) {
        // Returns early when no MQTT service is attached, then drops messages whose topic differs
        // from this device's topic.
        val mqttResponseService: MqttResponseService? = mMqttResponseService ?: return
        val topic = result.topic
        if (mTopic != topic) return

        // Only payloads on a topic the service reports as subscribed reach the view model, decoded
        // from raw bytes as UTF-8.
        if (mqttResponseService != null && mqttResponseService.isSubscribedTopic(topic)) {
            val message = String(result.payload, Charsets.UTF_8)
            Log.i(TAG, "onMessageEvent info:${"$"} " + "  payload: " + Gson().toJson(message))
            viewModel().handleMQTTMessage(message)
        }
    }

    private fun initClick() {
        // Back calls backFragment with 1, whereas a successful change uses 2.
        requireView()?.findViewById<ImageView>(R.id.action_bar_back)?.setSafeOnClickListener {
            backFragment(1)
        }

        requireView()?.findViewById<AppCompatButton>(R.id.input_change_wifi_frag_btn_continue)
            ?.setSafeOnClickListener {
                // With no network the request is not sent; an alert is shown and the handler
                // returns.
                if (!requireContext().isConnected()) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.internet_disconnected)
                    )
                    return@setSafeOnClickListener
                }
                executeChangeWifi()
            }

        val edtName = requireView()?.findViewById<EditText>(R.id.input_change_wifi_frag_edt_name)
        // Each watcher re-reads the other field from the view, so the button is enabled only when
        // both the trimmed name and the trimmed password are non-empty; for example, a name of
        // only spaces keeps it disabled.
        edtName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                setEnableBtnConnect(
                    (p0?.toString() ?: "").trim().isNotEmpty() && (requireView()?.findViewById<InputPasswordLoginView>(
                        R.id.input_change_wifi_frag_edt_pass
                    )?.text ?: "").trim().isNotEmpty()
                )
            }
        })

        val edtPass =
            requireView()?.findViewById<InputPasswordLoginView>(R.id.input_change_wifi_frag_edt_pass)
        edtPass?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Mirrors the name watcher with the two fields' roles swapped.
            override fun afterTextChanged(p0: Editable?) {
                setEnableBtnConnect(
                    (p0?.toString() ?: "").trim().isNotEmpty() && (requireView()?.findViewById<EditText>(
                        R.id.input_change_wifi_frag_edt_name
                    )?.text ?: "").trim().isNotEmpty()
                )
            }
        })
    }

    private fun setEnableBtnConnect(isEnable: Boolean) {
        requireView()?.findViewById<AppCompatButton>(R.id.input_change_wifi_frag_btn_continue)
            ?.isEnabled = isEnable
    }

    @SuppressLint("LongLogTag")
    private fun executeChangeWifi() {
        // Clears the stored transaction code before each new request.
        mTransCodeFromServer = ""

        showProcessDialog()
        Log.i(TAG, "executeChangeWifi - ")
        // The SSID and password are trimmed before sending, and a missing view yields an empty
        // string.
        viewModel().changeWifiForCam(
            device = device!!,
            ssid = requireView()?.findViewById<EditText>(R.id.input_change_wifi_frag_edt_name)?.text?.toString()
                ?.trim() ?: "",
            password = requireView()?.findViewById<InputPasswordLoginView>(R.id.input_change_wifi_frag_edt_pass)?.text?.toString()
                ?.trim() ?: "",
            onCollect = {
                Log.i(
                    TAG,
                    "executeChangeWifi - result: ${it.success} data: ${it.data} message: ${it.message}"
                )
                dismissProcessDialog()
                if (it.success) {
                    // On success the device topic is passed to setTopic before leaving the screen;
                    // on failure the form stays open behind an alert so the user can retry.
                    setTopic(mTopic)
                    requireContext().showLongToast(getString(R.string.request_change_wifi_cam_done))
                    backFragment(2)
                } else {
                    AppUtils.showAlertMsg(
                        requireContext(),
                        getString(R.string.wifi_change_connection_failed),
                        getString(R.string.wifi_change_connection_failed_message),
                        getString(R.string.got_it)
                    )
                }
            }
        )
    }
}

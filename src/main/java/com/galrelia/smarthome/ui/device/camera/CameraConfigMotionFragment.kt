/*
 * Lets the user view and change a camera's motion-detection settings (an on/off switch and a High,
 * Medium or Low sensitivity) and save them to the backend. The device passed to newInstance is
 * replaced by each non-null device that the shared DeviceViewModel emits for the same token. Each
 * emission repaints the controls through initConfigValue. Tapping a sensitivity button only
 * changes mSensitivity and the buttons; nothing is sent until Save calls sendConfig. On success
 * the sent values are written into the cached device and pushed back to the view model.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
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
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager

class CameraConfigMotionFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this screen shares device data with the activity's other
     * fragments. It is lazy because requireActivity() only works once the fragment is attached.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy { ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java) }

    /**
     * Starts as the device from the arguments and is swapped for each non-null device the view
     * model emits. While it is null or has no token, sendConfig does nothing.
     */
    private var mDevice: DeviceEntity? = null
    /**
     * Sent as the sensitivity. Loaded from the device config and updated when a radio button is tapped.
     */
    private var mSensitivity = CameraConfigConst.Sensitivity.Medium.name

    companion object {
        private val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        private val API_NAME_CONFIG_MOTION = "CONFIG_MOTION"

        /**
         * The device travels in the arguments bundle so it survives the fragment being recreated,
         * which requires DeviceEntity to be Serializable. A null device is stored as null.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null): CameraConfigMotionFragment {
            val fragment = CameraConfigMotionFragment()
            val args = Bundle()
            args.putSerializable(ARGUMENT_DEVICE, deviceEntity)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_camera_config_motion, container, false)
        // Consume touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        // Read here, before onViewCreated, so the device token is known when the observer is
        // registered there.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        setMarginStatusBar(view, R.id.height_status_bar)

        val title = getString(R.string.camera_config_motion)
        setTitle(view, title)

        // If getDeviceObserve returns null, the safe call registers no observer, initConfigValue
        // never runs, and the controls keep their layout defaults. Tying the observer to
        // viewLifecycleOwner stops updates once the view is destroyed.
        mDeviceViewModel.getDeviceObserve(mDevice?.deviceToken)?.observe(viewLifecycleOwner, object : Observer<DeviceEntity?> {
            override fun onChanged(_device: DeviceEntity?) {
                // A null emission keeps the previous device, but the controls are still repainted
                // from it.
                if (null != _device) {
                    mDevice = _device
                }
                initConfigValue()
            }
        })
        // Each of the three listeners stores its level and checks only its own button. This keeps
        // exactly one button checked and mSensitivity matching it. The choice stays local until
        // Save.
        requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.setOnClickListener {
            mSensitivity = CameraConfigConst.Sensitivity.High.name
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.setOnClickListener {
            mSensitivity = CameraConfigConst.Sensitivity.Medium.name
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.setOnClickListener {
            mSensitivity = CameraConfigConst.Sensitivity.Low.name
            requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
        }
        // Saving reads the switch as it is at this moment, but the sensitivity comes from
        // mSensitivity rather than from the buttons.
        requireView().findViewById<AppCompatButton>(R.id.btnSave)?.setOnClickListener {
            sendConfig()
        }
    }

    /**
     * Copies the device's motion config into the controls. A missing config turns the switch off.
     * A sensitivity that is null, or not exactly one of the three names (for example "high" in
     * lower case, since the match is case-sensitive), falls to the else branch and selects Medium.
     * After this runs, mSensitivity always holds one of the three names. It calls requireView(),
     * so it may only run while the view exists.
     */
    private fun initConfigValue() {
        val checked = mDevice?.configCamera?.motionConfig?.enable ?: false
        requireView().findViewById<SwitchButton>(R.id.switchEnable)?.isChecked = checked
        val sensitivity = mDevice?.configCamera?.motionConfig?.sensitivity
        when (sensitivity) {
            CameraConfigConst.Sensitivity.High.name -> {
                mSensitivity = CameraConfigConst.Sensitivity.High.name
                requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
            }
            CameraConfigConst.Sensitivity.Medium.name -> {
                mSensitivity = CameraConfigConst.Sensitivity.Medium.name
                requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
            }
            CameraConfigConst.Sensitivity.Low.name -> {
                mSensitivity = CameraConfigConst.Sensitivity.Low.name
                requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = false
            }
            else -> {
                mSensitivity = CameraConfigConst.Sensitivity.Medium.name
                requireView().findViewById<RadioButton>(R.id.sensitivityMedium)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.sensitivityHigh)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.sensitivityLow)?.isChecked = false
            }
        }

    }

    private fun sendConfig() {
        val deviceToken = mDevice?.deviceToken
        // Without a device token there is nothing to address, so the tap is ignored silently and
        // no progress dialog is shown.
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        // Read on every call rather than kept in a field, so a resend after a token refresh reads
        // it again.
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)

        val enable = requireView().findViewById<SwitchButton>(R.id.switchEnable)?.isChecked ?: false
        // Built once per call and captured by the callbacks below. Success therefore stores
        // exactly these values, not whatever the controls show when the response arrives.
        val body = CameraConfigData(enable = enable, sensitivity = mSensitivity)
        // 8 is the motion-detection config command
        val command = CameraConfigCommand(CameraConfigConst.SET_MOTION_CONFIG, body)
        val requestBody = CameraConfigRequest(deviceToken, command)

        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, requestBody)

        // The API name tags this request so the callbacks can tell it apart from other calls.
        ApiCallListener.callApi(activity, call, API_NAME_CONFIG_MOTION, object : ApiResponseListener<BaseResponse<Any>> {
            // After a token refresh the whole method runs again, rebuilding the request and
            // re-reading the access token.
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CONFIG_MOTION == strApiName) {
                    sendConfig()
                }
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                dismissProcessDialog()
                val success = response?.isSuccess ?: false
                if (success) {
                    Toast.makeText(context, getString(R.string.camera_update_config_sucessful), Toast.LENGTH_LONG).show()
                    // Writing the sent values into the cached device and passing it to
                    // updateDeviceEntity keeps the shared device in step with the camera. The
                    // observer from onViewCreated can then repaint from it.
                    mDevice?.configCamera?.motionConfig?.enable = body.enable ?: false
                    mDevice?.configCamera?.motionConfig?.sensitivity = body.sensitivity
                    mDeviceViewModel.updateDeviceEntity(mDevice, null)
                } else {
                    // An unsuccessful response discards the unsaved choices by repainting from
                    // mDevice, then leaves the screen.
                    initConfigValue()
                    backFragment(1)
                }
            }

            // Shows the message and reverts the controls to the last known device values while
            // staying on this screen.
            override fun error(strApiName: String?, error: String) {
                dismissProcessDialog()
                showError(error)
                initConfigValue()
            }

            // Handled the same way as error: message shown, controls reverted, screen kept open.
            override fun failure(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
                initConfigValue()
            }
        })
    }

    override fun getDarkMode(): Boolean {
        return false
    }

}

/*
 * Lets the user choose a camera's video resolution, bitrate and frame rate and sends the choice to
 * the camera service. The device comes in as a serialized argument. It is then replaced by each
 * non-null emission of the activity-scoped DeviceViewModel, and every emission runs
 * initConfigValue to bring the radios, the fps spinner, mResolution and mBitrate into line with
 * the stored config. Radio clicks change only the two fields, and Save runs sendConfig, which
 * nests CameraConfigData in a command and a request and posts it with the user's access token. On
 * success the entity is patched, pushed back to the view model and the screen closes; on any
 * failure the error is shown and the controls are reset to the stored values.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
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

class CameraConfigVideoEncodeFragment : BaseFragment() {

    /**
     * Starts as the argument device. Each non-null observer emission replaces it, and sendConfig
     * reads its deviceToken for the request.
     */
    private var mDevice: DeviceEntity? = null

    /**
     * The radio click handlers and initConfigValue write these two fields, so an untouched screen
     * sends the values it shows.
     */
    private var mResolution = 720
    private var mBitrate = CameraConfigConst.Bitrate.b_512Kbps.bitrate

    /**
     * The provider is keyed on the activity, so other fragments in the same activity get the same
     * DeviceViewModel instance and see the updateDeviceEntity call made after a save.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before any view exists and before sendConfig can call
        // showProcessDialog.
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera_config_video_encode, container, false)
        // Consume touches so they don't reach the fragment underneath
        view.setOnTouchListener { _, _ -> true }
        // If the argument is missing the cast gives null, so mDevice and every value read from it
        // stay null until the observer emits a device.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.camera_video_encode))
        // The observer is tied to viewLifecycleOwner, so it runs only while the view exists, and
        // initConfigValue can call requireView. A null emission keeps the old mDevice but still
        // redraws from it. Each emission resets the controls, which drops any unsaved selection.
        mDeviceViewModel?.getDeviceObserve(mDevice?.deviceToken)
            ?.observe(viewLifecycleOwner) {
                if (it != null) {
                    mDevice = it
                }
                initConfigValue()
            }

        // With no context the adapter is null, and the spinner gets a null adapter.
        val arrayAdapter = context?.run { ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) }
        val listFps: MutableList<String> = ArrayList()
        // Spinner offers frame rates 25..30; its position is fps - 25
        var fps = 25
        // The loop adds six entries, "25" through "30", at positions 0 to 5.
        while (fps <= 30) {
            listFps.add(fps.toString())
            fps++
        }
        arrayAdapter?.addAll(listFps)
        arrayAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerFps)?.adapter = arrayAdapter
        // Each resolution handler checks its own button and clears the other two by hand, so one
        // resolution stays checked and it always matches mResolution.
        requireView().findViewById<RadioButton>(R.id.resolution360)?.setOnClickListener {
            mResolution = 360
            requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.resolution720)?.setOnClickListener {
            mResolution = 720
            requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.resolution1080)?.setOnClickListener {
            mResolution = 1080
            requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = false
        }
        // The bitrate handlers work the same way over four buttons, and mBitrate takes the enum's
        // bitrate value, not a label.
        requireView().findViewById<RadioButton>(R.id.bitrate256K)?.setOnClickListener {
            mBitrate = CameraConfigConst.Bitrate.b_256Kbps.bitrate
            requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.bitrate512K)?.setOnClickListener {
            mBitrate = CameraConfigConst.Bitrate.b_512Kbps.bitrate
            requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.bitrate1M)?.setOnClickListener {
            mBitrate = CameraConfigConst.Bitrate.b_1Mbps.bitrate
            requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
        }
        requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.setOnClickListener {
            mBitrate = CameraConfigConst.Bitrate.b_1M5Kbps.bitrate
            requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = true
        }
        // The values sent are those held at the moment of the click: the two fields plus the
        // spinner position.
        requireView().findViewById<AppCompatButton>(R.id.btnSave)?.setOnClickListener {
            sendConfig()
        }
    }

    /**
     * Called from the device observer and from every failed response. It makes the radios and
     * fields show the stored config and drops unsaved edits.
     */
    private fun initConfigValue() {
        // A null anywhere in configCamera, bitrateConfig or resolution, or a value other than 360,
        // 720 or 1080, ends in the else branch. That branch picks 1080, not the 720 the field
        // starts with.
        when (mDevice?.configCamera?.bitrateConfig?.resolution) {
            360 -> {
                mResolution = 360
                requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = false
            }
            720 -> {
                mResolution = 720
                requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = false
            }
            1080 -> {
                mResolution = 1080
                requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = true
            }
            else -> {
                requireView().findViewById<RadioButton>(R.id.resolution720)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution360)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.resolution1080)?.isChecked = true
                mResolution = 1080
            }
        }
        // Matches the stored number against each enum constant's bitrate. A null or unknown value
        // falls to else and selects the 1.5M option, not the 512K the field starts with.
        when (mDevice?.configCamera?.bitrateConfig?.bitrate) {
            CameraConfigConst.Bitrate.b_256Kbps.bitrate -> {
                mBitrate = CameraConfigConst.Bitrate.b_256Kbps.bitrate
                requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
            }
            CameraConfigConst.Bitrate.b_512Kbps.bitrate -> {
                mBitrate = CameraConfigConst.Bitrate.b_512Kbps.bitrate
                requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
            }
            CameraConfigConst.Bitrate.b_1Mbps.bitrate -> {
                mBitrate = CameraConfigConst.Bitrate.b_1Mbps.bitrate
                requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = false
            }
            CameraConfigConst.Bitrate.b_1M5Kbps.bitrate -> {
                mBitrate = CameraConfigConst.Bitrate.b_1M5Kbps.bitrate
                requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = true
            }
            else -> {
                requireView().findViewById<RadioButton>(R.id.bitrate256K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate512K)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.bitrate1M5)?.isChecked = true
                mBitrate = CameraConfigConst.Bitrate.b_1M5Kbps.bitrate
            }
        }
        val fps = mDevice?.configCamera?.bitrateConfig?.fps
        // A stored fps of 28 gives position 28 - 25 = 3, the "28" entry.
        if (fps != null && fps in 25..30) {
            requireView().findViewById<Spinner>(R.id.spinnerFps).setSelection(fps - 25)
        } else {
            // With no stored fps, or one outside 25..30, the spinner shows 25.
            requireView().findViewById<Spinner>(R.id.spinnerFps).setSelection(0)
        }
    }

    /**
     * Also runs again from refreshTokenCompleted. Each run rebuilds the request from the current
     * fields and fetches the access token anew.
     */
    private fun sendConfig() {
        val mDeviceToken = mDevice?.deviceToken
        // TextUtils.isEmpty is true for null or "". With no device token the method returns before
        // the dialog is shown or any request is made.
        if (TextUtils.isEmpty(mDeviceToken)) {
            return
        }
        val tokenAction = AppTokenManager.getInstance().getAccessToken(context)
        // The fps is turned back from the spinner position: position 3 gives 3 + 25 = 28. This is
        // the inverse of the setSelection in initConfigValue.
        val data = CameraConfigData(
            resolution = mResolution,
            bitrate = mBitrate,
            fps = requireView().findViewById<Spinner>(R.id.spinnerFps).selectedItemPosition + 25
        )
        val command = CameraConfigCommand(
            event = CameraConfigConst.SET_VIDEO_ENCODE,
            data = data
        )
        val request = CameraConfigRequest(
            device_token = mDeviceToken,
            command = command
        )
        // The dialog opens just before the call. success, failure and error each dismiss it first.
        showProcessDialog()
        ApiCallListener.callApi(
            activity, ApiUtils.getCameraService().sendConfig(tokenAction, request), API_NAME_CONFIG_VIDEO_ENCODE,
            object : ApiResponseListener<BaseResponse<Any>> {

                override fun refreshTokenCompleted(strApiName: String?) {
                    // The callback passes an API name, and only a match with this screen's name
                    // resends. A refresh reported under another name is ignored here.
                    if (API_NAME_CONFIG_VIDEO_ENCODE == strApiName) {
                        sendConfig()
                    }
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    // A null response, or one whose isSuccess is not true, counts as a failure.
                    if (response?.isSuccess == true) {
                        Toast.makeText(
                            context,
                            getString(R.string.camera_update_config_sucessful),
                            Toast.LENGTH_LONG
                        ).show()
                        // The entity is changed in place. If configCamera or bitrateConfig is null
                        // these three writes are skipped, but updateDeviceEntity still runs with
                        // the device as it is.
                        mDevice?.configCamera?.bitrateConfig?.resolution = mResolution
                        mDevice?.configCamera?.bitrateConfig?.bitrate = mBitrate
                        // The fps is read from the spinner again when the response arrives, not
                        // taken from the request. A spinner change made while the call ran would
                        // be stored here.
                        mDevice?.configCamera?.bitrateConfig?.fps = requireView().findViewById<Spinner>(R.id.spinnerFps).selectedItemPosition + 25
                        // Pushing the patched entity to the shared view model lets other observers
                        // of this device see the new encode settings without fetching them again.
                        mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                        backFragment(1)
                    } else {
                        // A reported failure keeps the screen open with an error, as failure does.
                        showError(response?.message ?: getString(R.string.update_fail))
                        // Redraws from mDevice, which the failed call did not change, so the
                        // controls go back to the last stored values.
                        initConfigValue()
                    }
                }

                // Shows the message passed in, then resets the controls as the
                // unsuccessful-response branch does.
                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                    initConfigValue()
                }

                // Handled like failure. The error text is shown as it is and the controls are
                // reset.
                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()
                    showError(error)
                    initConfigValue()
                }

            }
        )
    }

    companion object {

        /**
         * Passed to callApi and checked in refreshTokenCompleted to tell this screen's call from
         * others.
         */
        private const val API_NAME_CONFIG_VIDEO_ENCODE = "VIDEO_ENCODE"
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"

        /**
         * The device is stored under ARGUMENT_DEVICE and read back in onCreateView. A null
         * deviceEntity gives a screen that draws defaults and never sends, because sendConfig
         * needs a device token.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null
        ): CameraConfigVideoEncodeFragment {
            return CameraConfigVideoEncodeFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARGUMENT_DEVICE, deviceEntity)
                }
            }
        }
    }
}

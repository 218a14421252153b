/*
 * Shows and edits a camera's automatic upgrade schedule as an on/off switch plus a 24-hour time
 * picker. The device comes in through newInstance as a serialized argument and is read in
 * onCreateView. initConfigValue then copies its stored schedule into the widgets once the view
 * exists. Pressing save makes sendConfig read the widgets back and wrap them in a
 * set-upgrade-schedule command addressed by the device token. It sends that command with a
 * progress dialog shown, and the listener callbacks dismiss the dialog. The widgets are looked up
 * again on each use rather than held in fields.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton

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
import com.galrelia.smarthome.utils.AppTokenManager

class CameraUpdateScheduleFragment : BaseFragment() {

    /**
     * Device whose schedule is shown. When no device was passed, the widgets show disabled at
     * 00:00 and saving does nothing.
     */
    private var mDevice: DeviceEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the progress dialog that sendConfig shows and the response callbacks dismiss.
        initProgressDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_camera_update_schedule, container, false)
        // Returning true consumes every touch on the root view, so taps on empty areas do not
        // reach views lying beneath this fragment.
        view.setOnTouchListener { v, event -> true }
        // Null when the argument is missing or newInstance was given no device.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener { backFragment(1) }

        setMarginStatusBar(view, R.id.height_status_bar)
        val title = this@CameraUpdateScheduleFragment.getString(R.string.camera_upgrade_schedule)
        this@CameraUpdateScheduleFragment.setTitle(view, title)

        // Must run after the view exists, because it fills widgets found through requireView.
        initConfigValue()

        requireView().findViewById<SwitchButton>(R.id.switchAutoUpgrade)?.setOnClickListener {
            val checked = requireView().findViewById<SwitchButton>(R.id.switchAutoUpgrade)?.isChecked ?: false
            requireView().findViewById<SwitchButton>(R.id.switchAutoUpgrade).isChecked = checked
        }

        requireView().findViewById<AppCompatButton>(R.id.btnSave)?.setOnClickListener {
            sendConfig()
        }
    }

    private fun initConfigValue() {
        requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.setIs24HourView(true)
        // The stored flag is compared with the ENABLED name ignoring case. A missing config or any
        // other value, such as "DISABLED", leaves the switch off.
        val enable = mDevice?.configCamera?.upgradeScheduleConfig?.auto_upgrade ?: CameraConfigConst.ConfigEnable.DISABLED.name
        requireView().findViewById<SwitchButton>(R.id.switchAutoUpgrade)?.isChecked = CameraConfigConst.ConfigEnable.ENABLED.name.equals(enable, true)

        val hour = mDevice?.configCamera?.upgradeScheduleConfig?.hour ?: 0
        val minute = mDevice?.configCamera?.upgradeScheduleConfig?.minute ?: 0

        // TimePicker's hour and minute setters exist only from API 23, so older releases use the
        // deprecated current-hour and current-minute setters. sendConfig mirrors this split when
        // reading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.setCurrentHour(hour)
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.setCurrentMinute(minute)
        } else {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.setHour(hour)
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.setMinute(minute)
        }
    }

    private fun sendConfig() {
        // With no device or an empty token there is nowhere to send the command, so nothing
        // happens and no dialog appears.
        val deviceToken = mDevice?.getDeviceToken() ?: return
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The switch state is sent as the enum name rather than a boolean, matching how
        // initConfigValue reads it back.
        val enable = if (requireView().findViewById<SwitchButton>(R.id.switchAutoUpgrade).isChecked) CameraConfigConst.ConfigEnable.ENABLED.name else CameraConfigConst.ConfigEnable.DISABLED.name

        val hour = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.currentHour
        } else {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.hour
        }
        val minute = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.currentMinute
        } else {
            requireView().findViewById<TimePicker>(R.id.timePickerUpgradeSchedule)?.minute
        }

        // Only the last three fields carry data for this command; the first three are left null.
        val data = CameraConfigData(null, null, null, enable, hour, minute)
        val configCommand = CameraConfigCommand(CameraConfigConst.SET_UPGRADE_SCHEDULE, data)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, configCommand)

        // The error, failure and success callbacks below each dismiss this dialog.
        showProcessDialog()

        val call = ApiUtils.getCameraService().sendConfig(accessToken, cameraConfigRequest)
        ApiCallListener.callApi(activity, call, API_NAME_UPGRADE_SCHEDULE, object : ApiResponseListener<BaseResponse<Any>> {
            // After a token refresh the whole send is repeated, and sendConfig reads the access
            // token again. The name check keeps refreshes for other API names from triggering a
            // resend.
            override fun refreshTokenCompleted(strApiName: String) {
                if (API_NAME_UPGRADE_SCHEDULE == strApiName) {
                    sendConfig()
                }
            }

            override fun success(strApiName: String, response: BaseResponse<Any>?) {
                dismissProcessDialog()
                // Only a successful response keeps the screen open with a toast. Any other body
                // shows an error.
                if (response?.isSuccess() == true) {
                    Toast.makeText(context, "Send upgrade schedule config successful", Toast.LENGTH_LONG).show()
                } else {
                    showError("Send upgrade schedule config failed")
                }
            }

            override fun error(strApiName: String, error: String) {
                dismissProcessDialog()
                showError(error)
            }

            override fun failure(strApiName: String, message: String) {
                dismissProcessDialog()
                showError(message)
            }
        })
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    companion object {
        private const val API_NAME_UPGRADE_SCHEDULE = "UPGRADE_SCHEDULE"

        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"

        /**
         * The device may be null, in which case the bundle stores null and mDevice stays null.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null) =
            CameraUpdateScheduleFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARGUMENT_DEVICE, deviceEntity)
                }
            }
    }
}

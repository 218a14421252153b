/*
 * Shows a non-cancelable dialog with a Wi-Fi network name and an editable password, optionally
 * asks for a device name, and passes the result to an OnConfirmListener. newInstance stores the
 * network name, password and device MAC string as arguments, and onViewCreated reads them back.
 * The yes_remove button checks the input and asks DeviceTrustService about the device. A Success
 * result forwards the data at once. An Unknown result swaps in a confirm panel whose confirm_add
 * button forwards the data. Any other result shows an alert and closes the dialog. mMode and the
 * listener should be set before the dialog is shown, because onViewCreated and the click handlers
 * read them.
 */
package com.galrelia.smarthome.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText

class WifiDialog : DialogFragment() {

    /**
     * Created lazily, so the host activity is read only on first use. The cast throws if the
     * fragment is no longer attached at that point.
     */
    private val mTrustService by lazy {
        DeviceTrustService(activity as Activity)
    }

    interface OnConfirmListener {
        fun onConfirmed(wifiPass: String, view: EditText)
        fun onCancel()
        /**
         * The default body does nothing, so an implementer that skips this method drops the server
         * path without any error.
         */
        fun onConfirmedWithServer(deviceName: String, wifiPass: String, view: EditText) {
            return
        }
    }

    private var mMacName = ""
    /**
     * A value of 2 hides the device-name field and always routes the result to onConfirmed. For
     * any other value, that choice depends on whether a gateway password is stored.
     */
    var mMode: Int = 1

    var mRemoveDeviceListener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        mRemoveDeviceListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            val params: WindowManager.LayoutParams = attributes
            // set dialog background color alpha
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // set dialog full width
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun isCancelable(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_enter_wifi_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context).orEmpty()
        requireView().findViewById<SearchEditText>(R.id.device_name)?.setMaxLength(100)

        // For example, with no stored gateway password and mMode 1, the name field is shown and
        // must be filled. With a stored password, or with mMode 2, the field is hidden.
        if (gatewayPw.isNotEmpty() || mMode == 2) {
            requireView().findViewById<LinearLayout>(R.id.ln_device_name)?.visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ln_device_name)?.visibility = View.VISIBLE
        }

        // Main view
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener {
            // Tapping the outer area closes the dialog without calling onCancel, unlike the two
            // cancel buttons.
            dismiss()
        }

        // Confirm and check device trust
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener {
            val deviceName = requireView().findViewById<SearchEditText>(R.id.device_name)?.text?.toString()?.trim() ?: ""
            // This uses the same condition that made the name field visible, so a blank name is
            // rejected only when the user could see the field.
            if (gatewayPw.isEmpty() && mMode != 2 && deviceName.isEmpty()) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.field_cannot_blank, getString(R.string.device_name)))
                return@setOnClickListener
            }
            val wifiPw = requireView().findViewById<TextInputEditText>(R.id.password)?.text?.toString()
            checkDeviceTrust(mMacName)
        }

        // Add device
        requireView().findViewById<AppCompatButton>(R.id.confirm_add)?.setOnClickListener {
            doAddDevice()
        }

        // Cancel add
        requireView().findViewById<AppCompatButton>(R.id.cancel_add)?.setOnClickListener {
            dismiss()
            mRemoveDeviceListener?.onCancel()
        }

        // Cancel remove device
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener {
            dismiss()
            mRemoveDeviceListener?.onCancel()
        }

        // The argument values fill the views and set mMacName, which the trust check needs. Both
        // network name and password fall back to an empty string when missing.
        arguments?.let {
            val wifiName = it.getString(WIFI_NAME, "") ?: ""
            val wifiPw = it.getString(WIFI_PW, "") ?: ""
            mMacName = it.getString(DEVICE_MAC, "") ?: ""
            displayInfo(wifiName, wifiPw)
        }
    }

    private fun checkDeviceTrust(mac: String) {
        requireView().findViewById<LinearLayout>(R.id.content_msg)?.visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.ln_check_device)?.visibility = View.VISIBLE

        // For example, a value like "a_b_c" splits into three parts and "c" is sent for checking.
        // A value with fewer than three underscore-separated parts shows an alert and closes the
        // dialog.
        val macNoArray = mMacName.split("_")
        if (macNoArray.size < 3) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.device_name_invalid))
            dismiss()
            return
        }

        val macNoClean = macNoArray[2]

        // The result arrives through the lambda and is handled in onDoneCheckDevice. The first
        // argument is always passed empty here.
        mTrustService?.checkDevice("", macNoClean) {
            onDoneCheckDevice(it)
        }
    }

    private fun onDoneCheckDevice(code: DeviceTrustService.DeviceZigbeeCode) {
        when (code) {
            DeviceTrustService.DeviceZigbeeCode.Success -> doAddDevice()
            // Unknown does not fail the flow: it hides the progress panel and shows ln_confirm, so
            // the user can still add the device through confirm_add.
            DeviceTrustService.DeviceZigbeeCode.Unknown -> {
                requireView().findViewById<LinearLayout>(R.id.ln_check_device)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ln_confirm)?.visibility = View.VISIBLE
            }
            else -> {
                AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.check_trust_not_successed))
                dismiss()
            }
        }

    }

    private fun doAddDevice() {
        // The gateway password is read again here because this method is also reached from
        // confirm_add and from a successful trust check.
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context).orEmpty()
        val deviceName = requireView().findViewById<SearchEditText>(R.id.device_name)?.text?.toString()?.trim() ?: ""
        val wifiPw = requireView().findViewById<TextInputEditText>(R.id.password)?.text?.toString() ?: ""
        // This is the same condition that controls the name field's visibility, so
        // onConfirmedWithServer receives a device name only when one was asked for.
        if (gatewayPw.isEmpty() && mMode != 2) {
            mRemoveDeviceListener?.onConfirmedWithServer(deviceName, wifiPw, requireView().findViewById<TextInputEditText>(R.id.password))
        } else {
            mRemoveDeviceListener?.onConfirmed(wifiPw, requireView().findViewById<TextInputEditText>(R.id.password))
        }

        // Hide the dialog
        dismiss()
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the host has saved its state,
     * where a plain commit would throw. Any exception is only logged, and the dialog then does not
     * appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    private fun displayInfo(wifiName: String, pw: String) {
        requireView().findViewById<TextView>(R.id.wifi_name)?.text = wifiName
        requireView().findViewById<TextInputEditText>(R.id.password)?.setText(pw)
    }

    companion object {
        private const val WIFI_NAME = "wifi_name"
        private const val WIFI_PW = "wifi_pw"
        private const val DEVICE_MAC = "device_mac"

        fun newInstance(wifiName: String, pw: String? = "", macDevice: String = ""): WifiDialog {
            val instance = WifiDialog()
            val bundle = Bundle()
            bundle.putString(WIFI_NAME, wifiName)
            // A null pw is stored as null, and Bundle.getString with a default returns that
            // default for a null value, so onViewCreated sees an empty string.
            bundle.putString(WIFI_PW, pw)
            bundle.putString(DEVICE_MAC, macDevice)
            instance.arguments = bundle
            // This stops the framework from closing the dialog on back press or an outside touch.
            instance.setCancelable(false)
            return instance
        }
    }
}

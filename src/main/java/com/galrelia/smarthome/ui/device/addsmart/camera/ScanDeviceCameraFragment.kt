/*
 * Sets up the screen before scanning for a camera: it reads the device, QR-scan flag and MAC from
 * the arguments and enables the scan button only while the reset-confirmation checkbox is ticked.
 * Pressing the button passes those three values unchanged to CameraListWifiFragment. The layout is
 * supplied through getLayoutId to BaseCameraFragment, which is typed with
 * ScanDeviceCameraViewModel.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class ScanDeviceCameraFragment : BaseCameraFragment<ScanDeviceCameraViewModel>() {

    companion object {
        const val TAG = "ScanDeviceCameraFragment"

        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        const val ARGUMENT_FROM_QRCODE = "ARGUMENT_FROM_QRCODE"
        const val ARGUMENT_MAC = "ARGUMENT_MAC"

        /**
         * Values go into the arguments Bundle so they can be read again in onViewCreated; by
         * default the device is null, the flag is false and the MAC is an empty string.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null,
            isFromScanQrCode: Boolean = false,
            mac: String = ""
        ): ScanDeviceCameraFragment {
            val fragment = ScanDeviceCameraFragment()
            val bundle = Bundle().apply {
                putSerializable(ARGUMENT_DEVICE, deviceEntity)
                putBoolean(ARGUMENT_FROM_QRCODE, isFromScanQrCode)
                putString(ARGUMENT_MAC, mac)
            }
            fragment.arguments = bundle
            return fragment
        }

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val deviceEntity = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity
        // The elvis defaults handle arguments being null; getBoolean's own default handles a
        // missing key.
        val isFromScanQrCode = arguments?.getBoolean(ARGUMENT_FROM_QRCODE, false) ?: false
        val macCamera = arguments?.getString(ARGUMENT_MAC, "") ?: ""

        val iconInstallVideo = requireView().findViewById<ImageView>(R.id.action_bar_ic_right)
        val btnScanDevice =
            requireView().findViewById<AppCompatButton>(R.id.scan_device_camera_frag_btn_scan_device)
        // The next screen is added to the back stack, so going back returns to this checklist.
        btnScanDevice.setSafeOnClickListener {
            FragmentUtils.replaceFragment(
                fm = fragmentManager,
                fragment = CameraListWifiFragment.newInstance(
                    deviceEntity = deviceEntity,
                    isFromScanQrCode = isFromScanQrCode,
                    mac = macCamera
                ),
                containerId = com.mukesh.R.id.content,
                addBackStack = true
            )
        }
        // Only ever sets enabled to match the checkbox state; the button's starting state comes
        // from the layout.
        requireView().findViewById<MaterialCheckBox>(R.id.checkBoxConfirmReset)
            ?.setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<AppCompatButton>(R.id.scan_device_camera_frag_btn_scan_device)
                    ?.let { btn ->
                        btn.isEnabled = isChecked
                    }
            }

        // The right-hand action bar icon opens the installation guide through selectGuideInstall.
        iconInstallVideo?.setSafeOnClickListener {
            selectGuideInstall()
        }

        requireView().findViewById<ImageView>(R.id.action_bar_back)?.setOnClickListener {
            backFragment(1)
        }
    }

    /**
     * The base class inflates this layout, so onViewCreated can look up these views.
     */
    override fun getLayoutId(): Int = R.layout.fragment_scan_device_camera
}

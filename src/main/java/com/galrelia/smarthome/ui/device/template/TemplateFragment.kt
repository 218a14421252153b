/*
 * Shows a generic device screen with a fan image and an on/off button that changes only what is
 * displayed. initDevice reads a DeviceInfo from the arguments set by newInstance and keeps its
 * status in mDeviceStatus. updateStatus renders the screen from that status and the button's
 * selection, and every toggle re-runs it. A status of -1 hides the button and marks the image
 * disconnected. The back button pops one fragment.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.model.DeviceInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop

class TemplateFragment : DeviceBaseFragment(), View.OnClickListener {

    /**
     * Copied from DeviceInfo.deviceStatus; -1 means disconnected and any other value means
     * connected.
     */
    private var mDeviceStatus = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewGroup = inflater.inflate(R.layout.fragment_template, container, false)
        // Chặn sự kiện bên dưới qua view ngoài cùng
        viewGroup.setOnTouchListener { _, _ -> return@setOnTouchListener true }
        return viewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setOnClickListener(this)
        // A toggle flips the button's selection and re-renders the screen; no command is sent and
        // mDeviceStatus stays the same.
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_onoff)) {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.apply {
                isSelected = !requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected
            }
            updateStatus(mDeviceStatus, requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected)
        }
        // This must stay in onViewCreated: initDevice calls requireView, which throws while
        // onCreateView has not yet returned.
        initDevice()
    }

    private fun initDevice() {
        // Requires the DEVICE_INFO argument from newInstance; if it is absent, the cast of null to
        // the non-null type throws.
        val deviceInfo: DeviceInfo = arguments?.getSerializable(DEVICE_INFO) as DeviceInfo
        setTitle(requireView().findViewById(R.id.title_bar), deviceInfo.deviceName ?: "")
        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageResource(R.drawable.ic_fan_template)
        mDeviceStatus = deviceInfo.deviceStatus
        // The screen always opens in the off state, whatever the device was doing.
        updateStatus(mDeviceStatus, false)
    }

    /**
     * Example: status 0 with onOff true gives a visible, enabled, selected button tinted
     * colorPrimary; status -1 hides the button and ignores onOff.
     */
    private fun updateStatus(status: Int, onOff: Boolean) {
        if (status != -1) {
            updateStateDisconnected(false, requireView().findViewById(R.id.img_device))
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.isEnabled = true
            if (onOff) {
                updateStateOnOff(requireView().findViewById(R.id.img_device), true)

                requireView().findViewById<ImageView>(R.id.btn_onoff)?.apply {
                    isSelected = true
                }
                requireView().findViewById<ImageView>(R.id.btn_onoff)
                    ?.setColorFilterSrcTop(R.color.colorPrimary)
            } else {
                updateStateOnOff(requireView().findViewById(R.id.img_device), false)

                requireView().findViewById<ImageView>(R.id.btn_onoff)?.apply {
                    isSelected = false
                }
                requireView().findViewById<ImageView>(R.id.btn_onoff)
                    ?.setColorFilterSrcTop(R.color.text_unselected)
            }
        } else {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.GONE
            updateStateDisconnected(true, requireView().findViewById(R.id.img_device))
        }
    }

    /**
     * Returns null because this screen works from a DeviceInfo, not a DeviceEntity.
     */
    override fun getDevice(): DeviceEntity? {
        return null
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only btn_back registers this listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
        }
    }

    companion object {
        private const val DEVICE_INFO = "device_info"

        fun newInstance(device: DeviceInfo): TemplateFragment {
            val fragment = TemplateFragment()
            val bundle = Bundle()
            bundle.putSerializable(DEVICE_INFO, device)
            fragment.arguments = bundle
            return fragment
        }
    }
}

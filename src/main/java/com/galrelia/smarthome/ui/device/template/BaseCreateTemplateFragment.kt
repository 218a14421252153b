/*
 * Base screen for controlling one device with an on/off button and a device image. onCreateView
 * reads the auto_action and action arguments and inflates the layout returned by initLayout, or
 * the default layout. onViewCreated wires the back and edit buttons, calls initDevice and then
 * attaches the on/off handler that passes the new state to sendCommand. initDevice loads mDevice
 * from the "device_data" argument and renders its name, status and image. updateStatus writes the
 * status into mDevice and then sets the button and image to match. Subclasses supply initLayout,
 * sendCommand and callCmdInSW.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceCreateBaseFragment
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import java.util.ArrayList

abstract class BaseCreateTemplateFragment : DeviceCreateBaseFragment(), View.OnClickListener {

    /**
     * Null until initDevice runs, and null after it too when the "device_data" argument is absent.
     */
    protected var mDevice: DeviceEntity? = null
    private var mInfraredDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceType: List<IconDeviceType> = ArrayList()
    protected var isAutoAction: Boolean = false
    protected var mAction: Action? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (arguments != null) {
            // Each key is checked first, so a missing key leaves the default false or null.
            if (requireArguments().containsKey("auto_action")) {
                isAutoAction = requireArguments().getBoolean("auto_action")
            }
            if (requireArguments().containsKey("action")) {
                mAction = requireArguments().getSerializable("action") as Action
            }
        }
        // A null from initLayout falls back to the default fragment_template layout.
        val view =
            inflater.inflate(initLayout() ?: R.layout.fragment_template, container, false)
        // consume all touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        // The edit entry is shown and made clickable only for an owner or admin on a non-demo
        // account; otherwise txt_action gets no click listener, so the txt_action branch of
        // onClick is never reached.
        if ((isOwnerOrAdmin && !isDemoAccount())) {
            requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_action)?.text =
                getString(R.string.edit_text)
            requireView().findViewById<TextView>(R.id.txt_action)
                ?.setTextColor(resources.getColor(R.color.btn_login_blue))
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
        }
        // initDevice uses requireView, so it has to run here, after the view exists, and before
        // the on/off handler is attached.
        initDevice()

        DeviceUtils.setPushDownAnim(
            requireView().findViewById(R.id.btn_onoff),
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (requireView().findViewById<ImageView>(R.id.btn_onoff) != null) {
                        // The selected flag is flipped first, and the new flag is the on/off value
                        // sent with the command.
                        requireView().findViewById<ImageView>(R.id.btn_onoff)
                            .setSelected(!requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected)
                    }
                    sendCommand(requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected())
                }
            }
        )
        setupLayout()
    }

    private fun setupLayout() {
        // The night background is applied only in night mode; otherwise the layout's own
        // background stays.
        if (isNightMode) {
            requireView().findViewById<ConstraintLayout>(R.id.template_root)
                ?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    /**
     * Always reports that dark mode is off, whatever isNightMode holds.
     */
    override fun getDarkMode()
        = false

    protected abstract fun callCmdInSW(channelLink: String, command: String)

    open fun initDevice() {
        // The nullable cast returns null for a missing argument instead of throwing.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity?
        setTitle(
            requireView().findViewById<TextView>(R.id.title_bar),
            mDevice?.deviceName ?: ""
        )
        // With no device, the screen is shown as connected with an empty status, which
        // updateStatus renders as off.
        updateStatus(mDevice?.isDisconnected ?: false, mDevice?.status ?: "")
        displayDeviceImage()
    }

    protected open fun displayDeviceImage() {
        // Without a device, no image is drawn and the type lists stay empty.
        if (mDevice == null)
            return
        mInfraredDeviceType = IrDeviceTypeService.infraredDeviceTypeList
        mIconDeviceType = IconDeviceTypeService.iconDeviceTypeList

        DeviceUtils.displayDeviceImageOnOff(
            mDevice!!,
            mInfraredDeviceType,
            mIconDeviceType,
            requireView().findViewById(R.id.img_device),
            150,
            150
        )
    }

    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    protected open fun updateStatus(isDisconnected: Boolean, status: String) {
        // Returns early once isDestroyed is set, before any requireView call.
        if (isDestroyed) {
            return
        }
        // The new values are stored in mDevice first, so getDevice returns the latest state even
        // if the view update later fails.
        mDevice?.isDisconnected = isDisconnected
        mDevice?.status = status
        // When disconnected, the on/off button is hidden and the image is marked as disconnected.
        if (isDisconnected) {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.GONE
            updateStateDisconnected(
                true,
                requireView().findViewById(R.id.img_device)
            )
        } else {
            updateStateDisconnected(
                false,
                requireView().findViewById(R.id.img_device)
            )
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setEnabled(true)

            // Only the exact status "active" counts as on; any other value, including an empty
            // string, shows the off state with the unselected tint.
            if (status == "active") {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.isSelected = true
                requireView().findViewById<ImageView>(R.id.btn_onoff)
                    ?.setColorFilterSrcTop(R.color.colorPrimary)
                updateStateOnOff(
                    requireView().findViewById(R.id.img_device),
                    true
                )
            } else {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.isSelected = false
                requireView().findViewById<ImageView>(R.id.btn_onoff)
                    ?.setColorFilterSrcTop(R.color.text_unselected)
                updateStateOnOff(
                    requireView().findViewById(R.id.img_device),
                    false
                )
            }
        }
    }

    protected abstract fun sendCommand(isOn: Boolean)

    abstract fun initLayout(): Int?

    protected fun toggleVisibleOnOff(isOn: Boolean) {
        // Hides or shows the whole on/off section, not just the button.
        requireView().findViewById<ConstraintLayout>(R.id.layout_onoff)?.visibility =
            if (isOn) View.VISIBLE else View.GONE
    }

    fun setVisibleBtnSave(isShow: Boolean) {
        // Hides or shows the save text; the null-safe call does nothing if the layout has no such
        // view.
        requireView().findViewById<TextView>(R.id.template_frag_tv_save)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }

            R.id.txt_action -> {
                // Reached only when the edit entry was enabled in onViewCreated.
                handleEditAction()
            }
        }
    }
}

/*
 * Lets the user pick one of four iRobot states (on, off, dock, clean) for a device command and
 * hands the edited command back over EventBus. newInstance packs the device, command, auto-action
 * flag and optional action into the arguments. onViewCreated wires the buttons, fills mListButton
 * in setupButtons, then calls initDevice, which reads the arguments and preselects the button
 * matching the command's current value. mListButton is the shared state: updateStateIrobot selects
 * one entry and clears the rest, and handleIrobotAction turns that selection back into a string
 * key through IrobotService.mMapCommand.
 */
package com.galrelia.smarthome.ui.device.other

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class IrobotCreateFragment: DeviceBaseFragment(), View.OnClickListener {
    private var mDevice: DeviceEntity? = null
    private var mIrobotCommand: Command? = null
    private var mIsAutoAction: Boolean = false
    private var mAction: Action? = null
    /**
     * Maps each DeviceUtils.IrobotState code to its button, so the map is both the selection UI
     * and the source of the chosen state on save.
     */
    private val mListButton: HashMap<Int, Button> by lazy {
        HashMap<Int, Button>()
    }

    companion object {
        @JvmOverloads
        fun newInstance(curtainDevice: DeviceEntity, command: Command, isAutoAction: Boolean = false, action: Action? = null): IrobotCreateFragment {
            val fragment = IrobotCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", curtainDevice)
            bundle.putSerializable("command_data", command)
            bundle.putBoolean("auto_action", isAutoAction)
            // The "action" key is written only for a non-null action, so initDevice's containsKey
            // check leaves mAction null otherwise.
            action?.let {
                bundle.putSerializable("action", action)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun getDevice(): DeviceEntity? {
        return mDevice
    }
    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_irobot, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root, so touches don't fall through to views
        // beneath this fragment.
        view.setOnTouchListener { _, _ ->
            true
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        // The header action is hidden but still routed to onClick; irobot_frag_tv_save is the
        // visible save control.
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.irobot_frag_tv_save)?.setOnClickListener(this)
        setVisibleBtnSave(true)
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_on)) {
            updateStateIrobot(DeviceUtils.IrobotState.On.code)
        }

        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_off)) {
            updateStateIrobot(DeviceUtils.IrobotState.Off.code)
        }

        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_dock)) {
            updateStateIrobot(DeviceUtils.IrobotState.Dock.code)
        }

        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_clean)) {
            updateStateIrobot(DeviceUtils.IrobotState.Clean.code)
        }

        // setupButtons must come before initDevice, because updateStateIrobot returns early while
        // mListButton is empty and the preselection would be lost.
        setupButtons()
        setupLayout()
        initDevice()
    }

    private fun setVisibleBtnSave(isShow: Boolean) {
        requireView().findViewById<TextView>(R.id.irobot_frag_tv_save)?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun initDevice() {
        val bundle = arguments
        mDevice = bundle?.getSerializable("device_data") as DeviceEntity?
        mIrobotCommand = bundle?.getSerializable("command_data") as Command?
        if (bundle?.containsKey("auto_action")!!) {
            mIsAutoAction = bundle!!.getBoolean("auto_action", false)
        }
        if (bundle!!.containsKey("action")) {
            mAction = bundle.getSerializable("action") as Action
        }
        if (mDevice != null && mIrobotCommand != null) {
            setTitle(requireView().findViewById<TextView>(R.id.title_bar), mDevice!!.deviceName)
            displayDeviceImage()
            // Serialising commandValues to JSON and parsing it back yields a CommandValues
            // instance whatever form the stored value has.
            val commandValues: CommandValues =
                getMGson().fromJson(getMGson().toJson(mIrobotCommand?.commandValues), CommandValues::class.java)
            val mapCommand = IrobotService.mMapCommand
            // A value missing from mMapCommand falls back to the Dock code, so the dock button is
            // preselected for unknown commands.
            val state = mapCommand[commandValues.value] ?: DeviceUtils.IrobotState.Dock.code
            updateStateIrobot(state)
        }
    }

    /**
     * Unknown codes leave the current selection untouched; a known code selects its button and
     * deselects every other one.
     */
    private fun updateStateIrobot(state: Int) {
        // Guards against touching views after the fragment is gone, since button callbacks may
        // fire late.
        if (isDestroyed || isDetached) {
            return
        }
        if (mListButton.isEmpty()) {
            return
        }
        val selectedButton = mListButton[state]
        if (selectedButton == null) {
            return
        } else {
            selectedButton.isSelected = true
            for (button in mListButton.entries) {
                if (button.key != state) {
                    button.value.isSelected = false
                }
            }
        }
    }

    private fun displayDeviceImage() {
        // A missing device type or image URL yields an empty string passed to setImageURI.
        val imageUrl = mDevice?.deviceType?.imageUrl ?: ""
        requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(imageUrl)
    }

    private fun setupButtons() {
        mListButton[DeviceUtils.IrobotState.On.code] = requireView().findViewById<AppCompatButton>(R.id.btn_on)
        mListButton[DeviceUtils.IrobotState.Off.code] = requireView().findViewById<AppCompatButton>(R.id.btn_off)
        mListButton[DeviceUtils.IrobotState.Clean.code] = requireView().findViewById<AppCompatButton>(R.id.btn_clean)
        mListButton[DeviceUtils.IrobotState.Dock.code] = requireView().findViewById<AppCompatButton>(R.id.btn_dock)
    }

    private fun setupLayout() {
        // Only night mode changes the background; day mode keeps the layout's own.
        if (isNightMode()) {
            requireView().findViewById<ConstraintLayout>(R.id.template_root)?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.txt_action, R.id.irobot_frag_tv_save -> {
                // save irobot
                handleIrobotAction()
            }
        }
    }

    /**
     * Does nothing when mIsAutoAction is true; only the plain command path saves.
     */
    private fun handleIrobotAction() {
        if (!mIsAutoAction) {
            try {
                val gson: Gson = getMGson()
                val commandValues: CommandValues = DeviceUtils.getCommandValues(gson, mIrobotCommand!!)
                // Stays "dock" when no button is selected.
                var selectedKey: String = "dock"
                // Stops at the first selected button; HashMap order is unspecified, though
                // updateStateIrobot keeps a single one selected.
                for (button in mListButton) {
                    if (button.value.isSelected) {
                        // Reverse lookup from code to string key. The loop doesn't break, so if
                        // several keys share a code, the last one iterated wins; for example, with
                        // two keys mapped to the Clean code, the later one is saved.
                        for (entry in IrobotService.mMapCommand) {
                            if (entry.value == button.key) {
                                selectedKey = entry.key
                            }
                        }
                        break
                    }
                }
                commandValues.value = selectedKey
                mIrobotCommand?.commandValues = commandValues
                // Subscribers receive this same Command instance, now carrying the updated value.
                EventBus.getDefault().post(mIrobotCommand)
                backFragment(1)
            } catch (e: NullPointerException) {
                LogUtils.e("Device null in send command")
                AppUtils.showAlertMsg(
                    requireContext(),
                    getString(R.string.notification),
                    getString(R.string.retry_process)
                )
            }
        }
    }
}

/*
 * Lets the user pick the state a clean device should take as part of a command. It preselects the
 * state held in the incoming command and, on save, writes the chosen state back into that command.
 * onViewCreated wires the on, pause and dock buttons, registers them in mListButton, then reads
 * the fragment arguments. The selection lives only in the buttons' isSelected flags, so
 * handleIrobotAction reads it back from mListButton, posts the edited Command on the default
 * EventBus and goes back one fragment.
 */
package com.galrelia.smarthome.ui.device.other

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
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.XiaomiCleanService
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

/**
 * Handle actions for Xiaomi clean device
 */
class XiaomiCleanCreateFragment : DeviceBaseFragment(),
        View.OnClickListener {

    private var mDevice: DeviceEntity? = null
    /**
     * When true, saving does nothing: the command is neither edited nor posted.
     */
    private var mIsAutoAction = false
    private var mXiaomiCleanCommand: Command? = null
    private var mAction: Action? = null
    /**
     * Button per state code; updateStateIrobot selects one entry and clears all others.
     */
    private val mListButton: HashMap<Int/* state */, Button> by lazy { HashMap() }

    override fun getDevice() = mDevice

    override fun getDarkMode() = isNightMode()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_irobot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root view, so taps do not reach views
        // underneath this fragment.
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE

        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)

        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.irobot_frag_tv_save)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.irobot_frag_tv_save)?.setOnClickListener(this)
        // A press only changes which button is selected; nothing is sent until save is tapped.
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_on)) { updateStateIrobot(DeviceUtils.XiaomiCleanState.On.code) }
        requireView().findViewById<AppCompatButton>(R.id.btn_off)?.text = getString(R.string.pause)
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_off)) { updateStateIrobot(DeviceUtils.XiaomiCleanState.Off.code) }
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_dock)) { updateStateIrobot(DeviceUtils.XiaomiCleanState.Dock.code) }

        // INVISIBLE hides the clean button but keeps its space in the layout.
        requireView().findViewById<AppCompatButton>(R.id.btn_clean)?.visibility = View.INVISIBLE

        // setupButtons must run before initDevice, because updateStateIrobot returns early while
        // mListButton is empty and the preselection would be lost.
        setupButtons()
        setupLayout()
        initDevice()
    }

    private fun initDevice() {
        // These keys must match the ones newInstance writes.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity?
        mXiaomiCleanCommand = arguments?.getSerializable("command_data") as Command?
        arguments!!.run {
            if (containsKey("auto_action"))
                mIsAutoAction = getBoolean("auto_action")
        }
        arguments?.run {
            // "action" is only stored when newInstance received a non-null action, hence the
            // containsKey check.
            if (containsKey("action")) {
                mAction = getSerializable("action") as Action
            }
        }
        // Without a device or command, the title, image and preselection are left as they are.
        val device = mDevice ?: return
        val command = mXiaomiCleanCommand ?: return
        setTitle(requireView().findViewById(R.id.title_bar), device.deviceName)
        displayDeviceImage()
        // Serialising commandValues to JSON and parsing it back turns whatever object it holds
        // into a CommandValues.
        val commandValues = mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
        // A stored value missing from mMapCommand falls back to the Dock code.
        val cmd = XiaomiCleanService.mMapCommand[commandValues.value].takeIf { it != null } ?: DeviceUtils.XiaomiCleanState.Dock.code
        updateStateIrobot(cmd)

    }

    private fun updateStateIrobot(state: Int) {
        // Skips view updates once the fragment is destroyed or detached.
        if (isDestroyed || isDetached) return
        if (mListButton.isEmpty()) return
        // A state code with no registered button leaves the current selection unchanged.
        val btnUpdate = mListButton[state] ?: return
        btnUpdate.isSelected = true
        mListButton.filterKeys { it != state }.forEach { (_, value) ->
            value.isSelected = false
        }
    }

    private fun displayDeviceImage() {
        // A missing device type or image URL becomes an empty string, not null.
        val localIconUrl = mDevice?.deviceType?.imageUrl.orEmpty()
        requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(localIconUrl)
    }

    private fun setupButtons() {
        // Keys are IrobotState codes; on save, handleIrobotAction maps the selected key back to a
        // command string through mMapCommand.
        mListButton[DeviceUtils.IrobotState.On.code] = requireView().findViewById(R.id.btn_on)
        mListButton[DeviceUtils.IrobotState.Off.code] = requireView().findViewById(R.id.btn_off)
        mListButton[DeviceUtils.IrobotState.Dock.code] = requireView().findViewById(R.id.btn_dock)
    }

    private fun setupLayout() {
        if (isNightMode()) {
            requireView().findViewById<ConstraintLayout?>(R.id.template_root)
                    ?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                // Leaving this way does not edit or post the command.
                backFragment(1)
            }
            R.id.irobot_frag_tv_save, R.id.txt_action -> handleIrobotAction()
        }
    }

    private fun handleIrobotAction() {
        if (mIsAutoAction) {
            return
        }
        try {
            val saveState = DeviceUtils.getCommandValues(mGson, mXiaomiCleanCommand!!)
            // "app_charge" is kept when no button is selected or no mMapCommand entry maps to the
            // selected code. If several entries map to that code, each one overwrites saveValue in
            // turn, so the last one iterated wins.
            var saveValue = "app_charge"
            // Only the first selected button decides the command value
            mListButton.entries.firstOrNull { it.value.isSelected }
                    ?.let { (key, _) ->
                        XiaomiCleanService.mMapCommand.filter { it.value == key }.forEach { (k, _) ->
                            saveValue = k
                        }
                    }
            saveState.value = saveValue
            mXiaomiCleanCommand?.commandValues = saveState
            // Posts the same Command instance, now holding the new values, to any subscriber, then
            // leaves.
            EventBus.getDefault().post(mXiaomiCleanCommand)
            backFragment(1)
        }catch (e: NullPointerException){
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.retry_process))
        }

    }

    companion object {
        /**
         * Generates Java overloads so Java callers can omit the defaulted isAutoAction and action.
         */
        @JvmOverloads
        fun newInstance(curtainDevice: DeviceEntity, command: Command, isAutoAction: Boolean = false, action: Action? = null) =
                XiaomiCleanCreateFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("device_data", curtainDevice)
                        putSerializable("command_data", command)
                        putBoolean("auto_action", isAutoAction)
                        action?.run { putSerializable("action", this) }
                    }
                }
    }
}

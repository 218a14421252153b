/*
 * Edits a Google Home command from a screen with an on/off toggle and an arc seek bar that holds a
 * 0–100 percent level. initDevice reads the device and command from the arguments and sets the
 * toggle and seek bar from a copy of the command's values. The toggle's selected state is the one
 * on/off flag: it sets the mic icon and whether the level controls show, and both save paths read
 * it. Saving either posts an automation Action wrapped in a Message through EventBus when
 * isAutoAction is set, or writes the level into the command and posts the command itself, then
 * goes back.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class GoogleHomeCreateFragment : BaseCreateTemplateFragment() {
    /**
     * Command taken from the arguments; handleGoogleCommand replaces its commandValues and posts
     * this same object.
     */
    private var googleHomeData: Command? = null
    /**
     * Picks the message code and how far to go back in saveAction; it is true only when the
     * argument key was stored.
     */
    private var isUpdateRule = false
    companion object {
        private const val KEY_IS_UPDATE = "is_update_rule"
        @JvmOverloads
        fun newInstance(device: DeviceEntity, command: Command, isAutoAction: Boolean = false, isUpdateRule: Boolean = false): GoogleHomeCreateFragment {
            val fragment = GoogleHomeCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            bundle.putSerializable("command_data", command)
            bundle.putBoolean("auto_action", isAutoAction)
            if (isUpdateRule) {
                bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initLayout(): Int = R.layout.fragment_googlehome_scene_detail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hidden header button still gets the same save routing as the save button below.
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener {
            if (isAutoAction) {
                saveAction()
            } else {
                handleGoogleCommand()
            }
        }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView>(R.id.template_frag_tv_save)?.setOnClickListener {
            if (isAutoAction) {
                saveAction()
            } else {
                handleGoogleCommand()
            }
        }
        // A press flips the toggle, then refreshes the icon before the visibility of the level
        // controls, both read from the new selected state.
        DeviceUtils.setPushDownAnim(requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)) {
            requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.apply {
                isSelected = !(requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected ?: false)
            }
            updateIcMic()
            updateOnOffState()
        }
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_dec_vol)) {
            // Steps down by 10 and clamps, e.g. progress 5 gives -5, clamped to 0; if the bar
            // already sits at the clamped value, nothing is set.
            val br = stdValueProgress(requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress - 10)
            if (requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress == br) return@setPushDownAnim
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress = br
        }
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_acs_vol)) {
            // Steps up by 10 and clamps, e.g. progress 95 gives 105, clamped to 100.
            val br = stdValueProgress(requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress + 10)
            if (requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress == br) return@setPushDownAnim
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress = br
        }
        // Keeps the percent label in step with every progress change, including those from the
        // step buttons.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.setOnProgressChangedListener { value ->
            requireView().findViewById<TextView>(R.id.txt_seekbar)?.text = "$value${resources.getString(R.string.percent)}"
        }
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.setOnStopTrackingTouch {
        }
    }

    override fun initDevice() {
        val args = requireArguments()
        // The cast throws if the argument is missing or has another type.
        mDevice = (args.getSerializable("device_data") as DeviceEntity)
        requireView().findViewById<TextView>(R.id.title_bar).text = mDevice?.deviceName.orEmpty()
        googleHomeData =
            (args.getSerializable("command_data") as Command)
        if (args.containsKey(KEY_IS_UPDATE)) {
            isUpdateRule = args.getBoolean(KEY_IS_UPDATE, false)
        }
        requireView().findViewById<SimpleDraweeView>(R.id.img_device)
            .setImageURI(mDevice?.deviceType?.imageUrl.orEmpty())
        // Copy the command values so edits don't touch the original command until saved
        val commandValues =
            mGson.fromJson(mGson.toJson(googleHomeData?.commandValues), CommandValues::class.java)
        val service: ICommandService = GoogleHomeService()
        // Only an active value fills the seek bar, and it must parse with toInt, e.g. "40" sets
        // progress 40 and the label "40%"; when inactive the bar keeps its layout default.
        val active = service.isActive(commandValues.value)
        requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected = active
        if (active) {
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
                ?.setProgress(commandValues.value.toInt())
            requireView().findViewById<TextView>(R.id.txt_seekbar)
                ?.setText("${commandValues.value}%")
        }
        // Called after the toggle is set so the icon and the control visibility match the loaded
        // state.
        updateIcMic()
        updateOnOffState()
    }

    private fun saveAction() {
        // The toggle state is read at save time, not at load time, so the last user change wins.
        val active = requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected ?: false
        val action = Action()
        action.label = mDevice?.deviceName.orEmpty()
        action.type = RuleType.RULE_ACTION_STATE.type
        val configuration = Configuration()
        configuration.command =
            if (active) requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress.toString() else "OFF"
        configuration.itemName =
            if (!TextUtils.isEmpty(mDevice?.itemChannelLinkClass?.command?.getOrNull(0).orEmpty())) mDevice?.itemChannelLinkClass?.command?.getOrNull(
                0
            )
                .orEmpty() else mDevice?.configurationGatewayClass?.item_name.orEmpty()
        action.configuration = configuration
        // Reads, for example, "State 40" or "State OFF".
        action.description = "State ${configuration.command}"
        val message = Message()
        // The update code lets the receiver tell an edited rule from a new one.
        if (isUpdateRule) {
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        } else {
            message.what = ParamsConstant.RULE_ACTION_DEVICE
        }
        message.obj = action
        EventBus.getDefault().post(message)
        if (!isUpdateRule) {
            // A new rule returns two screens back, an update only one.
            backFragment(2)
        } else {
            backFragment(1)
        }
    }

    private fun handleGoogleCommand() {
        val active = requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected ?: false
        try {
            // The !! throws a NullPointerException when no command was loaded; that exception, and
            // any other NullPointerException in the block, lands in the catch and shows a retry
            // alert instead of going back.
            val commandValues = DeviceUtils.getCommandValues(mGson, googleHomeData!!)
            commandValues.value =
                if (active) requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress.toString() else "OFF"
            googleHomeData?.commandValues = commandValues
            // The posted object is the argument command, now carrying the new value, e.g. "60" or
            // "OFF".
            EventBus.getDefault().post(googleHomeData)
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

    override fun sendCommand(isOn: Boolean) {
        // Maps the flag to the "active" or "off" status text passed to updateStatus.
        updateStatus(false, if (isOn) "active" else "off")
    }

    private fun updateIcMic() {
        val isOn = requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected ?: false
        requireView().findViewById<ImageView>(R.id.img_mic)
            ?.setImageResource(if (isOn) R.drawable.ic_unmute_mic else R.drawable.ic_mute_mic)
    }

    private fun updateOnOffState() {
        val isOn = requireView().findViewById<FrameLayout>(R.id.btn_onoff_google)?.isSelected ?: false
        // INVISIBLE, not GONE, so the level controls keep their space and the layout does not
        // shift when toggled.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<ImageView>(R.id.img_des)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<ImageView>(R.id.img_acs)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<ImageView>(R.id.btn_dec_vol)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<ImageView>(R.id.btn_acs_vol)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<LinearLayout>(R.id.ln_br)
            ?.setVisibility(if (isOn) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Clamps to the range 0..100: -5 gives 0, 105 gives 100, and 50 stays 50.
     */
    private fun stdValueProgress(br: Int): Int {
        return when {
            br > 100 -> 100
            br < 0 -> 0
            else -> br
        }
    }

    /**
     * Left empty, so switch channel commands are ignored on this screen.
     */
    override fun callCmdInSW(channelLink: String, command: String) {
        //do nothing
    }
}

/*
 * Screen for setting a dimmer's on/off state and brightness percentage, then either sending the
 * changed command or turning it into an automation rule action. newInstance packs the device,
 * command and mode flags into the arguments. onViewCreated wires the buttons and the seek bar
 * listener, sets a default brightness and then calls initDevice, which reads those arguments and
 * restores state from the command. The switch's selected state and the seek bar progress are the
 * shared state that every save path reads. On save, onClick picks saveAction (posts a Message
 * holding an Action on EventBus) or handleDimmerAction (posts the rewritten Command), each then
 * calling backFragment.
 */
package com.galrelia.smarthome.ui.device.lamp

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceCreateBaseFragment
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import org.greenrobot.eventbus.EventBus

/**
 * Expects its arguments to come from newInstance, since initDevice reads exactly the bundle keys
 * written there.
 */
class DimmerCreateFragment : DeviceCreateBaseFragment(), View.OnClickListener {
    private var mDevice: DeviceEntity? = null
    /**
     * Command passed in through the arguments; handleDimmerAction overwrites its
     * commandValues.value and posts this same object.
     */
    private var mDimmerCommand: Command? = null
    /**
     * Written by the seek bar listener, where a progress of 0 is stored as 1.
     */
    private var mProgressValueLeft = 0
    /**
     * When true, saving builds a rule Action instead of sending the device command.
     */
    private var mIsAutoAction = false
    private var mAction: Action? = null
    /**
     * Together with mIsUpdateFromAction, this picks the message code and the backFragment argument
     * in saveAction.
     */
    private var mIsUpdateRule = false
    private var mIsUpdateFromAction = false

    override fun getDevice(): DeviceEntity?
        = mDevice
    override fun getDarkMode(): Boolean
        = isNightMode()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dimmer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swallow all touches on the root view
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        // The action text is hidden, and saving goes through dimmer_frag_tv_save, made visible
        // below; onClick still handles both ids the same way.
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.dimmer_frag_tv_save)?.setOnClickListener(this)
        setVisibleBtnSave(true)

        // Each tap flips the switch's selected flag, then passes "active" or "off" to
        // updateStatus, which shows or hides the brightness controls to match.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_onoff),
            View.OnClickListener { view1: View? ->
                if (null != requireView().findViewById<ImageView>(R.id.btn_onoff)) requireView().findViewById<ImageView>(
                    R.id.btn_onoff
                )!!
                    .isSelected = !requireView().findViewById<ImageView>(R.id.btn_onoff)!!
                    .isSelected
                updateStatus(if (requireView().findViewById<ImageView>(R.id.btn_onoff)!!.isSelected) "active" else "off")
            })
        DeviceUtils.setPushDownAnim(
            requireView().findViewById<ImageView>(R.id.btn_dec_br),
            View.OnClickListener { v: View? ->
                var progress_temp_left = requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0
                // Steps down by 10 and clamps at 0, so a progress of 5 becomes -5 and is set to 0.
                progress_temp_left -= 10
                requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = if (progress_temp_left >= 0) progress_temp_left else 0
            })
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_acs_br),
            View.OnClickListener { v: View? ->
                var progress_temp_left = requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0
                // Steps up by 10 and clamps at 100, so 95 becomes 105 and is set to 100.
                progress_temp_left += 10
                requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = if (progress_temp_left > 100) 100 else progress_temp_left
            })
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                // The label shows the raw progress, but the stored value maps 0 to 1, so at 0 the
                // label reads 0 while the field holds 1.
                mProgressValueLeft = if (progress == 0) 1 else progress
                requireView().findViewById<TextView>(R.id.txt_seekbar)
                    ?.text = progress.toString() + resources.getString(R.string.percent)
            }
        }
        // Default brightness, set after the listener is attached; handleCommand replaces it when
        // both a device and a command are in the arguments.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = 100
        initDevice()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            R.id.btn_back -> backFragment(1)
            R.id.txt_action, R.id.dimmer_frag_tv_save -> if (mIsAutoAction) {
                saveAction()
            } else {
                handleDimmerAction()
            }
        }
    }

    private fun setVisibleBtnSave(show: Boolean) {
        requireView().findViewById<TextView>(R.id.dimmer_frag_tv_save)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun initDevice() {
        // With no arguments, nothing is loaded and the defaults set above stay.
        val bundle = arguments ?: return
        mDevice = bundle.getSerializable("device_data") as DeviceEntity?
        mDimmerCommand = bundle.getSerializable("command_data") as Command?
        if (bundle.containsKey("auto_action")) {
            mIsAutoAction = bundle.getBoolean("auto_action", false)
        }
        if (bundle.containsKey("action")) {
            // A non-null cast, so a bundle holding a null "action" throws here.
            mAction = bundle.getSerializable("action") as Action
        }
        if (bundle.containsKey(KEY_IS_UPDATE)) {
            mIsUpdateRule = bundle.getBoolean(KEY_IS_UPDATE, false)
        }
        if (bundle.containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
            mIsUpdateFromAction = bundle.getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
        }
        // Title, image, status and brightness load only when both the device and the command are
        // present.
        if (null != mDevice && null != mDimmerCommand) {
            setTitle(requireView().findViewById(R.id.title_bar), mDevice!!.deviceName)
            displayDeviceImage()
            // Serialising commandValues back through Gson turns it into a CommandValues, whatever
            // its declared type.
            val commandValues = mGson.fromJson(mGson.toJson(mDimmerCommand?.commandValues), CommandValues::class.java)
            // Only the exact string "OFF" means off; any other value, including a number such as
            // "40", shows the switch as on.
            updateStatus(if (commandValues!!.value == "OFF") "off" else "active")
            handleCommand(mDimmerCommand!!)
        }
    }

    private fun handleCommand(command: Command) {
        try {
            val commandValues = mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
            // The value is parsed as a float and truncated, so "45.7" gives a progress of 45; a
            // non-numeric value such as "OFF" throws, and the catch sets progress to 0.
            val temp = commandValues?.value?.toFloat()
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = temp!!.toInt()
        } catch (e: Exception) {
            LogUtils.e("Percent dimmer wrong format")
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = 0
        }
    }

    private fun displayDeviceImage() {
        val imageUrl: String
        // Falls back to an empty string when the device, its type or the URL is null.
        imageUrl = mDevice?.deviceType?.imageUrl ?: ""
        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageURI(imageUrl)
    }

    private fun updateStatus(status: String) {
        // Only "active" shows the brightness controls; INVISIBLE hides them but keeps their layout
        // space.
        hideShowSeekBar(status == "active")
        requireView().findViewById<ImageView>(R.id.btn_onoff)?.setEnabled(true)
        if (status == "active") {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setSelected(true)
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.colorPrimary)
            updateStateOnOff(requireView().findViewById<SimpleDraweeView>(R.id.img_device), true)
        } else {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setSelected(false)
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.text_unselected)
            updateStateOnOff(requireView().findViewById<SimpleDraweeView>(R.id.img_device), false)
        }
    }

    private fun hideShowSeekBar(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.setVisibility(visibility)
        requireView().findViewById<TextView>(R.id.txt_seekbar)?.setVisibility(visibility)
        requireView().findViewById<ImageView>(R.id.btn_dec_br)?.setVisibility(visibility)
        requireView().findViewById<ImageView>(R.id.btn_acs_br)?.setVisibility(visibility)
        requireView().findViewById<LinearLayout>(R.id.ln_br)?.setVisibility(visibility)
        requireView().findViewById<ImageView>(R.id.img_des)?.setVisibility(visibility)
        requireView().findViewById<ImageView>(R.id.img_acs)?.setVisibility(visibility)
    }

    private fun saveAction() {
        val action = Action()
        action.label = mDevice?.deviceName
        action.type = RuleType.RULE_ACTION_STATE.type
        val configuration = Configuration()
        // Starts as the progress text, and the else branch replaces it with "OFF" when the switch
        // is off.
        configuration.command = requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress.toString()
        var mCommand = "OFF"
        if (requireView().findViewById<ImageView>(R.id.btn_onoff)!!.isSelected) {
            mCommand = "ON"
        } else {
            configuration.command = "OFF"
        }
        // For example, switch on at 60 gives command "60" and description "State ON 60" plus the
        // percent string; switch off gives "OFF" and "State OFF".
        var des = "State $mCommand"
        if (requireView().findViewById<ImageView>(R.id.btn_onoff)!!.isSelected) {
            des += " " + configuration.command + getString(R.string.percent)
        }
        action.description = des
        // Uses the first linked command item name, or an empty string when the device, link or
        // list is missing or empty.
        val itemName = mDevice?.itemChannelLinkClass?.command?.getOrNull(0) ?: ""
        configuration.itemName = itemName
        action.configuration = configuration
        val message = Message()
        // The "updated" code is sent only when editing an existing rule and not coming from an
        // action; every other case sends RULE_ACTION_DEVICE.
        if (mIsUpdateRule && !mIsUpdateFromAction) {
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        } else {
            message.what = ParamsConstant.RULE_ACTION_DEVICE
        }
        message.obj = action
        EventBus.getDefault().post(message)
        // Either update flag calls backFragment with 1; a newly created action calls it with 2.
        if (mIsUpdateRule || mIsUpdateFromAction) {
            backFragment(1)
        } else {
            backFragment(2)
        }
    }

    private fun handleDimmerAction() {
        try {
            val commandValues = DeviceUtils.getCommandValues(mGson, mDimmerCommand!!)
            // Sends "OFF" when the switch is off, else the progress as text, or "0" if the seek
            // bar is not found.
            val command =
                if (!requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected) "OFF" else requireView().findViewById<ArcSeekBar>(
                    R.id.seek_bar
                )?.progress?.toString() ?: "0"
            commandValues.value = command
            mDimmerCommand?.commandValues = commandValues
            // Posts the same Command object received in the arguments, now holding the new value.
            EventBus.getDefault().post(mDimmerCommand)
            backFragment(1)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(
                requireContext(),
                getString(R.string.notification), getString(R.string.retry_process)
            )
        }
    }

    companion object {
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_from_action"

        /**
         * JvmOverloads generates Java overloads for the default parameters.
         */
        @JvmOverloads
        fun newInstance(
            curtainDevice: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false,
            action: Action? = null,
            isUpdateRule: Boolean = false,
            isUpdateFromAction: Boolean = false
        ): DimmerCreateFragment {
            val fragment = DimmerCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", curtainDevice)
            bundle.putSerializable("command_data", command)
            // auto_action is always written, while the update flags are written only when true;
            // initDevice checks containsKey, so a missing key leaves them false.
            bundle.putBoolean("auto_action", isAutoAction)
            if (null != action) {
                bundle.putSerializable("action", action)
            }
            if (isUpdateRule) {
                bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            if (isUpdateFromAction) {
                bundle.putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}

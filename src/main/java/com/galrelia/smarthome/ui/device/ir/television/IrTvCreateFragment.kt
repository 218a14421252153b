/*
 * Hosts an infrared TV remote page that lets the user pick a power command for a device. The
 * result is either handed back as a filled-in Command or wrapped in an automation rule Action.
 * onCreate reads the optional existing Action and the update flag, initTvLayout fills the pager
 * with a menu page and a number page, and initDevice reads the device and auto-action flag and
 * paints the starting on/off state. Pressing save runs handleAirAction, which builds the IR power
 * command, posts the result on the default EventBus and pops the back stack. The isOn field links
 * doOnOffTv to initDevice across orientation changes.
 */
package com.galrelia.smarthome.ui.device.ir.television

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.SetupType
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.greenrobot.eventbus.EventBus

class IrTvCreateFragment : BaseCreateTelevisionFragment() {
    private lateinit var mDevice: DeviceEntity
    private var mAction: Action? = null
    private var mTvData: Command? = null
    private var mTvService: ICommandService? = null
    /**
     * Gathers every client id that handleAirAction generates; the field is private and ids are
     * only ever added, so each save press grows it by one.
     */
    private val lstClientId: HashSet<String> = HashSet()
    private var clientId: String? = null
    /**
     * Holds the last value passed to doOnOffTv; after an orientation change initDevice reuses it
     * instead of the state decoded from the command.
     */
    private var isOn: Boolean = false
    /**
     * True when the fragment builds an automation rule action; initDevice reads it from the
     * auto_action argument.
     */
    private var mIsAutoAction = false
    private var mIsUpdateRule = false
    /**
     * The Action argument is optional. The update flag reads as false when its key is absent,
     * which matches newInstance storing it only when true.
     */
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (requireArguments().containsKey(KEY_ACTION)) {
                mAction = requireArguments().getSerializable(KEY_ACTION) as Action
            }
            mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE)
        }
        mTvService = TelevisionService()
    }

    /**
     * Both pages use the Normal setup type, so MainMenuTvFragment treats presses as ordinary
     * commands rather than learn requests.
     */
    override fun initTvLayout(v : View?) {
        mListFragment = ArrayList()
        mListFragment.add(MainMenuTvFragment.newInstance(SetupType.Normal.type))
        mListFragment.add(TvNumberFragment.newInstance(SetupType.Normal.type))
        // The cast throws if v is null or the container is not a ViewPager, so this needs the
        // inflated layout.
        mViewPager = v?.findViewById(R.id.fragment_container) as ViewPager
        mPagerAdapter = TvPagerAdapter(childFragmentManager, mListFragment)
        mViewPager!!.adapter = mPagerAdapter
    }

    override fun generateCommand(nameCommand : String) {
    }

    /**
     * Wires two controls to handleAirAction: the action_money text is hidden but still relabelled
     * and given a listener, while controller_frag_tv_save is made visible.
     */
    override fun setupAction(v : View?) {
        val imgAction = v?.findViewById(R.id.action_money) as TextView?
        if (imgAction != null) {
            imgAction.visibility = View.GONE
        }
        if (imgAction != null) {
            imgAction.text = getString(R.string.save)
        }
        if (imgAction != null) {
            imgAction.setTextColor(resources.getColor(R.color.btn_login_blue))
        }
        if (imgAction != null) {
            imgAction.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view : View?) {
                    handleAirAction()
                }
            })
        }
        // Uses requireView, so setupAction must run after the fragment's view exists, unlike the
        // lookup above that uses the passed view.
        val imgBtnRight: TextView? = requireView().findViewById(R.id.controller_frag_tv_save)
        if (imgBtnRight != null) {
            imgBtnRight.visibility = View.VISIBLE
        }
        if (imgBtnRight != null) {
            imgBtnRight.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v : View?) {
                    handleAirAction()
                }
            })
        }
    }

    /**
     * Decodes the current command values, gathers the IR gateway settings, builds a POWER command
     * string and marks it on. It then either wraps the command in a rule Action or posts the
     * Command itself. A null mTvData, or a null anywhere a value is forced with !!, raises
     * NullPointerException, which the catch turns into a log line and a retry alert.
     */
    private fun handleAirAction() {
        try {
            val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, mTvData!!);
            val uid: String? = device?.configurationGatewayClass?.uid
            val ir_codeset: String? = device?.configurationGatewayClass?.ir_codeset
            // A missing ir_type or brandCode falls back to an empty string, so the brandCode!!
            // below cannot fail.
            val ir_type: String? = if (device?.configurationGatewayClass?.ir_type != null) device?.configurationGatewayClass?.ir_type else ""
            val brandCode: String? = AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "brandCode") ?: ""
            val processUrlLocalOpenhab = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            val verifyConnectOpenhab = OpenhabConnectService.getInstance().isConnectOpen
            var platformType: String? = null
            // A fresh UUID is made on every press and recorded in lstClientId. It becomes
            // platformType only when a local openHAB address is stored and the connection reports
            // open; otherwise platformType stays null.
            clientId = UUID.randomUUID().toString()
            clientId?.let {
                lstClientId.add(it)
            }
            if (!TextUtils.isEmpty(processUrlLocalOpenhab) && verifyConnectOpenhab) {
                platformType = clientId
            }
            val stateCommand = mTvService?.generateCommandIr(uid, ir_codeset, TelevisionService.IrTvCommand.POWER.command, ir_type, brandCode!!, platformType)
            // The saved command always means switching on with the generated IR string, whatever
            // on/off state the screen shows.
            commandValues.isOn = true
            commandValues.value = stateCommand
            if (this.mTvData != null) {
                this.mTvData!!.commandValues = commandValues
            }
            // Rule mode posts an Android Message whose what marks a new or an updated rule action
            // and whose obj is the Action. configuration.state copies the POWER command, and
            // itemName carries the device's ir_type.
            if (mIsAutoAction) {
                val action = Action()
                action.label = mDevice.deviceName
                action.type = RuleType.RULE_ACTION_STATE.type
                val configuration = Configuration()
                configuration.command = TelevisionService.IrTvCommand.POWER.command
                configuration.state = configuration.command
                configuration.itemName = mDevice.configurationGatewayClass?.ir_type
                action.configuration = configuration
                action.description = "State " + configuration.state
                val message = Message()
                if (mIsUpdateRule) {
                    message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
                } else {
                    message.what = ParamsConstant.RULE_ACTION_DEVICE
                }
                message.obj = action
                EventBus.getDefault().post(message)
                // A new rule pops two back-stack levels and an update pops one; the plain Command
                // path below also pops one.
                if (!mIsUpdateRule) {
                    backFragment(2);
                } else {
                    backFragment(1);
                }
            } else {
                EventBus.getDefault().post(this.mTvData)
                backFragment(1);
            }
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.retry_process))
        }
    }

    /**
     * Reads the device and auto-action flag from the arguments, hooks the on/off button and then
     * picks the starting state. For example, a command decoded as off starts the screen off, but a
     * passed Action whose command equals ON forces the state on and writes isOn = true back into
     * mTvData.
     */
    override fun initDevice(
        v : View?, device : DeviceEntity?, command : Command?
    ) {
        try {
            if (arguments != null) {
                mDevice = requireArguments().getSerializable("device_data") as DeviceEntity
                mIsAutoAction = requireArguments().getBoolean("auto_action")
            }
            if (mBtnOnOff != null) {
                mBtnOnOff?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v : View?) {
                        // Toggling here changes only the view through doOnOffTv; nothing is sent.
                        doOnOffTv(!mBtnOnOff?.isSelected!!)
                    }
                })
            }
            this.mTvData = command
            this.setTitle(v!!, device!!.deviceName)
            showDisconnectState(true)
            if (mRootDisconnect != null) {
                val content = mRootDisconnect.findViewById<ConstraintLayout>(R.id.layout)
                content?.visibility = View.VISIBLE
            }
            val mState: CommandValues = DeviceUtils.getCommandValues(mGson, mTvData!!)
            // After an orientation change, the last displayed value wins over the state decoded
            // from the command.
            var isOnState: Boolean = if (isChangeOrientation) {
                isOn
            } else {
                mState.isOn
            }
            if (mAction != null) {
                val mConfig: Configuration? = mAction!!.configuration
                // This local command is the rule Action's command string and shadows the Command
                // parameter. A null configuration throws here and lands in the catch, so doOnOffTv
                // is skipped.
                val command: String? = mConfig!!.command
                if (TelevisionService.IrTvCommand.ON.command == command) {
                    mState.isOn = true
                    this.mTvData!!.commandValues = mState
                    isOnState = true
                }
            }
            doOnOffTv(isOnState)
        } catch (e: NullPointerException) {
            LogUtils.e("Device Error")
        }
    }

    /**
     * Records the value in isOn and applies the on/off look to the background, the button
     * selection and the status text; it sends no command.
     */
    private fun doOnOffTv(isOn: Boolean) {
        this.isOn = isOn;
        mRootDisconnect?.setBackgroundColor(
            resources.getColor(
                if (isOn)
                    R.color.btn_login_blue
                else
                    R.color.circle_grey
            )
        )
        mBtnOnOff?.isSelected = isOn
        mTxtStatus?.text = getString(if (isOn) R.string.device_running else R.string.device_not_only_running)
    }

    override fun doSendCmdSw(
        channelName : String, command : String
    ) {

    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_IS_UPDATE = "is_update_rule"
        /**
         * JvmOverloads lets Java callers leave out the trailing defaulted parameters.
         */
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity, command: Command, isAutoAction: Boolean = false,
            action: Action? = null,
            isUpdateRule: Boolean = false
        ): IrTvCreateFragment {
            val fragment = IrTvCreateFragment()
            val args = Bundle()
            // The device_data and auto_action keys must match the ones initDevice reads.
            args.putSerializable("device_data", device)
            args.putSerializable("command_data", command)
            if (action != null){
                args.putSerializable(KEY_ACTION, action)
            }
            args.putBoolean("auto_action", isAutoAction)
            if (isUpdateRule) args.putBoolean(KEY_IS_UPDATE, true)
            fragment.arguments = args
            return fragment
        }
    }
}

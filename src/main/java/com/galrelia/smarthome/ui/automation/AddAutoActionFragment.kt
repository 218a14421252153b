/*
 * Shows and edits the action part of an automation rule, which has three parts: a notification
 * action, a run-scene action and a list of device actions. Each part is kept in its own field, and
 * the parts are merged back into one list when the screen goes away. Rules passed in the arguments
 * are split into these parts by comparing each action's item name with the gateway's first notify
 * item and first executeScene item. Sub-screens opened from the menu or from a clicked action send
 * their results back as EventBus Message events, and onMessageEvent folds them into the fields and
 * the adapter. On detach, saveActions posts the merged list as a RULE_ACTIONS_SAVE message.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerCreateFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerCreateFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirCreateFragment
import com.galrelia.smarthome.ui.device.ir.television.IrTvCreateFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerCreateFragment
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment
import com.galrelia.smarthome.ui.device.template.VirtualCreateFragment
import com.galrelia.smarthome.ui.mode.sound.SoundPlugCreateFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddAutoActionFragment : BaseFragment(), View.OnClickListener {
    /**
     * Gateway whose first notify and executeScene items mark which actions are the notification
     * and run-scene actions. It comes from the arguments, or else from
     * PersistenceService.persistenceDevice.
     */
    private var mPersistenceGw: DeviceEntity? = null
    /**
     * Device whose first vibrationIntensity and ledIntensity items send a clicked action to the
     * coordinator settings screen. When it is absent, the config device row is hidden.
     */
    private var mConfigDevice: DeviceEntity? = null
    /**
     * The single notification action, or null. While set, it is also an element of mActions.
     */
    private var mActionNotify: Action? = null
    /**
     * The single run-scene action, or null. Its configuration command is used as the id of the
     * scene to display.
     */
    private var mActionRunScene: Action? = null
    /**
     * Working list of all actions. After arguments are read it is the very same list object as
     * mRules, so removals here also show in mRules. saveActions rebuilds it before posting.
     */
    private var mActions: MutableList<Action> = ArrayList()
    /**
     * Device actions, meaning every action that is neither the notify nor the run-scene action.
     * removeActionDevice and saveActions reassign it from the adapter's ruleList, so the adapter
     * is the reference for device actions.
     */
    private var mActionDevices: MutableList<Action> = ArrayList()
    private var mRules: ArrayList<BaseRule>? = null
    private var mOtherRules: ArrayList<BaseRule>? = null
    /**
     * Item names of rules in the other rule list, given to ActionDeviceFragment when the device
     * picker opens. Rules without an item name are left out.
     */
    private var mOtherItemNames: List<String>? = null
    private var mActionDevicesAdapter: AutomationRuleAdapter? = null

    /**
     * Devices of the current home, filled asynchronously by the LiveData observer in
     * getDeviceInHomes. Until the first non-empty list arrives, onActionClicked only handles
     * coordinator-setting items.
     */
    private var mDeviceEntities: List<DeviceEntity>? = null
    /**
     * View models are created lazily through ViewModelProvider(this), so they are scoped to this
     * fragment and are only built on first use.
     */
    private val mDeviceViewModelLazy = lazy { ViewModelProvider(this).get(DeviceViewModel::class.java) }
    private val mModeAreaViewModelLazy = lazy { ViewModelProvider(this).get(ModeAreaViewModel::class.java) }

    /**
     * The delegated property gets a JVM getter that would clash with the explicit
     * getMDeviceViewModel function below. The JvmName annotation renames that getter to avoid the
     * clash.
     */
    @get:JvmName("mDeviceViewModelByLazy")
    private val mDeviceViewModel: DeviceViewModel by mDeviceViewModelLazy
    /**
     * Same JVM name clash workaround as above, here for the getMModeAreaViewModel function.
     */
    @get:JvmName("mModeAreaViewModelByLazy")
    private val mModeAreaViewModel: ModeAreaViewModel by mModeAreaViewModelLazy

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Thiết lập layout cho fragment
        val view = inflater.inflate(R.layout.fragment_add_auto_action, container, false)
        //Khai báo margin cho status bar
        setMarginStatusBar(view, R.id.height_status_bar)
        // Ngăn chặn sự kiện bên ngoài "menu" chạy qua
        view.setOnTouchListener { v: View?, event: MotionEvent? -> true }
        // Starts loading home devices before the arguments are read. Clicks on listed actions
        // depend on this data arriving.
        getDeviceInHomes()
        if (arguments != null) {
            // Lấy persistenceDevice truyền vào từ bên ngoài
            if (requireArguments().containsKey(KEY_PERSISTENCE)) {
                // The gateway here comes from the arguments only. The PersistenceService fallback
                // further down runs after the rules are classified.
                mPersistenceGw = requireArguments().getSerializable(KEY_PERSISTENCE) as DeviceEntity
            }
            // Lấy configDevice truyền vào từ bên ngoài
            if (requireArguments().containsKey(KEY_CONFIG_DEVICE)) {
                mConfigDevice = requireArguments().getSerializable(KEY_CONFIG_DEVICE) as DeviceEntity
            }
            // Ẩn nút cài đặt coordinator nếu không có configDevice
            if (mConfigDevice == null) {
                view.findViewById<View>(R.id.config_device_layout).visibility = View.GONE
            }
            // Nếu có danh sách rule truyền vào
            // Sắp xếp các action và lưu action vào tương ứng
            if (requireArguments().containsKey("list_rule")) {
                mRules = requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>
                // Unchecked cast. mActions now refers to the same list as mRules, so any element
                // that is not an Action only fails when it is used as one.
                mActions = mRules as MutableList<Action>
                if (mActions.isNotEmpty()) {
                    val notifyItem = mPersistenceGw?.itemChannelLinkClass?.notify?.getOrNull(0)
                    // Takes the first action whose non-empty item name equals the gateway's first
                    // notify item. Any further matches stay among the device actions.
                    mActionNotify = mActions.firstOrNull { action -> !TextUtils.isEmpty(action.configuration?.itemName) && action.configuration?.itemName == notifyItem }

                    val executeSceneItem = mPersistenceGw?.itemChannelLinkClass?.executeScene?.getOrNull(0)
                    mActionRunScene = mActions.firstOrNull { action -> !TextUtils.isEmpty(action.configuration?.itemName) && action.configuration?.itemName == executeSceneItem }

                    // Everything that was not picked as notify or run-scene is a device action.
                    // With both fields null, this is a copy of all actions.
                    mActionDevices = mActions.filter { action -> action != mActionNotify && action != mActionRunScene }.toMutableList()
                }
            }
            // Get item names of the other rules
            if (requireArguments().containsKey("list_other_rule")) {
                // Rules that already use items elsewhere. Only their item names are kept, for the
                // device picker.
                mOtherRules = requireArguments().getSerializable("list_other_rule") as ArrayList<BaseRule>
                // Skip rules without item name
                mOtherItemNames = mOtherRules?.filter { baseRule -> !TextUtils.isEmpty(baseRule.configuration?.itemName) }?.map { baseRule -> baseRule.configuration!! }?.map { configuration -> configuration.itemName }?.toMutableList()
            }
        }
        // Falls back to the shared persistence gateway. When there is none at all, both
        // gateway-based menu rows are hidden.
        if (mPersistenceGw == null) {
            mPersistenceGw = PersistenceService.persistenceDevice
            if (mPersistenceGw == null) {
                view.findViewById<View>(R.id.notification_layout).visibility = View.GONE
                view.findViewById<View>(R.id.run_scene_layout).visibility = View.GONE
            } else {
                visibleAddActionMenu(view)
            }
        } else {
            visibleAddActionMenu(view)
        }
        return view
    }

    override fun onDetach() {
        // Leaving the screen is what saves. Detaching always posts the merged action list, whether
        // the user pressed back, save or neither.
        super.onDetach()
        saveActions()
    }

    /**
     * Hides the notification row and the run-scene row separately, each when the gateway has no
     * first item of that kind. Without the item, such an action could not be built.
     */
    private fun visibleAddActionMenu(v: View) {
        val notifyItem = mPersistenceGw?.itemChannelLinkClass?.notify?.getOrNull(0)
        val runSceneItem = mPersistenceGw?.itemChannelLinkClass?.executeScene?.getOrNull(0)
        if (TextUtils.isEmpty(notifyItem)) {
            v.findViewById<View>(R.id.notification_layout).visibility = View.GONE
        }
        if (TextUtils.isEmpty(runSceneItem)) {
            v.findViewById<View>(R.id.run_scene_layout).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cài đặt nút back
        requireView().findViewById<View>(R.id.btn_back).setOnClickListener(this)
        // Cài đặt nút Save
        requireView().findViewById<View>(R.id.btn_save)?.setOnClickListener(this)
        // Cài đặt sự kiện click cho notification layout
        requireView().findViewById<View>(R.id.notification_layout)?.setOnClickListener(this)
        // Cài đặt sự kiện click cho control device layout
        requireView().findViewById<View>(R.id.control_device_layout)?.setOnClickListener(this)
        // Cài đặt sự kiện click cho run scene layout
        requireView().findViewById<View>(R.id.run_scene_layout)?.setOnClickListener(this)
        // Cài đặt sự kiện click cho config device layout
        requireView().findViewById<View>(R.id.config_device_layout)?.setOnClickListener(this)

        // The remove icon clears the notification action from both the field and mActions, and
        // resets the row's bold title. The run-scene icon below does the same for its action.
        requireView().findViewById<ImageView>(R.id.actionNotifyRemoveIcon)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        requireView().findViewById<TextView>(R.id.actionNotifyText).typeface = Typeface.DEFAULT
                        requireView().findViewById<RelativeLayout>(R.id.actionNotifyItem).visibility = View.GONE
                        mActions.remove(mActionNotify)
                        mActionNotify = null
                    }
                })

        requireView().findViewById<ImageView>(R.id.actionSceneRemoveIcon)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        requireView().findViewById<TextView>(R.id.actionSceneText).typeface = Typeface.DEFAULT
                        requireView().findViewById<RelativeLayout>(R.id.actionSceneItem).visibility = View.GONE
                        mActions.remove(mActionRunScene)
                        mActionRunScene = null
                    }
                })

        // Rebuilds the notify and run-scene rows from the actions that were classified out of the
        // arguments in onCreateView.
        if (mActionNotify != null) {
            showNotifyAction()
        }

        if (mActionRunScene != null) {
            showRunSceneAction()
        }

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.listActionDevices).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.listActionDevices).isNestedScrollingEnabled = false
        // A click on a device action opens its edit screen. Removing one takes it out of both
        // mActionDevices and the adapter, and the section title drops back to normal weight when
        // no device action is left.
        mActionDevicesAdapter = AutomationRuleAdapter(context, object : AutomationRuleAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int) {
                // The cast assumes every adapter item is an Action. Device actions are only ever
                // added here as Action.
                val baseRule = mActionDevicesAdapter!!.getRuleItem(position) as Action
                onActionClicked(baseRule)
            }

            override fun onRuleRemove(position: Int) {
                // Remove base rule item
                val baseRule = mActionDevicesAdapter!!.getRuleItem(position)
                mActionDevices.remove(baseRule)
                // Remove base rule from Adapter
                mActionDevicesAdapter!!.removeAutomationRule(baseRule)
                // Reset title rule condition
                if (mActionDevicesAdapter!!.itemCount == 0) {
                    requireView().findViewById<TextView>(R.id.actionDeviceText).typeface = Typeface.DEFAULT
                }
            }
        })
        mActionDevicesAdapter?.setIsRuleConditionView(true)

        val itemDecoration = DividerRuleItemDecoration(
                activity,
                R.drawable.item_divider_rule_auto
        )
        requireView().findViewById<RecyclerView>(R.id.listActionDevices).addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.listActionDevices).adapter = mActionDevicesAdapter
        // Shows the section and fills the adapter with the device actions restored from the
        // arguments.
        if (mActionDevices.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.listActionDevices).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.actionDeviceText).typeface = Typeface.DEFAULT_BOLD
            mActionDevicesAdapter!!.addActionRules(mActionDevices)
        }
        // initHeader installs a new listener on btn_back, replacing the one set above. From then
        // on, back skips the click throttle in onClick.
        initHeader()
    }

    /**
     * Open the edit screen matching the clicked action
     */
    private fun onActionClicked(action: Action?) {
        // Prevent multiple clicks within 1000 milliseconds from successive
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (action == null) {
            return
        }

        // Actions without a configuration or item name cannot be matched to a device, so nothing
        // opens.
        val itemName = action.configuration?.itemName ?: return
        if (TextUtils.isEmpty(itemName)) {
            return
        }

        // Checked before the device list, so coordinator settings open even when home devices have
        // not loaded yet.
        if (mConfigDevice != null) {
            val mVibrationItem = mConfigDevice?.itemChannelLinkClass?.vibrationIntensity?.getOrNull(0)
            val mColorItem = mConfigDevice?.itemChannelLinkClass?.ledIntensity?.getOrNull(0)

            if (itemName == mVibrationItem || itemName == mColorItem) {
                // Collects every action on either the vibration item or the led item, so both
                // settings open together. The non-null assertion throws for an action whose
                // configuration is null.
                val list = mActions.filter { baseRule -> mVibrationItem == baseRule.configuration!!.itemName || mColorItem == baseRule.configuration!!.itemName }
                FragmentUtils.addFragment(fragmentManager, CoordinatorSettingCreateFragment.newInstance(mConfigDevice!!, ArrayList<BaseRule>(list), false, true), com.mukesh.R.id.content, true)
                return
            }
        }

        // Every later branch looks devices up in this list. Before the observer delivers a
        // non-empty list, the click does nothing.
        if (mDeviceEntities.isNullOrEmpty()) {
            return
        }

        // Smart plug devices
        if (itemName.contains(ThingType.SmartPlug.type) || itemName.contains(ThingType.XiaomiPlug.type) || itemName.contains(ThingType.VsmartPlug.type)) {
            val addedDevice = mDeviceEntities!!.firstOrNull { deviceEntity -> itemName == deviceEntity?.configurationGatewayClass?.item_name }
            // Go to Screen
            if (addedDevice != null) {
                val currentCommand = DeviceUtils.createInitCommand(addedDevice)
                FragmentUtils.addFragment(fragmentManager, VirtualCreateFragment.newInstance(addedDevice, currentCommand, true, action, false, true), com.mukesh.R.id.content, true)
            }
            return
        }

        if (itemName.contains(ThingType.ValveWaterGeekLink.type) || itemName.contains(ThingType.XiaomiGeneric1.type) || itemName.contains(ThingType.XiaomiGeneric2.type) || itemName.contains(ThingType.XiaomiGeneric3.type) || itemName.contains(ThingType.XiaomiGeneric4.type)) {
            // These types match the device whose item channel link JSON text contains the item
            // name. That is a substring test on the raw JSON, not a field comparison.
            val addedDevice = mDeviceEntities!!.firstOrNull { deviceEntity -> !TextUtils.isEmpty(deviceEntity.itemChannelLinkJson) && deviceEntity.itemChannelLinkJson.contains(itemName) }
            // Go to Screen
            if (addedDevice != null) {
                val currentCommand = DeviceUtils.createInitCommand(addedDevice)
                FragmentUtils.addFragment(fragmentManager, VirtualCreateFragment.newInstance(addedDevice, currentCommand, true, action, false, true), com.mukesh.R.id.content, true)
            }
            return
        }

        // A two-layer curtain owns two command items. The device is found when either of its first
        // command1 or first command2 items equals the clicked item name.
        if (itemName.contains(ThingType.Curtain2Layer.type) || itemName.contains(ThingType.Curtain2LayerNew.type)) {
            // Find the matching device
            val addedDevice = mDeviceEntities!!.firstOrNull { deviceEntity -> (deviceEntity.deviceTypeToken == ThingType.Curtain2Layer.type || deviceEntity.deviceTypeToken == ThingType.Curtain2LayerNew.type) && (deviceEntity.itemChannelLinkClass?.command1?.getOrNull(0) == itemName || deviceEntity.itemChannelLinkClass?.command2?.getOrNull(0) == itemName) }
            // Go to Screen
            if (addedDevice != null) {
                val command1 = addedDevice.itemChannelLinkClass?.command1?.getOrNull(0)
                val command2 = addedDevice.itemChannelLinkClass?.command2?.getOrNull(0)
                // Passes every two-layer curtain action on this device's two command items. For
                // example, with command1 "a" and command2 "b", actions on "a" and "b" are both
                // edited together. Unlike the plug branches, a missing device falls through to the
                // checks below.
                val list = Stream.of(mActions).filter { action1 -> if (!action1.configuration!!.itemName.contains(ThingType.Curtain2Layer.type) && !action1.configuration!!.itemName.contains(ThingType.Curtain2LayerNew.type)) false else action1.configuration!!.itemName == command1 || action1.configuration!!.itemName == command2 }.toList()
                FragmentUtils.addFragment(fragmentManager, CurtainTwoLayerCreateFragment.newInstance(addedDevice, true, ArrayList<Action>(list), false, true), com.mukesh.R.id.content, true)
                return
            }
        }
        // One-layer curtain actions are recognised by the CommandChannel1 text in the item name. A
        // match needs a Curtain1 device whose first command1 item is this name.
        if (itemName.contains("CommandChannel1")) {
            // Find the matching device
            val addedDevice = mDeviceEntities!!.firstOrNull { deviceEntity -> deviceEntity.deviceTypeToken == ThingType.Curtain1.type && deviceEntity.itemChannelLinkClass?.command1?.getOrNull(0) == itemName }
            // Go to Screen
            if (addedDevice != null) {
                val currentCommand = DeviceUtils.createInitCommand(addedDevice)
                FragmentUtils.addFragment(fragmentManager, CurtainOneLayerCreateFragment.newInstance(addedDevice, currentCommand, true, action, false, true), com.mukesh.R.id.content, true)
                return
            }
        }
        // Find the coordinator
        val coordinatorEntity = mDeviceEntities!!.firstOrNull { deviceEntity -> deviceEntity.deviceTypeToken == ThingType.Coordinator.type || deviceEntity.deviceTypeToken == ThingType.CoordinatorEmber.type }
        // An empty fallback can never match, because itemName was checked to be non-empty above.
        // Without a coordinator, this branch is skipped.
        val mAudioItem = coordinatorEntity?.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""
        val mMusicItem = coordinatorEntity?.itemChannelLinkClass?.music?.getOrNull(0) ?: ""

        if (itemName == mAudioItem || itemName == mMusicItem) {
            // Voice and music actions open together in the sound screen, the same way the
            // coordinator settings branch groups its two items.
            val list = mActions.filter { action1 -> action1.configuration!!.itemName == mMusicItem || action1.configuration!!.itemName == mAudioItem }
            FragmentUtils.addFragment(fragmentManager, SoundPlugCreateFragment.newInstance(ArrayList<Action>(list), coordinatorEntity, false, true), com.mukesh.R.id.content, true)
            return
        }

        // Last resort: the action's label is matched against device names. When two devices share
        // a name, the first one in the list is used.
        val addedDevice = mDeviceEntities!!.firstOrNull { deviceEntity -> action.label == deviceEntity.deviceName }
        // Go to Screen
        if (addedDevice != null) {
            val deviceTypeToken = addedDevice.deviceTypeToken
            if (TextUtils.isEmpty(deviceTypeToken)) {
                return
            }
            // The initial command from the device's current state is used for virtual devices and
            // for IR TV. The other branches build a fresh Command from the stored action instead.
            val command = DeviceUtils.createInitCommand(addedDevice)
            if (ThingType.VirtualDevice.type == deviceTypeToken) {
                FragmentUtils.addFragment(fragmentManager, VirtualCreateFragment.newInstance(addedDevice, command, true, action, false, true), com.mukesh.R.id.content, true)
            } else if (ThingType.CurtainSwitch2.type == deviceTypeToken || ThingType.VinsmartSiren.type == deviceTypeToken) {
                val newCommand = Command()
                val mCommand = action.configuration!!.command
                // The stored command string goes into the new command, so the edit screen starts
                // from the value saved in the action rather than the device's state.
                newCommand.setCommandValues(CommandValues("", mCommand, ""))
                FragmentUtils.addFragment(fragmentManager, VirtualCreateFragment.newInstance(addedDevice, newCommand, true, action, false, true), com.mukesh.R.id.content, true)
            } else if (ThingType.VinSmartDimmer.type == deviceTypeToken) {
                val newCommand = Command()
                val mCommand = action.configuration!!.command
                newCommand.setCommandValues(CommandValues("", mCommand, ""))
                FragmentUtils.addFragment(fragmentManager, DimmerCreateFragment.newInstance(addedDevice, newCommand, true, action, false, true), com.mukesh.R.id.content, true)
            } else if (ThingType.VinsmartRgbController.type == deviceTypeToken || ThingType.LightPhilipsZigbee.type == deviceTypeToken || ThingType.LightPhilips.type == deviceTypeToken) {
                val newCommand = Command()
                val itemCommand = action.configuration!!.command
                // Lamps are edited as on or off only. For example, "OFF" stays "OFF", while "50"
                // or a null command becomes "ON".
                val mCommand = if ("OFF" == itemCommand) "OFF" else "ON"
                newCommand.setCommandValues(CommandValues("", mCommand, ""))
                FragmentUtils.addFragment(fragmentManager, LampCreateFragment.newInstance(addedDevice, newCommand, action, false, true), com.mukesh.R.id.content, true)
            } else if (ThingType.IrDevice.type == deviceTypeToken) {
                var createFragment: Fragment? = null
                // IR devices are split by their gateway ir_type. Any other type opens nothing.
                when (addedDevice.configurationGatewayClass.ir_type) {
                    "TV" -> createFragment = IrTvCreateFragment.newInstance(addedDevice, command, true, action, true)
                    "AC", "Air Conditioner" -> {
                        val mCommand = action.configuration!!.command
                        // For air conditioners, the init command's values are overwritten with the
                        // stored action command before the screen opens.
                        command.setCommandValues(CommandValues("", mCommand, ""))
                        createFragment = IrAirCreateFragment.newInstance(addedDevice, command, true, action, false, true)
                    }
                    else -> {}
                }
                if (createFragment != null) {
                    FragmentUtils.addFragment(fragmentManager, createFragment, com.mukesh.R.id.content, true)
                }
            }
        }
    }

    /**
     * Results from the sub-screens arrive on the main thread as Message events. what selects which
     * part is updated, and obj carries an Action or a list of Actions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: Message?) {
        if (message == null) {
            return
        }
        val mActionNotifyCurrent: Action?
        when (message.what) {
            // Swaps the notification action. The old one is removed from mActions, and
            // showNotifyAction adds the new one if it is not already there. A non-Action obj fails
            // the cast.
            ParamsConstant.RULE_ACTION_NOTIFY -> {
                mActionNotifyCurrent = mActionNotify
                mActions.remove(mActionNotifyCurrent)
                mActionNotify = message.obj as Action
                showNotifyAction()
            }
            // Device actions are only put into the adapter here. They reach mActions later, when
            // saveActions reads the adapter's ruleList.
            ParamsConstant.RULE_ACTION_DEVICE -> {
                if (message.obj is Action) {
                    val action = message.obj as Action
                    requireView().findViewById<TextView>(R.id.actionDeviceText).typeface = Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listActionDevices).visibility = View.VISIBLE
                    // An action whose item name already exists replaces the old entry and is
                    // passed its old index. For example, with [A on x, B on y], a new A' on x
                    // gives index 0.
                    var position = removeActionDevice(action)
                    if (position != -1) // update existed rule
                    {
                        mActionDevicesAdapter!!.addAutomationRule(action, position)
                    } else // add new rule
                    {
                        mActionDevicesAdapter!!.addAutomationRule(action)
                    }
                } else {
                    // A list result first removes each existing entry with the same item name,
                    // then adds the whole list through addActionRules. An empty list changes
                    // nothing.
                    val actionRules = message.obj as List<Action>
                    if (actionRules.isEmpty()) {
                        return
                    }
                    requireView().findViewById<TextView>(R.id.actionDeviceText).typeface = Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listActionDevices).visibility = View.VISIBLE
                    removeActionDevice(actionRules)
                    mActionDevicesAdapter!!.addActionRules(actionRules)
                }
            }
            // Same swap as for notifications. Here the old action is removed only when it is
            // non-null.
            ParamsConstant.RULE_ACTION_SCENE -> {
                mActionRunScene?.let { mActions.remove(it) }
                mActionRunScene = message.obj as Action
                showRunSceneAction()
            }
            else -> {}
        }
    }

    /**
     * Precondition: mActionRunScene is non-null and has a configuration, otherwise the non-null
     * assertion throws. Its command is treated as the scene id.
     */
    private fun showRunSceneAction() {
        requireView().findViewById<TextView>(R.id.actionSceneText).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<RelativeLayout>(R.id.actionSceneItem).visibility = View.VISIBLE
        val sceneId = mActionRunScene?.configuration!!.command
        getSceneName(sceneId)
        // The contains check stops the same action from being added twice when the row is shown
        // again.
        if (!mActions.contains(mActionRunScene)) {
            mActionRunScene?.let { mActions.add(it) }
        }
    }

    private fun getDeviceInHomes() {
        // Get devices of the current home
        val token = AppTokenManager.getInstance().getHomeToken(context)
        getMDeviceViewModel().getDeviceHome(token).observe(
            viewLifecycleOwner,
            { list ->
                if (!list.isNullOrEmpty()) {
                    mDeviceEntities = list
                }
            }
        )
    }

    private fun getSceneName(id: String) {
        // getMode may return null, in which case the scene name line is left as it is.
        val modeHome = getMModeAreaViewModel().getMode(id)
        modeHome?.observe(viewLifecycleOwner) { modeHomeInfo ->
            if (modeHomeInfo != null) {
                // The scene name is shown after a bullet character. It refreshes each time the
                // observed mode changes, while the view exists.
                requireView().findViewById<TextView>(R.id.actionSceneValue).text = "\u2022 " + modeHomeInfo.name
            }
        }
    }

    /**
     * Precondition: mActionNotify is set and has a configuration. The non-null assertion throws
     * otherwise.
     */
    private fun showNotifyAction() {
        val mNotification = mActionNotify?.configuration
        requireView().findViewById<TextView>(R.id.actionNotifyText).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<RelativeLayout>(R.id.actionNotifyItem).visibility = View.VISIBLE
        if (!TextUtils.isEmpty(mNotification!!.command)) {
            val mCommand = mNotification.command
            if (mCommand.contains("message=")) {
                // Extracts the text after message= up to the next semicolon. For example,
                // "message=Hi;x=1" becomes "Hi;x=1" after the prefix goes, then "Hi". When there
                // is no semicolon, the rest is kept. When the semicolon comes first, its index is
                // 0 and nothing is cut.
                var mContent = mCommand.substring(mCommand.indexOf("message="))
                mContent = mContent.replace("message=", "")
                val indexEndMessage = mContent.indexOf(";")
                if (indexEndMessage > 0) {
                    mContent = mContent.substring(0, indexEndMessage)
                }
                val mMessage = getString(R.string.notify_message, mContent)
                requireView().findViewById<TextView>(R.id.actionNotifyValue).text = mMessage
            }
        }
        // Keeps mActions holding the current notification action exactly once.
        if (!mActions.contains(mActionNotify)) {
            mActionNotify?.let { mActions.add(it) }
        }
    }

    /**
     * Clears every existing device action that shares an item name with any incoming action, so
     * the following addActionRules does not duplicate items.
     */
    private fun removeActionDevice(actionRules: List<Action>) {
        for (action in actionRules) {
            removeActionDevice(action)
        }
    }

    /**
     * Returns the index of the removed entry with the same item name, or -1 when none matches. The
     * non-null assertion throws when the incoming action has no configuration.
     */
    private fun removeActionDevice(action: Action): Int {
        val itemName = action.configuration!!.itemName
        // Re-reads the adapter's rules, so the search always sees the current list, including
        // items added or removed through events.
        mActionDevices = mActionDevicesAdapter!!.ruleList as MutableList<Action>
        if (mActionDevices.isNotEmpty()) {
            val baseRuleItem = mActionDevices.firstOrNull { baseRule -> itemName == baseRule.configuration!!.itemName }
            if (baseRuleItem != null) {
                val pos = mActionDevices.indexOf(baseRuleItem)
                mActionDevices.remove(baseRuleItem)
                mActionDevicesAdapter!!.removeAutomationRule(baseRuleItem)
                return pos
            }
        }
        return -1
    }

    /**
     * One throttled handler for all menu rows. A click within TIME_CLICK of the last accepted
     * click is ignored.
     */
    override fun onClick(v: View?) {
        // Prevent multiple clicks within 1000 milliseconds from successive
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val mCurrentId = v!!.id
        if (mCurrentId == R.id.btn_back) {
            backFragment(1)
        } else if (mCurrentId == R.id.btn_save) {
            // Save only closes the screen, the same as back. The actual save happens when onDetach
            // calls saveActions.
            backFragment(1)
        } else if (mCurrentId == R.id.control_device_layout) {
            // The picker gets a copy of the current device actions plus the other rules' item
            // names, so it can see which items are already taken.
            val baseRuleList = mActionDevicesAdapter!!.ruleList
            val otherRules = ArrayList<String>()
            if (!mOtherItemNames.isNullOrEmpty()) {
                otherRules.addAll(mOtherItemNames!!)
            }
            FragmentUtils.addFragment(requireFragmentManager(), ActionDeviceFragment.newInstance(ArrayList(baseRuleList), otherRules)!!, com.mukesh.R.id.content, true)
        } else if (mCurrentId == R.id.notification_layout) {
            val fragment: Fragment
            // An existing notification action is handed over for editing. Otherwise a blank
            // notification screen opens.
            if (mActionNotify != null) {
                val baseRuleItems = ArrayList<BaseRule>()
                baseRuleItems.add(mActionNotify!!)
                fragment = ActionSendNotificationFragment.newInstance(baseRuleItems)
            } else {
                fragment = ActionSendNotificationFragment()
            }
            val manager = requireFragmentManager()
            FragmentUtils.addFragment(manager, fragment, com.mukesh.R.id.content, true)
        } else if (mCurrentId == R.id.run_scene_layout) {
            val fragment: Fragment?
            if (mActionRunScene != null) {
                fragment = ChooseSceneFragment.newInstance(mActionRunScene!!, false)
            } else {
                fragment = ChooseSceneFragment()
            }
            val manager = requireFragmentManager()
            FragmentUtils.addFragment(manager, fragment!!, com.mukesh.R.id.content, true)
        } else if (mCurrentId == R.id.config_device_layout) {
            // Passes mRules, the list received in the arguments, which is also mActions and so
            // reflects removals made on this screen. The non-null assertion throws when no config
            // device was given.
            FragmentUtils.addFragment(requireFragmentManager(), CoordinatorSettingCreateFragment.newInstance(mConfigDevice!!, mRules), com.mukesh.R.id.content, true)
        }
    }


    /**
     * Builds the final list in a fixed order: notification first, then device actions in adapter
     * order, then the run-scene action. For example, notify plus two devices gives [notify, d1,
     * d2].
     */
    private fun saveActions() {
        mActionDevices = mActionDevicesAdapter!!.ruleList as MutableList<Action>
        val message = Message()
        message.what = ParamsConstant.RULE_ACTIONS_SAVE
        // When none of the three parts holds anything, the posted list is empty, so receivers see
        // all actions removed.
        if (mActionNotify != null || mActionDevices.isNotEmpty() || mActionRunScene != null) {
            mActions.clear()
            if (mActionNotify != null) mActions.add(mActionNotify!!)
            mActions.addAll(mActionDevices)
            if (mActionRunScene != null) mActions.add(mActionRunScene!!)
        } else {
            mActions.clear()
        }
        // The posted object is mActions itself, the same list held by this fragment.
        message.obj = mActions
        EventBus.getDefault().post(message)
    }

    private fun initHeader() {
        // Tints the back icon black and rebinds its click to backFragment(1), replacing the
        // throttled listener set in onViewCreated.
        requireView().findViewById<View>(R.id.btn_back).let { btn ->
            (btn as AppCompatImageButton).apply {
                setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            }
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    backFragment(1)
                }
            })
        }
        requireView().findViewById<View>(R.id.title_bar).also {
            (it as TextView).text = getString(R.string.action)
        }
    }

    private fun getMDeviceViewModel(): DeviceViewModel {
        return mDeviceViewModel
    }

    private fun getMModeAreaViewModel(): ModeAreaViewModel {
        return mModeAreaViewModel
    }

    companion object {
        private const val KEY_PERSISTENCE = "persistence_gw"
        private const val KEY_CONFIG_DEVICE = "config_device"

        /**
         * Builds the argument bundle. Null or empty rule lists are not stored, so the fragment
         * then behaves as if no rules were given.
         */
        fun newInstance(
            persistenceDevice: DeviceEntity? = null,
            configDevice: DeviceEntity? = null,
            rules: ArrayList<BaseRule>?,
            otherRules: ArrayList<BaseRule>? = null
        ): AddAutoActionFragment {
            val fragment = AddAutoActionFragment()
            val args = Bundle()
            if (persistenceDevice != null) {
                args.putSerializable(KEY_PERSISTENCE, persistenceDevice)
            }
            if (configDevice != null) {
                args.putSerializable(KEY_CONFIG_DEVICE, configDevice)
            }
            if (!rules.isNullOrEmpty()) {
                // The raw keys here must match the ones read in onCreateView.
                args.putSerializable("list_rule", rules)
            }
            if (!otherRules.isNullOrEmpty()) {
                args.putSerializable("list_other_rule", otherRules)
            }
            fragment.arguments = args
            return fragment
        }
    }
}

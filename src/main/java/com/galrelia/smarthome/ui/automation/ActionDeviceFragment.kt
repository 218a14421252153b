/*
 * Lists the home's devices that can be chosen as the target of an automation action, and opens the
 * matching per-type editor when one is tapped. onViewCreated wires the room strip, the search box
 * and the device grid, asks the view model for rooms and calls getListDevice. A successful reply
 * goes through handleDisplayDevices off the main thread, and the result then replaces
 * mDeviceEntities on the main thread. handleResponse narrows that list by search text or by
 * selected room and hands it to the adapter; room taps, search focus, typing and cancel each rerun
 * it. Rules and item names passed to newInstance are read in onCreate and used both to drop
 * devices already bound to a rule and to give the two-layer curtain editor its existing actions.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.annimon.stream.function.Predicate
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerCreateFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerCreateFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirCreateFragment
import com.galrelia.smarthome.ui.device.ir.television.IrTvCreateFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerCreateFragment
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment
import com.galrelia.smarthome.ui.device.template.GoogleHomeCreateFragment
import com.galrelia.smarthome.ui.device.template.SwitchCreateFragment
import com.galrelia.smarthome.ui.device.template.VirtualCreateFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.launch
import android.text.TextUtils
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.model.BleType
import com.galrelia.smarthome.service.model.LearnType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implements ChooseRoomAdapter.ItemClickListener so that taps on the room strip arrive in
 * onRoomSelected.
 */
class ActionDeviceFragment : BaseFragment(),
    ChooseRoomAdapter.ItemClickListener {

    private var mRootView: View? = null
    internal lateinit var mAdapter: ActionDeviceAdapter
    internal lateinit var mChooseRoomAdapter: ChooseRoomAdapter
    private lateinit var mLayoutManager: GridLayoutManager
    /**
     * The filtered device list that every room and search view is cut from. It starts empty in
     * onCreate and is replaced as a whole on the main thread at the end of handleDisplayDevices.
     */
    internal lateinit var mDeviceEntities: MutableList<DeviceEntity>
    /**
     * Set by the room observer. handleResponse reads it only when mPositionRoom is not 0, and room
     * position n maps to mAreaRooms[n - 1].
     */
    internal lateinit var mAreaRooms: MutableList<AreaEntity>
    /**
     * Actions read from the "list_rule" argument. This stays null when newInstance got a null or
     * empty rule list, and it is read by the curtain branch, by handleDisplayDevices and by
     * handleResponse.
     */
    private var mRules: ArrayList<Action>? = null
    /**
     * Item names from the "list_device_token" argument. handleDisplayDevices drops a device whose
     * item_name equals one of these names, or whose token, without the gateway prefix, appears
     * inside one.
     */
    var mItemNames: ArrayList<String>? = null

    /**
     * Set while a device request is in flight, so getListDevice does not start a second one; each
     * callback clears it.
     */
    private var mIsLoadingDevice: Boolean = false
    private var mScreenSize = 0.0

    /**
     * Position 0 of the room strip means all devices; any other value selects a room from
     * mAreaRooms.
     */
    var mPositionRoom: Int = 0
    /**
     * Icon device types loaded in initRecycler. The success callback only remaps devices through
     * getUpdateAreaAndDeviceType when this list is non-empty.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Created on first use and scoped to this fragment through ViewModelProvider(this).
     */
    private val mAreaViewModel by lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }


    /**
     * True from the moment the search box gains focus until cancel or back turns it off. Other
     * classes can read it, but only this class sets it.
     */
    var searchModeEnable = false
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        mDeviceEntities = ArrayList()
        mGson = Gson()
        if (arguments != null && requireArguments().containsKey("list_rule")) {
            // This is an unchecked generic cast: only the list itself is a known type at runtime,
            // and its elements are not checked here.
            mRules = requireArguments().getSerializable("list_rule") as ArrayList<Action>?
        }

        // requireArguments throws if no Bundle was set. newInstance always sets one, even when it
        // holds neither key.
        if (requireArguments().containsKey("list_device_token")) {
            mItemNames = requireArguments().getStringArrayList("list_device_token")
        }
        mScreenSize = getSizeScreen()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it; container only supplies layout parameters.
        mRootView = inflater.inflate(R.layout.fragment_action_device, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true consumes touches on the background, so tapping empty space hides the
        // keyboard and goes no further.
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }


        // initHeader runs later and replaces this listener with one that exits search mode before
        // leaving.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setOnClickListener { backFragment(1) }

        // Setup refreshing view
        setupSwipeRefresh(view.findViewById<CustomSwipeToRefresh>(R.id.swipe_view))

        requireView().findViewById<View>(R.id.layout_device)?.visibility =
            View.VISIBLE

        val layoutManagerHorizontal =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.layoutManager =
            layoutManagerHorizontal

        mChooseRoomAdapter = ChooseRoomAdapter(context)
        mChooseRoomAdapter.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.adapter = mChooseRoomAdapter

        // The rooms come back as observable data. Because it is observed with viewLifecycleOwner,
        // updates stop when this view is destroyed, and the safe call skips observing when null is
        // returned.
        val accessToken = AppTokenManager.getInstance().getHomeToken(context)
        val areaRooms = mAreaViewModel.getAreaRoom(accessToken)
        areaRooms?.observe(viewLifecycleOwner, onViewCreatedAreaRoomObserver())
        // The device request starts here, before initRecycler creates mAdapter. Its result reaches
        // the adapter only after the network reply and the background filtering.
        getListDevice()

        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onRightDrawableClicked(::onViewCreatedRightDrawableClickedListener)
        setupSearch()
        initRecycler()
        // initHeader must stay after the earlier back-button setup so that its search-aware
        // listener is the one that remains.
        initHeader()

    }
    /**
     * Clearing the text fires the TextWatcher from setupSearch, which redraws the list.
     */
    private fun onViewCreatedRightDrawableClickedListener(searchEditText: SearchEditText){
        searchEditText.text?.clear()
    }

    /**
     * The rooms are kept in two places: mAreaRooms for room selection in handleResponse, and
     * listAreaRooms, which the success callback passes to getUpdateAreaAndDeviceType.
     */
    private fun onViewCreatedAreaRoomObserver() = Observer<List<AreaEntity>> {
        mAreaRooms = it.toMutableList()
        listAreaRooms = it
        mChooseRoomAdapter.addDatas(it)
    }

    // Keeps the rules that act on the open or close item of a two-layer curtain
    private fun onItemClickedActionsFilter(openCommand: String, closeCommand: String) =
        Predicate<Action> { action ->
            val itemName = action.configuration?.itemName
            // Missing commands leave openCommand or closeCommand as "". For example, with open "X"
            // and close "Y", actions whose item names are X, Y and Z are kept as X and Y.
            itemName == openCommand || itemName == closeCommand
        }

    private fun initRecycler() {
        requireView().findViewById<TextView>(R.id.txt_device)?.visibility = View.GONE
        // A two-column vertical grid for the devices.
        mLayoutManager = GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setHasFixedSize(true)

        mAdapter = ActionDeviceAdapter(requireContext())
        // The IR device types are handed to the adapter only when the service returns some.
        val infraredDeviceTypes: List<InfraredDeviceType> = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (infraredDeviceTypes.isNotEmpty()) {
            mAdapter?.addListDeviceType(infraredDeviceTypes)
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        mAdapter.addIconDeviceTypes(mDeviceTypes)
        mAdapter.setItemClickListener(object : ActionDeviceAdapter.ItemClickListener {
            override fun onItemClicked(position: Int) {
                // A click within TIME_CLICK of the last accepted click is ignored. lastClickTime
                // is also set by onRefresh, so a refresh blocks a tap that follows it quickly, and
                // the reverse.
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()

                val deviceEntity = mAdapter.getItem(position)
                // This is the default command for the device. Several branches below replace it
                // with a fresh command whose value is "OFF".
                var command = DeviceUtils.createInitCommand(deviceEntity)
                val deviceTypeToken = deviceEntity?.deviceTypeToken
                // When the fragment is not attached, there is no manager and nothing is opened.
                val fragmentManager = fragmentManager ?: return
                // A device without a type token cannot be routed to any editor.
                if (deviceTypeToken.isNullOrEmpty()) {
                    return
                }
                // The checks run from top to bottom and each branch that opens an editor returns.
                // A type matched by an exact comparison therefore wins over the substring checks
                // further down.
                if (ThingType.Curtain2Layer.getType() == deviceTypeToken || ThingType.Curtain2LayerNew.getType() == deviceTypeToken) {
                    var openCommand = ""
                    var closeCommand = ""
                    val itemChannelLinkClass = deviceEntity?.itemChannelLinkClass
                    if (itemChannelLinkClass != null) {
                        if (itemChannelLinkClass.command1 != null && !itemChannelLinkClass.command1.isEmpty()) {
                            // The first element of command1 or command2 is cast to String; an
                            // element of another type throws here.
                            openCommand = itemChannelLinkClass.command1[0] as String
                        }
                        if (itemChannelLinkClass.command2 != null && !itemChannelLinkClass.command2.isEmpty()) {
                            closeCommand = itemChannelLinkClass.command2[0] as String
                        }
                    }
                    val addFragment: Fragment
                    if (mRules != null) {
                        if (!mRules!!.isEmpty()) {
                            // Only the actions aimed at this curtain's open or close item go to
                            // the editor. Both branches below pass null when there are no rules at
                            // all.
                            val list = Stream.of(mRules!!)
                                .filter(onItemClickedActionsFilter(openCommand, closeCommand))
                                .toList()

                            // The filtered list is copied into an ArrayList because newInstance
                            // takes that type.
                            val rules: ArrayList<Action> = ArrayList(list)
                            addFragment = CurtainTwoLayerCreateFragment.newInstance(
                                deviceEntity,
                                true,
                                rules,
                                true
                            )
                        } else {
                            addFragment = CurtainTwoLayerCreateFragment.newInstance(
                                deviceEntity,
                                true,
                                null,
                                true
                            )
                        }
                    } else {
                        addFragment = CurtainTwoLayerCreateFragment.newInstance(
                            deviceEntity,
                            true,
                            null,
                            true
                        )
                    }
                    // The editor is placed into R.id.content with the same flags that every branch
                    // below uses.
                    FragmentUtils.addFragment(
                        fragmentManager,
                        addFragment,
                        R.id.content,
                        true
                    )
                    return
                }
                // These types match exactly and open the generic editor with the device's default
                // command.
                if (ThingType.ValveWaterGeekLink.getType() == deviceTypeToken
                    || ThingType.XiaomiGeneric1.getType() == deviceTypeToken
                    || ThingType.XiaomiGeneric2.getType() == deviceTypeToken
                    || ThingType.XiaomiGeneric3.getType() == deviceTypeToken
                    || ThingType.XiaomiGeneric4.getType() == deviceTypeToken
                ) {
                    FragmentUtils.addFragment(
                        fragmentManager,
                        VirtualCreateFragment.newInstance(deviceEntity, command, true),
                        R.id.content,
                        true
                    )
                    return
                }

                // This is a substring match, so any token that contains the VirtualDevice type
                // text lands here.
                if (deviceTypeToken.contains(ThingType.VirtualDevice.getType())) {
                    FragmentUtils.addFragment(
                        fragmentManager,
                        VirtualCreateFragment.newInstance(deviceEntity, command, true),
                        R.id.content,
                        true
                    )
                    return
                }
                // These types and the three below are also substring matches, but they start from
                // an "OFF" command instead of the default.
                if (deviceTypeToken.contains(ThingType.CurtainSwitch2.getType()) ||
                    deviceTypeToken.contains(ThingType.VinsmartSiren.getType())
                ) {
                    command = Command()
                    command.setCommandValues(CommandValues("", "OFF", ""))
                    FragmentUtils.addFragment(
                        fragmentManager,
                        VirtualCreateFragment.newInstance(deviceEntity, command, true),
                        R.id.content,
                        true
                    )
                    return
                }

                if (deviceTypeToken.contains(ThingType.Airconditioner.getType())
                    || deviceTypeToken.contains(ThingType.Irobot.getType())
                    || deviceTypeToken.contains(ThingType.AirPurifier.getType())
                ) {
                    command = Command()
                    command.setCommandValues(CommandValues("", "OFF", ""))
                    FragmentUtils.addFragment(
                        fragmentManager,
                        VirtualCreateFragment.newInstance(deviceEntity, command, true),
                        R.id.content,
                        true
                    )
                    return
                }
                // The two-gang switch types open the switch editor with the default command.
                if (ThingType.VinsmartSwitch2.getType() == deviceTypeToken
                    || ThingType.VinsmartSwitch2OneWire.getType() == deviceTypeToken
                ) {
                    FragmentUtils.addFragment(
                        fragmentManager,
                        SwitchCreateFragment.newInstance(deviceEntity, command, true),
                        R.id.content,
                        true
                    )
                    return
                }
                // One-layer curtains open their own editor with the default command.
                if (ThingType.Curtain1.getType() == deviceTypeToken
                    || ThingType.Curtain1New.getType() == deviceTypeToken
                ) {
                    FragmentUtils.addFragment(
                        fragmentManager,
                        CurtainOneLayerCreateFragment.newInstance(
                            deviceEntity,
                            command,
                            true
                        ),
                        R.id.content,
                        true
                    )
                    return
                }
                // Philips bulbs and the RGB controller share the lamp editor.
                if (ThingType.LightPhilipsZigbee.getType() == deviceTypeToken
                    || ThingType.LightPhilips.getType() == deviceTypeToken ||
                    ThingType.VinsmartRgbController.getType() == deviceTypeToken
                ) {
                    FragmentUtils.addFragment(
                        fragmentManager, LampCreateFragment.newInstance(
                            deviceEntity,
                            command,
                            true
                        ),
                        R.id.content,
                        true
                    )
                    return
                }
                // The dimmer editor starts from an "OFF" command.
                if (ThingType.VinSmartDimmer.getType() == deviceTypeToken) {
                    command = Command()
                    command.setCommandValues(CommandValues("", "OFF", ""))
                    FragmentUtils.addFragment(
                        fragmentManager, DimmerCreateFragment.newInstance(
                            deviceEntity,
                            command, true
                        ),
                        R.id.content,
                        true
                    )
                }

                // Google Home opens its own editor, also starting from "OFF".
                if (ThingType.GoogleHome.getType() == deviceTypeToken) {
                    command = Command()
                    command.setCommandValues(CommandValues("", "OFF", ""))
                    FragmentUtils.addFragment(
                        fragmentManager, GoogleHomeCreateFragment.newInstance(
                            deviceEntity,
                            command, true
                        ),
                        R.id.content,
                        true
                    )
                    return
                }
                if (ThingType.IrDevice.getType() == deviceTypeToken) {
                    var irCreateFragment: Fragment? = null
                    // The IR editor is chosen by ir_type: "TV" opens the television editor and
                    // "AC" opens the air conditioner editor.
                    when (deviceEntity?.configurationGatewayClass?.ir_type) {
                        "TV" -> irCreateFragment = IrTvCreateFragment.newInstance(
                            deviceEntity,
                            command, true
                        )

                        "AC" -> irCreateFragment = IrAirCreateFragment.newInstance(
                            deviceEntity,
                            command, true
                        )

                        else -> {}
                    }

                    // Any other ir_type leaves irCreateFragment null, and the tap opens nothing.
                    if (irCreateFragment != null) {
                        FragmentUtils.addFragment(
                            fragmentManager, irCreateFragment,
                            R.id.content, true
                        )
                    }
                }
            }
        })
        // The adapter is attached only after its click listener and type lists are set.
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.adapter = mAdapter
    }

    private fun handleDisplayDevices(deviceEntities: List<DeviceEntity>) {
        // All filtering runs off the main thread, and handleResponse at the end is called on the
        // main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // The work runs inside a launch on the IO dispatcher but switches to the Default
            // dispatcher. Only the final step hops to Main.
            withContext(Dispatchers.Default) {
                LogUtils.d("handleDisplayDevices START")

                // 1. Lọc mảng đầu vào ban đầu
                // - Loại bỏ các thiết bị có trong danh sách ngoại lệ
                // - Loại bỏ các thiết bị riêng lẻ có isToggle = true
                // - Loại bỏ các IrDevice có ir_type cụ thể
                // - Loại bỏ các thiết bị Sensor
                val initialFilteredMap = deviceEntities.filter { deviceEntity ->
                    val excludedDeviceTypes = listOf(
                        BleType.Ir.type,
                        ThingType.IrController2.type,
                        ThingType.Persistence.type,
                        ThingType.MqttBroker.type,
                        ThingType.Coordinator.type,
                        ThingType.Camera.type,
                        ThingType.VsmCamera.type,
                        ThingType.WeatherForecast.type,
                        ThingType.LumiMotionSensor.type,
                        ThingType.VinWaterLeak.type,
                        ThingType.XiaomiWaterLeak.type,
                        ThingType.MotionSensor.type,
                        ThingType.SmokeSensor.type,
                        ThingType.XiaomiSmoke.type,
                        ThingType.VinsmartSwitch1.type,
                        ThingType.VinsmartSwitch2.type,
                        ThingType.VinsmartSwitch2OneWire.type,
                        ThingType.VinsmartSwitch1OneWire.type,
                        ThingType.VinsmartSwitch3.type,
                        ThingType.VinsmartSwitch4.type,
                        ThingType.AreaStatus.type,
                        ThingType.VinsmartScene4.type,
                        ThingType.VinsmartScene4Old.type,
                        ThingType.VinsmartScene3.type,
                        ThingType.VinsmartScene1.type,
                        ThingType.VinsmartScene2.type,
                        ThingType.CurtainSwitch2.type,
                        ThingType.CurtainSwitch1New.type,
                        ThingType.CurtainSwitch2New.type,
                        ThingType.CoordinatorEmber.type,
                        ThingType.SensorEnvironment.type,
                        ThingType.SmartPlug.type,
                        ThingType.XiaomiPlug.type,
                        ThingType.VsmartPlug.type,
                        ThingType.AirPurifier.type,
                        ThingType.AirPurifier_BA400.type,
                        ThingType.AirPurifier_PO600.type,
                        ThingType.AirPurifier_PO800.type
                    )
                    // Types are compared exactly against the list, but the Sensor check is a
                    // substring match, so any type containing that text is dropped. A null
                    // deviceTypeToken passes the Sensor check.
                    !excludedDeviceTypes.contains(deviceEntity.deviceTypeToken) &&
                            deviceEntity.configurationGatewayClass?.isToggle != true &&
                            !(deviceEntity.deviceTypeToken == ThingType.IrDevice.type &&
                                    (deviceEntity.configurationGatewayClass?.ir_type == "TV" ||
                                            deviceEntity.configurationGatewayClass?.ir_type == "FAN" ||
                                            deviceEntity.configurationGatewayClass?.ir_type == "LIGHT")) &&
                            deviceEntity.deviceTypeToken?.contains(ThingType.Sensor.type) != true
                }

                // 2. Lọc ra các thiết bị có deviceTypeToken nằm trong danh sách chứa cha
                val masterDevices = deviceEntities.filter { deviceEntity ->
                    val masterDeviceTypes = listOf(
                        ThingType.VinsmartSwitch1.type,
                        ThingType.VinsmartSwitch2.type,
                        ThingType.VinsmartSwitch2OneWire.type,
                        ThingType.VinsmartSwitch1OneWire.type,
                        ThingType.VinsmartSwitch3.type,
                        ThingType.VinsmartSwitch4.type,
                        ThingType.IrController2.type,
                        ThingType.SmartPlug.type,
                        ThingType.VsmartPlug.type
                    )
                    // Masters are taken from the full input, not from the step-1 result, because
                    // every master type here is also in the excluded list. Masters never appear in
                    // the grid; they serve only as lookups for isHasMasterDevice and for the IR
                    // controller search below.
                    masterDeviceTypes.contains(deviceEntity.deviceTypeToken)
                }.toMutableList()

                // 3. Chỉ giữ lại các thiết bị có thiết bị cha trong mảng thiết bị cha
                val noMasterDevice = initialFilteredMap.filter {
                    // A device that isHasMasterDevice rejects is gone for every later step and for
                    // every room.
                    DeviceUtils.isHasMasterDevice(it, masterDevices)
                }.toMutableList()
                // This is a separate copy, so removals from mDeviceEntities below never disturb
                // the loop over noMasterDevice.
                // A local list; the field is replaced on the main thread once filtering is done.
                var mDeviceEntities = noMasterDevice.toMutableList()

                // 4. Xóa thiết bị nếu gắn với rule
                val gson = Gson()
                // Each rule is turned into the device tokens it already drives. The result is null
                // when mRules is null. At this point, mDeviceEntities holds the same devices as
                // noMasterDevice.
                val rulesDeviceTokens = mRules?.flatMap {
                    // For an IR command rule, the device is found through the deviceThingUid in
                    // the rule's JSON command, not through an item name.
                    if (it.configuration?.itemName?.endsWith("_ircommand") == true) {
                        // The command is parsed into a plain map, and only its deviceThingUid key
                        // is looked at.
                        val command = gson.fromJson(it.configuration?.command, HashMap::class.java)
                        if (command.containsKey("deviceThingUid")) {
                            // Tìm thiết bị có configurationGatewayClass.uid == command[deviceThingUid]
                            val deviceUid = command["deviceThingUid"]
                            mDeviceEntities!!.filter { device ->
                                device.configurationGatewayClass?.uid == deviceUid
                            }.mapNotNull { device -> device.deviceToken }
                        } else emptyList<String>()
                    } else {
                        // For any other rule, a device is bound when its gateway item_name equals
                        // the rule's itemName. For example, a rule on item "lamp_1" yields the
                        // deviceToken of the device whose item_name is "lamp_1".
                        mDeviceEntities!!.filter { device ->
                            device.configurationGatewayClass != null &&
                                    device.configurationGatewayClass.item_name == it.configuration?.itemName
                        }.mapNotNull { device -> device.deviceToken }
                    }
                }

                // Xóa thiết bị khớp tokens
                if (!rulesDeviceTokens.isNullOrEmpty() && noMasterDevice.isNotEmpty()) {
                    // The loop walks noMasterDevice and removes from the separate copy. Removing a
                    // device that is already gone finds no equal element and changes nothing.
                    for (deviceEntity in noMasterDevice) {
                        // A device is serialised once, and each token is then searched in the
                        // whole JSON, not only in the deviceToken field. For example, token "abc"
                        // removes any device whose JSON contains "abc" anywhere.
                        val toJson = gson.toJson(deviceEntity)
                        for (token in rulesDeviceTokens) {
                            // An empty token would be found in every JSON string, so without the
                            // empty check it would remove all devices.
                            if (!TextUtils.isEmpty("$token") && toJson.contains("$token")) {
                                mDeviceEntities!!.remove(deviceEntity)
                                // continue moves to the next token and skips the IR controller
                                // check for the token that already matched.
                                continue
                            }
                            // IrDevice: kiểm tra itemChannelLinkJson của bộ điều khiển IR cha
                            if (deviceEntity.deviceTypeToken.orEmpty() == ThingType.IrDevice.type) {
                                // An IR device is also removed when its parent controller, looked
                                // up by bridge_id among masterDevices, has the token in its
                                // itemChannelLinkJson.
                                deviceEntity.configurationGatewayClass?.bridge_id?.let { bridgeId ->
                                    AirService.getInstance().getIrController(bridgeId, masterDevices)?.let { master ->
                                        if (master.itemChannelLinkJson.contains("$token")) {
                                            mDeviceEntities!!.remove(deviceEntity)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // After the rule pass, IR devices survive only when ir_type equals
                // LearnType.AirConditioner.type; all other types pass unchanged.
                mDeviceEntities = mDeviceEntities.filter {
                    // Lọc các thiết bị là IrDevice nhưng ir_type k phải là "AirConditioner"
                    if (it.deviceTypeToken == ThingType.IrDevice.type) {
                        LearnType.AirConditioner.type == it.configurationGatewayClass?.ir_type
                    } else true
                }.toMutableList()

                // - Xóa thiết bị nếu nằm trong mItemNames hoặc part deviceToken nằm trong chuỗi mItemNames
                // Tạo bản sao (copy) để an toàn khi remove
                if (!mDeviceEntities.isNullOrEmpty() && !mItemNames.isNullOrEmpty()) {
                    // The loop iterates over a copy because it removes from mDeviceEntities.
                    val iterator = mDeviceEntities!!.toMutableList() // Tạo list copy để tránh iterate ConcurrentModification
                    // The gateway password is the prefix that gets stripped from device tokens.
                    // For example, with prefix "G", deviceToken "G_dev7" becomes "dev7", so item
                    // name "x_dev7_y" matches. A null deviceToken becomes the text "null" here.
                    val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)

                    iterator.forEach {
                        // Tìm item name đầu tiên thỏa mãn điều kiện
                        val deviceConfigExists = mItemNames!!.firstOrNull { itemName ->
                            itemName == it.configurationGatewayClass?.item_name ||
                                    itemName.contains(it.deviceToken?.removePrefix("${gatewayPw}_").toString())
                        }
                        // Nếu có itemName nào hợp lệ, xóa thiết bị ra khỏi mảng gốc
                        if (!TextUtils.isEmpty(deviceConfigExists)) {
                            // Removal goes by equality, and only the first equal element in the
                            // list is removed.
                            mDeviceEntities!!.remove(it)
                        }
                    }
                }
                LogUtils.d("handleDisplayDevices END")
                // The field is written and read on the main thread, so handleResponse never sees a
                // half-filtered list.
                withContext(Dispatchers.Main) {
                    this@ActionDeviceFragment.mDeviceEntities = mDeviceEntities
                    // The new list is redrawn for whatever room or search text is current.
                    handleResponse()
                }
            }
        }
    }

    private fun setupSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            .addTextChangedListener(object : TextWatcher {
                // handleResponse reads the search text straight from the view, so every change,
                // clearing included, refilters the list.
                private fun doSearch(query: String) {
                    handleResponse()
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    doSearch(s.toString())
                }

                override fun afterTextChanged(s: Editable) {}
            })

        // Gaining focus enables search mode; losing focus does not turn it off. Only cancel, back
        // or the disable call does.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    enableSearchMode()
                }
            }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            .setOnClickListener { disableSearchMode() }
    }

    private fun getListDevice() {
        // A call during a load, or after destruction, starts no request and leaves
        // mIsLoadingDevice false.
        if (isDestroyed || mIsLoadingDevice) {
            mIsLoadingDevice = false
            return
        }
        // The refresh spinner is turned off in success, error and failure, but not on token
        // refresh, where the retried call takes over.
        getSwipeLayout()?.isRefreshing = true

        mIsLoadingDevice = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)

        val call = ApiUtils.getDeviceService().getListAssignments(accessToken, homeToken, 0, 500)
        LogUtils.d("URL deviceApi: " + call.request().url())
        // The API name passed here comes back in every callback and is checked in
        // refreshTokenCompleted.
        ApiCallListener.callApi(
            activity, call,
            API_NAME_GET_LIST_DEVICE,
            object : ApiResponseListener<DeviceEntityResponse> {
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_DEVICE == strApiName) {
                        // The flag is cleared before retrying, because otherwise the guard at the
                        // top of getListDevice would stop the retry.
                        mIsLoadingDevice = false
                        getListDevice()
                    }
                }

                override fun success(strApiName: String, response: DeviceEntityResponse) {
                    getSwipeLayout()?.isRefreshing = false
                    mIsLoadingDevice = false
                    val deviceEntities = response.data?.assignmentList as MutableList<DeviceEntity>?
                    if (deviceEntities.isNullOrEmpty()) {
                        // An empty or missing list returns early and leaves the previous
                        // mDeviceEntities on screen.
                        return
                    }

                    var updateDevices: MutableList<DeviceEntity>? = deviceEntities

                    if (mDeviceTypes!=null && mDeviceTypes!!.isNotEmpty()) {
                        // When icon types are known, the devices are remapped with the current
                        // rooms and types before filtering.
                        updateDevices = getUpdateAreaAndDeviceType(
                            deviceEntities,
                            listAreaRooms,
                            mDeviceTypes!!
                        ).toMutableList()
                    }


                    // The filtering is handed off the main thread; the grid updates later, from
                    // handleDisplayDevices.
                    handleDisplayDevices(updateDevices!!)
                }

                // Error and failure both clear the loading flag, so the next refresh can start a
                // new request.
                override fun error(strApiName: String, error: String) {
                    getSwipeLayout()?.isRefreshing = false
                    mIsLoadingDevice = false
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    getSwipeLayout()?.isRefreshing = false
                    mIsLoadingDevice = false
                    showError(error)
                }
            })

    }

    /**
     * launch is called without a receiver, so the coroutine runs in the scope that the fragment
     * provides. Search text takes priority over the room: while search mode is on and the text is
     * not empty, every device is searched, whatever room is selected.
     */
    internal fun handleResponse() = launch {
        var deviceEntities = mutableListOf<DeviceEntity>()
        val keySearch = requireView().findViewById<SearchEditText>(R.id.searchView)?.text.toString()
        if (searchModeEnable && keySearch.isNotEmpty()) {
            deviceEntities =
                getListSearchDevice(mDeviceEntities, keySearch) as MutableList<DeviceEntity>
            showBackgroundListDeviceBySituation(deviceEntities.isEmpty())
        } else if (mPositionRoom == 0) {
            deviceEntities = mDeviceEntities
            showBackgroundListDeviceBySituation(deviceEntities.isEmpty())
        } else {
            // With no rooms loaded yet, a non-zero position cannot be resolved, so the devices are
            // fetched again and the grid is left unchanged.
            if (mAreaRooms.isEmpty()) {
                getListDevice()
                return@launch
            }
            // Rooms are shifted by one against the strip. For example, with rooms [A, B], position
            // 2 selects B, and only devices whose areaToken equals B's token are listed.
            val areaEntity = mAreaRooms[mPositionRoom - 1]
            if (mDeviceEntities.isNullOrEmpty()) {
                showBackgroundListDeviceBySituation(true)
                mAdapter?.addList(emptyList())
                return@launch
            }
            for (i in mDeviceEntities.indices) {
                val deviceEntity = mDeviceEntities[i]
                if (areaEntity.token == deviceEntity.areaToken) {
                    deviceEntities.add(deviceEntity)
                }
            }
            showBackgroundListDeviceBySituation(deviceEntities.isEmpty())
        }

        // action is true when at least one rule was passed.
        val action = !mRules.isNullOrEmpty()

        // This check applies only when both item names and rules were passed.
        // filterDevicesNotRules decides whether anything is left; when nothing is, the grid is
        // cleared and the no-item image and text are shown.
        if (mItemNames != null && mItemNames!!.isNotEmpty() && action) {
            val filterDevices = filterDevicesNotRules(deviceEntities, mRules!!, action)
            if (filterDevices != null && filterDevices.isNotEmpty()) {
                                mAdapter?.addList(deviceEntities)
            } else {
                mAdapter?.addList(emptyList())
                requireView().findViewById<ImageView>(R.id.img_no_item)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txt_no_device)?.visibility =
                    View.VISIBLE
            }
        } else {
                        mAdapter?.addList(deviceEntities)
        }
    }

    /**
     * In search mode, layout_no_data is visible even when results exist, and the room strip is
     * hidden. With an empty query it shows the search image; with a query that found nothing it
     * shows the no-data-found image. Outside search mode, only the no-item image and text follow
     * isShowBackground.
     */
    internal fun showBackgroundListDeviceBySituation(isShowBackground: Boolean) {
        LogUtils.e("showBackgroundListDeviceBySituation --> $isShowBackground")
        requireView().findViewById<ConstraintLayout>(R.id.layout_no_data)?.visibility =
            if (isShowBackground || searchModeEnable) View.VISIBLE else View.GONE
        if (searchModeEnable) {
            requireView().findViewById<View>(R.id.layout_room)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_search_result)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_no_item)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_no_device)?.visibility = View.GONE

            requireView().findViewById<TextView>(R.id.device_room)?.visibility = View.GONE
            val edtSearch = requireView().findViewById<SearchEditText>(R.id.searchView)
            if (edtSearch?.text.toString().isEmpty()) {
                requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility =
                    View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility =
                    if (isShowBackground) View.VISIBLE else View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.device_room)?.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.layout_room)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_search_result)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_no_item)?.visibility =
                if (isShowBackground) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.txt_no_device)?.visibility =
                if (isShowBackground) View.VISIBLE else View.GONE
        }
    }

    override fun onRefresh() {
        // The same debounce and lastClickTime that device taps use.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        getListDevice()
    }

    /**
     * A room tap only refilters the list already loaded; it starts a request only when no rooms
     * are loaded.
     */
    override fun onRoomSelected(position: Int) {
        mPositionRoom = position
        mChooseRoomAdapter.setPosSelected(position)
        handleResponse()
    }

    /**
     * The back arrow is tinted black. A back tap exits search mode first and leaves the screen
     * only when search mode is off.
     */
    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setColorFilter(
                resources.getColor(R.color.black),
                PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setOnClickListener { if (searchModeEnable) disableSearchMode() else backFragment(1) }
        requireView().findViewById<TextView>(R.id.title_bar).text =
            getString(R.string.action_control_device)
    }

    private fun enableSearchMode() {
        // The flag is set before redrawing so that handleResponse picks the search layout.
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleResponse()
    }

    private fun disableSearchMode() {
        // The isAdded check guards against requireActivity and requireView throwing when a late
        // click arrives after detach.
        if(!isAdded) return
        // The flag is cleared before setText(""), so the redraw fired by the TextWatcher already
        // uses the room layout.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
        handleResponse()
    }

    override fun getDarkMode(): Boolean = false

    // Names match ignoring case and accents.
    private fun getListSearchDevice(devices: List<DeviceEntity>, keySearch: String): List<DeviceEntity> {
        // Both sides are lowercased with the default locale and then unaccented. For example, key
        // "Lamp" becomes "lamp", which is found in "Desk LAMP" after the same treatment.
        val key = StringUtils.unaccent(keySearch.lowercase(Locale.getDefault()))
        return devices.filter {
            StringUtils.unaccent(it.deviceName?.lowercase(Locale.getDefault())).contains(key)
        }.toMutableList()
    }

    // The devices whose item is not driven by one of the rules' actions.
    private fun filterDevicesNotRules(
        devices: List<DeviceEntity>, rules: List<Action>, action: Boolean
    ): List<DeviceEntity> {
        // When action is false, the input list is returned as it is.
        if (!action) return devices
        val itemNames = rules.mapNotNull { it.configuration?.itemName }
        // For example, rules on items A and B against devices with item_name A, C and null leave
        // the devices C and null.
        return devices.filter { !itemNames.contains(it.configurationGatewayClass?.item_name) }
    }

    companion object {
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"

        /**
         * Empty or null lists are left out of the Bundle, so onCreate leaves mRules or mItemNames
         * null. The Bundle itself is set in every case.
         */
        fun newInstance(
            rules: ArrayList<BaseRule>?,
            itemNames: ArrayList<String>? = null
        ): ActionDeviceFragment {
            val fragment = ActionDeviceFragment()
            val args = Bundle()
            if (rules != null && rules.isNotEmpty()) {
                // The rules are stored as an ArrayList<BaseRule> and read back in onCreate as
                // ArrayList<Action>.
                args.putSerializable("list_rule", rules)
            }

            if (itemNames != null && itemNames.isNotEmpty()) {
                args.putStringArrayList("list_device_token", itemNames)
            }

            fragment.arguments = args
            return fragment
        }
    }
}

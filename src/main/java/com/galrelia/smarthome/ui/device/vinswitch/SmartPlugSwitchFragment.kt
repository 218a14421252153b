/*
 * Shows the detail screen of one smart plug: a two-column grid of the devices linked to its
 * channel, a power reading, and live state from MQTT. onCreate reads the tokens, and onViewCreated
 * then sets up the adapter and lookup lists, reads the "device_data" argument, observes the view
 * model's device list and subscribes to the state topic. Each list from the view model goes
 * through getStringData, which uses getItemOfSwitch to build the grid and to fill mListChannel;
 * the add and edit callbacks check their positions against mListChannel. Incoming MQTT messages go
 * through processSyncState to SmartPlugSyncStateTask. Power and state updates run in coroutines,
 * some on Dispatchers.IO, and they share mDeviceEntities, mPower and isDisconnect.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.DeviceCommandService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.StateDeviceService
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.device.sp.SmartPlugViewModel
import com.galrelia.smarthome.service.vm.ota.OtaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.control.zigbee.AddVirtualSmartPlugFragment
import com.galrelia.smarthome.ui.device.control.zigbee.AddVirtualSwitchFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SmartPlugSwitchFragment : DeviceBaseFragment(), SwitchAdapter.ItemClickListener,
    View.OnClickListener {
    /**
     * Both tokens are filled in onCreate; because they are lateinit, reading them before onCreate
     * throws.
     */
    internal lateinit var mAccessToken: String
    internal lateinit var mHomeToken: String
    /**
     * Set from the "device_data" argument in onViewCreated, and stays null when the fragment has
     * no arguments.
     */
    internal var mDevice: DeviceEntity? = null
    private var mOtaViewModel: OtaViewModel? = null
    /**
     * -1.0f means no reading yet: updatePower shows "0.0W" in that case instead of the raw value.
     */
    internal var mPower = -1.0f
    /**
     * Lazy, so the first use needs an attached activity, or requireActivity throws.
     */
    private val mDeviceCommandService: DeviceCommandService by lazy {
        DeviceCommandService(requireActivity(), null)
    }
    /**
     * Stays -1 until onAddDevice or onEditDevice accepts a position.
     */
    private var mCurrentPosDevice = -1
    val mAdapter: SwitchAdapter by lazy { SwitchAdapter(requireContext()) }
    private var mAreaRooms: List<AreaEntity> = arrayListOf()
    private var mDeviceTypes: List<IconDeviceType> = arrayListOf()

    @Volatile
    internal var mDeviceEntities: List<DeviceEntity> = arrayListOf()
    val mSmartPlugVm: SmartPlugViewModel by lazy {
        ViewModelProvider(this).get(SmartPlugViewModel::class.java)
    }

    /**
     * getStringData copies mDevice's disconnected flag here; updatePower then shows "--W" instead
     * of a number.
     */
    internal var isDisconnect = false

    internal var countFailMqttSW = 0

    /**
     * Filled by getItemOfSwitch with the device's gateway "uid"; add and edit positions are
     * checked against its size.
     */
    private var mListChannel: MutableList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
        initParamForMQTT()
        this.mAccessToken = AppTokenManager.getInstance().getAccessToken(requireContext())
        this.mHomeToken = AppTokenManager.getInstance().getHomeToken(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_switch_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        // Pull-to-refresh is turned off; the list updates only through the view model and MQTT.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isEnabled = false

        setupActionDevice()

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        mOtaViewModel = ViewModelProvider(this).get(OtaViewModel::class.java)
        // mAreaRooms stays empty until this LiveData emits, so a device list that arrives first is
        // matched against no rooms.
        ViewModelProvider(this).get(AreaViewModel::class.java).getAreaRoom(homeToken)
            .observe(viewLifecycleOwner) { result ->
                mAreaRooms = result
            }

        val infraredList = IrDeviceTypeService.getInfraredDeviceTypeList()
        // Empty type lists are not passed to the adapter, which keeps whatever it held before.
        if (infraredList.isNotEmpty()) { mAdapter.addListDeviceType(infraredList) }

        val iconList = IconDeviceTypeService.getIconDeviceTypeList()
        if (iconList.isNotEmpty()) {
            mDeviceTypes = iconList
            mAdapter.addIconDeviceTypes(mDeviceTypes)
        }
        setMQTTConnectionFail(SmartPlugConnectFailListener(this))

        if (arguments != null) {
            // The cast throws if the bundle lacks "device_data", since a null value cannot be cast
            // to the non-null DeviceEntity.
            mDevice = requireArguments().getSerializable("device_data") as DeviceEntity
            // initData attaches the adapter before the observer below can deliver a list into it.
            initData(view, mDevice)
            showPowerLayout()
            mSmartPlugVm.let { vm ->
                vm.mListDeviceEvent.observe(viewLifecycleOwner, SmartPlugListObserver(vm,this))
                vm.getListDevice(requireContext())
            }
            // Subscribing comes last, after mDevice is set, because setupTopic reads the gateway
            // config from it.
            setupTopic()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        callRefreshVersion()
    }

    override fun onClick(v: View?) {
        // Debounce: a click within TIME_CLICK of the last accepted one is dropped, and only
        // accepted clicks move lastClickTime.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
        }
    }

    /**
     * The topics are first registered with the response service so that their messages can be
     * matched, and then the connection or subscription is started.
     */
    private fun setTopic(vararg topic: String) {
        mMqttResponseService?.setupListSubscribedTopic(topic.toMutableList())
        startMQTT(*topic)
    }

    /**
     * The choice of path: with no saved openHAB IP, or with openHAB not connected, it falls back
     * to startMQTTSw. Otherwise it opens a connection to that IP if MQTT is down, or just
     * subscribes if MQTT is already up.
     */
    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) {
            val ipOpenHab = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            val isOpenHab = OpenhabConnectService.getInstance().isConnectOpen()
            if (TextUtils.isEmpty(ipOpenHab) || !isOpenHab) {
                startMQTTSw(*topics)
            } else if (!isMqttConnected) {
                startConnectMQTT(ipOpenHab, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        }
    }

    /**
     * Turns the view model's device list into grid rows. It finds the linked devices, merges in
     * areas and types, applies the cached last state when the gateway is online, and then forces
     * every row to the plug's own disconnected flag.
     */
    fun getStringData(sensorItem: DeviceEntity?, listDeviceEntityDb: List<DeviceEntity>) {
        // When getItemOfSwitch returns null, the method returns before assigning, so the previous
        // list stays on screen.
        mDeviceEntities = getItemOfSwitch(sensorItem, listDeviceEntityDb) ?: return
        if (mDeviceEntities.isEmpty()) return

        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
        if (isDestroyed) return

        val listUpdateAreaAndDeviceType = getUpdateAreaAndDeviceType(
            mDeviceEntities, mAreaRooms, mDeviceTypes
        )
        mGatewayStatus = MqttStatusService.getStatus()
        if (mGatewayStatus) {
            // The cached state replaces the rows only when the cache returns a non-null list.
            val listDevice = StateDeviceService.getInstance()
                .getListLastState(listUpdateAreaAndDeviceType)
            LogUtils.d("State map: " + mGson.toJson(listDevice))
            if (listDevice != null) {
                mDeviceEntities = listDevice
            }
        } else {
            for (item in mDeviceEntities) {
                item.isDisconnected = true
            }
        }

        isDisconnect = mDevice?.isDisconnected ?: false
        // This overrides the gateway-based marking above. For example, with the gateway online but
        // mDevice.isDisconnected true, every row still ends up disconnected.
        for (item in mDeviceEntities) {
            item.isDisconnected = isDisconnect
        }

        // The schedule button is shown only for a connected plug on a non-demo account whose user
        // is owner or admin.
        if (mDevice == null || !mDevice!!.isDisconnected) {
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)
                ?.visibility = if (!isDemoAccount && isOwnerOrAdmin) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)
                ?.visibility = View.GONE
        }

        mAdapter.addDevices(mDeviceEntities.toMutableList())
        val animation = AnimationUtils.loadLayoutAnimation(context, R.anim.list_layout_anim)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutAnimation = animation
    }

    override fun getDevice(): DeviceEntity? = mDevice

    /**
     * Without a gateway password, the topic is the "state_topic" value from the device's gateway
     * config; otherwise the shared persistence topic is used.
     */
    private fun setupTopic() {
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        if (gatewayPw.isNullOrEmpty()) {
            val topic = AppUtils.getValueFromKey(mDevice?.configurationGatewayHashMap,
                "state_topic")
            setTopic(topic)
        } else {
            setTopic(PersistenceService.getPersistenceTopic())
        }
    }

    private fun setupEditDevice() {
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.visibility = View.VISIBLE
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_save), this)
    }

    override fun getDarkMode(): Boolean = isNightMode

    private fun initData(view: View, sensorItem: DeviceEntity?) {
        // The !! throws if no device is passed; onViewCreated only calls this after reading the
        // argument.
        val name = sensorItem!!.deviceName
        setTitle(view, name)

        val layoutManager = GridLayoutManager(context, NUM_OF_DEVICE, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = layoutManager
        mAdapter.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter = mAdapter

        val path = sensorItem.deviceType?.imageUrl ?: ""
        requireView().findViewById<SimpleDraweeView>(R.id.device_icon)?.setImageURI(path)
    }

    /**
     * Returns the devices shown in the grid, or null when there is nothing to show. Only SmartPlug
     * and VsmartPlug with a linked item ("plug1_state" or "switch") go past the type check; any
     * other type returns null. mListChannel is then rebuilt with the single gateway "uid", so a
     * non-null result always holds one entry.
     */
    private fun getItemOfSwitch(sensorItem: DeviceEntity?, listDeviceEntityDb: List<DeviceEntity>)
    : List<DeviceEntity>? {
        sensorItem ?: return null

        val deviceType = sensorItem.deviceTypeToken ?: ""
        var item = ""
        if (deviceType == ThingType.SmartPlug.getType()) {
            item = AppUtils.getItemValueList(sensorItem.itemChannelLinkHashMap, "plug1_state")
                ?.getOrNull(0) ?: ""
        } else if (deviceType == ThingType.VsmartPlug.getType()) {
            item = AppUtils.getItemValueList(sensorItem.itemChannelLinkHashMap, "switch")
                ?.getOrNull(0) ?: ""
        }

        // Returning here leaves mListChannel as it was from an earlier call.
        if (item.isEmpty()) return null
        mListChannel = arrayListOf()
        mListChannel?.add(
            AppUtils.getValueFromKey(sensorItem.configurationGatewayHashMap, "uid")
        )

        val listDevicePlugs: MutableList<DeviceEntity> = arrayListOf()
        mListChannel?.let { listChannel ->
            for (str in listChannel.indices) {
                val uidParent = listChannel[str]
                val listDeviceChild: MutableList<DeviceEntity> = arrayListOf()
                // Example: with uid "A" and two database devices whose "parent_uid" is "A", both
                // match and the later one in list order is used.
                for (sw in listDeviceEntityDb) {
                    if (!sw.configurationGatewayHashMap.isNullOrEmpty() &&
                        uidParent == AppUtils.getValueFromKey(
                        sw.configurationGatewayHashMap, "parent_uid")) {
                        listDeviceChild.add(sw)
                    }
                }

                // Use the last matching child, or a placeholder entity when the channel has none
                if (listDeviceChild.size <= 0) {
                    val deviceEntity = DeviceEntity()
                    listDevicePlugs.add(deviceEntity)
                } else {
                    val deviceEn: DeviceEntity = listDeviceChild[listDeviceChild.size - 1]
                    listDevicePlugs.add(deviceEn)
                }
            }
        }

        // Because mListChannel always holds one entry, this list is never empty at this point; the
        // null branch is only a guard.
        return if (listDevicePlugs.isNotEmpty()) {
            listDevicePlugs
        } else {
            null
        }
    }

    override fun onAddDevice(position: Int) {
        // A position is accepted only when it is below the channel count. With one channel, only
        // position 0 passes, and anything else shows the cannot-add alert.
        if (mListChannel != null && (mListChannel?.size ?: 0) >= 1 && (mListChannel?.size ?: 0) - 1 >= position) {
            mCurrentPosDevice = position
            // The parent UID comes from configurationGatewayClass and not from mListChannel, so
            // both values must be non-empty to go on.
            val parentUID = mDevice?.configurationGatewayClass?.uid ?: ""
            val itemChannel = mListChannel?.get(position) ?: ""

            if (parentUID.isNotEmpty() && itemChannel.isNotEmpty()) {
                handleShouldGoToAdd(parentUID, itemChannel)
            } else {
                AppUtils.showAlertMsg(context, getString(R.string.notification),
                    getString(R.string.system_error))
            }
        } else {
            AppUtils.showAlertMsg(context, getString(R.string.notification),
                getString(R.string.cannot_add_device))
        }
    }

    /**
     * Without a gateway password, it opens the add screen right away. Otherwise it first checks
     * that openHAB is reachable, and on failure it warns and starts a new IP lookup. The dialog is
     * dismissed on each path.
     */
    private fun handleShouldGoToAdd(parentUID: String, itemChannel: String) {
        showProcessDialog()
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        if (gatewayPw.isNullOrEmpty()) {
            dismissProcessDialog()
            FragmentUtils.addFragment(requireFragmentManager(), AddVirtualSwitchFragment
                .newInstance(parentUID, getItemName(mDevice), mDevice?.deviceToken ?: ""),
                R.id.content, true)
        } else {
            checkOpenHabAvailable(object : IOpenhabConnection {
                override fun onConnectSuccess() {
                    dismissProcessDialog()
                    FragmentUtils.addFragment(requireFragmentManager(),
                        AddVirtualSwitchFragment
                        .newInstance(parentUID, getItemName(mDevice), mDevice?.deviceToken ?: ""),
                        R.id.content, true)
                }

                override fun onConnectFailed() {
                    dismissProcessDialog()
                    handleGoScreenNotOpenHab()
                }
            })
        }
    }

    /**
     * The argument only gates on null; the item name itself is read from mDevice's link map with
     * the same keys as getItemOfSwitch, and it is empty for other types.
     */
    private fun getItemName(sensorItem: DeviceEntity?): String {
        sensorItem ?: return ""
        val deviceType = mDevice?.deviceTypeToken ?: ""
        return if (deviceType == ThingType.SmartPlug.getType()) {
            AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "plug1_state")
                ?.getOrNull(0) ?: ""
        } else if (deviceType == ThingType.VsmartPlug.getType()) {
            AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")
                ?.getOrNull(0) ?: ""
        } else {
            ""
        }
    }

    private fun handleGoScreenNotOpenHab() {
        // Does nothing once the fragment has no activity, so no alert is shown on a detached
        // screen.
        activity?.let { ctx ->
            AppUtils.showAlertMsg(ctx, getString(R.string.notification),
                getString(R.string.wng_check_zigbee_connection))
            startThreadGetIp()
        }
    }

    /**
     * Uses the same position check as onAddDevice, but also needs an adapter item. Any exception
     * from the lookup or the navigation is logged and ignored.
     */
    override fun onEditDevice(position: Int) {
        try {
            val item = mAdapter.getItem(position) ?: return
            if (mListChannel != null && (mListChannel?.size ?: 0) >= 1 &&
                (mListChannel?.size ?: 0) - 1 >= position) {
                mCurrentPosDevice = position
                val parentUID = mDevice?.configurationGatewayClass?.uid ?: ""
                val itemChannel = mListChannel?.get(position) ?: ""

                if (parentUID.isNotEmpty() && itemChannel.isNotEmpty()) {
                    FragmentUtils.addFragment(requireFragmentManager(),
                        AddVirtualSmartPlugFragment
                        .newInstance(parentUID, itemChannel, item), R.id.content, true)
                } else {
                    AppUtils.showAlertMsg(context, getString(R.string.notification),
                        getString(R.string.system_error))
                }
            } else {
                AppUtils.showAlertMsg(context, getString(R.string.notification),
                    getString(R.string.device_cannot_edit))
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    override fun onTurnStateDevice(position: Int, state: Boolean) {
        // The command is sent for the tapped item, with the plug itself passed as the one-element
        // device list.
        mAdapter.getItem(position)?.let { item ->
            mDevice?.let { mDeviceCommandService?.sendCommand(item, state, arrayListOf(it)) }
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info == null) return
        processSyncState(info)
    }

    /**
     * launchWhenCreated suspends the task while the lifecycle is below CREATED and cancels it on
     * destroy.
     */
    private fun processSyncState(infoAll: MqttMsgInfo) = lifecycleScope.launchWhenCreated {
        SmartPlugSyncStateTask(this@SmartPlugSwitchFragment, infoAll).run()
    }

    suspend fun updateStateAllVirtual(infoState: MqttMsgInfo) {
        withContext(Dispatchers.IO){ SmartPlugStateAllTask(this@SmartPlugSwitchFragment, infoState).run() }
    }

    suspend fun updateVirtualDevice(receivedInfo: MqttMsgInfo) {
        withContext(Dispatchers.IO){ updateVirtualDeviceStatus(receivedInfo) }
    }

    /**
     * The 200 ms delay and the "update_item" payload let the adapter do a partial rebind of just
     * this row. Nothing is posted once the fragment is destroyed or detached.
     */
    fun updateSingleItemWithPl(position: Int) {
        if (isDestroyed || isDetached) return

        mHandler?.postDelayed({
            mAdapter.notifyItemChanged(position, "update_item")
        }, 200)
    }

    private fun showPowerLayout() {
        requireView().findViewById<LinearLayout>(R.id.ln_power)?.visibility = View.VISIBLE
    }

    /**
     * The version refresh is requested only for a SmartPlug type and only when there is no gateway
     * password.
     */
    private fun callRefreshVersion() {
        if (ThingType.SmartPlug.getType() == device?.deviceTypeToken) {
            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
            if (gatewayPw.isNullOrEmpty()) {
                mOtaViewModel?.doRequestCallRefreshVersionDevice(device ?: DeviceEntity())
            }
        }
    }

    /**
     * The view is written on Dispatchers.Main, since callers may be on IO. For example, mPower
     * 12.5 gives "12.5W", -1 gives "0.0W", and a disconnected plug gives "--W".
     */
    suspend fun updatePower(){
        withContext(Dispatchers.Main){
            if (!isDisconnect) {
                val power = if (mPower != -1f) {
                    mPower.toString()
                } else {
                    "0.0"
                }
                requireView().findViewById<TextView>(R.id.power)?.text = "${power}W"
            } else {
                requireView().findViewById<TextView>(R.id.power)?.text = "--W"
            }
        }
    }

    /**
     * A rename of another device reloads the server list, because that device may be a grid row; a
     * rename of this plug only changes the local name and the title.
     */
    override fun updateDevice(result: MsgUpdateDeviceName) {
        val dvToken = result.deviceToken
        val deviceToken = device?.deviceToken ?: ""
        if (deviceToken != dvToken) {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            mSmartPlugVm.getListDeviceServer(accessToken, homeToken)
        } else {
            val deviceName = result.name ?: ""
            device?.deviceName = deviceName
            try {
                view?.findViewById<TextView>(R.id.txt_title)?.apply {
                    text = deviceName
                }
            } catch (ex: Exception) {
                LogUtils.e(ex.message)
            }
        }
    }

    /**
     * With POSTING, this runs on the poster's thread. Only a successful add of a VirtualDevice
     * triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgAddDevice?) {
        if (result?.isAdded == true && ThingType.VirtualDevice.getType() == result.deviceType) {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            mSmartPlugVm.getListDeviceServer(accessToken, homeToken)
        }
    }

    companion object {
        private const val NUM_OF_DEVICE = 2
        /**
         * The device is passed as a Serializable under "device_data", the key that onViewCreated
         * reads.
         */
        fun newInstance(sensorItem: DeviceEntity): SmartPlugSwitchFragment {
            val fragmentCompatBurden = SmartPlugSwitchFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", sensorItem)
            fragmentCompatBurden.arguments = bundle
            return fragmentCompatBurden
        }
    }
}

/*
 * Shows one multi-channel switch as a two-column grid of child devices, one slot per switch
 * channel, and keeps each slot's on/off and connection state in step with MQTT messages. When the
 * view is created it reads the parent DeviceEntity from the arguments, builds the grid, observes
 * DeviceViewModel, requests the device list and subscribes to the persistence topic. Each list
 * that arrives goes through getStringData, which uses getItemOfSwitch to map the parent's switch
 * channels onto devices and hands the result to SwitchAdapter. MQTT callbacks then change status
 * and isDisconnected on the shared mDeviceEntities objects in place and ask the adapter to redraw,
 * while adapter callbacks open add or edit screens or send commands for one slot position.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.mukesh.R as MukeshR
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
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
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRemoveInfo
import com.galrelia.smarthome.service.mqtt.StateDeviceService
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.control.zigbee.AddVirtualSmartPlugFragment
import com.galrelia.smarthome.ui.device.control.zigbee.AddVirtualSwitchFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.quavidex.mqttservice.MQTTServiceCommand

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the adapter's ItemClickListener for add, edit and toggle actions and as the click
 * listener for the back button; MQTT callbacks such as onDeviceOtherDisplayValue come in as
 * overrides of DeviceBaseFragment.
 */
class SwitchDetailFragment : DeviceBaseFragment(),SwitchAdapter.ItemClickListener,View.OnClickListener{

    /**
     * Counts MQTT connection failures for this screen; it goes up on every failure but a retry is
     * scheduled only while it is below 3, so after the third failure no more retries are posted.
     */
    private var countFailMqttSW = 0

    /**
     * Lazy, so requireActivity is only called on first use in onTurnStateDevice, when the fragment
     * is attached.
     */
    private val mDeviceCommandService: DeviceCommandService by lazy {
        DeviceCommandService(requireActivity(), null)
    }

    /**
     * Set to the slot position picked in onAddDevice or onEditDevice; -1 until one is picked.
     */
    private var mCurrentPosDevice = -1

    /**
     * Lazy because resources can only be read once the fragment has a context.
     */
    private val textUpdating: String by lazy {
        resources.getString(R.string.device_is_updating_please_try_again)
    }
    private val textNotFoundData: String by lazy {
        resources.getString(R.string.cannot_get_data_from_server_pull_down_to_refresh_this_screen)
    }

    private val textDeviceIsOffline: String by lazy {
        getString(R.string.device_is_disconnected)
    }

    private val mAdapter :SwitchAdapter by lazy {
        SwitchAdapter(requireContext())
    }
    /**
     * First item name of each switch key, rebuilt by every getItemOfSwitch call; index i matches
     * slot i of the list that call returns, so add and edit look up the channel by adapter
     * position.
     */
    private var mListChannel: MutableList<String>? = null
    private var mAreaRooms : List<AreaEntity> = ArrayList()
    private var mDevice: DeviceEntity? = null
    private var mDeviceTypes : List<IconDeviceType> = ArrayList()
    /**
     * Volatile because the list reference is swapped on the main thread and read inside
     * Dispatchers.IO blocks; this only makes the new reference visible, and the DeviceEntity
     * objects in it are still changed without locking.
     */
    @Volatile
    private var mDeviceEntities : List<DeviceEntity> = ArrayList()
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    /**
     * All devices from the server or home list; getItemOfSwitch searches it by item_name. Set to
     * an empty list in onCreate, so a lookup before the first load gives only placeholder slots.
     */
    internal var mListDeviceServer : List<DeviceEntity>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dialog is prepared here with the zigbee check message and shown later by
        // handleShouldGoToAdd while the connection check runs.
        val message = getString(R.string.checking_zigbee_connection)
        initProgressDialog(message, false)
        initParamForMQTT()
        mListDeviceServer = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_switch_detail, container, false)
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val imgBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        if (imgBack != null) {
            imgBack.setOnClickListener(this)
        }
        val swipeContainer = requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)
        setupSwipeRefresh(swipeContainer)
        setupActionDevice()
        val token = AppTokenManager.getInstance().getHomeToken(context)
        val mAreaViewModel = ViewModelProvider(this)[AreaViewModel::class.java]
        // The latest area list is kept for getStringData, which uses whatever value mAreaRooms
        // holds at the moment it runs; a later arrival does not redraw the grid.
        mAreaViewModel.getAreaRoom(token).observe(viewLifecycleOwner, Observer {
            mAreaRooms = it
        })
        val infraredDeviceTypeList = IrDeviceTypeService.getInfraredDeviceTypeList()
        // An empty type list leaves the adapter's types as they were.
        if (infraredDeviceTypeList.isNotEmpty()) {
            mAdapter.addListDeviceType(infraredDeviceTypeList)
        }

        val iconDeviceTypeList = IconDeviceTypeService.getIconDeviceTypeList()
        if (iconDeviceTypeList.isNotEmpty()) {
            mDeviceTypes = iconDeviceTypeList
            mAdapter.addIconDeviceTypes(mDeviceTypes)
        }

        // On an MQTT failure the connection is dropped and the device service stopped, then a
        // reconnect through startMQTTSw is posted 1000 ms later. Example: failures with the
        // counter at 0, 1 and 2 each post a retry; with the counter at 3 no retry is posted. Demo
        // accounts skip all of this, and with no mHandler nothing is posted.
        setMQTTConnectionFail( BaseFragment.MQTTConnectionFailed {
            if (isDemoAccount) {
                return@MQTTConnectionFailed
            }
            MQTTServiceCommand.disconnect(context)
            stopDeviceMqttService()
            if (countFailMqttSW < 3) {
                mHandler?.postDelayed(Runnable {
                    startMQTTSw(PersistenceService.getPersistenceTopic())
                }, 1000)
            }
            countFailMqttSW++
        })

        // Without arguments nothing is loaded and the grid stays empty. initData attaches the
        // adapter first, initVm registers the list observers, then getListDevice starts the load
        // and setTopic starts MQTT for the persistence topic.
        val arg = arguments
        if (arg != null) {
            mDevice = arg.getSerializable("device_data") as DeviceEntity
            initData(view, mDevice!!)
            initVm()
            getListDevice()
            setTopic(PersistenceService.getPersistenceTopic())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }
    /**
     * The repo is set up before any observer is registered. isLoading drives the pull-to-refresh
     * spinner. mListDeviceEvent is only a signal: the list itself is read from mListDevice, and a
     * null value keeps the previous list. After a new list, getStringData rebuilds the slots and
     * doGetStateDevice asks for current states.
     */
    private fun initVm() {
        mDeviceViewModel.initRepo(activity)
        mDeviceViewModel.isLoading?.observe(viewLifecycleOwner) { isLoading: Boolean ->
            if (swipeLayout != null) {
                swipeLayout!!.isRefreshing = isLoading
            }
        }
        mDeviceViewModel.mListDeviceEvent.observe(viewLifecycleOwner) {
            val listDevice = mDeviceViewModel.mListDevice.value
            if (listDevice != null) {
                mListDeviceServer = listDevice
                getStringData(this.mDevice)
                doGetStateDevice()
            }
        }
    }

    /**
     * Called by the swipe container; skipped once the fragment is no longer added.
     */
    override fun onRefresh() {
        if (!isAdded) return
        getListDevice()
    }
    /**
     * Normal accounts load through the view model and get the result in the mListDeviceEvent
     * observer from initVm. Demo accounts observe the home device list directly and hide the
     * spinner at once, since no isLoading change follows on that path.
     */
    private fun getListDevice() {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        if (!isDemoAccount) {
            mDeviceViewModel.getListDeviceServer(token,homeToken)
        } else {
            mDeviceViewModel.getDeviceHome(homeToken)?.observe(
                viewLifecycleOwner
            ) { listDeviceEntity: List<DeviceEntity>? ->
                mListDeviceServer = listDeviceEntity
                getStringData(mDevice)
            }
            hideSwipeRefresh()
        }
    }

    /**
     * Delivered by EventBus on the poster's thread; only a successful add of a VirtualDevice
     * reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgAddDevice?) {
        if (result != null) {
            if (result.isAdded) {
                if (ThingType.VirtualDevice.type == result.deviceType) {
                    onRefresh()
                }
            }
        }
    }

    override fun getDevice(): DeviceEntity?
        = this.mDevice

    override fun getDarkMode(): Boolean {
        return isNightMode
    }
    /**
     * Taps that come within TIME_CLICK of the last accepted tap are dropped; only the back button
     * is handled.
     */
    override fun onClick(v: View?) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
        }

    }

    /**
     * The response service is pointed at the topic before MQTT is started, so replies on that
     * topic can be handled.
     */
    private fun setTopic(topic: String) {
        if (mMqttResponseService != null) mMqttResponseService!!.setupSubscribedTopic(topic)
        startMQTT(topic)
    }
    /**
     * With no saved openhab_ip or no open OpenHAB connection, startMQTTSw is used; otherwise the
     * code connects using the saved ip if MQTT is not yet connected, or just subscribes if it is.
     * Nothing runs once the fragment is destroyed.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed()) {
            return
        }
        val ip =
            PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val isConnectOpen = OpenhabConnectService.getInstance().isConnectOpen
        if (TextUtils.isEmpty(ip) || !isConnectOpen) {
            startMQTTSw(*topics)
        } else {
            if (!isMqttConnected) {
                startConnectMQTT(ip, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        }
    }
    /**
     * Rebuilds the slots and picks what the screen shows. Each early return leaves the adapter's
     * previous contents. A firmware update wins over a disconnected parent: both hide the grid and
     * the schedule button and show a message. In the normal case the message is hidden but its
     * text is reset to the not-found text.
     */
    internal fun getStringData(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null) return
        if (!isAdded) return
        mDeviceEntities = getItemOfSwitch(deviceEntity) ?: return

        if (mDeviceEntities.isEmpty()) return

        //của nó là ẩn cái swipeContainer
        if (deviceEntity.isFirmUpdating) {
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textUpdating
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility = View.GONE
            return
        } else if (deviceEntity.isDisconnected) {
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textDeviceIsOffline
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility = View.GONE
            return
        }

        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textNotFoundData
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.VISIBLE
        // Area and type data are merged in here, but this merged list is only used to fetch last
        // states; on the offline path mDeviceEntities is shown without it.
        val deviceListUpdate = getUpdateAreaAndDeviceType(mDeviceEntities, mAreaRooms, mDeviceTypes)

        // Demo accounts are never treated as offline.
        val isOffline = if (isDemoAccount) false else (mDevice != null && mDevice!!.isDisconnected)

        mGatewayStatus = MqttStatusService.getStatus()

        // Example: gateway status true and parent connected means last known states replace the
        // slots (a null result keeps them) and the schedule button shows only for a non-demo owner
        // or admin. If the gateway status is false, every slot is marked disconnected for normal
        // accounts and connected for demo accounts.
        if (mGatewayStatus && !isOffline) {
            val listLastState = StateDeviceService.getInstance().getListLastState(deviceListUpdate)
            LogUtils.d("State map: " + mGson.toJson(listLastState))
            if (listLastState != null) {
                mDeviceEntities = listLastState
            }
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                if (isDemoAccount || !isOwnerOrAdmin) View.GONE else View.VISIBLE
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility = View.GONE
            for (device in mDeviceEntities) {
                device.isDisconnected = !isDemoAccount
            }
        }
        // toMutableList gives the adapter a new list that holds the same DeviceEntity objects, so
        // in-place status changes made later by the MQTT handlers show up once the adapter is
        // notified.
        mAdapter.addDevices(mDeviceEntities.toMutableList())
    }

    /**
     * Shows the save button and gives it the push-down animation, with this fragment as its click
     * listener.
     */
    private fun setupEditDevice() {
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.visibility = View.VISIBLE
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_save), this)
    }
    /**
     * The grid has NUM_OF_DEVICE columns and scrolls vertically; a device with no type gets an
     * empty image URI.
     */
    private fun initData(view : View,deviceEntity: DeviceEntity) {
        setTitle(view,deviceEntity.deviceName)
        val layoutManager = GridLayoutManager(context, NUM_OF_DEVICE, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = layoutManager
        mAdapter.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter =  mAdapter
        val deviceType = deviceEntity.deviceType
        val deviceThumbnail = deviceType?.imageUrl ?: ""
        requireView().findViewById<SimpleDraweeView>(R.id.device_icon)?.setImageURI(deviceThumbnail)
    }
    /**
     * Returns null when the parent has no channel links or no switch channels. For VinsmartSwitch2
     * the keys keep the map's order; other types sort them, so keys "switch_2" and "switch_1" come
     * out as "switch_1" then "switch_2". Only keys containing "switch" count, and each adds the
     * first item of its list to mListChannel. Each item name is then matched against the item_name
     * of the server devices: the last match fills the slot, and with no match an empty
     * DeviceEntity keeps the slot so positions stay aligned with mListChannel.
     */
    private fun getItemOfSwitch(entity: DeviceEntity?): List<DeviceEntity>? {
        if (entity == null) {
            return null
        }
        val itemChannelLinkHashMap = entity.getItemChannelLinkHashMap()
        val countChannel = itemChannelLinkHashMap?.size?:0
        if (countChannel <= 0) {
            return null
        }
        val itemChannelLinkStr = entity.getItemChannelLinkJson()

        var keys :  MutableSet<String> = itemChannelLinkHashMap.keys
        if (ThingType.VinsmartSwitch2.type!=entity.deviceTypeToken){
            keys= keys.toSortedSet()
        }
        LogUtils.e("getItemOfSwitch   " +Gson().toJson(keys))
        mListChannel = ArrayList()
        for (key in keys) {
            if (!key.contains("switch")) {
                continue
            }
            val item = AppUtils.getItemValueList(itemChannelLinkHashMap, key)
            if (item != null) {
                // An item list that throws while being read is skipped, and that key adds no
                // channel.
                try {
                    if (item.size > 0) {
                        val it = item[0]
                        mListChannel!!.add(it)
                    }
                } catch (e: Exception) {
                    continue
                }
                LogUtils.e("getItemOfSwitch   " +Gson().toJson(mListChannel))
            }
        }
        if (mListChannel == null) {
            return null
        }
        val countItem = mListChannel!!.size
        if (countItem <= 0) {
            return null
        }
        val listNew: MutableList<DeviceEntity> = ArrayList()
        for (i in mListChannel!!.indices) {
            val itemName = mListChannel!![i]

            val deviceLists = mListDeviceServer?.filter {
                it.configurationGatewayHashMap?.isNotEmpty() == true
                        && itemName == AppUtils.getValueFromKey(it.configurationGatewayHashMap, "item_name")
            }?.toMutableList()
            if (deviceLists != null && deviceLists.size > 0) {
                listNew.add(deviceLists[deviceLists.size - 1])
            } else {
                listNew.add(DeviceEntity())
            }
        }
        return listNew
    }

    /**
     * A separate debounce time for add actions, so it does not share lastClickTime with onClick.
     */
    private var mLastTimeClicked: Long = 0
    /**
     * The position must be inside mListChannel: with two channels, position 2 fails because 2 - 1
     * < 2, and an alert is shown. Both the parent's gateway uid and the channel item name must be
     * non-empty, and a disconnected parent gets its own alert before any connection check.
     */
    override fun onAddDevice(position: Int) {
        if (SystemClock.elapsedRealtime() - mLastTimeClicked < TIME_CLICK) {
            return
        }
        mLastTimeClicked = SystemClock.elapsedRealtime()
        if (mListChannel == null || mListChannel!!.size < 1 || mListChannel!!.size - 1 < position) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cannot_add_device))
            return
        }
        mCurrentPosDevice = position
        val gatewayUID = mDevice?.configurationGatewayClass?.uid ?:  ""

        val itemPos = mListChannel!![position]
        if (gatewayUID != "" && itemPos != "") {
            if(mDevice!!.isDisconnected){
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.device_disconnect_message))
                return
            }
            handleShouldGoToAdd(gatewayUID, itemPos)
        } else {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.system_error))
        }
    }

    /**
     * The dialog stays up until the OpenHAB check answers. On success the add screen opens in the
     * content container with the gateway uid, the channel item name and the parent token (empty if
     * the parent has none); on failure the user is warned.
     */
    private fun handleShouldGoToAdd(gatewayUID: String, itemPos: String) {
        showProcessDialog()
        checkOpenHabAvailable(object : IOpenhabConnection{
            override fun onConnectSuccess() {
                dismissProcessDialog()
                val deviceToken : String = mDevice?.deviceToken?:""
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    AddVirtualSwitchFragment.newInstance(gatewayUID, itemPos,deviceToken),
                    MukeshR.id.content,
                    true
                )
            }
            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()
            }
        })

    }

    /**
     * Returns at once if the fragment has no activity; otherwise it warns about the zigbee
     * connection and starts startThreadGetIp.
     */
    private fun handleGoScreenNotOpenHab() {
        val context = activity?:return
        AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.wng_check_zigbee_connection))
        startThreadGetIp()
    }

    /**
     * Demo accounts, members and negative positions cannot edit. Nothing happens for a position
     * with no adapter item.
     */
    override fun onEditDevice(position: Int) {
        if (isDemoAccount || isMember || position < 0) {
            return
        }
        val deviceChild: DeviceEntity? = mAdapter.getItem(position)

        //deviceChild is exist going to edit device
        if (deviceChild != null) {
            if (mListChannel == null || mListChannel!!.size < 1 || mListChannel!!.size - 1 < position) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cannot_add_device))
                return
            }
            mCurrentPosDevice = position
            val gatewayUID = mDevice?.configurationGatewayClass?.uid ?: ""
            val itemPos : String
            // With exactly two adapter items, position 0 maps to channel 0 and any other position
            // to channel 1; otherwise the position indexes mListChannel directly.
            itemPos = if (mAdapter.getItemCount() == 2) {
                val pos: Int = if (position == 0) {
                    0
                } else {
                    1
                }
                mListChannel!![pos]
            } else {
                mListChannel!![position]
            }
            if (gatewayUID == "" || itemPos == "") {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.system_error))
                return
            }
            // The edit screen gets the existing child device along with the gateway uid and
            // channel item name.
            FragmentUtils.addFragment(
                requireFragmentManager(),
                AddVirtualSmartPlugFragment.newInstance(gatewayUID, itemPos,deviceChild),
                MukeshR.id.content,
                true
            )
        }
    }

    /**
     * The command goes out for the child, with the parent passed in a one-item list; nothing is
     * sent when the parent is null.
     */
    override fun onTurnStateDevice(position: Int, isChecked: Boolean) {
        val deviceChild: DeviceEntity? = mAdapter.getItem(position)
        if (deviceChild != null) {
            val device = mDevice ?: return
            mDeviceCommandService.sendCommand(deviceChild, isChecked, arrayListOf(device))
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info == null) {
            return
        }
        processSyncState(info)
    }

    /**
     * Only handles refresh messages for the parent itself, where device comes from getDevice. The
     * parsed state is copied onto the parent, and its firmware flag alone decides whether the grid
     * or the updating message is shown; unlike getStringData, the schedule button and the slots
     * are left alone.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        if (!isAdded || device == null) return
        val thingToken = device?.deviceToken
        if (thingToken == null || mRefreshService == null || info == null) {
            return
        }
        if (device?.deviceToken == info.thing_token) {
            if (mRefreshService != null) {
                val envState = mRefreshService!!.getEnvState(info)

                if (envState != null) {
                    device?.statusRealFromMQTT = envState.statusRealFromMQTT
                    device?.subStatus = envState.subStatusForTypeOther
                    device?.subValue = envState.subValueForTypeRefreshAll
                    if (device?.isFirmUpdating == true) {
                        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textUpdating
                        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textNotFoundData
                        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onRemoveValueMQTT(info: MqttMsgRemoveInfo?) {
        if (info != null) {
            handleRemoveValueMQTT(info)
        }
    }
    /**
     * Messages for any other thing token are dropped. A "refresh" message sets the disconnected
     * flag on every slot from the response state (demo accounts always count as connected) and
     * then applies the switch values. A "DeviceMeasurement" message updates a single slot, and any
     * other type is ignored.
     */
    private fun processSyncState(info: MqttMsgInfo) = launch {
        val thingToken = mDevice?.deviceToken ?: ""
        LogUtils.e("processSyncState   " + Gson().toJson(info))
        LogUtils.e("processSyncState $thingToken    ==============    " + info.thing_token)
        if (thingToken != info.thing_token) {
            return@launch
        }
        withContext(Dispatchers.IO) {

            when (DeviceUtils.getTypeMeasureOrState(info)) {
                "refresh" -> {
                    val env = mRefreshService?.handleResponseState(info)
                        ?: return@withContext
                    val disconnect = if (isDemoAccount) false else env.isDisconnect!!
                    if (disconnect) {
                        for (device in mDeviceEntities) {
                            device.isDisconnected = !isDemoAccount
                        }
                    } else {
                        for (device in mDeviceEntities) {
                            device.isDisconnected = false
                        }
                    }
                    updateStateAllVirtual(info)
                }

                "DeviceMeasurement" -> {
                    updateVirtualDevice(info)
                }
            }
        }
    }

    /**
     * Each key has its last character removed before the "_switch" check, so a key like
     * "light_switch1" qualifies, but the slot is matched on the full key against item_name. Slots
     * being deleted are skipped; "ON" maps to "active" and any other value to "off". The whole
     * grid is redrawn once, on the main thread, if at least one slot changed.
     */
    internal suspend fun updateStateAllVirtual(info: MqttMsgInfo) {
        withContext(Dispatchers.IO) {
            val measures = info.valuesHash ?: return@withContext
            var count = 0
            for (measure in measures) {
                val itemName = StringUtils.removeLastCharacter(measure.key)
                if (itemName.endsWith("_switch")) {
                    val deviceInfo = mDeviceEntities.firstOrNull{
                        it.configurationGatewayHashMap != null
                                && measure.key == AppUtils.getValueFromKey(it.configurationGatewayHashMap, "item_name")}
                    if (deviceInfo != null) {
                        if ("deleting" == (deviceInfo.status ?: "")) {
                            continue
                        }
                        LogUtils.d("Device update virtual tab device: " + deviceInfo.deviceName + " : " + measure.value)
                        deviceInfo.status = if ("ON" == measure.value) "active" else "off"
                        count++
                    }
                }
            }
            if (count > 0) {
                withContext(Dispatchers.Main) {
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Stops at the first slot whose item_name equals a measurement key, so only one slot changes
     * per message even if several keys match. Deleting slots are skipped, and the single changed
     * row is redrawn through updateSingleItemWithPl.
     */
    internal suspend fun updateVirtualDevice(info: MqttMsgInfo) {
        withContext(Dispatchers.IO) {
            val measures = info.valuesHash ?: return@withContext
            for ((key, value) in measures) {
                for ((index,device) in mDeviceEntities.withIndex()) {
                    if ("deleting" == (device.status ?: "")) {
                        continue
                    }
                    val channel = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "item_name")
                    if (channel != null) {
                        if (channel == key) {
                            device.status = (if (value == "ON") "active" else "off")
                            withContext(Dispatchers.Main) { updateSingleItemWithPl(index) }
                            return@withContext
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks only the first slot with the removed thing's token as disconnected and redraws that
     * row on the main thread; the parent is not changed.
     */
    private fun handleRemoveValueMQTT(info: MqttMsgRemoveInfo) {
        if (mDeviceEntities.isEmpty()) return

        for ((index,device) in mDeviceEntities.withIndex()) {
            if(device.deviceToken == info.thing_token){
                device.isDisconnected = true
                launch {
                    withContext(Dispatchers.Main) { mAdapter.notifyItemChanged(index) }
                }
                return
            }
        }
    }
    /**
     * Posts a partial row update carrying the "update_item" payload 200 ms later; nothing is
     * posted once the fragment is destroyed or detached, or when there is no handler.
     */
    internal fun updateSingleItemWithPl(pos: Int) {
        if (isDestroyed() || isDetached || mHandler == null) {
            return
        }
        if (mHandler != null) {
            mHandler!!.postDelayed(
                {
                    mAdapter.notifyItemChanged(pos, "update_item")
                }, 200)
        }
    }

    /**
     * A rename of any other device reloads the list so slot names can change; a rename of the
     * parent only updates its name and the title, with a null name becoming empty.
     */
    override fun updateDevice(result: MsgUpdateDeviceName) {
        val tokenFromMessenger = result.deviceToken
        val tokenDevice = device?.deviceToken?:""
        if (tokenDevice != tokenFromMessenger) {
            getListDevice()
        }else{
            val nameDevice = result.name?:""
            device?.deviceName = nameDevice
            try {
                view?.findViewById<TextView>(R.id.title_screen)?.text = nameDevice
            } catch (e: Exception) {
                LogUtils.e(e.message)
            }
        }
    }

    /**
     * newInstance stores the device under "device_data", the key onViewCreated reads it back from.
     */
    companion object {
        private const val NUM_OF_DEVICE = 2
        fun newInstance(device: DeviceEntity): SwitchDetailFragment {
            val deviceSwitchFragment = SwitchDetailFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            deviceSwitchFragment.arguments = args
            return deviceSwitchFragment
        }
    }


}

/*
 * Loads the home's devices, keeps only those with a firmware update on offer, and shows their
 * over-the-air update progress in a searchable grid. The load narrows the shared mDeviceEntities
 * list in steps: versions passed to handleCurrentVersionApi drop unreported devices and request
 * latest versions; handleDisplayLatestVersion keeps devices whose firmware differs from the offer
 * and collects their tokens in mThingTokens; handleResponse filters out infrastructure types and
 * fills the adapter. Update progress then arrives over MQTT via handleMqttUpdateState or from the
 * state API via getUpdateOtaState. Online and offline changes from MQTT, EventBus and two
 * AsyncTasks mark the same entities and schedule delayed adapter redraws.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.device.MsgGetDeviceStateNoGw
import com.galrelia.smarthome.service.event.mqtt.MsgStateGateway
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.ota.OtaCurrentVersion
import com.galrelia.smarthome.service.model.ota.OtaDataRequest
import com.galrelia.smarthome.service.model.ota.OtaLatestVersion
import com.galrelia.smarthome.service.model.ota.OtaRequest
import com.galrelia.smarthome.service.model.ota.OtaStateData
import com.galrelia.smarthome.service.model.ota.OtaStateMqttData
import com.galrelia.smarthome.service.model.ota.OtaStateRequest
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.showToast
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import net.quavidex.mqttservice.MQTTServiceCommandSw
import net.quavidex.mqttservice.MQTTServiceSiteWhere

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.app.Activity
import androidx.lifecycle.lifecycleScope
import com.galrelia.smarthome.service.model.ota.OtaStateResponse

/**
 * Relies on inherited BaseFragment members such as swipeLayout, mHandler, mGatewayStatus,
 * mMqttResponseService, launch and the request helpers. Lifecycle order matters: onCreate reads
 * the gateway id, onViewCreated builds the adapter and starts the load, and onResume registers the
 * MQTT receiver and connects.
 */
class DeviceManagementFragment : BaseFragment() {

    companion object {
        private const val TOPIC_STATE = "/requestOTA"
        /**
         * handleMqttUpdateState reads only payloads whose "type" field is exactly "logs"; every
         * other type is ignored.
         */
        private const val MQTT_TYPE_KEY = "type"
        private const val MQTT_TYPE_LOGS = "logs"

        /**
         * Sent as the OTA command: "update_all" goes with the gateway id in updateOtaAllDevices,
         * while "update" goes with a single device token in updateDeviceOta.
         */
        private const val COMMAND_UPDATE_ALL = "update_all"
        private const val COMMAND_UPDATE = "update"
        /**
         * handleListDeviceState compares firmware versions against this text and only fills in a
         * version while the stored one is still this marker.
         */
        private const val VERSION_UNKNOWN = "UNKNOWN"
        /**
         * Compared with the updateResult string, so it matches the literal four-letter text and
         * not a Kotlin null.
         */
        private const val UPDATE_RESULT_NULL = "null"

        /**
         * Tags passed to ApiCallListener.callApi; each refreshTokenCompleted callback retries its
         * request only when the returned tag equals the one it sent.
         */
        private const val API_NAME_GET_CURRENT_VERSION_FROM_API = "CurrentVersionFromApi"
        private const val API_NAME_GET_CURRENT_VERSION = "CurrentVersion"
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"
        private const val API_NAME_GET_UPDATE_OTA_STATE = "GetUpdateOtaState"
        /**
         * updateDeviceOta tags its call with this name, so its token-refresh retry checks against
         * it as well.
         */
        private const val API_NAME_GET_LATEST_VERSION = "LatestVersion"
        /**
         * The {gatewayId} placeholder is replaced by getMqttTopic and getMqttTopicState; without a
         * gateway, a device token is substituted instead, which gives one state topic per device.
         */
        private const val MQTT_TOPIC = "VinIOT/VSMART/{gatewayId}/ota/commandACK"
        private const val MQTT_TOPIC_STATE = "VinIOT/VSMART/{gatewayId}/requestOTA"
    }

    private var mLayoutManager: GridLayoutManager? = null
    /**
     * Only the most recently started task of each kind is held here; each new start overwrites the
     * reference, and onDestroy cancels whatever is held at that point.
     */
    private var mUpdateSwitchSlaveAsync: UpdateSwitchSlaveAsync? = null
    private var mShowDeviceStatusAsync: ShowDeviceStatusAsync? = null

    /**
     * Set in onCreate, and empty when no gateway password is stored; empty selects the no-gateway
     * paths in onResume, the OTA success handlers and the EventBus handlers.
     */
    internal lateinit var mGatewayId: String
    internal lateinit var mDeviceViewModel: DeviceViewModel

    private var mRootView: View? = null
    internal var mAdapter: DeviceManagementAdapter? = null
    /**
     * Icon types come from IconDeviceTypeService and are handed to the adapter; the list is kept
     * so it stays reachable from this fragment.
     */
    internal var mDeviceTypes: List<IconDeviceType>? = null
    private var searchModeEnable = false
    var mIsMqttConnected: Boolean = false

    /**
     * The working list. Each narrowing step assigns a new filtered list instead of editing the old
     * one, and the MQTT and EventBus handlers find entities in it by token, by serial number or by
     * index.
     */
    var mDeviceEntities: MutableList<DeviceEntity>? = null

    /**
     * Holds the last no-gateway state list from EventBus; the shown code stores it but does not
     * read it back.
     */
    var mListStateNoGw: MutableList<CheckDeviceStatusResponse>? = null
    /**
     * Holds the latest response from the OTA state API, which handleDisplayUpdateOtaState matches
     * to entities by thing token.
     */
    var mOtaStateList: MutableList<OtaStateData>? = null
    /**
     * Tokens of devices that have an update on offer. handleDisplayLatestVersion rebuilds it,
     * getUpdateOtaState sends it, and a non-empty list enables the update-all icon.
     */
    var mThingTokens: MutableList<String>? = null
    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onPause, so MQTT
     * broadcasts reach it only while the fragment is resumed.
     */
    private val mMqttReceiver = MqttReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts as an empty list, not null, so per-device topic setup during the first onResume
        // iterates over nothing instead of failing.
        mDeviceEntities = ArrayList()
        initProgressDialog()
        initParamForMQTT()

        // Stored as an empty string when no value exists, because later checks use
        // TextUtils.isEmpty and isEmpty on it.
        mGatewayId = AppTokenManager.getInstance().getGatewayPw(context) ?: ""
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered before any connect starts, so broadcasts from the connection
        // made below can already be received.
        val intentFilter = IntentFilter()
        intentFilter.addAction(MQTTServiceCommandSw.getBroadcastActionSw())
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMqttReceiver, intentFilter)

        // Connects only when the MQTT service is not already running. With a gateway, the ack
        // topic and the state topic each get their own connect call and client id; without one, a
        // state topic is subscribed for each device currently in mDeviceEntities.
        if (!MQTTServiceSiteWhere.isMqttServiceRunning) {
            if (!TextUtils.isEmpty(mGatewayId)) {
                startConnectMQTTSw("broker.example", getMqttTopic(mGatewayId))
                startConnectMQTTSw("broker.example", getMqttTopicState(mGatewayId))
            } else {
                initStateTopicsNoGateway()
            }
        }
    }

    /**
     * Fills the placeholder with the given token; for example, token abc produces a topic ending
     * in /abc/ota/commandACK.
     */
    private fun getMqttTopic(deviceToken: String): String {
        return MQTT_TOPIC.replace("{gatewayId}", deviceToken)
    }

    private fun getMqttTopicState(deviceToken: String): String {
        return MQTT_TOPIC_STATE.replace("{gatewayId}", deviceToken)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume; after this, broadcasts arriving while paused
        // are not handled.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMqttReceiver)
    }

    private fun startConnectMQTTSw(server: String, subsTopic: String) {
        // An empty server ends the call before anything is read or connected.
        if (TextUtils.isEmpty(server)) return

        val openHabIP = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val isOpenhabRemote = !openHabIP.isNullOrEmpty() && OpenhabConnectService.getInstance().isConnectOpen

        val mqttServer = "ssl://${if (isOpenhabRemote) openHabIP else server}${if (isOpenhabRemote) ":8883" else ":32123"}"
        val account = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
        val mqttUser = if (isOpenhabRemote) {
            AppTokenManager.getInstance().getOpenHabUser(context)
        } else {
            // A missing account falls back to empty credentials rather than skipping the connect.
            account?.mqttU ?: ""
        }
        val mqttPass = if (isOpenhabRemote) {
            AppTokenManager.getInstance().getOpenHabPw(context)
        } else {
            account?.mqttP ?: ""
        }

        LogUtils.i("startConnectMQTTSw Acc server mqtt: $mqttUser")

        // A new random client id on each call means every topic connected this way is its own MQTT
        // client.
        val clientId = UUID.randomUUID().toString()
        LogUtils.d("MQTT: $mqttServer, ClientId: $clientId, topic: $subsTopic")
        // The connect is posted to the fragment's view, so it runs on the main thread; if the view
        // is null, the posted call never happens.
        if (isAdded && !isDetached && !isDestroyed) {
            view?.post {
                MQTTServiceCommandSw.connectAndSubscribe(
                    activity, mqttServer, clientId, mqttUser, mqttPass, 0, true, isOpenhabRemote, subsTopic
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated root is also kept in mRootView; the rest of the class reaches views through
        // requireView().
        mRootView = inflater.inflate(R.layout.fragment_devices_management, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every setup step below uses requireView(), so none of them can move into onCreateView
        // before the view is returned.
        setMarginStatusBar(view, R.id.height_status_bar)

        setTitle(view, getString(R.string.device_management))
        requireView().findViewById<ImageView>(R.id.img_setting)?.setOnClickListener {
            updateOtaAllDevices()
        }
        // The update-all icon stays disabled until handleDisplayLatestVersion finds at least one
        // device with an update on offer.
        requireView().findViewById<ImageView>(R.id.img_setting)?.isEnabled = false
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout))
        setupSearch()
        initHeader()
        // Two-column vertical grid. Fixed size is set because the list's bounds do not depend on
        // its contents.
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setHasFixedSize(true)
        // The adapter calls this after a row's update succeeds: it stops the refresh spinner, then
        // reloads state and current versions from the API.
        val itemUpdateSuccessListener = object : DeviceManagementAdapter.UpdateStateSuccess {
            override fun onSuccess() {
                if (swipeLayout != null && swipeLayout!!.isRefreshing) {
                    swipeLayout?.setRefreshing(false)
                }
                getAllState()
                getCurrentVersionDevicesFromApi()
            }

        }
        mAdapter = DeviceManagementAdapter(requireContext(), itemUpdateSuccessListener)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.adapter = mAdapter
        // Infrared types are passed to the adapter only when the service returns a non-empty list.
        val infraredDeviceTypeList = IrDeviceTypeService.getInfraredDeviceTypeList()

        if (!infraredDeviceTypeList.isNullOrEmpty()) {
            mAdapter?.addListDeviceType(infraredDeviceTypeList)
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        mAdapter?.addIconDeviceTypes(mDeviceTypes)
        mAdapter?.setItemClickListener(DeviceItemClickListener(this))
        AppTokenManager.getInstance().getHomeToken(context)
        // The ViewModel is scoped to this fragment, so it lasts as long as the fragment does.
        mDeviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]

        // Starts the load last, so the adapter and its listeners already exist when results
        // arrive.
        getListDevice()
    }

    /**
     * Runs in the inherited coroutine scope. The data is copied into a mutable list because
     * updateListDeviceVersionApi removes each version entry it matches.
     */
    fun handleCurrentVersionApi(data: List<OtaCurrentVersion>) = launch {
        updateListDeviceVersionApi(data.toMutableList())
    }

    /**
     * Parses the payload twice: first as a generic JsonObject to check the type, then in full as
     * OtaStateMqttData. For example, {"type":"logs","data":{...}} reaches handleListDeviceState,
     * while a payload with another type, or with a null data field, ends silently. Malformed JSON
     * is caught and only printed.
     */
    fun handleMqttUpdateState(data: String) {
        val gson = Gson()
        try {
            val mqttData: JsonObject? = gson.fromJson(data, JsonObject::class.java)
            if (mqttData != null && mqttData.has(MQTT_TYPE_KEY)) {
                val type = mqttData[MQTT_TYPE_KEY].asString
                if (MQTT_TYPE_LOGS == type) {
                    val otaStateMqtt: OtaStateMqttData? =
                        gson.fromJson(data, OtaStateMqttData::class.java)
                    if (otaStateMqtt != null) {
                        LogUtils.d("UpdateState: ${gson.toJson(otaStateMqtt)}")
                        handleListDeviceState(otaStateMqtt.data ?: return)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on Dispatchers.Default. It first keeps only entities whose deviceToken appears in the
     * reported versions, then copies each matching report's firmware, model, hardware and serial
     * onto the entity. Each report is consumed once, and entities whose version tuple equals one
     * already collected are left out. For example, entities A and B with reports for A and C leave
     * only A, with one request. The collected tuples go to getLatestVersionDevices; if none were
     * collected, the list is cleared and handleResponse shows the empty state.
     */
    suspend fun updateListDeviceVersionApi(otaVersions: MutableList<OtaCurrentVersion>) {
        withContext(Dispatchers.Default) {
            Log.i("DeviceManagementFragment", "updateListDeviceVersionApi - ")
            val otaDataRequest = mutableListOf<OtaDataRequest>()
            // If either list is empty, no request is collected and the method falls through to the
            // clearing branch below.
            if (!mDeviceEntities.isNullOrEmpty()) {
                if (otaVersions.isNotEmpty()) {
                    val thingTokens = otaVersions.map { it.thing_token }
                    mDeviceEntities = mDeviceEntities?.filter { deviceEntity ->
                        thingTokens.contains(deviceEntity.deviceToken)
                    }?.toMutableList()
                    // Iterates over a copy, because mDeviceEntities is reassigned at the end of
                    // this block.
                    val tempDeviceEntities = mDeviceEntities?.toMutableList()
                    val deviceEntities = arrayListOf<DeviceEntity>()
                    tempDeviceEntities?.forEach { deviceEntity ->
                        val otaVersion =
                            otaVersions.firstOrNull { it.thing_token == deviceEntity.deviceToken }
                        if (otaVersion != null) {
                            // Removing the matched report means that when one token is reported
                            // twice, the second report is left for a later entity with the same
                            // token.
                            otaVersions.remove(otaVersion)
                            val otaData = OtaDataRequest(
                                otaVersion.firmware_version,
                                otaVersion.hardware_version,
                                otaVersion.model_id,
                                otaVersion.serial_number
                            )
                            // contains relies on OtaDataRequest equality. A second entity with an
                            // equal tuple is not added to deviceEntities, so it disappears from
                            // the list.
                            if (!otaDataRequest.contains(otaData)) {
                                deviceEntity.firmwareVersion = otaVersion.firmware_version
                                deviceEntity.modelId = otaVersion.model_id
                                deviceEntity.hardwareVersion = otaVersion.hardware_version
                                deviceEntity.serialNumber = otaVersion.serial_number
                                if (!deviceEntities.contains(deviceEntity)) {
                                    deviceEntities.add(deviceEntity)
                                }
                                Log.i(
                                    "DeviceManagementFragment",
                                    "CurrentVersion: ${Gson().toJson(otaVersion)}"
                                )
                                otaDataRequest.add(otaData) // Thêm vào danh sách kết quả
                            }
                        }
                    }
                    // Only entities that received a unique version tuple remain in the working
                    // list.
                    mDeviceEntities = deviceEntities
                }
            }
            Log.i("DeviceManagementFragment", "updateListDeviceVersionApi END- ")
            // getLatestVersionDevices is reached from this background context; its network and
            // destroyed checks run here as well.
            if (otaDataRequest.isNotEmpty()) {
                getLatestVersionDevices(otaDataRequest)
            } else {
                mDeviceEntities = mutableListOf()
                handleResponse()
            }
        }

    }


    /**
     * Matches the MQTT state to an entity by serial number. If the entity's firmware is still the
     * unknown marker, it takes the firmware from the message (unless that is also unknown) and
     * clears newFirmwareVersion. Otherwise it marks the entity as loading and builds detailInfo
     * from progress and sub_state, resetting progress to "0" for any state other than "Updating".
     * HandleListDeviceState runs whether or not an entity matched.
     */
    private fun handleListDeviceState(otaStateData: OtaStateData) = launch {
        otaStateData.serial_number?.let { serialNumber ->
            val deviceEntity = mDeviceEntities?.firstOrNull {
                it.serialNumber == serialNumber
            }
            if (deviceEntity != null) {
                otaStateData.deviceEntity = deviceEntity
                if (VERSION_UNKNOWN.equals(deviceEntity.firmwareVersion)) {
                    deviceEntity.firmwareVersion = if (VERSION_UNKNOWN != otaStateData.firmware_version) {
                        otaStateData.firmware_version.toString()
                    } else {
                        VERSION_UNKNOWN
                    }
                    deviceEntity.newFirmwareVersion = ""
                } else {
                    deviceEntity.isLoadingOtaState = true
                    val detailInfo = DeviceUtils.getDeviceObject(deviceEntity, otaStateData.progress, otaStateData.sub_state)
                    if (detailInfo?.state != "Updating") detailInfo?.progress = "0"
                    deviceEntity.detailInfo = detailInfo
                }
            }
        }
        // The row shows the state's status, progress and result.
        HandleListDeviceState(this@DeviceManagementFragment, otaStateData).run()
    }

    private fun initHeader() {
        // The back button is tinted black; a click first leaves search mode, and only outside
        // search mode does it call backFragment(1).
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setColorFilter(
            ContextCompat.getColor(
                requireContext(), R.color.black
            ), PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (searchModeEnable) {
                    disableSearchMode()
                } else {
                    backFragment(1)
                }
            }
        })
    }
    private fun setupSearch() {
        // Each text change re-runs the filter. Empty text shows only the search prompt through
        // showMsgNoDevice(true, ""), and any other text goes through handleResponse, which filters
        // by device name.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No-op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                doSearch(s.toString())
            }

            private fun doSearch(text: String) {
                if (text.isEmpty()) {
                    showMsgNoDevice(true, "")
                } else {
                    handleResponse()
                }
            }

            override fun afterTextChanged(s: Editable) {
                // No-op
            }
        })
        // Gaining focus enters search mode; losing focus does nothing, so only the cancel text or
        // the back button leave it.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                enableSearchMode()
            }
        }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setOnClickListener {
            disableSearchMode()
        }
        // Clearing the text fires onTextChanged with empty text first, and enableSearchMode then
        // redraws the prompt or the list.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.onRightDrawableClicked {
            it.text.clear()
            enableSearchMode()
        }
    }

    /**
     * Subscribes the single gateway state topic built from mGatewayId, so it is only meaningful
     * when a gateway id exists.
     */
    fun initStateTopics() {
        setTopic(getMqttTopicState(mGatewayId))
    }

    /**
     * Subscribes one state topic per device token in the current list; an empty list subscribes
     * nothing.
     */
    fun initStateTopicsNoGateway() {
        Log.i("DeviceManagementFragment", "initStateTopicsNoGateway - ")
        mDeviceEntities?.forEach {
            val deviceToken = it.deviceToken
            setTopic(getMqttTopicState(deviceToken))
        }
    }

    /**
     * Registers the topic with the inherited response service when one exists, then either
     * connects or subscribes through startMQTT.
     */
    internal fun setTopic(topic: String) {
        Log.i("DeviceManagementFragment", "setTopic - $topic")
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    private fun subscribeTopicSw(topics: String) {
        // Returns silently when the connection is not up or the fragment is no longer attached.
        if (!mIsMqttConnected || !isAdded || isDetached || isDestroyed) return
        MQTTServiceCommandSw.subscribe(context, true, topics)
    }

    /**
     * Chooses by mIsMqttConnected: when false, a new connection is opened for this topic; when
     * true, the topic is added to the existing connection.
     */
    private fun startMQTT(topic: String) {
        if (isDestroyed) return
        if (!mIsMqttConnected) {
            startConnectMQTTSw("broker.example", topic)
        } else {
            subscribeTopicSw(topic)
        }
    }

    /**
     * Handles a device state message in two ways. ShowDeviceStatusAsync scans the list in the
     * background, and this method also handles the message directly. The message type is set by
     * DeviceUtils.getTypeMeasureOrState when a gateway exists or the device is an IR device, and
     * is otherwise forced to "refresh". For "refresh", the gateway path updates the disconnect
     * flag, and non-virtual, non-IR devices also get their active state.
     */
    override fun onDeviceOtherDisplayValue(msgInfo: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(msgInfo)
        if (msgInfo == null) return

        LogUtils.d("SyncDeviceState: ${Gson().toJson(msgInfo)}")
        mShowDeviceStatusAsync = ShowDeviceStatusAsync(this, msgInfo)
        // The task receives the live mDeviceEntities reference, not a copy.
        mShowDeviceStatusAsync!!.execute(mDeviceEntities)

        val thingToken = msgInfo.thing_token ?: return
        if (!TextUtils.isEmpty(thingToken)) {
            // Nothing below runs until the adapter has rows and the message's token matches an
            // entity in the working list.
            val dataList = mAdapter?.data
            if (!dataList.isNullOrEmpty()) {
                var isActive: Boolean? = null
                var isDisconnect = false
                val deviceEntity = mDeviceEntities?.firstOrNull { it.deviceToken == thingToken }
                if (deviceEntity == null) return

                val gwID = AppTokenManager.getInstance().getGatewayPw(context)
                msgInfo.type = if (!TextUtils.isEmpty(gwID) || ThingType.IrDevice.type == deviceEntity.deviceTypeToken) {
                    DeviceUtils.getTypeMeasureOrState(msgInfo)
                } else {
                    "refresh"
                }
                // The entity was found in this same list, so the index is never -1 here.
                val position = mDeviceEntities?.indexOf(deviceEntity)
                val type = msgInfo.type
                if (type == "refresh") {
                    val deviceState = MqttRefreshHandlerService.handleResponseState(msgInfo) ?: return
                    // Without a gateway, the device is treated as connected whatever the state
                    // reports.
                    isDisconnect = if (!TextUtils.isEmpty(gwID)) deviceState.isDisconnect!! else false
                    isActive = deviceState?.isActive
                    if (!TextUtils.isEmpty(gwID)) {
                        updateStateIrDevices(position!!, !isDisconnect)
                    }
                    if (isActive != null) {
                        if (ThingType.VirtualDevice.type == deviceEntity.deviceTypeToken || ThingType.IrDevice.type == deviceEntity.deviceTypeToken) return

                        updateStateDevices(position!!, isActive)
                    }
                }
            }
        }
    }

    /**
     * Posts a full adapter refresh through the inherited mHandler after 200 ms. If the
     * RecyclerView is computing layout at that moment, this refresh is skipped and not retried.
     * The lock on the RecyclerView is the same one updateSingleItem takes.
     */
    private fun updateManyItems() {
        if (isDestroyed || isDetached || mHandler == null) return

        mHandler?.postDelayed({
            val recyclerView: RecyclerView = requireView().findViewById(R.id.list_devices)
            synchronized(recyclerView) {
                if (mAdapter != null && !recyclerView.isComputingLayout) {
                    mAdapter?.notifyDataSetChanged()
                }
            }
        }, 200)
    }

    /**
     * The position indexes mDeviceEntities. It sets status to "active" or "off" and maps the flag
     * onto sensor codes: water leak active means Leak, smoke active means Fire, motion active
     * means MotionDetect, and door, magnet or lock active means Close. It then mirrors the status
     * onto the adapter row with the same token. Only water, smoke and door-type rows are redrawn
     * here; motion rows change their data without a redraw from this method. For example, a smoke
     * sensor with isActive true gets the Fire code and its row is redrawn. Exceptions are logged
     * and swallowed.
     */
    private fun updateStateDevices(position: Int, isActive: Boolean) {
        try {
            if (isDestroyed || mAdapter == null) return
            if (mDeviceEntities != null && mDeviceEntities!!.size > position) {
                val deviceEntityFP = mDeviceEntities!![position]
                if (deviceEntityFP.deviceToken == null) return

                deviceEntityFP.status = if (isActive) "active" else "off"
                val deviceToken = deviceEntityFP.deviceToken
                val typeToken = deviceEntityFP.deviceTypeToken
                if (typeToken == ThingType.VinWaterLeak.type || typeToken == ThingType.XiaomiWaterLeak.type) {
                    deviceEntityFP.sensorState = if (isActive) DeviceUtils.WaterState.Leak.code else DeviceUtils.WaterState.Normal.code
                }
                if (typeToken == ThingType.SmokeSensor.type || typeToken == ThingType.XiaomiSmoke.type) {
                    deviceEntityFP.sensorState = if (isActive) DeviceUtils.SmokeState.Fire.code else DeviceUtils.SmokeState.Normal.code
                }
                if (typeToken == ThingType.MotionSensor.type || typeToken == ThingType.LumiMotionSensor.type) {
                    deviceEntityFP.sensorState = if (isActive) DeviceUtils.MotionState.MotionDetect.code else DeviceUtils.MotionState.NoMotion.code
                }
                if (typeToken == ThingType.SensorMagnet.type || typeToken == ThingType.VinDoorSensor.type || typeToken == ThingType.XiaomiLock.type) {
                    deviceEntityFP.sensorState = if (isActive) DeviceUtils.DoorState.Close.code else DeviceUtils.DoorState.Open.code
                }
                val items = mAdapter?.data
                if (items.isNullOrEmpty()) return

                for (i in items.indices) {
                    val deviceEntity = items[i]
                    if (deviceEntity.deviceToken == null) continue

                    if (deviceEntity.deviceToken == deviceToken) {
                        deviceEntity.status = if (isActive) "active" else "off"
                        if (typeToken == ThingType.VinWaterLeak.type
                            || typeToken == ThingType.XiaomiWaterLeak.type
                            || typeToken == ThingType.SmokeSensor.type
                            || typeToken == ThingType.XiaomiSmoke.type
                            || typeToken == ThingType.SensorMagnet.type
                            || typeToken == ThingType.VinDoorSensor.type
                            || typeToken == ThingType.XiaomiLock.type
                        ) {
                            // Stops at the first matching row, so a duplicate token further down
                            // the adapter is not updated.
                            updateSingleItem(i)
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Marks the entity at this position as disconnected when isActive is false, except for virtual
     * and IR devices. It mirrors the flag onto the adapter row with the same token and redraws
     * that row. For master switch and IR controller types, it then copies the flag to child
     * devices through UpdateSwitchSlaveAsync. Exceptions are logged and swallowed.
     */
    private fun updateStateIrDevices(position: Int, isActive: Boolean) {
        try {
            if (isDestroyed || mAdapter == null) return
            if (mDeviceEntities != null && mDeviceEntities!!.size > position) {
                val deviceEntity = mDeviceEntities!![position]
                if (deviceEntity.deviceToken == null) return

                val typeToken = deviceEntity.deviceTypeToken
                if (ThingType.VirtualDevice.type != typeToken && ThingType.IrDevice.type != typeToken) {
                    deviceEntity.isDisconnected = !isActive
                }

                val deviceToken = deviceEntity.deviceToken
                val itemList = mAdapter?.data
                if (itemList.isNullOrEmpty()) return

                val deviceUpdated = itemList.firstOrNull { it.deviceToken == deviceToken }
                if (ThingType.VirtualDevice.type != typeToken && ThingType.IrDevice.type != typeToken) {
                    val indexOfItem = itemList.indexOf(deviceUpdated)
                    mDeviceEntities?.get(position)?.isDisconnected =  !isActive
                    mAdapter?.getItem(indexOfItem)?.isDisconnected = !isActive
                    updateSingleItem(indexOfItem)
                }

                // The master types listed here are the ones whose children are found by parent_uid
                // or bridge_id in UpdateSwitchSlaveAsync.
                val deviceTypeToken = deviceEntity.deviceTypeToken
                if (ThingType.VinsmartSwitch1.type == deviceTypeToken
                    || ThingType.VinsmartSwitch2.type == deviceTypeToken
                    || ThingType.VinsmartSwitch2OneWire.type == deviceTypeToken
                    || ThingType.VinsmartSwitch1OneWire.type == deviceTypeToken
                    || ThingType.VinsmartSwitch3.type == deviceTypeToken
                    || ThingType.VinsmartSwitch4.type == deviceTypeToken
                    || ThingType.IrController2.type == deviceTypeToken
                ) {
                    handleVinsmartSwitchMaster(deviceEntity)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Redraws one adapter row after 200 ms. The index refers to the adapter as it was when this
     * was posted.
     */
    private fun updateSingleItem(position: Int) {
        if (isDestroyed || isDetached || mHandler == null) return

        mHandler?.postDelayed(
            {
                val recyclerView: RecyclerView = requireView().findViewById(R.id.list_devices)
                synchronized(recyclerView) {
                    if (mAdapter == null) return@postDelayed
                    mAdapter!!.notifyItemChanged(position)
                }
            }, 200
        )
    }

    /**
     * POSTING mode runs this on whichever thread posted the event. The states are stored in all
     * cases, but adapter rows change only in no-gateway mode. A row is disconnected when its
     * status is "OFFLINE", empty or null, so "ONLINE" reconnects it and "" disconnects it. Rows
     * with no matching state keep their current flag.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(variable: MsgGetDeviceStateNoGw?) {
        if (mDeviceEntities.isNullOrEmpty()) return
        if (variable == null) return
        mListStateNoGw = variable.lstState?.toMutableList()
        if (variable.lstState != null && variable.lstState?.isNotEmpty() == true) {
            LogUtils.d("DeviceDisconnect - listStates - t: " + variable.lstState?.map { it.thing_token }?.toMutableList())
            LogUtils.d("DeviceDisconnect - listStates - s: " + variable.lstState?.map { it.status }?.toMutableList())
            val mListDeviceEntities: MutableList<DeviceEntity>? = mAdapter?.data
            if (mGatewayId.isEmpty()) {
                if (mListDeviceEntities.isNullOrEmpty()) return
                LogUtils.d("DeviceDisconnect - mDeviceEntities: " + mListDeviceEntities.size)
                mListDeviceEntities.forEachIndexed { index, deviceEntity ->
                    LogUtils.d("DeviceDisconnect - deviceEntity - d: ${deviceEntity.deviceToken}")
                    val state = variable.lstState?.find { deviceEntity.deviceToken == it.thing_token }
                    state?.let {
                        LogUtils.d("DeviceDisconnect - deviceState - d: ${it.thing_token} ${it.status}")
                        deviceEntity.isDisconnected = state.status == "OFFLINE" || state.status.isNullOrEmpty()
                        if (index >= 0 && index < mListDeviceEntities.size) {
                            mAdapter?.setItem(index, deviceEntity)
                        }
                    }
                }
                LogUtils.d("DeviceDisconnect - MsgGetStateNoGw: ${mListDeviceEntities.map { it.isDisconnected }.toMutableList()}")
            }
        }
    }

    /**
     * Acts only with a gateway and only when liveness differs from the inherited mGatewayStatus,
     * so repeated identical events do nothing. Going down marks every entity disconnected and
     * schedules one full redraw; coming back up reloads the whole list through onRefresh. The new
     * value is recorded last.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(status: MsgStateGateway) {
        if (TextUtils.isEmpty(mGatewayId)) return
        if (mDeviceEntities.isNullOrEmpty()) return

        val isAlive = status.isAlive
        LogUtils.d("gw status: current:$isAlive, prev status:$mGatewayStatus")
        if (mGatewayStatus == isAlive) return

        if (!status.isAlive) {
            mDeviceEntities?.forEach {
                it.isDisconnected = true
            }
            updateManyItems()
        } else {
            onRefresh()
        }
        mGatewayStatus = isAlive
    }

    private fun handleVinsmartSwitchMaster(deviceEntity: DeviceEntity) {
        mUpdateSwitchSlaveAsync = UpdateSwitchSlaveAsync(this)
        mUpdateSwitchSlaveAsync!!.execute(deviceEntity)
    }

    /**
     * An inner class, so it reads the fragment's current mDeviceEntities. It copies the master's
     * isDisconnected flag to every entity whose parent_uid or bridge_id equals the master's uid,
     * counting matches in countMatch. A new task is created for each call, so the count starts at
     * zero. If anything matched and the fragment and activity still exist, it schedules a full
     * redraw. Every path returns false, and a NullPointerException ends the scan silently.
     */
    inner class UpdateSwitchSlaveAsync(fragment: Fragment) :
        AsyncTask<DeviceEntity, Void, Boolean>() {
        private val mFragment: WeakReference<Fragment>
        private var countMatch = 0

        init {
            mFragment = WeakReference(fragment)
        }

        override fun doInBackground(vararg params: DeviceEntity?): Boolean {
            try {
                val deviceEntity = params[0] ?: return false
                val uid = AppUtils.getValueFromKey(deviceEntity.configurationGatewayHashMap, "uid")
                // A master without a uid cannot have children matched to it, so the scan is
                // skipped.
                if (TextUtils.isEmpty(uid)) return false

                val isDisconnect = deviceEntity.isDisconnected
                for (i in mDeviceEntities?.indices ?: return false) {
                    // mDeviceEntities is read again on each pass, so a list replaced during the
                    // scan is bounds-checked before it is indexed.
                    if (i < 0 || i >= mDeviceEntities?.size ?: return false) continue

                    val deviceItem = mDeviceEntities?.get(i) ?: continue
                    val parentId = AppUtils.getValueFromKey(deviceItem.configurationGatewayHashMap, "parent_uid")
                    val bridge_id = AppUtils.getValueFromKey(deviceItem.configurationGatewayHashMap, "bridge_id")
                    if (uid == parentId || uid == bridge_id) {
                        mDeviceEntities?.get(i)?.isDisconnected = isDisconnect
                        countMatch++
                    }
                }
                if (countMatch > 0 && mFragment.get() != null && activity != null) {
                    updateManyItems()
                }
            } catch (e: NullPointerException) {
            }
            return false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the tasks still held in these fields, then drops the references so a later
        // destroy call does nothing.
        if (mShowDeviceStatusAsync != null) {
            mShowDeviceStatusAsync!!.cancel(true)
            mShowDeviceStatusAsync = null
        }
        if (mUpdateSwitchSlaveAsync != null) {
            mUpdateSwitchSlaveAsync!!.cancel(true)
            mUpdateSwitchSlaveAsync = null
        }
    }

    /**
     * Chooses the transport for state topics. When an openhab_ip is stored and
     * OpenhabConnectService is open, it uses the inherited isMqttConnected, startConnectMQTT and
     * subscribeTopic, which are separate from mIsMqttConnected. Otherwise it uses the inherited
     * startMQTTSw.
     */
    private fun startMQTTState(vararg topic: String) {
        if (isDestroyed) {
            return
        }
        val url = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!TextUtils.isEmpty(url) && OpenhabConnectService.getInstance().isConnectOpen) {
            if (!isMqttConnected) {
                startConnectMQTT(url, false, *topic)
            } else {
                subscribeTopic(*topic)
            }
        } else {
            startMQTTSw(*topic)
        }
    }

    /**
     * Finds the first entity whose token equals the message's thing_token or is contained in it;
     * for example, a thing_token "abc/1" matches device token "abc". It handles only that entity,
     * by message type: "refresh", "RegisterDevice" or "DeviceMeasurement". It returns the handled
     * index, or -1 when nothing matched or when a branch stopped early.
     */
    inner class ShowDeviceStatusAsync : AsyncTask<List<DeviceEntity?>?, Void?, Int?> {
        private val mWeakFragment: WeakReference<Fragment>
        private val mInfo: MqttMsgInfo

        constructor(fragment: Fragment, info: MqttMsgInfo) {
            mWeakFragment = WeakReference(fragment)
            mInfo = info
        }

        override fun doInBackground(vararg params: List<DeviceEntity?>?): Int? {
            val listDeviceEntity = params[0] ?: return -1
            try {
                for (i in listDeviceEntity.indices) {
                    val deviceEntityFp = listDeviceEntity[i] ?: continue
                    if (deviceEntityFp.deviceToken == null) continue
                    val typeToken = deviceEntityFp.deviceTypeToken
                    if (!(deviceEntityFp.deviceToken == mInfo.thing_token || mInfo.thing_token.contains(deviceEntityFp.deviceToken))) {
                        continue
                    }
                    // The gateway id is read again for each match, and the same rule as
                    // onDeviceOtherDisplayValue picks the message type.
                    val gwID = AppTokenManager.getInstance().getGatewayPw(context)
                    mInfo.setType(
                        if (!TextUtils.isEmpty(gwID) || ThingType.IrDevice.type == typeToken) {
                            DeviceUtils.getTypeMeasureOrState(mInfo)
                        } else {
                            "refresh"
                        }
                    )

                    when (mInfo.getType()) {
                        "refresh" -> {
                            val deviceState = MqttRefreshHandlerService.handleResponseState(mInfo)
                                ?: return -1
                            val isDisconnect =
                                if (!TextUtils.isEmpty(gwID)) deviceState.isDisconnect!! else false
                            val isActive = deviceState.isActive
                            if (!TextUtils.isEmpty(gwID)) {
                                updateStateIrDevices(i, !isDisconnect)
                            }
                            if (isActive != null && ThingType.VirtualDevice.type != typeToken && ThingType.IrDevice.type != typeToken) {
                                updateStateDevices(i, isActive)
                            }
                            return i
                        }
                        "RegisterDevice" -> {
                            // A registration message changes only the disconnect flag, using
                            // DeviceUtils.isDeviceActive; a null result ends with -1.
                            val isActive = DeviceUtils.isDeviceActive(mInfo) ?: return -1
                            updateStateIrDevices(i, isActive)
                        }
                        "DeviceMeasurement" -> {
                            val valuesHash = mInfo.getValuesHash() ?: return -1
                            if (valuesHash.isEmpty()) return -1
                            // The first key containing "dimmer", "rgb" or "_battery", in map
                            // order, decides the result. For example, a key "dimmer_level" reads
                            // the dimmer state; "active" sets the device active, and "no_change"
                            // leaves it as it is. Battery keys change nothing.
                            for ((key) in valuesHash) {
                                if (key.contains("dimmer")) {
                                    val state = DeviceUtils.getStateDimmer(mInfo)
                                    if ("no_change" != state) {
                                        updateStateDevices(i, "active" == state)
                                    }
                                    return -1
                                }
                                if (key.contains("rgb")) {
                                    val state = DeviceUtils.getStateRgb(mInfo)
                                    if ("no_change" != state) {
                                        updateStateDevices(i, "active" == state)
                                    }
                                    return -1
                                }
                                if (key.contains("_battery")) {
                                    return -1
                                }
                            }
                            // Measurements without those keys fall back to
                            // DeviceUtils.isDeviceActive, which is told whether a gateway id
                            // exists.
                            val isActive = DeviceUtils.isDeviceActive(
                                mInfo, !TextUtils.isEmpty(
                                    mGatewayId
                                )
                            ) ?: return -1
                            updateStateDevices(i, isActive)
                        }
                    }
                    return i
                }
            } catch (e: NullPointerException) {
            }
            return -1
        }

    }

    /**
     * With a gateway, this runs only once, guarded by the inherited subscribe flag; later calls
     * return at once. It records the first Persistence device if none is known yet. Without a
     * gateway, it also subscribes the per-device topics from DeviceUtils.getTopics. In every case
     * that passes the guard, it adds the persistence topic and starts MQTT for it through
     * startMQTTState.
     */
    internal fun setTopic(list: List<DeviceEntity>?) {
        if (list == null) return

        val gwID = AppTokenManager.getInstance().getGatewayPw(context)

        if (!TextUtils.isEmpty(gwID)) {
            if (isSubscribeTopic()) {
                return
            } else {
                setSubscribeTopic(true)
            }
        }

        if (PersistenceService.getPersistenceDevice() == null) {
            val persists = list.filter { ThingType.Persistence.type == it.deviceTypeToken }
            if (persists.isNotEmpty()) PersistenceService.setPersistenceDevice(persists[0])
        }
        if (mMqttResponseService != null) {
            if (TextUtils.isEmpty(gwID)) {
                val lstTopic = DeviceUtils.getTopics(list)
                if (!lstTopic.isNullOrEmpty()) {
                    mMqttResponseService!!.setupListSubscribedTopic(lstTopic)
                }
            }
            mMqttResponseService!!.setupSubscribedTopic(PersistenceService.getPersistenceTopic())
            LogUtils.d("Topic Device: " + PersistenceService.getPersistenceTopic())
        }
        startMQTTState(PersistenceService.getPersistenceTopic())
    }

    /**
     * Without a network it shows an error and stops. Otherwise it turns the refresh spinner on, on
     * the UI thread, before calling the inherited current-version request.
     */
    fun getCurrentVersionDevicesFromApi() {
        if (isDestroyed)
            return
        if (context != null && !AppUtils.isConnectedToNetwork(context)) {
            val message = getString(R.string.internet_disconnected)
            showError(message)
            return
        }
        activity?.runOnUiThread {
            if (swipeLayout != null && !swipeLayout!!.isRefreshing) {
                swipeLayout?.setRefreshing(true)
            }
        }
        requestCurrentVersionDevices()
    }

    /**
     * Performs the same destroyed and network checks, then launches the inherited latest-version
     * request with the collected version tuples.
     */
    fun getLatestVersionDevices(specNames: MutableList<OtaDataRequest>) {
        if (isDestroyed)
            return
        if (context != null && !AppUtils.isConnectedToNetwork(context)) {
            val message = getString(R.string.internet_disconnected)
            showError(message)
            return
        }
        launch { requestLatestVersionDevices(specNames) }
    }

    /**
     * On Dispatchers.Default, it keeps entities whose hardware version is on offer, then looks for
     * an offer per entity. A matching offer has the same model and hardware, a firmware_version
     * equal to the entity's current firmware, a different version, and either no serial or the
     * entity's serial. For example, an entity with model M, hardware H and firmware 1.0, given an
     * offer of M, H, 1.0 to 1.2 with no serial, gets latestVersion 1.2 and its token added. Each
     * offer is consumed, so a second identical entity needs its own offer.
     */
    internal fun handleDisplayLatestVersion(listLatestVersion: MutableList<OtaLatestVersion>?) {
        lifecycleScope.launch {
            LogUtils.d("handleDisplayLatestVersion START")
            withContext(Dispatchers.Default) {
                if (!mDeviceEntities.isNullOrEmpty() && !listLatestVersion.isNullOrEmpty()) {
                    // Danh sach HARDWARE_VERSION se cap nhat
                    val listHardwareVersion = listLatestVersion
                        .map { it.hardware_version }
                    // Loc danh sach device
                    mDeviceEntities = mDeviceEntities!!
                        .filter { listHardwareVersion.contains(it.hardwareVersion) }.toMutableList()
                    // Tim phien ban OTA moi phu hop voi tung thiet bi
                    val updateEntities = mutableListOf<DeviceEntity>()

                    // Emptied before refilling, so tokens from an earlier pass do not carry over
                    // into this result.
                    if (mThingTokens == null) {
                        mThingTokens = ArrayList()
                    } else {
                        mThingTokens?.clear()
                    }
                    mDeviceEntities!!.forEach { mEntity ->
                        val mOtaLatestVersion = listLatestVersion
                            .find {
                                it.model_id == mEntity.modelId &&
                                        it.hardware_version == mEntity.hardwareVersion &&
                                        !TextUtils.isEmpty(mEntity.firmwareVersion) &&
                                        it.firmware_version == mEntity.firmwareVersion &&
                                        it.version != mEntity.firmwareVersion &&
                                        (it.serial_number == null || it.serial_number == mEntity.serialNumber)
                            }
                        if (mOtaLatestVersion != null) {
                            listLatestVersion.remove(mOtaLatestVersion)
                            LogUtils.d("LatestVersion: ${mOtaLatestVersion.version}")
                            mEntity.require = mOtaLatestVersion.require
                            mEntity.latestVersion = mOtaLatestVersion.version
                            if (!updateEntities.contains(mEntity)) {
                                updateEntities.add(mEntity)
                                LogUtils.d("SerialNumber: ${mEntity.serialNumber}")
                            }
                            if (!mThingTokens!!.contains(mEntity.deviceToken)) {
                                mThingTokens!!.add(mEntity.deviceToken)
                            }
                        }
                    }
                    // Loc du lieu update khong bang firmware voi latestFirmware
                    mDeviceEntities = updateEntities
                        .toMutableList()
                        .filter { deviceEntity: DeviceEntity ->
                            !TextUtils.isEmpty(
                                deviceEntity.firmwareVersion
                            )
                                    && !TextUtils.isEmpty(deviceEntity.latestVersion)
                                    && deviceEntity.firmwareVersion != deviceEntity.latestVersion
                        }.toMutableList()
                } else {
                    mDeviceEntities = ArrayList()
                }
                LogUtils.d("handleDisplayLatestVersion END")

                // An empty result stops the spinner, and shows the empty state only when the
                // adapter has no rows either.
                if (mDeviceEntities.isNullOrEmpty()) {
                    activity?.runOnUiThread {
                        swipeLayout?.isRefreshing = false
                        if (mAdapter != null) {
                            if (mAdapter!!.data.isNullOrEmpty()) {
                                showMsgNoDevice(true, "")
                            }
                        }
                    }
                } else {
                    // Called from this background context; handleResponse blocks this worker until
                    // its filtering step ends.
                    handleResponse()
                }

                // Back on Dispatchers.Main, the update-all icon is enabled only when tokens were
                // collected, and those tokens are then used to fetch update progress.
                withContext(Dispatchers.Main) {
                    view!!.findViewById<ImageView?>(R.id.img_setting)?.apply {
                        isEnabled = !mThingTokens.isNullOrEmpty()
                    }
                    if (!mThingTokens.isNullOrEmpty()) {
                        getUpdateOtaState()
                    }
                }
            }
        }
    }

    /**
     * Sends the "update" command for one device. On success it shows a toast and subscribes the
     * state topics: the gateway topic when a gateway id exists, otherwise one per device. Errors
     * and failures close the dialog and show the message. After a token refresh, the same call is
     * made again. A null or empty token, or a destroyed fragment, ends the call at once.
     */
    fun updateDeviceOta(deviceToken: String?) {
        Log.i("DeviceManagementFragment", "updateDeviceOta - $deviceToken")
        if (isDestroyed || TextUtils.isEmpty(deviceToken)) return

        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val updateOtaRequest =
            OtaRequest(COMMAND_UPDATE, deviceToken)
        val callOtaUpdate = ApiUtils.getOtaService().updateVersionOta(accessToken, homeToken, updateOtaRequest)

        showProcessDialog(false)
        ApiCallListener.callApi(activity,
            callOtaUpdate,
            API_NAME_GET_LATEST_VERSION,
            object : ApiResponseListener<BaseResponse<Any?>> {
                override fun success(strApiName: String, response: BaseResponse<Any?>) {
                    showToast(requireContext(), R.string.ota_in_progress)
                    dismissProcessDialog()
                    LogUtils.d("Call update OTA device successful")
                    if (!TextUtils.isEmpty(mGatewayId)) {
                        initStateTopics()
                    } else {
                        initStateTopicsNoGateway()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LATEST_VERSION == strApiName) {
                        updateDeviceOta(deviceToken)
                    }
                }
            })
    }

    /**
     * Sends "update_all" with the gateway id, or an empty string when there is none. Success,
     * error and token-refresh handling work the same way as in updateDeviceOta, under its own tag.
     */
    fun updateOtaAllDevices() {
        if (isDestroyed)
            return

        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val refreshCurrentVerRequest =
            OtaRequest(COMMAND_UPDATE_ALL, AppTokenManager.getInstance().getGatewayPw(context) ?: "")
        val callRefreshCurrentVersion =
            ApiUtils.getOtaService().refreshCurrentVersion(accessToken, homeToken, refreshCurrentVerRequest)

        showProcessDialog(false)
        ApiCallListener.callApi(activity,
            callRefreshCurrentVersion,
            API_NAME_GET_CURRENT_VERSION,
            object : ApiResponseListener<BaseResponse<Any?>> {
                override fun success(strApiName: String, response: BaseResponse<Any?>) {
                    dismissProcessDialog()
                    showToast(requireContext(), R.string.ota_in_progress)
                    LogUtils.d("Call update OTA all device successful")
                    if (!TextUtils.isEmpty(mGatewayId)) {
                        initStateTopics()
                    } else {
                        initStateTopicsNoGateway()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_CURRENT_VERSION == strApiName) {
                        updateOtaAllDevices()
                    }
                }
            })
    }

    /**
     * Sends mThingTokens to the OTA state API, so it must not be called while that list is null;
     * both callers check that it is non-empty first. A response with data is stored and displayed.
     * A null response, or one without data, only closes the dialog. Errors are shown on the UI
     * thread, and a token refresh repeats the request.
     */
    private fun getUpdateOtaState() {
        lifecycleScope.launch {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val service =
                ApiUtils.getOtaService()
                    .getUpdateOtaState(
                        accessToken,
                        OtaStateRequest(mThingTokens!!)
                    )
            ApiCallListener.callApi(
                activity as Activity?,
                service,
                "GetUpdateOtaState",
                object : ApiResponseListener<OtaStateResponse?> {
                    override fun success(
                        strApiName: String,
                        response: OtaStateResponse?
                    ) {
                        if (response == null || response.data == null) {
                            dismissProcessDialog()
                        } else {
                            mOtaStateList = response.data?.toMutableList()
                            handleDisplayUpdateOtaState()
                        }
                    }

                    override fun error(
                        strApiName: String,
                        error: String
                    ) {
                        activity?.runOnUiThread { showError(error) }
                    }

                    override fun failure(
                        strApiName: String,
                        error: String
                    ) {
                        activity?.runOnUiThread { showError(error) }
                    }

                    override fun refreshTokenCompleted(strApiName: String) {
                        // Goi lai API sau khi token da duoc lam moi
                        if ("GetUpdateOtaState" == strApiName) {
                            getUpdateOtaState()
                        }
                    }
                })
        }
    }

    /**
     * For each state from the API, it finds the entity by thing token, marks it as loading and
     * builds its detailInfo. Progress is reset to "0" for any state other than "Updating", unless
     * updateResult is the text "null", in which case progress is kept as reported. The adapter
     * then gets the full list, or only the names containing the search text, ignoring case.
     */
    fun handleDisplayUpdateOtaState() = launch {
        mOtaStateList?.forEach { ota: OtaStateData ->
            val deviceEntity = mDeviceEntities?.firstOrNull {
                it.deviceToken == ota.thing_token
            }
            if (deviceEntity != null) {
                ota.deviceEntity = deviceEntity
                deviceEntity.isLoadingOtaState = true
                val detailInfo = DeviceUtils.getDeviceObject(
                    deviceEntity,
                    ota.progress,
                    ota.sub_state
                )
                if (UPDATE_RESULT_NULL != ota.updateResult) {
                    if (detailInfo?.state != "Updating") detailInfo?.progress = "0"
                }
                deviceEntity.detailInfo = detailInfo
            }
        }
        val searchText = view?.findViewById<SearchEditText>(R.id.searchView)?.text?.toString() ?: ""
        mAdapter?.setNewData(
            if (searchText.isEmpty()) mDeviceEntities
            else mDeviceEntities?.filter { it.deviceName?.contains(searchText, true) ?: false }
        )
        dismissProcessDialog()
    }

    /**
     * The list comes from the home's device assignments (requestListDevice).
     */
    fun getListDevice() {
        if (isDestroyed)
            return
        // Without a network it shows an error and does not request anything.
        if (context != null && !AppUtils.isConnectedToNetwork(context)) {
            val strError = getString(R.string.internet_disconnected)
            showError(strError)
            return
        }
        // The spinner is stopped before the list request starts.
        if (swipeLayout != null && swipeLayout!!.isRefreshing) {
            swipeLayout?.setRefreshing(false)
        }
        requestListDevice()
    }

    /**
     * Runs with runBlocking on the calling thread, so the caller waits while filterDevices runs on
     * Dispatchers.IO. If mDeviceEntities is null, the filter step is skipped and filteredDevices
     * stays null. The UI work is then posted to the activity's UI thread: it replaces the list
     * with the filtered copy and shows either the empty state or the adapter data.
     */
    fun handleResponse() = runBlocking {
        var filteredDevices: MutableList<DeviceEntity>? = null
        withContext(Dispatchers.IO) {
            LogUtils.d("DeviceManagement mDeviceEntities: " + Gson().toJson(mDeviceEntities ?: return@withContext))
            filteredDevices = filterDevices(mDeviceEntities)
        }
        requireActivity().runOnUiThread {
            filteredDevices
                ?.let {
                    mDeviceEntities = it.toMutableList()
                }
            val searchEditText =
                requireView().findViewById<SearchEditText>(R.id.searchView)
            val searchText = searchEditText?.text?.toString() ?: ""
            if (searchText.isEmpty()) {
                if (mDeviceEntities.isNullOrEmpty()) {
                    showMsgNoDevice(true, "")
                } else {
                    showMsgNoDevice(false, "")
                    mAdapter?.setNewData(mDeviceEntities)
                }
            } else {
                // Entities with a null deviceName never match a search.
                val filterDevices = mDeviceEntities?.filter {
                    it.deviceName?.contains(
                        searchText, true
                    ) ?: return@filter false
                }
                // "No device found" for this text appears only when devices exist but none match.
                // With no devices at all, the else branch hides the message and gives the adapter
                // an empty result.
                if (filterDevices.isNullOrEmpty() && !mDeviceEntities.isNullOrEmpty()) {
                    showMsgNoDevice(true, searchText)
                } else {
                    showMsgNoDevice(false, "")
                    mAdapter?.setNewData(filterDevices)
                }
            }
            LogUtils.d("Complete........")
            // Subscribes MQTT topics and, when update tokens exist, re-reads OTA state after every
            // redraw, and that includes each search keystroke.
            setTopic(mDeviceEntities)

            dismissProcessDialog()
            if (!mThingTokens.isNullOrEmpty()) {
                getUpdateOtaState()
            }
        }
    }

    /**
     * Sets the visibility of the empty-state views from isShow, search mode, the search text and
     * whether devices exist. For example, in search mode with text "lamp", isShow true and devices
     * present, the no-data layout and the not-found icon show, the device and add-device layouts
     * hide, and the text reads "no device found". Outside search mode with no devices, the no-data
     * and add-device layouts show.
     */
    fun showMsgNoDevice(isShow: Boolean, searchContent: String) {
        val noDataYeLayout =
            requireView().findViewById<LinearLayout>(R.id.layout_no_data)
        noDataYeLayout?.visibility = if (isShow) View.VISIBLE else View.GONE
        val devicesLayout =
            requireView().findViewById<RelativeLayout>(R.id.layout_devices)
        devicesLayout?.visibility =
            if (isShow && (mDeviceEntities.isNullOrEmpty() || searchModeEnable)) View.GONE else View.VISIBLE
        val addDeviceLayout =
            requireView().findViewById<LinearLayout>(R.id.ln_add_device)
        addDeviceLayout?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && (!isShow || searchModeEnable)) View.GONE else View.VISIBLE
        val searchIcon =
            requireView().findViewById<ImageView>(R.id.img_search)
        searchIcon?.visibility =
            if (searchModeEnable && searchContent.isEmpty() && !mDeviceEntities.isNullOrEmpty()) View.VISIBLE else View.GONE
        val noDataFoundIcon =
            requireView().findViewById<ImageView>(R.id.img_no_data_found)
        noDataFoundIcon?.visibility =
            if (searchModeEnable && searchContent.isNotEmpty() && !mDeviceEntities.isNullOrEmpty()) View.VISIBLE else View.GONE


        val noDataYet = requireView().findViewById<TextView>(R.id.no_data_yet)
        noDataYet?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && searchModeEnable) View.VISIBLE else View.GONE

        noDataYet?.text =
            if (searchModeEnable && searchContent.isNotEmpty()) resources.getText(R.string.no_device_found)
            else resources.getText(R.string.please_enter_search_keywords)
    }

    /**
     * This screen always reports light mode.
     */
    override fun getDarkMode() = false
    /**
     * Swipe-to-refresh and a gateway coming back online both reload from the start of the chain
     * through getListDevice.
     */
    override fun onRefresh() {
        LogUtils.d("DeviceManagementFragment onRefresh")
        getListDevice()
    }

    /**
     * Returns null for null input. Otherwise it returns a new list without entities that have an
     * empty type token, a status of "deleting", or a type token containing any of the listed
     * infrastructure type strings. The check is a substring match, so a longer token that contains
     * the Gateway type string is dropped too. It locks on the list instance it was given.
     */
    fun filterDevices(deviceEntities: MutableList<DeviceEntity>?): MutableList<DeviceEntity>? {
        if (deviceEntities == null) return null
        synchronized(deviceEntities) {
            val newDeviceEntities = mutableListOf<DeviceEntity?>()
            for (deviceEntity in deviceEntities) {
                val typeToken = deviceEntity.deviceTypeToken ?: ""
                if (!typeToken.isNullOrEmpty() && deviceEntity.status != "deleting") {
                    var isMatch = false
                    val listLocationDevices: MutableList<String> =
                        mutableListOf(
                            ThingType.MqttBroker.type,
                            ThingType.WeatherForecast.type,
                            ThingType.AreaStatus.type,
                            ThingType.Coordinator.type,
                            ThingType.Gateway.type,
                            ThingType.UdpBridge.type,
                            ThingType.WeatherApi.type,
                            ThingType.VirtualDevice.type
                        )
                    for (typeLocation : String in listLocationDevices) {
                        if (typeToken.contains(typeLocation)) {
                            isMatch = true
                            break
                        }
                    }
                    if (!isMatch)  newDeviceEntities.add(deviceEntity)
                }
            }
            // The list holds only the non-null entities added above, so it is returned as a list
            // of DeviceEntity.
            return newDeviceEntities as MutableList<DeviceEntity>?
        }
    }

    /**
     * Shows the cancel text. With empty search text and devices present, it shows only the search
     * prompt; otherwise handleResponse redraws the list for the current text.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        val searchEditText = requireView().findViewById<SearchEditText>(R.id.searchView)
        val searchText = searchEditText?.text?.toString() ?: ""
        if (searchText.isEmpty()) {
            if (!mDeviceEntities.isNullOrEmpty()) {
                showMsgNoDevice(true, searchText)
                return
            }
        }
        handleResponse()
    }

    private fun disableSearchMode() {
        // Returns early when the fragment is not added, because the steps below need the activity
        // and the view.
        if (!isAdded) return

        // Search mode is switched off before the text is cleared, so the watcher's empty-text
        // redraw already sees it off; handleResponse then restores the full list.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
        handleResponse()
    }
}

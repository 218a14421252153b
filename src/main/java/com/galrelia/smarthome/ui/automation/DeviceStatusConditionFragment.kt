/*
 * Shows a two-column grid of devices that the user can pick for an automation's device-status
 * trigger or condition. Arguments decide whether sensors or a fixed set of controllable types are
 * listed, and which devices to hide because rules or item names already use them. onViewCreated
 * loads rooms through AreaViewModel, and getListDevice fetches assignments, filters them off the
 * main thread into mDeviceEntities, then calls handleResponse. handleResponse is the one rendering
 * step: search mode, search text and the selected room all feed it, and every event that changes
 * them calls it again. A tap opens a trigger or condition fragment chosen by the device's type
 * token.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Acts as the click listener for both adapters: device cards report to onItemClicked and room
 * chips to onRoomSelected.
 */
class DeviceStatusConditionFragment : BaseFragment(), ActionDeviceAdapter.ItemClickListener,
    ChooseRoomAdapter.ItemClickListener {

    /**
     * Created in initRecycler; onMessageEvent, handleResponse and onItemClicked dereference it
     * with !!, so they must not run before initRecycler.
     */
    private var mDeviceAdapter: ActionDeviceAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    /**
     * Read in onCreateView; when matching mItemNames, the prefix "<mGwId>_" is stripped from each
     * device token.
     */
    private var mGwId = ""
    private var mHomeToken: String? = null
    /**
     * Index into mAreaRooms. Index 0 is the all-rooms entry added at the head, so 0 turns room
     * filtering off.
     */
    private var mPositionRoom = 0
    private var mScreenSize = 0.0
    /**
     * True from the moment the search field gains focus until disableSearchMode. It switches
     * handleResponse from room filtering to name search and changes which empty-state views show.
     */
    private var searchModeEnable = false

    /**
     * From "is_trigger". It chooses between trigger and condition fragments, and in sensor mode it
     * also removes environment sensors from the list.
     */
    private var mIsAddTrigger = false
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Filled from the first observer emission only. After that it always holds at least the blank
     * all-rooms entry, so later emissions are ignored.
     */
    private var mAreaRooms: MutableList<AreaEntity>? = null
    /**
     * Any device whose Gson JSON contains one of these rules' configuration itemName values is
     * hidden. The rules are also passed on to the detail fragment that is opened.
     */
    private var mRules: ArrayList<BaseRule>? = null
    /**
     * The filtered result of the last load. It is replaced as a whole on the main thread;
     * handleResponse only reads it and builds new lists for display.
     */
    private var mDeviceEntities: MutableList<DeviceEntity> = mutableListOf()
    private val mAreaViewModel: AreaViewModel by lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }
    /**
     * Set just before the API call and cleared in success, error and failure, so overlapping
     * getListDevice calls are dropped.
     */
    private var mIsLoadingDevice = false
    private var mChooseRoomAdapter: ChooseRoomAdapter? = null
    private var mIsShownSensor: Boolean = false
    /**
     * From "list_device_token". A device is hidden when an entry equals its item_name or contains
     * its gateway-stripped token.
     */
    private var mItemNames: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mIsAddTrigger = it.getBoolean("is_trigger", false)
            mIsShownSensor = it.getBoolean("is_sensor", false)
            // The keys are only present when newInstance received non-empty lists, so mRules and
            // mItemNames stay null otherwise. The cast is unchecked.
            if (it.containsKey("list_rule")) mRules =
                it.getSerializable("list_rule") as ArrayList<BaseRule>?
            if (it.containsKey("list_device_token")) mItemNames =
                it.getStringArrayList("list_device_token")
        }
        initProgressDialog()
        mScreenSize = getSizeScreen()
    }

    /**
     * When an event bus delivers a Message whose what equals TYPE_DIMENSION_CHANGE, the grid is
     * redrawn in place with no reload. POSTING runs this on the poster's thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        if (update != null && ParamsConstant.TYPE_DIMENSION_CHANGE == update.what) {
            mDeviceAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_device_status, container, false)
        // Returning true consumes every touch on the root, so touches never fall through to
        // whatever is under this added fragment.
        v.setOnTouchListener { _, _ -> true }
        // The gateway value and home token are read here, once a context is available, and reused
        // for filtering and for loading rooms.
        mGwId = AppTokenManager.getInstance().getGatewayPw(context)
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        setMarginStatusBar(v, R.id.height_status_bar)
        if (mIsShownSensor) {
            setTitle(v, getString(R.string.sensor_status))
        } else {
            setTitle(v, getString(R.string.device_status))
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing the text fires the TextWatcher from setupSearch, which renders the list again.
        view.findViewById<SearchEditText>(R.id.searchView)?.onRightDrawableClicked {
            it.text.clear()
        }

        // getListDevice runs before initRecycler. Its success path ends in handleResponse, which
        // needs mDeviceAdapter, so this order relies on the API response arriving only after this
        // method returns.
        setupSearch()
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.layoutManager = layoutManager
        // Both room labels stay hidden, although the room count text is still filled in later.
        requireView().findViewById<TextView>(R.id.txt_rooms).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.num_room).visibility = View.GONE
        mChooseRoomAdapter = ChooseRoomAdapter(context)
        mChooseRoomAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.adapter = mChooseRoomAdapter
        mAreaViewModel.getAreaRoom(mHomeToken)?.observe(viewLifecycleOwner) { areaRooms ->
            if (mAreaRooms.isNullOrEmpty()) {
                mAreaRooms = areaRooms
                if (!mAreaRooms.isNullOrEmpty()) {
                    // Names are compared case-insensitively. A pair where either name is null
                    // compares as equal.
                    mAreaRooms!!.sortWith { o1, o2 ->
                        if (o1.name != null && o2.name != null) {
                            o1.name.compareTo(o2.name, true)
                        } else {
                            0
                        }
                    }
                }
                // Entry at position 0 stands for all rooms
                mAreaRooms!!.add(0, AreaEntity())
                // The count leaves out the all-rooms entry: four entries in mAreaRooms show "(3 "
                // followed by the room string and ")".
                activity?.runOnUiThread {
                    mChooseRoomAdapter?.addDatas(mAreaRooms)
                    requireView().findViewById<TextView>(R.id.num_room)?.text =
                        "(" + (mAreaRooms!!.size - 1) + " " + getString(R.string.room) + ")"
                }
            }
        }

        // Loaded before getListDevice because the background filtering reads mDeviceTypes. When
        // the list is null or empty, the area and device-type update step is skipped.
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        getListDevice()
        initHeader()
        initRecycler()

    }

    /**
     * Swipe-to-refresh reloads the list. While a load is running, the mIsLoadingDevice guard drops
     * the refresh.
     */
    override fun onRefresh() {
        super.onRefresh()
        getListDevice()
    }

    /**
     * Loads the home's assignments and reduces them to the devices this screen may offer. It calls
     * the service with the fixed arguments 0 and 500, then runs the filters in order: device type,
     * then rules, then item names. Finally it hands the result to handleResponse.
     */
    fun getListDevice() {
        // A destroyed fragment or a load already in progress skips the request. In that case the
        // else branch only resets the flag.
        if (!isDestroyed() && !mIsLoadingDevice) {
            swipeLayout?.isRefreshing = true
            mIsLoadingDevice = true
            val token = AppTokenManager.getInstance().getAccessToken(context)
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            val getListDeviceApi =
                ApiUtils.getDeviceService()?.getListAssignments(token, homeToken, 0, 500)
            LogUtils.d("URL deviceApi: " + getListDeviceApi!!.request().url())
            ApiCallListener.callApi(activity, getListDeviceApi, API_NAME_GET_LIST_DEVICE,
                object : ApiResponseListener<DeviceEntityResponse> {
                    override fun success(strApiName: String, response: DeviceEntityResponse) {
                        swipeLayout?.isRefreshing = false
                        mIsLoadingDevice = false
                        // A null or empty list takes the else branch, which empties the screen
                        // instead of keeping stale devices.
                        val deviceEntities =
                            response.data?.assignmentList as MutableList<DeviceEntity>?
                        if (!deviceEntities.isNullOrEmpty()) {
                            // Filtering runs on Dispatchers.Default into a local list. The result
                            // is stored in mDeviceEntities and handleResponse runs back on Main,
                            // because it touches views.
                            launch {
                                val filtered = withContext(Dispatchers.Default) {
                                    // This local has the same name as the field, so every
                                    // mDeviceEntities inside this block up to the returned value
                                    // means the local, and the field is untouched off the main
                                    // thread.
                                    var mDeviceEntities: MutableList<DeviceEntity> = mutableListOf()
                                    if (deviceEntities.isNotEmpty()) {
                                        var devices: List<DeviceEntity> = deviceEntities
                                        if (!mDeviceTypes.isNullOrEmpty()) {
                                            devices = getUpdateAreaAndDeviceType(
                                                deviceEntities, listAreaRooms, mDeviceTypes!!
                                            )
                                        }

                                        // The result of filterDevices is dereferenced with !! in
                                        // both branches below.
                                        val filteredDevices = DeviceUtils.filterDevices(devices)
                                        // Sensor mode keeps tokens that contain
                                        // ThingType.Sensor.type or equal one of the listed sensor,
                                        // lock and leak types. Otherwise only non-null devices
                                        // whose non-empty token equals one of six dimmer, RGB,
                                        // light, siren or virtual types remain. For example, a
                                        // token equal to ThingType.VinSmartDimmer.type survives
                                        // only outside sensor mode.
                                        mDeviceEntities =
                                            if (mIsShownSensor) filteredDevices!!.filter { deviceEntity ->
                                                deviceEntity.deviceTypeToken.contains(ThingType.Sensor.type) || deviceEntity.deviceTypeToken == ThingType.XiaomiLock.type || deviceEntity.deviceTypeToken == ThingType.VinWaterLeak.type || deviceEntity.deviceTypeToken == ThingType.MotionSensor.type || deviceEntity.deviceTypeToken == ThingType.SmokeSensor.type || deviceEntity.deviceTypeToken == ThingType.SensorEnvironment.type || deviceEntity.deviceTypeToken == ThingType.XiaomiSmoke.type || deviceEntity.deviceTypeToken == ThingType.XiaomiWaterLeak.type || deviceEntity.deviceTypeToken == ThingType.LumiMotionSensor.type
                                            }.toMutableList() else filteredDevices!!.filter { deviceEntity ->
                                                deviceEntity != null && !TextUtils.isEmpty(deviceEntity.deviceTypeToken) && (deviceEntity.deviceTypeToken == ThingType.VinSmartDimmer.type || deviceEntity.deviceTypeToken == ThingType.VinsmartRgbController.type || deviceEntity.deviceTypeToken == ThingType.LightPhilips.type || deviceEntity.deviceTypeToken == ThingType.LightPhilipsZigbee.type || deviceEntity.deviceTypeToken == ThingType.VinsmartSiren.type || deviceEntity.deviceTypeToken == ThingType.VirtualDevice.type)
                                            }.toMutableList()
                                        if (mIsShownSensor) {
                                            // Environment sensors are offered only for conditions.
                                            // That is why onItemClicked opens
                                            // ConditionEnvironmentSensorFragment for them without
                                            // checking mIsAddTrigger.
                                            if (mIsAddTrigger) {
                                                mDeviceEntities = mDeviceEntities.filter { deviceEntity ->
                                                    deviceEntity.deviceTypeToken != ThingType.SensorEnvironment.type
                                                }.toMutableList()
                                            }
                                        } else {
                                            if (mDeviceEntities.isNotEmpty()) {
                                                val gateway = deviceEntities
                                                    .filter { deviceEntity ->
                                                        !TextUtils.isEmpty(deviceEntity.deviceTypeToken) && ThingType.VinsmartSwitch1.type == deviceEntity.deviceTypeToken || ThingType.VinsmartSwitch2.type == deviceEntity.deviceTypeToken || ThingType.VinsmartSwitch3.type == deviceEntity.deviceTypeToken || ThingType.VinsmartSwitch4.type == deviceEntity.deviceTypeToken || ThingType.SmartPlug.type == deviceEntity.deviceTypeToken || ThingType.VsmartPlug.type == deviceEntity.deviceTypeToken
                                                    }
                                                    .map { gateways -> gateways.configurationGatewayClass.uid }
                                            }
                                        }
                                        // Null item names are kept in this list; the match below
                                        // skips null and empty entries.
                                        val listItemNameRule =
                                            mRules?.map { rule -> rule.configuration?.itemName }
                                        if (!listItemNameRule.isNullOrEmpty()) {
                                            val gson = Gson()
                                            if (mDeviceEntities.isNotEmpty()) {
                                                // The loop walks a copy so removing from the list
                                                // being built does not disturb iteration. The match
                                                // is a substring test on the device's whole JSON, so
                                                // an item name found in any field hides the device.
                                                // A device matching two names is removed once; the
                                                // second remove does nothing.
                                                val removeDevices = mDeviceEntities.toMutableList()
                                                for (device in removeDevices) {
                                                    val json = gson.toJson(device)
                                                    for (i in listItemNameRule) {
                                                        if (i != null && !TextUtils.isEmpty(i) && json.contains(
                                                                i
                                                            )
                                                        ) {
                                                            mDeviceEntities.remove(device)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // This runs on whatever the rule filter left, and also when
                                    // mDeviceTypes was empty.
                                    if (mDeviceEntities.isNotEmpty()) {
                                        if (!mItemNames.isNullOrEmpty()) {
                                            val removedevices = mDeviceEntities.toMutableList()
                                            for (device in removedevices) {
                                                // An entry matches if it equals the device's
                                                // item_name or contains the token with "<mGwId>_"
                                                // removed. With mGwId "gw" and token "gw_12", any
                                                // entry containing "12" matches. A token without
                                                // that prefix is used unchanged.
                                                val findDeviceEntity =
                                                    mItemNames!!.firstOrNull { s ->
                                                        s == device.configurationGatewayClass?.item_name || s.contains(
                                                            (device.deviceToken?.removePrefix(
                                                                "${mGwId}_"
                                                            )).toString()
                                                        )
                                                    }
                                                // firstOrNull gives null when nothing matches, and
                                                // isEmpty treats null as empty, so only a non-empty
                                                // matching entry removes the device.
                                                if (!TextUtils.isEmpty(findDeviceEntity)) {
                                                    mDeviceEntities.remove(device)
                                                }
                                            }
                                        }
                                    }
                                    mDeviceEntities
                                }
                                withContext(Dispatchers.Main) {
                                    mDeviceEntities = filtered
                                    handleResponse()
                                }
                            }
                        } else {
                            // Runs on the callback's thread, without the coroutine, because there
                            // is nothing to filter.
                            mDeviceEntities = mutableListOf()
                            handleResponse()
                        }
                    }

                    // Error and failure are handled the same way: stop the spinner, free the load
                    // flag and show the message. The previous mDeviceEntities remains on screen.
                    override fun error(strApiName: String, error: String) {
                        swipeLayout?.isRefreshing = false
                        mIsLoadingDevice = false
                        showError(error)
                    }

                    override fun failure(strApiName: String, error: String) {
                        swipeLayout?.isRefreshing = false
                        mIsLoadingDevice = false
                        showError(error)
                    }

                    // The retry after a token refresh fires only for this request's name, which
                    // was passed to callApi as API_NAME_GET_LIST_DEVICE.
                    override fun refreshTokenCompleted(strApiName: String) {
                        if (API_NAME_GET_LIST_DEVICE == strApiName) {
                            getListDevice()
                        }
                    }

                })
        } else {
            mIsLoadingDevice = false
        }
    }

    /**
     * Gives the adapter the infrared and icon device-type lists it uses to draw cards, then
     * attaches it to a fixed-size, two-column vertical grid.
     */
    private fun initRecycler() {
        val context = requireContext()
        mDeviceAdapter = ActionDeviceAdapter(context)
        val infraredDeviceTypeList = IrDeviceTypeService.getInfraredDeviceTypeList()
        // The infrared list is added only when it is non-empty. mDeviceTypes is passed as it is,
        // even when null.
        if (infraredDeviceTypeList.isNotEmpty()) {
            mDeviceAdapter!!.addListDeviceType(infraredDeviceTypeList)
        }

        mDeviceAdapter!!.addIconDeviceTypes(mDeviceTypes)
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_device).setHasFixedSize(true)
        mDeviceAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device).adapter = mDeviceAdapter
    }

    /**
     * The back arrow is tinted black. While searching, the first press only leaves search mode;
     * the next press calls backFragment(1).
     */
    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setColorFilter(
            resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            if (searchModeEnable) {
                disableSearchMode()
            } else {
                backFragment(1)
            }
        }
    }

    /**
     * Every text change re-renders through handleResponse. doSearch ignores its argument because
     * handleResponse reads the field itself.
     */
    private fun setupSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    doSearch(s.toString())
                }

                override fun afterTextChanged(text: Editable) {}
                private fun doSearch(text: String) {
                    handleResponse()
                }
            })

        // Gaining focus enters search mode, but losing focus does not leave it. Only the back
        // button or cancel call disableSearchMode.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    enableSearchMode()
                }
            }

        requireView().findViewById<TextView>(R.id.txt_cancel_search).setOnClickListener {
            disableSearchMode()
        }
    }

    /**
     * Rebuilds the grid and the count texts from mDeviceEntities: search text in search mode,
     * otherwise the selected room. It returns early when the fragment is no longer added, as can
     * happen when a response arrives after detach.
     */
    fun handleResponse() {
        if (!isAdded) return
        mDeviceAdapter!!.clearAllData()
        // With no loaded devices, the count reads "0 " plus the lowercased singular word, whatever
        // the mode or room.
        if (mDeviceEntities.isEmpty()) {
            showBackgroundListDeviceBySituation(true)
            val device_non_plural = getString(R.string.device_non_plural)
            requireView().findViewById<TextView>(R.id.txt_device)?.text =
                "0 " + device_non_plural.lowercase(Locale.getDefault())
            requireView().findViewById<TextView>(R.id.txt_search_result)
                ?.text = resources.getString(R.string.no_device_found)
        } else {
            val searchText =
                requireView().findViewById<SearchEditText>(R.id.searchView)?.text?.toString()
            // Both the query and the names are unaccented and lowercased, so matching ignores
            // accents and case.
            val text = StringUtils.unaccent(searchText).lowercase(Locale.getDefault())
            val result: MutableList<DeviceEntity>
            // In search mode, an empty query matches nothing. Entering search mode with a blank
            // field therefore shows no devices and the keyword prompt.
            result = if (searchModeEnable) {
                mDeviceEntities.filter { device ->
                    val deviceName = device.deviceName
                    deviceName != null && text.isNotEmpty() && StringUtils.unaccent(deviceName.lowercase(Locale.getDefault()))
                        .contains(text)
                }.toMutableList()
            } else {
                // The all-rooms entry shows every device that has a name.
                if (mPositionRoom == 0) {
                    mDeviceEntities.filter { it.deviceName != null }.toMutableList()
                } else {
                    // disableSearchMode empties the field, so here the text is usually empty and
                    // contains("") keeps every device before the room filter.
                    val filteredList = mDeviceEntities.filter {
                        StringUtils.unaccent(it.deviceName?.lowercase(Locale.getDefault())).contains(text)
                    }.toMutableList()
                    // A position past the end of mAreaRooms skips the room filter and shows every
                    // device that passed the text filter.
                    if (mPositionRoom < mAreaRooms!!.size) {
                        val areaRoom = mAreaRooms!![mPositionRoom]
                        filteredList.filter { areaRoom.getToken() == it.areaToken }.toMutableList()
                    } else {
                        filteredList
                    }
                }
            }
            showBackgroundListDeviceBySituation(result.isEmpty())
            val sortedList = DeviceUtils.sortListDeviceByName(result)
            mDeviceAdapter?.addDatas(sortedList)
            val size = sortedList.size
            // The plural string is used only for two or more; 0 and 1 use the singular.
            val deviceString = getString(if (size > 1) R.string.device else R.string.device_non_plural)
            val test = StringBuilder()
            test.append(size)
            test.append(" ")
            test.append(deviceString)
            // search_found is formatted with the count text and an empty string. The span start is
            // the length of the template's fixed text (formatted with empty arguments and trimmed)
            // and the end is one character before the end. This lines up with the count when the
            // fixed text comes before the placeholders.
            val searchString = resources.getString(R.string.search_found, test.toString(), "")
            val color = resources.getColor(R.color.colorPrimary)
            requireView().findViewById<TextView>(R.id.txt_device)
                ?.text =
                (size.toString() + " " + deviceString.lowercase(Locale.getDefault()))
            if (size > 0) {
                StringUtils.setTextColorSpan(
                    requireView().findViewById<TextView>(R.id.txt_search_result),
                    searchString,
                    resources.getString(R.string.search_found, "", "").trim().toString().length,
                    searchString.length - 1,
                    color
                )
            } else {
                // With no results, an empty query shows the prompt to enter keywords; a non-empty
                // one shows the not-found message.
                requireView().findViewById<TextView>(R.id.txt_search_result)?.text =
                    resources.getString(if (text.isEmpty()) R.string.please_enter_search_keywords else R.string.no_device_found)
            }
        }
    }

    /**
     * isShow means the current result is empty. In search mode the no-data layout stays visible
     * because it holds the search images: img_search for an empty field, or img_no_data_found when
     * a non-empty query finds nothing. Outside search mode the room bar and count show, and the
     * empty icon and text appear only when isShow is true.
     */
    private fun showBackgroundListDeviceBySituation(isShow: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.layout_no_data)?.visibility =
            if (isShow || searchModeEnable) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.device_room)?.visibility = if (isShow) View.GONE else View.VISIBLE
        if (searchModeEnable) {
            requireView().findViewById<View>(R.id.layout_room)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_search_result)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_device)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_no_item)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_no_device)?.visibility = View.GONE
            if ((requireView().findViewById<SearchEditText>(R.id.searchView)?.text.toString()).isEmpty()) {
                requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility =
                    if (isShow) View.VISIBLE else View.GONE
            }
        } else {
            requireView().findViewById<View>(R.id.layout_room)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_search_result)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_device)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE

            requireView().findViewById<ImageView>(R.id.img_no_item)?.visibility =
                if (isShow) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.txt_no_device)?.visibility =
                if (isShow) View.VISIBLE else View.GONE
        }
    }

    /**
     * Routes by substring tests on the type token. Door, motion, smoke, leak and lock tokens are
     * checked first, then environment sensors, and each branch returns. Everything else opens the
     * trigger or condition device fragment. With a null fragmentManager the tap does nothing.
     */
    override fun onItemClicked(position: Int) {
        val item = mDeviceAdapter!!.getItem(position)
        val token = item!!.deviceTypeToken
        val manager = fragmentManager
        if (manager != null) {
            if (token.contains(ThingType.VinDoorSensor.type) || token.contains(ThingType.LumiMotionSensor.type) || token.contains(
                    ThingType.MotionSensor.type
                ) || token.contains(ThingType.SmokeSensor.type) || token.contains(ThingType.VinWaterLeak.type) || token.contains(
                    ThingType.XiaomiSmoke.type
                ) || token.contains(ThingType.XiaomiWaterLeak.type) || token.contains(
                    ThingType.XiaomiLock.type
                )
            ) {
                if (mIsAddTrigger) FragmentUtils.addFragment(
                    manager,
                    TriggerSensorFragment.newInstance(item, null, mRules),
                    R.id.content,
                    true
                )
                else FragmentUtils.addFragment(
                    manager,
                    ConditionSensorFragment.newInstance(
                        item, null, mRules
                    ),
                    R.id.content, true
                )
                return
            } else if (token.contains(ThingType.SensorEnvironment.type)) {
                FragmentUtils.addFragment(
                    manager,
                    ConditionEnvironmentSensorFragment.newInstance(item),
                    R.id.content, true
                )
                return
            }

            if (mIsAddTrigger) FragmentUtils.addFragment(
                manager,
                TriggerDeviceFragment.newInstance(item, null, mRules),
                R.id.content,
                true
            )
            else FragmentUtils.addFragment(
                manager,
                ConditionDeviceFragment.newInstance(item, null, mRules),
                R.id.content,
                true
            )

        }
    }

    /**
     * Only re-renders from the loaded list, with no new fetch. The adapter is told the position so
     * it can highlight the chip.
     */
    override fun onRoomSelected(position: Int) {
        mPositionRoom = position
        mChooseRoomAdapter?.setPosSelected(position)
        handleResponse()
    }

    /**
     * Shows cancel and re-renders at once. With a blank field this gives the empty search state.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleResponse()
    }

    /**
     * searchModeEnable is cleared first, so the watcher render triggered by setText("") already
     * uses room mode. The final handleResponse then renders again with the field cleared and the
     * focus gone.
     */
    private fun disableSearchMode() {
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
        handleResponse()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    companion object {

        /**
         * Passed to callApi and compared in refreshTokenCompleted, so a token refresh retries only
         * this request.
         */
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            isAddTrigger: Boolean,
            isShownSensor: Boolean,
            rules: ArrayList<out BaseRule?>?,
            itemNames: List<String?>? = null
        ): DeviceStatusConditionFragment {
            val fragment = DeviceStatusConditionFragment()
            val bundle = Bundle()
            bundle.putBoolean("is_trigger", isAddTrigger)
            bundle.putBoolean("is_sensor", isShownSensor)
            if (!rules.isNullOrEmpty()) bundle.putSerializable("list_rule", rules)
            if (!itemNames.isNullOrEmpty()) bundle.putStringArrayList(
                "list_device_token",
                ArrayList(itemNames)
            )
            fragment.arguments = bundle
            return fragment
        }
    }
}

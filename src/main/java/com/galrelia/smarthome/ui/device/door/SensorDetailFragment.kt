/*
 * Shows one sensor device: its live state, its battery level and a paged history of its status
 * records for a chosen day or date range. onViewCreated reads the device from the arguments, sets
 * today as the range and builds the adapter, so onActivityCreated can load the first page.
 * Scrolling to the end, swiping and picking dates all go through initGetStatusDataByTime and
 * getStatusData, which take records from demo data or the device service API and filter them by
 * device type before appending. Live MQTT messages are parsed on UpdateStatusAsync, which writes
 * mDisconnect and mBattery; onPostExecute then redraws the status, battery and state from those
 * shared fields.
 */
package com.galrelia.smarthome.ui.device.door

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.door.Content
import com.galrelia.smarthome.service.model.device.door.DeviceStatusResponse
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.info.DeviceInfoFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import kotlinx.android.synthetic.main.fragment_door_sensor.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import ru.slybeaver.slycalendarview.SlyCalendarDialog
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SensorDetailFragment : DeviceBaseFragment(), SlyCalendarDialog.Callback, AppBarLayout.OnOffsetChangedListener {

    /**
     * Copied from the device in onViewCreated; getStatusData compares it with ThingType values to
     * choose how records are filtered, and the adapter is built with it.
     */
    private var mDeviceTypeToken: String? = null
    private var mDeviceSensor: DeviceEntity? = null
    private var mAdapter: SensorStatusAdapter? = null
    /**
     * Start of the selected range as a "yyyy-MM-dd" string, set to today in onViewCreated;
     * showDatePicker parses it, so it must be non-empty by then.
     */
    private var mCurrentDate = ""
    /**
     * Empty means a single-day range ending on mCurrentDate; otherwise the inclusive last day of
     * the range.
     */
    private var mCurrentEndDate = ""
    private var mDisplayDate = ""
    /**
     * Zero-based page index sent to the API; incremented by the scroll listener and reset to 0 by
     * resetAdapter before a new range or a refresh.
     */
    private var mPage = 0
    private var mPageSize = 100
    private var totalPage = 0
    /**
     * Written by UpdateStatusAsync on its background thread and read on the main thread by
     * updateState and onPostExecute.
     */
    private var mDisconnect: Boolean = false
    /**
     * -1 is passed to updateBattery as the unknown level; a battery value that fails to parse
     * leaves the previous level in place.
     */
    private var mBattery = -1f
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    private var dialogTimePicker: SlyCalendarDialog? = null
    private var openFromNotifySystem = false
    private var isFromNotify = false
    /**
     * Refreshed by each loadDataDemo call; while true, scrolling to the end never asks for another
     * page.
     */
    private var isDemo = false

    override fun getDevice(): DeviceEntity? {
        return mDeviceSensor
    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_door_sensor, container, false)
    }

    /**
     * From a system notification the info screen goes into R.id.container through fragmentManager;
     * otherwise into R.id.content, through childFragmentManager when isFromNotify is set and
     * fragmentManager when it is not.
     */
    override fun handleEditAction() {
        val device = device ?: return
        val frgManager = if (isFromNotify) childFragmentManager else fragmentManager
        if (openFromNotifySystem) {
            FragmentUtils.addFragment(
                fragmentManager, DeviceInfoFragment.newInstance(device, false),
                R.id.container, true
            )
        } else {
            FragmentUtils.addFragment(
                frgManager, DeviceInfoFragment.newInstance(device, false),
                R.id.content, true
            )
        }
    }

    /**
     * Order matters: the arguments are read before mCurrentDate and the adapter are set, and the
     * scroll listener captures the same layoutManager the list uses.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        btn_back?.setOnClickListener { backFragment(1) }

        setupActionDevice()

        setupSwipeRefresh(refresh_layout)

        date_choose?.isSelected = true
        device_status_value?.isSelected = true

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        list_statistic?.layoutManager = layoutManager

        val bundle = arguments
        if (bundle != null) {
            isFromNotify = bundle.getBoolean(KEY_FROM_NOTIFY, false)
            openFromNotifySystem = bundle.getBoolean(KEY_OPEN_FROM_NOTIFY_SYSTEM, false)
            // The arguments must hold a DeviceEntity under "device_data"; with a missing value the
            // non-null cast throws.
            mDeviceSensor = bundle.getSerializable("device_data") as DeviceEntity
            mDeviceTypeToken = mDeviceSensor?.deviceTypeToken ?: ""
            val deviceName = mDeviceSensor?.getDeviceName() ?: ""
            setTitle(view, deviceName)
            // update device img
            device_img?.setImageURI(mDeviceSensor?.deviceType?.imageUrl)

            // Today's date formatted with sdf, so the first load covers the current day from
            // 00:00:00 to 23:59:59.
            val calendar = Calendar.getInstance()
            val currentDate = calendar.time
            mCurrentDate = sdf.format(currentDate)
            // The disconnected flag from the stored entity is applied before any MQTT message
            // arrives.
            initStateData(mDeviceSensor!!.isDisconnected)
            this.initTopic()

            date_timeline?.setOnClickListener { showDatePicker() }
            date_choose?.setOnClickListener { showDatePicker() }

            mAdapter = SensorStatusAdapter(requireContext(), mDeviceTypeToken ?: "")
            list_statistic?.adapter = mAdapter
        }

        // Paging: once the last visible row is the adapter's last item, the next page of the same
        // range is requested.
        list_statistic?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
               if (mAdapter != null && !isDemo) {
                    if (lastVisibleItemPosition == mAdapter!!.itemCount - 1) {
                        if (swipeLayout != null) {
                            // getStatusData switches the refresh spinner on before calling the
                            // API, so this check keeps repeated scroll events from asking for the
                            // same page again while a request is running.
                            if (!swipeLayout!!.isRefreshing) {
                                mPage++
                                initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
                            }
                        }
                    }
                }
            }
        })

        toolbar?.title = ""

        val appBarLayout = requireView().findViewById<AppBarLayout>(R.id.app_bar)
        appBarLayout?.addOnOffsetChangedListener(this)
    }

    /**
     * First load of the day set in onViewCreated; without arguments mCurrentDate stays empty and
     * initStatusData returns at once.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initStatusData(mCurrentDate)
    }

    /**
     * EventBus delivers this on the main thread; only the dismiss-all action matters here, and
     * only the stored picker is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: String) {
        if ("KEY_EVENT_BUS_DISMISS_ALL_DIALOG" == action) {
            if (isAdded) {
                if (dialogTimePicker != null) {
                    dialogTimePicker!!.dismiss()
                }
            }
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {

    }

    private fun initTopic() {
        setTopic(PersistenceService.getPersistenceTopic())
    }

    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * With a stored "openhab_ip" host and the base class reporting openHAB available, connects
     * first if needed and otherwise only subscribes; in all other cases it falls back to
     * startMQTTSw with the same topics.
     */
    private fun startMQTT(vararg topicsFilter: String) {
        if (isDestroyed) {
            return
        }
        val host = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!TextUtils.isEmpty(host) && isOpenHabAvailable) {
            if (!isMqttConnected) {
                startConnectMQTT(host, false, *topicsFilter)
            }else {
                subscribeTopic(*topicsFilter)
            }
        } else {
            startMQTTSw(*topicsFilter)
        }
    }

    /**
     * mDisconnect is set first because updateState reads it; the battery is not redrawn here,
     * since isUpdateBat is false. A JSONException from getSensorState is only logged.
     */
    private fun initStateData(disconnect: Boolean) {
        try {
            mDisconnect = disconnect
            updateStatus(disconnect, false)
            updateState(mDeviceSensor!!.getSensorState())
        } catch (e: JSONException) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Returns early once the fragment is not attached, because getString needs it. A disconnected
     * device gets the disconnected text and the -1 battery level; for a connected one the text is
     * left to updateState.
     */
    private fun updateStatus(disconnect: Boolean, isUpdateBat: Boolean = true) {
        if (!isAdded || isDetached || isDestroyed) {
            return
        }
        if (disconnect) {
            device_status_value?.text = getString(R.string.disconnected)
            updateBattery(-1F)
        } else {
            if (isUpdateBat) {
                updateBattery(mBattery)
            }
        }
    }

    /**
     * The map lookup runs on Dispatchers.Default and the image is set on Main; launchWhenCreated
     * holds the block until the lifecycle is at least CREATED.
     */
    private fun updateBattery(battery: Float): Job {
        return lifecycleScope.launchWhenCreated {
            val pinImage = withContext(Dispatchers.Default) {
                mMapBattery[DeviceUtils.getStateBattery(battery)]
            }
            withContext(Dispatchers.Main) {
                pinImage?.let { battery_value?.setImageResource(it) }
            }
        }
    }

    /**
     * A status that DeviceUtils returns but this map lacks gives null, and the battery image is
     * left unchanged.
     */
    private val mMapBattery = hashMapOf(
        DeviceUtils.BatteryStatus.Full to R.drawable.ic_pin_full,
        DeviceUtils.BatteryStatus.High to R.drawable.ic_pin_high,
        DeviceUtils.BatteryStatus.Normal to R.drawable.ic_pin_normal,
        DeviceUtils.BatteryStatus.Low to R.drawable.ic_pin_low,
        DeviceUtils.BatteryStatus.VeryLow to R.drawable.ic_pin_very_low,
        DeviceUtils.BatteryStatus.Error to R.drawable.ic_pin_error
    )

    /**
     * The code means different things for each group of device types: door, smoke or motion. An
     * unknown code shows "connected", and a type outside all three groups keeps its old text, only
     * recoloured black. Example: a door sensor with DoorState.Close.code shows door_close.
     */
    private fun updateState(msgCode: Int) {
        if (!isAdded || isDetached || isDestroyed) {
            return
        }
        // Disconnected wins over any code: the text turns red and the code is ignored.
        if (mDisconnect) {
            device_status_value?.text = getString(R.string.disconnected)
            device_status_value?.setTextColor(resources.getColor(R.color.red))
            return
        }
        device_status_value?.setTextColor(resources.getColor(R.color.black))
        val deviceToken = device?.deviceTypeToken ?: ""

        if (deviceToken == ThingType.VinDoorSensor.type ||
            deviceToken == ThingType.SensorMagnet.type ||
            deviceToken == ThingType.XiaomiLock.type
        ) {
            when {
                (msgCode == DeviceUtils.DoorState.Open.code) -> {
                    device_status_value?.text = getString(R.string.open)
                }
                (msgCode == DeviceUtils.DoorState.Close.code) -> {
                    device_status_value?.text = getString(R.string.door_close)
                }
                else -> {
                    device_status_value?.text = getString(R.string.connected)
                }
            }
        } else if (deviceToken == ThingType.SmokeSensor.type || deviceToken == ThingType.XiaomiSmoke.type) {
            when {
                (msgCode == DeviceUtils.SmokeState.Fire.code) -> {
                    device_status_value?.text = getString(R.string.has_fire)
                }
                (msgCode == DeviceUtils.SmokeState.Normal.code) -> {
                    device_status_value?.text = getString(R.string.has_no_fire)
                }
                else -> {
                    device_status_value?.text = getString(R.string.connected)
                }
            }
        }
        else if (deviceToken == ThingType.MotionSensor.type || deviceToken == ThingType.LumiMotionSensor.type) {
            when {
                (msgCode == DeviceUtils.MotionState.MotionDetect.code) -> {
                    device_status_value?.text = getString(R.string.motion_detect)
                }
                (msgCode == DeviceUtils.MotionState.NoMotion.code) -> {
                    device_status_value?.text = getString(R.string.no_motion)
                }
                else -> {
                    device_status_value?.text = getString(R.string.connected)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter = null
    }

    /**
     * Same as initGetStatusDataByTime for a single day, except that it also updates the date
     * label; used only for the first load.
     */
    private fun initStatusData(strDate: String) {
        if (mDeviceSensor == null) return
        if (TextUtils.isEmpty(strDate)) return
        val selectedDate = sdf.parse(strDate)
        displaySelectedDay(selectedDate!!)
        // The local day bounds are converted by TimeConvertUtils; the resulting strings are what
        // the API and loadDataDemo receive.
        val startDate = TimeConvertUtils.convertFromCurrentToTimeZone("${strDate} 00:00:00", "yyyy-MM-dd HH:mm:ss")
        val endDate = TimeConvertUtils.convertFromCurrentToTimeZone("${strDate} 23:59:59", "yyyy-MM-dd HH:mm:ss")
        LogUtils.d("startDate: $startDate, endDate: $endDate")
        getStatusData(startDate, endDate)
    }

    /**
     * With an empty end date the range is one day: a start day D gives D 00:00:00 to D 23:59:59.
     * With an end day E it runs to E 23:59:59.
     */
    private fun initGetStatusDataByTime(strDate: String, strDateEnd: String) {
        if (mDeviceSensor == null) return
        if (TextUtils.isEmpty(strDate)) return
        val startDate = TimeConvertUtils.convertFromCurrentToTimeZone("${strDate} 00:00:00", "yyyy-MM-dd HH:mm:ss")
        val endDate = if (TextUtils.isEmpty(strDateEnd)) {
            TimeConvertUtils.convertFromCurrentToTimeZone("${strDate} 23:59:59", "yyyy-MM-dd HH:mm:ss")
        } else {
            TimeConvertUtils.convertFromCurrentToTimeZone("${strDateEnd} 23:59:59", "yyyy-MM-dd HH:mm:ss")
        }
        LogUtils.d("startDate: $startDate, endDate: $endDate")
        getStatusData(startDate, endDate)
    }

    /**
     * The demo path returns before any network call. The API path asks for page mPage of mPageSize
     * records and filters the response by device type before appending it.
     */
    private fun getStatusData(startDate: String, endDate: String) {
        val records = loadDataDemo(startDate, endDate)
        if (records != null) {
            refresh_layout?.setRefreshing(false)
            var msgRe = records
            if (mDeviceTypeToken == ThingType.VinWaterLeak.type
                || mDeviceTypeToken == ThingType.XiaomiWaterLeak.type
                || mDeviceTypeToken == ThingType.SmokeSensor.type
                || mDeviceTypeToken == ThingType.XiaomiSmoke.type
                || mDeviceTypeToken == ThingType.MotionSensor.type
                || mDeviceTypeToken == ThingType.LumiMotionSensor.type
            ) {
                // Demo records only drop "OFF" values; the API path below also drops names
                // containing "_battery" or "tamper".
                msgRe = records.filter { it.getValue() != "OFF" }
            }
            displayStatus(msgRe as MutableList<Content>)
            return
        }
        // The spinner doubles as the in-flight flag that the scroll listener checks.
        if (refresh_layout != null && !refresh_layout.isRefreshing) {
            refresh_layout?.setRefreshing(true)
        }
        val tokenAPI = AppTokenManager.getInstance().getAccessToken(context)
        val sensorToken = mDeviceSensor?.getToken()
        val service = ApiUtils.getDeviceService()
        val call = service.getDoorStatus(tokenAPI, sensorToken, mPage, mPageSize, startDate, endDate)
        ApiCallListener.callApi(activity, call, API_NAME, object : ApiResponseListener<DeviceStatusResponse?> {
            override fun success(strApiName: String?, response: DeviceStatusResponse?) {
                refresh_layout?.setRefreshing(false)
                // A response with no data leaves the list as it is; a null response falls through
                // with a null list, which shows the empty message when the adapter has no rows.
                if (response != null && response.data == null) {
                    return
                }

                var msgRe: List<Content>? = response?.data?.content
                totalPage = response?.data?.totalPages ?: 0
                if (mDeviceTypeToken == ThingType.VinWaterLeak.type
                    || mDeviceTypeToken == ThingType.XiaomiWaterLeak.type
                    || mDeviceTypeToken == ThingType.SmokeSensor.type
                    || mDeviceTypeToken == ThingType.XiaomiSmoke.type
                    || mDeviceTypeToken == ThingType.MotionSensor.type
                    || mDeviceTypeToken == ThingType.LumiMotionSensor.type
                ) {
                    // Water-leak, smoke and motion types lose "OFF" records as well as battery and
                    // tamper entries; the door sensor only loses battery and tamper entries, and
                    // all other types keep every record.
                    msgRe = msgRe?.filter { it.getValue() != "OFF" && !it.getName().contains("_battery") && !it.getName().contains("tamper") }
                } else if (mDeviceTypeToken == ThingType.VinDoorSensor.type) {
                    msgRe = msgRe?.filter { !it.getName().contains("_battery") && !it.getName().contains("tamper") }
                }
                displayStatus(msgRe)
            }

            override fun error(strApiName: String?, error: String?) {
                showError(error!!)
            }

            override fun failure(strApiName: String?, message: String?) {
                showError(message!!)
            }

            // After the token is refreshed, the same range and the current mPage are requested
            // again.
            override fun refreshTokenCompleted(strApiName: String?) {
                if (strApiName == API_NAME) {
                    getStatusData(startDate, endDate)
                }
            }
        })
    }

    /**
     * An empty page after earlier pages keeps the rows already shown; the empty message appears
     * only when the adapter has no rows at all.
     */
    private fun displayStatus(records: List<Content>?) {
        if (records.isNullOrEmpty()) {
            if ((mAdapter?.itemCount ?: 0) == 0) {
                msg_no_info?.visibility = View.VISIBLE
            }
            return
        }
        msg_no_info?.visibility = View.GONE
        mAdapter?.addDatas(records)
    }

    /**
     * A swipe reloads the current range from page 0.
     */
    override fun onRefresh() {
        resetAdapter()
        initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
    }

    private fun resetAdapter() {
        mPage = 0
        mAdapter?.clearAll()
    }

    /**
     * Opens in range mode with the current range preselected; the dialog is kept in a field so the
     * dismiss event can close it.
     */
    private fun showDatePicker() {
        dialogTimePicker = SlyCalendarDialog()
        val isLanguageVN = AppUtils.isCurrentLanguageVi(context)
        dialogTimePicker?.setIsLanguageVN(isLanguageVN)
        dialogTimePicker?.setSingle(false)
        dialogTimePicker?.setCallback(this)
        dialogTimePicker?.setFirstMonday(false)
        dialogTimePicker?.setStartDate(sdf.parse(mCurrentDate))
        if (!TextUtils.isEmpty(mCurrentEndDate)) {
            dialogTimePicker?.setEndDate(sdf.parse(mCurrentEndDate))
        }
        dialogTimePicker?.show(requireFragmentManager(), "date picker")
    }

    /**
     * Each MQTT message starts its own task; the field holds only the latest one.
     */
    override fun onDeviceOtherDisplayValue(infoData: MqttMsgInfo?) {
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(infoData)
    }

    /**
     * A null first date is ignored. Calendar.MONTH counts from 0, so +1 is added; month index 0
     * with day 5 becomes "<year>-1-5", without zero padding, and sdf still parses it.
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        endDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {
        if (firstDate != null) {
            mCurrentDate =
                ((firstDate[Calendar.YEAR].toString() + "-" + (firstDate[Calendar.MONTH] + 1).toString()) + "-" + firstDate[Calendar.DAY_OF_MONTH].toString())
            if (endDate == null) {
                mCurrentEndDate = ""
                val selectedDate = sdf.parse(mCurrentDate)
                displaySelectedDay(selectedDate!!)
            } else {
                mCurrentEndDate =
                    ((endDate[Calendar.YEAR].toString() + "-" + (endDate[Calendar.MONTH] + 1).toString()) + "-" + endDate[Calendar.DAY_OF_MONTH].toString())
                val sDate = sdf.parse(mCurrentDate)
                val eDate = sdf.parse(mCurrentEndDate)
                displaySelectedPeriodDay(sDate, eDate)
            }
            // The adapter is cleared and paging restarts before the new range is loaded, so the
            // old rows are not mixed with the new ones.
            resetAdapter()
            initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
        }
    }

    override fun onCancelled() {

    }


    /**
     * A language stored in the "language" preference takes priority over the device locale.
     * Vietnamese uses sdf3 with a fixed prefix word, and every other language uses English sdf2.
     */
    private fun displaySelectedDay(dateDisplay: Date) {
        val language = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(language)) {
            mDisplayDate = if ("vi" == language) {
                mDisplayDate = sdf3.format(dateDisplay)
                "Ngày $mDisplayDate"
            } else {
                sdf2.format(dateDisplay)
            }
        } else {
            if ("vi" == Locale.getDefault().language) {
                mDisplayDate = sdf3.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = sdf2.format(dateDisplay)
            }
        }
        date_choose?.text = mDisplayDate
    }

    /**
     * Same language rules as displaySelectedDay, but the prefix word goes only before the start
     * date, joined to the end date by " - ".
     */
    private fun displaySelectedPeriodDay(sDate: Date, eDate: Date) {
        var sDateDisPlay: String
        var eDateDisPlay: String
        val language = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                sDateDisPlay = "Ngày " + sdf3.format(sDate)
                eDateDisPlay =  sdf3.format(eDate)
            } else {
                sDateDisPlay = sdf2.format(sDate)
                eDateDisPlay = sdf2.format(eDate)
            }
        } else {
            if ("vi" == Locale.getDefault().language) {
                sDateDisPlay = "Ngày " + sdf3.format(sDate)
                eDateDisPlay =  sdf3.format(eDate)
            } else {
                sDateDisPlay = sdf2.format(sDate)
                eDateDisPlay = sdf2.format(eDate)
            }
        }
        mDisplayDate = "$sDateDisPlay - $eDateDisPlay"
        date_choose?.text = mDisplayDate
    }


    /**
     * Inner class, so it reads and writes the fragment's fields directly from the background
     * thread; the WeakReference is used only to check in onPostExecute that the fragment still
     * exists.
     */
    private inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo, Void, MsgLampColor?>() {
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val infoData = params[0]
            if (infoData != null && mDeviceSensor != null) {
                val token = mDeviceSensor?.getDeviceToken()
                if (token != null) {
                    // Messages for any other device token are dropped.
                    if (token != infoData.thing_token) {
                        return null
                    }
                    val msgSensor = MsgLampColor(0, true)
                    val type = DeviceUtils.getTypeMeasureOrState(infoData)
                    val deviceSensor = device
                    var currentStatus: String? = deviceSensor?.status
                    if (type == "RegisterDevice") {
                        // A null active flag drops the whole message; otherwise the registration
                        // state sets mDisconnect.
                        val isActive = DeviceUtils.isDeviceActive(infoData) ?: return null
                        mDisconnect = !isActive
                    }
                    if (type == "DeviceMeasurement") {
                        // The "_battery" entry is looked up in the message values; a missing entry
                        // becomes "", which fails toFloat and keeps the old level.
                        val battery = AppUtils.getValueFromKeyUndefined(
                            infoData.valuesHash,
                            "_battery"
                        ) ?: ""
                        try {
                            mBattery = battery.toFloat()
                        } catch (e: NumberFormatException) {
                            // keep the previous battery value
                        }
                        val isActive = DeviceUtils.isDeviceActive(infoData) ?: return null
                        currentStatus = (if (isActive) "active" else "off")
                        msgSensor.isActive = currentStatus == "active"
                    }
                    if (type == "refresh") {
                        // Without a refresh service, or a sensor state from it, the message is
                        // dropped; otherwise its active, disconnected and battery values are used.
                        val sensorGet = mRefreshService?.getSensorState(infoData) ?: return null
                        msgSensor.type = type
                        msgSensor.isActive = sensorGet.isActive
                        mDisconnect = sensorGet.isDisconnect!!
                        try {
                            mBattery = sensorGet.battery.toFloat()
                        } catch (e: NumberFormatException) {
                            // keep the previous battery value
                        }
                    } else {
                        // The type is passed through so that onPostExecute redraws the state for
                        // measurement, refresh and registration messages.
                        msgSensor.type = type
                    }
                    return msgSensor
                }
            }
            return null
        }

        /**
         * Runs on the main thread. The status is always redrawn from mDisconnect, and the battery
         * is redrawn from mBattery because isUpdateBat defaults to true.
         */
        override fun onPostExecute(result: MsgLampColor?) {
            if (result == null) return
            if (isDestroyed) return
            if (mFragment.get() == null) {
                return
            }

            updateStatus(mDisconnect)
            if (result.type == "RegisterDevice") {
                // A registration message redraws the stored sensor state with the new disconnected
                // flag.
                initStateData(mDisconnect)
            }
            // The active flag maps to a code per type: motion active means MotionDetect, smoke
            // active means Fire, and for all other types active means Close. So a door sensor with
            // isActive true shows door_close.
            if (result.type == "DeviceMeasurement" || result.type == "refresh") {
                val deviceToken = mDeviceSensor?.deviceTypeToken ?: ""
                if (deviceToken == ThingType.MotionSensor.type || deviceToken == ThingType.LumiMotionSensor.type) {
                    if (result.isActive != null) {
                    val msgCode =
                        if (result.isActive!!) DeviceUtils.MotionState.MotionDetect.code else DeviceUtils.MotionState.NoMotion.code
                    updateState(msgCode)
                }
                } else if (deviceToken == ThingType.SmokeSensor.type || deviceToken == ThingType.XiaomiSmoke.type) {
                    if (result.isActive != null) {
                        val msgCode =
                            if (result.isActive!!) DeviceUtils.SmokeState.Fire.code else DeviceUtils.SmokeState.Normal.code
                        updateState(msgCode)
                    }
                } else {
                    if (result.isActive != null) {
                        val msgCode =
                            if (result.isActive!!) DeviceUtils.DoorState.Close.code else DeviceUtils.DoorState.Open.code
                        updateState(msgCode)
                    }
                }
            }
        }
    }

    /**
     * A null result means "use the API". In demo mode the battery is fixed at 89 and records are
     * generated for the range.
     */
    private fun loadDataDemo(startDate: String, endDate: String): List<Content>? {
        if (!isAdded) return null
        isDemo = isDemoAccount
        if (isDemo) {
            mBattery = 89f
            val sStartDate = Calendar.getInstance()
            // The converted bounds are parsed with the "yyyy-MM-dd'T'HH:mm:ss" pattern, so this
            // relies on TimeConvertUtils producing that form.
            val dateStart = TimeConvertUtils.convertTimeStringToDate(startDate, "yyyy-MM-dd'T'HH:mm:ss")
            sStartDate.time = dateStart

            val sEndDate = Calendar.getInstance()
            val dateEnd = TimeConvertUtils.convertTimeStringToDate(endDate, "yyyy-MM-dd'T'HH:mm:ss")
            sEndDate.time = dateEnd

            return DemoDataUtils.getInstance().fakeHistoryDataByTime(device ?: DeviceEntity(), sStartDate, sEndDate)
        }
        return null
    }

    companion object {
        private const val API_NAME = "GetStatus"
        private const val KEY_FROM_NOTIFY = "from_notify"
        private const val KEY_OPEN_FROM_NOTIFY_SYSTEM = "KEY_OPEN_FROM_NOTIFY_SYSTEM"

        /**
         * The key format for mCurrentDate and mCurrentEndDate; the other two formats are only for
         * the label.
         */
        private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        /**
         * Locale.ENGLISH keeps month abbreviations in English whatever the device locale.
         */
        private val sdf2 = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val sdf3 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            isFromNotify: Boolean = false,
            fromNotifySystem: Boolean = false
        ) =
            SensorDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("device_data", device)
                    putBoolean(KEY_FROM_NOTIFY, isFromNotify)
                    putBoolean(KEY_OPEN_FROM_NOTIFY_SYSTEM, fromNotifySystem)
                }
            }
    }
}

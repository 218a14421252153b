/*
 * Shows a device's status history for one chosen day or a chosen date range, in a list that pages
 * and can be refreshed. On view creation it reads the device from the arguments and builds the
 * adapter. It then observes the home's device list; once that list is non-empty, it finds the
 * parent device and loads the first page for today. Choosing dates, refreshing and scrolling to
 * the end all go through initGetStatusDataByTime into getListDeviceState, which returns either
 * demo history or a door-status API page, and filterBeforeAddData trims that page by device type
 * before appending it. The state shared by these paths is mPage, mCurrentDate and mCurrentEndDate:
 * resetAdapter must zero the page and clear the rows before a new range loads, while scrolling
 * only advances mPage.
 */
package com.galrelia.smarthome.ui.device.info

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.door.Content
import com.galrelia.smarthome.service.model.device.door.DeviceStatusResponse
import com.galrelia.smarthome.service.model.device.door.DoorStatus
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.slybeaver.slycalendarview.SlyCalendarDialog

class DeviceStateFragment : BaseFragment(), SlyCalendarDialog.Callback {

    /**
     * Set by loadDataDemo on every load; while true, the scroll listener never asks for more
     * pages, because demo history arrives in a single batch.
     */
    private var isDemo = false
    private var mAdapter: DeviceStateAdapter? = null

    /**
     * Zero-based page index passed to the API; resetAdapter sets it back to 0 and each scroll to
     * the last row adds one.
     */
    private var mPage = 0
    private var mPageSize = 100
    /**
     * The device whose history is requested; its token goes to the API and its type token picks
     * the filter. It is replaced by the parent when the parent is a smart plug.
     */
    private var mDeviceEntity: DeviceEntity? = null
    private var mParentDevice: DeviceEntity? = null

    /**
     * Start day as a yyyy-MM-dd style string; it stays empty until the first device list arrives,
     * and while empty, refresh and paging do nothing.
     */
    private var mCurrentDate = ""
    /**
     * Empty means a single-day range, so the end of the range falls on mCurrentDate.
     */
    private var mCurrentEndDate = ""
    private var mDisplayDate = ""

    /**
     * The view model is scoped to this fragment and created only on first access.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy { ViewModelProvider(this).get(DeviceViewModel::class.java) }

    override fun getDarkMode(): Boolean
        = isNightMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_device_state, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        val bundle = arguments
        if (bundle != null) {
            // Requires the device to be stored under "device_data", as newInstance does; a missing
            // entry fails this cast.
            mDeviceEntity = bundle.getSerializable("device_data") as DeviceEntity

            setTitle(view, mDeviceEntity?.getDeviceName() ?: "")
            context?.let {
                // Without a context the adapter stays null, and every later mAdapter?. call,
                // including the attach below, does nothing.
                mAdapter = DeviceStateAdapter(it, mDeviceEntity?.getDeviceTypeToken() ?: "")
            }
        }

        val accessTokenHome = AppTokenManager.getInstance().getHomeToken(context)

        // Runs on each emission of the device list, and each non-empty emission reloads page 0
        // through initDeviceState.
        mDeviceViewModel.getDeviceHome(accessTokenHome)?.observe(viewLifecycleOwner) { data ->
            if (data != null && data.isNotEmpty()) {
                mAdapter?.addDeviceEntities(data)
                val parentUID: String? = mDeviceEntity?.getConfigurationGatewayClass()?.parent_uid
                // find returns the first device whose uid equals this device's parent_uid, or null
                // when there is none or parent_uid is null.
                this.mParentDevice = data.find {
                    it.getConfigurationGatewayClass()?.uid == parentUID
                }

                // Only smart plug parents take over as the queried device; any other parent is
                // only kept, and serves as the demo fallback in loadDataDemo.
                if (mParentDevice != null) {
                    if (ThingType.SmartPlug.type == mParentDevice?.getDeviceTypeToken()) {
                        mDeviceEntity = mParentDevice
                    } else if (ThingType.VsmartPlug.type == mParentDevice?.getDeviceTypeToken()) {
                        mDeviceEntity = mParentDevice
                    }
                }

                LogUtils.d(TAG, "initDeviceState")
                initDeviceState()
            }
        }

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }

        // The isRefreshing flag of swipeLayout also marks a load in flight, and the scroll
        // listener below checks it.
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer))
        requireView().findViewById<RelativeLayout>(R.id.date_timeline)?.setOnClickListener {
            showDatePicker()
        }
        requireView().findViewById<TextView>(R.id.date_choose)?.setOnClickListener {
            showDatePicker()
        }

        // The same layout manager instance is captured by the scroll listener, so its visible
        // positions match the list.
        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = mLayoutManager.findLastVisibleItemPosition()
                    mAdapter?.let {
                        if (!isDemo) {
                            // onScrolled fires many times during one fling; requiring isRefreshing
                            // to be false, which getListDeviceState sets before an API call, stops
                            // repeated next-page requests while one is pending.
                            if (lastVisibleItem == it.itemCount - 1
                                && swipeLayout?.isRefreshing == false
                            ) {
                                mPage++
                                initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
                            }
                        }
                    }
                }
            }
        )

        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.adapter = mAdapter
    }

    private fun initDeviceState() {
        // Today is filled in only while no start day has been chosen, so later device-list
        // emissions keep the range the user picked.
        mCurrentDate.takeIf {
            it.isEmpty()
        }?.run {
            val cal = Calendar.getInstance()
            mCurrentDate = sdf.format(cal.time)
            val currentDate = sdf.parse(mCurrentDate)
            displaySelectedDay(currentDate)
        }

        // Covers 00:00:00 of the start day to 23:59:59 of the end day (or the start day when no
        // end date is chosen), converted by TimeConvertUtils before it is sent.
        val startDate = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$mCurrentDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss"
        )
        val endDate = TimeConvertUtils.convertFromCurrentToTimeZone(
            "${mCurrentEndDate.ifEmpty { mCurrentDate }} 23:59:59",
            "yyyy-MM-dd HH:mm:ss"
        )
        LogUtils.d("startDate: $startDate, endDate: $endDate")
        LogUtils.d(TAG, "getListDeviceState - initDeviceState")
        // Clearing first keeps a repeated emission from appending duplicate rows.
        resetAdapter()
        getListDeviceState(startDate, endDate, mPage, mPageSize)
    }

    /**
     * fDate and sDate are the converted start and end times; the paging arguments are passed to
     * the API as given.
     */
    private fun getListDeviceState(fDate: String, sDate: String, page: Int, size: Int) {
        // loadDataDemo returns null for a real account or a detached fragment, and control then
        // falls to the API branch.
        this.loadDataDemo(fDate, sDate)?.let {
            swipeLayout?.isRefreshing = false
            displayData(it as MutableList<Content>)
        } ?: run {
            if (swipeLayout?.isRefreshing == false) swipeLayout?.isRefreshing = true
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val token = mDeviceEntity?.token
            val obCall = ApiUtils.getDeviceService().getDoorStatus(
                accessToken,
                token,
                page,
                size, fDate, sDate
            )
            ApiCallListener.callApi(
                activity as Activity?,
                obCall,
                API_NAME,
                object : ApiResponseListener<DeviceStatusResponse> {
                    override fun success(strApiName: String, response: DeviceStatusResponse?) {
                        swipeLayout?.isRefreshing = false
                        // A missing body only stops the spinner: no rows are added and the no-info
                        // message is not changed.
                        if (response == null || response.data == null) {
                            return
                        }
                        val data: DoorStatus = response.data
                        displayData(data.content)
                    }

                    override fun error(strApiName: String, error: String?) {
                        showError(error!!)
                    }

                    override fun failure(strApiName: String, message: String?) {
                        showError(message!!)
                    }
                })
        }
    }

    private fun displayData(data: MutableList<Content>?) {
        // An empty page shows the no-info message only when the list holds no rows, so an empty
        // later page leaves earlier rows untouched.
        if (data.isNullOrEmpty()) {
            if ((mAdapter?.itemCount ?: 0) == 0) {
                requireView().findViewById<TextView>(R.id.msg_no_info)?.apply {
                    visibility = View.VISIBLE
                }
            }
            return
        }

        // The message is hidden before filtering, so it stays hidden even when the filter removes
        // every entry.
        requireView().findViewById<TextView>(R.id.msg_no_info)?.let {
            it.visibility = View.GONE
        }

        filterBeforeAddData(data)
    }

    private fun filterBeforeAddData(data: MutableList<Content>) {
        // With no device there is no type to filter by, and the page is dropped.
        val deviceEntity = mDeviceEntity ?: return
        // Rules by type: leak, environment, motion and smoke sensors drop "OFF" values and any
        // name containing "_battery" or "tamper"; scene and curtain switches drop both "ON" and
        // "OFF"; the door sensor keeps "OFF" but drops battery and tamper channels. For a motion
        // sensor, an entry with value "ON" named "..._battery" is removed, while value "ON" on
        // another channel is kept.
        val resultList = when (deviceEntity.getDeviceTypeToken()) {
            ThingType.VinWaterLeak.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.SensorEnvironment.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.XiaomiWaterLeak.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.MotionSensor.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.SmokeSensor.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.LumiMotionSensor.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.XiaomiSmoke.type -> data.filter { it.value != "OFF" && !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.VinsmartScene4Old.type -> data.filter { it.value != "OFF" && it.value != "ON" }
            ThingType.VinsmartScene1.type,
            ThingType.VinsmartScene2.type,
            ThingType.VinsmartScene3.type,
            ThingType.VinsmartScene4.type,
            ThingType.CurtainSwitch1.type,
            ThingType.CurtainSwitch2.type,
            ThingType.CurtainSwitch1New.type,
            ThingType.CurtainSwitch2New.type -> data.filter { it.value != "OFF" && it.value != "ON" }
            ThingType.VinDoorSensor.type -> data.filter { !it.name.contains("_battery") && !it.name.contains("tamper") }
            ThingType.VinSmartDimmer.type -> {
                // Uses the first channel linked under the "alarm" key, and falls back to matching
                // any name that contains "_alarm".
                val alarm = mDeviceEntity?.itemChannelLinkHashMap?.get(ALARM_KEY)?.getOrNull(0) ?: ALARM_CHANEL
                data.filter { !it.name.contains(alarm) }
            }
            else -> data.filter { !it.name.contains(PLUG_TP) }
        }.toMutableList()

        // Appends to the rows already shown, which is what lets later pages accumulate.
        mAdapter?.addDatas(resultList)
    }

    override fun onDataSelected(firstDate: Calendar?, secondDate: Calendar?, hours: Int, minutes: Int) {
        if (firstDate != null) {
            // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so month 0
            // and day 5 give "-1-5", which sdf still parses because number width is ignored when
            // parsing.
            mCurrentDate = firstDate.get(Calendar.YEAR).toString() + "-" + (firstDate.get(Calendar.MONTH) + 1) + "-" + firstDate.get(Calendar.DAY_OF_MONTH)
            // With no second date the selection is one day, and the old end date is cleared so it
            // does not carry over.
            if (secondDate != null) {
                mCurrentEndDate = secondDate.get(Calendar.YEAR).toString() + "-" + (secondDate.get(Calendar.MONTH) + 1) + "-" + secondDate.get(Calendar.DAY_OF_MONTH)
                val start = sdf.parse(mCurrentDate)
                val end = sdf.parse(mCurrentEndDate)
                displaySelectedPeriodDay(start, end)
            } else {
                mCurrentEndDate = ""
                val currentDate = sdf.parse(mCurrentDate)
                displaySelectedDay(currentDate)
            }
            // A new range always starts from page 0 on an empty list.
            resetAdapter()
            initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
        }
    }

    private fun initGetStatusDataByTime(startDate: String, endDate: String) {
        // Before the first start day is set there is nothing to query, so refresh and scroll
        // paging stop here.
        if (TextUtils.isEmpty(startDate)) return
        val startTime = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$startDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss"
        )
        // An empty end date makes the range close at 23:59:59 of the start day itself.
        val endTime = if (TextUtils.isEmpty(endDate)) TimeConvertUtils.convertFromCurrentToTimeZone(
            "$startDate 23:59:59",
            "yyyy-MM-dd HH:mm:ss"
        ) else TimeConvertUtils.convertFromCurrentToTimeZone(
            "$endDate 23:59:59",
            "yyyy-MM-dd HH:mm:ss"
        )

        LogUtils.d("startDate: $startTime, endDate: $endTime")
        LogUtils.d(TAG, "getListDeviceState - initGetStatusDataByTime")
        getListDeviceState(startTime, endTime, mPage, mPageSize)
    }

    override fun onRefresh() {
        // Pull-to-refresh reloads the current range from its first page.
        resetAdapter()
        initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
    }

    private fun resetAdapter() {
        mPage = 0
        mAdapter?.clearAll()
    }

    private fun showDatePicker() {
        val callback = SlyCalendarDialog()
        callback.setIsLanguageVN(AppUtils.isCurrentLanguageVi(context))
        // setSingle(false) lets the user pick a range, and the current start and end days are
        // preselected.
        callback.setSingle(false)
        callback.setCallback(this)
        callback.setFirstMonday(false)
        try {
            // If the start day cannot be parsed, for example while it is still empty, the
            // exception is caught and the dialog is not shown.
            callback.setStartDate(sdf.parse(mCurrentDate))
            if (!TextUtils.isEmpty(mCurrentEndDate)) {
                callback.setEndDate(sdf.parse(mCurrentEndDate))
            }
            callback.show(requireFragmentManager(), "date picker")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The saved "language" preference wins over the device locale. Vietnamese shows dd/MM/yyyy
     * after a "Ngày " prefix, and any other language shows English "MMM dd, yyyy".
     */
    private fun displaySelectedDay(dateDisplay: Date) {
        val tagLanguage = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(tagLanguage)) {
            if ("vi" == tagLanguage) {
                mDisplayDate = sdf3.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = sdf2.format(dateDisplay)
            }
        } else {
            val locale = Locale.getDefault()
            if ("vi" == locale.language) {
                mDisplayDate = sdf3.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = sdf2.format(dateDisplay)
            }
        }
        LogUtils.d(TAG, "mDisplayDate: $mDisplayDate")
        requireView().findViewById<TextView>(R.id.date_choose)?.text = mDisplayDate
    }

    /**
     * Uses the same language rule as displaySelectedDay, with both ends formatted alike and joined
     * by " - ".
     */
    private fun displaySelectedPeriodDay(startDate: Date, endDate: Date) {
        val tagLanguage = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(tagLanguage)) {
            if ("vi" == tagLanguage) {
                mDisplayDate =
                    "Ngày " + sdf3.format(startDate) + " - " + sdf3.format(endDate)
            } else {
                mDisplayDate =
                    sdf2.format(startDate) + " - " + sdf2.format(endDate)
            }
        } else {
            val locale = Locale.getDefault()
            if ("vi" == locale.language) {
                mDisplayDate =
                    "Ngày " + sdf3.format(startDate) + " - " + sdf3.format(endDate)
            } else {
                mDisplayDate =
                    sdf2.format(startDate) + " - " + sdf2.format(endDate)
            }
        }
        requireView().findViewById<TextView>(R.id.date_choose)?.text = mDisplayDate
    }

    /**
     * Returns null when the fragment is not attached or the account is not a demo account.
     * Otherwise it parses both times as yyyy-MM-dd'T'HH:mm:ss and builds fake history, using the
     * device, then the parent, then an empty entity.
     */
    private fun loadDataDemo(firstDate: String, secondDate: String): List<Content>? {
        if (!isAdded) return null

        isDemo = isDemoAccount()
        if (isDemo) {
            val cal1 = Calendar.getInstance()
            cal1.time =
                TimeConvertUtils.convertTimeStringToDate(firstDate, "yyyy-MM-dd'T'HH:mm:ss")

            val cal2 = Calendar.getInstance()
            cal2.time =
                TimeConvertUtils.convertTimeStringToDate(secondDate, "yyyy-MM-dd'T'HH:mm:ss")

            return DemoDataUtils.getInstance().fakeHistoryDataByTime(
                mDeviceEntity ?: mParentDevice ?: DeviceEntity(),
                cal1,
                cal2
            )
        }

        return null
    }

    /**
     * Cancelling keeps the current range and the rows already loaded.
     */
    override fun onCancelled() {
    }

    companion object {
        private val TAG = "DeviceStateFragment"
        private const val API_NAME = "GetDeviceStatus"
        private const val PLUG_TP = "plug1_tp"
        private const val ALARM_CHANEL = "_alarm"
        private const val ALARM_KEY = "alarm"
        /**
         * The formatters are shared statics, and sdf uses the default locale from when the class
         * is first initialized.
         */
        private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val sdf2 = SimpleDateFormat(
            "MMM dd, yyyy",
            Locale.ENGLISH
        ) // for display to user in select day
        private val sdf3 = SimpleDateFormat(
            "dd/MM/yyyy",
            Locale.getDefault()
        ) // for display to user in select day

        /**
         * Stores the device under the same "device_data" key that onViewCreated reads back.
         */
        fun newInstance(device: DeviceEntity): DeviceStateFragment {
            val fragment = DeviceStateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}

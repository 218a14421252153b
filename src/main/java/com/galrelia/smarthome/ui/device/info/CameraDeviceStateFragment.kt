/*
 * Shows a paged list of camera activity history for one device over a chosen day or date range.
 * onViewCreated reads the device from the arguments, builds the adapter, and starts today's window
 * through initDeviceState. Three paths can request data: scrolling to the last row asks for the
 * next page, and the calendar callback and pull-to-refresh clear the list and reload from page 0.
 * Every request sends mTimeStart and mTimeEnd, which are epoch seconds kept in fields.
 * mCurrentDate and mCurrentEndDate only drive the label, the picker's preselection and the
 * empty-date guard. Lifecycle callbacks post PingCameraEvent on the default EventBus.
 */
package com.galrelia.smarthome.ui.device.info

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.MsgOwnerChange
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.event.PingCameraEvent
import com.galrelia.smarthome.ui.device.camera.history.HistoryActivityCameraDataToHistoryActivityCameraEntity
import com.galrelia.smarthome.ui.device.camera.history.HistoryActivityCameraEntity
import com.galrelia.smarthome.ui.device.camera.history.HistoryActivityCameraResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Calendar.getInstance
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.slybeaver.slycalendarview.SlyCalendarDialog

class CameraDeviceStateFragment : BaseFragment(), SlyCalendarDialog.Callback {
    private var mAdapter: CameraDeviceStateAdapter? = null
    /**
     * Zero-based page index of the next request. It is reset to 0 whenever the list is cleared and
     * is incremented by the scroll listener.
     */
    private var mPage = 0
    /**
     * Number of rows asked for per request.
     */
    private var mPageSize = 100
    private var isDemo = false
    private var mDeviceEntity: DeviceEntity? = null
    private var mJob: Job? = null

    /**
     * DATE//////////////////////////////////////////////////////////////////////////////////
     */
    private var mCurrentDate = ""
    /**
     * An empty string means a single day was picked. Otherwise it holds the range's last day in
     * the same unpadded year-month-day form as mCurrentDate.
     */
    private var mCurrentEndDate = ""
    /**
     * Label text that is kept so a recreated view can restore it without recomputing it.
     */
    private var mDisplayDate = ""
    /**
     * Start of the requested window, in seconds since the epoch, as sent to
     * getHistoryActivityCamera.
     */
    private var mTimeStart: Long = 0
    /**
     * End of the requested window, in seconds since the epoch. It is either the current time or
     * the next midnight, depending on whether the chosen end day is today.
     */
    private var mTimeEnd: Long = 0
    /**
     * A single calendar dialog instance that is created per view and reused by every
     * showDatePicker call.
     */
    private var newFragment: SlyCalendarDialog? = null

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val bundle = arguments
        if (bundle != null) {
            // Requires that the arguments hold a DeviceEntity under "device_data", as newInstance
            // puts it. The non-null cast throws if the key is missing.
            mDeviceEntity = bundle.getSerializable("device_data") as DeviceEntity
            setTitle(view, if (mDeviceEntity?.deviceName != null) mDeviceEntity?.deviceName!! else "")
            val tokenType = if (mDeviceEntity?.deviceTypeToken != null) mDeviceEntity?.deviceTypeToken!! else ""
            context?.let {
                // The adapter exists only when arguments and a context are present. Otherwise
                // mAdapter stays null, the list gets no adapter, and the scroll listener returns
                // early.
                mAdapter = CameraDeviceStateAdapter(
                    it, tokenType,
                )
                mAdapter!!.setOnCallBack(object : CameraDeviceStateAdapter.OnCallback {
                    override fun onShowDetailStateOfActivityCamera(
                        data: HistoryActivityCameraEntity?,
                    ) {
                        data?.let { showDialogDetailStateActivityCamera(it) }
                    }
                })
            }
        }

        // Created before initDeviceState and the click listeners, so showDatePicker always finds a
        // dialog while the view lives.
        newFragment = SlyCalendarDialog()
        initDeviceState()
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setOnClickListener { backFragment(1) }
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer))
        requireView().findViewById<RelativeLayout>(R.id.date_timeline)
            ?.setOnClickListener { showDatePicker() }
        requireView().findViewById<TextView>(R.id.date_choose)
            ?.setOnClickListener { showDatePicker() }
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                if (mAdapter == null) return
                if (isDemo) return
                // load the next page once the last item is visible
                if (lastVisibleItem == mAdapter!!.itemCount - 1) {
                    // The refresh indicator also acts as an in-flight flag. getListDeviceState
                    // turns it on before calling the API and success turns it off, so further
                    // scroll events during a request do not bump mPage again. With no swipeLayout,
                    // no further page is requested.
                    if (swipeLayout != null && !swipeLayout!!.isRefreshing) {
                        mPage++
                        initGetStatusDataByTime(
                            mCurrentDate, mCurrentEndDate
                        )
                    }
                }
            }
        })
        // Set after the layout manager and scroll listener are attached. If mAdapter is null here,
        // the list is left without an adapter.
        requireView().findViewById<RecyclerView>(R.id.list_statistic)?.adapter = mAdapter
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(ownerChangeMsg: MsgOwnerChange) {
        // POSTING delivers on the poster's thread, so the dismissal is moved to the UI thread. The
        // state-loss variant avoids an exception if the fragment's state has already been saved.
        activity?.runOnUiThread { if (newFragment != null) newFragment?.dismissAllowingStateLoss() }
    }

    override fun onResume() {
        super.onResume()
        // Posts true when resumed and false when stopped. onDestroyView posts true again after the
        // view is torn down.
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post(PingCameraEvent(false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // Dismissing a dialog that was never shown may throw, so the call is wrapped. The
            // field is nulled only when dismiss succeeds.
            newFragment?.dismiss()
            newFragment = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    private fun showDialogDetailStateActivityCamera(data: HistoryActivityCameraEntity) {
        val dialog = DetailStateOfActivityCameraDialog.newInstance(
            data.imageUri ?: "",
        )
        // The detail dialog is added into the container that holds this fragment's own view, which
        // is found through the parent view's id.
        FragmentUtils.addFragment(fragmentManager, dialog, (requireView().parent as ViewGroup).id, false, true)
    }

    /**
     * LOAD LIST DEVICE STATE BY TIME//////////////////////////////////////////////////
     */
    private fun initDeviceState() {
        // mCurrentDate is empty only on the first view of this instance. When the view is
        // recreated, the fields survive, so the earlier window is kept and only the label is
        // restored from mDisplayDate.
        if (mCurrentDate.isEmpty()) {

            /**
             * filter from 0h00 to current time
             */
            val cal = getInstance()
            val formatDate = cal.time
            mCurrentDate = sdf.format(formatDate)

            //set start = 0h00
            val startCal = getInstance()
            startCal[HOUR_OF_DAY] = 0
            startCal[MINUTE] = 0
            startCal[SECOND] = 0
            startCal[MILLISECOND] = 0
            // The window starts at local midnight today, and the millisecond value is divided by
            // 1000 to give seconds.
            mTimeStart = startCal.timeInMillis / 1000

            //set end = current time
            val endCal = getInstance()
            // The end copies the current time of day. For example, at 14:30 the window runs from
            // today's 00:00 to 14:30.
            endCal[HOUR_OF_DAY] = cal[HOUR_OF_DAY]
            endCal[MINUTE] = cal[MINUTE]
            endCal[SECOND] = cal[SECOND]
            endCal[MILLISECOND] = cal[MILLISECOND]
            mTimeEnd = endCal.timeInMillis / 1000
            val date = sdf.parse(mCurrentDate)
            displaySelectedDay(date!!)
        } else {
            requireView().findViewById<TextView>(R.id.date_choose)
                ?.text = mDisplayDate
        }
        val timeStart = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$mCurrentDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss"
        )
        val timeEnd = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$mCurrentDate 23:59:59",
            "yyyy-MM-dd HH:mm:ss"
        )
        Log.d(TAG, "startDate: $timeStart, endDate: $timeEnd")
        Log.d(
            TAG,
            "getListDeviceState - initDeviceState, timeStart: $mTimeStart, timeEnd: $mTimeEnd"
        )
        // The adapter of a new view starts empty, so loading starts again from page 0.
        mPage = 0
        // getListDeviceState is called directly, so the request does not depend on the empty-date
        // guard in initGetStatusDataByTime.
        getListDeviceState(mPage, mPageSize)
    }

    private fun getListDeviceState(page: Int, pageSize: Int) {
        // Turns the indicator on unless a pull-to-refresh has already done so. This marks a
        // request as running for the scroll listener.
        if (swipeLayout != null && !swipeLayout!!.isRefreshing) swipeLayout?.setRefreshing(true)
        val access_token = AppTokenManager.getInstance().getAccessToken(context)
        val callApi = ApiUtils.getDeviceService().getHistoryActivityCamera(
            access_token,
            mDeviceEntity?.deviceToken,
            mTimeStart,
            mTimeEnd,
            page,
            pageSize
        )
        ApiCallListener.callApi(activity, callApi, API_NAME,
            object : ApiResponseListener<HistoryActivityCameraResponse?> {
                override fun success(
                    strApiName: String,
                    response: HistoryActivityCameraResponse?,
                ) {
                    // The indicator is turned off before the null check, so an empty response
                    // still ends the loading state.
                    if (swipeLayout != null) swipeLayout?.setRefreshing(false)
                    if (response == null) return
                    if (response.data != null) {
                        Log.d(
                            "getListDeviceState", "onSuccess page: " + response.page + ", size:"
                                    + response.size + ", total:" + response.total
                        )
                        val converter = HistoryActivityCameraDataToHistoryActivityCameraEntity()
                        val data: MutableList<HistoryActivityCameraEntity> = ArrayList()
                        // Entries for which the converter returns null are dropped. The page
                        // therefore may add fewer rows than response.size.
                        for (cameraData in response.data) {
                            converter.connverter(cameraData)?.let { data.add(it) }
                        }
                        // Rows are appended, not replaced. Callers that start a new window must
                        // clear the adapter first, which resetAdapter does.
                        displayData(data)
                    }
                }

                override fun error(strApiName: String, content: String) {
                    showError(content)
                    Log.d("getListDeviceState", "error")
                }

                override fun failure(strApiName: String, content: String) {
                    showError(content)
                    Log.d("getListDeviceState", "failure")
                }
            })
    }

    private fun displayData(data: List<HistoryActivityCameraEntity>?) {
        // A non-empty page hides the "no info" message and appends its rows. An empty page changes
        // nothing unless the list is still empty. For example, if page 2 comes back empty after
        // 100 rows, the message stays hidden.
        if (data != null && data.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.msg_no_info)
                ?.visibility = View.GONE
            mAdapter?.addDatas(data)
        } else if ((mAdapter?.itemCount ?: 0) == 0) {
            view?.findViewById<TextView>(R.id.msg_no_info)
                ?.visibility = View.VISIBLE
        }
    }

    /**
     * CALENDAR//////////////////////////////////////////////////////////////////////
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        secondDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {
        Log.d(TAG, "onDataSelected firstDate: $firstDate, secondDate: $secondDate")
        val cal = getInstance()
        if (firstDate != null) {
            // MONTH is zero-based, hence the +1. The parts are not zero-padded, and sdf still
            // parses this string later.
            mCurrentDate = firstDate[YEAR].toString() + "-" + (firstDate[MONTH] + 1) + "-" + firstDate[DATE]
            // The time of day on firstDate comes from the picker as delivered.
            mTimeStart = firstDate.timeInMillis / 1000
            if (secondDate == null) {
                mCurrentEndDate = ""
                // Today ends the window at the current time. A past day sets hour 24, which the
                // lenient Calendar rolls to 00:00 of the following day, so the whole day is
                // covered.
                if (isSameDate(cal, firstDate)) {
                    firstDate[HOUR_OF_DAY] = cal[HOUR_OF_DAY]
                    firstDate[MINUTE] = cal[MINUTE]
                    firstDate[SECOND] = cal[SECOND]
                    firstDate[MILLISECOND] = cal[MILLISECOND]
                } else {
                    firstDate[HOUR_OF_DAY] = 24
                    firstDate[MINUTE] = 0
                    firstDate[SECOND] = 0
                    firstDate[MILLISECOND] = 0
                }
                mTimeEnd = firstDate.timeInMillis / 1000
                val date = sdf.parse(mCurrentDate)

                //display date was selected
                displaySelectedDay(date!!)
            } else {
                // The range's last day is used for mTimeEnd with the same today-or-next-midnight
                // rule as a single day. mTimeStart stays at firstDate.
                mCurrentEndDate = "" + secondDate[YEAR] + "-" + (secondDate[MONTH] + 1) + "-" + secondDate[DATE]
                if (isSameDate(cal, secondDate)) {
                    secondDate[HOUR_OF_DAY] = cal[HOUR_OF_DAY]
                    secondDate[MINUTE] = cal[MINUTE]
                    secondDate[SECOND] = cal[SECOND]
                    secondDate[MILLISECOND] = cal[MILLISECOND]
                } else {
                    secondDate[HOUR_OF_DAY] = 24
                    secondDate[MINUTE] = 0
                    secondDate[SECOND] = 0
                    secondDate[MILLISECOND] = 0
                }
                mTimeEnd = secondDate.timeInMillis / 1000
                val date = sdf.parse(mCurrentDate)
                val endDate = sdf.parse(mCurrentEndDate)

                //display period day
                displaySelectedPeriodDay(date!!, endDate!!)
            }
            // A new window always starts from an empty list and page 0, before the first request
            // is made.
            resetAdapter()
            initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
        }
    }

    override fun onCancelled() {}
    /**
     * Compares the calendar day only: day of month, month and year, while time of day is ignored.
     * It returns false if either argument is null.
     */
    private fun isSameDate(calendarSrc: Calendar?, calendarDest: Calendar?): Boolean {
        return calendarSrc != null && calendarDest != null && calendarSrc[DATE] == calendarDest[DATE] && calendarSrc[MONTH] == calendarDest[MONTH] && calendarSrc[YEAR] == calendarDest[YEAR]
    }

    /**
     * Filter data state from start date to end date
     * @param startDate: start date
     */
    private fun initGetStatusDataByTime(startDate: String, endDate: String) {
        // Without a start date, no request is made. This matters only before initDeviceState has
        // filled mCurrentDate.
        if (TextUtils.isEmpty(startDate)) return
        val timeStart = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$startDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss",
        )
        val timeEnd: String = if (TextUtils.isEmpty(endDate)) {
            TimeConvertUtils.convertFromCurrentToTimeZone(
                "$startDate 23:59:59", "yyyy-MM-dd HH:mm:ss",
            )
        } else {
            TimeConvertUtils.convertFromCurrentToTimeZone(
                "$endDate 23:59:59",
                "yyyy-MM-dd HH:mm:ss",
            )
        }
        Log.d(TAG, "startDate: $timeStart, endDate: $timeEnd")
        Log.d(
            TAG, "getListDeviceState - initGetStatusDataByTime timeStart: " + mTimeStart
                    + ", timeEnd: " + mTimeEnd
        )
        // Uses whatever mPage the caller left. resetAdapter sets it to 0 and the scroll listener
        // increments it. The window itself comes from the mTimeStart and mTimeEnd fields.
        getListDeviceState(mPage, mPageSize)
    }

    /**
     * Pull-to-refresh reloads the current window from page 0 after clearing the list. The window
     * bounds themselves are not recomputed.
     */
    override fun onRefresh() {
        resetAdapter()
        initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
    }

    private fun resetAdapter() {
        mPage = 0
        mAdapter?.clearAll()
    }

    private fun showDatePicker() {
        requireView().findViewById<RelativeLayout>(R.id.date_timeline)
            ?.isEnabled = false
        requireView().findViewById<TextView>(R.id.date_choose)
            ?.isEnabled = false
        // Cancelling the earlier job leaves only one re-enable timer running, so rapid taps cannot
        // re-enable the controls early.
        if (mJob != null) {
            mJob?.cancel()
            mJob = null
        }
        // re-enable the date controls after a short delay to block double taps
        mJob = launch {
            // The date controls stay disabled for 1000 ms after each tap, which blocks the dialog
            // from being opened twice.
            delay(1000)
            requireView().findViewById<RelativeLayout>(R.id.date_timeline)
                ?.isEnabled = true
            requireView().findViewById<TextView>(R.id.date_choose)
                ?.isEnabled = true
        }
        val isLanguageVN: Boolean = AppUtils.isCurrentLanguageVi(context)
        newFragment?.setIsLanguageVN(isLanguageVN)
        newFragment?.setSingle(false)
        newFragment?.setCallback(this)
        newFragment?.setFirstMonday(false)
        try {
            // Preselects the current day or range. If either string fails to parse, the exception
            // is caught and the dialog is not shown on this tap.
            newFragment?.setStartDate(sdf.parse(mCurrentDate))
            if (!TextUtils.isEmpty(mCurrentEndDate)) {
                newFragment?.setEndDate(sdf.parse(mCurrentEndDate))
            }
            // Shows the same dialog instance that was created in onViewCreated.
            newFragment?.show(requireFragmentManager(), "date picker")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun displaySelectedDay(dateDisplay: Date) {
        // A saved "language" preference wins over the device locale. Only an empty preference
        // falls back to Locale.getDefault().
        val language: String = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(language)) {
            // Vietnamese uses the word Ngày before a day-first dd/MM/yyyy date. Any other language
            // gets the English MMM dd, yyyy form.
            mDisplayDate = if ("vi" == language) {
                "Ngày " + sdf3.format(dateDisplay)
            } else {
                sdf2.format(dateDisplay)
            }
        } else {
            val locale = Locale.getDefault()
            mDisplayDate = if ("vi" == locale.language) {
                "Ngày " + sdf3.format(dateDisplay)
            } else {
                sdf2.format(dateDisplay)
            }
        }
        Log.d(TAG, "mDisplayDate: $mDisplayDate")
        requireView().findViewById<TextView>(R.id.date_choose)
            ?.text = mDisplayDate
    }

    private fun displaySelectedPeriodDay(startDate: Date, endDate: Date) {
        val language: String = PreferencesUtiles.getSpString(context, "language", "")
        val startDateDisplay: String
        val endDateDisplay: String
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                // Only the start date carries the Ngày prefix, so the range reads as one phrase
                // joined by " - ".
                startDateDisplay = "Ngày " + sdf3.format(startDate)
                endDateDisplay = sdf3.format(endDate)
            } else {
                startDateDisplay = sdf2.format(startDate)
                endDateDisplay = sdf2.format(endDate)
            }
        } else {
            val locale = Locale.getDefault()
            if ("vi" == locale.language) {
                startDateDisplay = "Ngày " + sdf3.format(startDate)
                endDateDisplay = sdf3.format(endDate)
            } else {
                startDateDisplay = sdf2.format(startDate)
                endDateDisplay = sdf2.format(endDate)
            }
        }
        // Stored as well as shown, so a recreated view can restore the label through
        // initDeviceState.
        mDisplayDate = "$startDateDisplay - $endDateDisplay"
        requireView().findViewById<TextView>(R.id.date_choose)
            ?.text = mDisplayDate
    }

    companion object {
        private val TAG = "DeviceStateFragment"
        private const val API_NAME = "GetDeviceStatus"
        /**
         * sdf is the form used both to build and to parse mCurrentDate. sdf2 and sdf3 are used
         * only for the visible label.
         */
        private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val sdf2 = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val sdf3 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        /**
         * Puts the device under the same "device_data" key that onViewCreated reads and casts.
         */
        fun newInstance(device: DeviceEntity): CameraDeviceStateFragment {
            val fragment = CameraDeviceStateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }
}

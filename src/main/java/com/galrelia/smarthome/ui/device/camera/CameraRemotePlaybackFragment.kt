/*
 * Shows a camera's recorded videos for one day or a date range in a three-column grid, loaded from
 * the camera events API one page at a time. On first display the view loads today; choosing dates
 * in the calendar dialog clears the grid and loads that range; scrolling to the end of the current
 * page asks for the next one. Each request turns day bounds into converted timestamps, calls
 * getEvents, and adds every result's videos to the adapter. The date strings, the page counter and
 * the swipe layout's refreshing flag are the state these steps share.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.CameraService
import com.galrelia.smarthome.service.device.camera.CameraEventResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import ru.slybeaver.slycalendarview.SlyCalendarDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Receives the picker's result through SlyCalendarDialog.Callback, which showDatePicker registers
 * as this instance.
 */
class CameraRemotePlaybackFragment : BaseFragment(), SlyCalendarDialog.Callback {
    companion object {
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        /**
         * Formats today and parses the picker's date strings; the two display formats below are
         * used only for the date label.
         */
        private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val monthNameFormat = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val dayMonthYearFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        private const val API_NAME_GET_PLAYBACK = "GET_PLAYBACK"
        private const val TIME_Z = "Z"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment CameraRemotePlaybackFragment.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null): CameraRemotePlaybackFragment {
            val fragment = CameraRemotePlaybackFragment()
            val args = Bundle()
            // A null device is allowed and is stored in the bundle as null.
            args.putSerializable(ARGUMENT_DEVICE, deviceEntity)
            fragment.arguments = args
            return fragment
        }
    }

    private var mDevice: DeviceEntity? = null
    /**
     * Zero-based page index, incremented by the scroll listener, taken back when that page's
     * request fails, and reset by resetAdapter.
     */
    private var mPage = 0
    /**
     * Lazy, so requireContext runs only on first use, in onViewCreated, when the fragment is
     * attached.
     */
    private val mAdapter by lazy { RemotePlaybackAdapter(requireContext()) }
    /**
     * Used both as the request size and in the scroll threshold, so the two stay in step.
     */
    private var mPageSize = 100
    /**
     * Start day as year-month-day text; empty until set, and initGetPlaybackByTime does nothing
     * while it is empty.
     */
    private var mCurrentDate = ""
    /**
     * Empty means a single day: the end bound then becomes the end of the start day.
     */
    private var mCurrentEndDate = ""
    private var mDisplayDate = ""

    override fun onDataSelected(firstDate: Calendar?, secondDate: Calendar?, hours: Int, minutes: Int) {
        if (firstDate != null) {
            // Calendar months are zero-based, so month index 2 becomes 3; fields are not
            // zero-padded, but isoDateFormat still parses them because each field is delimited by
            // '-'.
            mCurrentDate = "${firstDate[Calendar.YEAR]}-${(firstDate[Calendar.MONTH]) + 1}-${firstDate[Calendar.DAY_OF_MONTH]}"
            if (secondDate == null) {
                mCurrentEndDate = ""
                val formattedDate = isoDateFormat.parse(mCurrentDate)
                displaySelectedDay(formattedDate)
            } else {
                // Built like the start date, and only when the picker returned a second date.
                mCurrentEndDate = "${secondDate[Calendar.YEAR]}-${(secondDate[Calendar.MONTH]) + 1}-${secondDate[Calendar.DAY_OF_MONTH]}"
                val formattedDate = isoDateFormat.parse(mCurrentDate)
                val formattedEndDate = isoDateFormat.parse(mCurrentEndDate)
                displaySelectedPeriodDay(formattedDate, formattedEndDate)
            }
            // Clears the grid and returns to page 0 before the new range is requested, so results
            // from the old range are not mixed in.
            resetAdapter()
            initGetPlaybackByTime(mCurrentDate, mCurrentEndDate)
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCancelled() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_camera_remote_playback, container, false)
        // Returning true consumes every touch on the root, so touches do not pass through to views
        // behind this layout.
        view.setOnTouchListener { _, _ -> true }
        // The device is read here, before onViewCreated runs.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = getString(R.string.camera_remote_playback)
        setTitle(view, title)
        // Pops this fragment when the back button is pressed.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener { backFragment(1) }
        //Setup SwipeRefresh
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer))
        requireView().findViewById<RelativeLayout>(R.id.date_timeline)?.setOnClickListener { showDatePicker() }
        requireView().findViewById<TextView>(R.id.date_choose)?.setOnClickListener { showDatePicker() }
        // Three columns, so positions 0 to 2 form the first row.
        val layoutManager = GridLayoutManager(
            context,
            3,
            RecyclerView.VERTICAL,
            false
        )
        requireView().findViewById<RecyclerView>(R.id.listRemotePlayback)?.layoutManager =
            layoutManager

        requireView().findViewById<RecyclerView>(R.id.listRemotePlayback)
            ?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // Pull-to-refresh is enabled only while the first item is visible, so it does
                    // not fire in the middle of the list.
                    swipeLayout?.isEnabled = firstVisibleItem == 0
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (mAdapter == null) return
                    // Loads the next page only when the last visible position is exactly the last
                    // position of the current page, so with a page size of 100 that is 99, 199, ...
                    if (lastVisibleItem == (mPage + 1) * mPageSize - 1) {
                        // The refresh indicator doubles as the in-flight flag:
                        // getListRemotePlayback sets it and any response clears it, so
                        // scrolling during a request does not bump mPage twice.
                        if (swipeLayout != null && !swipeLayout!!.isRefreshing) {
                            mPage++
                            initGetPlaybackByTime(mCurrentDate, mCurrentEndDate)
                        }
                    }
                }
            })

        // A tapped video opens CameraPlayRemoteFragment in the activity's content container.
        mAdapter.setItemClickListener(object : RemotePlaybackAdapter.ItemClickListener {
            override fun onVideoClicked() {
                FragmentUtils.addFragment(
                    fragmentManager,
                    CameraPlayRemoteFragment(),
                    com.mukesh.R.id.content,
                    true
                )
            }
        })
        requireView().findViewById<RecyclerView>(R.id.listRemotePlayback)?.adapter = mAdapter
        // Runs after the adapter is attached, so the first page lands in a grid that is already on
        // screen.
        initRemotePlayback()
    }

    /**
     * Loads today using the current mPage, which is 0 on first display because nothing has
     * incremented it yet.
     */
    private fun initRemotePlayback() {
        mCurrentDate =
            isoDateFormat.format(Calendar.getInstance().time)
        val today = isoDateFormat.parse(mCurrentDate)
        displaySelectedDay(today)
        // The local day spans 00:00:00 to 23:59:59; both bounds go through TimeConvertUtils before
        // they are sent.
        val start = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$mCurrentDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss"
        )
        val end = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$mCurrentDate 23:59:59",
            "yyyy-MM-dd HH:mm:ss"
        )
        LogUtils.d("startDate: $start, endDate: $end")
        getListRemotePlayback(start, end, mPage, mPageSize)
    }

    private fun getListRemotePlayback(
        startDate: String,
        endDate: String,
        page: Int,
        size: Int
    ) {
        // Marks a request as in flight; the scroll listener checks this flag before it advances
        // the page.
        swipeLayout?.isRefreshing = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        mDevice?.deviceToken
        val cameraService: CameraService = ApiUtils.getCameraService()
        // Sends the token, camera id, page, page size, both bounds with TIME_Z appended, and an
        // empty last argument.
        val call = cameraService.getEvents(
            accessToken,
            "YOUR_CAMERA_ID",
            page,
            size,
            startDate + TIME_Z,
            endDate + TIME_Z,
            ""
        )
        ApiCallListener.callApi(activity, call, API_NAME_GET_PLAYBACK,
            object : ApiResponseListener<CameraEventResponse?> {
                override fun error(apiName: String?, message: String?) {
                    swipeLayout?.isRefreshing = false
                    // Undoes the scroll listener's increment so the next scroll to the threshold
                    // asks for the same page again; the guard keeps the counter at 0 or above.
                    if (mPage > 0) mPage--
                    showError(message!!)
                }

                override fun success(
                    apiName: String?,
                    result: CameraEventResponse?
                ) {
                    swipeLayout?.isRefreshing = false
                    if (result != null && result.data != null) {
                        // Joins the videos of every result into one list in response order; if
                        // results is null, the list is null and displayData treats it as empty.
                        val listDisplay = result.data?.results?.flatMap { it.videos }?.toMutableList()
                        displayData(listDisplay)
                    }
                }

                override fun failure(apiName: String?, message: String?) {
                    // Same handling as error: clear the flag, step the page back, show the
                    // message.
                    swipeLayout?.isRefreshing = false
                    if (mPage > 0) mPage--
                    showError(message!!)
                }

            })
    }

    /**
     * Without an end date both bounds fall on the start day; with one, the range runs from the
     * start of the first day to the end of the last.
     */
    private fun initGetPlaybackByTime(strStartDate: String, strEndDate: String) {
        if (TextUtils.isEmpty(strStartDate)) return
        val start = TimeConvertUtils.convertFromCurrentToTimeZone(
            "$strStartDate 00:00:00",
            "yyyy-MM-dd HH:mm:ss"
        )
        val end =
            if (TextUtils.isEmpty(strEndDate)) TimeConvertUtils.convertFromCurrentToTimeZone(
                "$strStartDate 23:59:59",
                "yyyy-MM-dd HH:mm:ss"
            ) else TimeConvertUtils.convertFromCurrentToTimeZone(
                "$strEndDate 23:59:59",
                "yyyy-MM-dd HH:mm:ss"
            )
        LogUtils.d("startDate: $start, endDate: $end")
        // Sends whatever mPage holds, so callers decide the page by setting it first.
        getListRemotePlayback(start, end, mPage, mPageSize)
    }

    private fun displayData(data: List<String>?) {
        // An empty page shows the no-data message only when the grid is already empty, so an empty
        // later page leaves earlier items on screen.
        if (data == null || data.isEmpty()) {
            if (mAdapter?.itemCount == 0)
                requireView().findViewById<TextView>(R.id.msg_no_info)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.msg_no_info)?.visibility = View.GONE
            // Appends rather than replaces; only resetAdapter clears the grid.
            mAdapter?.addDatas(data)
        }
    }

    private fun displaySelectedDay(dateDisplay: Date) {
        // A saved language preference takes precedence; the device locale is used only when it is
        // empty. Vietnamese gives dd/MM/yyyy with a "Ngày" prefix; any other language gives the
        // English MMM dd, yyyy form.
        val language =
            PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                mDisplayDate = dayMonthYearFormat.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = monthNameFormat.format(dateDisplay)
            }
        } else {
            if ("vi" == Locale.getDefault().language) {
                mDisplayDate = dayMonthYearFormat.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = monthNameFormat.format(dateDisplay)
            }
        }
        requireView().findViewById<TextView>(R.id.date_choose)?.text =
            mDisplayDate
    }

    /**
     * Uses the same language rules as displaySelectedDay for both ends and joins them as start -
     * end.
     */
    private fun displaySelectedPeriodDay(startDate: Date, endDate: Date) {
        val language =
            PreferencesUtiles.getSpString(context, "language", "")
        var strStartDate: String
        var strEndDate: String
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                strStartDate = "Ngày ${dayMonthYearFormat.format(startDate)}"
                strEndDate = "Ngày ${dayMonthYearFormat.format(endDate)}"
            } else {
                strStartDate = monthNameFormat.format(startDate)
                strEndDate = monthNameFormat.format(endDate)
            }
        } else {
            if ("vi" == Locale.getDefault().language) {
                strStartDate = "Ngày ${dayMonthYearFormat.format(startDate)}"
                strEndDate = "Ngày ${dayMonthYearFormat.format(endDate)}"
            } else {
                strStartDate = monthNameFormat.format(startDate)
                strEndDate = monthNameFormat.format(endDate)
            }
        }
        mDisplayDate = "$strStartDate - $strEndDate"
        requireView().findViewById<TextView>(R.id.date_choose)?.text =
            mDisplayDate
    }

    /**
     * Called only from onDataSelected, before the new range is fetched.
     */
    private fun resetAdapter() {
        mPage = 0
        mAdapter?.clearAll()
    }

    private fun showDatePicker() {
        val cdp = SlyCalendarDialog()
        cdp.setIsLanguageVN(
            AppUtils.isCurrentLanguageVi(
                context
            )
        )
        // Range mode, so the callback may return a second date.
        cdp.setSingle(false)
        cdp.setCallback(this)
        cdp.setFirstMonday(false)
        // Preselects the current start day, and the end day too when a range is active.
        cdp.setStartDate(isoDateFormat.parse(mCurrentDate))
        if (!TextUtils.isEmpty(mCurrentEndDate))
            cdp.setEndDate(isoDateFormat.parse(mCurrentEndDate))
        cdp.show(requireFragmentManager(), "date picker")
    }
}

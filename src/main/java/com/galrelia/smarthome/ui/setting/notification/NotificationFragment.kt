/*
 * Shows a paged list of notifications for one local day or a date range, fetched from the user
 * service and appended to a NotificationAdapter. When the view is created it loads today. After
 * that, a date pick in SlyCalendarDialog, a refresh, or a scroll to the last row all go through
 * initGetStatusDataByTime. That method turns the stored yyyy-MM-dd strings into start-of-day and
 * end-of-day bounds with TimeConvertUtils and calls getListNotification. The fields mPage,
 * mCurrentDate and mCurrentEndDate are shared state. resetAdapter sets the page to zero and clears
 * the rows before a new range, while scroll paging only increments mPage, so later pages
 * accumulate below earlier ones.
 */
package com.galrelia.smarthome.ui.setting.notification

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.setting.NotificationData
import com.galrelia.smarthome.service.model.setting.NotificationResponse
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.mode.ExecuteSceneDeviceDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.slybeaver.slycalendarview.SlyCalendarDialog

/**
 * Implements SlyCalendarDialog.Callback so that the picker opened by showDatePicker reports back
 * through onDataSelected and onCancelled.
 */
class NotificationFragment : BaseFragment(), SlyCalendarDialog.Callback {

    override fun getDarkMode(): Boolean
        = isNightMode


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    /**
     * Lấy page hiện tại
     */
    private var mPage = 0

    /**
     * adapter hiển thị danh sách thông báo
     */
    private val mAdapter: NotificationAdapter by lazy {
        // The adapter calls this with a payload string and a flag. When the flag is true, the
        // payload is read as a JSON object of string values, used to find failed devices.
        // Otherwise it is read as a date and a message joined by "__".
        val onItemAction: (data: String?, isExecAuto: Boolean?) -> Unit = { data, isExecAuto ->
            if (isExecAuto == true) {
                try {
                    // The declared map type lets Gson build a string-to-string map. Malformed JSON
                    // throws and is caught below, so a bad payload only logs a stack trace.
                    val type = object : TypeToken<Map<String?, String?>?>() {}.type
                    val mapData = Gson().fromJson<MutableMap<String,String>>(data,type)
                    LogUtils.d(TAG, "mapData: $data")
                    if(mapData!=null && mapData.isNotEmpty()) {
                        // The failed-device dialog opens only when the map is non-empty and the
                        // derived list is non-empty. Otherwise the tap does nothing.
                        val deviceFailList = DeviceUtils.getListDeviceExecFailed(mapData)
                        if (deviceFailList != null && deviceFailList.isNotEmpty()) {
                            val smartModeName = ""
                            // The cast needs the returned list to be an ArrayList. Any exception
                            // thrown here, a failed cast included, ends in the catch below.
                            showListDeviceSceneFail(deviceFailList as ArrayList<String>, smartModeName)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    if (data != null) {
                        // "A__B" splits into ["A", "B"], giving date A and message B. "A__B__C"
                        // drops C. A payload without "__" yields one element, so list[1] throws
                        // and the sheet is never shown.
                        val list = data.split("__")
                        val sheet = NotificationDetailBottomSheet()
                        sheet.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
                        sheet.setDate(list[0])
                        sheet.setMessage(list[1])
                        // The sheet is shown only while the fragment is attached to an activity.
                        activity?.let { sheet.show(it.supportFragmentManager, "") }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Built lazily on first access, which happens when the RecyclerView is wired in
        // onViewCreated. requireContext is therefore called while the fragment is attached.
        NotificationAdapter(requireContext(), onItemAction)
    }

    /**
     * Lấy số phần tử trong 1 page
     */
    private var mPageSize = 100

    /**
     * ngày giờ hiện tại
     */
    private var mCurrentDate = ""

    /**
     * ngày giờ kết thúc
     */
    private var mCurrentEndDate = ""

    /**
     * ngày giờ hiển thị
     */
    private var mDisplayDate = ""

    /**
     * Wires the header, swipe container, date picker triggers and the paged list, then starts the
     * first load for today.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)

        val title = getString(R.string.notification_list)
        setTitle(view, title)

        val backButton = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        backButton?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            ), PorterDuff.Mode.SRC_ATOP
        )
        val backButtonClick = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        backButtonClick?.setOnClickListener {
            backFragment(1)
        }

        val swipeLayout = requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)
        setupSwipeRefresh(swipeLayout)

        val layoutChooseDate = requireView().findViewById<RelativeLayout>(R.id.date_timeline)
        // The date row and the date text below it both open the same picker.
        layoutChooseDate?.setOnClickListener { showDatePicker() }

        val iconEdit = requireView().findViewById<AppCompatImageView>(R.id.ic_edit_time)
        iconEdit?.setColorFilterSrcTop(R.color.white)

        val mTvChooseDate = requireView().findViewById<TextView>(R.id.date_choose)
        mTvChooseDate?.setOnClickListener { showDatePicker() }

        //Vertical Recycler Adapter Initialisation
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val layoutList = requireView().findViewById<RecyclerView>(R.id.list_statistic)
        layoutList?.layoutManager = layoutManager

        val scrollList = requireView().findViewById<RecyclerView>(R.id.list_statistic)
        // Infinite paging: when the last visible position equals itemCount - 1, the next page for
        // the current range is requested. For example, with 100 rows and position 99 visible,
        // mPage goes from 0 to 1. onScrolled fires repeatedly, so this relies on
        // getListNotification setting isRefreshing to true right away. That blocks further
        // increments until the success callback clears it.
        scrollList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                layoutManager.findFirstVisibleItemPosition()
                val lastItem = layoutManager.findLastVisibleItemPosition()
                if (mAdapter == null)
                    return
                if (lastItem == mAdapter.itemCount - 1) {
                    // tải trang tiếp theo khi cuộn tới phần tử cuối
                    if (this@NotificationFragment.swipeLayout?.isRefreshing == false) {
                        mPage++
                        initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
                    }
                }
            }
        })
        val adapterList = requireView().findViewById<RecyclerView>(R.id.list_statistic)
        adapterList?.adapter = mAdapter

        initNotification()
    }

    /**
     * Formats today with sdf and parses it back to a Date for the header. It then requests the
     * whole local day from 00:00:00 to 23:59:59 at the current mPage, without clearing the
     * adapter.
     */
    private fun initNotification() {
        val c = Calendar.getInstance()
        mCurrentDate = sdf.format(c.time)
        displaySelectedDay(sdf.parse(mCurrentDate))
        val startDateTimeZone =
            TimeConvertUtils.convertFromCurrentToTimeZone(
                "$mCurrentDate 00:00:00",
                "yyyy-MM-dd HH:mm:ss"
            )
        val endDateTimeZone =
            TimeConvertUtils.convertFromCurrentToTimeZone(
                "$mCurrentDate 23:59:59",
                "yyyy-MM-dd HH:mm:ss"
            )
        LogUtils.d("startDate: $startDateTimeZone, endDate: $endDateTimeZone, mPage: $mPage, mPageSize: $mPageSize")
        getListNotification(startDateTimeZone, endDateTimeZone, mPage, mPageSize)
    }

    /**
     * Lệnh gọi API lấy danh sách thông báo
     * @param fromDate từ ngày
     * @param toDate đến ngày
     */
    private fun getListNotification(fromDate: String, toDate: String, page: Int, pageSize: Int) {
        // Turning the indicator on also acts as the in-flight flag that the scroll listener checks
        // before paging.
        if (swipeLayout?.isRefreshing == false) {
            swipeLayout?.isRefreshing = true
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val getHistoryStatus = ApiUtils.getUserService().getListNotification(
            accessToken,
            homeToken,
            page,
            pageSize,
            fromDate,
            toDate
        )
        // Only the success callback turns the indicator off. A response with no data leaves the
        // list as it is.
        ApiCallListener.callApi(activity,
            getHistoryStatus,
            "GET_NOTIFICATION",
            object : ApiResponseListener<NotificationResponse?> {
                override fun success(strApiName: String?, response: NotificationResponse?) {
                    swipeLayout?.isRefreshing = false
                    if (response != null && response.data != null) {
                        val dataContent = response.data
                        val data = dataContent?.content
                        displayData(data)
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(error!!)
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(message!!)
                }
            })
    }

    /**
     * Thực hiện hiển thị dữ liệu
     * @param data danh sách thông báo
     */
    private fun displayData(data: List<NotificationData>?) {
        // An empty page shows the no-info message only when nothing is listed yet. An empty later
        // page therefore keeps the rows already loaded, while a non-empty page hides the message
        // and appends.
        if (data == null || data.isEmpty()) {
            if (mAdapter.itemCount == 0) {
                val layoutMsgNoInfo = requireView().findViewById<TextView>(R.id.msg_no_info)
                layoutMsgNoInfo?.visibility = View.VISIBLE
            }
        } else {
            val layoutMsgNoInfo = requireView().findViewById<TextView>(R.id.msg_no_info)
            layoutMsgNoInfo?.visibility = View.GONE
            if (mAdapter != null)
                mAdapter.addDatas(data)
        }
    }

    /**
     * Builds mCurrentDate, and mCurrentEndDate for a range, as year-month-day without zero
     * padding. Calendar.MONTH is zero-based, so month index 2 with day 5 gives "…-3-5". sdf still
     * parses these because its numeric fields accept fewer digits.
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        secondDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {
        if (firstDate != null) {
            mCurrentDate =
                firstDate.get(Calendar.YEAR)
                    .toString() + "-" + (firstDate.get(Calendar.MONTH) + 1) + "-" + firstDate.get(
                    Calendar.DAY_OF_MONTH
                )
            // A single-day pick clears the end date, so initGetStatusDataByTime ends the query at
            // 23:59:59 of the start day.
            if (secondDate == null) {
                mCurrentEndDate = ""
                displaySelectedDay(sdf.parse(mCurrentDate))
            } else {
                mCurrentEndDate =
                    secondDate.get(Calendar.YEAR)
                        .toString() + "-" + (secondDate.get(Calendar.MONTH) + 1) + "-" + secondDate.get(
                        Calendar.DAY_OF_MONTH
                    )
                val fromDate = sdf.parse(mCurrentDate)
                val toDate = sdf.parse(mCurrentEndDate)
                displaySelectedPeriodDay(fromDate!!, toDate!!)
            }
            // The list is cleared and the page reset before the request, so the new range starts
            // at page 0 in an empty list.
            resetAdapter()
            initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
        }
    }

    /**
     * Converts the stored local dates into query bounds and fetches page mPage. An empty start
     * date returns without a request. The end bound is endDate at 23:59:59, or startDate at
     * 23:59:59 when no end date is set.
     */
    private fun initGetStatusDataByTime(startDate: String, endDate: String) {
        if (TextUtils.isEmpty(startDate)) {
            return
        }
        val startDateTimeZone: String =
            TimeConvertUtils.convertFromCurrentToTimeZone(
                "$startDate 00:00:00",
                "yyyy-MM-dd HH:mm:ss"
            )
        val endDateTimeZone: String
        if (!TextUtils.isEmpty(endDate)) {
            endDateTimeZone = TimeConvertUtils.convertFromCurrentToTimeZone(
                "$endDate 23:59:59",
                "yyyy-MM-dd HH:mm:ss"
            )
        } else {
            endDateTimeZone =
                TimeConvertUtils.convertFromCurrentToTimeZone(
                    "$startDate 23:59:59",
                    "yyyy-MM-dd HH:mm:ss"
                )
        }
        LogUtils.d("startDate: $startDateTimeZone, endDate: $endDateTimeZone, mPage: $mPage, mPageSize: $mPageSize")
        getListNotification(startDateTimeZone, endDateTimeZone, mPage, mPageSize)
    }

    /**
     * Dismissing the picker leaves the current range and list unchanged.
     */
    override fun onCancelled() {

    }

    /**
     * Reloads the current day or range from page 0 after emptying the list.
     */
    override fun onRefresh() {
        resetAdapter()
        initGetStatusDataByTime(mCurrentDate, mCurrentEndDate)
    }

    /**
     * Reset lại mAdapter
     */
    private fun resetAdapter() {
        // Must run before fetching a new range. Otherwise the next response would be appended to
        // the old rows at a non-zero page.
        mPage = 0
        if (mAdapter != null)
            mAdapter.clearAll()
    }

    /**
     * Thực hiện hiển thị dialog chọn ngày
     */
    private fun showDatePicker() {
        // Opens the picker in range mode, preselecting the current start and the end date when one
        // is set. Results come back through this fragment's callback.
        val dialog = SlyCalendarDialog()
        dialog.setIsLanguageVN(AppUtils.isCurrentLanguageVi(context))
        dialog.setSingle(false)
        dialog.setCallback(this)
        dialog.setFirstMonday(false)
        dialog.setStartDate(sdf.parse(mCurrentDate))
        if (!TextUtils.isEmpty(mCurrentEndDate)) {
            dialog.setEndDate(sdf.parse(mCurrentEndDate))
        }
        dialog.show(requireFragmentManager(), "date picker")
    }

    /**
     * @param dateDisplay thời gian hiển thị
     */
    private fun displaySelectedDay(dateDisplay: Date) {
        // A stored "language" preference takes priority, and an empty one falls back to the device
        // locale. Vietnamese uses dd/MM/yyyy prefixed with "Ngày", and any other language uses
        // English "MMM dd, yyyy".
        val language = PreferencesUtiles.getSpString(context, "language", "")
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                mDisplayDate = sdf3.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = sdf2.format(dateDisplay)
            }
        } else {
            val currentLocale = Locale.getDefault().language
            if ("vi" == currentLocale) {
                mDisplayDate = sdf3.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = sdf2.format(dateDisplay)
            }
        }
        val dateDisplayTv = requireView().findViewById<TextView>(R.id.date_choose)
        dateDisplayTv?.text = mDisplayDate
    }

    /**
     * Applies the same language choice as displaySelectedDay, but only the start date carries the
     * "Ngày" prefix. The two dates are joined with " - ".
     */
    @SuppressLint("SetTextI18n")
    /**
     * @param fromDate từ ngày
     * @param toDate đến ngày
     */
    private fun displaySelectedPeriodDay(fromDate: Date, toDate: Date) {
        val language = PreferencesUtiles.getSpString(context, "language", "")
        val fromDateDisplay: String
        val toDateDisplay: String
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {
                fromDateDisplay = "Ngày " + sdf3.format(fromDate)
                toDateDisplay = sdf3.format(toDate)
            } else {
                fromDateDisplay = sdf2.format(fromDate)
                toDateDisplay = sdf2.format(toDate)
            }
        } else {
            val currentLocale = Locale.getDefault().language
            if ("vi" == currentLocale) {
                fromDateDisplay = "Ngày " + sdf3.format(fromDate)
                toDateDisplay = sdf3.format(toDate)
            } else {
                fromDateDisplay = sdf2.format(fromDate)
                toDateDisplay = sdf2.format(toDate)
            }
        }
        mDisplayDate = "$fromDateDisplay - $toDateDisplay"
        val tvDateDisplay = requireView().findViewById<TextView>(R.id.date_choose)
        tvDateDisplay?.text = mDisplayDate
    }


    /**
     * Hiển thị danh sách các device scene thất bại
     */
    internal fun showListDeviceSceneFail(
        failedResult: ArrayList<String>,
        smartName: String
    ) {
        // Adds the failed-device dialog fragment into the R.id.content container through
        // FragmentUtils, passing the failed entries and the mode name.
        FragmentUtils.addFragment(
            fragmentManager,
            ExecuteSceneDeviceDialog.newInstance(
                failedResult,
                smartName,
                false
            ), R.id.content, true
        )
    }

    /**
     * The formatters are shared by every instance of this fragment. sdf is the internal yyyy-MM-dd
     * form used for state and parsing. sdf2 is fixed to English so month abbreviations stay
     * English, and sdf3 is the numeric day/month/year display.
     */
    companion object {
        private const val TAG = "NotificationFragment"
        private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val sdf2 = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val sdf3 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    }
}

/*
 * Base fragment for a sensor statistics screen. It fills a header, two collapsible statistic
 * sections and a time range, then loads statistics for the 24 hours up to now from the device
 * service. Subclasses choose the layout, title, colours and sensor unit, and receive the loaded
 * data through displayStat. The view must exist before getSensorInfo is called, because its label
 * updates look views up with requireView. The two adapters are created in onViewCreated and
 * released in onDestroy.
 */
package com.galrelia.smarthome.ui.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.StatisticInfo
import com.galrelia.smarthome.service.model.device.StatisticResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.ExpandableHeightListView
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own click listener, so both section headers share the onClick dispatcher.
 */
abstract class BaseChartFragment : BaseFragment(), View.OnClickListener {
    /**
     * The getter and setter get new JVM names because Kotlin's default getter name would clash on
     * the JVM with the explicit getMAdapter1 function declared below.
     */
    @get:JvmName("mAdapter1Value")
    @set:JvmName("mAdapter1Value")
    protected var mAdapter1: TempStatAdapter? = null
    @get:JvmName("mAdapter2Value")
    @set:JvmName("mAdapter2Value")
    protected var mAdapter2: TempStatAdapter? = null
    /**
     * These return the same nullable adapters as the properties: null before onViewCreated and
     * after onDestroy.
     */
    protected fun getMAdapter1() = mAdapter1
    protected fun getMAdapter2() = mAdapter2

    companion object {
        const val ITEM_TOKEN = "item_token"
        const val ITEM_NAME = "item_name"
        /**
         * This is the API name handed to ApiCallListener.callApi for the statistic request.
         */
        private const val API_GET_STAT = "GET_STAT"
        /**
         * Every request from this class sends this as the date-type argument of
         * getDeviceStatistic.
         */
        private const val DATE_TYPE = "HOUR"
    }

    override fun getDarkMode(): Boolean
        = isNightMode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dialog is prepared here, before any view exists, so it is ready for the
        // showProcessDialog call in getSensorInfo.
        initProgressDialog()
    }

    /**
     * Each subclass supplies the layout through getInflateLayout: BaseBarChart uses the bar layout
     * and BaseLineChart the line layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =  getInflateLayout(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getTitle())
        // Safe calls skip any view that the chosen layout does not contain.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.apply {
            setOnClickListener { backFragment(1) }
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_state)?.apply {
            setBackgroundColor(resources.getColor(R.color.dot_active))
        }
        // Both section headers send their clicks to onClick, which tells them apart by view id.
        requireView().findViewById<ConstraintLayout>(R.id.root_stat_1)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.root_stat_2)?.setOnClickListener(this)
        // Both adapters take their unit from getTypeUnit, so the subclass must be able to answer
        // it by the time onViewCreated runs.
        mAdapter1 = TempStatAdapter(context)
        mAdapter1?.setType(getTypeUnit())
        mAdapter2 = TempStatAdapter(context)
        mAdapter2?.setType(getTypeUnit())

    }

    /**
     * Clicks from any other view id are ignored.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.root_stat_1 -> toggleList1()
            R.id.root_stat_2 -> toggleList2()
            else -> {}
        }
    }

    /**
     * The first section is labelled with the current date and the second with the date 24 hours
     * earlier. This is the reverse of the parameter order.
     */
    internal fun initListInfo(dateAgo: String, currentDate: String) {
        requireView().findViewById<ConstraintLayout>(R.id.root_stat_1)?.setBackgroundColor(getDateColor())
        requireView().findViewById<ConstraintLayout>(R.id.root_stat_2)?.setBackgroundColor(getDateColor())
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.setBackgroundColor(
            getInfoColor())
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.setBackgroundColor(
            getInfoColor())
        requireView().findViewById<TextView>(R.id.txt_title_1)?.text = getString(R.string.date) + ": " + currentDate
        requireView().findViewById<TextView>(R.id.txt_title_2)?.text = getString(R.string.date) + ": " + dateAgo
    }

    /**
     * time_start shows the start of the 24-hour window and time_end shows its end.
     */
    internal fun initDateInfo(dateAgo: String, currentDate: String) {
        requireView().findViewById<TextView>(R.id.time_start)?.text = dateAgo
        requireView().findViewById<TextView>(R.id.time_end)?.text = currentDate
    }

    private fun toggleList1() {
        // isShown is also false when an ancestor is hidden, so in that case the toggle expands the
        // list.
        if (requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1).isShown) {
            hideList1()
        } else
            showList1()
    }

    private fun toggleList2() {
        if (requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2).isShown) {
            hideList2()
        } else
            showList2()
    }

    /**
     * An arrow at 90 degrees marks a collapsed section and -90 an expanded one. GONE also removes
     * the list from layout.
     */
    private fun hideList1() {
        requireView().findViewById<ImageView>(R.id.nav_mode_1)?.rotation = 90f
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.visibility = View.GONE
    }

    private fun showList1() {
        requireView().findViewById<ImageView>(R.id.nav_mode_1)?.rotation = -90f
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.visibility = View.VISIBLE
    }

    private fun hideList2() {
        requireView().findViewById<ImageView>(R.id.nav_mode_2).rotation = 90f
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2).visibility = View.GONE
    }

    private fun showList2() {
        requireView().findViewById<ImageView>(R.id.nav_mode_2).rotation = -90f
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2).visibility = View.VISIBLE
    }

    /**
     * Requests the statistics for the last 24 hours up to now.
     */
    protected fun getSensorInfo(assignmentToken: String, itemName: String): Job = launch {
        // The dialog is shown before the work moves to Dispatchers.Default.
        showProcessDialog()
        // Date formatting and request setup run off the main thread, and the label updates are
        // posted back with runOnUiThread.
        withContext(Dispatchers.Default) {
            // An empty language or "vi" gives numeric day/month patterns in the default locale.
            // Any other value gives English month names.
            val language = PreferencesUtiles.getSpString(context, "language", "")
            // The API bounds use this fixed pattern in local time, before they are converted to a
            // time zone below.
            val sdfApi = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Any language other than Vietnamese uses English month names
            val timePattern =
                if (!language.isNullOrEmpty() && language != "vi") "HH:mm - dd MMM yyyy" else "HH:mm - dd/MM/yyyy"
            val sdfTime = if (!language.isNullOrEmpty() && language != "vi")
                SimpleDateFormat(timePattern, Locale.ENGLISH)
            else
                SimpleDateFormat(timePattern, Locale.getDefault())
            val datePattern =
                if (!language.isNullOrEmpty() && language != "vi") "dd MMM yyyy" else "dd/MM/yyyy"
            val sdfDate = if (!language.isNullOrEmpty() && language != "vi")
                SimpleDateFormat(datePattern, Locale.ENGLISH)
            else
                SimpleDateFormat(datePattern, Locale.getDefault())

            // The window is a fixed 86,400,000 ms (24 × 60 × 60 × 1000) before now, not a calendar
            // day.
            val currentTimeMiles = System.currentTimeMillis()
            val oneDay = 86400000L
            val dateInit = Date(currentTimeMiles)
            val date24h = Date(currentTimeMiles - oneDay)
            val dateCurrent = sdfTime.format(dateInit)
            val date24hAgo = sdfTime.format(date24h)

            // Both bounds are converted with the same pattern that sdfApi produced them in.
            val endTimeZone = TimeConvertUtils.convertFromCurrentToTimeZone(sdfApi.format(dateInit), "yyyy-MM-dd HH:mm:ss")
            val startTimeZone = TimeConvertUtils.convertFromCurrentToTimeZone(sdfApi.format(date24h), "yyyy-MM-dd HH:mm:ss")
            LogUtils.d("Time api: 24hAgo-$startTimeZone, Current-$endTimeZone")

            // If the fragment has no activity, the labels are skipped but the request is still
            // made.
            activity?.runOnUiThread {
                // The section headers get dates only, while the range labels also include the
                // time.
                initListInfo(sdfDate.format(date24h), sdfDate.format(dateInit))
                initDateInfo(date24hAgo, dateCurrent)
            }
            // The token may be null and is passed through unchanged.
            val accessToken: String? = AppTokenManager.getInstance().getAccessToken(context)
            val deviceStatistic = ApiUtils.getDeviceService()
                .getDeviceStatistic(accessToken, assignmentToken, itemName, DATE_TYPE, startTimeZone, endTimeZone)
            ApiCallListener.callApi(activity, deviceStatistic, API_GET_STAT,
                object : ApiResponseListener<StatisticResponse> {
                    override fun success(strApiName: String, response: StatisticResponse?) {
                        // A null response or null data dismisses the dialog but leaves the lists
                        // and chart as they were, as does a screen already gone.
                        dismissProcessDialog()
                        if (response != null && response.data != null && isValidFragment()) {
                            // The subclass receives the same Date objects that bounded the
                            // request, so its display matches the labels shown above.
                            displayStat(response.data, date24h, dateInit)
                        }
                    }

                    // Both error and failure pass their message straight to showError.
                    override fun error(strApiName: String, error: String?) {
                        showError(error!!)
                    }

                    override fun failure(strApiName: String, message: String?) {
                        showError(message!!)
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the adapters here makes the accessors return null afterwards.
        mAdapter1 = null
        mAdapter2 = null
    }

    protected abstract fun getInflateLayout(inflater: LayoutInflater, container: ViewGroup?): View
    protected abstract fun getTitle(): String
    /**
     * The colours are packed colour ints. initListInfo uses the date colour for the section
     * headers and the info colour for the lists.
     */
    @ColorInt
    protected abstract fun getDateColor(): Int
    @ColorInt
    protected abstract fun getInfoColor(): Int
    /**
     * This unit is applied to both adapters in onViewCreated.
     */
    protected abstract fun getTypeUnit() : ParamsConstant.Sensor
    /**
     * Called with the response data and the two Date bounds of the requested window, only when the
     * data is non-null and isValidFragment holds.
     */
    protected abstract fun displayStat(list: List<StatisticInfo>, dateAgo: Date, dateCurrent: Date)
}

/*
 * Shows a sensor's humidity for the last 24 hours as an hourly bar chart plus two expandable
 * lists, one per calendar day. onViewCreated reads the sensor token and name that newInstance
 * stored in the arguments and passes them to getSensorInfo. getSensorInfo works out the window
 * from now back 24 hours, posts the date labels to the UI thread and requests hourly statistics
 * for that window. On success, displayStat fills the two list adapters, then builds the chart,
 * whose setData maps readings onto one bar per hour. The list headers toggle their lists open and
 * closed.
 */
package com.galrelia.smarthome.ui.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HumidityChartFragment : BaseFragment(), OnChartValueSelectedListener, View.OnClickListener {

    /**
     * One adapter for today's readings; mAdapter2 takes every reading dated otherwise. Both belong
     * to the fragment instance rather than its view and are attached to the lists in
     * initDataForAdapter.
     */
    private var mAdapter1: TempStatAdapter? = null
    private var mAdapter2: TempStatAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both adapters are set to the humidity sensor type before any data arrives.
        mAdapter1 = TempStatAdapter(context).apply { setType(ParamsConstant.Sensor.Humidity) }
        mAdapter2 = TempStatAdapter(context).apply { setType(ParamsConstant.Sensor.Humidity) }
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sensor_bar_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.humidity))
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setOnClickListener { backFragment(1) }

        // The state bar is optional in this layout, so it is only coloured when the lookup finds
        // it.
        if (requireView().findViewById<View>(R.id.rl_state) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rl_state)
                .setBackgroundColor(resources.getColor(R.color.dot_active))
        }

        requireView().findViewById<ConstraintLayout>(R.id.root_stat_1).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.root_stat_2).setOnClickListener(this)
        // Absent arguments fall back to empty strings, so the request still runs, with an empty
        // token and name.
        getSensorInfo(arguments?.getString("item_token", "").orEmpty(), arguments?.getString("item_name", "").orEmpty())
    }

    override fun getDarkMode() = false

    /**
     * The date math, formatting and request setup run on Dispatchers.Default. Only the label
     * updates are posted back to the UI thread.
     */
    private fun getSensorInfo(assignmentToken: String, itemName: String) = launch {
        showProcessDialog()
        withContext(Dispatchers.Default) {
            val lang = PreferencesUtiles.getSpString(context, "language", "")
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // An empty or missing language preference counts as not English. For example, "" or
            // "vi" gives the dd/MM/yyyy patterns in the default locale, while "en" gives month
            // names in English.
            val isEnglish = !lang.isNullOrEmpty() && lang != "vi"
            val format1 = when {
                isEnglish -> SimpleDateFormat("HH:mm - dd MMM yyyy", Locale.ENGLISH)
                else -> SimpleDateFormat("HH:mm - dd/MM/yyyy", Locale.getDefault())
            }
            val format2 = when {
                isEnglish -> SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                else -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            }
            val current = System.currentTimeMillis()
            val currentDate = Date(current)
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an Int. The window is exactly 24
            // hours back from the same instant, not from midnight.
            val dateAgo = Date(current - 24 * 60 * 60 * 1000)
            // dateStampStart holds the current time and dateStampEnd the time 24 hours ago.
            // initDateInfo below receives them in the opposite order.
            val dateStampStart = format1.format(currentDate)
            val dateStampEnd = format1.format(dateAgo)
            var currentStr = dateFormat.format(currentDate)
            // The API receives these converted strings. The unconverted Date objects still drive
            // the labels, the chart slots and the day split.
            currentStr = TimeConvertUtils.convertFromCurrentToTimeZone(currentStr, "yyyy-MM-dd HH:mm:ss")
            var dateAgoStr = dateFormat.format(dateAgo)
            dateAgoStr = TimeConvertUtils.convertFromCurrentToTimeZone(dateAgoStr, "yyyy-MM-dd HH:mm:ss")
            LogUtils.d("Time api: 24hAgo-$dateAgoStr, Current-$currentStr")
            // A null activity skips these label updates, while the request below is still made.
            activity?.runOnUiThread {
                val dateStart = format2.format(dateAgo)
                val dateEnd = format2.format(currentDate)
                // The older day goes in as the first argument and today as the second, matching
                // how initListInfo titles the two lists.
                initListInfo(dateStart, dateEnd)
                initDateInfo(dateStampEnd, dateStampStart)
            }
            val token = AppTokenManager.getInstance().getAccessToken(context)
            val call = ApiUtils.getDeviceService().getDeviceStatistic(
                token, assignmentToken,
                itemName,
                DATE_TYPE, dateAgoStr, currentStr
            )
            ApiCallListener.callApi(
                activity,
                call,
                API_GET_STAT,
                object : ApiResponseListener<StatisticResponse?> {
                    override fun success(strApiName: String?, response: StatisticResponse?) {
                        dismissProcessDialog()
                        // A null response or null data leaves the chart and lists unchanged, as
                        // does a screen already gone. The dialog is still dismissed.
                        if (response != null && response.data != null && isValidFragment()) {
                            val statInfo = response.data
                            displayStat(statInfo!!, dateAgo, currentDate)
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        // Only the success path dismisses the progress dialog here. Both error
                        // paths assert a non-null message with !!.
                        showError(error!!)
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        showError(message!!)
                    }
                })
        }
    }

    fun displayStat(
        list: List<StatisticInfo>,
        dateAgo: Date,
        dateCurrent: Date,
    ) {
        // The adapters are filled before the chart is built. Both steps need the fragment's view,
        // which the success callback checks through isValidFragment.
        initDataForAdapter(list, dateCurrent)
        initChart(list, dateAgo)
    }

    private fun setData(statInfo: List<StatisticInfo>, dateAgo: Date) {
        // One slot per hour, starting at dateAgo
        val listDateForWard = ArrayList<StatisticInfo>()
        val calendar = Calendar.getInstance()
        calendar.time = dateAgo
        // 0..24 is inclusive, so 25 hourly slots cover both the starting hour and the current
        // hour.
        for (i in 0..24) {
            val time = calendar[Calendar.HOUR_OF_DAY]
            val year = calendar[Calendar.YEAR]

            // Calendar months are zero-based, so one is added. With zero padding, month 3 and day
            // 7 become "03" and "07", the same shape initDataForAdapter builds for eventDate.
            val month = calendar[Calendar.MONTH] + 1
            val day = calendar[Calendar.DAY_OF_MONTH]
            var strDate: String = year.toString()
            strDate += "-" + String.format("%02d", month)
            strDate += "-" + String.format("%02d", day)
            listDateForWard.add(StatisticInfo("", strDate, time.toString()))
            // Calendar is lenient by default, so setting hour 23 + 1 = 24 rolls over to hour 0 of
            // the next day and advances the day. That makes the slots cross midnight correctly.
            calendar[Calendar.HOUR_OF_DAY] = time + 1
        }
        val values = ArrayList<BarEntry>()
        for (i in 0..24) {
            val hour = listDateForWard[i].hour
            val date = listDateForWard[i].eventDate
            // A reading matches a slot only when both the hour number and the day string are
            // equal. An hour 5 reading from the previous day therefore cannot fill today's hour 5
            // slot.
            val stat: MutableList<StatisticInfo> = statInfo.filter { it.hour.toInt()==hour.toInt() && it.eventDate == date}.toMutableList()
            var value24h = 0F
            if (stat.isNotEmpty()) {
                // Only the first matching reading is used. A slot with no reading keeps height 0,
                // so gaps appear as empty bars rather than missing x positions.
                value24h =  stat[0].avgValue.toFloat()
            }
            // The x value is the slot index 0..24, not the clock hour. This keeps bars in time
            // order across midnight.
            values.add(BarEntry(i.toFloat(), value24h, null))
        }
        var set1: BarDataSet? = null
        // A chart that already holds a data set has its first set's values replaced and is told to
        // refresh. Otherwise a new styled set is created and attached.
        if (requireView().findViewById<BarChart>(R.id.chart_bar)?.data != null &&
            (requireView().findViewById<BarChart>(R.id.chart_bar)?.data?.dataSetCount ?: 0) > 0
        ) {
            // The cast assumes index 0 is the BarDataSet this method created on an earlier call.
            set1 = requireView().findViewById<BarChart>(R.id.chart_bar)?.data?.getDataSetByIndex(0) as  BarDataSet
            set1.values = values
            requireView().findViewById<BarChart>(R.id.chart_bar)?.data?.notifyDataChanged()
            requireView().findViewById<BarChart>(R.id.chart_bar)?.notifyDataSetChanged()
        } else {
            set1 = BarDataSet(values, null)
            set1.setDrawIcons(false)
            set1.setDrawValues(false)
            set1.setColors(resources.getColor(R.color.hud_title))
            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set1)
            val data = BarData(dataSets)
            requireView().findViewById<BarChart>(R.id.chart_bar)?.data = data
            requireView().findViewById<BarChart>(R.id.chart_bar)?.setFitBars(true)
        }
    }

    /**
     * time_start receives the older timestamp, because getSensorInfo passes the 24-hours-ago
     * string first.
     */
    fun initDateInfo(dateAgo: String?, currentDate: String?) {
        requireView().findViewById<TextView>(R.id.time_start)?.text = dateAgo
        requireView().findViewById<TextView>(R.id.time_end)?.text = currentDate
    }

    private fun initChart(statInfo: List<StatisticInfo>, dateAgo: Date) {
        requireView().findViewById<TextView>(R.id.txt_param)?.text = getString(R.string.percent)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setOnChartValueSelectedListener(this)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setDrawBarShadow(false)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setDrawValueAboveBar(true)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.description?.isEnabled = false
        // 30 is above the 25 bars, although setDrawValues(false) in setData hides per-bar values
        // anyway.
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setMaxVisibleValueCount(30)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setPinchZoom(false)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.setDrawGridBackground(true)
        val xAxis = requireView().findViewById<BarChart>(R.id.chart_bar)?.xAxis
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.setDrawGridLines(true)
        xAxis?.enableGridDashedLine(10f, 10f, 0f)
        xAxis?.setDrawLabels(false)
        val leftAxis = requireView().findViewById<BarChart>(R.id.chart_bar)?.axisLeft
        // The y axis is fixed at 0 to 100 for a percentage, so the bars keep their scale whatever
        // the data holds. Forcing 6 labels gives steps of 20.
        leftAxis?.setLabelCount(6, true)
        leftAxis?.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis?.enableGridDashedLine(10f, 10f, 0f)
        leftAxis?.valueFormatter = YAxisValueFormatter()
        leftAxis?.axisMaximum = 100F
        leftAxis?.axisMinimum = 0F
        requireView().findViewById<BarChart>(R.id.chart_bar)?.axisRight?.isEnabled = false
        requireView().findViewById<BarChart>(R.id.chart_bar)?.legend?.isEnabled = false
        val mv: MyMarkerView = MyMarkerView(context, R.layout.custom_marker_view)
        // The marker needs the chart reference to keep its popup inside the chart bounds.
        mv.chartView = requireView().findViewById<BarChart>(R.id.chart_bar) // For bounds control

        requireView().findViewById<BarChart>(R.id.chart_bar)?.marker = mv
        // setData runs after the axes and marker are configured, and the 1.5-second animation
        // starts once the data is in place.
        setData(statInfo, dateAgo)
        requireView().findViewById<BarChart>(R.id.chart_bar)?.animateY(1500)
    }

    /**
     * Selection callbacks are required by the listener interface. The marker alone handles showing
     * a tapped value.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {}

    override fun onNothingSelected() {}
    private fun initAboutData() {
        requireView().findViewById<TextView>(R.id.about_system)?.setText(
            "Please type your phone number in the box below, we will send a" +
                    " new password to the your phone number"
        )
    }

    /**
     * Tapping either header flips its own list. Clicks from any other view are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.root_stat_1 -> toggleList1()
            R.id.root_stat_2 -> toggleList2()
        }
    }

    /**
     * isShown also takes ancestor visibility into account. A list inside a hidden parent is
     * therefore treated as closed and will be opened.
     */
    private fun toggleList1() {
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        if (listStat.isShown) {
            hideList1()
        } else {
            showList1()
        }
    }

    private fun toggleList2() {
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        if (listStat.isShown) {
            hideList2()
        } else {
            showList2()
        }
    }

    private fun hideList1() {
        // The arrow points one way (90 degrees) when closed and the other (-90 degrees) when open.
        // Every show/hide pair keeps that pairing.
        requireView().findViewById<ImageView>(R.id.nav_mode_1)?.setRotation(90f)
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        listStat?.visibility = View.GONE
    }

    private fun showList1() {
        requireView().findViewById<ImageView>(R.id.nav_mode_1)?.setRotation(-90f)
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        listStat?.visibility = View.VISIBLE
    }

    private fun hideList2() {
        requireView().findViewById<ImageView>(R.id.nav_mode_2).rotation = 90f
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        listStat.visibility = View.GONE
    }

    private fun showList2() {
        requireView().findViewById<ImageView>(R.id.nav_mode_2).rotation = -90f
        val listStat = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        listStat.visibility = View.VISIBLE
    }
    /**
     * The first list is titled with today's date and the second with the date 24 hours ago. This
     * matches the split in initDataForAdapter.
     */
    fun initListInfo(dateAgo: String?, currentDate: String?) {
        if (requireView().findViewById<View>(R.id.root_stat_1) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.root_stat_1)
                .setBackgroundColor(resources.getColor(R.color.hud_title))
        }
        if (requireView().findViewById<View>(R.id.root_stat_2) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.root_stat_2)
                .setBackgroundColor(resources.getColor(R.color.hud_title))
        }
        if (requireView().findViewById<View>(R.id.list_stat_1) != null) {
            requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
                .setBackgroundColor(resources.getColor(R.color.hud_info))
        }
        if (requireView().findViewById<View>(R.id.list_stat_2) != null) {
            requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
                .setBackgroundColor(resources.getColor(R.color.hud_info))
        }
        requireView().findViewById<TextView>(R.id.txt_title_1)
            ?.setText(getString(R.string.date) + ": " + currentDate)
        requireView().findViewById<TextView>(R.id.txt_title_2)
            ?.setText(getString(R.string.date) + ": " + dateAgo)
    }

    private fun initDataForAdapter(statInfo: List<StatisticInfo>, dateCurrent: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = dateCurrent
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]
        // The year prints in full, so this yields a yyyy-MM-dd string compared directly against
        // each reading's eventDate.
        val date = String.format("%02d-%02d-%02d", year, month, day)
        LogUtils.d("Date Sensor: $date")
        // Today's readings go to the first list, latest hour first. Every other reading, normally
        // the previous day's, goes to the second list, also latest hour first.
        val stat = statInfo.filter { it.eventDate == date }.sortedByDescending { it.hour.toInt() }.toMutableList()
        val stat2 = statInfo.filter { it.eventDate != date }.sortedByDescending { it.hour.toInt() }.toMutableList()
        mAdapter1?.addDatas(stat)
        mAdapter2?.addDatas(stat2)
        // setExpanded is called before the adapters are attached. The lists then size to their
        // full content inside the scrolling page instead of scrolling themselves.
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.setExpanded(true)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.setExpanded(true)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.setAdapter(mAdapter1)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.setAdapter(mAdapter2)
    }

    companion object {
        /**
         * API_GET_STAT tags the request passed to ApiCallListener, and the same name comes back as
         * strApiName in the callbacks.
         */
        private const val API_GET_STAT = "GET_STAT"
        private const val DATE_TYPE = "HOUR"
        /**
         * The argument keys written here must match those read in onViewCreated. Note that the
         * name comes first in this call but second in the request.
         */
        fun newInstance(itemName: String, itemToken: String): HumidityChartFragment {
            val args = Bundle()
            args.putString("item_name", itemName)
            args.putString("item_token", itemToken)
            val fragment = HumidityChartFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

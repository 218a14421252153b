/*
 * Shows brightness statistics for one device as two hourly lists and a filled line chart.
 * newInstance stores the device name and token as arguments. onViewCreated reads them back and
 * passes them to getSensorInfo. When displayStat receives records, initDataForAdapter splits them
 * into two adapters by the end date. initChart then configures the chart and calls setData, which
 * turns the records into 25 hourly points starting from the start date. The dataset is built on
 * the first call; later calls only replace the points in the existing first dataset.
 */
package com.galrelia.smarthome.ui.chart

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.Utils
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.StatisticInfo
import com.galrelia.smarthome.utils.ExpandableHeightListView
import com.galrelia.smarthome.utils.LogUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class BrightnessChartFragment : BaseLineChart(), OnChartValueSelectedListener,
    View.OnClickListener {

    companion object {
        /**
         * The bundle keys "item_name" and "item_token" must match the keys read in onViewCreated,
         * or the fragment falls back to empty strings.
         */
        fun newInstance(itemName: String, itemToken: String): BrightnessChartFragment {
            val fragment = BrightnessChartFragment()
            val bundle = Bundle()
            bundle.putString("item_name", itemName)
            bundle.putString("item_token", itemToken)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }
    override fun getTitle(): String {
        return getString(R.string.brightness)
    }
    /**
     * The same br_title colour is used for the line and circle colours in setData, so the header
     * and the plot match.
     */
    override fun getDateColor(): Int {
        return resources.getColor(R.color.br_title)
    }
    override fun getInfoColor(): Int {
        return resources.getColor(R.color.br_info);
    }
    override fun getTypeUnit(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Brightness
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key gives an empty string, so getSensorInfo always receives non-null
        // values.
        val deviceName = arguments?.getString("item_name","") ?: ""
        val itemToken = arguments?.getString("item_token","") ?: ""
        getSensorInfo(itemToken, deviceName)
    }

    private fun initAboutData() {
        val txtAbout = requireView().findViewById(R.id.about_system) as TextView?
        txtAbout?.text ="Please type your phone number in the box below, we will send a new password to the your phone number"
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {  }

    override fun onNothingSelected() {  }

    /**
     * The lists are filled before the chart is built, and both steps read the same info list.
     */
    override fun displayStat(info: List<StatisticInfo>, dStart: Date, dEnd: Date) {
        initDataForAdapter(info, dEnd)
        initChart(info, dStart)
    }

    /**
     * Splits the records into those dated on the end day and all others, so the first list can
     * show the current day separately.
     */
    private fun initDataForAdapter(info: List<StatisticInfo>, dEnd: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = dEnd
        val year = calendar.get(Calendar.YEAR)
        // Calendar months are zero-based, hence the +1 so the month matches the eventDate text
        // format.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Builds the end day as year-month-day with the month and day zero-padded, in the same
        // shape setData uses to compare eventDate.
        val sDateEnd = String.format("%02d-%02d-%02d", year, month, day)
        // Sorting parses hour as an Int, so a non-numeric hour throws here; nothing in this method
        // catches it.
        val listCurrentDate = info
            .filter { it.eventDate == sDateEnd }
            .sortedByDescending { it.hour.toInt() }
            .toMutableList()
        val listOtherDate = info
            .filter { it.eventDate != sDateEnd }
            .sortedByDescending { it.hour.toInt() }
            .toMutableList()
        // Each list is ordered from the latest hour to the earliest; the adapters are
        // null-checked, so a missing adapter skips that list.
        getMAdapter1()?.addDatas(listCurrentDate)
        getMAdapter2()?.addDatas(listOtherDate)
        // Expansion is enabled before the adapter is attached, so each list measures all its rows
        // inside the scrolling layout.
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.setExpanded(true)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.setExpanded(true)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.setAdapter(getMAdapter1())
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.setAdapter(getMAdapter2())
    }


    private fun initChart(info: List<StatisticInfo>, dStart: Date) {
        (requireView().findViewById(R.id.txt_param) as TextView?)?.text = "lux"
        // All chart setup is skipped when the layout has no chart view.
        val chart = requireView().findViewById(R.id.chart) as LineChart?
        if (chart != null) {
            chart.setBackgroundColor(Color.WHITE)
            chart.description.isEnabled = false
            chart.setTouchEnabled(true)
            chart.setOnChartValueSelectedListener(this)
            chart.setDrawGridBackground(false)
            // The marker view appears on touched points; the chart must be set on it so it can
            // position itself.
            val mv = MyMarkerView(context, R.layout.custom_marker_view)
            mv.setChartView(chart as Chart<*>)
            chart.marker = mv
            chart.isDragEnabled = true
            chart.setScaleEnabled(true)
            chart.setPinchZoom(true)
            val xAxis = chart.xAxis
            xAxis.enableGridDashedLine(10f, 10f, 0f)
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setDrawLabels(false)
            val leftAxis = chart.axisLeft
            val rightAxis = chart.axisRight
            rightAxis.isEnabled = false
            leftAxis.enableGridDashedLine(10f, 10f, 0f)
            leftAxis.valueFormatter = YAxisValueFormatter()
            // Fixing the minimum at zero keeps empty hours, which setData plots as 0, on the
            // baseline; the fill formatter also reads this minimum.
            leftAxis.axisMinimum = 0f
            // Two dashed reference lines at 80 ("High") and 20 ("Low"), drawn behind the data,
            // with their labels placed above and below the lines.
            val ll1 = LimitLine(80f, "High")
            ll1.lineWidth = 1f
            ll1.lineColor = Color.BLACK
            ll1.enableDashedLine(10f, 10f, 0f)
            ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
            ll1.textSize = 10f
            val ll2 = LimitLine(20f, "Low")
            ll2.lineWidth = 1f
            ll2.lineColor = Color.BLACK
            ll2.enableDashedLine(10f, 10f, 0f)
            ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_BOTTOM
            ll2.textSize = 10f
            leftAxis.setDrawLimitLinesBehindData(true)
            xAxis.setDrawLimitLinesBehindData(true)
            leftAxis.addLimitLine(ll1)
            leftAxis.addLimitLine(ll2)
            // The data is set after the axes are configured, and the animation starts only once
            // data exists.
            setData(info, dStart);
            chart.animateX(1500)
            val l = chart.legend
            l.form = Legend.LegendForm.EMPTY
        }
    }

    private fun setData(info: List<StatisticInfo>, dStart: Date) {
        //make list of hour with avg value
        val listHours = ArrayList<StatisticInfo>()
        val calendar = Calendar.getInstance()
        calendar.time = dStart
        // The inclusive range 0..24 gives 25 slots, one more than a day. Setting HOUR_OF_DAY to
        // hour + 1 relies on the lenient Calendar rolling 24 into the next day, so a start at 22
        // yields 22, 23, then 0 on the following date.
        for (index in 0..24) {
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val year = calendar.get(Calendar.YEAR)
            val month = String.format("%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
            val sDate = "$year-$month-$day"
            // Only the date and hour of these placeholders are used later; the first field is left
            // empty.
            listHours.add(StatisticInfo("", sDate, hour.toString()))
            calendar.set(Calendar.HOUR_OF_DAY, hour + 1)
        }
        // one entry per hour, zero where the hour has no value
        val listV = ArrayList<Entry>()
        for (i in 0..24) {
            val hour = listHours[i].hour
            val date = listHours[i].eventDate
            // A record counts for a slot only if both its hour and its date match. When several
            // records match, only the first one's avgValue is used.
            val list = info.filter { it.hour.toInt() == hour.toInt() && it.eventDate == date }
            val fVal = if (list.isNotEmpty()) list[0].avgValue.toFloat() else 0f
            // The x value is the slot index from 0 to 24, not the clock hour, which is why the
            // x-axis labels are turned off.
            listV.add(Entry(i.toFloat(), fVal))
        }

        try {
            val chart1 = requireView().findViewById(R.id.chart) as LineChart?
            if (chart1?.data != null &&
                requireView().findViewById<LineChart>(R.id.chart).data.dataSetCount > 0) {
                val set = requireView().findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(0) as LineDataSet
                set.values = listV
                set.notifyDataSetChanged()
                requireView().findViewById<LineChart>(R.id.chart).data.notifyDataChanged()
                requireView().findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
            } else {
                // create a dataset
                val set1 = LineDataSet(listV, null)
                set1.setDrawIcons(false)
                set1.setDrawValues(false)
                set1.setDrawCircles(false)
                set1.color = resources.getColor(R.color.br_title)
                set1.setCircleColor(resources.getColor(R.color.br_title))
                set1.lineWidth = 1f
                set1.circleRadius = 3f
                set1.setDrawCircleHole(false)
                set1.formLineWidth = 1f
                set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
                set1.formSize = 15f
                set1.valueTextSize = 9f
                set1.enableDashedHighlightLine(10f, 5f, 0f)
                set1.setDrawFilled(true)
                // The area under the line is filled down to the left axis minimum, which is zero
                // here.
                set1.fillFormatter =
                    IFillFormatter { _, _ ->
                        if (requireView().findViewById<LineChart>(R.id.chart) == null)
                            0f else requireView().findViewById<LineChart>(R.id.chart).axisLeft.axisMinimum }
                // A fade drawable is used when the API level is 18 or higher; older levels fall
                // back to a solid black fill.
                if (Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.fade_orange)
                    set1.fillDrawable = drawable
                } else {
                    set1.fillColor = Color.BLACK
                }
                set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                val dataSets = ArrayList<ILineDataSet>()
                dataSets.add(set1) // add the data sets
                // create a data object with the data sets
                val data = LineData(dataSets)
                // set data
                requireView().findViewById<LineChart>(R.id.chart).data = data
            }
        } catch (e: java.lang.Exception) {
            // Any exception while building or updating the chart is only logged, so the chart
            // keeps whatever it showed before.
            LogUtils.e(e.message!!)
        }
    }
}

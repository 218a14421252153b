/*
 * Shows hourly TVOC readings as two lists and a line chart. After the view is created it passes
 * the token and name from its arguments to getSensorInfo. displayStat, an override of
 * BaseLineChart, takes the statistics and a date range. It first splits the records between the
 * two list adapters by date, then draws a 25-point chart that starts at dateStart. The chart is
 * looked up by R.id.chart on each use, and setData either updates the chart's existing first data
 * set or builds a styled new one.
 */
package com.galrelia.smarthome.ui.chart

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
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

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class TvocChartFragment : BaseLineChart(), OnChartValueSelectedListener, View.OnClickListener {
    override fun onValueSelected(e: Entry?, h: Highlight?) { }

    override fun onNothingSelected() { }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both keys match the ones newInstance writes. A missing argument becomes an empty string
        // rather than null, so getSensorInfo always gets non-null strings.
        val itemName = arguments?.getString("item_name","") ?: ""
        val itemToken = arguments?.getString("item_token","") ?: ""
        getSensorInfo(itemToken, itemName)
    }

    /**
     * Adapters are filled before the chart is drawn. Both steps read from the same data list and
     * neither changes it.
     */
    override fun displayStat(data: List<StatisticInfo>, dateStart: Date, dateEnd: Date) {
        //display data for adapter
        initDataForAdapter(data, dateEnd)
        //init Chart
        initChart(data, dateStart)
    }

    override fun getTitle(): String {
        return getString(R.string.tvoc)
    }

    override fun getDateColor(): Int {
        return resources.getColor(R.color.tvoc_title)
    }

    override fun getInfoColor(): Int {
        return resources.getColor(R.color.tvoc_info)
    }

    /**
     * Tells the base class which sensor this chart is for, alongside the title and colours above.
     */
    override fun getTypeUnit(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.TVOC
    }

    private fun initAboutData() {
        val txtAbout = view?.findViewById<TextView>(R.id.about_system)
        txtAbout?.text =
            "Please type your phone number in the box below, we will send a new password to the your phone number"
    }

    /**
     * Builds a yyyy-MM-dd key from dateEnd. Records whose eventDate equals that key go to
     * mAdapter1, and all other records go to mAdapter2. Calendar.MONTH is zero-based, hence the
     * +1, so March (2) becomes "03".
     */
    private fun initDataForAdapter(data: List<StatisticInfo>, dateEnd: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = dateEnd

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val eventDate = String.format("%02d-%02d-%02d", year, month, day)

        // Hour is compared as a number, so hour 9 comes after hour 23.
        val listToday: MutableList<StatisticInfo> =
            data.filter { it.eventDate == eventDate }
                .sortedByDescending { it.hour.toInt() }.toMutableList()

        val listYesterday: MutableList<StatisticInfo> =
            data.filter { it.eventDate != eventDate }
                .sortedByDescending { it.hour.toInt() }.toMutableList()

        // Both adapters are only touched if they already exist; when null, the safe calls skip the
        // update silently.
        mAdapter1?.addDatas(listToday)
        mAdapter2?.addDatas(listYesterday)

        val listStat1 = view?.findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        listStat1?.setExpanded(true)

        val list2Stat2 = view?.findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        list2Stat2?.setExpanded(true)

        view?.findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.adapter = mAdapter1
        view?.findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.adapter = mAdapter2
    }

    private fun initChart(data: List<StatisticInfo>, dateStart: Date) {
        view?.findViewById<TextView>(R.id.txt_param)?.text = "ppb"
        view?.findViewById<LineChart>(R.id.chart)?.apply {
            view?.findViewById<LineChart>(R.id.chart)?.setBackgroundColor(Color.WHITE)
            view?.findViewById<LineChart>(R.id.chart)?.description?.isEnabled = false
            view?.findViewById<LineChart>(R.id.chart)?.setTouchEnabled(true)
            view?.findViewById<LineChart>(R.id.chart)?.setOnChartValueSelectedListener(this@TvocChartFragment)
            view?.findViewById<LineChart>(R.id.chart)?.setDrawGridBackground(false)
            val mv = MyMarkerView(requireContext(), R.layout.custom_marker_view)
            mv.chartView = view?.findViewById<LineChart>(R.id.chart)
            view?.findViewById<LineChart>(R.id.chart)?.marker = mv
            view?.findViewById<LineChart>(R.id.chart)?.isDragEnabled = true
            view?.findViewById<LineChart>(R.id.chart)?.setScaleEnabled(true)
            view?.findViewById<LineChart>(R.id.chart)?.setPinchZoom(true)

            // x-axis
            val xAxis: XAxis = view?.findViewById<LineChart>(R.id.chart)?.xAxis!!
            // Dash length 10 and gap 10 with phase 0 give evenly dashed vertical grid lines.
            xAxis.enableGridDashedLine(10f, 10f, 0f)
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            // X labels are hidden because x values are slot indexes 0..24 from setData, not clock
            // hours.
            xAxis.setDrawLabels(false)

            val leftAxis: YAxis = view?.findViewById<LineChart>(R.id.chart)?.axisLeft!!
            val rightAxis: YAxis = view?.findViewById<LineChart>(R.id.chart)?.axisRight!!
            rightAxis.isEnabled = false
            leftAxis.enableGridDashedLine(10f, 10f, 0f)
            leftAxis.valueFormatter = YAxisValueFormatter()
            // Zero is also the fill baseline: the fill formatter in setData returns this minimum.
            leftAxis.axisMinimum = 0f

            //set data
            setData(data, dateStart)

            //animation
            view?.findViewById<LineChart>(R.id.chart)?.animateX(1500)

            //legend
            val legend = view?.findViewById<LineChart>(R.id.chart)?.legend!!
            // The data set has a null label, and an EMPTY form draws no legend shape for it.
            legend.form = Legend.LegendForm.EMPTY
        }
    }

    /**
     * Produces exactly 25 hourly slots starting at dateStart's hour, which covers the first hour
     * and the same hour a day later. Each slot's value is looked up in data by date and hour.
     */
    private fun setData(data: List<StatisticInfo>, dateStart: Date) {
        //Convert to 25 points
        val listDate = arrayListOf<StatisticInfo>()
        val calendar = Calendar.getInstance()
        calendar.time = dateStart
        for (i in 0..24) {
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val year = calendar.get(Calendar.YEAR)
            val month = String.format("%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
            val eventDate = "$year-$month-$day"
            val param = StatisticInfo("", eventDate, hour.toString())
            listDate.add(param)
            // Calendar is lenient by default, so setting hour 24 rolls over to hour 0 of the next
            // day and updates the date. For example, a start at hour 22 gives slots 22 and 23 on
            // the start day, then 0, 1, … on the following day.
            calendar.set(Calendar.HOUR_OF_DAY, hour + 1)
        }

        val values = ArrayList<Entry>()

        for (i in 0..24) {
            val hour = listDate[i].hour
            val date = listDate[i].eventDate
            // Hours are compared as integers, so a stored "09" matches the slot's "9". Dates are
            // compared as strings, so both sides must use the zero-padded form built above.
            val listStat = data.filter { it.hour.toInt() == hour.toInt() && it.eventDate == date }.toList()

            // If several records share a slot, the first one in data wins. A slot with no record
            // is plotted as 0 rather than left as a gap, so the line dips to the baseline there.
            val value = if (listStat.isNotEmpty()) {
                listStat[0].avgValue.toFloat()
            }else{
                0f
            }
            // The x value is the slot index, so entries are evenly spaced whatever the actual
            // hours are.
            values.add(Entry(i.toFloat(), value, null))

        }

        // Once the chart has a data set, later calls only swap in the new entries and notify the
        // set, the data and the chart in that order. This keeps the styling from the first call.
        if (view?.findViewById<LineChart>(R.id.chart)?.data != null &&
            view?.findViewById<LineChart>(R.id.chart)?.data!!.dataSetCount > 0
        ) {
            val set1 = view?.findViewById<LineChart>(R.id.chart)?.data!!.getDataSetByIndex(0) as LineDataSet
            set1.values = values
            set1.notifyDataSetChanged()
            view?.findViewById<LineChart>(R.id.chart)?.data!!.notifyDataChanged()
            view?.findViewById<LineChart>(R.id.chart)?.notifyDataSetChanged()
        } else {
            // create a dataset
            val set1 = LineDataSet(values, null)
            set1.setDrawIcons(false)
            set1.setDrawValues(false)
            set1.setDrawCircles(false)
            set1.color = resources.getColor(R.color.tvoc_title)
            set1.setCircleColor(resources.getColor(R.color.tvoc_title))
            set1.lineWidth = 1f
            set1.circleRadius = 3f
            set1.setDrawCircleHole(false)
            set1.formLineWidth = 1f
            set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            set1.formSize = 15f
            set1.valueTextSize = 9f
            set1.enableDashedHighlightLine(10f, 5f, 0f)
            set1.setDrawFilled(true)
            // The fill runs from the line down to the left axis minimum, which is 0 as set in
            // initChart. If the chart view cannot be found, the fill falls back to 0.
            set1.fillFormatter = IFillFormatter { dataSet, dataProvider ->
                if (view?.findViewById<LineChart>(R.id.chart) == null) 0f else view?.findViewById<LineChart>(R.id.chart)?.axisLeft!!.axisMinimum
            }
            // On API 18 and above the fill uses the fade_purple drawable; on older versions it is
            // a solid black fill.
            if (Utils.getSDKInt() >= 18) {
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.fade_purple)
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.BLACK
            }
            // HORIZONTAL_BEZIER smooths the curve between the hourly points.
            set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(set1) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)

            // set data
            view?.findViewById<LineChart>(R.id.chart)?.setData(data)
        }
    }

    companion object {
        /**
         * Stores the name and token under the keys that onViewCreated reads back.
         */
        fun newInstance(itemName: String, itemToken: String) = TvocChartFragment().apply {
            val params = Bundle()
            params.putString("item_name", itemName)
            params.putString("item_token", itemToken)
            arguments = params
        }
    }

    /**
     * This chart always uses the light theme, which matches the white chart background set in
     * initChart.
     */
    override fun getDarkMode(): Boolean {
        return false
    }
}

/*
 * Shows a sensor's temperature statistics as two hourly lists and a 25-point line chart. The item
 * name and token that newInstance stores in the arguments are read back in onViewCreated and
 * passed to getSensorInfo. displayStat, which overrides a base-class method, fills the list
 * adapters first and then builds the chart. The chart's data set is created and styled on the
 * first call, and later calls only replace its values. The title, colors and sensor type overrides
 * give the base class its temperature-specific settings.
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
import java.util.Calendar
import java.util.Date

/**
 * The fragment registers itself as the chart's value-selection listener in initChart, but both
 * selection callbacks are empty, so tapping a point only shows the marker.
 */
class TemperatureChartFragment : BaseLineChart(), OnChartValueSelectedListener, View.OnClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing arguments bundle or missing key falls back to an empty string, so
        // getSensorInfo never receives null.
        var itemName = arguments?.getString("item_name", "") ?: ""
        val itemToken = arguments?.getString("item_token", "") ?: ""
        getSensorInfo(itemToken, itemName)
    }

    /**
     * Both steps read the same statistics list; the lists use dateEnd to split today from earlier
     * days, and the chart uses dateStart to place its first hour.
     */
    override fun displayStat(statistics: List<StatisticInfo>, dateStart: Date, dateEnd: Date) {
        initDataForAdapter(statistics, dateEnd)
        initChart(statistics, dateStart)
    }

    override fun getTitle(): String {
        return getString(R.string.temperature)
    }

    override fun getDateColor(): Int {
        return resources.getColor(R.color.temp_title)
    }

    override fun getInfoColor(): Int {
        return resources.getColor(R.color.temp_info)
    }

    override fun getTypeUnit(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Temperature
    }

    private fun initAboutData() {
        val textAboutSystem = requireView().findViewById<TextView>(R.id.about_system)
        textAboutSystem?.let {
            textAboutSystem.text = "Please type your phone number in the box below, we will send a new password to the your phone number"
        }
    }

    /**
     * Rows are split by comparing eventDate with dateEnd's day written as year-month-day. The
     * month gets 1 added because Calendar.MONTH counts from zero, so March (2) becomes "03". A
     * four-digit year is longer than the %02d width and is printed unchanged.
     */
    private fun initDataForAdapter(statistics: List<StatisticInfo>, dateEnd: Date) {
        val cal = Calendar.getInstance()
        cal.time = dateEnd

        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val dd = "%02d-%02d-%02d".format(year, month, day)

        val listCurrent: MutableList<StatisticInfo> = statistics.filter {
            it.eventDate == dd
        }.sortedByDescending {
            // Hours are compared as integers, so "9" sorts below "10", and the latest hour comes
            // first. A non-numeric hour makes toInt throw.
            it.hour.toInt()
        }.toMutableList()
        val listRecently: MutableList<StatisticInfo> = statistics.filter {
            it.eventDate != dd
        }.sortedByDescending {
            it.hour.toInt()
        }.toMutableList()

        // Rows dated dateEnd go to the first adapter and every other row goes to the second. The
        // two lists are then attached to list_stat_1 and list_stat_2.
        getMAdapter1()?.addDatas(listCurrent)
        getMAdapter2()?.addDatas(listRecently)

        val listView1 = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        listView1?.setExpanded(true)

        val listView2 = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        listView2?.setExpanded(true)

        val listView: ExpandableHeightListView? = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
        listView?.let {
            listView.setAdapter(getMAdapter1())
        }

        val listView3: ExpandableHeightListView? = requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
        listView3?.let {
            listView3.setAdapter(getMAdapter2())
        }
    }

    /**
     * The unit label is set before the null check. Axes and styling are configured before setData,
     * and animateX runs last so the animation covers the new data.
     */
    private fun initChart(statistics: List<StatisticInfo>, dateStart: Date) {
        val textParams = requireView().findViewById<TextView>(R.id.txt_param)
        textParams?.let {
            textParams.text = getString(R.string.celcius)
        }

        // If the layout has no chart view, only the unit label is updated and setData is never
        // reached.
        if (requireView().findViewById<LineChart>(R.id.chart) == null)
            return

        requireView().findViewById<LineChart>(R.id.chart).setBackgroundColor(Color.WHITE)
        requireView().findViewById<LineChart>(R.id.chart).description.isEnabled = false
        requireView().findViewById<LineChart>(R.id.chart).setTouchEnabled(true)
        requireView().findViewById<LineChart>(R.id.chart).setOnChartValueSelectedListener(this)
        requireView().findViewById<LineChart>(R.id.chart).setDrawGridBackground(false)

        val markerView = MyMarkerView(context, R.layout.custom_marker_view)
        markerView.setChartView(requireView().findViewById<LineChart>(R.id.chart)) // For bounds control
        requireView().findViewById<LineChart>(R.id.chart).marker = markerView// Set the marker to the chart

        // enable scaling and dragging
        requireView().findViewById<LineChart>(R.id.chart).setDragEnabled(true)
        requireView().findViewById<LineChart>(R.id.chart).setScaleEnabled(true)
        requireView().findViewById<LineChart>(R.id.chart).setPinchZoom(true)

        requireView().findViewById<LineChart>(R.id.chart).xAxis.let {
            it.enableGridDashedLine(10f, 10f, 0f)
            it.position = XAxis.XAxisPosition.BOTTOM
            // Labels are hidden because the x values are slot indexes from 0 to 24, not clock
            // hours.
            it.setDrawLabels(false)
        }

        val yAxis: YAxis
        yAxis = requireView().findViewById<LineChart>(R.id.chart).axisLeft
        requireView().findViewById<LineChart>(R.id.chart).axisRight.isEnabled = false
        yAxis.let {
            it.enableGridDashedLine(10f, 10f, 0f)
            // The left axis starts at 0, the same value setData plots for hours with no reading.
            yAxis.valueFormatter = YAxisValueFormatter()
            // AXIS RANGE
            it.axisMinimum = 0f
        }

        setData(statistics, dateStart)

        requireView().findViewById<LineChart>(R.id.chart).animateX(1500)

        requireView().findViewById<LineChart>(R.id.chart).legend.form = Legend.LegendForm.EMPTY
    }

    /**
     * The method builds 25 hourly slots starting at dateStart's hour. Setting HOUR_OF_DAY to hour
     * + 1 relies on Calendar's lenient rollover, so 24 becomes hour 0 of the next day. For a start
     * at 10:00, slot 0 is 10 on the first day, slot 14 is 0 on the next day, and slot 24 is 10 on
     * the next day, so the start hour appears at both ends.
     */
    private fun setData(statistics: List<StatisticInfo>, dateStart: Date) {

        val hours: MutableList<StatisticInfo> = mutableListOf()
        val calendar = Calendar.getInstance()
        calendar.time = dateStart
        for (i in 0 until 25) {
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val year = calendar.get(Calendar.YEAR)
            val month = "%02d".format(calendar.get(Calendar.MONTH) + 1)
            val day = "%02d".format(calendar.get(Calendar.DAY_OF_MONTH))
            // Only the date and hour of these rows are read below. The hour is stored without
            // padding, for example "7", and the toInt comparison makes the padding irrelevant.
            hours.add(StatisticInfo("", "${year}-${month}-${day}", "$hour"))
            calendar.set(Calendar.HOUR_OF_DAY, hour + 1)
        }

        val values = ArrayList<Entry>()

        for (i in 0 until 25) {
            val example = hours[i]
            val exampleHour = example.hour
            val exampleEvenDate = example.eventDate
            // A slot matches on integer hour and exact date string. If several statistics match,
            // only the first one's avgValue is plotted. A slot with no match is plotted as 0.
            val stat: List<StatisticInfo> = statistics.filter {
                it.hour.toInt() == exampleHour.toInt() && it.eventDate == exampleEvenDate
            }
            val processValue = if (stat.isNotEmpty()) {
                stat[0].avgValue.toFloat()
            } else {
                0.0f
            }
            // The x value is the slot position, so x = 14 in the example above means midnight of
            // the next day.
            values.add(Entry(i.toFloat(), processValue, null))
        }

        val set1: LineDataSet
        // When the chart already holds a data set, the new values replace its points, and the set,
        // the data and the chart are each notified so the chart recalculates and redraws. Styling
        // is applied only in the else branch, when the set is first created.
        if (requireView().findViewById<LineChart>(R.id.chart).data != null &&
            requireView().findViewById<LineChart>(R.id.chart).data.dataSetCount > 0
        ) {
            set1 = requireView().findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(0) as LineDataSet
            set1.values = values
            set1.notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart).data.notifyDataChanged()
            requireView().findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
        } else {
            // create a dataset and give it a type
            set1 = LineDataSet(values, null)

            set1.setDrawIcons(false)
            set1.setDrawValues(false)

            // line and point color
            set1.color = resources.getColor(R.color.temp_title)
            set1.setCircleColor(resources.getColor(R.color.temp_title))

            // line thickness and point size
            set1.lineWidth = 1f
            set1.circleRadius = 3f

            // draw points as solid circles
            set1.setDrawCircleHole(false)

            // customize legend entry
            set1.formLineWidth = 1f
            set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            set1.formSize = 15f

            // text size of values
            set1.valueTextSize = 9f

            // draw selection line as dashed
            set1.enableDashedHighlightLine(10f, 5f, 0f)

            // set the filled area
            set1.setDrawFilled(true)
            // The formatter returns the y level the fill extends down to, which is the left axis
            // minimum (0 here), so the area under the curve is shaded down to the axis.
            set1.fillFormatter =
                IFillFormatter { dataSet, dataProvider ->
                    if (requireView().findViewById<LineChart>(R.id.chart) == null) 0f
                    else requireView().findViewById<LineChart>(R.id.chart).axisLeft.axisMinimum
                }

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.fade_red)
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.BLACK
            }

            // HORIZONTAL_BEZIER draws smooth curves between the hourly points instead of straight
            // segments.
            set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(set1) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)

            requireView().findViewById<LineChart>(R.id.chart).data = data
        }
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
    }

    override fun onNothingSelected() {
    }

    companion object {
        /**
         * The keys written here must match the ones onViewCreated reads. A fragment created
         * without these arguments passes empty strings to getSensorInfo.
         */
        fun newInstance(itemName: String, itemToken: String): TemperatureChartFragment {
            val fragment = TemperatureChartFragment()
            val bundle = Bundle()
            bundle.putString("item_name", itemName)
            bundle.putString("item_token", itemToken)
            fragment.arguments = bundle
            return fragment
        }
    }
}

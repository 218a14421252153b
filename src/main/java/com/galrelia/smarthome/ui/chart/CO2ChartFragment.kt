/*
 * Shows a sensor's hourly CO2 readings as a 25-point line chart, plus two lists: one for the
 * current day and one for all other days. newInstance stores the item name and token in the
 * fragment arguments, and onViewCreated reads them back and passes them to getSensorInfo. When
 * displayStat receives the statistics and a date range, initDataForAdapter splits the records by
 * day into the two adapters. initChart then styles the chart, and setData plots one value per
 * hour. The remaining overrides supply the title, colours, sensor type and dark-mode flag.
 */
package com.galrelia.smarthome.ui.chart

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.charts.LineChart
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

class CO2ChartFragment : BaseLineChart(), OnChartValueSelectedListener,
    View.OnClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These keys must match the ones written by newInstance; a missing bundle or key yields an
        // empty string.
        val name: String = arguments?.getString("item_name", "") ?: ""
        val token: String = arguments?.getString("item_token", "") ?: ""

        getSensorInfo(token,name)
    }

    /**
     * The lists are filled before the chart is drawn; dateCurrent selects the day for the first
     * list, while dateAgo is the first hour plotted.
     */
    override fun displayStat(list: List<StatisticInfo>, dateAgo: Date, dateCurrent: Date) {
        initDataForAdapter(list, dateCurrent)
        initChart(list, dateAgo)
    }

    override fun getTitle(): String {
        return getString(R.string.co2_concentration)
    }

    override fun getDateColor(): Int {
        return resources.getColor(R.color.co2_title)
    }

    override fun getInfoColor(): Int {
        return resources.getColor(R.color.co2_info)
    }

    override fun getTypeUnit(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.CO2
    }

    private fun initAboutData() {
        val txt = requireView().findViewById<TextView>(R.id.about_system)

        if (txt != null) {
            txt.text = "Please type your phone number in the box below, we will send a new password to the your phone number"
        }
    }
    /**
     * Builds a date string for dateCurrent and partitions the records by exact eventDate equality,
     * so the two lists never share a record.
     */
    private fun initDataForAdapter(list: List<StatisticInfo>, dateCurrent: Date) {
        val cal = Calendar.getInstance()
        cal.time = dateCurrent
        val year = cal[Calendar.YEAR]
        val month = cal[Calendar.MONTH] + 1
        val day = cal[Calendar.DAY_OF_MONTH]

        // %02d only sets a minimum width, so the four-digit year stays whole while month 3 and day
        // 7 become 03 and 07; this matches the yyyy-MM-dd shape built in setData.
        val dateString = "%02d-%02d-%02d".format(year,month,day)
        val listToday = list.filter {
            it.eventDate == dateString
        }.sortedByDescending {
            // Each hour must parse as an integer or toInt throws; sorting descending puts the
            // latest hour first.
            it.hour.toInt()
        }.toMutableList()

        // Every record not on the current day lands here, and it is ordered only by hour, so
        // records from different days interleave.
        val list30days = list.filter {
            it.eventDate != dateString
        }.sortedByDescending {
            it.hour.toInt()
        }.toMutableList()

        // If an adapter is null, the safe call skips its update.
        mAdapter1?.addDatas(listToday)
        mAdapter2?.addDatas(list30days)

        // isExpanded is set on both list views before the adapters are attached below; a view
        // missing from the layout is skipped.
        val listStatView1: ExpandableHeightListView? =
            requireView().findViewById(R.id.list_stat_1)
        if (listStatView1 != null) {
            listStatView1.isExpanded = true;
        }

        val listStatView2: ExpandableHeightListView? =
            requireView().findViewById(R.id.list_stat_2)
        if (listStatView2 != null) {
            listStatView2.isExpanded = true
        }

        val statView1: ExpandableHeightListView? = requireView().findViewById(R.id.list_stat_1)
        if (statView1 != null) {
            statView1.adapter = mAdapter1
        }

        val statView2: ExpandableHeightListView? = requireView().findViewById(R.id.list_stat_2)
        if (statView2 != null) {
            statView2.adapter = mAdapter2
        }
    }

    /**
     * Configures the chart only when the layout contains R.id.chart; each step looks the chart up
     * again through requireView, so this must run while the fragment's view exists.
     */
    private fun initChart(list: List<StatisticInfo>, dateStart: Date) {
        //Init UI for StatisticInfo
        val txtParam: TextView? = requireView().findViewById(R.id.txt_param)
        if (txtParam != null) {
            txtParam.text = "ppm"
        }

        if (requireView().findViewById<LineChart>(R.id.chart) != null) {
            requireView().findViewById<LineChart>(R.id.chart).setBackgroundColor(Color.WHITE)

            // no description text
            requireView().findViewById<LineChart>(R.id.chart).description.isEnabled = false

            // enable touch gestures
            requireView().findViewById<LineChart>(R.id.chart).setTouchEnabled(true)

            requireView().findViewById<LineChart>(R.id.chart).setOnChartValueSelectedListener(this)
            requireView().findViewById<LineChart>(R.id.chart).setDrawGridBackground(false)


            // Tapping a point highlights it, and the chart draws this marker view at the
            // highlighted entry.
            val mv = MyMarkerView(requireContext(), R.layout.custom_marker_view)
            mv.setChartView(requireView().findViewById<LineChart>(R.id.chart)) // For bounds control
            requireView().findViewById<LineChart>(R.id.chart).marker = mv

            requireView().findViewById<LineChart>(R.id.chart).isDragEnabled = true
            requireView().findViewById<LineChart>(R.id.chart).setScaleEnabled(true)

            // force pinch zoom along both axis
            requireView().findViewById<LineChart>(R.id.chart).setPinchZoom(true)

            val xAxis: XAxis
            run {
                xAxis = requireView().findViewById<LineChart>(R.id.chart).xAxis
                xAxis.enableGridDashedLine(10f, 10f, 0f)
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                // Labels are hidden, so the slot indexes 0 to 24 used as x values in setData never
                // appear as text.
                xAxis.setDrawLabels(false)
            }

            val leftAxis: YAxis
            run {
                leftAxis = requireView().findViewById<LineChart>(R.id.chart).getAxisLeft()
                val rightAxis: YAxis = requireView().findViewById<LineChart>(R.id.chart).getAxisRight()
                rightAxis.setEnabled(false)
                leftAxis.enableGridDashedLine(10f, 10f, 0f)
                leftAxis.valueFormatter = YAxisValueFormatter()
                // A floor of 0 keeps hours without data, which setData plots as 0, on the bottom
                // edge; the fill formatter also reads this minimum.
                leftAxis.axisMinimum = 0f
            }

            // Data is set after the axes are configured, and the legend is read only afterwards.
            setData(list, dateStart)

            // The line is revealed left to right over 1500 milliseconds.
            requireView().findViewById<LineChart>(R.id.chart).animateX(1500)

            // get the legend (only possible after setting data)
            val l: Legend =
                requireView().findViewById<LineChart>(R.id.chart).getLegend()

            // modify the legend ...
            l.form = Legend.LegendForm.EMPTY
        }
    }

    /**
     * Builds 25 hourly slots starting at dateStart, looks up a reading for each, and either
     * refreshes the chart's existing first dataset or creates a styled one.
     */
    private fun setData(list: List<StatisticInfo>,dateStart: Date) {

        val listOfDays = mutableListOf<StatisticInfo>()

        var day: StatisticInfo
        val cal = Calendar.getInstance()
        cal.time = dateStart
        // The inclusive range yields 25 slots, one per hour, starting at dateStart's hour.
        for (i in 0..24) {
            val hour = cal[Calendar.HOUR_OF_DAY]
            val year = cal.get(Calendar.YEAR).toString()
            val month = String.format("%02d", cal.get(Calendar.MONTH) + 1)
            val mDay = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))

            day = StatisticInfo("", "$year-$month-$mDay", hour.toString())

            listOfDays.add(day)
            // Calendar is lenient by default, so setting hour 24 rolls over to hour 0 of the next
            // day and updates the date fields; starting at hour 22 gives 22, 23, 0, 1 and so on,
            // ending at hour 22 of the next day.
            cal.set(Calendar.HOUR_OF_DAY,hour+1)
        }

        val values: MutableList<Entry?> = ArrayList()

        for (i in 0..24) {

            // Records are matched on both date and hour, so a record is plotted only if its
            // eventDate uses the same zero-padded form built above.
            val hour = listOfDays[i].hour.toInt()
            val date = listOfDays[i].eventDate
            //Take the co2 value of the same day and hour
            val listInDay = list.filter {
                it.hour.toInt() == hour && it.eventDate == date
            }.toList()
            // Only the first matching record is used; a slot with no match is plotted as 0, on the
            // axis minimum.
            val valueCurrent = if (listInDay.isNotEmpty()) listInDay[0].avgValue.toFloat() else 0.0f
            // The x value is the slot index, not the hour of day.
            values.add(Entry(i.toFloat(), valueCurrent, null))
        }

        val set1: LineDataSet
        // When the chart already holds data, only the values of its first dataset are replaced,
        // keeping the earlier styling; the dataset, the data object and the chart must each be
        // notified to redraw.
        if (requireView().findViewById<LineChart>(R.id.chart)
                .data != null && requireView().findViewById<LineChart>(R.id.chart)
                .data.dataSetCount > 0
        ) {
            set1 =
                requireView().findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(0) as LineDataSet
            set1.values = values
            set1.notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart).data.notifyDataChanged()
            requireView().findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
        } else {
            // create a dataset and give it a type
            set1 = LineDataSet(values, null)
            set1.setDrawIcons(false)

            // lines and points
            set1.setDrawValues(false)
            set1.setDrawCircles(false)
            set1.color = resources.getColor(R.color.co2_title)
            set1.setCircleColor(resources.getColor(R.color.co2_title))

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
            // The fill runs down to the left axis minimum, which initChart sets to 0, or to 0 when
            // no chart is found.
            set1.fillFormatter =
                IFillFormatter { _, _ ->
                    if (requireView().findViewById<LineChart>(R.id.chart) == null) {
                        return@IFillFormatter 0f
                    } else {
                        return@IFillFormatter requireView().findViewById<LineChart>(R.id.chart)
                            .getAxisLeft().getAxisMinimum()
                    }
                }

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.fade_green)
                // Uses the fade_green drawable as the fill on API 18 and above; older versions
                // fall back to a plain black fill.
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.BLACK
            }
            // Draws a smoothed curve between the hourly points instead of straight segments.
            set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            val dataSets: MutableList<ILineDataSet> = ArrayList()
            dataSets.add(set1) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)

            // set data
            requireView().findViewById<LineChart>(R.id.chart).data = data
        }
    }

    /**
     * Always false for this chart.
     */
    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Highlighted values are shown by the marker view set in initChart; no further handling is
     * done on selection.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
    }

    override fun onNothingSelected() {

    }

    companion object {
        /**
         * Stores the name and token under the keys that onViewCreated reads back.
         */
        fun newInstance(
            itemName: String,
            itemToken: String
        ): CO2ChartFragment {
            return CO2ChartFragment().apply {
                arguments = Bundle().apply {
                    putString("item_name", itemName)
                    putString("item_token", itemToken)
                }
            }
        }
    }
}

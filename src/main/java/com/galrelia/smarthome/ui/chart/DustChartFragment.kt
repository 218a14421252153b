/*
 * Shows a sensor's hourly dust statistics as two lists and one line chart. newInstance stores the
 * item name and token in the arguments, and onViewCreated passes them to the inherited
 * getSensorInfo. When statistics arrive, displayStat first fills the inherited adapters mAdapter1
 * and mAdapter2, then configures the chart and plots it. The chart always shows 25 hourly slots,
 * starting at the hour of dateStart. Each slot takes its value from the statistics record with the
 * matching date and hour.
 */
package com.galrelia.smarthome.ui.chart

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.ListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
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
import java.util.Calendar
import java.util.Date

class DustChartFragment : BaseLineChart(), OnChartValueSelectedListener, View.OnClickListener {

    override fun getDarkMode(): Boolean
        = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument bundle or missing key falls back to an empty string, so getSensorInfo
        // is called even for a fragment created without newInstance.
        val sName = arguments?.getString("item_name", "") ?: ""
        val sToken = arguments?.getString("item_token", "") ?: ""
        getSensorInfo(sToken, sName)
    }

    /**
     * The lists are filled before the chart, and each step looks up its views through requireView,
     * so this must run only while the fragment has a view.
     */
    override fun displayStat(statInfo: List<StatisticInfo>, dateStart: Date, dateEnd: Date) {
        initDataForAdapter(statInfo, dateEnd)
        initChart(statInfo, dateStart)
    }

    override fun getTitle(): String {
        return getString(R.string.dust)
    }

    override fun getDateColor(): Int {
        return resources.getColor(R.color.co2_title)
    }

    override fun getInfoColor(): Int {
        return resources.getColor(R.color.co2_info)
    }

    /**
     * Tells the base class which sensor's statistics this screen is for.
     */
    override fun getTypeUnit(): ParamsConstant.Sensor = ParamsConstant.Sensor.Dust

    /**
     * The fragment is registered as the chart's selection listener in initChart, but selecting or
     * clearing a point does nothing here.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {}

    override fun onNothingSelected() {}

    private fun initAboutData() {
        val mAboutInfo = requireView().findViewById<TextView>(R.id.about_system)
        mAboutInfo?.text =
            "Please type your phone number in the box below, we will send a new password to the your phone number"
    }

    /**
     * Splits the records into those dated on dateEnd's calendar day (list 1) and all others (list
     * 2). Each part is sorted by hour, highest first, so hour must parse as an integer or the sort
     * throws NumberFormatException.
     */
    private fun initDataForAdapter(statInfo: List<StatisticInfo>, dateEnd: Date) {
        val mCalendar = Calendar.getInstance()
        mCalendar.time = dateEnd
        val year = mCalendar[Calendar.YEAR]
        val month = mCalendar[Calendar.MONTH] + 1
        val day = mCalendar[Calendar.DAY_OF_MONTH]
        // Builds the key compared with eventDate. Calendar.MONTH is zero-based, hence the +1. For
        // example, 5 March 2024 gives "2024-03-05".
        val currentDate = String.format("%02d-%02d-%02d", year, month, day)
        val mListEndDate = statInfo
            .filter { it.eventDate == currentDate }
            .sortedByDescending { it.hour.toInt() }
            .toMutableList()
        val mListNormalDate = statInfo
            .filter { it.eventDate != currentDate }
            .sortedByDescending { it.hour.toInt() }
            .toMutableList()
        // The adapters are nullable, and a null adapter makes these calls do nothing.
        mAdapter1?.addDatas(mListEndDate)
        mAdapter2?.addDatas(mListNormalDate)
        // Both lists are marked expanded before their adapters are attached.
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)?.isExpanded = true
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)?.isExpanded = true
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_1)
            ?.setAdapter(mAdapter1 as ListAdapter?)
        requireView().findViewById<ExpandableHeightListView>(R.id.list_stat_2)
            ?.setAdapter(mAdapter2 as ListAdapter?)
    }

    /**
     * All chart setup is skipped when the layout has no view with the chart id.
     */
    private fun initChart(statInfo: List<StatisticInfo>, dateStart: Date) {
        requireView().findViewById<TextView>(R.id.txt_param)?.text = getString(R.string.micro_meter)
        if (requireView().findViewById<LineChart>(R.id.chart) != null) {
            requireView().findViewById<LineChart>(R.id.chart).setBackgroundColor(Color.WHITE)
            requireView().findViewById<LineChart>(R.id.chart).description.isEnabled = false
            requireView().findViewById<LineChart>(R.id.chart).setTouchEnabled(true)

            requireView().findViewById<LineChart>(R.id.chart).setOnChartValueSelectedListener(
                this
            )

            requireView().findViewById<LineChart>(R.id.chart).setDrawGridBackground(false)

            // create a custom MarkerView (extend MarkerView) and specify the layout
            // to use for it
            val mv = MyMarkerView(context, R.layout.custom_marker_view)

            // set the marker to the chart
            mv.chartView = (requireView().findViewById<LineChart>(R.id.chart))
            requireView().findViewById<LineChart>(R.id.chart).marker = mv
            // enable scaling and dragging
            requireView().findViewById<LineChart>(R.id.chart).isDragEnabled = true
            requireView().findViewById<LineChart>(R.id.chart).setScaleEnabled(true)
            requireView().findViewById<LineChart>(R.id.chart).setPinchZoom(true)
            // X labels are hidden because x values are slot indices 0 to 24, not clock times.
            val xAxis = requireView().findViewById<LineChart>(R.id.chart).xAxis
            xAxis?.enableGridDashedLine(10f, 10f, 0f)
            xAxis?.position = XAxis.XAxisPosition.BOTTOM
            xAxis?.setDrawLabels(false)
            val leftAxis = requireView().findViewById<LineChart>(R.id.chart).axisLeft
            val rightAxis = requireView().findViewById<LineChart>(R.id.chart).axisRight
            rightAxis?.isEnabled = false
            // horizontal grid lines
            leftAxis?.enableGridDashedLine(10f, 10f, 0f)
            leftAxis?.valueFormatter = YAxisValueFormatter()
            // A floor of 0 on the left axis also sets the baseline that the fill formatter in
            // setData returns.
            leftAxis?.axisMinimum = 0f
            // Data is set after the axes are configured, so the fill formatter reads the minimum
            // of 0 set above.
            setData(statInfo, dateStart)
            // Animates the line drawing along x over 1500 ms.
            requireView().findViewById<LineChart>(R.id.chart).animateX(1500)

            // get the legend
            val l = requireView().findViewById<LineChart>(R.id.chart).legend
            l.form = Legend.LegendForm.EMPTY
        }
    }

    /**
     * Builds 25 slots one hour apart from dateStart. Setting HOUR_OF_DAY to hour + 1 rolls into
     * the next day on a lenient Calendar. For example, a start at 22:00 on 2024-03-05 gives slots
     * 22 and 23 on that day, then 0 through 22 on 2024-03-06. The last slot is the start hour one
     * day later.
     */
    private fun setData(statInfo: List<StatisticInfo>, dateStart: Date) {
        val mListDate = ArrayList<StatisticInfo>()
        val mCalendar = Calendar.getInstance()
        mCalendar.time = dateStart
        for (i in 0..24) {
            val hour = mCalendar[Calendar.HOUR_OF_DAY]
            val year = mCalendar[Calendar.YEAR].toString()
            val month = String.format("%02d", mCalendar[Calendar.MONTH] + 1)
            val date = String.format("%02d", mCalendar[Calendar.DAY_OF_MONTH])
            // The date is zero-padded to match eventDate, but the hour is written unpadded. Hours
            // are therefore compared as integers below, so "05" matches "5".
            mListDate.add(StatisticInfo("", "$year-$month-$date", "$hour"))
            mCalendar[Calendar.HOUR_OF_DAY] = hour + 1
        }
        val mListValues = ArrayList<Entry>()
        var value: Float
        for (i in 0..24) {
            val hour = mListDate[i].hour
            val eventDate = mListDate[i].eventDate
            // A slot needs both the same numeric hour and the same date string. The first matching
            // record's avgValue is used, and a slot with no match is plotted as 0.
            val item = statInfo.filter {
                it.hour.toInt() == hour.toInt() && it.eventDate == eventDate
            }.toList()
            value = if (item.isNotEmpty()) {
                item[0].avgValue.toFloat()
            } else {
                0f
            }
            // Slot i is drawn at x = i, so x positions follow slot order rather than real time.
            mListValues.add(Entry(i.toFloat(), value, null))
        }
        val set1: LineDataSet
        // If the chart already holds a data set, only its values are replaced and the chart is
        // notified. The styling in the else branch is applied only when the data set is first
        // created.
        if (requireView().findViewById<LineChart>(R.id.chart).data != null &&
            requireView().findViewById<LineChart>(R.id.chart).data.dataSetCount > 0
        ) {
            set1 = requireView().findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(0) as LineDataSet
            set1.values = mListValues
            set1.notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart).data.notifyDataChanged()
            requireView().findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
        } else {
            // create a dataset and give it a type
            set1 = LineDataSet(mListValues, null)
            set1.setDrawIcons(false)
            set1.setDrawValues(false)
            set1.setDrawCircles(false)
            set1.color = resources.getColor(R.color.co2_title)
            set1.setCircleColor(resources.getColor(R.color.co2_title))
            set1.lineWidth = 1f
            set1.circleRadius = 3f
            set1.setDrawCircleHole(false)
            set1.formLineWidth = 1f
            set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            set1.formSize = 15f
            set1.valueTextSize = 9f

            // draw dashed line
            set1.enableDashedHighlightLine(10f, 5f, 0f)

            // set the filled area
            set1.setDrawFilled(true)
            // The area under the line is filled down to the left axis minimum, which is 0 as set
            // in initChart.
            set1.fillFormatter =
                IFillFormatter { _, _ ->
                    if (requireView().findViewById<LineChart>(R.id.chart) == null) {
                        return@IFillFormatter 0f
                    }
                    requireView().findViewById<LineChart>(R.id.chart).axisLeft.axisMinimum
                }

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                val drawable = ContextCompat.getDrawable(context!!, R.drawable.fade_green)
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.BLACK
            }

            // draw cubic
            set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(set1) // add the datasets

            // create a data object with the datasets
            val data = LineData(dataSets)

            // set data
            requireView().findViewById<LineChart>(R.id.chart).data = data
        }
    }

    companion object {
        /**
         * Puts the name and token under the same keys that onViewCreated reads back.
         */
        fun newInstance(itemName: String, itemToken: String): DustChartFragment {
            val sFragment = DustChartFragment()
            val sBundle = Bundle()
            sBundle.putString("item_name", itemName)
            sBundle.putString("item_token", itemToken)
            sFragment.arguments = sBundle
            return sFragment
        }
    }
}

/*
 * Abstract base fragment that draws one device's chart values as a filled, smoothed line chart and
 * leaves the handling of incoming data to subclasses. onAttach fetches the activity-scoped
 * ChartViewModel, onCreate reads the device from the arguments, and onViewCreated builds the
 * header and the chart style, subscribes to the view model's chart list and sets today's query
 * window. Each list the view model emits goes to the abstract onReceiveChartData, which can draw
 * it with applyDataChart or wipe the chart with showChartNoDataAvailable. The query window fields
 * and currentChartEntity are shared state between these steps and subclasses.
 */
package com.galrelia.smarthome.ui.chart.smartplug

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.Utils
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity
import com.galrelia.smarthome.ui.chart.MyMarkerView
import com.galrelia.smarthome.ui.chart.viewmodel.ChartViewModel
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.TimeUtils
import com.galrelia.smarthome.utils.view.chart.XAxisValueFormatter

import java.util.Calendar

/**
 * Acts as its own click listener for the back button and as the chart's value-selection listener.
 */
abstract class BaseSmartplugChartFragment: DeviceBaseFragment(),  View.OnClickListener,
    OnChartValueSelectedListener {
    /**
     * Set by applyDataChart to the last real entry whose eventTime is today; it is not reset when
     * no entry matches, so it keeps any earlier value.
     */
    var currentChartEntity: DeviceChartEntity? = null
    lateinit var mDevice: DeviceEntity
    lateinit var vChartModel: ChartViewModel
    var keyAP = ""
    /**
     * Set by initDefaultTime to the start and end of the current day; endTimeQuery also dates the
     * padding point that applyDataChart adds.
     */
    var startTimeQuery = ""
    var endTimeQuery = ""
    var timeQuery = 1
    /**
     * Passed to XAxisValueFormatter each time the x axis is configured.
     */
    var timeUnitQuery = DeviceChartEntity.TIME_UNIT_HOURS

    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so every fragment of that activity gets the same ChartViewModel;
        // fetching it here makes it ready before onViewCreated observes it.
        vChartModel = ViewModelProvider(requireActivity())[ChartViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if "device_data" is missing or holds another type, so every instance
        // must be created with this argument.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_base_smart_plug_chart, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initHeader needs mDevice from onCreate. LiveData only delivers once the view lifecycle
        // is started, which is after this method returns, so initDefaultTime has already run
        // before any list reaches onReceiveChartData.
        initHeader()

        loadImageDevice()
        initChartView()
        registerChartLiveData()
        initDefaultTime()
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the view model lookup in onAttach.
        vChartModel.clearLiveData()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_back -> {
                // The back button is the only id handled; other clicks do nothing.
                backFragment(1)
            }
        }
    }

    private fun initHeader() {
        val txtTitle: TextView = requireView().findViewById(R.id.title_bar)
        txtTitle.setText(mDevice?.deviceName)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setOnClickListener(this)

        setupActionDevice()
    }

    private fun initChartView() {
        val lineChart = requireView().findViewById<LineChart>(R.id.chart)
        // The chart itself is the value-selection and marker target, so tapping a point shows
        // MyMarkerView.
        lineChart?.apply {

            setBackgroundColor(Color.WHITE)

            description.isEnabled = false

            // enable touch gestures
            setTouchEnabled(true)
            setOnChartValueSelectedListener(this@BaseSmartplugChartFragment)
            setDrawGridBackground(false)
            setDoubleTapToZoomEnabled(false)
            isDragEnabled = true

            val legend: Legend = requireView().findViewById<LineChart>(R.id.chart).legend
            // EMPTY hides the legend's key shape, which matches the dataset's empty label.
            legend.form = Legend.LegendForm.EMPTY
            configYChart(this)

            val mv = MyMarkerView(this@BaseSmartplugChartFragment.getContext(), R.layout.custom_marker_view)
            mv.setChartView(this)
            setMarker(mv)
            // These later calls override isDragEnabled = true above, so in the end the chart can
            // be neither dragged nor zoomed.
            setDragEnabled(false)
            setScaleEnabled(false)

            animateX(1000)
        }
    }

    private fun configXChart(chart: LineChart?, lstData: List<DeviceChartEntity>) {
        chart?.apply {
            xAxis?.apply {
                position = XAxis.XAxisPosition.BOTTOM
                setDrawLabels(true)
                // Fewer than 4 points take the larger _5ssp labels; for example 3 points get _5ssp
                // and 24 hourly points get _2ssp. The pixel offset is truncated to an int before
                // it becomes a float.
                textSize = requireContext().resources.getDimensionPixelOffset(if (lstData.size < 4) R.dimen._5ssp else R.dimen._2ssp).toFloat()
                // X values are list indices, so a granularity of 1 keeps labels on whole indices,
                // where each one can map to an entry.
                granularity = 1f
                setDrawLimitLinesBehindData(true)
                isGranularityEnabled = true
                setDrawGridLines(false)
                valueFormatter = XAxisValueFormatter(lstData, timeUnitQuery)
            }
        }
    }

    private fun configYChart(chart: LineChart) {
        //Config Y
        chart.apply {
            axisRight.isEnabled = false
            // The fill formatter reads axisMinimum, so starting at zero lets the fill reach the
            // zero line.
            axisLeft.setStartAtZero(true)
        }
    }
    private fun initDefaultTime() {
        // One Calendar is changed in place, so the end time has to be turned into a string before
        // the fields are reset for the start. Both values describe today: 23:59:59.000 and
        // 00:00:00.000.
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        cal[Calendar.MILLISECOND] = 0
        endTimeQuery = TimeConvertUtils.convertCalendarToTimeString(cal)

        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        startTimeQuery = TimeConvertUtils.convertCalendarToTimeString(cal)
    }

    private fun registerChartLiveData() {
        vChartModel.registerChartData().observe(
            viewLifecycleOwner,
            observerChartData
        )
    }

    /**
     * Lazy, so it is built on first use and the same instance is reused; it forwards each list to
     * onReceiveChartData.
     */
    private val observerChartData: Observer<List<DeviceChartEntity>> by lazy {
        Observer { deviceChart -> onReceiveChartData(deviceChart) }
    }

    abstract fun onReceiveChartData(data: List<DeviceChartEntity>)

    /**
     * Changes the caller's list: a single entry gets a copy with the same avgValue and counts 0,
     * so the line has two points to join. For example [avg 5] becomes [avg 5, avg 5] at x 0 and 1.
     * An empty list gives a dataset with no entries.
     */
    fun applyDataChart(lstData: MutableList<DeviceChartEntity>) {
        val padded = lstData.size == 1
        if (padded) {
            val entity = DeviceChartEntity()
            entity.avgValue = lstData[lstData.size-1].avgValue
            entity.counts = 0
            entity.eventTime = TimeUtils.getDateFromAnotherDate(endTimeQuery, 1)

            lstData.add(entity)
        }
        val lineChart = requireView().findViewById<LineChart>(R.id.chart)
        // Called after padding, so the formatter and label size see the extra point.
        configXChart(lineChart, lstData)
        val values = java.util.ArrayList<Entry>()
        for (i in lstData.indices) {
            // X is the position in the list, not a time; the label text comes from the formatter.
            values.add(Entry(i.toFloat(), lstData[i].avgValue.toFloat(), null))
            // When a point was padded above, the last index is skipped so it is never chosen. If
            // several entries fall on today, the latest real one wins.
            if ((!padded || i < lstData.size-1) && TimeUtils.isToday(lstData[i].eventTime)) currentChartEntity = lstData[i]
        }

        val chart = requireView().findViewById<LineChart>(R.id.chart)
        // After the first draw, only the values of the existing dataset are swapped, and both the
        // data and the chart are told about it. fitScreen resets any viewport. Otherwise the
        // styled dataset is built from scratch.
        if (chart.data != null && requireView().findViewById<LineChart>(R.id.chart).data.dataSetCount > 0) {
            val set1 = requireView().findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(
                0
            ) as LineDataSet
            set1.setValues(values)
            requireView().findViewById<LineChart>(R.id.chart).data.notifyDataChanged()
            requireView().findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart).fitScreen()
        } else {

            // create a dataset and give it a type
            val set1 = LineDataSet(values, "")
            set1.setDrawIcons(false)

            set1.setDrawValues(false)

            // set the filled area
            set1.setDrawCircles(false)
            set1.setCircleColor(resources.getColor(R.color.br_title))
            set1.setDrawFilled(true)
            // The fill runs down to the left axis minimum; if no chart view is found it uses 0.
            set1.fillFormatter = IFillFormatter { dataSet, dataProvider ->
                if (requireView().findViewById<LineChart>(R.id.chart) == null) {
                    0f
                } else {
                    val chart = requireView().findViewById<LineChart>(R.id.chart)
                    chart.axisLeft.axisMinimum
                }
            }

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                val drawable = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.fade_chart_smart_plug
                )
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = requireContext().resources.getColor(R.color.colorPrimary)
            }
            // Draws a smoothed curve through the points instead of straight segments.
            set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

            val dataSets = java.util.ArrayList<ILineDataSet>()
            dataSets.add(set1) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)

            // set data
            requireView().findViewById<LineChart>(R.id.chart).data = data
            requireView().findViewById<LineChart>(R.id.chart).fitScreen()
        }

    }

    /**
     * Does nothing until data has been set. Otherwise it empties the values and clears the chart,
     * which in this library drops its data, so the next applyDataChart takes the build branch
     * again.
     */
    fun showChartNoDataAvailable() {
        LogUtils.e("showChartNoDataAvailable")

        val chart = requireView().findViewById<LineChart>(R.id.chart)
        if (chart?.data == null)
            return

        chart.data.clearValues()
        requireView().findViewById<LineChart>(R.id.chart).clear()
        requireView().findViewById<LineChart>(R.id.chart).invalidate()
    }

    private fun loadImageDevice() {
    }


    /**
     * A null context is ignored. A non-null one must be an Activity or the cast throws, and the
     * toast is posted to that activity's UI thread.
     */
    fun showSuccessMessage(context: Context?, message: String) {
        if (context == null)
            return

        (context as Activity).runOnUiThread {
            CustomToast.makeText(
                context,
                message,
                Toast.LENGTH_SHORT,
                CustomToast.TypeToast.SUCCESS
            ).show()
        }
    }

    /**
     * Unlike showSuccessMessage, this does not post to the UI thread; the toast is made on the
     * calling thread.
     */
    fun showErrorMessage(context: Activity?, message: String) {
        if (context == null)
            return

        CustomToast.makeText(
            context,
            message,
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.ERROR
        ).show()
    }
}

/*
 * Shows a smart plug's power chart together with three meter views and a button that opens a
 * date-range picker. When the activity is created, the fragment wires up the button, draws the
 * meters, labels the button from the inherited query window and requests data. Choosing dates in
 * the dialog rewrites the inherited fields startTimeQuery, endTimeQuery, timeQuery and
 * timeUnitQuery, relabels the button and loads again. Received data goes to onReceiveChartData,
 * which shows either the no-data state or the chart plus refreshed meters. A request needs a
 * device token and an AP key found on mDevice.
 */
package com.galrelia.smarthome.ui.chart.smartplug

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity
import com.galrelia.smarthome.service.model.device.chart.DeviceChartResponse
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.TimeUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.view.meter.electric.ElectricMeterView
import java.util.Calendar
import java.util.Locale
import ru.slybeaver.slycalendarview.SlyCalendarDialog

/**
 * Acts as the calendar dialog's callback, so picked dates come back through onDataSelected and a
 * dismissal through onCancelled.
 */
class SmartPlugChartFragment : BaseSmartplugChartFragment(), SlyCalendarDialog.Callback {
    /**
     * Selecting a chart point changes nothing on this screen.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        //do nothing

    }

    override fun onNothingSelected() {
        //do nothing
    }

    /**
     * Text last written to date_choose, either a single date or "start - end".
     */
    private var mDisplayDate = ""

    /**
     * The default button label is set before loadChartData, and both read the query fields as they
     * stand before any date is picked.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.txt_edit)
            ?.visibility = View.INVISIBLE

        initTimeLineButton()
        // At this point the third meter usually shows 0, because no chart entity has been received
        // yet.
        displayValueElectricMeter()
        displayDefaultTimeButton()
        loadChartData()

    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // super.onClick runs first, and only the timeline view opens the picker.
        if (v?.id == R.id.date_timeline) {
            handleButtonTimeLineClick()
        }
    }

    /**
     * An empty list shows the no-data state. Otherwise the meters are redrawn after
     * applyDataChart, so the third meter reads currentChartEntity as it is at that moment.
     */
    override fun onReceiveChartData(data: List<DeviceChartEntity>) {
        LogUtils.e("onReceiveChartData ==> ${Gson().toJson(data)}")
        if (data.isEmpty()) {
            showChartNoDataAvailable()
        } else {
            // The cast needs the received list to really be mutable, and lists made by
            // toMutableList are.
            applyDataChart(data as MutableList<DeviceChartEntity>)

            displayValueElectricMeter()
        }
    }


    /**
     * Example: picking the 3rd to the 5th gives the 3rd at 00:00:00 to the 5th at 23:59:59, with
     * the hours unit and timeQuery 6. A single day, or a missing date, gives that day from
     * 00:00:00 to 23:59:59 with minutes and 10. The Calendar objects from the dialog are changed
     * in place.
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        secondDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {

        // A range over different days is queried by hours, a single day by minutes


        if (firstDate != null && secondDate != null && !TimeUtils.isSameDay(firstDate, secondDate)) {
            //set time of first date return 00:00 ~ 00:00
            firstDate.set(Calendar.HOUR_OF_DAY, 0)
            firstDate.set(Calendar.MINUTE, 0)
            firstDate.set(Calendar.SECOND, 0)
            firstDate.set(Calendar.MILLISECOND, 0)
            //set time second date return 23:59 ~ 23:59
            secondDate.set(Calendar.HOUR_OF_DAY, 23)
            secondDate.set(Calendar.MINUTE, 59)
            secondDate.set(Calendar.SECOND, 59)
            secondDate.set(Calendar.MILLISECOND, 0)
            // Query strings use the converter's default format, while the label uses yyyy-MM-dd.
            startTimeQuery = TimeConvertUtils.convertCalendarToTimeString(firstDate)
            endTimeQuery = TimeConvertUtils.convertCalendarToTimeString(secondDate)
            timeUnitQuery = DeviceChartEntity.TIME_UNIT_HOURS
            timeQuery = 6
            LogUtils.e("TimeLine dialog selected $startTimeQuery  $endTimeQuery  $timeUnitQuery")

            // Two non-empty dates make showTimeButton use the by-day title and the "start - end"
            // text.
            showTimeSelectButtonByType(
                TimeConvertUtils.convertCalendarToTimeString(firstDate, "yyyy-MM-dd"),
                TimeConvertUtils.convertCalendarToTimeString(secondDate, "yyyy-MM-dd")
            )
            loadChartData()
        } else {
            // This branch is reached when both dates fall on the same day or either date is null;
            // with neither date, today is used.
            timeUnitQuery = DeviceChartEntity.TIME_UNIT_MINUTES
            timeQuery = 10

            (firstDate ?: (secondDate ?: Calendar.getInstance(Locale.getDefault())))
                .apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // One Calendar holds both bounds, so the start string must be taken before the
                    // hour is moved to 23:59:59.
                    startTimeQuery = TimeConvertUtils.convertCalendarToTimeString(this)
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                    set(Calendar.MILLISECOND, 0)
                    endTimeQuery = TimeConvertUtils.convertCalendarToTimeString(this)
                    LogUtils.e("TimeLine dialog selected $startTimeQuery  $endTimeQuery  $timeUnitQuery")
                    // The empty end date switches the title to the by-hour chart.
                    showTimeSelectButtonByType(
                        TimeConvertUtils.convertCalendarToTimeString(this, "yyyy-MM-dd"),
                        ""
                    )
                    loadChartData()
                }
        }
    }

    /**
     * needRefresh defaults to false here; when it is true, the view model deletes stored data for
     * the token after a successful load.
     */
    private fun loadChartData(needRefresh: Boolean = false) {
        // With no token, the device is logged and nothing is requested, so the chart stays as it
        // was.
        if (mDevice.deviceToken == null) {
            LogUtils.e("loadChartData: ${Gson().toJson(mDevice)}")
            return
        }
        keyAP = DeviceEntitySearchUtil.getInstance().getItemPlugAPOnDevice(mDevice)
        // A null or empty AP key shows the "not supported" error instead of querying.
        if (keyAP.isNullOrEmpty()) {
            showError(resources.getString(R.string.device_not_support_this_feature))
            return
        }
        // The view model posts the loaded list to its live data right after calling this
        // listener's success.
        vChartModel.loadChartData(
            needRefresh,
            requireActivity(),
            mDevice.deviceToken ?: "",
            keyAP,
            startTimeQuery, endTimeQuery, timeQuery, timeUnitQuery,
            object : ApiResponseListener<DeviceChartResponse> {
                override fun success(
                    strApiName: String?,
                    response: DeviceChartResponse
                ) {

                }

                override fun error(strApiName: String?, error: String?) {

                }

                override fun failure(strApiName: String?, message: String?) {

                }
            })
    }

    /**
     * avgValue of the current chart entity, or 0 when there is none.
     */
    private fun getCurrentData(): Float {
        return currentChartEntity?.avgValue ?: 0F
    }

    /**
     * Each meter is configured through chained setters and then drawn by applyData. The first two
     * meters always show 0, and only the third shows a value from the data.
     */
    private fun displayValueElectricMeter() {
        requireView().findViewById<ElectricMeterView>(R.id.capacity_first)
            .setLabel("Công suất ngày")
            .setUnit("KWh")
            .setValue(0F)
            .applyData()

        requireView().findViewById<ElectricMeterView>(R.id.capacity_second)
            .setLabel("Công suất tháng")
            .setUnit("KWh")
            .setValue(0F)
            .applyData()

        requireView().findViewById<ElectricMeterView>(R.id.capacity_third)
            .setLabel(resources.getString(R.string.current_wattage))
            .setUnit("KWh")
            .setValue(getCurrentData())
            .applyData()
    }

    private fun initTimeLineButton() {
        // Clicks are routed through this fragment's onClick.
        requireView().findViewById<RelativeLayout>(R.id.date_timeline).setOnClickListener(this)
    }

    private fun displayDefaultTimeButton() {
        // The days unit shows the full range on the button, and any other unit shows only the
        // start.
        if (timeUnitQuery == DeviceChartEntity.TIME_UNIT_DAYS)
            showTimeSelectButtonByType(
                TimeConvertUtils.convertTimeStringFormat(startTimeQuery),
                TimeConvertUtils.convertTimeStringFormat(endTimeQuery)
            )
        else showTimeSelectButtonByType(TimeConvertUtils.convertTimeStringFormat(startTimeQuery), "")
    }

    private fun handleButtonTimeLineClick() {
        showDatePicker()


    }

    /**
     * Opens a range picker (setSingle(false)) that is prefilled with the current query window and
     * shown in the parent fragment manager.
     */
    private fun showDatePicker() {
        SlyCalendarDialog().apply {
            this.setIsLanguageVN(AppUtils.isCurrentLanguageVi(this@SmartPlugChartFragment.context))

            this.setSingle(false)
            this.setCallback(this@SmartPlugChartFragment)
            this.setFirstMonday(false)
            this.setStartDate(TimeConvertUtils.convertTimeStringToDate(startTimeQuery))
            this.setEndDate(TimeConvertUtils.convertTimeStringToDate(endTimeQuery))
            this.show(this@SmartPlugChartFragment.parentFragmentManager, "date picker")
        }
    }

    private fun showTimeSelectButtonByType(startTime: String, endTime: String) {
        showTimeButton(startTime, endTime)
    }


    /**
     * `or` evaluates both sides. If either string is empty, the non-empty one (or the empty end)
     * becomes the text under the by-hour title. Otherwise "start - end" is shown under the by-day
     * title.
     */
    private fun showTimeButton(startTime: String, endTime: String) {
        if (startTime.isEmpty() or endTime.isEmpty()) {
            mDisplayDate = if (startTime.isEmpty()) endTime else startTime
            requireView().findViewById<TextView>(R.id.title_chart)
                .text = resources.getString(R.string.wattage_chart_by_hour)
        } else {
            mDisplayDate = "$startTime - $endTime"
            requireView().findViewById<TextView>(R.id.title_chart)
                .text = resources.getString(R.string.wattage_chart_by_day)
        }
        requireView().findViewById<TextView>(R.id.date_choose)?.text = mDisplayDate
    }


    /**
     * Dismissing the dialog leaves the query and the chart unchanged.
     */
    override fun onCancelled() {
        // do nothing
    }

}

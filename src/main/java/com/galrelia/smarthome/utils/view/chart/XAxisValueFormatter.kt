package com.galrelia.smarthome.utils.view.chart

import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Labels the x axis of a chart whose x values are indexes into [data]: the entry's event time as
 * hours and minutes, or as day and month when [timeUnit] is days.
 */
class XAxisValueFormatter(private val data: List<DeviceChartEntity>, private val timeUnit: String) :
    ValueFormatter() {

    override fun getFormattedValue(value: Float): String {
        val entity = data.getOrNull(value.toInt()) ?: return ""
        return try {
            val time = TimeConvertUtils.convertTimeStringToDate(entity.eventTime, EVENT_TIME_FORMAT)
            val pattern = if (timeUnit == DeviceChartEntity.TIME_UNIT_DAYS) "dd/MM" else "HH:mm"
            SimpleDateFormat(pattern, Locale.getDefault()).format(time)
        } catch (e: Exception) {
            ""
        }
    }

    private companion object {
        const val EVENT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    }
}

/*
 * Computes day differences, day offsets and same-day checks, parsing and formatting date strings
 * through TimeConvertUtils with its default pattern.
 */
package com.galrelia.smarthome.utils

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

class TimeUtils {
    companion object {

        fun diffDayOnDatesString(start: String, end: String, format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : Int {
            val datePrevious = TimeConvertUtils.convertTimeStringToDate(start, format)
            val dateCurrent = TimeConvertUtils.convertTimeStringToDate(end, format)
            // TimeUnit.convert truncates toward zero: 36 hours later gives 1, 36 hours earlier
            // gives -1, and 23 hours gives 0.
            return TimeUnit.DAYS.convert((dateCurrent.time - datePrevious.time), TimeUnit.MILLISECONDS).toInt()
        }

        fun countDayOnDatesString(start: String, end: String, format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : Int {
            val datePrevious = TimeConvertUtils.convertTimeStringToDate(start, format)
            val dateCurrent = TimeConvertUtils.convertTimeStringToDate(end, format)
            // The same truncation applies, then the sign is dropped, so the order of the arguments
            // doesn't matter.
            return TimeUnit.DAYS.convert((dateCurrent.time - datePrevious.time), TimeUnit.MILLISECONDS).toInt().absoluteValue
        }

        fun getDateFromAnotherDate(dateTime: String, nextDay: Int, format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"): String {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.time = TimeConvertUtils.convertTimeStringToDate(dateTime, format)
            // This log shows the parsed value in the default pattern, before the offset is added.
            LogUtils.e("getDateFromAnotherDate $dateTime  ======> ${TimeConvertUtils.convertCalendarToTimeString(calendar)} $nextDay")
            // Calendar.add rolls the month and year over as needed, and a negative nextDay moves
            // back.
            calendar.add(Calendar.DATE, nextDay)
            val timer = TimeConvertUtils.convertCalendarToTimeString(calendar, format)
            LogUtils.e("getDateFromAnotherDate $dateTime  --> $timer")
            return timer
        }

        fun isToday(dateTime: String, format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : Boolean {
            val calendarTemp = Calendar.getInstance(Locale.getDefault())
            val calendarCompare = Calendar.getInstance(Locale.getDefault())
            calendarCompare.time = TimeConvertUtils.convertTimeStringToDate(dateTime, format)
            // Compares the day, month and year of the parsed instant with now, both in the device
            // zone.
            return (calendarCompare[Calendar.DAY_OF_MONTH] == calendarTemp[Calendar.DAY_OF_MONTH] && calendarCompare[Calendar.MONTH] == calendarTemp[Calendar.MONTH] && calendarCompare[Calendar.YEAR] == calendarTemp[Calendar.YEAR])
        }

        fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
            // Fields are read in each calendar's own zone, so calendars in different zones can
            // differ for the same instant.
            return (cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH] && cal1[Calendar.MONTH] == cal2[Calendar.MONTH] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
        }
    }
}

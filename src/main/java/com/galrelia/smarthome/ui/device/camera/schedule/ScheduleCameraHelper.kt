/*
 * Provides helpers for camera schedules. They shift comma-separated weekday codes one day forward
 * or back, build a local "day-month-year hour:minute" string for today at a given time, and
 * compare two such strings by calendar date alone. isCompareDay parses the same format that
 * createDateLocalByHourAndMinute produces.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import com.galrelia.smarthome.utils.LogUtils
import java.util.Calendar
import java.util.TimeZone

/**
 * Results of isCompareDay: 1 when the source date is later, 0 when equal, -1 when earlier.
 */
const val TYPE_DATE_SRC_IS_LARGER_DATE_DEST = 1
const val TYPE_DATE_SRC_IS_SAME_DEST = 0
const val TYPE_DATE_SRC_IS_SMALLER_DEST = -1

/**
 * Each two-letter code maps to the following day, wrapping SU to MO. The decrease table below is
 * its inverse.
 */
private val mapOffsetIncreaseDayOfWeek =
    hashMapOf<String, String>(
        "MO" to "TU",
        "TU" to "WE",
        "WE" to "TH",
        "TH" to "FR",
        "FR" to "SA",
        "SA" to "SU",
        "SU" to "MO"
    )

private val mapOffsetDecreaseDayOfWeek =
    hashMapOf<String, String>(
        "MO" to "SU",
        "TU" to "MO",
        "WE" to "TU",
        "TH" to "WE",
        "FR" to "TH",
        "SA" to "FR",
        "SU" to "SA"
    )

/**
 * Splits on commas, maps each code through the chosen table and rejoins with commas. TYPE_SAME
 * returns the input unchanged. For example, "SU,MO" with TYPE_INCREASE gives "MO,TU". Codes must
 * match the uppercase keys exactly, with no spaces around commas.
 */
fun getListDaysOffsetFromListDaysSelected(
    days: String,
    typeOffsetDayOfWeek: OffsetDayOfWeek
): String {
    val daysList = days.split(",")
    val result = StringBuilder("")
    when (typeOffsetDayOfWeek) {
        OffsetDayOfWeek.TYPE_INCREASE -> {
            for (day in daysList) {
                if (result.isNotEmpty()) {
                    result.append(",")
                }
                result.append(mapOffsetIncreaseDayOfWeek[day])
            }
            return result.toString()
        }
        OffsetDayOfWeek.TYPE_DECREASE -> {
            for (day in daysList) {
                if (result.isNotEmpty()) {
                    result.append(",")
                }
                result.append(mapOffsetDecreaseDayOfWeek[day])
            }
            return result.toString()
        }
        else -> return days
    }
}

/**
 * Expects "HH:mm" and sets those fields on a Calendar for the current moment in the default time
 * zone. The output has no zero padding: "07:05" on day 3 of month 3 gives "3-3-YYYY 7:5".
 * Non-numeric parts throw NumberFormatException.
 */
fun createDateLocalByHourAndMinute(time: String): String {
    val listTime = time.split(":")
    val cDatesLocal = Calendar.getInstance(TimeZone.getDefault())
    cDatesLocal!!.apply {
        set(Calendar.HOUR_OF_DAY, listTime[0].toInt())
        set(Calendar.MINUTE, listTime[1].toInt())
    }

    val dateLocal =
        ("${cDatesLocal!!.get(Calendar.DAY_OF_MONTH)}-${cDatesLocal!!.get(Calendar.MONTH) + 1}-" +
            "${cDatesLocal!!.get(Calendar.YEAR)} ${cDatesLocal!!.get(Calendar.HOUR_OF_DAY)}:${cDatesLocal!!.get(
                Calendar.MINUTE
            )}")

    return dateLocal
}

fun isCompareDay(dateSrc: String, dateDest: String): Int {
    // Only the text before the first space is used, so the time of day never affects the result.
    val dateLocal = dateSrc.split(" ")[0]
    val dateUTC = dateDest.split(" ")[0]
    LogUtils.d("isCompareDay", "dateLocal:$dateLocal, dateUTC:$dateUTC")
    val listDateLocal = dateLocal.split("-")
    val dayLocal = listDateLocal[0].toInt()
    val monthLocal = listDateLocal[1].toInt()
    val yearLocal = listDateLocal[2].toInt()

    val listDateUTC = dateUTC.split("-")
    val dayUTC = listDateUTC[0].toInt()
    val monthUTC = listDateUTC[1].toInt()
    val yearUTC = listDateUTC[2].toInt()

    LogUtils.d(
        "isCompareDay",
        "$dayLocal-$monthLocal-$yearLocal : $dayUTC-$monthUTC-$yearUTC"
    )
    // Checks year, then month, then day, and returns at the first difference. For example, "2-5-Y"
    // against "30-4-Y" has the same year and 5 > 4, so it returns 1 even though the day is
    // smaller.
    if (yearLocal > yearUTC) {
        return TYPE_DATE_SRC_IS_LARGER_DATE_DEST
    } else if (yearLocal == yearUTC) {
        if (monthLocal > monthUTC) {
            return TYPE_DATE_SRC_IS_LARGER_DATE_DEST
        } else if (monthLocal == monthUTC) {
            if (dayLocal > dayUTC) {
                return TYPE_DATE_SRC_IS_LARGER_DATE_DEST
            } else if (dayLocal == dayUTC) {
                return TYPE_DATE_SRC_IS_SAME_DEST
            } else {
                return TYPE_DATE_SRC_IS_SMALLER_DEST
            }
        } else {
            return TYPE_DATE_SRC_IS_SMALLER_DEST
        }
    } else {
        return TYPE_DATE_SRC_IS_SMALLER_DEST
    }
}

/*
 * Converts date and time text between the device zone, UTC and named zones, and between second
 * counts and clock strings, using a new SimpleDateFormat on each call. Most conversions parse with
 * the formatter in one zone, then format the same instant after switching zones, so one pattern
 * describes both the input and the output. TimeUtils builds its day arithmetic on the parse and
 * format helpers here.
 */
package com.galrelia.smarthome.utils

import android.annotation.SuppressLint
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeConvertUtils {
    companion object {
        @SuppressLint("SimpleDateFormat")
        fun convertFromCurrentToTimeZone(
            date: String,
            format: String,
            timeZone: String = "UTC"
        ): String {
            val sdf = SimpleDateFormat(
                format,
                Locale.getDefault()
            )
            // The formatter is still in the device zone at this point, so the text is read as
            // local time.
            val convertedDate = sdf.parse(date)
            sdf.timeZone = TimeZone.getTimeZone(timeZone)
            // Spaces become T, so the pattern yyyy-MM-dd HH:mm yields text shaped like
            // yyyy-MM-ddTHH:mm.
            return (sdf.format(convertedDate) + "").replace(" ", "T")
        }

        @SuppressLint("SimpleDateFormat")
        @Throws(ParseException::class)
        fun convertFromCurrentToTimeZoneWithOutT(
            date: String,
            format: String,
            timeZone: String = "UTC"
        ): String {
            val sdf = SimpleDateFormat(
                format,
                Locale.getDefault()
            )
            val convertedDate = sdf.parse(date)
            sdf.timeZone = TimeZone.getTimeZone(timeZone)
            return sdf.format(convertedDate)
        }


        @Throws(ParseException::class)
        fun convertFromTimeZoneToCurrent(
            date: String,
            format: String,
            timeZone: String = "UTC"
        ): String {
            val sdf = SimpleDateFormat(
                format,
                Locale.getDefault()
            )
            // The zone is set before parsing, unlike the methods above, so the text is read in the
            // given zone and written in the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            val date_ = sdf.parse(date)
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(date_)
        }

        @SuppressLint("DefaultLocale")
        fun convertSecondToTimeString(seconds: Int, format: String = "hh:mm:ss"): String {
            val stringBuilder = StringBuilder()
            // Case is ignored, and any other pattern returns an empty string.
            when (format.toLowerCase()) {
                "hh:mm:ss" -> {
                    // Hours don't wrap: 3725 seconds gives "01:02:05", and 90000 gives "25:00:00".
                    val hours = seconds / 3600
                    val minutes = (seconds % 3600) / 60
                    val secs = seconds % 60
                    stringBuilder.append(String.format("%02d:%02d:%02d", hours, minutes, secs))
                }
                "hh:mm" -> {
                    val hours = seconds / 3600
                    val minutes = (seconds % 3600) / 60
                    stringBuilder.append(String.format("%02d:%02d", hours, minutes))
                }
            }
            return stringBuilder.toString()
        }

        @SuppressLint("SimpleDateFormat")
        fun convertTimeStringToSecond(time: String, format: String = "hh:mm:ss"): Long {
            // HH reads hours as 0-23 and GMT removes any offset, so "01:30:00" parses to 5400
            // seconds after the epoch.
            val simpleDateFormat = SimpleDateFormat(format.replace("hh", "HH"), Locale.getDefault())
            simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
            val date = simpleDateFormat.parse(time)
            return date.time / 1000
        }

        fun convertTimeEpochToDateCurrent(timeEpoch: Long, format: String): String {
            val futureDate = Date()
            futureDate.time = timeEpoch * 1000L
            @SuppressLint("SimpleDateFormat")
            val dateFormat: DateFormat = SimpleDateFormat(format)
            dateFormat.timeZone = TimeZone.getDefault()
            return dateFormat.format(futureDate)
        }

        fun convertFromUTCToGMT(data: String, format: String): String {
            // Reads UTC text and writes it in the device zone. Bare hh:mm text is first set onto
            // the current UTC day rather than parsed onto the epoch day.
            val date = if (format.equals("hh:mm", true)) createDateUTCFromString(data) else {
                SimpleDateFormat(
                    format,
                    Locale.getDefault()
                ).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(data)
            }
            return SimpleDateFormat(
                format,
                Locale.getDefault()
            ).apply {
                timeZone = TimeZone.getDefault()
            }.format(date)
        }

        fun convertFromTimeGMTToUTC(date: String, format: String): String {
            // This is the reverse of the above: text is read in the device zone, hh:mm as today's
            // local clock time, and written in UTC.
            val myDate = if (format.equals("hh:mm", true)) createDateFromString(date) else {
                SimpleDateFormat(
                    format,
                    Locale.getDefault()
                ).parse(date)
            }
            val sdf = SimpleDateFormat(
                format,
                Locale.getDefault()
            )
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(myDate)
        }

        fun createDateFromString(date: String): Date {
            // Only the hour and minute of the current moment are replaced, in the device zone.
            // Empty text, or text without a colon, returns now.
            val newDate = Date()
            if (date.isNotEmpty() && date.contains(":")) {
                // "7:05" sets hour 7 and minute 5, while a non-numeric or empty part throws
                // NumberFormatException.
                newDate.hours = date.split(":")[0].toInt()
                newDate.minutes = date.split(":")[1].toInt()
            }
            return newDate
        }

        fun createDateUTCFromString(date: String): Date {
            // Works like createDateFromString, but "07:05" means 07:05 UTC today.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (date.isNotEmpty() && date.contains(":")) {
                calendar[Calendar.HOUR_OF_DAY] = date.split(":")[0].toInt()
                calendar[Calendar.MINUTE] = date.split(":")[1].toInt()
                return calendar.time
            }
            return calendar.time
        }

        fun convertTimeStringFormat(time: String, format: String = "yyyy-MM-dd"): String {
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            // Parsing and formatting with one pattern normalizes the text: the lenient default
            // parser accepts unpadded or out-of-range fields, and the output is padded and rolled
            // over.
            return sdf.format(sdf.parse(time))
        }

        fun convertCalendarToTimeString(
            calendar: Calendar,
            format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        ): String {
            // In the default pattern Z is a quoted literal, so no offset is computed and the
            // fields come out in the device zone.
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            return sdf.format(calendar.time)
        }

        fun convertTimeStringToDate(time: String, format: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : Date {
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            return sdf.parse(time)
        }
    }
}

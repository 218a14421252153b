package com.galrelia.smarthome.utils

import java.util.Calendar
import java.util.Locale

/**
 * Formats a time by a template of %tokens%: %k% hour on the 12-hour clock, %ii% minutes,
 * %AA% AM or PM, %dd% day, %mm% month (two digits each), %yy% two-digit year, %y% full year.
 * "REC_%k%:%ii%%AA%_%dd%%mm%%y%" gives e.g. "REC_9:05PM_15122020".
 */
object DateTimeTemplate {

    fun format(calendar: Calendar, template: String): String {
        val hour = calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        val year = calendar.get(Calendar.YEAR)
        return template
            .replace("%k%", hour.toString())
            .replace("%ii%", String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))
            .replace("%AA%", if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM")
            .replace("%dd%", String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
            .replace("%mm%", String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1))
            .replace("%yy%", String.format(Locale.US, "%02d", year % 100))
            .replace("%y%", year.toString())
    }
}

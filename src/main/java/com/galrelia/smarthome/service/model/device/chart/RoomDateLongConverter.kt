/*
 * Converts a Date to and from epoch milliseconds, and a null Date stays null.
 */
package com.galrelia.smarthome.service.model.device.chart

import java.util.Date

class RoomDateLongConverter {
    /**
     * A null value gives Date(0), the 1970 epoch, rather than null.
     */
    fun fromTimestamp(value: Long?): Date { return Date(value ?: 0) }
    fun dateToTimestamp(date: Date?): Long? { return date?.time }
}

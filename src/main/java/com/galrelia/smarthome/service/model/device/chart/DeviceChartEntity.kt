/*
 * Carries summary statistics for one device token (average, minimum, maximum and count), with the
 * times they relate to. Gson fills each field from the JSON key named in its SerializedName
 * annotation, and fields missing from the JSON keep their defaults.
 */
package com.galrelia.smarthome.service.model.device.chart

import com.google.gson.annotations.SerializedName

import java.util.Date

class DeviceChartEntity {
    @SerializedName("avgValue")
    var avgValue: Float = 0f

    @SerializedName("counts")
    var counts: Int = 0

    @SerializedName("maxValue")
    var maxValue: Float = 0f

    @SerializedName("minValue")
    var minValue: Float = 0f

    @SerializedName("deviceToken")
    var deviceToken: String = ""

    /**
     * Defaults to the moment the object is built when the JSON has no timeQuery.
     */
    @SerializedName("timeQuery")
    var timeQuery: Date = Date()

    @SerializedName("eventTime")
    var eventTime: String = ""

    @SerializedName("minTime")
    var minTime: String = ""

    @SerializedName("maxTime")
    var maxTime: String = ""

    /**
     * Plain string unit names, which nothing in this class reads.
     */
    companion object {
        val TIME_UNIT_SECONDS = "SECONDS"
        val TIME_UNIT_MINUTES = "MINUTES"
        val TIME_UNIT_HOURS = "HOURS"
        val TIME_UNIT_DAYS = "DAYS"
    }
}

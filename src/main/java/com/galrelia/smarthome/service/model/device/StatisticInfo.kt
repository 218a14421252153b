package com.galrelia.smarthome.service.model.device

/**
 * The average value of a sensor in one hour of one day.
 */
data class StatisticInfo(val avgValue: String, val eventDate: String, val hour: String)

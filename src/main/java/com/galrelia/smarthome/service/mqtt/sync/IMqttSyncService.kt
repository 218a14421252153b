/*
 * Contract for a sync handler fed raw string data, with a refresh flag and disposal.
 */
package com.galrelia.smarthome.service.mqtt.sync

interface IMqttSyncService {
    fun dispose()
    fun handleSyncData(data: String?)
    fun setRefreshState(isRefresh: Boolean)
}

/*
 * Holds one schedule as plain nullable fields. The fragment reads only config, converting
 * timerStart and timerEnd and parsing its id as an Int.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

/**
 * One alert schedule of a camera as the schedule list shows it, filled by
 * HistoryScheduleCameraDataToHistoryScheduleCamera.
 */
class HistoryScheduleCameraEntity {
    var id: String? = null
    var transCode: String? = null
    var cmdName: String? = null
    var cmdType: String? = null
    var thingToken: String? = null
    var parentThingToken: String? = null
    var eventType: String? = null
    var itemName: String? = null
    var type: String? = null
    var oldConfig: String? = null
    var status: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var config: Config? = null

    class Config {
        var id: String? = null
        var timerStart: String? = null
        var timerEnd: String? = null
        var days: String? = null
        /**
         * This defaults to false, yet the fragment passes true to the add screen when config
         * itself is null.
         */
        var value: Boolean = false
    }
}

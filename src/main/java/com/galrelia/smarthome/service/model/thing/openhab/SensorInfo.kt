package com.galrelia.smarthome.service.model.thing.openhab

/**
 * A value a device published (type "DeviceMeasurement"): the device and the measurement, with its
 * name, value, unit and the values behind it.
 */
class SensorInfo {
    var type: String? = null
    var deviceToken: String? = null
    var request: Measurement? = null

    class Measurement {
        var name: String? = null
        var value: String? = null
        var unit: String? = null
        var subvalue: String? = null
        var metadataHash: HashMap<String, String?>? = null
    }
}

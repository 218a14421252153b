/*
 * Pairs a device token with a string value; both start as empty strings.
 */
package com.galrelia.smarthome.service.model.save

class DeviceValue {
    var deviceToken: String = ""
    var value: String = ""
}

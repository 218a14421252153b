/*
 * Holds a JSON message that Gson fills by reflection: a transaction code, a type and an untyped
 * "data" map. Private setters stop other Kotlin code from changing the fields.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MqttCameraOwnerInfo {
    @Expose
    @SerializedName("trans_code")
    var trans_code: String? = null
        private set

    @Expose
    @SerializedName("type")
    var type: String? = null
        private set

    @SerializedName("data")
    var dataHash: HashMap<String, Any>? = null
        private set
}

/*
 * Holds a JSON object that Gson fills by reflection: several string fields plus an untyped
 * "values" map. Private setters leave Kotlin callers read-only access.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MqttNoGwInfo {
    @Expose
    @SerializedName("at_ts")
    var at_ts: String? = null
        private set

    @Expose
    @SerializedName("thing_token")
    var thing_token: String? = null
        private set

    @Expose
    @SerializedName("deviceThingUid")
    var deviceThingUid: String? = null
        private set

    @Expose
    @SerializedName("type")
    var type: String? = null
        private set

    @Expose
    @SerializedName("entity_type")
    var entity_type: String? = null
        private set

    @SerializedName("values")
    var valuesHash: HashMap<String, Any>? = null
        private set
}

/*
 * Serializable apartment record whose fields all start null, so any of them can be absent; it is
 * the payload type of the handover and refund responses.
 */
package com.galrelia.smarthome.service.model.deploy

import java.io.Serializable

class ApartmentEntity : Serializable {
    var id: String? = null
    var condomId: Int? = null
    var createdTime: String? = null
    var cusDeployId: Int? = null
    var cusResponsible: String? = null
    var homeName: String? = null
    var homeToken: String? = null
    var receivedTime: String? = null
    var handoverLog: String? = null
}

/*
 * Serializable refund details: condom code and name, project name, address, and sender and
 * receiver emails, all null by default.
 */
package com.galrelia.smarthome.service.model.deploy

import java.io.Serializable

class RefundHomeInfo : Serializable {
    var condomCode: String? = null
    var condomName: String? = null
    var projectName: String? = null
    var address: String? = null
    var emailSender: String? = null
    var emailReceiver: String? = null
}

/*
 * Serializable province record; the name defaults to an empty string and the other fields to null.
 */
package com.galrelia.smarthome.service.model.deploy

import java.io.Serializable

class ProvinceEntity : Serializable {
    var id: String? = null
    var provinceCode: String? = null
    var provinceName: String? = ""
}

/*
 * Serializable building record tied to a project; the name starts as an empty string while every
 * other field starts null.
 */
package com.galrelia.smarthome.service.model.deploy

import java.io.Serializable

class BuildingEntity : Serializable {

    var id: String? = null
    var buildingCode: String? = null
    var buildingName: String? = ""
    var address: String? = null
    var projectOfApartmentId: String? = null
    var projectOfApartmentCode: String? = null
    var projectOfApartmentName: String? = null
}

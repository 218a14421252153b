/*
 * Mutable apartment record whose four nullable string fields all start as null.
 */
package com.galrelia.smarthome.service.model.deploy.transferinfo

class ApartmentInfo {
    var homeToken: String? = null
    var apartmentName: String? = null
    var project: String? = null
    var address: String? = null
}

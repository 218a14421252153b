/*
 * Serializable builder record whose fields all start null; besides its own id, code, name and
 * address it carries the id, code and name of its project.
 */
package com.galrelia.smarthome.service.model.deploy

import java.io.Serializable

class BuilderEntity : Serializable {
    var id: String? = null
    var builderCode: String? = null
    var builderName: String? = null
    var address: String? = null
    var projectOfApartmentId: String? = null
    var projectOfApartmentCode: String? = null
    var projectOfApartmentName: String? = null
}

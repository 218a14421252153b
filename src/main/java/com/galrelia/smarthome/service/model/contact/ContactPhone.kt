/*
 * Holds a serializable phone contact; only contactName and id take part in data-class equality,
 * hashCode and copy.
 */
package com.galrelia.smarthome.service.model.contact

import java.io.Serializable

data class ContactPhone(
    var contactName: String,
    var id: String = ""
) : Serializable {

    var contactNumber: String = ""
    var contactImage: String? = null
    var isChecked: Boolean = false
}

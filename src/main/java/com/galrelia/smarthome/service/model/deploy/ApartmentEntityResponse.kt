/*
 * Wraps a list of apartments in the shared response envelope.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class ApartmentEntityResponse : BaseResponse<ApartmentEntityResponse.Data>() {
    class Data(var content: List<ApartmentEntity>)

    /**
     * Uses a safe call, so it returns null rather than throwing when data is null.
     */
    val apartments: List<ApartmentEntity>?
        get() = data?.content
}

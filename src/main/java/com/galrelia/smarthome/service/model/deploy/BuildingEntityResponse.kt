/*
 * Wraps a list of buildings in the shared response envelope and exposes it as buildings.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class BuildingEntityResponse : BaseResponse<BuildingEntityResponse.Data>() {

    class Data(var content: List<BuildingEntity>) {

    }

    val buildings: List<BuildingEntity>
        get() = data.content
}

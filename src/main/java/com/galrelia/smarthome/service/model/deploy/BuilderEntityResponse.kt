/*
 * Wraps a list of builders in the shared response envelope and exposes it as builders.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class BuilderEntityResponse : BaseResponse<BuilderEntityResponse.Data>() {

    class Data(var content: List<BuilderEntity>)

    val builders: List<BuilderEntity>
        get() = data.content
}

/*
 * Wraps a list of provinces in the shared response envelope and exposes it as provinces.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class ProvinceEntityResponse : BaseResponse<ProvinceEntityResponse.Data>() {

    class Data(var content: List<ProvinceEntity>)

    val provinces: List<ProvinceEntity>
        get() = data.content
}

/*
 * Wraps a mutable list of projects in the response envelope, so callers can edit the list in
 * place.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class ProjectEntityResponse : BaseResponse<ProjectEntityResponse.Data>() {

    class Data(var content: MutableList<ProjectEntity>)

    val projects: MutableList<ProjectEntity>
        get() = data.content
}

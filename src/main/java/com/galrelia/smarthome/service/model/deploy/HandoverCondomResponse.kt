/*
 * Response envelope whose payload is one ApartmentEntity record.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class HandoverCondomResponse : BaseResponse<ApartmentEntity>()

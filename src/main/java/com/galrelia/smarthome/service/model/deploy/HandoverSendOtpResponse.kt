/*
 * Response envelope carrying one ApartmentEntity, the same shape as the other handover responses.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class HandoverSendOtpResponse : BaseResponse<ApartmentEntity>()

/*
 * Response envelope carrying one ApartmentEntity, identical in shape to HandoverSendOtpResponse.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class HandoverVerifyOtpResponse : BaseResponse<ApartmentEntity>()

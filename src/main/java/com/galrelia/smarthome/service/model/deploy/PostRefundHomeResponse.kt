/*
 * Response envelope returning an ApartmentEntity; also nests the request body, which holds a home
 * token and a refund reason.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class PostRefundHomeResponse : BaseResponse<ApartmentEntity>() {

    class RequestBody(var homeToken: String?, var reasonRefund: String?)
}

/*
 * Response envelope carrying a single RefundHomeInfo record, exposed as refundHomeInfo.
 */
package com.galrelia.smarthome.service.model.deploy

import com.galrelia.smarthome.service.model.BaseResponse

class GetRefundHomeInfoResponse : BaseResponse<RefundHomeInfo>() {

    val refundHomeInfo: RefundHomeInfo
        get() = data
}

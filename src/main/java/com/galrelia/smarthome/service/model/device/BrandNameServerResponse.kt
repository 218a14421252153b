package com.galrelia.smarthome.service.model.device

import com.galrelia.smarthome.service.model.BaseResponse

/**
 * BaseResponse fixed to a BrandNameServer payload; adds no members.
 */
class BrandNameServerResponse : BaseResponse<BrandNameServer>()

//Để giữ response từ server là brand name

/*
 * Subclass with no members that fixes BaseResponse's type parameter to FingerPrint.
 */
package com.galrelia.smarthome.service.model.user

import com.galrelia.smarthome.service.model.BaseResponse

class FingerPrintResponse : BaseResponse<FingerPrint>()

package com.galrelia.smarthome.service.model.ota

class OtaDataResponse(
    val ota_current_version: List<OtaCurrentVersion>?
)

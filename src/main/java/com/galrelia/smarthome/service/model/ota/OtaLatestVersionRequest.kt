package com.galrelia.smarthome.service.model.ota

class OtaLatestVersionRequest(
    val specs: List<OtaDataRequest>
)

/*
 * Builds a HistoryActivityCameraEntity by copying the id, device token, image URI, epoch-second
 * time and type from a HistoryActivityCameraData through the entity's setters.
 */
package com.galrelia.smarthome.ui.device.camera.history

import com.galrelia.smarthome.service.model.usermanual.converter.IConverter

class HistoryActivityCameraDataToHistoryActivityCameraEntity : IConverter<HistoryActivityCameraData, HistoryActivityCameraEntity?> {
    override fun connverter(data: HistoryActivityCameraData?): HistoryActivityCameraEntity? {
        // A new entity is returned even for null input; every field is then set to null.
        val entity = HistoryActivityCameraEntity()
        entity.setId(data?.id)
        entity.setDeviceToken(data?.deviceToken)
        entity.setImageUri(data?.imageUri)
        entity.setTimeEpochSecond(data?.timeEpochSecond)
        entity.setType(data?.type)
        return entity
    }
}

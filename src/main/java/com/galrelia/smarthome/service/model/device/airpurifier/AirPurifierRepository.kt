package com.galrelia.smarthome.service.model.device.airpurifier

/**
 * Class that requests data conversion from the data source.
 */
class AirPurifierRepository( val dataSource: AirPurifierDataSource) {

    /**
     * Passes the data through and returns the data source's Result as it is.
     */
    fun convertData(data:AirPurifierMqttData): Result<AirPurifierMqttData> {

        return dataSource.convertData(data)
    }

}

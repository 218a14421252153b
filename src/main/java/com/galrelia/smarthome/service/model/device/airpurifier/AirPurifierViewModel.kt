/*
 * Passes each incoming snapshot through the repository and publishes the outcome as LiveData: the
 * original data on success, otherwise a fixed error message.
 */
package com.galrelia.smarthome.service.model.device.airpurifier

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AirPurifierViewModel(private val repository: AirPurifierRepository) : ViewModel() {


    private val _dataRespone = MutableLiveData<ResponeResult>()
    val dataResponse: LiveData<ResponeResult> = _dataRespone


    /**
     * Setting LiveData.value requires the main thread, so this must be called from it.
     */
    fun updateData(data:AirPurifierMqttData) {

        val result = repository.convertData(data)

        if (result is Result.Success) {
            _dataRespone.value = ResponeResult(data = data)
        } else {
            _dataRespone.value = ResponeResult(error = "Data not found")
        }

    }

}

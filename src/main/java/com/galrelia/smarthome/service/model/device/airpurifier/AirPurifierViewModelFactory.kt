/*
 * Creates AirPurifierViewModel for a ViewModelProvider, building a fresh repository and data
 * source on each call; any other requested class raises IllegalArgumentException.
 */
package com.galrelia.smarthome.service.model.device.airpurifier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel provider factory to instantiate AirPurifierViewModel.
 * Required given AirPurifierViewModel has a non-empty constructor
 */
class AirPurifierViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts a request for ViewModel or another supertype, for which the unchecked
        // cast to T still holds.
        if (modelClass.isAssignableFrom(AirPurifierViewModel::class.java)) {
            return AirPurifierViewModel(
                repository = AirPurifierRepository(AirPurifierDataSource())
            ) as T
        }
        throw IllegalArgumentException(" Unknown ViewModel class")
    }
}

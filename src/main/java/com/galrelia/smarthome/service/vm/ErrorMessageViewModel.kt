/*
 * Exposes stored error messages as LiveData and forwards new or synced lists to an
 * ErrorMessageRepository built once from the application.
 */
package com.galrelia.smarthome.service.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.galrelia.smarthome.service.database.error.ErrorMessageRepository
import com.galrelia.smarthome.service.model.error.ErrorMessage

class ErrorMessageViewModel(application: Application) : AndroidViewModel(application) {

    private val mErrorMessageRepository: ErrorMessageRepository = ErrorMessageRepository(application)

    public fun getListErrorMessage(): LiveData<List<ErrorMessage>> = mErrorMessageRepository.listErrorMessage

    public fun insertListErrorMessage(list: List<ErrorMessage>) = mErrorMessageRepository.insertListErrorMessage(list)

    public fun syncErrorMessage(list: List<ErrorMessage>) = mErrorMessageRepository.syncData(list)

    /**
     * Made public, so code other than the framework can call it, but adds nothing to the parent's
     * cleanup.
     */
    public override fun onCleared() {
        super.onCleared()
    }
}

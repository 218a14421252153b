/*
 * Holds whether the schedule detail screen's delete and save buttons are enabled, as LiveData that
 * both start at false.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ScheduleDetailViewModel(application: Application) :
    AndroidViewModel(application) {

    val mDeleteButtonEnable = MutableLiveData(false)
    val mSaveButtonEnable = MutableLiveData(false)

    /**
     * postValue may be called from any thread; observers get the value later on the main thread,
     * and rapid posts may collapse to the last one.
     */
    fun onSaveButtonChange(listChange: Boolean) {
        mSaveButtonEnable.postValue(listChange)
    }

    fun onDeleteButtonChange(listChange: Boolean) {
        mDeleteButtonEnable.postValue(listChange)
    }

    companion object {
        private const val TAG = "ScheduleDetailViewModel"
    }
}

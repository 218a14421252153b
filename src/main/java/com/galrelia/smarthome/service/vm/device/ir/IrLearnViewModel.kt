/*
 * Drives testing and saving of learned infrared commands through LearnOHRepo. A test send toggles
 * isSendingTest instead of the shared loading state, so test progress is tracked separately. Both
 * save methods use startLoading and finishLoading and post to the same resultSave LiveData, so
 * that stream alone does not show whether a code set or air conditioner save finished. Unlike the
 * other view models, initRepo creates the repository even when the activity is null.
 */
package com.galrelia.smarthome.service.vm.device.ir

import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataOH
import com.galrelia.smarthome.service.vm.BaseViewModel

class IrLearnViewModel(application: Application): BaseViewModel(application) {
    override fun initRepo(activity: FragmentActivity?) {
        mLearnRepo = LearnOHRepo()
    }

    private var mLearnRepo: LearnOHRepo? = null

    /**
     * This is set with value, which LiveData allows only on the main thread, and that includes the
     * assignment inside the repository callback.
     */
    val isSendingTest = MutableLiveData<Boolean>()

    private val _resultTest = MutableLiveData<ResultOf<Boolean>>()
    private val _resultSave = MutableLiveData<ResultOf<Boolean>>()
    val resultSave: LiveData<ResultOf<Boolean>> = _resultSave

    fun sendTestCommand(context: Context?, uid: String?){
        if (mLearnRepo == null) return
        isSendingTest.value = true
        mLearnRepo?.sendTestCommand(context, uid){ isSuccess, data ->
            isSendingTest.value = false
            _resultTest.postValue(data)
        }
    }

    fun saveCommand(context: Context?, data: CodeSetData?){
        if (mLearnRepo == null) return
        startLoading()
        mLearnRepo?.saveCommand(context, data){ isSuccess, data ->
            finishLoading()
            _resultSave.postValue(data)
        }
    }

    fun saveCommandAir(context: Context?, data: IrDeviceAirDataOH?){
        if (mLearnRepo == null) return
        startLoading()
        mLearnRepo?.saveCommandAircond(context, data){ isSuccess, data ->
            finishLoading()
            _resultSave.postValue(data)
        }
    }
}

/*
 * Runs code set deletion through CodeSetRepo and publishes each outcome on the deleteCodeSet
 * LiveData, starting loading before the request and finishing it in the callback. Calls made
 * before initRepo has received an activity are dropped silently, because the repository is still
 * null.
 */
package com.galrelia.smarthome.service.vm.device.ir

import android.app.Application

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.vm.BaseViewModel

import java.lang.ref.WeakReference

class IrCodeSetViewModel(application: Application): BaseViewModel(application) {
    override fun initRepo(activity: FragmentActivity?) {
        if (activity == null) return
        mCodeSetRepo = CodeSetRepo(WeakReference(activity).get()!!)
    }

    private var mCodeSetRepo: CodeSetRepo? = null

    private val deleteMu = MutableLiveData<ResultOf<Boolean>>()
    /**
     * This property shares its name with the delete method: observers read the property, and
     * callers invoke the function.
     */
    val deleteCodeSet: LiveData<ResultOf<Boolean>> = deleteMu

    fun deleteCodeSet(typeCode: String, brandCode: String, codeSetName: String){
        if (mCodeSetRepo == null) return
        startLoading()
        mCodeSetRepo?.deleteCodeSet(typeCode, brandCode, codeSetName) { isSuccess, data ->
            finishLoading()
            deleteMu.postValue(data)
        }
    }
}

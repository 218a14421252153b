/*
 * Exposes the infrared device type list as LiveData, fetched through IrChooseRepo with the base
 * loading state around the request. initRepo must receive a non-null activity first; otherwise
 * getListTypes returns without loading or posting.
 */
package com.galrelia.smarthome.service.vm.device.ir

import android.app.Application

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.vm.BaseViewModel

import java.lang.ref.WeakReference

class IrChooseViewModel(application: Application): BaseViewModel(application) {
    override fun initRepo(activity: FragmentActivity?) {
        if (activity == null) return
        mIrChooseRepo = IrChooseRepo(WeakReference(activity).get()!!)
    }

    private var mIrChooseRepo: IrChooseRepo? = null

    private val _types = MutableLiveData<ResultOf<List<InfraredDeviceType>>>()
    val types: LiveData<ResultOf<List<InfraredDeviceType>>> = _types

    fun getListTypes(){
        if (mIrChooseRepo == null) return
        startLoading()
        mIrChooseRepo?.getData { isSuccess, data ->
            finishLoading()
            _types.postValue(data)
        }
    }
}

/*
 * Base for view models: subclasses build their repository from an activity in initRepo and report
 * busy or idle through the shared isLoading LiveData.
 */
package com.galrelia.smarthome.service.vm

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

abstract class BaseViewModel (application: Application) : AndroidViewModel(application) {

    abstract fun initRepo(activity: FragmentActivity?)

    val isLoading: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    fun startLoading() {
        // postValue lets this be called from any thread, including background ones.
        isLoading?.postValue(true)
    }

    fun finishLoading() {
        isLoading?.postValue(false)
    }
}

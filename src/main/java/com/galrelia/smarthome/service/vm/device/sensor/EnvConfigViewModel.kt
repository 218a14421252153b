/*
 * Loads time and parameter setting lists off the main thread and answers display queries
 * synchronously, all through two repositories. initRepo must run first with a non-null activity,
 * or every loader does nothing and every getter returns its fallback. Loaders run repository work
 * on Dispatchers.Default and post results into private MutableLiveData, which is exposed only as
 * read-only LiveData.
 */
package com.galrelia.smarthome.service.vm.device.sensor

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting
import com.galrelia.smarthome.service.model.device.sensor.EnvSetting
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSetting
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSync
import com.galrelia.smarthome.service.vm.BaseViewModel
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnvConfigViewModel(application: Application) : BaseViewModel(application) {
    override fun initRepo(activity: FragmentActivity?) {
        activity?.let {
            // The WeakReference is read back at once, so each repository receives the activity
            // itself. A null activity leaves both repositories null.
            mEnvDimRepo = EnvDimRepo(WeakReference(it).get()!!)
            mEnvParamRepo = EnvParameterRepo(WeakReference(it).get()!!)
        }
    }

    fun initListData() {
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                // postValue is needed because the callback runs on a background thread. The
                // callback's first argument is ignored.
                mEnvDimRepo?.initDataTime { _, data -> listTimeTemp.postValue(data) }
            }
        }
    }

    private var mEnvDimRepo: EnvDimRepo? = null
    private val listTimeTemp = MutableLiveData<ResultOf<List<TimeDimSetting>>>()
    val listTime: LiveData<ResultOf<List<TimeDimSetting>>> = listTimeTemp

    private val timeSyncTemp = MutableLiveData<ResultOf<TimeDimSync>>()
    val timeSync: LiveData<ResultOf<TimeDimSync>> = timeSyncTemp

    fun handleTimeSync(map: HashMap<String, String>?) {
        // A null or empty map posts nothing, so observers keep the previous value.
        if (map.isNullOrEmpty()) return
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                // The repository result is always wrapped as Success here, and nothing is posted
                // while the repository is missing.
                mEnvDimRepo?.let { repo -> timeSyncTemp.postValue(ResultOf.Success(repo.getDataTimeDimSync(map))) }
            }
        }
    }


    fun getDisplayMode(map: HashMap<String, String>): Int {
        return mEnvDimRepo?.getDisplayMode(map) ?: 0
    }

    fun getIdDisplayChoose(mode: Int): Int {
        return mEnvDimRepo?.getIdModeChoose(mode) ?: 0
    }

    fun isScreenAlwaysOn(map: HashMap<String, String>?): Boolean {
        // Without a repository the screen counts as always on, unlike the numeric getters, which
        // fall back to 0.
        return mEnvDimRepo?.isScreenAlwaysOn(map) ?: true
    }

    fun getListDisplay(): List<EnvSetting>? {
        return mEnvDimRepo?.getListDisplay()
    }

    fun getListDimSetting(): List<EnvSetting>? {
        return mEnvDimRepo?.getListSetting()
    }

    fun getOnScreenTime(map: HashMap<String, String>): Int {
        return mEnvDimRepo?.getTimeScreenOn(map) ?: 0
    }

    // Param repo
    private var mEnvParamRepo: EnvParameterRepo? = null
    private val listParamTemp = MutableLiveData<ResultOf<List<EnvParamSetting>>>()
    val listParam: LiveData<ResultOf<List<EnvParamSetting>>> = listParamTemp

    /**
     * This and getListDataTemp both post to listParamTemp, so listParam shows whichever call
     * finished last.
     */
    fun getListData(type: ParamsConstant.Sensor, std: String, map: HashMap<String, String>) {
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                mEnvParamRepo?.handleConfigData(type, std, map) { _, data -> listParamTemp.postValue(data) }
            }
        }
    }

    /**
     * posSelect defaults to 0 and is passed straight to the repository.
     */
    fun getListDataTemp(std: String, posSelect: Int = 0) {
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                mEnvParamRepo?.handleConfigDataTemp(std, posSelect) { _, data -> listParamTemp.postValue(data) }
            }
        }
    }
}

/*
 * Exposes city air-quality lists to the UI by running AqiRepo calls on background dispatchers and
 * publishing the results through read-only LiveData backed by private mutable ones. initRepo must
 * get a non-null activity first; until then mAqiRepo is null and every fetch or search silently
 * does nothing. Each repository request calls startLoading before it starts, and calls
 * finishLoading inside the callback just before the result is posted.
 */
package com.galrelia.smarthome.service.vm.device.sensor

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.sensor.CityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateCityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateLocation
import com.galrelia.smarthome.service.vm.BaseViewModel
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnvAqiViewModel(application: Application) : BaseViewModel(application) {

    private var mAqiRepo: AqiRepo? = null

    private val listCityTemp = MutableLiveData<ResultOf<List<CityAqi>>>()
    val listCity: LiveData<ResultOf<List<CityAqi>>> = listCityTemp

    private val listCityStateTemp = MutableLiveData<ResultOf<List<StateCityAqi>>>()
    val listCityState: LiveData<ResultOf<List<StateCityAqi>>> = listCityStateTemp

    private val listCitySearchTemp = MutableLiveData<List<CityAqi>>()
    val listCitySearch: LiveData<List<CityAqi>> = listCitySearchTemp

    override fun initRepo(activity: FragmentActivity?) {
        activity?.let {
            mAqiRepo = AqiRepo(it)
        }
    }

    fun getListCityAqi() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                mAqiRepo?.let {
                    startLoading()
                    // The callback's first argument is ignored; postValue rather than setValue
                    // lets the result be published from a background thread.
                    it.getData { _, data ->
                        finishLoading()
                        listCityTemp.postValue(data)
                    }
                }
            }
        }
    }

    fun getListCityState(cityName: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                mAqiRepo?.let {
                    startLoading()
                    // A null cityName is sent as an empty string instead of skipping the request.
                    it.getListStateCity(cityName ?: "") { _, data ->
                        finishLoading()
                        listCityStateTemp.postValue(data)
                    }
                }
            }
        }
    }

    fun getCityChosen(map: HashMap<String, String>): StateLocation {
        // Without a repository this returns a new default StateLocation rather than null, so
        // callers always get a value.
        return mAqiRepo?.getStateCityChosen(map) ?: StateLocation()
    }

    fun handleDataCitySearch(keyword: String, list: List<CityAqi>?) {
        viewModelScope.launch {
            // The search runs on Dispatchers.Default, and a null list is passed to the repository
            // unchanged.
            withContext(Dispatchers.Default) {
                mAqiRepo?.let {
                    val listSearch = it.getListCitySearch(keyword, list)
                    listCitySearchTemp.postValue(listSearch)
                }
            }
        }
    }
}

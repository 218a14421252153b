/*
 * Exposes the smart plug device list to the UI through mListDevice, filled either from the local
 * database or from the server via SmartPlugRepo. Each completed load is signalled with
 * mListDeviceEvent. Both loaders write the same LiveData, so whichever finishes last wins.
 */
package com.galrelia.smarthome.service.vm.device.sp

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.database.SingleLiveEvent
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.BaseViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmartPlugViewModel(application: Application) : BaseViewModel(application) {
    private val mSmartPlugRepo by lazy {
        SmartPlugRepo(application)
    }

    /**
     * Fired after every load attempt, successful or not, so observers should read mListDevice
     * rather than assume new data arrived.
     */
    val mListDeviceEvent = SingleLiveEvent<Unit>()
    val mListDevice = MutableLiveData<List<DeviceEntity>>()


    override fun initRepo(activity: FragmentActivity?) {

    }

    /**
     * The database read runs on Dispatchers.IO, then the LiveData assignment and event run back on
     * viewModelScope's main dispatcher, which setting value requires. A null result from a missing
     * DAO is stored as null.
     */
    fun getListDevice(context: Context) {
        viewModelScope.launch {
            coroutineScope {
                // Reads the devices of the current home from the local database
                val data = withContext(Dispatchers.IO) {
                    val homeToken = AppTokenManager.getInstance().getHomeToken(WeakReference(context).get())
                    mSmartPlugRepo?.getListDevice(homeToken)
                }
                mListDevice.value = data
                mListDeviceEvent.call()
            }
        }
    }

    /**
     * The isResult flag is ignored and only the ResultOf type is checked. On failure the previous
     * list stays in mListDevice, yet the event still fires.
     */
    fun getListDeviceServer(accessToken: String, homeToken: String) {
        mSmartPlugRepo?.getListDevice(accessToken, homeToken) { _, it ->
            if (it is ResultOf.Success) {
                mListDevice.value = it.value
            }
            mListDeviceEvent.call()
        }
    }
}

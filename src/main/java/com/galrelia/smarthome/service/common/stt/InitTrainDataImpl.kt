/*
 * Loads the current home's modes and device assignments from the backend and hands them to
 * activity-scoped ViewModels. getAllTrainData fires both requests at once; they complete
 * independently and in no set order. Errors and failures are ignored, leaving previously synced
 * data as it was. The device response also records the first coordinator-type device in
 * CoordinatorStore.
 */
package com.galrelia.smarthome.service.common.stt

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.stt.service.IInitTrainDataService
import com.galrelia.smarthome.service.device.CoordinatorStore
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceAssignData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

class InitTrainDataImpl(private val mContext: FragmentActivity) : IInitTrainDataService {
    /**
     * Lazy, so the ViewModel is fetched on first use, after the constructor has set mWeakActivity
     * even though that field is declared below; mContext stays strongly held, so get() does not
     * return null while this object lives.
     */
    private val mModeViewModel: ModeAreaViewModel? by lazy {
        ViewModelProvider(mWeakActivity!!.get()!!).get(ModeAreaViewModel::class.java)
    }
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        ViewModelProvider(mWeakActivity!!.get()!!).get(DeviceViewModel::class.java)
    }

    private var mWeakActivity: WeakReference<FragmentActivity>? = WeakReference(mContext)

    override fun getAllTrainData() {
        getAllScene()
        getAllDevices()
    }

    private fun getAllScene() {
        //sync Mode Home
        val accessToken = AppTokenManager.getInstance().getAccessToken(mWeakActivity?.get())
        val homeToken = AppTokenManager.getInstance().getHomeToken(mWeakActivity?.get())
        // The home token read here is reused in the callback both to filter modes and as the sync
        // key.
        val call = ApiUtils.getModeService().getListMode(accessToken, homeToken)
        ApiCallListener.callApi(
            mContext, call, "GetListMode",
            object : ApiResponseListener<ModeHomeResponse> {
                override fun success(strApiName: String, response: ModeHomeResponse?) {
                    if (response == null || response.data == null) return
                    // The response may hold modes of other homes, so only those for the current
                    // home are synced.
                    mModeViewModel?.syncData(getFilterMode(response.data!!, homeToken), homeToken)
                }

                override fun error(strApiName: String, error: String) {
                }

                override fun failure(strApiName: String, message: String) {
                }
            }, ""
        )
    }

    private fun getFilterMode(modes: List<ModeHomeInfo>, homeToken: String): List<ModeHomeInfo> {
        val listMode = mutableListOf<ModeHomeInfo>()
        // Example: modes with home tokens A, B, A and current token A give a two-element list in
        // the original order.
        modes.forEach { mode ->
            if (mode.homeToken == homeToken) listMode.add(mode)
        }
        return listMode.toMutableList()
    }

    private fun getAllDevices() {
        val accessToken = AppTokenManager.getInstance().getAccessToken(mContext)
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        // With no selected home the request is skipped entirely and nothing is synced.
        if (TextUtils.isEmpty(homeToken)) return
        val call = ApiUtils.getDeviceService().getDeviceEntities(accessToken, homeToken)
        ApiCallListener.callApi(mContext, call, "GetDevice", object : ApiResponseListener<DeviceEntityResponse> {
            override fun success(strApiName: String, response: DeviceEntityResponse?) {
                if (response == null || response.data == null) return
                val assignData: DeviceAssignData = response.data as DeviceAssignData
                // An empty or missing assignment list returns before any sync, so the ViewModel
                // keeps its old devices.
                if (assignData.assignmentList.isNullOrEmpty()) return
                val listDeviceCoo = mutableListOf<DeviceEntity>()

                for (deviceEntity in assignData.assignmentList!!) {
                    if (ThingType.Coordinator.type == deviceEntity.deviceTypeToken || ThingType.CoordinatorEmber.type == deviceEntity.deviceTypeToken) {
                        listDeviceCoo.add(deviceEntity)
                    }
                }
                val listCoo = listDeviceCoo.toList()
                // Only the first coordinator in response order is stored; if none exist the store
                // is left unchanged.
                if (listCoo.isNotEmpty()) CoordinatorStore.setDevice(listCoo[0])

                // The full assignment list, coordinators included, is synced, not just the
                // coordinators collected above.
                mDeviceViewModel?.syncDeviceEntities(homeToken, assignData.assignmentList!!.toMutableList())
            }

            override fun error(strApiName: String, error: String) {
            }

            override fun failure(strApiName: String, message: String) {
            }
        }, "")
    }
}

package com.galrelia.smarthome.ui.mode

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.CurtainTwoLayerService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener, AutoAdapter.ItemClickListener {
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    private var mModeInfo: ModeHomeInfo? = null
    private var mIds: List<String>? = null
    private var mIdAutos: List<String>? = null
    private var mHomeToken: String? = null
    private var mCoordinatorDevice: DeviceEntity? = null
    private var mPersistenceDevice: DeviceEntity? = null
    private var mMapCommand: HashMap<String, String>? = null

    /**
     * Scoped to this fragment, not shared with the activity.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun getDarkMode(): Boolean
        = false

    override fun onItemAutoClick(position: Int) {

    }

    internal inner class ConfigNxpDevice : AsyncTask<List<DeviceEntity>, Void, Void>() {


        override fun doInBackground(vararg lists: List<DeviceEntity>?): Void? {
            val lstDevice = lists[0]

            // A null or empty list leaves the stored gateway and coordinator as they were.
            if (lstDevice.isNullOrEmpty()) {
                return null
            }

            // A specific home only uses its dedicated persistence gateway
            val devices = if (mHomeToken == "00000000-0000-0000-0000-000000000000") {
                lstDevice.filter {
                    (it.deviceToken ?: "") == "696969_persistence_gw"
                            && (it.deviceTypeToken ?: "") == ThingType.Persistence.type
                }.toList()
            } else {
                lstDevice.filter { (it.deviceTypeToken ?: "") == ThingType.Persistence.type }.toList()
            }
            // The first persistence device found is kept; later runs never replace it.
            if (mPersistenceDevice == null && devices.isNotEmpty()) {
                mPersistenceDevice = devices[0]
            }
            val devicesCo = Stream.of(lstDevice)
                .filter { (it.deviceTypeToken ?: "") == ThingType.Coordinator.type }
                .toList()
            if (devicesCo != null && devicesCo.isNotEmpty()) {
                // Unlike the persistence device, the coordinator is replaced by the first one in
                // each new list.
                mCoordinatorDevice = devicesCo[0]
            }
            return null
        }

    }

    private fun getDeviceCurtain2Layer(deviceEntity: DeviceEntity, commands: List<Command>): DeviceEntity {
        val deviceToken = deviceEntity.deviceToken

        // Sized for the two layers of the curtain.
        val tempDevice = ArrayList<Command>(2)
        for (item in commands) {
            if (item.deviceToken == deviceToken) {
                tempDevice.add(item)
            }
        }

        // cập nhật lệnh vào list hiển thị
        mMapCommand!![deviceToken] = mGson.toJson(tempDevice, object : TypeToken<List<Command>>() {

        }.type)


        // getStateCurtain reads exactly the first two matching commands, so a two-layer curtain
        // needs at least two commands with this device token; fewer throws
        // IndexOutOfBoundsException.
        val stateCurtain = CurtainTwoLayerService.getStateCurtain(mGson, tempDevice[0], tempDevice[1])

        // The device shows as chosen whenever the combined curtain state is non-zero.
        deviceEntity.isChoose = stateCurtain != 0

        return deviceEntity
    }

    /**
     * True only when the id list is non-null and holds at least one id.
     */
    internal fun hasDevice(): Boolean {
        if (mIds != null) {
            if (mIds!!.size > 0) {
                return true
            }
        }
        return false
    }

    internal fun hasAuto(): Boolean {
        if (mIdAutos != null) {
            if (mIdAutos!!.size > 0) {
                return true
            }
        }
        return false
    }

    internal fun updateNumDevice(num: Int) {
        showNotFoundDevice(num == 0)
        // view!! requires the fragment's view to exist, so call this only while the view is alive.
        val txtNumDevice = view!!.findViewById<TextView>(R.id.txt_device)
        // Only counts above one take the plural, so 0 and 1 use the singular string, e.g. 3 gives
        // "3 devices". Lowercasing uses the default locale.
        txtNumDevice?.text = num.toString() + " " + resources.getString(if (num > 1) R.string.devices else R.string.device_title).toLowerCase()

    }

    internal fun updateNumAuto(num: Int) {
        showNotFoundAutomation(num == 0)
        val txtNumAuto = view!!.findViewById<TextView>(R.id.txt_automation)
        txtNumAuto?.text = num.toString() + " " + resources.getString(if (num > 1) R.string.automations else R.string.automation).toLowerCase()

    }

    private fun refreshScene() {
        val ownerToken = AppTokenManager.getInstance().getHomeToken(context)
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().getListMode(token, ownerToken)
        ApiCallListener.callApi(
            activity,
            call,
            "GetListScenes",
            object : ApiResponseListener<ModeHomeResponse> {
                override fun success(strApiName: String, response: ModeHomeResponse?) {
                    // All scenes are synced first, then the open mode is matched by id. If it is
                    // missing from the response, the current mode and its devices stay unchanged.
                    if (response?.data != null && response.data!!.isNotEmpty()) {
                        handleSyncData(response.data!!)
                        for (modeHomeResourceInfo in response.data!!) {
                            if (modeHomeResourceInfo.id == this@EditModeFragment.mModeInfo?.id) {
                                this@EditModeFragment.mModeInfo = modeHomeResourceInfo
                                getDeviceOfModes(mModeInfo)
                                break
                            }
                        }
                    }
                }

                override fun refreshTokenCompleted(strApiName: String) {

                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }
            }
        )
    }

    private fun handleSyncData(api: List<ModeHomeInfo>) {
        val ownerToken = AppTokenManager.getInstance().getHomeToken(context)
        mModeAreaViewModel?.syncData(
            api, ownerToken
        )
    }

    private fun showNotFoundDevice(show: Boolean) {
        LogUtils.e("showNotFoundDevice $show")
        // The empty-state layout and the list are always shown opposite to each other.
        view!!.findViewById<ConstraintLayout>(R.id.layout_no_data)?.visibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<RecyclerView>(R.id.list_device)?.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showNotFoundAutomation(show: Boolean) {
        LogUtils.e("showNotFoundDevice $show")
        view!!.findViewById<CardView>(R.id.card_add_fav_scene)?.visibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<RecyclerView>(R.id.list_auto)?.visibility = if (show) View.GONE else View.VISIBLE

    }

    companion object {
        fun newInstance(mode: ModeHomeInfo, areaToken: String): Fragment {
            val bundle = Bundle()
            // Any reader of these arguments must use the same key strings.
            bundle.putSerializable("mode_data", mode)
            bundle.putString("area_token", areaToken)
            val fragment = EditModeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}

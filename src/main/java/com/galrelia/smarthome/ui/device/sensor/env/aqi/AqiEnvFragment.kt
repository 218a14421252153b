/*
 * Lets the user choose the location that an AQI environment sensor reports for, and saves that
 * choice into the device's configuration. The device arrives serialized in the arguments, and a
 * full-detail request replaces it once loaded. Its configuration map gives the current city, which
 * triggers a fetch of that province's state list; the list observer fills the adapter and marks
 * the current city. Choosing another province in the dialog clears and refetches the list. Confirm
 * writes the first item flagged isChoose as JSON under "location" and sends the device update,
 * with mCityCurrent shared between the dialog callback and the coroutines.
 */
package com.galrelia.smarthome.ui.device.sensor.env.aqi

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.sensor.StateCityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateLocation
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.service.vm.device.sensor.EnvAqiViewModel
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AqiEnvFragment : DeviceBaseFragment() {
    companion object {
        /**
         * The device is stored under "device_data", the same key onViewCreated reads back; when it
         * is null, no detail request is made and confirm keeps its layout state.
         */
        fun newInstance(deviceEntity: DeviceEntity?) = AqiEnvFragment().apply {
            arguments = Bundle().apply { this.putSerializable("device_data", deviceEntity) }
        }
    }

    /**
     * ViewModelProvider(this) scopes both ViewModels to this fragment, so they are not shared with
     * the activity or other fragments.
     */
    internal val mEnvAqiViewModel by lazy { return@lazy ViewModelProvider(this)[EnvAqiViewModel::class.java] }
    private val mDeviceViewModel by lazy { return@lazy ViewModelProvider(this)[DeviceViewModel::class.java] }
    /**
     * Stays null until updateCityChoose resolves it; while null the city button opens nothing and
     * no list item is marked.
     */
    internal var mCityCurrent: StateLocation? = null
    /**
     * Evaluates to null if first read while the fragment has no context; initAdapter in
     * onViewCreated reads it first, while attached.
     */
    internal val mStateCityAdapter by lazy { return@lazy context?.let { AqiStateAdapter(it) } }
    private var mEnvDevice: DeviceEntity? = null
    override fun getDevice(): DeviceEntity?
        = mEnvDevice
    override fun getDarkMode(): Boolean
        = isNightMode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_env_aqi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        view.findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        // The adapter is attached to the RecyclerView before the observers are registered, so list
        // results land in the adapter already on screen.
        initAdapter()
        initVm()
        view.findViewById<AppCompatButton?>(R.id.city_aqi)?.setSafeOnClickListener { handleCityChoose() }
        view.findViewById<AppCompatButton?>(R.id.btn_confirm)?.setOnClickListener { handleUpdateAqiDevice() }
        arguments?.let {
            mEnvDevice = it.getSerializable("device_data") as DeviceEntity?
            mEnvDevice?.let { device ->
                setEnableBtnConfirm(!device.isDisconnected)
                setTitle(view, device.deviceName ?: "")
                mDeviceViewModel?.getDeviceDetailFull(mEnvDevice?.deviceToken ?: "")
            }
        }
    }

    private fun setEnableBtnConfirm(isEnable: Boolean) {
        view?.findViewById<AppCompatButton?>(R.id.btn_confirm)?.isEnabled = isEnable
    }

    private fun handleCityChoose() {
        // The button text stays empty until updateCityChoose fills it, so choosing is blocked
        // until the current city is known.
        if ((view?.findViewById<AppCompatButton?>(R.id.city_aqi)?.text?.toString() ?: "").isEmpty()) return
        val fm = activity?.supportFragmentManager
        if (fm != null) {
            mCityCurrent?.let {
                ChooseAqiLocationFragment.newInstance(it).apply {
                    // mCityCurrent is the same object handed to the dialog, and it is changed in
                    // place. For example, state "A" with shortName "B" gives the label "A - B",
                    // and the list is then refetched for "A".
                    actionChoose = { state ->
                        mStateCityAdapter?.clearAllData()
                        val provinceName = state?.state ?: ""
                        val districtName = state?.shortName ?: ""
                        mCityCurrent?.state = provinceName
                        mCityCurrent?.shortName = districtName
                        this@AqiEnvFragment.view?.findViewById<AppCompatButton?>(R.id.city_aqi)?.text = "$provinceName - $districtName"
                        mEnvAqiViewModel?.getListCityState(state?.state ?: "")
                    }
                }.show(fm, "ChooseCity")
            }
        }
    }

    private fun initAdapter() {
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView?>(R.id.list_city_state)?.layoutManager = linearLayoutManager
        view?.findViewById<RecyclerView?>(R.id.list_city_state)?.adapter = mStateCityAdapter
    }

    private fun initVm() {
        mEnvAqiViewModel?.let {
            it.initRepo(activity)
            it.isLoading?.observe(viewLifecycleOwner) { l ->
                if (l) showProcessDialog() else dismissProcessDialog()
            }
            it.listCityState.observe(viewLifecycleOwner) { res ->
                if (res is ResultOf.Success) {
                    val data = res.value
                    updateListCityState(data)
                    mCityCurrent?.let { location ->
                        updateCityStateChoose(location)
                    }
                }
                if (res is ResultOf.Failure) {
                    showError(res.message ?: "")
                }
            }
        }
        mDeviceViewModel?.let {
            it.initRepo(activity)
            it.isLoading?.observe(viewLifecycleOwner) { l ->
                if (l) showProcessDialog() else dismissProcessDialog()
            }
            it.deviceFull?.observe(viewLifecycleOwner) { res ->
                if (res is ResultOf.Success) {
                    val data = res.value
                    // Results without a device token are ignored, leaving the argument device in
                    // place.
                    if (data.deviceToken.isNullOrEmpty()) return@observe
                    // The fetched copy takes the connection flag of the device it replaces, and
                    // counts as disconnected when there was none.
                    data.isDisconnected = mEnvDevice?.isDisconnected ?: true
                    mEnvDevice = data
                    mEnvDevice?.configurationGatewayHashMap?.let { config ->
                        updateCityChoose(config)
                    }
                    Log.d(getName(), "deviceFull ${mEnvDevice?.configurationGatewayHashMap?.get("location")}")
                    setEnableBtnConfirm(!data.isDisconnected)
                }
                if (res is ResultOf.Failure) {
                    showError(res.message ?: "")
                }
            }
        }
    }

    /**
     * getCityChosen runs off the main thread, then the label is set on Main before the list
     * request. If it returns null, the label becomes " - " and the list is requested for an empty
     * state.
     */
    private fun updateCityChoose(config: HashMap<String, String>) = lifecycleScope.launch {
        mCityCurrent = withContext(Dispatchers.Default) {
            mEnvAqiViewModel?.getCityChosen(config)
        }
        withContext(Dispatchers.Main) {
            view?.findViewById<AppCompatButton?>(R.id.city_aqi)?.text =
                "${mCityCurrent?.state ?: ""} - ${mCityCurrent?.shortName ?: ""}"
        }
        mEnvAqiViewModel?.getListCityState(mCityCurrent?.state ?: "")
    }

    /**
     * The items are appended to whatever the adapter holds, which is why the choose callback
     * clears it first.
     */
    private fun updateListCityState(data: List<StateCityAqi>) = lifecycleScope.launch {
        withContext(Dispatchers.Main) {
            mStateCityAdapter?.apply {
                addItems(data.toMutableList())
            }
        }
    }

    private fun updateCityStateChoose(data: StateLocation) = lifecycleScope.launch {
        withContext(Dispatchers.Main) {
            mStateCityAdapter?.setStateCity(data)
        }
    }

    private fun handleUpdateAqiDevice() {
        // Picks the first item flagged isChoose. The result is null when nothing is flagged or the
        // adapter is null, and the error below covers that case.
        val location = mStateCityAdapter?.getData()?.firstOrNull { it.isChoose }
        if (location?.location == null) {
            showError(getString(R.string.choose_atleast_location))
            return
        }
        location.location?.let { doUpdateLocationAqiDevice(it) }
    }

    private fun doUpdateLocationAqiDevice(location: StateLocation) {
        showProcessDialog(false, true, 10000, getString(R.string.wating_update_device))
        // Update Device
        mEnvDevice?.configurationGatewayHashMap?.put("location", mGson.toJson(location))
        Log.d(getName(), "doUpdateLocationAqiDevice ${mEnvDevice?.configurationGatewayHashMap?.get("location")}")
        // The device name falls back to an empty string, and the device itself may be null here.
        callUpdateDevice(mEnvDevice?.deviceName ?: "", mEnvDevice)
    }
}

/*
 * Subclasses supply the sensor type, title, selected temperature position and map update, and this
 * base wires them to its EnvConfigViewModel. Loading needs both the device from initDataConfig and
 * the created view, so whichever arrives last calls loadData. The listParam observer replaces the
 * adapter's items on each Success. btn_choose runs updateDataBeforeConfig before callUpdateDevice,
 * so the update carries the new choice.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.sensor.EnvConfigViewModel

/**
 * One page of EnvParamFragment's pager: lists the options of getType() with the one stored in the
 * device's configuration map marked, and on btn_choose writes the chosen option into that map
 * (updateDataBeforeConfig) and updates the device.
 */
abstract class BaseParamConfigFragment : DeviceBaseFragment() {
    protected var mEnvParamAdapter: ParamEnvAdapter? = null
    protected var mDeviceEnv: DeviceEntity? = null
    /**
     * Holds the temperature unit passed to the view model; it is empty when none was given.
     */
    private var mStd = ""
    /**
     * ViewModelProvider(this) scopes the view model to this page rather than to the pager; being
     * lazy, it is created on first use.
     */
    private val mEnvConfigViewModel by lazy { ViewModelProvider(this)[EnvConfigViewModel::class.java] }

    abstract fun getType(): ParamsConstant.Sensor
    abstract fun getTitle(): String
    abstract fun getPosTempSelect(): Int
    abstract fun updateDataBeforeConfig()

    override fun getDevice(): DeviceEntity? = mDeviceEnv
    override fun getDarkMode(): Boolean = isNightMode()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_param_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txt_title)?.text = getTitle()
        mEnvParamAdapter = ParamEnvAdapter(requireContext())
        view.findViewById<RecyclerView>(R.id.list_param)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mEnvParamAdapter
        }
        // initRepo is called before loadData below asks for the list.
        mEnvConfigViewModel.initRepo(activity)
        mEnvConfigViewModel.listParam.observe(viewLifecycleOwner) { result ->
            if (result is ResultOf.Success) {
                // Clearing first makes each Success replace the list instead of appending to it; a
                // result that is not a Success leaves the old list on screen.
                mEnvParamAdapter?.clearAllData()
                mEnvParamAdapter?.addItems(result.value.toMutableList())
            }
        }
        view.findViewById<AppCompatButton>(R.id.btn_choose)?.setOnClickListener {
            updateDataBeforeConfig()
            // With no device, the update is sent with an empty name and a null entity.
            callUpdateDevice(mDeviceEnv?.deviceName ?: "", mDeviceEnv)
        }
        // This covers a device given before the view existed; initDataConfig covers the opposite
        // order.
        if (mDeviceEnv != null) loadData()
    }

    /**
     * Called by EnvParamFragment when the page is selected; the list loads once the view exists.
     */
    fun initDataConfig(tempUnit: String?, device: DeviceEntity?) {
        mStd = tempUnit ?: ""
        mDeviceEnv = device
        if (view != null) loadData()
    }

    /**
     * Rebuilds the temperature list for the unit chosen in its header row.
     */
    fun initDataConfigTemp(unit: String) {
        mStd = unit
        // Only the temperature list is rebuilt, but mStd keeps the unit so a later loadData uses
        // it too.
        mEnvConfigViewModel.getListDataTemp(unit, getPosTempSelect())
    }

    private fun loadData() {
        mEnvConfigViewModel.getListData(getType(), mStd, mDeviceEnv?.configurationGatewayHashMap ?: hashMapOf())
    }
}

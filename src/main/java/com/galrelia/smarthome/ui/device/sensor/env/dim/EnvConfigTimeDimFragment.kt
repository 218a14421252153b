/*
 * Shows a three-column grid of time-based dim settings for one environment device and keeps one of
 * them marked as active. The device arrives serialized in the fragment arguments, and the view
 * model loads the list and the device's current time sync. When the list arrives it fills the
 * adapter and passes the device's gateway configuration to handleTimeSync; a later sync result
 * then sets which item is active. A switch shows or hides the guide text and the list together,
 * and getTimeSelected reads back the active item.
 */
package com.galrelia.smarthome.ui.device.sensor.env.dim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSetting
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSync
import com.galrelia.smarthome.service.vm.device.sensor.EnvConfigViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnvConfigTimeDimFragment : BaseFragment() {

    /**
     * Lazy because the adapter needs a context, which exists only once the fragment is attached.
     */
    private val mTimeAdapter: TimeDimAdapter by lazy {
        TimeDimAdapter(requireContext())
    }

    private val mEnvConfigViewModel by lazy {
        ViewModelProvider(this)[EnvConfigViewModel::class.java]
    }

    /**
     * Set from the arguments in onViewCreated before the list is requested, so the list observer
     * can read its gateway configuration.
     */
    internal var mEnvDevice: DeviceEntity? = null

    companion object {

        private const val ENV_DATA = "env_data"
        /**
         * The device may be null; it is stored under ENV_DATA and read back with a nullable cast
         * in onViewCreated.
         */
        fun newInstance(deviceEntity: DeviceEntity?): EnvConfigTimeDimFragment {
            val fragment = EnvConfigTimeDimFragment()
            val bundle = Bundle()
            bundle.putSerializable(ENV_DATA, deviceEntity)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_env_config_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gridlayoutmanager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_time)?.layoutManager = gridlayoutmanager
        requireView().findViewById<RecyclerView>(R.id.list_time)?.adapter = mTimeAdapter
        // The switch is wired first, then initVm calls initRepo and registers the observers, and
        // only after that is initListData called.
        initScreenSchedule()
        initVm()

        val bundle = arguments
        bundle?.let {
            mEnvDevice = bundle.getSerializable(ENV_DATA) as DeviceEntity?

            mEnvConfigViewModel.apply {
                initListData()
            }


        }
    }

    private fun initVm() {
        mEnvConfigViewModel.apply {
            initRepo(activity)
            listTime.observe(viewLifecycleOwner, object : Observer<ResultOf<List<TimeDimSetting>>> {
                override fun onChanged(result: ResultOf<List<TimeDimSetting>>) {
                    if (result is ResultOf.Success<List<TimeDimSetting>>) {
                        // Items are added before handleTimeSync runs, so a later sync result has
                        // items in the adapter to mark.
                        mTimeAdapter.addItems(result.value.toMutableList())
                        handleTimeSync(mEnvDevice?.configurationGatewayHashMap)
                    }
                }

            })
            timeSync.observe(viewLifecycleOwner, object : Observer<ResultOf<TimeDimSync>> {
                override fun onChanged(result: ResultOf<TimeDimSync>) {

                    if (result is ResultOf.Success<TimeDimSync>) {
                        updateTime(result.value)
                    }
                }
            })
        }

    }

    private fun initScreenSchedule() {
        requireView().findViewById<SwitchCompat>(R.id.on_off)?.setOnCheckedChangeListener { _, isOn ->
            visibleListTime(isOn)
        }
    }

    private fun visibleListTime(isVisible: Boolean) {
        // GONE removes the guide text and the list from the layout instead of leaving blank space.
        val visible = if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.txt_dim_guide)?.visibility = visible
        requireView().findViewById<RecyclerView>(R.id.list_time)?.visibility = visible
    }

    // Marks the synced time as the active one on the main thread, then refreshes the list on it.
    private fun updateTime(data: TimeDimSync) = lifecycleScope.launch {

        data.apply {
            val isEnable = data.isActive
            val id = data.idActive
            withContext(Dispatchers.Main) {

                mTimeAdapter.getData()?.let {
                    // Flags change only when the sync is active. For example, with items 1, 2 and
                    // 3 and idActive 2, only item 2 ends up active; an inactive sync leaves every
                    // flag as it was.
                    if (isEnable) {
                        for (item in it) {
                            item.isActive = (item.id == id)
                        }
                    }

                }
            }
            withContext(Dispatchers.Main) {
                mTimeAdapter?.notifyDataSetChanged()
            }
        }


    }

    fun getTimeSelected(): TimeDimSetting? {
        // Returns the first active item, or null when none is active or the adapter has no data.
        return mTimeAdapter.getData()?.find { it.isActive }
    }

}

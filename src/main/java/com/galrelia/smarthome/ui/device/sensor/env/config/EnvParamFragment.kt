/*
 * Shows an environment sensor's parameter settings as a grid of type tiles above a pager of four
 * parameter pages. It reads the device from its arguments, asks the activity-scoped
 * DeviceViewModel for the full device detail, and builds the tiles and pager on the first usable
 * result. A tile tap highlights it and moves the pager. Each page change gives that page the
 * device and, for temperature, the configured unit. Setup runs once per view through isLoaded.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppUtils

class EnvParamFragment : DeviceBaseFragment() {
    override fun getDarkMode(): Boolean = isNightMode()

    /**
     * Stops later deviceFull emissions from rebuilding the adapters; onViewCreated resets it so a
     * recreated view is built again.
     */
    private var isLoaded: Boolean = false

    private var mTypeAdapter: EnvTypeParamAdapter? = null

    private var mPagerAdapter: ScreenSlidePagerAdapter? = null

    private var mDeviceEnv: DeviceEntity? = null

    override fun getDevice(): DeviceEntity? = mDeviceEnv

    /**
     * Scoped to the activity, so its LiveData is shared with other fragments of that activity;
     * null if no activity is attached when first read.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        activity?.let {
            ViewModelProvider(it)[DeviceViewModel::class.java]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_evn_param, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isLoaded = false
        setMarginStatusBar(view, R.id.height_status_bar)
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        // The device comes from the "device_data" extra set by newInstance; a missing token is
        // requested as "".
        arguments?.run {
            mDeviceEnv = getSerializable("device_data") as DeviceEntity?
            setTitle(view, mDeviceEnv?.deviceName ?: "")
            mDeviceViewModel?.getDeviceDetailFull(mDeviceEnv?.deviceToken ?: "")
        }
        // Observers are registered after the request; LiveData still hands over the latest value
        // once the view owner is active.
        initVm()
    }

    private fun initVm() {
        mDeviceViewModel?.initRepo(activity)
        mDeviceViewModel?.isLoading?.observe(viewLifecycleOwner) {
            if (it) {
                showProcessDialog()
            } else {
                dismissProcessDialog()
            }
        }

        mDeviceViewModel?.deviceFull?.observe(viewLifecycleOwner) { result ->
            if (result is ResultOf.Success) {
                val device = result.value
                // Results without a token are ignored. The fresh entity keeps the connection state
                // of the one passed in, or counts as disconnected if there was none.
                if (!device.deviceToken.isNullOrEmpty()) {
                    device.isDisconnected = mDeviceEnv?.isDisconnected ?: true
                    mDeviceEnv = device
                    setupInformation()
                }
            }
            if (result is ResultOf.Failure) {
                showError(result.message ?: "")
            }
        }
    }

    /**
     * Order matters: the grid needs its adapter before items are added, and the pager comes last,
     * so its first page callback sees the loaded device.
     */
    private fun setupInformation() {
        if (!isLoaded) {
            isLoaded = true
            setupList()
            setupType()
            initPagerType()
        }
    }

    private fun setupList() {
        mTypeAdapter = context?.let { EnvTypeParamAdapter(it, ::handleTypeChoose) }
        view?.findViewById<RecyclerView>(R.id.list_param_type)?.layoutManager =
            GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.list_param_type)?.adapter = mTypeAdapter
    }

    private fun setupType() {
        // Icon order must match the pager's page order (dust, temperature, humidity, brightness),
        // because a tile's position is used directly as the page index.
        val listTypes = arrayListOf(
            R.drawable.ic_dust_env,
            R.drawable.ic_temp_env,
            R.drawable.ic_hud_env,
            R.drawable.ic_br_env
        )
        mTypeAdapter?.addItems(listTypes)
    }

    /**
     * Highlights the tapped tile, then scrolls the pager there; the page change then triggers
     * mCallBack to fill that page.
     */
    private fun handleTypeChoose(pos: Int) {
        mTypeAdapter?.posSelected = pos
        mTypeAdapter?.notifyDataSetChanged()
        try {
            view?.findViewById<ViewPager2>(R.id.view_pager)?.setCurrentItem(pos, true)
        } catch (ex: Exception) {

        }
    }

    private fun initPagerType() {
        // Swiping is off, so pages change only through the tiles and the highlight stays in step.
        view?.findViewById<ViewPager2>(R.id.view_pager)?.isUserInputEnabled = false
        // Each view gets a new adapter, as a pager restores its pages only into a fresh one.
        mPagerAdapter = ScreenSlidePagerAdapter(this)
        view?.findViewById<ViewPager2>(R.id.view_pager)?.adapter = mPagerAdapter
        // With four pages, a limit of 3 keeps every page alive whichever one is shown.
        view?.findViewById<ViewPager2>(R.id.view_pager)?.offscreenPageLimit = 3
        view?.findViewById<ViewPager2>(R.id.view_pager)?.registerOnPageChangeCallback(mCallBack)
    }

    private val mCallBack = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            try {
                // This reads the page the pager holds for this position, falling back to the
                // instance in listFragment when the pager has not added it yet.
                val fragment = (childFragmentManager.findFragmentByTag("f$position")
                    ?: mPagerAdapter?.listFragment?.getOrNull(position)) as? BaseParamConfigFragment
                // Only the temperature page (position 1) needs the configured unit
                val tempUnit = when(position) {
                    1 -> {
                        AppUtils.getValueFromKey(mDeviceEnv?.getConfigurationGatewayHashMap(), "temperature_unit")
                    }
                    else -> {
                        ""
                    }
                }
                // A page is filled only when the device has a gateway configuration map and the
                // page is a BaseParamConfigFragment.
                if (mDeviceEnv?.getConfigurationGatewayHashMap() != null && fragment != null) {
                    fragment.initDataConfig(
                        tempUnit,
                        mDeviceEnv
                    )
                }
            } catch (ex: IndexOutOfBoundsException) {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<ViewPager2>(R.id.view_pager)?.unregisterOnPageChangeCallback(mCallBack)
    }

    /**
     * Creates the four pages up front; createFragment hands back these same instances by position,
     * so page order here defines what each tile index opens.
     */
    private inner class ScreenSlidePagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {

        val listFragment = arrayListOf<Fragment>()

        init {
            listFragment += DustParamFragment()
            listFragment += TempParamFragment()
            listFragment += HumidityParamFragment()
            listFragment += BrightnessParamFragment()
        }

        override fun getItemCount(): Int = listFragment.size

        override fun createFragment(position: Int): Fragment = listFragment[position]
    }

    companion object {
        /**
         * Passes the device as a Serializable argument, which onViewCreated reads back under the
         * same key.
         */
        fun newInstance(
            deviceEntity: DeviceEntity
        ) = EnvParamFragment().apply {
            arguments = Bundle().apply {
                putSerializable("device_data", deviceEntity)
            }
        }
    }
}

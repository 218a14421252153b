/*
 * Shows a two-page, non-swipeable pager for one device: page 0 holds a schedule fragment and page
 * 1 a countdown fragment. The device comes from the arguments. The home's device list comes from a
 * cached LiveData and, when online, also from the assignments API. Whichever source first delivers
 * a non-empty list fills lstDevice and calls notifyViewPagerData. That method builds the child
 * fragments once, then refreshes the adapter and dismisses the progress dialog after a short
 * delay. Tab clicks only switch pages once hasNotifyPager has been set by that refresh.
 */
package com.galrelia.smarthome.ui.device.plan

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.ui.dashboard.NonSwipeableViewPager
import com.galrelia.smarthome.ui.device.plan.adapter.pager.PlanViewPagerAdapter
import com.galrelia.smarthome.ui.device.plan.countdown.CountdownFragment
import com.galrelia.smarthome.ui.device.plan.countdown.CountdownWithListDeviceFragment
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleFragment
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleWithListDeviceFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanFragment : BasePlanFragment(), View.OnClickListener {
    internal var vPagerAdapter: PlanViewPagerAdapter? = null
    /**
     * The same list object is handed to the pager adapter in initViewPager. It stays empty until
     * initChildFragment fills it with exactly two fragments, schedule first and countdown second,
     * matching pages 0 and 1.
     */
    private val lstFragment: MutableList<Fragment> = ArrayList()
    private var schedulerFragment: ScheduleFragment? = null
    private var countdownFragment: CountdownFragment? = null
    private var scheduleWithListDeviceFragment: ScheduleWithListDeviceFragment? = null
    private var countdownWithListDeviceFragment: CountdownWithListDeviceFragment? = null

    private lateinit var mHomeToken: String
    /**
     * Becomes true only inside the delayed main-thread block of notifyViewPagerData. Until then,
     * initTab ignores tab changes.
     */
    internal var hasNotifyPager = false

    /**
     * Passed to the list-based child fragments through setTypeUi. FRAGMENT_TYPE_SWITCH is the
     * parameter default, used for the six switch types checked in initChildFragment.
     * FRAGMENT_TYPE_MULTI_SWITCH is used for any other device with two or more schedulable
     * switches.
     */
    enum class TYPE_UI {
        FRAGMENT_TYPE_SWITCH,
        FRAGMENT_TYPE_MULTI_SWITCH
    }

    companion object {
        fun newInstance(
            device: DeviceEntity,
        ): PlanFragment {
            // The device travels under the "device_data" key, and onCreate reads it back with the
            // same key.
            val fragment = PlanFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity?
        mHomeToken = AppTokenManager.getInstance().getHomeToken(requireContext())

    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBackButton()
        initViewPager()
        initTab()
        // When offline, only the cached list is observed and no progress dialog is shown. When
        // online and lstDevice is still empty, the cache observer runs inside a non-cancellable
        // dialog with a 10000 ms timeout, and the API request is started as well.
        if (isConnectedInternet()) {
            if (lstDevice.isEmpty()) {
                showProcessDialogWithCallBack(
                    allowCancel = false,
                    withTimeout = true,
                    timeout = 10000L,
                    contentFunction = {
                        vModel?.getListDeviceInHome(requireContext())?.observe(
                            viewLifecycleOwner
                        ) { response ->
                            if (response.isNotEmpty() && lstDevice.isEmpty()) {
                                lstDevice.addAll(response)
                                notifyViewPagerData()
                            }
                        }
                    }
                )
                // Runs in parallel with the cache observer above, and its success callback applies
                // the same empty-list guard.
                getListDevice(mHomeToken)
            }
        } else {
            vModel?.getListDeviceInHome(requireContext())?.observe(
                viewLifecycleOwner
            ) { response ->
                if (response.isNotEmpty() && lstDevice.isEmpty()) {
                    lstDevice.addAll(response)
                    notifyViewPagerData()
                }
            }

        }
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_back -> {
                this.backFragment(1)
            }
        }
    }

    private fun initViewPager() {
        // offscreenPageLimit 2 keeps both pages alive at once. currentItem 0 starts on the
        // schedule page, matching the tab order handled in initTab.
        vPagerAdapter = PlanViewPagerAdapter(childFragmentManager, lstFragment)
        requireView().findViewById<NonSwipeableViewPager>(R.id.plan_viewpager).adapter =
            vPagerAdapter
        requireView().findViewById<NonSwipeableViewPager>(R.id.plan_viewpager).offscreenPageLimit = 2
        requireView().findViewById<NonSwipeableViewPager>(R.id.plan_viewpager).currentItem = 0
    }

    private fun initTab() {
        requireView().findViewById<RadioGroup>(R.id.tab_parent)
            .setOnCheckedChangeListener { _, checkId: Int ->
                if (lstDevice.isNotEmpty() && hasNotifyPager) {
                    if (checkId == requireView().findViewById<RadioButton>(R.id.tab_schedule).id) {
                        requireView().findViewById<NonSwipeableViewPager>(R.id.plan_viewpager).currentItem =
                            0
                    } else {
                        requireView().findViewById<NonSwipeableViewPager>(R.id.plan_viewpager).currentItem =
                            1
                    }
                }
            }
    }

    private fun initBackButton() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
    }

    private fun initChildFragment() {
        // Returning when the list is already filled makes this idempotent, so repeated calls from
        // notifyViewPagerData never append a second pair of pages.
        if (lstFragment.isNotEmpty()) {
            return
        }

        val lstSwitch = DeviceEntitySearchUtil.getInstance().getListSwitchScheduleOfDevice(mDevice!!)
        // A device with no schedulable switches gets no pages. The user sees the error message,
        // and its action pops this fragment.
        if (lstSwitch.isEmpty()) {
            showSuccessAction(
                msg = requireContext().resources.getString(R.string.device_error_on_schedule),
                action = {
                    backFragment(1)
                }
            )
            return
        } else {
            // Example: a device of one of these six types with three switches takes this branch
            // and gets list fragments with the default FRAGMENT_TYPE_SWITCH. The same type with
            // one switch falls to the else branch, where lstUiSwitch also has one entry, so it
            // gets the single ScheduleFragment and CountdownFragment.
            if ((mDevice?.deviceTypeToken == ThingType.VinsmartSwitch1.type ||
                mDevice?.deviceTypeToken == ThingType.VinsmartSwitch2.type ||
                mDevice?.deviceTypeToken == ThingType.VinsmartSwitch3.type ||
                mDevice?.deviceTypeToken == ThingType.VinsmartSwitch4.type ||
                mDevice?.deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type ||
                        mDevice?.deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type)
                && lstSwitch.size >= 2) {
                initScheduleWithListFragment(
                    device = mDevice!!,
                    lstSwitch = lstSwitch
                )
                initCountdownWithListFragment(
                    device = mDevice!!,
                    lstSwitch = lstSwitch
                )
                lstFragment.addAll(mutableListOf(scheduleWithListDeviceFragment!!, countdownWithListDeviceFragment!!))
            } else {
                val lstUiSwitch = DeviceEntitySearchUtil.getInstance().getListSwitchScheduleOfDevice(mDevice!!)
                if (lstUiSwitch.size >= 2) {
                    initScheduleWithListFragment(
                        device = mDevice!!,
                        lstSwitch = lstUiSwitch,
                        type = TYPE_UI.FRAGMENT_TYPE_MULTI_SWITCH
                    )
                    initCountdownWithListFragment(
                        device = mDevice!!,
                        lstSwitch = lstUiSwitch,
                        type = TYPE_UI.FRAGMENT_TYPE_MULTI_SWITCH
                    )
                    lstFragment.addAll(mutableListOf(scheduleWithListDeviceFragment!!, countdownWithListDeviceFragment!!))
                } else {
                    initScheduleFragment(mDevice!!)
                    initCountdownFragment(mDevice!!)
                    lstFragment.addAll(mutableListOf(schedulerFragment!!, countdownFragment!!))
                }
            }
        }
        // The adapter is refreshed right away here, and again after the delay in
        // notifyViewPagerData.
        vPagerAdapter?.notifyDataSetChanged()
    }

    /**
     * The single-switch fragments receive a reference to lstDevice. The list-based fragments built
     * below do not.
     */
    private fun initScheduleFragment(device: DeviceEntity) {
        schedulerFragment = ScheduleFragment()
        schedulerFragment!!.setDeviceData(device)
        schedulerFragment!!.setListDeviceData(lstDevice)
        schedulerFragment!!.setFragmentManager(requireFragmentManager())
    }

    /**
     * lstSwitch lưu danh sách switch trong mỗi ui
     * */
    private fun initScheduleWithListFragment(device: DeviceEntity,
                                             type: TYPE_UI = TYPE_UI.FRAGMENT_TYPE_SWITCH,
                                             lstSwitch: List<String> = emptyList()) {
        // Example for the reversal below: a Switch2 device with switches ["a", "b"] gets ["b",
        // "a"]. A list of any other size, or any other type, is passed in its given order.
        scheduleWithListDeviceFragment = ScheduleWithListDeviceFragment()
        scheduleWithListDeviceFragment!!.setDeviceData(device)
        scheduleWithListDeviceFragment!!.setFragmentManager(requireFragmentManager())
        scheduleWithListDeviceFragment!!.setTypeUi(type)
        // Switch2 with two switches: the switch list is shown in reversed order
        if (lstSwitch.size == 2 && ThingType.VinsmartSwitch2.type == mDevice?.deviceTypeToken) {
            scheduleWithListDeviceFragment!!.setListSwitch(lstSwitch.reversed())
        } else {
            scheduleWithListDeviceFragment!!.setListSwitch(lstSwitch)
        }

    }

    private fun initCountdownFragment(device: DeviceEntity) {
        countdownFragment = CountdownFragment()
        countdownFragment!!.setDeviceData(device)
        countdownFragment!!.setListDeviceData(lstDevice)
        countdownFragment!!.setFragmentManager(requireFragmentManager())
    }

    /**
     * Mirrors initScheduleWithListFragment, including the two-switch reversal, so both pages list
     * the switches in the same order.
     */
    private fun initCountdownWithListFragment(device: DeviceEntity,
                                               type: TYPE_UI = TYPE_UI.FRAGMENT_TYPE_SWITCH,
                                               lstSwitch: List<String> = emptyList()) {
        countdownWithListDeviceFragment = CountdownWithListDeviceFragment()
        countdownWithListDeviceFragment!!.setDeviceData(device)
        countdownWithListDeviceFragment!!.setFragmentManager(requireFragmentManager())
        countdownWithListDeviceFragment!!.setTypeUi(type)
        // Switch2 with two switches: the switch list is shown in reversed order
        if (lstSwitch.size == 2 && ThingType.VinsmartSwitch2.type == mDevice?.deviceTypeToken) {
            countdownWithListDeviceFragment!!.setListSwitch(lstSwitch.reversed())
        } else {
            countdownWithListDeviceFragment!!.setListSwitch(lstSwitch)
        }
    }


    internal fun notifyViewPagerData() {
        // Returns once pages exist, so the body below, including the delayed refresh, only runs
        // while lstFragment is still empty on entry.
        if (lstFragment.isNotEmpty()) {
            return
        }
        initChildFragment()
        if (lstFragment.isEmpty()) {
            return
        }
        // Returns if less than 300 ms have passed since LAST_CLICK_BLOCK was last set. The
        // timestamp is stamped only after the pages have been built.
        if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
            return
        }
        LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()

        launch {
            // The wait runs on the IO dispatcher so the main thread is not blocked. The isAdded
            // check skips the UI work if the fragment has been detached in the meantime. The
            // adapter refresh and dialog dismissal are then switched back to Main because they
            // touch views.
            withContext(Dispatchers.IO) {
                // sleep lệnh đóng dialog
                Thread.sleep(340)
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        vPagerAdapter?.notifyDataSetChanged()
                        hasNotifyPager = true
                        dismissProcessDialog()
                    }
                }
            }
        }
    }

    private fun getListDevice(homeToken: String) {
        // Skips the request when the fragment is not attached, since context and activity are
        // needed to build and dispatch the call.
        if (!isAdded) {
            return
        }
        val service = ApiUtils.getDeviceService()
        // Requests assignments for the home using the stored access token, passing 0 and 500 as
        // the last two arguments.
        val call = service.getListAssignments(
            AppTokenManager.getInstance().getAccessToken(context),
            homeToken,
            0,
            500
        )

        ApiCallListener.callApi(
            activity,
            call,
            "API_NAME_GET_LIST_DEVICE",
            object :
                ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String, response: DeviceEntityResponse?) {
                    // The response can arrive after the fragment has been detached, so lstDevice
                    // and the pager are left untouched in that case.
                    if (!isAdded) {
                        return
                    }
                    // Only a successful response with a non-empty assignment list is used.
                    // Anything else leaves lstDevice as it is, so the cache observer can still
                    // fill it.
                    if (response?.isSuccess == true &&
                        response.data != null && !response.data?.assignmentList.isNullOrEmpty()
                    ) {
                        if (lstDevice.isEmpty()) {
                            lstDevice.addAll(response.data!!.assignmentList)
                            notifyViewPagerData()
                        }
                    }
                }

                // Failures and errors change nothing here. The screen then depends on the cached
                // list or on the dialog's timeout.
                override fun failure(strApiName: String, message: String) {

                }

                override fun error(strApiName: String, error: String) {
                }
            }
        )
    }
}

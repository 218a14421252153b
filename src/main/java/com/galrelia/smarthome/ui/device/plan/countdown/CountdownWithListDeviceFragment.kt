/*
 * Shows a horizontal device list above a non-swipeable pager of countdown pages; tapping a list
 * item highlights it and moves the pager to the same position. On creation it subscribes to the
 * current device's token topic. Once the activity exists, it observes the home's device list,
 * fills lstDevice on the first emission, builds the pager, resets both widgets to position 0 and
 * shows the title. The recycler and pager adapters are both given lstDevice. Incoming display
 * values are forwarded to every page fragment.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.dashboard.NonSwipeableViewPager
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.ui.device.plan.PlanFragment
import com.galrelia.smarthome.ui.device.plan.adapter.pager.CountdownWithListDevicePagerAdapter
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.DeviceRecyclerAdapter
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemClickListener
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil

class CountdownWithListDeviceFragment : BasePlanFragment() {

    private var recyclerAdapter: DeviceRecyclerAdapter? = null
    private var vPagerAdapter: CountdownWithListDevicePagerAdapter? = null

    private var typeUi = PlanFragment.TYPE_UI.FRAGMENT_TYPE_SWITCH

    private val lstSwitch: MutableList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device token is used as the topic; with no device the call still runs with an empty
        // topic.
        val topic = mDevice?.deviceToken ?: ""
        initAndSubscribeTopic(topic)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_countdown_with_list_device, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecycler()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observation is tied to the view lifecycle, so it stops when the view is destroyed; a
        // null vModel means no list is ever received.
        vModel?.getListDeviceInHome(
            requireContext()
        )?.observe(viewLifecycleOwner, Observer {
            getRealDevice(it)
        })
    }

    override fun onDeviceOtherDisplayValue(deviceData: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(deviceData)
        // Each page fragment gets the same message, so pages kept alive off screen stay current
        // too.
        vPagerAdapter?.let {adapter ->
            adapter.getList().forEach { fragment ->
                fragment.onDeviceOtherDisplayValue(deviceData)
            }
        }
    }

    /**
     * typeUi is handed to the recycler adapter in onViewCreated and read again in getRealDevice,
     * so it should be set before the view is created.
     */
    fun setTypeUi(type: PlanFragment.TYPE_UI) {
        typeUi = type
    }

    /**
     * Copies the tokens, so later changes to the caller's list do not reach this fragment.
     */
    fun setListSwitch(lst: List<String>) {
        lstSwitch.clear()
        lstSwitch.addAll(lst)
    }

    private fun getRealDevice(lst: List<DeviceEntity>) {

        // Device list is only built once, on the first emission
        if (lstDevice.isEmpty()) {

            lstDevice.clear()

            // In switch mode, the search util turns the switch tokens into devices of the home
            // list. Otherwise, three tokens give three copies of mDevice and so three pages.
            if (typeUi == PlanFragment.TYPE_UI.FRAGMENT_TYPE_SWITCH) {
                lstDevice.addAll(   DeviceEntitySearchUtil.getInstance().getListDeviceFromSwitch(lstSwitch, mDevice!!, lst))
            } else {
                // One entry of the current device per switch
                lstSwitch.forEach { token ->
                    lstDevice.add(mDevice!!)
                }

            }

            // The pager must be built before notifyViewPagerData, which dereferences vPagerAdapter
            // with !!.
            initViewPager()
            notifyViewPagerData()
            notifyRecyclerData()
            displayTitle()
        }

    }

    private fun initRecycler() {

        // The adapter is built over lstDevice while it is still empty; getRealDevice fills it
        // later and notifies.
        recyclerAdapter =
            DeviceRecyclerAdapter(requireContext(), lstDevice, typeUi, object : ItemClickListener {
                override fun onItemClick(pos: Int) {
                    recyclerAdapter!!.setSelectPosition(pos)

                    // Scrolls one item back so the selection stays in view: a tap on 3 scrolls to
                    // 2, and a tap on 0 scrolls to 1.
                    requireView().findViewById<RecyclerView>(R.id.recycler_device)
                        .smoothScrollToPosition(if (pos != 0) pos - 1 else pos + 1)

                    requireView().findViewById<NonSwipeableViewPager>(R.id.countdown_viewpager).apply {
                        currentItem = pos
                    }
                }

                override fun onLongItemClick(pos: Int) {}

                override fun onViewItemClick(pos: Int, view: View) {}
            })
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_device).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_device).adapter = recyclerAdapter

        recyclerAdapter!!.addListDeviceTypes(IrDeviceTypeService.infraredDeviceTypeList)
        recyclerAdapter!!.addIconDeviceTypes(IconDeviceTypeService.iconDeviceTypeList)

        recyclerAdapter!!.setListSwitch(lstSwitch)

    }

    private fun initViewPager() {
        vPagerAdapter =
            CountdownWithListDevicePagerAdapter(
                childFragmentManager,
               manager!!,
                lstDevice,
                mDevice!!
            )

        requireView().findViewById<NonSwipeableViewPager>(R.id.countdown_viewpager).adapter =
            vPagerAdapter
        // Keeps up to three pages on each side of the current one alive.
        requireView().findViewById<NonSwipeableViewPager>(R.id.countdown_viewpager).offscreenPageLimit =
            3
    }

    private fun notifyViewPagerData() {
        vPagerAdapter!!.notifyDataSetChanged()
        requireView().findViewById<NonSwipeableViewPager>(R.id.countdown_viewpager)
            .setCurrentItem(0)
    }

    private fun notifyRecyclerData() {
        recyclerAdapter!!.setSelectPosition(0)
        recyclerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Returns null while the pager adapter has not been built yet.
     */
    private fun getCountdownFragmentByPosition(pos: Int): CountdownFragment? {

        vPagerAdapter?.let { adapter ->
            return  adapter.getListFragment(pos)
        }

        return null
    }


    private fun displayTitle() {

        var name = mDevice?.deviceName ?: ""

        // Long names are cut to 15 characters
        if (name.length > 20) {
            // A 22-character name becomes its first 15 characters plus "...", so 18 characters;
            // names of 16 to 20 characters stay whole.
            name = name.substring(0, 15) + "..."
        }

        lstDevice.size

        requireView().findViewById<TextView>(R.id.txt_count_device_item)?.text = name

    }

}

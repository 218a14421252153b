/*
 * Builds one schedule-list page per device in lstDevice for a ViewPager, creating each
 * ScheduleListOnlyFragment on first request and caching it in lstFragment. Each page is handed its
 * index, the total device count, the shared parent device, its own device, the outer
 * FragmentManager and the three callbacks passed in, so page events reach the host through those
 * listeners. getFragmentByPosition and getList let the host reach built pages afterwards.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleListOnlyFragment

class ScheduleWithListDevicePagerAdapter(child: FragmentManager,
                                         private var parent: FragmentManager,
                                         private val lstDevice: List<DeviceEntity>,
                                         private val mDeviceParent: DeviceEntity,
                                         private val listener: ScheduleListOnlyFragment.OnChildFragmentRefresh,
                                         private val updateListener: ScheduleListOnlyFragment.OnChildFragmentUpdateData,
                                         private val viewCLick : ScheduleListOnlyFragment.OnChildFragmentViewClick
)
    : FragmentPagerAdapter(child, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Grows only through getItem, so it lists just the pages this adapter instance created; its
     * index always equals the page position.
     */
    private var lstFragment: MutableList<ScheduleListOnlyFragment> = ArrayList()
    override fun getItem(position: Int): Fragment {
        // Pages are built lazily and appended in position order, building any lower positions
        // first so index matches position; built pages are reused as is, so later device or
        // listener changes do not reach them.
        while (lstFragment.size <= position) {
            val index = lstFragment.size
            val mFragmentSwithDevice = ScheduleListOnlyFragment()
            mFragmentSwithDevice.setPositionChannel(index)
            // Gets the device count, not the index: with two devices both pages receive 2.
            mFragmentSwithDevice.setTypeIconDevice(lstDevice.size)
            mFragmentSwithDevice.setDeviceParent(mDeviceParent)
            mFragmentSwithDevice.setDeviceData(lstDevice[index])
            mFragmentSwithDevice.setFragmentManager(parent)
            // The same three listener objects are shared by every page, so a handler cannot tell
            // pages apart unless the fragment passes its own position.
            mFragmentSwithDevice.setOnChildFragmentRefreshListener(listener)
            mFragmentSwithDevice.setOnChildFragmentUpdateItemListener(updateListener)
            mFragmentSwithDevice.setOnChildFragmentClickView(viewCLick)
            lstFragment.add(mFragmentSwithDevice)
        }
        return lstFragment[position]
    }

    override fun getCount(): Int {
        return lstDevice.size
    }

    /**
     * Null when the page at this position has not been built yet, for example a tab that has never
     * been shown.
     */
    fun getFragmentByPosition(position: Int): ScheduleListOnlyFragment? {
        return if (lstFragment.size > position) lstFragment[position] else null
    }

    /**
     * Hands out the live list rather than a copy, so it reflects pages built later.
     */
    fun getList(): List<ScheduleListOnlyFragment> {
        return lstFragment
    }
}

/*
 * Builds one countdown page per device in lstDevice for a ViewPager, creating each
 * CountdownFragment on first request and keeping it in lstFragment for reuse. Every page gets the
 * shared parent device, its own device and index, the outer FragmentManager and the total device
 * count. getListFragment and getList let the host reach the built pages.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.plan.countdown.CountdownFragment

class CountdownWithListDevicePagerAdapter(child: FragmentManager,
                                          private var parent: FragmentManager,
                                          private val lstDevice: List<DeviceEntity>,
                                          private val mDeviceParent: DeviceEntity)
    : FragmentPagerAdapter(child, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Holds only pages built by this adapter instance through getItem; pages the FragmentManager
     * restores itself are not requested here and so are not listed.
     */
    private var lstFragment : MutableList<CountdownFragment> = ArrayList()
    override fun getItem(position: Int): Fragment {
        // Pages are built lazily and appended; any skipped lower positions are built first so each
        // fragment lands at its own index.
        while (lstFragment.size <= position) {
            val index = lstFragment.size
            val mFragmentSwithDevice  = CountdownFragment()
            mFragmentSwithDevice.setPosition(index)
            mFragmentSwithDevice.setDeviceParent(mDeviceParent)
            mFragmentSwithDevice.setDeviceData(lstDevice[index])
            mFragmentSwithDevice.setFragmentManager(parent)
            mFragmentSwithDevice.needInitMQTT(false)
            // Receives the total device count, not this page's index; for three devices every page
            // gets 3.
            mFragmentSwithDevice.setIconDevice(lstDevice.size)
            lstFragment.add(mFragmentSwithDevice)
        }
        return lstFragment[position]
    }

    override fun getCount(): Int {
        return lstDevice.size
    }

    /**
     * Returns null for positions not built yet, so callers must handle a page that has not been
     * shown.
     */
    fun getListFragment(position: Int): CountdownFragment? {
        return if (lstFragment.size > position) lstFragment[position] else null
    }

    /**
     * Returns the live internal list, so later getItem calls grow what the caller holds.
     */
    fun getList() : List<CountdownFragment> {
        return lstFragment
    }
}

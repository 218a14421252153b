/*
 * Pages a ViewPager through a fixed fragment list given up front; each position is that list's
 * index, and only the visible page is resumed.
 */
package com.galrelia.smarthome.ui.device.plan.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PlanViewPagerAdapter(
    manager: FragmentManager,
    val lstFragment: List<Fragment>
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return lstFragment[position]
    }

    override fun getCount(): Int {
        return lstFragment.size
    }

}

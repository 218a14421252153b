/*
 * Builds the pages of a ViewPager from a fixed list of IntroduceFragment instances and tells each
 * page its own index.
 */
package com.galrelia.smarthome.ui.splash

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galrelia.smarthome.ui.introduce.IntroduceFragment

class IntroAdapter(manager: FragmentManager, val lstFragment: List<IntroduceFragment>) :
    FragmentPagerAdapter(manager) {
    /**
     * Writes the position into a fresh arguments Bundle under "INTRO_POSITION" before returning
     * that fragment.
     */
    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("INTRO_POSITION", position)
        lstFragment[position].arguments = bundle
        return lstFragment[position]
    }

    override fun getCount(): Int {
        return lstFragment.size
    }
}

/*
 * Feeds the two-page intro pager from a caller-given fragment list, creating a new first or second
 * intro fragment for any position the list lacks, and passes language refreshes to the listed
 * intro fragments.
 */
package com.galrelia.smarthome.ui.openid

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class IntroPagerAdapter(
    fm: FragmentManager, lstFragment: List<Fragment>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    companion object {
        /**
         * Number of available pages in this adapter
         */
        const val TAB_COUNT = 2
    }

    private val lstFragment: List<Fragment> = lstFragment

    /**
     * Example: an empty list gives two new pages; with one entry, position 0 uses it and position
     * 1 gets a new second page.
     */
    override fun getItem(position: Int): Fragment {
        if (position == 0 && this.lstFragment.isEmpty()) {
            return FirstIntroFragment.newInstance()
        }
        if (position == 1 && this.lstFragment.size <= 1) {
            return SecondIntroFragment.newInstance()
        }
        return this.lstFragment[position]
    }

    override fun getCount(): Int {
        return TAB_COUNT
    }

    fun notifyLanguageChange() {
        this.lstFragment.forEach {
            if (it is FirstIntroFragment) {
                it.refreshString()
            } else if (it is SecondIntroFragment) {
                it.refreshString()
            }
        }
    }
}

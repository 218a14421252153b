/*
 * Runs fragment transactions on a FragmentManager. addFragment and replaceFragment build an add or
 * replace and share commit, which applies the open transition, the back-stack entry and the commit
 * mode in that order. The add, replace and remove calls return at once on a null manager or
 * fragment. removeAllFragment pops the whole back stack before removing the fragments that are
 * left.
 */
package com.galrelia.smarthome.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * Shows screens as fragments in a container. [addBackStack] lets Back return to the screen
 * underneath; [tag] names both the fragment and its back-stack entry.
 */
object FragmentUtils {

    @JvmOverloads
    fun addFragment(
        fm: FragmentManager?,
        fragment: Fragment?,
        containerId: Int,
        addBackStack: Boolean = false,
        animate: Boolean = false,
        tag: String? = null,
        allowStateLoss: Boolean = false
    ) {
        if (fm == null || fragment == null) return
        val transaction = fm.beginTransaction().add(containerId, fragment, tag)
        commit(transaction, addBackStack, animate, tag, allowStateLoss)
    }

    @JvmOverloads
    fun replaceFragment(
        fm: FragmentManager?,
        fragment: Fragment?,
        containerId: Int,
        addBackStack: Boolean = false,
        animate: Boolean = false,
        tag: String? = null
    ) {
        if (fm == null || fragment == null) return
        val transaction = fm.beginTransaction().replace(containerId, fragment, tag)
        // Replace always uses plain commit, so it has to be called before the host saves its
        // state.
        commit(transaction, addBackStack, animate, tag, false)
    }

    private fun commit(
        transaction: FragmentTransaction,
        addBackStack: Boolean,
        animate: Boolean,
        tag: String?,
        allowStateLoss: Boolean
    ) {
        if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        if (addBackStack) transaction.addToBackStack(tag)
        // Plain commit throws once the host has saved its state. Allowing state loss avoids that,
        // but the change may be lost on restore. Either way the transaction runs later, not at
        // once.
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }

    fun removeFragment(fm: FragmentManager?, fragment: Fragment?) {
        if (fm == null || fragment == null) return
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Clears the back stack and removes every fragment of [fm].
     */
    fun removeAllFragment(fm: FragmentManager?) {
        if (fm == null) return
        if (fm.backStackEntryCount > 0) {
            // A null name with INCLUSIVE pops every entry, and doing it immediately means
            // fm.fragments below already reflects the popped stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val transaction = fm.beginTransaction()
        fm.fragments.forEach { transaction.remove(it) }
        transaction.commitAllowingStateLoss()
    }

    /**
     * The last added fragment of [fm] that is not hidden, or null.
     */
    fun getTopShow(fm: FragmentManager?): Fragment? = fm?.fragments?.lastOrNull { it.isAdded && !it.isHidden }
}

/*
 * Subscribes one listener to a blackboard key, marked with setWorkingOnUI, that unpacks the
 * published value as a pair of ints and passes both to the view, if one is still set.
 */
package com.galrelia.smarthome.ui.automation.addautocondition

import com.galrelia.smarthome.utils.blackboard.BLBaseSubscriber
import com.galrelia.smarthome.utils.blackboard.SubscriberInfo
import com.galrelia.smarthome.utils.blackboard.SubscriberListener

class AddAutoConditionFragmentSubscriber<V : AddAutoConditionFragmentView>(view: V) :
    BLBaseSubscriber<V>(view) {

    override fun createSubscriberList(subList: ArrayList<SubscriberInfo>) {
        subList.add(
            SubscriberInfo("ADD_AUTO_CONDITION_FRAGMENT_BL_KEY_ENABLE_ADD_BUTTON",
                object : SubscriberListener{
                override fun onNotify(o: Any?) {
                    onRecyclerPopupWindowScrollStateChanged(o)
                }

            })
                .setWorkingOnUI()
        )
    }

    private fun onRecyclerPopupWindowScrollStateChanged(o: Any?) {
        // A null or non-Pair payload makes this cast throw.
        val pair = o as Pair<Int, Int>
        mView?.onRecyclerPopupWindowScrollStateChanged(pair.first,  pair.second)
    }
}

/*
 * Subscribes a schedule-detail view to one blackboard key and forwards each value posted under it
 * to the view's dataChange as a Boolean.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import com.galrelia.smarthome.utils.blackboard.BLBaseSubscriber
import com.galrelia.smarthome.utils.blackboard.SubscriberInfo
import com.galrelia.smarthome.utils.blackboard.SubscriberListener

class ScheduleDetailFragmentSubscriber<V : ScheduleDetailFragmentView>(
    view: V
) : BLBaseSubscriber<V>(view) {

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(
            SubscriberInfo(
                "SCHEDULE_DETAIL_FRAGMENT_BL_KEY_DATA_CHANGE", SubscriberListener {
                    dataChange( it)
                })
                .setWorkingOnUI()
        )
    }

    private fun dataChange(any: Any?) {
        // The payload must be a non-null Boolean; any other value, including null, makes this cast
        // throw.
        val data = any as Boolean
        (mView as ScheduleDetailFragmentView?)?.dataChange(data)
    }
}

/*
 * Lets the schedule detail screen receive the Boolean values that its subscriber forwards.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import com.galrelia.smarthome.utils.blackboard.IView

interface ScheduleDetailFragmentView : IView {
    fun dataChange(enable : Boolean)
}

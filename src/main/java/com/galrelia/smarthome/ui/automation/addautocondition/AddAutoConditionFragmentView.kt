/*
 * Callback that receives a scroll state and a popup height from the subscriber.
 */
package com.galrelia.smarthome.ui.automation.addautocondition

import com.galrelia.smarthome.utils.blackboard.IView

interface AddAutoConditionFragmentView : IView{
    fun onRecyclerPopupWindowScrollStateChanged(newState: Int, recyclerPopupWindowHeight: Int)
}

/*
 * Defines the contract shared by the return-home screens. Implementers provide the view binding,
 * context, lifecycle owner, view model and fragment, along with the gotoScreen navigation that the
 * screens call with a ScreenType.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.galrelia.smarthome.databinding.FragmentReturnHomeBinding
import com.galrelia.smarthome.service.vm.deploy.ReturnHomeViewModel
import com.galrelia.smarthome.ui.deploy.DeployInterface

interface BaseReturnHomeScreen {
    var callback: DeployInterface
    val binding: FragmentReturnHomeBinding
    val mContext: Context
    val mLifecycleOwner: LifecycleOwner
    val viewmodel: ReturnHomeViewModel
    val fragment: ReturnHomeFragment

    /**
     * Taken from the implementing object's runtime class, so log lines show that class rather than
     * the interface name.
     */
    val TAG: String
        get() = javaClass.simpleName

    fun gotoScreen(screen: ScreenType)

    enum class ScreenType {
        NOTIFY_ERROR,
        ACCEPT_TRANSFER,
        RETURN_REASON,
        BACK_CANCEL,
        TRANSFER_SUCCESS,
        TRANSFER_FAILURE,
        BACK_TO_SETTING,
        HOME_MANAGEMENT,
    }
}

/*
 * Declares the shared state the operator screen interfaces read: context, lifecycle owner, view
 * binding, view model and fragment. It also declares an abstract gotoScreen, which the screens
 * call with a ScreenType to change screens.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.galrelia.smarthome.databinding.FragmentOperatorBinding
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel

/**
 * Common variables that might be used by all cases (screen & functionality)
 */
interface BaseOperatorScreen {

    /**
     * The name is taken from the runtime class on each access, so an implementing class logs under
     * its own name.
     */
    val TAG : String get() = this::class.java.simpleName

    val mContext : Context

    val mLifecycleOwner : LifecycleOwner

    val binding: FragmentOperatorBinding

    val viewmodel: OperatorTransferViewModel

    val fragment : OperatorFragment

    fun gotoScreen(screenType: ScreenType)

    enum class ScreenType{
        ENTER_RECEIVER_QR_MAIL,
        SCAN_QRCODE,
        CONFIRM_TRANSFER,
        PERFORM_TRANSFER,
        TRANSFER_SUCCESSFUL,
        TRANSFER_FAILURE,
        HOME_MANAGEMENT,
        ENTER_PHONE_NUMBER,
        BACK_CANCEL,
        BACK_TO_SETTING,
        ;
    }
}

/*
 * Contract for the screens where a user receives a transfer. They share one fragment, binding,
 * view model, context and lifecycle owner, and move between steps through gotoScreen or return
 * home through gotoHomeScreen.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.galrelia.smarthome.databinding.FragmentUserReceiveTransferBinding
import com.galrelia.smarthome.service.vm.deploy.UserReceiveViewModel
import com.galrelia.smarthome.ui.deploy.user.UserReceiveFragment

interface BaseUserReceiveScreen {
    enum class ScreenType {
        ACCEPT_TRANSFER,
        INPUT_OTP,
        MY_QRCODE,

        RECEIVE_SUCCESS,
        BACK_TO_PREV_FRAGMENT,
        RECEIVE_FAILURE,

        BACK_CANCEL,
        VISIT_NEW_HOME,
    }

    fun gotoScreen(screen: ScreenType)

    fun gotoHomeScreen()

    val viewmodel         : UserReceiveViewModel
    val binding           : FragmentUserReceiveTransferBinding

    val fragment          : UserReceiveFragment
    val mContext          : Context
    val mLifecycleOwner   : LifecycleOwner

    /**
     * Defaults to the implementing class's simple name, so log tags differ per screen.
     */
    val TAG : String get() = javaClass.simpleName
}

/*
 * Contract for the screens of the deployer transfer flow, which share one fragment, binding, view
 * model, context and lifecycle owner. Screens switch to one another by passing a ScreenType to
 * gotoScreen.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.galrelia.smarthome.databinding.FragmentDeployerBinding
import com.galrelia.smarthome.service.vm.deploy.DeployerTransferViewModel
import com.galrelia.smarthome.ui.deploy.deployer.DeployerFragment

interface BaseDeployerScreen {

    /**
     * The default getter uses the runtime class, so each implementing screen logs under its own
     * class name.
     */
    val TAG : String
        get() = javaClass.simpleName

    fun gotoScreen(screen: ScreenType)

    val mContext             : Context
    val mLifecycleOwner      : LifecycleOwner

    val viewmodel : DeployerTransferViewModel
    val binding   : FragmentDeployerBinding
    val fragment  : DeployerFragment

    enum class ScreenType {
        SCAN_QRCODE,
        ENTER_QRCODE_EMAIL,
        CONFIRM_TRANSFER,

        TRANSFER_SUCCESSFUL, TRANSFER_FAILURE,
        HOME_MANAGEMENT,

        BACK_CANCEL,
        BACK_TO_SETTING
    }
}

/*
 * Contract for the screens of the project filter flow. It lets a screen reach the shared fragment,
 * view binding, view model, inflater and lifecycle owner. It also lets the screen move to another
 * screen through gotoScreen or gotoHomeScreen. The deploy callback is shared across these screens
 * and can be replaced.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import androidx.lifecycle.LifecycleOwner
import com.galrelia.smarthome.databinding.FragmentProjectFilterBinding
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.deploy.filter.ProjectFilterFragment

interface BaseFilterProjectScreen {

    val TAG : String
        get() = javaClass.simpleName

    /**
     * Steps of the filter flow, narrowing from province to project, building and apartment, plus
     * exits to home management and transfer.
     */
    enum class ScreenType {
        FILTER_MAIN,
        FILTER_PROVINCE,
        FILTER_PROJECT,
        FILTER_BUILDING,
        FILTER_APARTMENT,
        HOME_MANAGEMENT,
        TRANSFER_FRAGMENT,
    }

    fun gotoScreen(screen: ScreenType)

    fun gotoHomeScreen()

    val binding : FragmentProjectFilterBinding
    val mContext: Context

    val fragment: ProjectFilterFragment
    val mLifeCycleOwner: LifecycleOwner

    /**
     * Declared var so the implementer must allow the DeployInterface callback to be reassigned
     * after construction.
     */
    var callback : DeployInterface

    val viewmodel : ProjectFilterViewModel
    val inflater  : LayoutInflater

    /**
     * Narrower contract for adapters, giving them the fragment, view model and inflater without
     * the rest of the screen.
     */
    interface BaseFilterAdapterInterface {
        val fragment: ProjectFilterFragment
        val viewmodel: ProjectFilterViewModel
        val inflater  : LayoutInflater
    }
}

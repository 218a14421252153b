/*
 * Runs a multi-step return-home flow inside one fragment, showing one of several included
 * sub-screen layouts at a time. The fragment implements the screen interfaces and supplies them
 * with its context, lifecycle owner, binding, view model and callback. The view model's live data
 * drive the transitions: fetch state toggles a progress dialog, the home-info result picks the
 * accept-transfer or error screen, and the return-home result picks success or failure. The
 * current step lives in a static field on ReturnHomeViewModel, so a recreated view restores the
 * last screen and back presses are routed by it.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.databinding.FragmentReturnHomeBinding
import com.galrelia.smarthome.service.vm.deploy.ReturnHomeViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.LogUtils

class ReturnHomeFragment : BaseFragment(), ReturnReasonScreen,
    AcceptTransferScreen, NotifyErrorScreen,
    BackCancelScreen, TransferFailureScreen, TransferSuccessScreen {


    override val fragment: ReturnHomeFragment
        get() = this@ReturnHomeFragment

    override fun getDarkMode(): Boolean
        = false

    override val mContext: Context
        get() = requireContext()

    /**
     * Must be assigned before gotoScreen reaches BACK_TO_SETTING, or reading this lateinit
     * property throws.
     */
    override lateinit var callback: DeployInterface

    override val mLifecycleOwner: LifecycleOwner
        get() = this@ReturnHomeFragment

    /**
     * Inflated once per fragment instance, so a repeated onCreateView returns the same view
     * hierarchy.
     */
    override val binding: FragmentReturnHomeBinding by lazy {
        FragmentReturnHomeBinding.inflate(layoutInflater)
    }

    /**
     * mContext calls requireContext, so the first access must happen while the fragment is
     * attached; the context is then cast to Activity for the view model.
     */
    override val viewmodel: ReturnHomeViewModel by lazy {
        ViewModelProvider(this)[ReturnHomeViewModel::class.java].apply {
            this.setActivity(mContext as Activity)
        }
    }

    // Observers are registered on first access only
    private val registerObserversOnce by lazy{
        // The progress dialog is shown while fetching, and any exception from showing or
        // dismissing it is swallowed.
        viewmodel.liveIsFetching.observe(mLifecycleOwner) {
            if (it) {
                try {
                    processDialog?.show()
                } catch (e: Exception) {
                }
            } else {
                try {
                    // Dismissal is delayed by 300 ms on a Handler bound to the current thread's
                    // looper.
                    Handler().postDelayed({processDialog?.dismiss()},300)

                } catch (e: Exception) {
                }
            }
        }

        // A true result moves to ACCEPT_TRANSFER and a false one moves to NOTIFY_ERROR.
        viewmodel.liveGetHomeInforResult.observe(mLifecycleOwner) {
            LogUtils.d(TAG,"liveGetHomeInfoResult $it ")
            if (it) {
                gotoScreen(BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER)
            } else {
                gotoScreen(BaseReturnHomeScreen.ScreenType.NOTIFY_ERROR)
            }
        }

        viewmodel.liveReturnHomeResult.observe(mLifecycleOwner) {
            LogUtils.d(TAG,"liveReturnHomeResult: $it")
            if (it) {
                gotoScreen(BaseReturnHomeScreen.ScreenType.TRANSFER_SUCCESS)
            }
            else {
                gotoScreen(BaseReturnHomeScreen.ScreenType.TRANSFER_FAILURE)
            }
        }

    }

    internal val processDialog by lazy {
        ProcessDialog.Builder(activity).showOnlyProgressBar(true).build()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Reading the lazy property registers the observers on the first onCreateView only. They
        // are bound to the fragment itself, not its view lifecycle, so they stay active until the
        // fragment is destroyed.
        registerObserversOnce
        val root: View = binding.root
        gotoScreen(ReturnHomeViewModel.currentScreen)
        return root
    }

    /**
     * Stores the screen first, then hides all five panels before opening one. BACK_TO_SETTING and
     * HOME_MANAGEMENT open no panel: they leave the fragment and reset the stored step to
     * ACCEPT_TRANSFER, so the next entry starts there. For example, gotoScreen(HOME_MANAGEMENT)
     * leaves every panel hidden, starts the dashboard and stores ACCEPT_TRANSFER.
     */
    override fun gotoScreen(screen: BaseReturnHomeScreen.ScreenType) {
        LogUtils.d(TAG,"gotoScreen: $screen")
        ReturnHomeViewModel.currentScreen = screen
        binding.screenBackCancel.root.visibility = View.GONE
        binding.screenAcceptTransfer.root.visibility = View.GONE
        binding.screenReturnReason.root.visibility = View.GONE
        binding.screenTransferSuccessful.root.visibility = View.GONE
        binding.screenNotify.root.visibility = View.GONE
        when (screen) {
            BaseReturnHomeScreen.ScreenType.BACK_CANCEL -> openBackCancelScreen()
            BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER -> openAcceptTransferScreen()
            BaseReturnHomeScreen.ScreenType.RETURN_REASON -> openReturnReasonScreen()
            BaseReturnHomeScreen.ScreenType.TRANSFER_SUCCESS -> openTransferSuccessScreen()
            BaseReturnHomeScreen.ScreenType.TRANSFER_FAILURE -> openTransferFailureScreen()
            BaseReturnHomeScreen.ScreenType.BACK_TO_SETTING -> {
                callback.backToSettingFragment()
                ReturnHomeViewModel.currentScreen = BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER
            }
            BaseReturnHomeScreen.ScreenType.NOTIFY_ERROR -> openNotifyErrorFragment()
            BaseReturnHomeScreen.ScreenType.HOME_MANAGEMENT -> {
                backToHomeManagement()
                ReturnHomeViewModel.currentScreen = BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER
            }
            else -> {}
        }
    }

    /**
     * Clears the project filter flag, finishes the host activity and starts DashboardActivity.
     * mContext needs the fragment to be attached, which holds because the whole method runs
     * synchronously.
     */
    private fun backToHomeManagement() {
        LogUtils.d(TAG,"backToHomeManagement: ")
        BaseActivity.isProjectFiltered = false
        activity?.apply {
            finish()
        }
        val intent = Intent(context,DashboardActivity::class.java)
        mContext.startActivity(intent)
    }

    /**
     * Dispatches on the stored step and always returns true, so the back press is consumed even
     * for steps with no handler.
     */
    override fun onBackPressed(): Boolean {
        when (ReturnHomeViewModel.currentScreen) {
            BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER -> acceptTransferScreeBackPress()
            BaseReturnHomeScreen.ScreenType.BACK_CANCEL -> backCancelScreenBackPress()
            BaseReturnHomeScreen.ScreenType.RETURN_REASON -> returnReasonScreenBackPress()
            BaseReturnHomeScreen.ScreenType.TRANSFER_SUCCESS -> transferSuccessScreenBackPress()
            BaseReturnHomeScreen.ScreenType.TRANSFER_FAILURE -> transferFailureScreenBackPress()
            BaseReturnHomeScreen.ScreenType.NOTIFY_ERROR -> notifyErrorScreenBackPress()
            else -> {}
        }
        return true
    }

    companion object {
        var isRequestedHomeInfo: Boolean = false
    }
}

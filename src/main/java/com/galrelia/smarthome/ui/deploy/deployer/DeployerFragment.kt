/*
 * Runs the sending side of a deployment transfer as one fragment that switches between several
 * sub-screens held in a single binding. gotoScreen hides every sub-screen, stores the choice in
 * the shared DeployerTransferViewModel.currentScreen, then opens the chosen one. onResume replays
 * that stored value, so the current step is restored whenever the fragment comes back.
 * onCreateView registers the LiveData observers and publishes the signed-in user's email and phone
 * to DeploymentRepository. Transfer results from the view model lead to the success or failure
 * screen, and back presses are handled according to the stored screen.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider

import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.databinding.FragmentDeployerBinding
import com.galrelia.smarthome.service.model.deploy.DeploymentRepository
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.service.vm.deploy.DeployerTransferViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.UserPreferencesUtils

import unnamed.BaseDeployerScreen.ScreenType

class DeployerFragment : BaseFragment(), BackCancelScreen, TransferFailureScreen, ConfirmTransferScreen, EnterReceiverQrMailScreen, ScanQrScreen, TransferSuccessScreen {
    override val binding: FragmentDeployerBinding by lazy { FragmentDeployerBinding.inflate(layoutInflater) }
    override val fragment: DeployerFragment
        get() = this

    override val mContext: Context
        get() = requireContext()

    override val mLifecycleOwner: LifecycleOwner
        get() = this

    /**
     * Casts mContext to Activity for setActivity, so the first access must happen while the
     * fragment is attached to an Activity; requireContext throws otherwise.
     */
    override val viewmodel by lazy {
        val viewmodel = ViewModelProvider(this)[DeployerTransferViewModel::class.java]
        viewmodel.setActivity(mContext as Activity)
        viewmodel
    }

    /**
     * This evaluates to Unit and is read only for its side effect; lazy runs the block once, so
     * calling onCreateView again does not add duplicate observers.
     */
    private val registerLiveDataObserver by lazy {
        viewmodel.liveIsFetching.observe(mLifecycleOwner) {
            if (it) {
                try {
                    processDialog?.show()
                } catch (e: Exception) {
                }

            } else {
                try {
                    // The dismissal waits 300 ms, so a fetch that ends at once still shows the
                    // progress dialog briefly.
                    Handler().postDelayed({
                        processDialog?.dismiss()
                    }, 300)
                } catch (e: Exception) {
                }

            }
        }

        // Both this LiveData and liveIsTransferResultSuccess lead to the same screens: true opens
        // TRANSFER_SUCCESSFUL and false opens TRANSFER_FAILURE.
        viewmodel.liveTransferResult.observe(mLifecycleOwner) {
           if (it){
               gotoScreen(ScreenType.TRANSFER_SUCCESSFUL)
           }else{
               gotoScreen(ScreenType.TRANSFER_FAILURE)
           }
        }

        viewmodel.liveIsTransferResultSuccess.observe(mLifecycleOwner) {
            if (it){
                gotoScreen(ScreenType.TRANSFER_SUCCESSFUL)
            }else{
                gotoScreen(ScreenType.TRANSFER_FAILURE)
            }
        }
    }

    internal val processDialog: ProcessDialog by lazy {
        ProcessDialog.Builder(activity).showOnlyProgressBar(true).build()
    }

    lateinit var callback: DeployInterface

    override fun getDarkMode(): Boolean
        = false

    /**
     * Stops any QR scan and hides all six sub-screens first, so only the screen that the open
     * method reveals stays visible. HOME_MANAGEMENT and BACK_TO_SETTING leave the flow instead of
     * showing a sub-screen, and any other type leaves everything hidden.
     */
    override fun gotoScreen(screen: ScreenType) {
        stopScanQr()
        DeployerTransferViewModel.currentScreen = screen

        binding.screenConfirmTransfer.root.visibility = View.GONE
        binding.screenEnterReceiverQrMail.root.visibility = View.GONE
        binding.screenScanQrTransfer.root.visibility = View.GONE
        binding.screenTransferSuccessful.root.visibility = View.GONE
        binding.screenTransferFailure.root.visibility = View.GONE
        binding.screenBackCancel.root.visibility = View.GONE

        when (screen) {
            ScreenType.ENTER_QRCODE_EMAIL -> openEnterReceiverQrMailScreen()
            ScreenType.SCAN_QRCODE -> openScanQrCodeScreen()
            ScreenType.CONFIRM_TRANSFER -> openConfirmTransferScreen()
            ScreenType.TRANSFER_SUCCESSFUL -> openTransferSuccessfulScreen()
            ScreenType.TRANSFER_FAILURE -> openTransferFailureScreen()
            ScreenType.HOME_MANAGEMENT -> gotoHomeManagementFragment()
            ScreenType.BACK_CANCEL -> openBackCancelScreen()
            ScreenType.BACK_TO_SETTING -> backToSetting()
            else -> {

            }
        }
    }

    /**
     * Resets the stored screen so that the next entry into the flow starts at ENTER_QRCODE_EMAIL.
     */
    private fun backToSetting() {
        callback.backToSettingFragment()
        DeployerTransferViewModel.currentScreen = ScreenType.ENTER_QRCODE_EMAIL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Resets the stored screen, clears the project filter flag and the home token, finishes the
     * hosting activity, and then opens DashboardActivity.
     */
    private fun gotoHomeManagementFragment() {
        DeployerTransferViewModel.currentScreen = ScreenType.ENTER_QRCODE_EMAIL
        BaseActivity.isProjectFiltered = false
        activity?.finish()
        AppTokenManager.getInstance().setHomeToken(mContext, null)

        val intent = Intent(context, DashboardActivity::class.java)
        mContext.startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        registerLiveDataObserver
        updateTransfererData()
        return binding.root
    }

    /**
     * Starts from a fresh TransfererInfo each time; a null email or phone leaves that field at its
     * default.
     */
    private fun updateTransfererData() {
        val userData = UserPreferencesUtils.getUserData(mContext)
        DeploymentRepository.liveTransfererInfo.value = TransfererInfo().apply {
            userData.email?.run {
                email = this
            }
            userData.phone?.run {
                phoneNo = this
            }
        }
    }

    override fun onPause() {
        super.onPause()
        pauseQrScan()
    }

    /**
     * Reopens the stored step, for example returning to CONFIRM_TRANSFER after the app was paused
     * on it.
     */
    override fun onResume() {
        super.onResume()
        resumeQrScan()
        gotoScreen(DeployerTransferViewModel.currentScreen)
    }

    /**
     * Only the three entry steps have back handling and other screens ignore the press; the method
     * returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        Log.d(TAG, "onBackPressed: ${DeployerTransferViewModel.currentScreen}")
        when (DeployerTransferViewModel.currentScreen) {
            ScreenType.ENTER_QRCODE_EMAIL -> enterReceiverQrMailScreenBackPress()
            ScreenType.SCAN_QRCODE -> scanQrCodeScreenBackPress()
            ScreenType.CONFIRM_TRANSFER -> confirmTransferScreenBackPress()
            else -> {

            }
        }
        return true
    }
}

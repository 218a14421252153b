/*
 * Runs the operator's device-transfer flow as a set of stacked sub-screens inside one binding,
 * switching between them through gotoScreen. The screen interfaces it implements supply the open
 * and back-press handlers, while the shared OperatorTransferViewModel holds the current screen in
 * a companion field, the fetching flag and the transfer and OTP results. LiveData observers,
 * registered once from onCreateView, move the flow to the success or failure screen when results
 * arrive, and the companion setTransferToEndUserResult lets outside code push a result into the
 * live fragment. Lifecycle callbacks keep currentScreen and the camera in step: onResume reopens
 * the saved screen, onPause pauses scanning and onDestroy resets to SCAN_QRCODE.
 */
package com.galrelia.smarthome.ui.deploy.operator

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
import com.galrelia.smarthome.databinding.FragmentOperatorBinding
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel.Companion.currentScreen
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.deploy.operator.BaseOperatorScreen.ScreenType
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.UserPreferencesUtils

class OperatorFragment : BaseFragment(), BackCancelScreen, EnterPhoneNoScreen,
    TransferFailureScreen, ScanQrScreen, ConfirmTransferScreen, PerformTransferScreen,
    TransferSuccessScreen {

    override val binding: FragmentOperatorBinding by lazy { FragmentOperatorBinding.inflate(LayoutInflater.from(context)) }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; while it is null, setTransferToEndUserResult
         * drops the result.
         */
        private var instance: OperatorFragment? = null

        /**
         * The message is stored before the value is set, so the result observer can already read
         * it when it fires. LiveData's setValue throws if called off the main thread, and the
         * catch only prints that.
         */
        fun setTransferToEndUserResult(isSuccess: Boolean, resultMsg: String) {
            try {
                instance?.let {
                    it.viewmodel.responseMessage = resultMsg
                    it.viewmodel.liveTransferToEndUserResult.value = isSuccess
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The activity comes from requireContext, so this must not be read before the fragment is
     * attached.
     */
    override val viewmodel: OperatorTransferViewModel by lazy {
        ViewModelProvider(this).get(OperatorTransferViewModel::class.java).apply {
            activity = mContext as Activity
        }
    }
    override val mLifecycleOwner: LifecycleOwner
        get() = this
    /**
     * As a lazy Unit, the block runs only on first read, so later onCreateView calls do not stack
     * duplicate observers.
     */
    private val registerLiveDataObserver: Unit by lazy {
        viewmodel.liveIsFetching.observe(mLifecycleOwner) {
            if (it) {
                try {
                    processDialog.show()
                } catch (e: Exception) {
                }
            } else if (!it) {
                try {
                    // The dismiss is delayed by 300 ms rather than run at once.
                    Handler().postDelayed({ processDialog.dismiss() }, 300)
                } catch (e: Exception) {
                }
            }
        }

        // Either outcome stops the countdown before the screen switch.
        viewmodel.liveTransferToEndUserResult.observe(mLifecycleOwner) {
            viewmodel.stopCountDown()
            if (it) {
                gotoScreen(ScreenType.TRANSFER_SUCCESSFUL)
            } else {
                gotoScreen(ScreenType.TRANSFER_FAILURE)
            }
        }

        // Only a failed OTP send navigates; a true result changes nothing here.
        viewmodel.liveSentOtpResult.observe(mLifecycleOwner) {
            if (!it) {
                gotoScreen(ScreenType.TRANSFER_FAILURE)
            }
        }
    }


    internal val processDialog: ProcessDialog by lazy {
        ProcessDialog.Builder(activity)
            .showOnlyProgressBar(true)
            .build()
    }

    override val mContext: Context
        get() = requireContext()

    override val fragment: OperatorFragment
        get() = this

    override fun getDarkMode(): Boolean
        = false

    lateinit var callback: DeployInterface


    /**
     * Hides all eight sub-screen roots, then hands off to the chosen screen's handler;
     * HOME_MANAGEMENT and BACK_TO_SETTING leave the fragment instead of showing a screen.
     */
    override fun gotoScreen(screen: ScreenType) {
        currentScreen = screen
        // Runs on every switch, so leaving the scan screen stops the camera, and opening it again
        // restarts scanning.
        stopScanQr()
        binding.screenScanQr.root.visibility = View.GONE
        binding.screenEnterReceiverQrMail.root.visibility = View.GONE
        binding.screenConfirmTransfer.root.visibility = View.GONE
        binding.screenPerformTransfer.root.visibility = View.GONE
        binding.screenTransferSuccessful.root.visibility = View.GONE
        binding.screenTransferFailure.root.visibility = View.GONE
        binding.screenEnterPhoneNumber.root.visibility = View.GONE
        binding.screenBackCancel.root.visibility = View.GONE
        when (screen) {
            ScreenType.CONFIRM_TRANSFER -> openConfirmTransferScreen()
            ScreenType.PERFORM_TRANSFER -> openPerformTransferScreen()
            ScreenType.TRANSFER_FAILURE -> openTransferFailureScreen()
            ScreenType.TRANSFER_SUCCESSFUL -> openTransferSuccessfulScreen()
            ScreenType.SCAN_QRCODE -> openScanQrCodeScreen()
            ScreenType.BACK_CANCEL -> openBackCancelScreen()
            ScreenType.HOME_MANAGEMENT -> backToHomeManagement()
            ScreenType.ENTER_PHONE_NUMBER -> openEnterPhoneNumber()
            ScreenType.BACK_TO_SETTING -> backToSetting()
            else -> {
            }
        }
    }

    private fun backToSetting() {
        // currentScreen lives in the view model's companion and outlives this fragment, so it is
        // reset here to make the next entry start at scanning.
        currentScreen = ScreenType.SCAN_QRCODE
        callback.backToSettingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    /**
     * Finishes the host activity, clears the project filter and the home token, then starts
     * DashboardActivity.
     */
    private fun backToHomeManagement() {
        currentScreen = ScreenType.SCAN_QRCODE
        activity?.finish()
        BaseActivity.isProjectFiltered = false
        AppTokenManager.getInstance().setHomeToken(mContext, null)
        val intent = Intent(context, DashboardActivity::class.java)
        mContext.startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = binding.root
        binding.lifecycleOwner = this

        // Touching the lazy value registers the observers once
        registerLiveDataObserver
        updateTransfererData()
        return view
    }

    /**
     * Only non-null email and phone values are copied; a missing one keeps TransfererInfo's
     * default.
     */
    private fun updateTransfererData() {
        val userData = UserPreferencesUtils.getUserData(mContext)
        viewmodel.liveTransfererInfo.value = TransfererInfo().apply {
            userData.email?.let { email = it }
            userData.phone?.let { phoneNo = it }
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera runs only on the scan screen, so other screens need no pause.
        if (currentScreen == ScreenType.SCAN_QRCODE) {
            pauseQrScan()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restoring the scan screen starts its camera again (openScanQrCodeScreen), matching
        // onPause.
        gotoScreen(currentScreen)
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        currentScreen = ScreenType.SCAN_QRCODE
    }


    /**
     * Always returns true, so back is consumed even on screens without a handler, such as
     * PERFORM_TRANSFER, where it does nothing.
     */
    override fun onBackPressed(): Boolean {
        when (currentScreen) {
            ScreenType.SCAN_QRCODE -> scanQrCodeScreenBackPress()
            ScreenType.ENTER_PHONE_NUMBER -> enterPhoneNumberBackPress()
            ScreenType.CONFIRM_TRANSFER -> confirmTransferBackPress()
            else -> {

            }
        }
        return true
    }
}

/*
 * Runs the QR scanner that identifies the receiver. openScanQrCodeScreen wires the header, flash
 * and camera-switch buttons and starts the camera, and the scanner calls handleResult with each
 * decoded code. handleResult turns the Base64 text into a UserInvite, asks the viewmodel to load
 * that account and observes liveUserDataInfo. When a new value arrives, it builds a ReceiverInfo
 * and goes to CONFIRM_TRANSFER for deploy or operator accounts, or to TRANSFER_FAILURE otherwise.
 * Camera choice and flash state live in companion fields, so they persist across restarts, and
 * pauseQrScan and resumeQrScan stop the camera and restart it only while the screen is visible.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.util.Base64
import android.util.Log
import android.view.View
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.jwt.Role
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.invitation.UserInvite
import me.dm7.barcodescanner.zxing.ZXingScannerView
import unnamed.BaseDeployerScreen
import java.nio.charset.StandardCharsets
import unnamed.BaseDeployerScreen.ScreenType

interface ScanQrScreen : BaseDeployerScreen, ZXingScannerView.ResultHandler {
    companion object {
        /**
         * Passed to startCamera and flipped between 0 and 1 by changeCamera.
         */
        var cameraId: Int = 0
        /**
         * Reapplied by startScanQr each time the camera starts.
         */
        var isFlashOn: Boolean = false
    }

    fun checkAndStartCamera() {
        startScanQr()
    }

    fun stopScanQr() {
        // Errors from stopCamera are swallowed, so a stop call never throws into the caller.
        try {
            binding.screenScanQrTransfer.qrScanner.stopCamera()
        } catch (e: Exception) {
        }
    }

    override fun handleResult(rawResult: Result?) {
        // A null result, text that is not Base64, or JSON that does not parse all end in the catch
        // blocks below, which restart the scanner.
        val string = rawResult?.text

        try {
            // The QR code holds a Base64-encoded JSON invitation
            val decodeString = Base64.decode(string, Base64.DEFAULT)
            var jsonString = String(decodeString, StandardCharsets.UTF_8)
            // If Gson yields null, the method returns without navigating and without restarting
            // the scanner.
            val userData = Gson().fromJson(jsonString, UserInvite::class.java) ?: return

            // LiveData hands its current value to a new observer at once, so this snapshot lets
            // the observer skip that stale value and act only on a different object.
            val previousAccountInfo = viewmodel.liveUserDataInfo.value
            viewmodel.getAccountInfoById(userData.sub)

            // Clearing earlier observers keeps repeated scans from stacking observers that would
            // each build a ReceiverInfo and navigate.
            viewmodel.liveUserDataInfo.removeObservers(mLifecycleOwner)
            viewmodel.liveUserDataInfo.observe(
                    mLifecycleOwner
            ) { accountInfo ->
                if (accountInfo === previousAccountInfo) return@observe
                viewmodel.liveReceiverInfo.value = ReceiverInfo().apply {
                    userReceivedId = accountInfo.sub
                    accountInfo?.phone?.let {
                        phoneNo = it
                    }

                    accountInfo?.email?.let {
                        email = it
                    }

                    // The role comes from the scanned invite, while the check below uses the
                    // fetched account's role.
                    role = userData.role
                }
                Log.d(TAG, "handleResult: ${accountInfo?.role} ${accountInfo?.email}")
                // Only deployers and operators can receive the apartment
                if (accountInfo?.role == Role.DEPLOY.name ||
                        accountInfo?.role == Role.OPERATOR.name
                ) {
                    // The camera is stopped before leaving the screen, in both branches.
                    stopScanQr()
                    gotoScreen(ScreenType.CONFIRM_TRANSFER)
                } else {
                    stopScanQr()
                    viewmodel.responseMessage =
                            mContext.resources.getString(R.string.this_user_cannot_receive_home_recheck)
                    gotoScreen(ScreenType.TRANSFER_FAILURE)
                    // After the move to the failure screen, the confirm layout is hidden and the
                    // entry layout is shown.
                    binding.screenConfirmTransfer.root.visibility = View.GONE
                    binding.screenEnterReceiverQrMail.root.visibility = View.VISIBLE
                }
            }
        } catch (e: IllegalStateException) {
            // Both catch blocks restart the camera so the user can scan again.
            stopScanQr()
            startScanQr()
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            stopScanQr()
            startScanQr()
        }
    }

    fun transferToOperatorOrDeployer() {
    }

    fun openScanQrCodeScreen() {
        // startScanQr sets the same handler again on every start.
        binding.screenScanQrTransfer.qrScanner.setResultHandler(this)
        Log.d(TAG, "openScanQrCodeScreen: ")

        binding.screenScanQrTransfer.apply {
            root.visibility = View.VISIBLE


            loHeader.tvScreenName.text =
                    mContext.resources.getString(R.string.scan_qr)

            loHeader.btnBack.setOnClickListener { scanQrCodeScreenBackPress() }
            qrScanner.apply {

                setFormats(ZXingScannerView.ALL_FORMATS)
                ivFlash.setOnClickListener { changeFlash() }
                ivSwitchCamera.setOnClickListener { changeCamera() }


            }

            // This only calls startScanQr.
            checkAndStartCamera()
        }
    }

    private fun startScanQr() {
        Log.d(TAG, "startScanQr: ")
        binding.screenScanQrTransfer.qrScanner.apply {
            setResultHandler(this@ScanQrScreen)
            setupFormats()
            // The saved camera is opened first, then autofocus and the saved flash state are
            // applied; flash errors are caught, so scanning still starts.
            startCamera(cameraId)
            setAutoFocus(true)
            try {
                setFlash(isFlashOn)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun changeCamera() {
        Log.d(TAG, "changeCamera: ")
        binding.screenScanQrTransfer.apply {
            qrScanner.stopCamera()
            // 1 - cameraId maps 0 to 1 and 1 to 0; the old camera is stopped before the new one
            // starts.
            cameraId = 1 - cameraId
            startScanQr()
        }
    }

    /**
     * Builds a list with every entry of ALL_FORMATS in its original order, going through an index
     * list, so the scanner reads every supported format.
     */
    private fun setupFormats() {
        val formats: MutableList<BarcodeFormat> = java.util.ArrayList()
        val menuPosition: MutableList<Int> = java.util.ArrayList()
        for (i in ZXingScannerView.ALL_FORMATS.indices) {
            menuPosition.add(i)
        }
        for (position in menuPosition) {
            formats.add(ZXingScannerView.ALL_FORMATS[position])
        }
        binding.screenScanQrTransfer.qrScanner.setFormats(formats)
    }

    private fun changeFlash() {
        binding.screenScanQrTransfer.qrScanner.apply {
            // The flag is read back from the view after setting it, so isFlashOn stores what the
            // scanner reports and the next start reapplies that.
            setFlash(!flash)
            isFlashOn = flash
        }
    }


    fun pauseQrScan() {
        try {
            Log.d(TAG, "pauseQrScan: ")
            binding.screenScanQrTransfer.qrScanner.stopCamera()
        } catch (e: Exception) {

        }
    }

    fun resumeQrScan() {
        // Without this check, resuming would open the camera behind a hidden screen.
        if (binding.screenScanQrTransfer.root.visibility == View.VISIBLE) {
            checkAndStartCamera()
            Log.d(TAG, "resumeQrScan: ")
        }
    }

    fun scanQrCodeScreenBackPress() {
        gotoScreen(BaseDeployerScreen.ScreenType.ENTER_QRCODE_EMAIL)
    }
}

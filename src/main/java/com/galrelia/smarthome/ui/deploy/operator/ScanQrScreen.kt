/*
 * Runs the camera QR scan that identifies the receiver of a transfer. Opening the screen wires the
 * flash, camera-switch and back buttons. checkAndStartCamera then either starts the scanner or
 * requests the camera permission, and onGrantedAll starts it once the permission is given. A
 * scanned code is decoded as Base64 of UTF-8 JSON for a UserInvite, and its sub is looked up
 * through the view model. When the matching account arrives, a ReceiverInfo is published and the
 * flow moves to the phone-number screen. cameraId lives in the companion object, so the chosen
 * camera is shared by every implementer.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.invitation.UserInvite
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil
import me.dm7.barcodescanner.zxing.ZXingScannerView
import java.nio.charset.StandardCharsets

interface ScanQrScreen : BaseOperatorScreen, PermissionUtil.PermissionResult,
    ZXingScannerView.ResultHandler {

    fun askPermission() {
        Log.d(TAG, "askPermission: ")
        with(PermissionUtil(fragment)) {
            setPermissionResult(this@ScanQrScreen)
            requestPermission(arrayOf(Manifest.permission.CAMERA))
        }
    }

    fun checkAndStartCamera() {
        // Runtime permission checks apply only from API 23. On older devices scanning starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            mContext.checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askPermission()
        } else {
            startScanQr()
        }
    }

    override fun handleResult(rawResult: Result?) {
        try {
            // Failures while decoding or parsing fall into the catch blocks below, which stop and
            // restart the camera so another code can be read.
            val byteArray = Base64.decode(rawResult?.text, Base64.DEFAULT)
            val decodeStringFormQrCode = String(byteArray, StandardCharsets.UTF_8)

            val userDataInvite =
                Gson().fromJson(decodeStringFormQrCode, UserInvite::class.java) ?: return

            viewmodel.getAccountInfoById(userDataInvite.sub)
            viewmodel.liveUserDataInfo.observe(mLifecycleOwner, Observer {
                // The LiveData may still hold a different account, so any emission whose sub does
                // not match the scanned invite is ignored.
                if (it.sub != userDataInvite.sub) return@Observer
                viewmodel.liveReceiverInfo.value = ReceiverInfo().apply {
                    userReceivedId = it.sub
                    // Phone and email are copied only when present. Otherwise ReceiverInfo keeps
                    // its own values for them.
                    it.phone?.let { phone ->
                        phoneNo = phone
                    }
                    it.email?.let { mail ->
                        email = mail
                    }
                    role = userDataInvite.role
                    Log.d(
                        TAG,
                        "handleResult: role : $role email: $email phone: $phoneNo"
                    )
                }
                binding.screenScanQr.qrScanner.stopCameraPreview()
                stopScanQr()
                OperatorTransferViewModel.receiverPhoneNo = null
                gotoScreen(BaseOperatorScreen.ScreenType.ENTER_PHONE_NUMBER)
            })
        } catch (e: IllegalStateException) {
            stopScanQr()
            startScanQr()
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            stopScanQr()
            startScanQr()
        }
    }

    fun stopScanQr() {
        binding.screenScanQr.qrScanner.stopCamera()
    }

    override fun onError() {
        LogUtils.d("Deploy", "request permission error!")
    }

    override fun onGrantedAll() {
        // Registers this screen as the result handler before startScanQr, which registers it
        // again.
        binding.screenScanQr.qrScanner.also {
            it.setResultHandler(this)
        }
        startScanQr()

        Log.d(TAG, "onGrantedAll: ")
    }

    fun openScanQrCodeScreen() {
        Log.d(TAG, "openScanQrCodeScreen: ")
        binding.screenScanQr.apply {
            root.visibility = View.VISIBLE
            qrScanner.setFormats(ZXingScannerView.ALL_FORMATS)
            ivFlash.setOnClickListener {
                changeFlash()
            }
            ivSwitchCamera.setOnClickListener {
                changeCamera()
            }
            loHeader.apply {
                tvScreenName.text = mContext.resources.getString(R.string.scan_qr)
                btnBack.setOnClickListener {
                    scanQrCodeScreenBackPress()
                }
            }
        }
        checkAndStartCamera()
    }

    fun pauseQrScan() {
        try {
            // Any exception from stopping the camera is swallowed, so pausing never propagates an
            // error.
            binding.screenScanQr.qrScanner.stopCamera()
            Log.d(TAG, "pauseQrScan: ")
        } catch (e: Exception) {
        }
    }

    fun resumeQrScan() {
        // Restarts only while the scan panel is visible, and goes through the permission check
        // again.
        if (binding.screenScanQr.root.visibility == View.VISIBLE) {
            checkAndStartCamera()
            Log.d(TAG, "resumeQrScan: ")
        }
    }

    fun scanQrCodeScreenBackPress() {
        gotoScreen(BaseOperatorScreen.ScreenType.BACK_TO_SETTING)
    }

    private fun startScanQr() {
        Log.d(TAG, "startScanQr: ")
        binding.screenScanQr.qrScanner.apply {
            setResultHandler(this@ScanQrScreen)
            setupFormats()
            // Opens the camera that cameraId selects. Autofocus is set after the camera has
            // started.
            startCamera(cameraId)
            setAutoFocus(true)
        }
    }

    private fun changeCamera() {
        Log.d(TAG, "changeCamera: ")
        binding.screenScanQr.qrScanner.stopCamera()
        // Toggles between 0 and 1, so 0 becomes 1 and 1 becomes 0.
        cameraId = 1 - cameraId
        startScanQr()
    }

    private fun setupFormats() {
        val formats: MutableList<BarcodeFormat> = ArrayList()
        val intFormats = mutableListOf<Int>()
        // Builds the index list 0 to n-1 and maps it back, so formats ends up holding every entry
        // of ALL_FORMATS in order.
        for (i in ZXingScannerView.ALL_FORMATS.indices) {
            intFormats.add(i)
        }

        for (index in intFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS[index])
        }
        binding.screenScanQr.qrScanner.setFormats(formats)
    }

    private fun changeFlash() {
        Log.d(TAG, "changeFlash: ")
        val qrScanner = binding.screenScanQr.qrScanner
    }

    companion object {
        var isFlashOn = false
        /**
         * Companion members of an interface are static, so this value persists when the screen is
         * reopened.
         */
        var cameraId = 0
    }
}

/*
 * Runs the step where the deployer picks who receives the apartment, either by typing an email or
 * by scanning a QR code. openEnterReceiverQrMailScreen shows the layout, fills the apartment card
 * from the viewmodel and wires every listener. Each edit of the email field re-runs
 * updateBtnGreenEnability, so Next is only usable while the text passes the email check. Next
 * stores a ReceiverInfo in viewmodel.liveReceiverInfo and moves to CONFIRM_TRANSFER. The scan tile
 * first needs the camera permission: askPermission hands this object to PermissionUtil as the
 * result listener, and onGrantedAll then moves to SCAN_QRCODE.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.StringUtils
import unnamed.BaseDeployerScreen

interface EnterReceiverQrMailScreen : BaseDeployerScreen, PermissionUtil.PermissionResult {

    fun enterReceiverQrMailScreenBackPress() {
        LogUtils.d(TAG, "enterReceiverQrMailScreenOnBackPress: ")
        gotoScreen(BaseDeployerScreen.ScreenType.BACK_TO_SETTING)
    }


    fun askPermission() {
        Log.d(TAG, "askPermission: ")
        // The cast throws ClassCastException if fragment is not a Fragment; registering this as
        // the listener before the request is what routes the outcome to onGrantedAll or onError
        // below.
        val permission = PermissionUtil(fragment as Fragment)
        permission.setPermissionResult(this)
        permission.requestPermission(arrayOf(Manifest.permission.CAMERA))
    }

    override fun onGrantedAll() {
        gotoScreen(BaseDeployerScreen.ScreenType.SCAN_QRCODE)
        Log.d(TAG, "onGrantedAll: ")
    }

    /**
     * A refused or failed request is only logged, so the user stays on this screen and can tap the
     * scan tile again.
     */
    override fun onError() {
        LogUtils.d("Deploy", "request permission error!")
    }

    fun openEnterReceiverQrMailScreen() {
        binding.screenEnterReceiverQrMail.apply {
            root.visibility = View.VISIBLE

            loHeader.headerTitle =
                mContext.resources.getString(R.string.transfer_apartment)

            loGreenBottomBtn.button.setText(R.string.next)
            // Run once at open so the button matches any text already in the field, because the
            // watcher only reacts to later edits.
            updateBtnGreenEnability()

            loHeader.btnBack.setOnClickListener { enterReceiverQrMailScreenBackPress() }

            loScanQr.loClickableScanQr.setOnClickListener {
                // Runtime permission checks exist only from API 23 (M); on older devices the
                // camera permission is settled at install, so the scanner opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && mContext.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    askPermission()
                } else {
                    gotoScreen(BaseDeployerScreen.ScreenType.SCAN_QRCODE)
                }

            }

            loGreenBottomBtn.button.setOnClickListener {
                viewmodel.liveReceiverInfo.value = ReceiverInfo().apply {
                    // The typed email is stored both as the email and as userReceivedId.
                    email = etEmail.text.toString()
                    userReceivedId = etEmail.text.toString()
                }
                gotoScreen(BaseDeployerScreen.ScreenType.CONFIRM_TRANSFER)
            }

            // The apartment card is only filled when apartment info is present; otherwise it keeps
            // whatever it showed before.
            if (viewmodel.liveApartmentInfo.value != null) {
                loApartment.title =
                    mContext.resources.getString(R.string.apartment_info)
                loApartment.majorInfo = viewmodel.liveApartmentInfo.value?.apartmentName
                loApartment.firstSubInfo = viewmodel.liveApartmentInfo.value?.project
                loApartment.setSecondSubInfoVisibility(View.VISIBLE)
                loApartment.secondSubInfo = viewmodel.liveApartmentInfo.value?.address
            }


            (etEmail.tag as? TextWatcher)?.let { etEmail.removeTextChangedListener(it) }
            // This method can run many times on the same view, so the previous watcher kept in
            // etEmail.tag is removed first and only one watcher stays attached.
            val emailWatcher = object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    updateBtnGreenEnability()
                }

                override fun afterTextChanged(p0: Editable?) {

                }

            }
            etEmail.addTextChangedListener(emailWatcher)
            // Keeping the watcher in the tag is what lets the next open remove it; without this,
            // each open would stack another watcher.
            etEmail.tag = emailWatcher
        }
    }

    private fun updateBtnGreenEnability() {
        binding.screenEnterReceiverQrMail.apply {
            // A valid email gives a fully opaque, enabled button; anything else disables it and
            // fades it to 0.3 alpha.
            if (StringUtils.isEmailValid(etEmail.text.toString())) {
                loGreenBottomBtn.button.apply {
                    alpha = 1f
                    isEnabled = true
                }
            } else {
                loGreenBottomBtn.button.apply {
                    isEnabled = false
                    alpha = 0.3f
                }
            }
        }
    }
}

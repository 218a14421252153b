/*
 * Shows a full-width, transparent-background dialog that takes the old password, the new password
 * and its confirmation, checks them locally, then submits a change-password request through the
 * OAuth2 user service. Three text watchers enable the submit button only while all three fields
 * are non-empty. The button runs doChangePassword, which applies its rules in a fixed order,
 * resets the retry counter and calls callApiChangePassword. That call shows a progress dialog,
 * sends the request and routes the outcome. Success closes this dialog and opens a success notice
 * whose confirm button calls doLogout. A completed token refresh for this API name re-sends the
 * request until mCountCallApi passes its limit, so the counter and the progress dialog are shared
 * across those re-sends.
 */
package com.galrelia.smarthome.ui.setting

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiRefreshResponseListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData
import com.galrelia.smarthome.service.model.user.ChangePasswordRequest
import com.galrelia.smarthome.service.model.user.ChangePasswordResponse
import com.galrelia.smarthome.service.model.user.UserRefreshToken
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CallApiHelper
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.VerifyUtils

class ChangePasswordDialog : DialogFragment() {

    companion object {
        /**
         * Passed to callApiUat as the API name, and compared in refreshTokenCompleted so that only
         * a refresh reported for this call triggers a retry.
         */
        private const val API_NAME_CHANGE_PASSWORD = "ChangePassword"
        /**
         * Compared case-insensitively with the error string in error(); on a match, the shown
         * message becomes the old-password-incorrect text.
         */
        private const val API_ERROR_400 = "Bad Request"
    }

    /**
     * Requests sent since the last submit. Incremented by each callApiChangePassword and reset to
     * 0 on submit or when giving up. Trace: the first call sets it to 1 and two refresh-driven
     * retries raise it to 3; the next refresh then sees 3 > 2 and stops, so one submit sends at
     * most three requests.
     */
    private var mCountCallApi = 0
    /**
     * Replaced by initProgressDialog in onViewCreated and before every request; null until
     * onViewCreated runs.
     */
    private var mProgressDialog: ProcessDialog? = null
    /**
     * Assigned in onViewCreated; the success dialog's confirm listener reads it later, so it must
     * be set before any request succeeds.
     */
    private lateinit var accountViewModel: AccountViewModel

    /**
     * Window setup runs here because the dialog and its window exist by now. isCancelable = false
     * stops back-press and outside touches from closing it, so the close paths are the explicit
     * handlers below.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model lives only as long as the dialog; initRepo
        // receives the host activity.
        accountViewModel = ViewModelProvider(this).get(AccountViewModel::class.java).apply {
            initRepo(activity)
        }
        initProgressDialog()

        // Because the dialog is not cancelable, this full-size layout's click stands in for
        // tapping outside: it hides the keyboard and dismisses.
        val outsizeLayout = requireView().findViewById<FrameLayout>(R.id.outsize_layout)
        outsizeLayout?.setOnClickListener {
            AppUtils.hideSoftKeyboard(requireActivity(), view)
            dismiss()
        }
        val btnChangePass = requireView().findViewById<AppCompatButton>(R.id.btn_change_pass)
        btnChangePass?.setOnClickListener {
            doChangePassword()
        }
        val btnCancel = requireView().findViewById<AppCompatButton>(R.id.cancel)
        btnCancel?.setOnClickListener {
            AppUtils.hideSoftKeyboard(requireActivity(), view)
            dismiss()
        }

        // Each of the three watchers tests its own new text plus the other two fields, so the
        // button is enabled only while all three are non-empty. Text is not trimmed here, so
        // spaces alone enable it; doChangePassword trims and rejects those.
        val edtOldPass = requireView().findViewById<InputPasswordLoginView>(R.id.old_pass)
        edtOldPass?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val enable: Boolean = (s?.toString() ?: "").isNotEmpty() && requireView().findViewById<InputPasswordLoginView>(R.id.new_pass)?.text?.isNotEmpty() == true && requireView().findViewById<InputPasswordLoginView>(R.id.new_pass_confirm)?.text?.isNotEmpty() == true
                isEnableSave(enable)
            }
        })

        val edtNewPass = (view.findViewById<InputPasswordLoginView>(R.id.new_pass))
        edtNewPass?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val enable = (s?.toString() ?: "").isNotEmpty() && requireView().findViewById<InputPasswordLoginView>(R.id.old_pass)?.text?.isNotEmpty() == true && requireView().findViewById<InputPasswordLoginView>(R.id.new_pass_confirm)?.text?.isNotEmpty() == true
                isEnableSave(enable)
            }
        })

        val edtNewPassConfirm = view.findViewById<InputPasswordLoginView>(R.id.new_pass_confirm)
        edtNewPassConfirm?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val enable =
                    (s?.toString() ?: "").isNotEmpty() && requireView().findViewById<InputPasswordLoginView>(R.id.old_pass)?.text?.isNotEmpty() == true && requireView().findViewById<InputPasswordLoginView>(R.id.new_pass)?.text?.isNotEmpty() == true
                isEnableSave(enable)
            }
        })
    }

    /**
     * Looks the button up again on each call rather than holding a reference; a missing view
     * leaves the button state unchanged.
     */
    private fun isEnableSave(isEnable: Boolean) {
        val btnChangePass = requireView().findViewById<AppCompatButton>(R.id.btn_change_pass)
        btnChangePass?.isEnabled = isEnable
    }

    /**
     * Values are trimmed, then checked in order: each field non-empty, isPasswordValid on the new
     * password, new differs from old, confirm equals new. Only the first failing rule is shown.
     * For example, if old and new are both "pass1" and the new one passes isPasswordValid, the
     * same-as-old alert appears even though the confirmation matches. Because of the trim, "
     * pass1" and "pass1" count as equal.
     */
    private fun doChangePassword() {
        val edtOldPass = requireView().findViewById<InputPasswordLoginView>(R.id.old_pass)
        val strOldPass = edtOldPass.text.toString().trim()
        val edtNewPass = requireView().findViewById<InputPasswordLoginView>(R.id.new_pass)
        val strNewPass = edtNewPass.text.toString().trim()
        val edtNewPassConfirm = requireView().findViewById<InputPasswordLoginView>(R.id.new_pass_confirm)
        val strNewPassConfirm = edtNewPassConfirm.text.toString().trim()
        if (TextUtils.isEmpty(strOldPass)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.old_pass))
            )
        } else if (TextUtils.isEmpty(strNewPass)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.new_pw))
            )
        } else if (TextUtils.isEmpty(strNewPassConfirm)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.confirm_password))
            )
        } else if (!VerifyUtils.isPasswordValid(strNewPass)) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification), getString(R.string.new_pass_invalid)
            )
        } else if (strOldPass.equals(strNewPass)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.new_pass_not_same_old_pass)
            )
        } else if (!strNewPass.equals(strNewPassConfirm)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.confirm_new_pass_invalid)
            )
        } else {
            // A fresh submit gets the full retry budget regardless of earlier attempts.
            mCountCallApi = 0
            callApiChangePassword(strOldPass, strNewPass)
        }
    }

    private fun callApiChangePassword(oldPass: String, newPass: String) {
        // On a retry the previous progress dialog may still be showing; it is dismissed and the
        // calling thread sleeps 400 ms before a new dialog is built and shown.
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog?.dismiss()
            try {
                Thread.sleep(400)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        initProgressDialog()
        mProgressDialog?.show()

        // The value from getCustomerToken becomes the first field of the request, ahead of the old
        // and new passwords.
        val userId = AppTokenManager.getInstance().getCustomerToken(context)
        val changePwData = ChangePasswordRequest(userId, oldPass, newPass)
        val callApi = ApiUtils.getUserServiceOauth2().changePassword(changePwData)
        // Counted before dispatch, so refreshTokenCompleted sees a total that includes this
        // request.
        mCountCallApi++
        ApiCallListener.callApiUat(activity, callApi, API_NAME_CHANGE_PASSWORD, object : ApiResponseListener<ChangePasswordResponse> {
            override fun success(strApiName: String, response: ChangePasswordResponse?) {
                // Callbacks can arrive after the dialog is gone; getString and requireActivity
                // need an attached fragment, so every handler returns early when not added.
                if (!isAdded) {
                    return
                }
                mProgressDialog?.dismiss()
                // A null body only hides the progress dialog; this dialog stays open with no
                // message.
                if (response != null) {
                    AppUtils.hideSoftKeyboard(requireActivity(), view)
                    dismiss()
                    showDialogUpdateSuccess()
                }
            }

            override fun error(strApiName: String, error: String) {
                if (!isAdded) {
                    return
                }
                mProgressDialog?.dismiss()
                var msg = error
                // Only the exact error text (ignoring case) is remapped; any other error string is
                // shown as received.
                if (API_ERROR_400.equals(error, ignoreCase = true)) {
                    msg = getString(R.string.old_password_incorrect)
                }
                AppUtils.showAlertMsg(context, getString(R.string.error), msg)
            }

            override fun failure(strApiName: String, message: String) {
                if (!isAdded) {
                    return
                }
                mProgressDialog?.dismiss()
                AppUtils.showAlertMsg(context, getString(R.string.error), message)
            }

            override fun refreshTokenCompleted(strApiName: String?) {
                if (!isAdded) {
                    return
                }
                // Refreshes reported for other API names are ignored here.
                if (API_NAME_CHANGE_PASSWORD == strApiName) {
                    // Give up after too many retries caused by token refreshes
                    if (mCountCallApi > 2) {
                        mCountCallApi = 0
                        mProgressDialog?.dismiss()
                        CallApiHelper.showAlertSessionExpired(activity)
                    } else {
                        // Re-sends with the same captured passwords and a new listener, so each
                        // retry goes through these same handlers and counter check.
                        callApiChangePassword(oldPass, newPass)
                    }
                }
            }
        })
    }

    /**
     * Reads the stored refresh token and sends it to the refresh endpoint. On success both new
     * tokens are saved; errors and failures are only logged.
     */
    private fun callApiRefreshToken(context: Activity) {
        val refreshToken = AppTokenManager.getInstance().getRefreshToken(context)
        val data = UserRefreshToken(refreshToken)
        val responseCall = ApiUtils.getUserServiceOauth2().refreshToken(data)
        ApiCallListener.callApiRefreshToken(responseCall,
            "RefreshToken",
            object : ApiRefreshResponseListener<Oauth2LoginData> {
                override fun success(strApiName: String, response: Oauth2LoginData?) {
                    // A null response leaves the stored tokens unchanged.
                    response?.let {
                        AppTokenManager.getInstance().setAccessToken(context, it.accessToken)
                        AppTokenManager.getInstance().setRefreshToken(context, it.refreshToken)
                        LogUtils.d("User token updated")
                        LogUtils.d("Refresh token updated")
                    }
                }

                override fun error(strApiName: String, error: String) {
                    LogUtils.e("$strApiName error: $error")
                }

                override fun failure(strApiName: String, error: String) {
                    LogUtils.e("$strApiName failure: $error")
                }
            })
    }

    /**
     * show dialog update success
     */
    private fun showDialogUpdateSuccess() {
        // Title, message and button label are passed in that order.
        val acceptDialog = AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.update_password_success),
            getString(R.string.close)
        )
        acceptDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            // Confirming is the only path in this code that calls doLogout after a password
            // change.
            override fun onConfirmed() {
                acceptDialog.dismiss()
                accountViewModel.doLogout()
            }
        })
        // Shown through this fragment's fragment manager under a fixed tag.
        acceptDialog.show(requireFragmentManager(), "UpdatePasswordSuccess")
    }

    /**
     * Builds a progress dialog with a processing message, a spinner and no cancel button, and
     * makes it non-cancelable. It overwrites the field without dismissing the old instance;
     * callApiChangePassword dismisses that one first if it is showing.
     */
    private fun initProgressDialog() {
        mProgressDialog = ProcessDialog.Builder(context)
            .setMsg(getString(R.string.processing))
            .showProgressBar(true)
            .showCancelButton(false)
            .build()
        mProgressDialog?.setCancelable(false)
    }
}

/*
 * Collects a one-time code typed into an OtpView and submits it either to confirm a password reset
 * or to activate an account, depending on a flag in the fragment arguments. newInstance packs the
 * user id, e-mail or phone and flags into a Bundle, and onCreateView copies them into fields.
 * Pressing verify first asks Firebase for an instance token, then handleVerification builds the
 * request, shows a progress dialog and branches to confirmResetPassword or activeAccount. Every
 * API callback dismisses that dialog and shows a message, and on success the fragment leaves
 * through one or two back presses. The host activity calls showUIWhenShowKeyboard and
 * hideUIWhenShowKeyboard to relayout around the keyboard.
 */
package com.galrelia.smarthome.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.mukesh.OtpView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData
import com.galrelia.smarthome.service.model.user.UserRefreshResponse
import com.galrelia.smarthome.service.model.user.UserVerificationRequest
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog

/**
 * Fields are filled from arguments in onCreateView and read by the request methods. progressDialog
 * is shared by all four requests and replaced each time initProgressDialog runs.
 */
class SubmitOtpFragment : Fragment() {
    /**
     * Saved as the customer id through AppTokenManager when either verification succeeds.
     */
    var userId: String? = null
    /**
     * Sent in every request built here and saved as the customer token on success. It becomes an
     * empty string when the argument is missing.
     */
    var emailOrPhone: String? = null
    /**
     * When true, both verify and resend use the password-reset endpoints. When false, they use the
     * account-activation endpoints.
     */
    private var isVerificationRequest = false
    private var verificationOtp: String? = null
    var progressDialog: ProcessDialog? = null
    /**
     * Only affects activation success. When true, one back press is performed instead of two.
     */
    var isActiveAccountLogin = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_verification_code_two, container, false)
        setMarginStatusBar(view, R.id.height_status_bar)
        val bundle = arguments
        if (bundle != null) {
            userId = bundle.getString(USER_ID, "")
            emailOrPhone = bundle.getString(PHONE_EMAIL, "")
            LogUtils.e("onCreateView   $userId    $emailOrPhone")
            isVerificationRequest = bundle.getBoolean(VERIFICATION_REQUEST, false)
            // ACTIVE_ACCOUNT_LOGIN is read only when VERIFICATION_REQUEST is present. newInstance
            // always writes that key, and it writes ACTIVE_ACCOUNT_LOGIN only when it is true, so
            // the default false covers the other case.
            if (bundle.containsKey(VERIFICATION_REQUEST)) {
                isActiveAccountLogin = bundle.getBoolean(ACTIVE_ACCOUNT_LOGIN, false)
            }
            if (!emailOrPhone.isNullOrEmpty()) {
                val txtTxtNote = view.findViewById<MaterialTextView>(R.id.textNote)
                // The otp_guide string is used as a format pattern with emailOrPhone inserted, so
                // the note names where the code was sent.
                if (txtTxtNote != null) txtTxtNote.text = String.format(getString(R.string.otp_guide), emailOrPhone)
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handle back button click.
        val imgBackButton = view.findViewById<AppCompatImageView>(R.id.buttonBack)
        imgBackButton?.setOnClickListener { activity?.onBackPressed() }
        // Touches on the root view hide the soft keyboard. Returning true consumes every touch
        // that reaches the root.
        view.setOnTouchListener(View.OnTouchListener { v: View?, event: MotionEvent? ->
            AppUtils.hideSoftKeyboard(activity)
            true
        })
        val otpView = view.findViewById<OtpView>(R.id.otpView)
        // The verify button is enabled only when the OtpView reports a completed code.
        otpView?.setOtpCompletionListener { otp: String? ->
            verificationOtp = otp
            this.view!!.findViewById<AppCompatButton>(R.id.btn_verify)!!.isEnabled = true
        }
        val txtOtp = view.findViewById<OtpView>(R.id.otpView)
        txtOtp?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Together with the completion listener, this keeps verify enabled only while a
                // full code is present. For example, deleting one character from a six-character
                // code leaves length 5 and disables the button again.
                if (s.toString().length < 6) {
                    this@SubmitOtpFragment.view!!.findViewById<AppCompatButton>(R.id.btn_verify)!!.isEnabled = false
                }
            }
        })
        val titleResend = view.findViewById<MaterialTextView>(R.id.titleResend)
        // Resend asks for a new code by calling handleForgetPassword or handleResendVerification,
        // chosen by the same flag as verify. Both send only emailOrPhone.
        titleResend?.setOnClickListener {
            if (isVerificationRequest) {
                handleForgetPassword()
            } else {
                handleResendVerification()
            }
        }
        // The code sent is read from the OtpView's current text at click time.
        this.view!!.findViewById<AppCompatButton>(R.id.btn_verify).setOnClickListener {
            val otpView = this.view!!.findViewById<OtpView>(R.id.otpView)
            getFirebaseToken(otpView!!.text.toString())
        }
    }

    /**
     * The token request is asynchronous, so verification starts only in its listener. If the
     * fragment is no longer added, the result is dropped. A failed task still verifies, with an
     * empty token. A successful task with a null result does nothing, and no progress dialog
     * appears because handleVerification is never reached.
     */
    private fun getFirebaseToken(otp: String) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult?> { task ->
            if (!isAdded) return@OnCompleteListener
            if (!task.isSuccessful) {
                handleVerification("", otp)
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }
            if (task.result == null) return@OnCompleteListener
            val token = task.result!!.token

            Log.d(TAG, "FirebaseToken: $token")
            handleVerification(token, otp)
        })
    }

    /**
     * firebaseToken travels inside the request next to the code and emailOrPhone. The progress
     * dialog is shown here, before the branch, and each API callback dismisses it.
     */
    private fun handleVerification(firebaseToken: String?, verificationCode: String) {
        val userRequest = UserVerificationRequest(emailOrPhone, verificationCode, firebaseToken)
        initProgressDialog()
        progressDialog?.show()
        if (isVerificationRequest) {
            confirmResetPassword(userRequest)
        } else {
            activeAccount(userRequest)
        }
    }

    /**
     * Submits the code to the reset-password verification endpoint. Success first stores the id
     * and token, then shows one of two dialogs, and confirming either dialog performs two back
     * presses.
     */
    private fun confirmResetPassword(userRequest: UserVerificationRequest) {
        val call = ApiUtils.getUserServiceOauth2().forgetPasswordVerification(userRequest)
        ApiCallListener.callApiUat(activity, call, API_NAME_FORGET_PASSWORD_VERIFY, object : ApiResponseListener<UserRefreshResponse?> {
            override fun success(strApiName: String?, response: UserRefreshResponse?) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppTokenManager.getInstance().setCustomerId(context, userId)
                AppTokenManager.getInstance().setCustomerToken(context, emailOrPhone)
                // A non-null body shows the register_success text in an AcceptDialog. A null body
                // shows the new_password_sent alert instead.
                if (response != null) {
                    val dialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.register_success), getString(R.string.ok))
                    dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            backFragment()
                            backFragment()
                        }
                    })
                    // The dialog cannot be cancelled, so it closes only through its confirm
                    // button, which also performs the back navigation.
                    dialog.isCancelable = false
                    dialog.show(activity!!.supportFragmentManager, "")
                } else {
                    AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.new_password_sent), object : SingletonAlertDialog.AlertConfirmListener {
                        override fun onConfirm() {
                            backFragment()
                            backFragment()
                        }
                    })
                }
            }

            // Failure and error both just dismiss the progress dialog and show the text received
            // from ApiCallListener, so the user stays on this screen and can retry.
            override fun failure(strApiName: String, message: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }

            override fun error(strApiName: String, error: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), error)
            }
        })
    }

    /**
     * Submits the code to the activation endpoint, returning Oauth2LoginData. The flow matches
     * confirmResetPassword, except confirming pops two entries normally and one when
     * isActiveAccountLogin is set.
     */
    private fun activeAccount(userRequest: UserVerificationRequest) {
        val call = ApiUtils.getUserServiceOauth2().verification(userRequest)
        ApiCallListener.callApiUat(activity, call, API_NAME_VERIFY_OTP, object : ApiResponseListener<Oauth2LoginData?> {
            override fun success(strApiName: String?, response: Oauth2LoginData?) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                // The id and token are stored before either dialog appears, so they persist even
                // if navigation never happens.
                AppTokenManager.getInstance().setCustomerId(context, userId)
                AppTokenManager.getInstance().setCustomerToken(context, emailOrPhone)
                if (response != null) {
                    val dialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.register_success), getString(R.string.ok))
                    dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            backFragment()
                            if (!isActiveAccountLogin) {
                                backFragment()
                            }
                        }
                    })
                    dialog.isCancelable = false
                    dialog.show(activity!!.supportFragmentManager, "")
                } else {
                    // A null body still counts as success here and shows the same register_success
                    // text through an alert.
                    AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.register_success), object : SingletonAlertDialog.AlertConfirmListener {
                        override fun onConfirm() {
                            backFragment()
                            if (!isActiveAccountLogin) {
                                backFragment()
                            }
                        }
                    })
                }
            }

            override fun failure(strApiName: String, message: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }

            override fun error(strApiName: String, error: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }

                AppUtils.showAlertMsg(context, getString(R.string.notification), error)
            }
        })
    }

    /**
     * Requests a new activation code for emailOrPhone. The response body is Void, so success only
     * shows a confirmation message, and refreshTokenCompleted is a no-op.
     */
    private fun handleResendVerification() {
        val userRequest = UserVerificationRequest(emailOrPhone)
        val call = ApiUtils.getUserServiceOauth2().resendVerification(userRequest)
        initProgressDialog()
        progressDialog?.show()
        ApiCallListener.callApiUat(activity, call, API_NAME_RESEND_VERIFICATION, object : ApiResponseListener<Void?> {
            override fun success(strApiName: String?, response: Void?) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }

                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.verification_sent_successful))
            }

            override fun failure(strApiName: String, message: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }

            override fun error(strApiName: String, error: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), error)
            }

            override fun refreshTokenCompleted(strApiName: String) {}
        })
    }

    /**
     * Requests a new password-reset code for emailOrPhone. Unlike the other callbacks, success
     * shows the alert before dismissing the progress dialog.
     */
    private fun handleForgetPassword() {
        val userRequest = UserVerificationRequest(emailOrPhone)
        val call = ApiUtils.getUserServiceOauth2().forgetPassword(userRequest)
        initProgressDialog()
        progressDialog?.show()
        ApiCallListener.callApiUat(activity, call, API_NAME_FORGET_PASSWORD, object : ApiResponseListener<Void?> {
            override fun success(strApiName: String?, response: Void?) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.verification_sent_successful))
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
            }

            override fun failure(strApiName: String, message: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }

            override fun error(strApiName: String, error: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                AppUtils.showAlertMsg(context, getString(R.string.notification), error)
            }

            override fun refreshTokenCompleted(strApiName: String) {}
        })
    }

    /**
     * Builds a fresh non-cancelable dialog with a progress bar and no cancel button. If the
     * previous dialog is still showing, it is dismissed first, and the calling thread is blocked
     * for 400 ms before the new one is built.
     */
    private fun initProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
            try {
                Thread.sleep(400)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        progressDialog = ProcessDialog.Builder(context)
                .setMsg(getString(R.string.processing))
                .showProgressBar(true)
                .showCancelButton(false)
                .build()
        progressDialog?.setCancelable(false)
    }

    /**
     * Each call triggers the activity's back handling once. Callers call it twice to leave two
     * screens. It does nothing once the fragment is detached.
     */
    fun backFragment() {
        if (activity != null) {
            activity!!.onBackPressed()
        }
    }

    /**
     * Sizes the placeholder view with id resId to the status bar height. This needs the host
     * activity to be a LoginActivity, because of the cast and the non-null assertion.
     */
    private fun setMarginStatusBar(v: View, resId: Int) {
        val view = v.findViewById<View>(resId)
        val params = view.layoutParams
        params.height = (activity as LoginActivity?)!!.statusBarHeight
        view.layoutParams = params
    }

    /**
     * Moves the guideline to 11.5% of the parent's height and stretches viewTmp to the keyboard
     * height minus the status bar height. For example, a 900 px keyboard with a 60 px status bar
     * gives 840 px. It also swaps the two background images.
     */
    fun showUIWhenShowKeyboard(heightKeyboard: Int) {
        // Move guideline up
        val guideline = view?.findViewById<Guideline>(R.id.guidelineH2)
        // The cast to ConstraintLayout.LayoutParams runs before the null check on the guideline,
        // so a missing guideline fails here.
        val params = guideline?.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = 0.115f
        guideline!!.layoutParams = params

        // Stretch placeholder view to the keyboard height
        val viewTmp = view?.findViewById<View>(R.id.viewTmp)
        val paramsTmp = viewTmp?.layoutParams
        if (paramsTmp != null) {
            paramsTmp.height = heightKeyboard - (activity as LoginActivity?)!!.statusBarHeight
        }
        viewTmp?.layoutParams = paramsTmp
        viewTmp?.requestLayout()
        val imgLightCenter = view?.findViewById<AppCompatImageView>(R.id.imageTopLeft)
        imgLightCenter?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.VISIBLE
    }

    /**
     * Reverses showUIWhenShowKeyboard. The guideline goes back to 41.5%, viewTmp collapses to
     * height 0, and the image visibilities are restored.
     */
    fun hideUIWhenShowKeyboard() {
        // Move guideline back down
        val guideline = view?.findViewById<Guideline>(R.id.guidelineH2)
        val params = guideline?.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = 0.415f
        guideline!!.layoutParams = params

        // Collapse placeholder view
        val viewTmp = view?.findViewById<View>(R.id.viewTmp)
        val paramsTmp = viewTmp?.layoutParams
        if (paramsTmp != null) {
            paramsTmp.height = 0
        }
        viewTmp?.layoutParams = paramsTmp
        viewTmp?.requestLayout()
        val imgLightCenter = view?.findViewById<AppCompatImageView>(R.id.imageTopLeft)
        imgLightCenter?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.INVISIBLE
    }

    /**
     * The API name constants are passed to ApiCallListener.callApiUat to label each request and
     * are echoed back as strApiName in the callbacks.
     */
    companion object {
        const val TAG = "SubmitOtpFragment"
        private const val USER_ID = "user_id"
        private const val PHONE_EMAIL = "phone_email"
        private const val VERIFICATION_REQUEST = "verification_request"
        private const val ACTIVE_ACCOUNT_LOGIN = "active_account_login"
        const val OTP_WRONG = "Wrong activation code."
        const val OTP_NOT_EXPIRED = "OTP old has not expired"
        const val API_NAME_VERIFY_OTP = "VerificationOTP"
        const val API_NAME_FORGET_PASSWORD = "ForgetPasswordOTP"
        const val API_NAME_FORGET_PASSWORD_VERIFY = "ConfirmResetPassword"
        const val API_NAME_RESEND_VERIFICATION = "ResendVerification"
        /**
         * userName is stored under PHONE_EMAIL and is read back as emailOrPhone.
         * ACTIVE_ACCOUNT_LOGIN is added only when true, which relies on the false default in
         * onCreateView.
         */
        fun newInstance(userId: String, userName: String, isVerificationRequest: Boolean, isActiveAccountLogin: Boolean = false): SubmitOtpFragment {
            val fragment = SubmitOtpFragment()
            val bundle = Bundle()
            bundle.putString(USER_ID, userId)
            bundle.putString(PHONE_EMAIL, userName)
            bundle.putBoolean(VERIFICATION_REQUEST, isVerificationRequest)
            if (isActiveAccountLogin) {
                bundle.putBoolean(ACTIVE_ACCOUNT_LOGIN, isActiveAccountLogin)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}

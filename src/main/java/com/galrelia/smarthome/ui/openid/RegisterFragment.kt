/*
 * Runs the sign-up form of the OAuth2 login flow: the user enters an email or a phone number, plus
 * a password and its confirmation. It checks them and sends a register request through ApiUtils
 * and ApiCallListener. On success it saves the returned account as UserData and adds
 * SubmitOtpFragment to the activity's login_content container. The register button works only
 * while both password fields hold text; the two text listeners and enableLoginButton keep the
 * isRegisterEnable flag in step with them. The host activity must be a LoginActivity, because the
 * status-bar spacer and the keyboard layout code read its statusBarHeight.
 */
package com.galrelia.smarthome.ui.openid

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.openid.Oauth2RegisterRequest
import com.galrelia.smarthome.service.model.openid.Oauth2User
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.login.BottomAgreementLayout
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.ui.login.SubmitOtpFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.view.edittext.validate.OnValidateTextListener
import com.galrelia.smarthome.utils.view.edittext.validate.ValidateEditText

class RegisterFragment : Fragment() {

    /**
     * Dialog shown while the register call runs; it is rebuilt by initProgressDialog before each
     * request and dismissed at the start of every callback.
     */
    private var progressDialog: ProcessDialog? = null

    /**
     * Only enableLoginButton writes this flag; the register click handler checks it, since the
     * button itself stays clickable and only its background changes.
     */
    private var isRegisterEnable: Boolean = false

    companion object {

        /**
         * Used as the prefix of the log line written when the register response body is null.
         */
        const val TAG = "Oauth2RegisterFragment2"
        /**
         * Passed to ApiCallListener.callApiUat as the api name and handed back to the callbacks.
         */
        const val API_NAME_REGISTER = "RegisterOauth2"

        /**
         * Case-sensitive substring looked for in the server's error text; a match swaps the raw
         * text for the localized account-exists message.
         */
        const val ALREADY_EXISTS = "already exists"

        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }
    }

    /**
     * Inflates the layout and sizes the status-bar spacer. A touch on the root view hides the
     * keyboard, and returning true consumes that touch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register_openid_two, container, false)
        // Casts the activity to LoginActivity, so hosting this fragment in any other activity
        // throws ClassCastException here.
        setMarginStatusBar(view, R.id.height_status_bar)
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }
        return view
    }

    /**
     * Sets up icons and click handlers first, then the password text listeners, and finally starts
     * with the register button in its disabled look.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initEditTextField()

        //Initial button enter login is enable or not
        requireView().findViewById<AppCompatButton>(R.id.buttonRegister).setOnClickListener{
            // Taps are ignored until both password fields have text; the full field checks run
            // only inside attemptCreateAcc.
            if (isRegisterEnable)
                attemptCreateAcc()
        }
        requireView().findViewById<AppCompatImageView>(R.id.buttonBack)
            .setColorFilter(resources.getColor(R.color.white),PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<AppCompatImageView>(R.id.buttonBack).setOnClickListener {
            AppUtils.hideSoftKeyboard(activity)
            activity?.onBackPressed()
        }

        // The whole policy row opens the agreement bottom sheet, not just its text.
        requireView().findViewById<LinearLayout>(R.id.linear_policy).setOnClickListener{
            showPolicy()
        }

        this.initTextWatcher()

        enableLoginButton(false)

        // Keeps the confirm field from starting out focused.
        requireView().findViewById<ValidateEditText?>(R.id.txt_confirm_password)?.clearFocus()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Sets the left icons of the four input fields and replaces the hint of the confirm field with
     * the confirm-your-password string.
     */
    private fun initEditTextField() {
        requireView().findViewById<ValidateEditText>(R.id.txt_email).setLeftIcon(R.drawable.ic_email_account)
        requireView().findViewById<ValidateEditText>(R.id.txt_phone).setLeftIcon(R.drawable.ic_phone_account)
        requireView().findViewById<ValidateEditText>(R.id.txt_password).setLeftIcon(R.drawable.ic_baseline_lock_24)
        requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).setLeftIcon(R.drawable.ic_baseline_lock_24)
        requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).setTextHint(resources.getString(R.string.confirm_your_password))
    }

    /**
     * Replaces any dialog still showing with a fresh one that has a progress bar and neither a
     * cancel button nor back-key cancel, so it stays up until a callback dismisses it.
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
        progressDialog =ProcessDialog.Builder(context)
            .setMsg(getString(R.string.processing))
            .showProgressBar(true)
            .showCancelButton(false)
            .build()
        progressDialog?.setCancelable(false)
    }

    /**
     * Checks the form in order and stops at the first failure, showing an alert and then focusing
     * the field at fault. An empty email selects the phone path, which requires a phone number. A
     * non-empty email selects the email path, where the phone number is optional but still checked
     * if present. For example, email "" with a valid phone and matching passwords builds ("",
     * phone, pass, phone). A valid email with the phone left empty builds (email, "", pass,
     * email).
     */
    private fun attemptCreateAcc() {

        // The trim predicate drops leading and trailing spaces and control characters, so input
        // made only of spaces counts as empty.
        val inputPhone = requireView().findViewById<ValidateEditText?>(R.id.txt_phone)?.getText()?.trim { it <= ' ' }.orEmpty()
        val inputEmail = requireView().findViewById<ValidateEditText?>(R.id.txt_email)?.getText()?.trim { it <= ' ' }.orEmpty()
        val inputPass = requireView().findViewById<ValidateEditText?>(R.id.txt_password)?.getText()?.trim { it <= ' ' }.orEmpty()
        val registerRequest: Oauth2RegisterRequest
        if (inputEmail.isEmpty())  { //Phone register
            //If wrong phone pattern -> show error
           if (inputPhone.isEmpty()) {
                val errorMsg = getString(R.string.enter_email_or_phone)
                showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
                return
            } else if (!inputPhone.isEmpty()) { // Check input
               if (inputPhone.isEmpty()){
                   val errorMsg = getString(R.string.phone_number_invalid)
                   showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
                   return;
                } else if (requireView().findViewById<ValidateEditText>(R.id.txt_phone) != null && !requireView().findViewById<ValidateEditText>(R.id.txt_phone).validateText(inputPhone)) {
                   val strErrorMsg = getString(R.string.phone_number_invalid)
                   showErrorWhenRegister(strErrorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
                   return;
               }
               // Password checks run in this order: not empty, the password field's own rule, then
               // the confirm field matching the trimmed password.
               if (inputPass.isEmpty()) {
                  val errorMsg = getString(R.string.error_invalid_password)
                  showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_password).getEditText())
                  return
               } else if (requireView().findViewById<ValidateEditText?>(R.id.txt_password) != null
                       && !requireView().findViewById<ValidateEditText>(R.id.txt_password).validateText(inputPass)) {
                  val errorMsg = getString(R.string.error_invalid_password)
                  showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_password).getEditText())
                  return
               } else if (requireView().findViewById<ValidateEditText?>(R.id.txt_confirm_password) != null
                       && !requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).validateTextMatch(inputPass)) {
                  val errorMsg = getString(R.string.password_does_not_match)
                  showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).getEditText())
                  return
               }
               //Init Oauth2RegisterRequest: phone:phone
               registerRequest = Oauth2RegisterRequest("",inputPhone,inputPass,inputPhone)
           } else {
               val errorMsg = getString(R.string.phone_number_invalid)
               showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
               return
           }

        } else {
            //If wrong email pattern -> show error
           if (inputEmail.isEmpty()){
               val errorMsg = getString(R.string.email_invalid)
               showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_email).getEditText())
               return
            } else if (requireView().findViewById<ValidateEditText?>(R.id.txt_email) != null && !requireView().findViewById<ValidateEditText>(R.id.txt_email).validateText(inputEmail)) {
               val strErrorMsg = getString(R.string.email_invalid)
               showErrorWhenRegister(strErrorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_email).getEditText())
               return
            }
           // In the email path the phone number is checked only when one was typed.
           if (!inputPhone.isEmpty()) {
               if (inputPhone.isEmpty()) {
                   val errorMsg = getString(R.string.phone_number_invalid)
                   showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
                   return;
               } else if (requireView().findViewById<ValidateEditText>(R.id.txt_phone) != null && !requireView().findViewById<ValidateEditText>(R.id.txt_phone).validateText(inputPhone)) {
                   val errorMsg = getString(R.string.phone_number_invalid)
                   showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_phone).getEditText())
                   return;
               }
           }
            //Check input
            if (inputPass.isEmpty()) {
                val errorMsg = getString(R.string.error_invalid_password)
                showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_password).getEditText())
                return
            } else if (requireView().findViewById<ValidateEditText>(R.id.txt_password) != null
                    && !requireView().findViewById<ValidateEditText>(R.id.txt_password).validateText(inputPass)) {
                val errorMsg = getString(R.string.error_invalid_password)
                showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_password).getEditText())
                return
            } else if (requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password) != null
                    && !requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).validateTextMatch(inputPass)) {
                val errorMsg = getString(R.string.password_does_not_match)
                showErrorWhenRegister(errorMsg, requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).getEditText())
                return
            }

            //Init Oauth2RegisterRequest: email:email
            registerRequest = Oauth2RegisterRequest(inputEmail,inputPhone,inputPass,inputEmail)
        }
        // Only reached when every check above passed, with registerRequest set in exactly one
        // branch.
        handleRegister(registerRequest)
    }

    //Request register to Server
    private fun handleRegister(registerRequest: Oauth2RegisterRequest) {

        // The call is built before the dialog appears; callApiUat executes it with the activity
        // and reports to one of the three callbacks below.
        val call = ApiUtils.getUserServiceOauth2().registerOauth2(registerRequest)
        initProgressDialog()
        progressDialog?.show()
        ApiCallListener.callApiUat(activity, call, API_NAME_REGISTER, object : ApiResponseListener<Oauth2User> {
            override fun success(api: String?, `object`: Oauth2User?) {
                progressDialog?.dismiss()
                if ( `object`!= null) {
                    progressDialog?.dismiss()

                    // Copies the response into UserData, using the returned id for both id and
                    // user id.
                    val data = UserData()
                    data.setId(`object`.id)
                    data.setUserId(`object`.id)
                    data.setUsername(`object`.username)
                    data.email = `object`.email
                    // When the response has no email, the account's username is taken as its phone
                    // number. For example, username "0912345678" with email null gives phone
                    // "0912345678", while a response with an email gives phone "".
                    data.phone = if (`object`.email.isNullOrEmpty()) `object`.username else ""
                    data.setActivated(!`object`.inactive!!)
                    // The role is read from AppTokenManager rather than from the register
                    // response.
                    data.setRole(AppTokenManager.getInstance().getAccountRole(context))
                    // Saves the user data before moving on to the OTP screen.
                    UserPreferencesUtils.setUserData(context,data)

                    jumpToSubmitOtp(`object`)
                } else {
                    // A null body only logs; the dialog is already dismissed and the user stays on
                    // the form without any message.
                    LogUtils.d("$TAG response NULL")
                }
            }
            override fun error(api: String, error: String) {
                progressDialog?.dismiss()
                // Defaults to the server's text. For example, "User already exists" is replaced by
                // the localized register_account_exists string, while any other text, including an
                // empty one, is shown as is.
                var messError = error
                if(!TextUtils.isEmpty(error)){
                    if(error.contains(ALREADY_EXISTS)){
                        messError = getString(R.string.register_account_exists)
                    }
                }
                AppUtils.showAlertMsg(context,getString(R.string.notification),messError)
            }

            override fun failure(api: String, error: String) {
                progressDialog?.dismiss()
                // The failure text is shown unchanged in the same notification alert.
                AppUtils.showAlertMsg(context,getString(R.string.notification),error)
            }
        })
    }

    /**
     * The isAdded guard returns early when the fragment is detached, so getString and
     * requireFragmentManager are never reached in that state. The dialog is shown with an empty
     * tag.
     */
    private fun showErrorWhenRegister(msg: String, view: View?) {
        if (!isAdded) {
            return
        }
        val dialog = AcceptDialog.newInstance(
            getString(R.string.notification),
            msg,
            getString(R.string.ok)
        )
        dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                // The Handler binds to the current thread's looper, here the main thread, and runs
                // the focus and keyboard step 300 ms after OK is tapped.
                Handler().postDelayed(
                    {
                        view!!.requestFocusFromTouch()
                        AppUtils.showSoftKeyboard(context, view)
                    },
                    300
                )
            }
        })
        dialog.show(requireFragmentManager(), "")
    }

    /**
     * Opens the agreement bottom sheet with its buttons hidden, using this fragment's own fragment
     * manager; nothing happens when that manager is null.
     */
    private fun showPolicy() {
        val fragmentManager: FragmentManager? = getFragmentManager()
        if (fragmentManager != null) {
            val bottomSheetDialog = BottomAgreementLayout.getInstance()
            bottomSheetDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
            bottomSheetDialog.setHideButton(true)
            bottomSheetDialog.show(fragmentManager, "")
        }
    }

    /**
     * Adds the OTP screen on top of this one in the activity's login_content container, tagged
     * "SubmitOtpFragment". A null id or username is passed as an empty string.
     */
    private fun jumpToSubmitOtp(response: Oauth2User) {
        FragmentUtils.addFragment(
                activity?.supportFragmentManager,
                SubmitOtpFragment.newInstance(
                        response.id?:"",response.username?:"",false),
            R.id.login_content, true, true, "SubmitOtpFragment")
    }

    private fun setMarginStatusBar(v: View, resID: Int) {
        val heightStatusBar = v.findViewById<View>(resID)
        val params = heightStatusBar.layoutParams
        // The spacer height equals the host LoginActivity's status bar height, so the content
        // starts below the status bar.
        params.height = (activity as LoginActivity).statusBarHeight
        heightStatusBar.layoutParams = params
    }

    /**
     * Each field's listener also reads the other field, so the button turns on only when both are
     * non-empty. For example, password "abc" with an empty confirm gives false, and then typing
     * "a" in confirm gives true. Whether the two match is checked only on submit.
     */
    private fun initTextWatcher() {
        if (requireView().findViewById<ValidateEditText>(R.id.txt_password) != null) {
            requireView().findViewById<ValidateEditText>(R.id.txt_password).setOnTextChange(object : OnValidateTextListener.OnTextChanged {
                override fun onChanged(str: String) {
                    enableLoginButton(str.isNotEmpty() && !requireView().findViewById<ValidateEditText?>(R.id.txt_confirm_password)?.getText().isNullOrEmpty())
                }

            })
        }
        if (requireView().findViewById<ValidateEditText?>(R.id.txt_confirm_password) != null) {
            requireView().findViewById<ValidateEditText>(R.id.txt_confirm_password).setOnTextChange(object : OnValidateTextListener.OnTextChanged {
                override fun onChanged(str: String) {
                    enableLoginButton(str.isNotEmpty() && !requireView().findViewById<ValidateEditText?>(R.id.txt_password)?.getText().isNullOrEmpty())
                }

            })
        }

        enableLoginButton(false)
    }

    /**
     * Does nothing once the fragment is detached; otherwise it stores the flag and swaps the
     * button background between the enabled and disabled drawables.
     */
    private fun enableLoginButton(isEnable: Boolean) {
        if (!isAdded) {
            return
        }
        isRegisterEnable = isEnable
        requireView().findViewById<AppCompatButton?>(R.id.buttonRegister)?.background = resources.getDrawable((if (isEnable) R.drawable.bg_button_login_enable else R.drawable.bg_button_login_disable))
    }



    /**
     * Public layout switch for when the soft keyboard opens; the caller passes the keyboard height
     * in pixels. It hides the top images, moves guidelineH2 up to 11.5% of the parent height, and
     * grows the viewTmp spacer. For example, a 900 px keyboard with an 80 px status bar gives an
     * 820 px spacer.
     */
    fun showUIWhenShowKeyboard(heightKeyboard: Int) {
        requireView().findViewById<AppCompatImageView>(R.id.imageTopLeft)?.visibility = View.INVISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.INVISIBLE

        // Change height of Guideline Horizontal
        val paramsGuideHorizontal: ConstraintLayout.LayoutParams =
            requireView().findViewById<Guideline>(R.id.guidelineH2)!!.layoutParams as ConstraintLayout.LayoutParams
        paramsGuideHorizontal.guidePercent = 0.115F
        requireView().findViewById<Guideline>(R.id.guidelineH2)!!.layoutParams =
            paramsGuideHorizontal

        // Change height
        val paramsTmp = requireView().findViewById<View>(R.id.viewTmp)?.layoutParams
        // Subtracts the status bar height because the content already starts below the spacer
        // sized in setMarginStatusBar.
        paramsTmp?.height = heightKeyboard - (activity as LoginActivity).statusBarHeight
        requireView().findViewById<View>(R.id.viewTmp)?.layoutParams = paramsTmp
        requireView().findViewById<View>(R.id.viewTmp)?.requestLayout()

        requireView().findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.VISIBLE
    }

    /**
     * Undoes showUIWhenShowKeyboard: shows the top images again, puts guidelineH2 back at 41.5%,
     * shrinks viewTmp to zero and hides the spare background image.
     */
    fun hideUIWhenShowKeyboard() {
        requireView().findViewById<AppCompatImageView>(R.id.imageTopLeft)?.visibility = View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.VISIBLE

        // Change height of Guideline Horizontal
        val paramsGuideHorizontal: ConstraintLayout.LayoutParams =
            requireView().findViewById<Guideline>(R.id.guidelineH2)!!.layoutParams as ConstraintLayout.LayoutParams
        paramsGuideHorizontal.guidePercent = 0.415F
        requireView().findViewById<Guideline>(R.id.guidelineH2)!!.layoutParams =
            paramsGuideHorizontal

        // Change height
        val paramsTmp = requireView().findViewById<View>(R.id.viewTmp)?.layoutParams
        paramsTmp?.height = 0
        requireView().findViewById<View>(R.id.viewTmp)?.layoutParams = paramsTmp
        requireView().findViewById<View>(R.id.viewTmp)?.requestLayout()

        requireView().findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.INVISIBLE
    }
}

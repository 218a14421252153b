/*
 * Runs the forgot-password screen: the user types an email or phone number, validateUserName
 * normalizes and checks it, and handleForgetPassword sends it to the forgot-password API, moving
 * to the OTP screen after a one-second delay on success or on the "otp_not_expire" error. A
 * two-page intro ViewPager above the form flips between its pages every three seconds on an
 * Hourglass timer that restarts itself, and a page-change listener keeps the two indicator images
 * in step. The timer is created in onViewCreated and stopped in onDestroyView, and the two public
 * keyboard methods pause and resume it while rearranging the layout. emailOrPhone and
 * progressDialog are shared between validation, the request and its asynchronous callbacks.
 */
package com.galrelia.smarthome.ui.login

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.user.UserVerificationRequest
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.openid.FirstIntroFragment
import com.galrelia.smarthome.ui.openid.IntroPagerAdapter
import com.galrelia.smarthome.ui.openid.SecondIntroFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.timerpause.Hourglass

class ForgetPasswordFragment : Fragment() {

    private lateinit var pagerAdapter: IntroPagerAdapter
    /**
     * Holds the intro pages given to the adapter; each onCreateView run appends the first and
     * second intro fragments to it.
     */
    private val lstFragment = ArrayList<Fragment>()
    /**
     * Created in onViewCreated; its finish callback restarts it, so it loops until stopTimer, and
     * the keyboard methods pause and resume it.
     */
    internal var mTimer: Hourglass? = null
    /**
     * Normalized input set by validateUserName and read later by handleForgetPassword and by the
     * delayed runnable in jumpToSubmitOtp.
     */
    internal var emailOrPhone: String? = null
    /**
     * Rebuilt by initProgressDialog for each request and dismissed at the start of every API
     * callback.
     */
    internal var progressDialog: ProcessDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_forget_password_two, container, false)
        // setMarginStatusBar casts the activity to LoginActivity, so this fragment must be hosted
        // by LoginActivity or the cast throws.
        setMarginStatusBar(view, R.id.height_status_bar)

        view.findViewById<AppCompatImageView>(R.id.buttonBack)?.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)

        lstFragment.add(FirstIntroFragment.newInstance())
        lstFragment.add(SecondIntroFragment.newInstance())

        pagerAdapter = IntroPagerAdapter(childFragmentManager, lstFragment)

        view.findViewById<ViewPager>(R.id.pagerIntro)?.apply {
            adapter = pagerAdapter
            // Returning true consumes every touch, so the user cannot swipe and pages change only
            // through the timer.
            setOnTouchListener { _, _ ->  true  }
        }

        view.findViewById<ViewPager>(R.id.pagerIntro)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Position 0 marks the first indicator selected and any other position marks the
            // second, which matches the two pages in the adapter.
            override fun onPageSelected(position: Int) {
                if (position == 0){
                    view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.setImageResource(R.drawable.ic_indicator_hoz_selected)
                    view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.setImageResource(R.drawable.ic_indicator_hoz_unselect)
                }else{
                    view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.setImageResource(R.drawable.ic_indicator_hoz_unselect)
                    view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.setImageResource(R.drawable.ic_indicator_hoz_selected)
                }

            }
        })

        view.findViewById<AppCompatImageView>(R.id.buttonBack)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                AppUtils.hideSoftKeyboard(activity)
                activity?.onBackPressed()
            }
        })

        // Tapping anywhere on the root view hides the keyboard; returning true consumes the touch.
        view.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                AppUtils.hideSoftKeyboard(activity)
                return true
            }
        })

        view.findViewById<TextInputEditText>(R.id.textUsername)?.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, e: KeyEvent?): Boolean {
                // IME_NULL is also accepted so a hardware Enter key triggers validation like the
                // Done action; returning true stops the default IME handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL){
                    validateUserName()
                    return true
                }
                return false
            }
        })

        view.findViewById<TextInputEditText>(R.id.textUsername)?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The send button is enabled only while the text is non-empty, so clearing to ""
                // disables it, while a single space enables it and is left for validateUserName to
                // reject.
                if (s != null)
                    setEnableBtnSend(s.toString() != null && s.toString().length > 0)
                else{
                    setEnableBtnSend(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The button runs the same validation as the keyboard Done action.
        view.findViewById<MaterialButton>(R.id.buttonSend)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                validateUserName()
            }
        })

        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With a 3000 ms duration, each finish toggles page 0 to 1 or 1 to 0 and starts the timer
        // again, so the pager alternates every three seconds.
        mTimer = object : Hourglass(3000){
            override fun onTimerFinish() {
                if (view?.findViewById<ViewPager>(R.id.pagerIntro)?.currentItem == 0){
                    view?.findViewById<ViewPager>(R.id.pagerIntro)?.setCurrentItem(1, true)
                }else{
                    view?.findViewById<ViewPager>(R.id.pagerIntro)?.setCurrentItem(0, true)
                }
                mTimer?.startTimer()
            }

            override fun onTimerTick(timeRemaining: Long) {
            }
        }
        mTimer?.startTimer()
    }

    override fun onDestroyView() {
        // Stopping the timer before the view is destroyed ends the page-flipping loop tied to this
        // view.
        mTimer?.stopTimer()

        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Focus and the soft keyboard are requested here, after the view exists; requireView
        // throws if there is no view.
        requireView().findViewById<TextInputEditText>(R.id.textUsername)?.requestFocus()

        AppUtils.showSoftKeyboard(requireActivity(), requireView().findViewById<TextInputEditText>(R.id.textUsername))
    }

    private fun setEnableBtnSend(isEnable: Boolean){
        // Does nothing when the fragment has no view.
        view?.findViewById<MaterialButton>(R.id.buttonSend)?.isEnabled = isEnable

    }

    /**
     * Example: "+84912345678" becomes "0912345678" and is then checked as a phone number,
     * "84912345678" is rejected at once with the invalid-email message, and empty or null text
     * shows the field-required message; only input that passes the phone or the email check
     * reaches handleForgetPassword.
     */
    private fun validateUserName() {
        emailOrPhone = view?.findViewById<TextInputEditText>(R.id.textUsername)?.text?.toString()
        if (emailOrPhone != null && emailOrPhone!!.isNotEmpty()) {
            // Turn the international "+84" prefix into the local "0" form
            emailOrPhone = if (emailOrPhone!!.indexOf("+84") == 0) {
                emailOrPhone!!.replaceFirst("+84", "0")
            } else {
                emailOrPhone
            }

            // Since a leading "+84" was already rewritten, this only catches input beginning with
            // a bare "84", which is rejected before the phone and email checks run.
            if (emailOrPhone!!.indexOf("84") == 0) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.error_invalid_email))
                return
            }
            if (!VerifyUtils.isPhoneNumberValid(emailOrPhone) && !VerifyUtils.isEmailValid(emailOrPhone)) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.error_invalid_email))
            } else {
                handleForgetPassword()
            }
        } else {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.email_error_field_required))
        }
    }

    private fun handleForgetPassword() {
        // The request carries the normalized emailOrPhone; the blocking dialog is shown before the
        // call starts and closed in whichever callback fires.
        val userVerRequest = UserVerificationRequest(emailOrPhone)

        val call = ApiUtils.getUserServiceOauth2().forgetPassword(userVerRequest)

        initProgressDialog()
        progressDialog?.show()

        // Every callback dismisses the dialog before the isAdded check, so the dialog is closed
        // even when the fragment has been detached and no alert is shown.
        ApiCallListener.callApiUat(activity, call, API_NAME, object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
                if (progressDialog != null) progressDialog!!.dismiss()
                jumpToSubmitOtp()
            }

            override fun error(strApiName: String, errorCode: String) {
                if (progressDialog != null) progressDialog!!.dismiss()
                if (!isAdded) return
                var msg: String

                // Codes are matched in order: "405" shows an alert and stays, "otp_not_expire"
                // proceeds to OTP entry as on success, "change_pass_after_15mins" and "400" pick a
                // message, and the inactive-account case uses contains, so it matches an errorCode
                // equal to or contained in that constant.
                if (ACCOUNT_NOT_EXISTS_CODE == errorCode) {
                    msg = getString(R.string.account_not_exists)
                    AppUtils.showAlertMsg(context, getString(R.string.notification), msg, object : SingletonAlertDialog.AlertConfirmListener{
                        override fun onConfirm() {
                        }
                    })
                    return
                } else if ("otp_not_expire" == errorCode) {
                    jumpToSubmitOtp()
                    return
                } else if ("change_pass_after_15mins" == errorCode) {
                    msg = getString(R.string.try_forget_password_after_15m)
                }else if ("400" == errorCode) {
                    msg = getString(R.string.couldnot_send_otp_reset_password)
                } else if (ACCOUNT_HAS_NOT_BEEN_ACTIVED.contains(errorCode)) {
                    msg = getString(R.string.your_account_has_not_been_actived)
                    // Confirming the inactive-account alert leaves this screen through the
                    // activity's back handling.
                    AppUtils.showAlertMsg(context, getString(R.string.notification), msg, object : SingletonAlertDialog.AlertConfirmListener {
                        override fun onConfirm() {
                            activity?.onBackPressed()
                        }
                    } )
                    return
                } else {
                    msg = getString(R.string.no_response_from_server)
                }
                // Reached only for the branches that did not return early: the 15-minute, "400"
                // and unknown-code messages.
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            }

            override fun failure(strApiName: String, message: String) {
                if (progressDialog != null) progressDialog!!.dismiss()
                if (!isAdded) return
                // Transport failures show the message passed to the callback unchanged.
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }
        })
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called from a thread with a
     * Looper, such as the main thread; after 1000 ms the runnable reads emailOrPhone as it is then
     * and replaces the fragment in R.id.login_content using the activity's fragment manager, which
     * is null if the fragment has been detached.
     */
    internal fun jumpToSubmitOtp() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val submitOtpFragment = SubmitOtpFragment.newInstance("", emailOrPhone?: "", true)
                FragmentUtils.replaceFragment(activity?.supportFragmentManager, submitOtpFragment, R.id.login_content, true, true,
                    "SubmitOtpFragment")
            }
        }, 1000)
    }

    private fun setMarginStatusBar(v: View, resId: Int) {
        val viewSetHeight = v.findViewById<View>(resId)
        val params = viewSetHeight.layoutParams
        // Sizes the placeholder view to the host's status bar height so the content starts below
        // the status bar.
        params.height = (activity as LoginActivity).statusBarHeight
        viewSetHeight.layoutParams = params
    }

    private fun initProgressDialog() {
        // A dialog that is still showing is dismissed, and the calling thread is blocked for 400
        // ms before the new one is built.
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog?.dismiss()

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
        // The new dialog cannot be cancelled by the user, so only an API callback closes it.
        progressDialog?.run {
            setCancelable(false)
        }
    }

    /**
     * Pauses the auto-flip, hides the intro pager and indicators, moves guidelineH2 up to 20% of
     * the height to make room for the form, and swaps the background images;
     * hideUIWhenShowKeyboard reverses each step.
     */
    fun showUIWhenShowKeyboard(heightKeyboard: Int) {
        mTimer?.pauseTimer()
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.visibility = View.INVISIBLE
        view?.findViewById<ViewPager>(R.id.pagerIntro)?.visibility = View.GONE
        view?.findViewById<Guideline>(R.id.guidelineH2)?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.guidePercent = 0.2f
            it.layoutParams = params
        }

        view?.findViewById<AppCompatImageView>(R.id.imageTopLeft)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.VISIBLE
    }
    /**
     * Restores every change made by showUIWhenShowKeyboard, putting guidelineH2 back at 41.5% and
     * resuming the timer from where it was paused.
     */
    fun hideUIWhenShowKeyboard(){
        mTimer?.resumeTimer()
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.visibility = View.VISIBLE
        view?.findViewById<ViewPager>(R.id.pagerIntro)?.visibility = View.VISIBLE

        view?.findViewById<Guideline>(R.id.guidelineH2)?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.guidePercent = 0.415f
            it.layoutParams = params
        }

        view?.findViewById<AppCompatImageView>(R.id.imageTopLeft)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.INVISIBLE
    }

    companion object {
        fun newInstance(): ForgetPasswordFragment {
            return ForgetPasswordFragment()
        }
        const val TAG = "ForgetPasswordFragment"
        /**
         * Passed to ApiCallListener.callApiUat and returned to the callbacks as strApiName.
         */
        const val API_NAME = "ForgetPassword"
        const val ACCOUNT_HAS_NOT_BEEN_ACTIVED = "user_enabled_false_can_not_call_forgot_pw"
        const val ACCOUNT_NOT_ERROR_CODE_400 = "400"
        /**
         * Compared by equality with errorCode in the error callback to pick the account-not-exists
         * alert.
         */
        const val ACCOUNT_NOT_EXISTS_CODE = "405"
    }
}

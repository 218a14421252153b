/*
 * Runs the login screen. It validates the typed credentials, gets a Firebase instance token and
 * sends the OAuth2 sign-in, with the response handled by LoginResponseListener. Then, through
 * loadListHome, it fetches the home list and the role list in turn and opens the dashboard, a home
 * picker, or a default-home creation. While the user types, an Hourglass timer alternates a
 * two-page intro pager; keyboard show and hide calls move a guideline and swap overlay views. Demo
 * login, language switching and a fingerprint callback path all reach the same token-then-login
 * sequence. Shared state includes the loaded homes, the progress dialog and flags that gate login
 * and the home fetch.
 */
package com.galrelia.smarthome.ui.openid

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.an.biometric.BiometricCallback
import com.an.biometric.BiometricManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest
import com.galrelia.smarthome.service.model.user.FingerPrint
import com.galrelia.smarthome.service.model.user.ListRoleResponse
import com.galrelia.smarthome.service.model.user.RoleModel
import com.galrelia.smarthome.service.model.usermanual.converter.FileManualDataWithImageToFileManualEntity
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity
import com.galrelia.smarthome.service.model.usermanual.response.UserManualResponseWithImage
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.security.IFingerHashService
import com.galrelia.smarthome.service.security.IUserSecurityService
import com.galrelia.smarthome.service.security.SecurityManager
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.FileUserManualViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.login.ForgetPasswordFragment
import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.ui.login.SubmitOtpFragment
import com.galrelia.smarthome.ui.prepare.PrefetchFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LocaleLanguage
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.timerpause.Hourglass
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.Locale

/**
 * Acts as its own pager listener, NSD discovery listener and biometric callback, so all of these
 * callbacks land on the fields below.
 */
class LoginFragment : Fragment(), ViewPager.OnPageChangeListener, NsdDiscoveryListener, BiometricCallback {
    /**
     * Set in step with pageFirstSelected by onPageSelected; the shown code never reads it.
     */
    private var pageSecondSelected: Boolean = false
    /**
     * Filled by the home-list response and read by the role-list response to pick the next screen;
     * it stays null or empty when the account has no homes.
     */
    private var mAreaHomes: MutableList<AreaEntity>? = null
    /**
     * Set true by the demo path and false by the normal login path; it is internal, so other
     * classes in the module can read it.
     */
    internal var isDemo = false
    private var pagerAdapter: IntroPagerAdapter? = null
    /**
     * Starts true to match the pager's first page, because onPageSelected is not called for the
     * initial item; the timer's finish handler uses it to choose which page to show next.
     */
    private var pageFirstSelected: Boolean = true
    private val lstFragment: MutableList<Fragment> = ArrayList()
    private var gson: Gson? = null
    internal var areaViewModel: AreaViewModel? = null
    private var progressDialog: ProcessDialog? = null
    private var timer: Hourglass? = null
    /**
     * Set only by enableLoginButton, and true only while both fields hold text; attemptLogin
     * returns at once while it is false, so the IME action cannot bypass the disabled button.
     */
    private var isLoginEnable: Boolean = false
    private var userService: IUserSecurityService? = null
    private var fingerService: IFingerHashService? = null
    private var fingerPrint: FingerPrint? = null
    internal var biometricManager: BiometricManager? = null
    /**
     * Makes loadListHome run getListHome only once, even though both the discovery success and
     * failure callbacks call it; the list-home error paths clear it so a later call can retry.
     */
    private var isHomeLoaded: Boolean = false
    /**
     * Default language code, replaced from preferences in updateSelectedLang and by the language
     * switch; it is sent with every login request.
     */
    private var lang: String = "vi"
    private var getIpThread: Thread? = null
    private var mVMFileUserManual: FileUserManualViewModel? = null

    companion object {
        const val TAG = "Oauth2LoginFragment2"
        /**
         * Milliseconds the intro pager stays on one page before the timer flips it.
         */
        const val DELAY_TIME_SHOW_PAGE: Long = 3000
        const val USERNAME_DEMO = "demo.user@demo.example"
        const val PASSWORD_DEMO = "DEMO_PASSWORD_PLACEHOLDER"

        /**
         * API names passed to ApiCallListener; the refreshTokenCompleted handlers compare against
         * them to know which call to repeat after a token refresh.
         */
        const val API_NAME_LOGIN = "Login"
        private const val API_NAME_GET_LIST_HOME = "GetListHome"
        const val API_NAME_GET_LIST_ROLE = "GetRolesLogin"
        private const val API_NAME_CREATE_HOME = "CreateHomeDefault"

        private const val API_ERROR_BAD_CREDENTIALS = "bad_credentials"
        private const val API_ERROR_USERNAME_NOT_FOUND = "username_not_found"

        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    /**
     * Both services are backed by SecurityManager instances built on the attached context; they
     * stay null if there is no context, and every later use goes through a safe call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = context
        if (context != null) {
            userService = SecurityManager(context)
            fingerService = SecurityManager(context)
        }
        gson = Gson()
    }

    /**
     * Builds the view and wires the pager, the input listeners and the intro timer. Fragment and
     * adapter setup happens here, before onViewCreated attaches the language switch and progress
     * dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login_two, container, false)
        // Both view models are scoped to this fragment, so they live as long as it does and are
        // shared by every callback in it.
        areaViewModel = ViewModelProvider(this).get(AreaViewModel::class.java)
        mVMFileUserManual = ViewModelProvider(this).get(FileUserManualViewModel::class.java)
        // The two intro pages are appended to a list that is cleared only in onDetach; the adapter
        // takes the same list instance.
        lstFragment.add(FirstIntroFragment.newInstance())
        lstFragment.add(SecondIntroFragment.newInstance())
        // Uses the child fragment manager, so the intro pages belong to this fragment rather than
        // to the activity.
        pagerAdapter = IntroPagerAdapter(childFragmentManager, lstFragment)
        view.findViewById<ViewPager>(R.id.pagerIntro)?.apply {
            adapter = pagerAdapter
            addOnPageChangeListener(this@LoginFragment)
            setOnTouchListener(ConsumeTouchListener)
        }

        // Both overlays consume every touch by returning true and hide the keyboard;
        // showUIWhenShowKeyboard and hideUIWhenShowKeyboard decide which of the two is visible.
        view.findViewById<View>(R.id.viewDisableTouch)?.setOnTouchListener { v, event ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }
        view.findViewById<View>(R.id.viewDisableTouchTmp)?.setOnTouchListener { v, event ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }


        // The DONE key, or IME_NULL (sent by a hardware Enter), starts a login attempt; any other
        // action returns false so the default handling runs.
        view.findViewById<InputPasswordLoginView>(R.id.textPassword)?.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                true
            } else {
                false
            }
        }
        // A Ref.IntRef is a mutable int box; the same instance goes to the delete-button capture
        // and both password listeners below, so they all read and write one shared value.
        val prePwLength = Ref.IntRef()
        prePwLength.element = 0
        // post runs the capture after the view has been attached and laid out, so it sees the
        // button's final position.
        view.findViewById<AppCompatImageView>(R.id.login_two_frag_btn_delete_password)?.post(
            DelPassRightCapture(
                view.findViewById<AppCompatImageView>(R.id.login_two_frag_btn_delete_password),
                prePwLength
            )
        )
        val preUserLength = Ref.IntRef()
        preUserLength.element = 0
        view.findViewById<InputPasswordLoginView>(R.id.textPassword)?.post(
            InputPassRightCapture(
                view.findViewById<InputPasswordLoginView>(R.id.textPassword),
                preUserLength
            )
        )
        // The username field and this fragment are handed to the focus listener, which can then
        // call back into the fragment's internal methods.
        view.findViewById<TextInputEditText>(R.id.textUsername)?.setOnFocusChangeListener(
            UsernameFocusListener(view.findViewById<TextInputEditText>(R.id.textUsername), this)
        )
        view.findViewById<InputPasswordLoginView>(R.id.textPassword)?.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                true
            } else {
                false
            }
        }


        // The focus listener and the text watcher get the same two IntRef holders and the root
        // view, so they share their recorded lengths with the runnables posted above.
        view.findViewById<InputPasswordLoginView>(R.id.textPassword)?.also {
            it.setOnFocusChangeListener(
                PasswordFocusListener(it, this, preUserLength, prePwLength, view)
            )
            it.addTextChangedListener(
                PasswordTextWatcher(it, this, preUserLength, prePwLength, view)
            )
        }
        view.findViewById<AppCompatImageView>(R.id.login_two_frag_btn_delete_password)?.setOnClickListener(
            ClearPasswordClickListener(view)
        )
        // setSafeOnClickListener is a project extension; the click goes through attemptLogin, so
        // the isLoginEnable gate still applies.
        view.findViewById<MaterialButton>(R.id.buttonLogin)?.setSafeOnClickListener({
            attemptLogin()
        })

        view.findViewById<MaterialTextView>(R.id.textCreateNewAcc)?.setSafeOnClickListener(AgreementSheetLauncher(this))

        view.findViewById<MaterialTextView>(R.id.textForgotPass)?.setSafeOnClickListener {
            AppUtils.hideSoftKeyboard(activity)
            FragmentUtils.replaceFragment(
                activity?.supportFragmentManager,
                ForgetPasswordFragment.newInstance(),
                R.id.login_content, true, true, "ForgetPasswordFragment"
            )
        }
        view.findViewById<MaterialTextView>(R.id.buttonLoginVinId)?.setSafeOnClickListener(
            NoOpViewAction
        )

        // Set fill username
        view.findViewById<TextInputEditText>(R.id.textUsername)?.setText(userService?.getUser())

        // Handle finger print
        handleFingerPrint(view)

        // Init Timer UI
        timer = object : Hourglass(DELAY_TIME_SHOW_PAGE) {
            // Runs after DELAY_TIME_SHOW_PAGE and shows the other page. The resulting
            // onPageSelected restarts the timer, so the intro keeps alternating between pages 0
            // and 1.
            override fun onTimerFinish() {
                if (pageFirstSelected) {
                    view.findViewById<ViewPager>(R.id.pagerIntro)?.setCurrentItem(
                        1,
                        true
                    )
                } else {
                    view.findViewById<ViewPager>(R.id.pagerIntro)?.setCurrentItem(
                        0,
                        true
                    )
                }
            }

            override fun onTimerTick(timeRemaining: Long) {}
        }
        // The timer starts as soon as the view is built; onDestroyView stops it and drops the
        // reference.
        timer?.startTimer()

        return view
    }

    /**
     * The switch listener is attached before updateSelectedLang sets the switch state, so
     * restoring a saved language that differs from the switch's current state also runs
     * updateLang.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set button language

        view.findViewById<SwitchButton>(R.id.switchLanguage)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Checked means Vietnamese and unchecked means English; updateLang saves the
                // choice and refreshes every visible string.
                lang = if (isChecked) {
                    "vi"
                } else {
                    "en"
                }
                updateLang(lang)
            }
        })

        // Set selected language default
        updateSelectedLang()

        // Init dialog progress
        initProgressDialog()
        // initTryDemo calls view!!, which is valid here because onViewCreated runs only once a
        // view exists.
        initTryDemo()
    }

    /**
     * Fills the version label and wires the field watchers once the view exists; the login button
     * starts disabled until both fields get text.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            // A NameNotFoundException, which should not occur for the app's own package, is only
            // printed, and the version label keeps its layout text.
            val pInfo = context?.packageManager?.getPackageInfo(
                context?.packageName!!,
                0
            )
            view?.findViewById<MaterialTextView>(R.id.textVersionApp)?.also {
                // When the package reports no versionName, the fixed fallback string is shown
                // instead.
                it.text = "${context?.resources?.getString(R.string.version_app)} ${pInfo?.versionName
                    ?: "1.1.54.6c8c66efd"}"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The text watchers are added here rather than in onCreateView, after any text restored or
        // preset into the fields, so enableLoginButton(false) below sets the starting state.
        initTextWatcher()
        enableLoginButton(false)
    }

    /**
     * Re-opens the soft keyboard for the focused input field.
     */
    override fun onResume() {
        super.onResume()
        // The 200 ms delay lets the window regain focus before the keyboard is requested; only one
        // field is handled, with the username checked first.
        if (view?.findViewById<TextInputEditText>(R.id.textUsername)?.isFocused == true) {
            view?.findViewById<TextInputEditText>(R.id.textUsername)?.postDelayed(
                {
                    AppUtils.showSoftKeyboard(
                        activity,
                        view?.findViewById<TextInputEditText>(R.id.textUsername)
                    )
                }, 200
            )
        } else if (view?.findViewById<InputPasswordLoginView>(R.id.textPassword)?.isFocused == true) {
            view?.findViewById<InputPasswordLoginView>(R.id.textPassword)?.postDelayed(
                {
                    AppUtils.showSoftKeyboard(
                        activity,
                        view?.findViewById<InputPasswordLoginView>(R.id.textPassword)
                    )
                }, 200
            )
        }
    }

    override fun onDestroyView() {
        // The timer is stopped and released only while it is running; a timer that is not running
        // keeps its reference.
        if (timer != null && timer?.isRunning == true) {
            timer?.stopTimer()
            timer = null
        }
        super.onDestroyView()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Restarts the timer only when it has finished (no remaining time) and is not paused; a pause
     * from showUIWhenShowKeyboard therefore keeps the pager still. It then updates the two
     * indicator images and the page flags.
     */
    override fun onPageSelected(position: Int) {
        timer?.also {
            if (!it.isPaused && it.remainingTime == 0L) {
                it.startTimer()
            }
        }
        // Every position other than 0 counts as the second page; the adapter holds exactly two
        // pages.
        if (position == 0) {
            view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.setImageResource(
                R.drawable.ic_indicator_hoz_selected
            )
            view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.setImageResource(
                R.drawable.ic_indicator_hoz_unselect
            )
            pageFirstSelected = true
            pageSecondSelected = false
        } else {
            view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.setImageResource(
                R.drawable.ic_indicator_hoz_unselect
            )
            view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.setImageResource(
                R.drawable.ic_indicator_hoz_selected
            )
            pageFirstSelected = false
            pageSecondSelected = true
        }
    }

    /**
     * Success and failure of service discovery go down the same path: an openHAB availability
     * check, then the one-time home load.
     */
    override fun onDiscoveryResolveSuccess() {
        LogUtils.d("Resolve Ip Succcess")
        if (activity == null) {
            return
        }
        // check openhab connection
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        // Guarded by isHomeLoaded, so repeated discovery callbacks do not trigger repeated home
        // requests.
        loadListHome()
    }

    override fun onDiscoveryFail() {
        LogUtils.e("Resolve Ip Failed")
        if (activity == null) {
            return
        }
        // check openhab connection
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        loadListHome()
    }

    /**
     * Each of the biometric error callbacks below shows one long error toast. requireActivity
     * throws if the fragment is no longer attached when the callback arrives.
     */
    override fun onSdkVersionNotSupported() {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_error_sdk_not_supported),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    override fun onBiometricAuthenticationNotSupported() {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_error_hardware_not_supported),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    override fun onBiometricAuthenticationNotAvailable() {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_error_fingerprint_not_available),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    override fun onBiometricAuthenticationPermissionNotGranted() {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_error_permission_not_granted),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    override fun onBiometricAuthenticationInternalError(error: String) {
        CustomToast.makeText(requireActivity(), error, Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR)
            .show()
    }

    override fun onAuthenticationFailed() {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_failure),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    /**
     * Cancelling from the prompt cancels the manager's running authentication; no message is
     * shown.
     */
    override fun onAuthenticationCancelled() {
        biometricManager?.cancelAuthentication()
    }

    /**
     * Shows the progress dialog and checks the stored fingerprint record with the server.
     * fingerPrint is filled only by isUserValidFinger; if that was never called it is null, and
     * callApiCheckFinger reports a generic failure.
     */
    override fun onAuthenticationSuccessful() {
        startAnimLoading()
        callApiCheckFinger(fingerPrint)
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.biometric_failure),
            Toast.LENGTH_LONG,
            CustomToast.TypeToast.ERROR
        ).show()
    }

    /**
     * Parses the stored hash JSON into fingerPrint as a side effect. It returns true only when the
     * record's userName equals the saved user and its hash is non-empty; a missing or unparsable
     * record gives null and false.
     */
    fun isUserValidFinger(): Boolean {
        fingerPrint = gson?.fromJson(fingerService?.getHash(), FingerPrint::class.java)
        if (fingerPrint == null) {
            return false
        }
        return (fingerPrint?.userName == userService?.getUser() && !TextUtils.isEmpty(fingerPrint?.hash))
    }

    /**
     * Uses view!!, so it must run only while the fragment has a view, as it does from
     * onViewCreated.
     */
    private fun initTryDemo() {
        view!!.findViewById<MaterialTextView>(R.id.txt_login_demo).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    attemptLoginDemoAccount()
                }
            })
    }

    /**
     * Skips field validation and isLoginEnable and logs in at once with the demo credentials. It
     * marks isDemo before the token request starts.
     */
    private fun attemptLoginDemoAccount() {
        startAnimLoading()
        isDemo = true
        val userName = USERNAME_DEMO.lowercase()
        // Leads to the same Firebase token and sign-in sequence as a normal login.
        getFirebaseToken(userName, PASSWORD_DEMO)
    }

    /**
     * Validates the two fields, shows the first relevant error, or otherwise saves the username
     * and starts the token-then-login sequence.
     */
    private fun attemptLogin() {
        if (!isLoginEnable) {
            return
        }

        AppUtils.hideSoftKeyboard(activity)

        // Store values at the time of the login attempt.
        val strUsername = view?.findViewById<TextInputEditText>(R.id.textUsername)?.text?.toString() ?: ""
        val strPassword = view?.findViewById<InputPasswordLoginView>(R.id.textPassword)?.text?.toString() ?: ""

        // cancel and message collect the outcome of every check; the last check that fails sets
        // the message, and it is shown once.
        var cancel = false
        var message = ""

        // Check that a password was entered.
        if (TextUtils.isEmpty(strPassword)) {
            message = getString(R.string.password_error_field_required)
            cancel = true
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(strUsername)) {
            // Runs after the password check, so when both fields are empty the username message
            // replaces the password one.
            message = getString(R.string.username_cannot_be_blank)
            cancel = true
        }

        // Format checks run only when both fields are filled. A username passes if it is either a
        // valid phone number or a valid email. Example: username "abc" with any password fails
        // with error_invalid_email before the password rule is checked.
        if (strUsername.isNotEmpty() && strPassword.isNotEmpty()) {
            // Check for a valid email address.
            if (TextUtils.isEmpty(strUsername)) {
                message = getString(R.string.email_error_field_required)
                cancel = true
            } else if (!isPhoneNumberValid(strUsername) && !isEmailValid(strUsername)) {
                message = getString(R.string.error_invalid_email)
                cancel = true
            } else if (!VerifyUtils.isPasswordValid(strPassword)) {
                message = getString(R.string.error_invalid_password)
                cancel = true
            }
        }

        // On failure nothing is sent and the dialog shows only the chosen message; on success the
        // progress dialog stays up until an API callback dismisses it.
        if (cancel) {
            // There was an error; don't attempt login.
            AppUtils.showAlertMsg(context, getString(R.string.notification), message)
        } else {
            // Show a progress spinner and start the login.
            startAnimLoading()
            // The remember-account flag is set to true on every valid attempt, whatever the
            // checkbox shows.
            PreferencesUtiles.setSpBoolean(
                context,
                "is_remember_acc",
                true
            )

            // The username is saved exactly as typed; only the copy sent to the server is
            // lowercased.
            userService?.saveUser(strUsername)

            // Login
            val userName = strUsername.lowercase(Locale.getDefault())
            // getFirebaseToken returns right away, and the login request is sent later from the
            // Task callback.
            getFirebaseToken(userName, strPassword)

            // Cleared after the request starts; the demo path sets it true instead.
            isDemo = false
        }
    }

    /**
     * Thin wrappers so attemptLogin reads the same way for both accepted username formats.
     */
    private fun isPhoneNumberValid(username: String?): Boolean {
        return VerifyUtils.isPhoneNumberValid(username)
    }

    private fun isEmailValid(email: String?): Boolean {
        return VerifyUtils.isEmailValid(email)
    }

    /**
     * A null or empty code is ignored. Otherwise the code is saved, applied to the activity's
     * resources, and every visible string is reloaded by refreshResource.
     */
    private fun updateLang(lang: String?) {
        if (!lang.isNullOrEmpty()) {
            PreferencesUtiles.setSpString(context, "language", lang)
            // setLocale changes the activity's Resources, so the getString calls in
            // refreshResource return the new language.
            LocaleLanguage.setLocale(lang, requireActivity().resources)
            refreshResource()
        }
    }

    /**
     * Works out the language the switch should show: any device language whose code contains "en"
     * defaults to English and every other to Vietnamese, and a stored preference overrides both.
     */
    private fun updateSelectedLang() {
        // Set language is default language from phone
        var langDefault = if (!Locale.getDefault().language.contains("en")) {
            "vi"
        } else {
            "en"
        }
        // The stored value wins when present. Example: device language "fr" with no stored value
        // gives "vi" and a checked switch.
        lang = PreferencesUtiles.getSpString(context, "language", langDefault)

        // If the stored string is empty, the raw device language code is used instead, and the
        // switch is checked only when that code is exactly "vi".
        if (!TextUtils.isEmpty(lang)) {
            view?.findViewById<SwitchButton>(R.id.switchLanguage)?.isChecked = ("vi" == lang)
        } else {
            lang = Locale.getDefault().language
            view?.findViewById<SwitchButton>(R.id.switchLanguage)?.isChecked = ("vi" == lang)
        }
    }

    /**
     * Reapplies every localized text after a language change. A focused field has its focus
     * cleared and its keyboard hidden so that the hint can be redrawn in the new language.
     */
    private fun refreshResource() {
        // isKeyboardOpen is read before clearFocus, because clearing focus may change the keyboard
        // state it is meant to record.
        if (view?.findViewById<TextInputLayout>(R.id.textUserInputLayout)?.hasFocus() == true) {
            val keyboardShow = AppUtils.isKeyboardOpen(context, view)
            view?.findViewById<TextInputLayout>(R.id.textUserInputLayout)?.clearFocus()
            view?.findViewById<TextInputLayout>(R.id.textUserInputLayout)?.hint =
                getString(R.string.urs_hint)
            if (keyboardShow) {
                AppUtils.hideSoftKeyboard(activity, view!!.findViewById<TextInputLayout>(R.id.textUserInputLayout))
            }
        } else if (view?.findViewById<TextInputLayout>(R.id.textPassInputLayout)?.hasFocus() == true) {
            val keyboardShow = AppUtils.isKeyboardOpen( context, view)
            view?.findViewById<TextInputLayout>(R.id.textPassInputLayout)?.clearFocus()
            view?.findViewById<TextInputLayout>(R.id.textPassInputLayout)?.hint =
                getString(R.string.pass)
            if (keyboardShow) {
                AppUtils.hideSoftKeyboard(activity, view!!.findViewById<TextInputLayout>(R.id.textPassInputLayout))
            }
        }
        // Both hints are set again whether or not a field had focus, so an unfocused field also
        // picks up the new language.
        view?.findViewById<TextInputLayout>(R.id.textUserInputLayout)?.hint = getString(R.string.urs_hint)
        view?.findViewById<TextInputLayout>(R.id.textPassInputLayout)?.hint = getString(R.string.pass)
        view?.findViewById<MaterialTextView>(R.id.titleSignin)?.text =
            getString(R.string.action_sign_in)
        view?.findViewById<MaterialCheckBox>(R.id.checkBoxRememberAccount)?.text =
            getString(R.string.remember_acc)
        view?.findViewById<MaterialTextView>(R.id.txt_login_demo)?.text = getString(R.string.try_demo)
        // The adapter is told about the language change, and notifyDataSetChanged then has the
        // pager rebuild its pages.
        pagerAdapter?.notifyLanguageChange()
        pagerAdapter?.notifyDataSetChanged()

        // Underline the link texts
        val strCreateNewAcc = getString(R.string.do_not_have_account)
        val spannedStringCreateNewAcc = SpannableString(strCreateNewAcc)
        // The span covers the whole string, from 0 to its length, so each link text is underlined
        // end to end in any language.
        spannedStringCreateNewAcc.setSpan(UnderlineSpan(), 0, strCreateNewAcc.length, 0)
        view?.findViewById<MaterialTextView>(R.id.textCreateNewAcc)?.text = spannedStringCreateNewAcc

        val strForgetPassword = getString(R.string.forget_your_pass)
        val spannedStringForgetPassword = SpannableString(strForgetPassword)
        spannedStringForgetPassword.setSpan(UnderlineSpan(), 0, strForgetPassword.length, 0)
        view?.findViewById<MaterialTextView>(R.id.textForgotPass)?.text =
            spannedStringForgetPassword

        // Rebuilds the version label with the newly localized prefix, falling back the same way as
        // onActivityCreated.
        try {
            val pInfo = context?.packageManager?.getPackageInfo(
                context?.packageName!!,
                0
            )
            view?.findViewById<MaterialTextView>(R.id.textVersionApp)?.also {
                it.text = "${context?.resources?.getString(R.string.version_app)} ${pInfo?.versionName
                    ?: "1.1.54.6c8c66efd"}"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Set login vinid
        view?.findViewById<MaterialTextView>(R.id.textLoginVinId)?.text =
            getString(R.string.login_with_vinid)

        // Init dialog progress
        initProgressDialog()
    }

    /**
     * Gets the Firebase instance ID asynchronously and then calls handleLogin. A failed task still
     * logs in, only without a token. A successful task with no result aborts with an alert. A
     * token is stored under the "firebase" preference before it is used.
     */
    private fun getFirebaseToken(username: String?, pw: String?) {
        FirebaseInstanceId.getInstance()
            .instanceId.addOnCompleteListener(object :
                OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // A failed task also reaches onComplete, so login continues here with a null
                    // token, while the failure listener below dismisses the progress dialog.
                    if (!task.isSuccessful) {
                        Log.w(TAG, "getInstanceId failed", task.exception)
                        handleLogin(null, username, pw)
                        return
                    }
                    // resetLayout dismisses the progress dialog before the alert, so the user can
                    // retry.
                    if (task.result == null) {
                        resetLayout()
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.notification),
                            getString(R.string.process_failed)
                        )
                        return
                    }
                    // Get new Instance ID token
                    val token = task.result?.token ?: ""

                    // An empty token is stored and sent the same way as a real one.
                    PreferencesUtiles.setSpString(context, "firebase", token)

                    LogUtils.d("FirebaseToken: $token")
                    handleLogin(token, username, pw)
                }
            }).addOnFailureListener(OnFailureListener {
                // Runs alongside onComplete for the same failed task; it only hides the progress
                // dialog and does not stop the login started there.
                stopAnimation()
            })
    }

    /**
     * Builds the OAuth2 sign-in request and hands the response to LoginResponseListener, which
     * receives this fragment and the username.
     */
    private fun handleLogin(firebaseToken: String?, username: String?, pw: String?) {
        val androidId = AppUtils.getAndroidId(context)
        // The device type sent to the server is the Android ID prefixed with "ANDROID-".
        val deviceId = "ANDROID-$androidId"

        // username must be non-null, because the !! throws otherwise; the current lang goes with
        // the request so the server can answer in that language.
        val request = Oauth2LoginRequest(username!!, pw, firebaseToken, deviceType = deviceId, lang = lang)
        // callApiUat is used here, while every other request in this file uses callApi.
        val call = ApiUtils.getUserServiceOauth2().signInOauth2(request)
        ApiCallListener.callApiUat(
            activity,
            call,
            API_NAME_LOGIN,
            LoginResponseListener(this, username)
        )
    }

    /**
     * Downloads the user manual entries with the stored access token, converts each one, and
     * stores them in the fragment-scoped view model.
     */
    fun getUserManualByImage(){
        val call = ApiUtils.getUserService().getUserManualByImage(AppTokenManager.getInstance().getAccessToken(context))
        ApiCallListener.callApi(activity, call, "getUserManualByImage",
            object : ApiResponseListener<UserManualResponseWithImage> {
                override fun success(strApiName: String, response: UserManualResponseWithImage) {
                    // Entries keep the server's order, and the whole list is passed to insertAll
                    // in one call.
                    val fileManuALenttites = mutableListOf<FileManualEntity>()
                    val fileManualDataWithImageToFileManualEntity =
                        FileManualDataWithImageToFileManualEntity()
                    for(fileMaualDataContainer in response.data){
                        val entity = fileManualDataWithImageToFileManualEntity.connverter(
                            fileMaualDataContainer)
                        Log.d("getUserManualByImage", "entity " + entity.toString())
                        fileManuALenttites.add(entity)

                    }
                    mVMFileUserManual?.insertAll(fileManuALenttites)

                }

                override fun error(strApiName: String, error: String) {

                }

                override fun failure(strApiName: String, message: String) {

                }
            })
    }

    /**
     * Always dismisses the progress dialog first, even when no message can be shown. An empty or
     * null text gives the generic login-failure alert; any other text appears in a dismissible
     * AcceptDialog and is logged.
     */
    internal fun showError(error: String?) {
        stopAnimation()
        if (isAdded && context != null) {
            // Callers pass "" on purpose, as callApiCheckFinger does, to get the generic message.
            if (TextUtils.isEmpty(error)) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.login_fail)
                )
            } else {
                // Show dialog
                AcceptDialog.newInstance(
                    getString(R.string.notification),
                    error,
                    getString(R.string.close)
                )
                    .show(getParentFragmentManager(), "")
                LogUtils.e(error ?: "")
            }
        }
    }

    /**
     * Internal, so listeners outside this class can start the post-login loading. The flag is set
     * before the request, which makes a second call a no-op while the first is still in flight.
     */
    internal fun loadListHome() {
        if (!isHomeLoaded) {
            isHomeLoaded = true
            getListHome()
        }
    }

    override fun onDetach() {
        super.onDetach()
        lstFragment.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        getIpThread?.interrupt()
        getIpThread = null
    }

    /**
     * First step after login: fetch the homes with the access token, then go on to the role list.
     * An error or failure clears isHomeLoaded, dismisses the dialog and shows the server message.
     */
    private fun getListHome() {
        val headerKey = AppTokenManager.getInstance().getAccessToken(context)
        val caller = ApiUtils.getAreaService().getListHome(headerKey)

        LogUtils.d("URL homeApi: " + caller.request().url())

        ApiCallListener.callApi(activity, caller, API_NAME_GET_LIST_HOME,
            object : ApiResponseListener<AreaEntityResponse> {
                override fun success(strApiName: String, response: AreaEntityResponse?) {
                    // The homes are kept in mAreaHomes even when the list is empty, because
                    // getListRole reads this field to choose between opening a home and creating a
                    // default one.
                    mAreaHomes = response?.data
                    // Lưu data vào Db local
                    if (!mAreaHomes.isNullOrEmpty()) {
                        areaViewModel?.syncAreaHomes(mAreaHomes)
                    }
                    // The role list is requested only after a successful home list, so getListRole
                    // always finds mAreaHomes set.
                    getListRole()
                }

                override fun error(strApiName: String, error: String) {
                    isHomeLoaded = false
                    resetLayout()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    isHomeLoaded = false
                    resetLayout()
                    showError(message)
                }

                // After a token refresh the same call is issued again, with the new token.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_HOME == strApiName) {
                        getListHome()
                    }
                }
            })
    }

    /**
     * Stores the role list, then picks the next screen from mAreaHomes: a single home, or any demo
     * account, opens that first home; several homes go to jumpToMyHome; none triggers default-home
     * creation.
     */
    private fun getListRole() {
        if (context == null) {
            return
        }
        val headerKey = AppTokenManager.getInstance().getAccessToken(context)
        val caller = ApiUtils.getUserService().getListRole(headerKey, JsonObject())

        LogUtils.d("URL roleApi: " + caller.request().url())

        ApiCallListener.callApi(activity, caller, API_NAME_GET_LIST_ROLE,
            object : ApiResponseListener<ListRoleResponse> {
                override fun success(strApiName: String, response: ListRoleResponse?) {
                    // The dialog is dismissed on success; a path that needs it again, such as
                    // default-home creation, shows its own progress through its listener.
                    stopAnimation()
                    if (response != null) {
                        // The roles must be saved before transitToDashBoard, which reads them back
                        // to decrypt the openHAB account for the chosen home.
                        val data = response.data as List<RoleModel>
                        if (!data.isNullOrEmpty()) {
                            UserPreferencesUtils.setListRoleData(context, data)
                        }

                        // A single home or the demo account opens the dashboard directly
                        if (!mAreaHomes.isNullOrEmpty()) {
                            // Example: 1 home opens that home; 3 homes on a normal account go to
                            // jumpToMyHome; 3 homes on a demo account open the first of them.
                            if (mAreaHomes!!.size == 1 || AppTokenManager.getInstance().isDemoAccount(context)) {
                                resetLayout()
                                transitToDashBoard(mAreaHomes!![0])
                            } else {
                                jumpToMyHome()
                            }
                        } else {
                            // Init default area home
                            createHomeEmptyDefault()
                        }
                    } else {
                        if (!isAdded) {
                            return
                        }
                        showError(resources.getString(R.string.login_fail))
                    }
                }

                override fun error(strApiName: String, error: String) {
                    if (!isAdded) {
                        return
                    }
                    showError(resources.getString(R.string.login_fail))
                }

                override fun failure(strApiName: String, message: String) {
                    if (!isAdded) {
                        return
                    }
                    showError(resources.getString(R.string.login_fail))
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_ROLE == strApiName) {
                        getListRole()
                    }
                }
            })
    }

    /**
     * Creates a home for an account that has none, using localized names.
     * CreateHomeDefaultListener takes the response and calls back into this fragment.
     */
    internal fun createHomeEmptyDefault() {
        if (context == null) {
            return
        }
        // The area type token and the name come from string resources, so they follow the current
        // app language; the description is left empty.
        val area = AreaEntity()
        area.areaTypeToken = getString(R.string.area_home)
        area.name = getString(R.string.home)
        area.description = ""

        val headerKey = AppTokenManager.getInstance().getAccessToken(context)
        val caller = ApiUtils.getAreaService().createArea(headerKey, area)

        // Retries and token refresh for this call are left to the listener, matched by
        // API_NAME_CREATE_HOME.
        ApiCallListener.callApi(
            activity,
            caller,
            API_NAME_CREATE_HOME,
            CreateHomeDefaultListener(this)
        )
    }

    /**
     * Hides the fingerprint image.
     */
    private fun handleFingerPrint(view: View?) {
        view?.findViewById<AppCompatImageView>(R.id.imageFinger)?.visibility = View.GONE
    }

    /**
     * Sends the stored fingerprint record to the server. A null record, or a detached fragment,
     * gives a generic failure message at once, without a request.
     */
    private fun callApiCheckFinger(info: FingerPrint?) {
        if (info == null || activity == null) {
            showError("")
            return
        }
        val caller = ApiUtils.getUserService().checkFinger(info)
        ApiCallListener.callApi(
            activity, caller, "Finger", object : ApiResponseListener<BaseResponse<Boolean>> {
                override fun success(strApiName: String, response: BaseResponse<Boolean>?) {
                    if (response?.data != null) {
                        // A response carrying any data continues with the normal token-and-login
                        // path, using the saved username and password instead of the fields.
                        getFirebaseToken(userService?.getUser(), userService?.getPassword())
                    } else {
                        showError("")
                    }
                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }

            })
    }

    /**
     * Only dismisses the progress dialog.
     */
    internal fun resetLayout() {
        stopAnimation()
    }

    private fun startAnimLoading() {
        progressDialog?.show()
    }

    private fun stopAnimation() {
        progressDialog?.dismiss()
    }

    /**
     * Opens the OTP screen, passing the username currently in the text field.
     */
    internal fun jumpToSubmitOtp() {
        // The replacement runs one second later on the main looper; it is not cancelled if the
        // fragment goes away in the meantime.
        Handler().postDelayed({
            FragmentUtils.replaceFragment(
                activity?.supportFragmentManager,
                SubmitOtpFragment.newInstance(
                    "",
                    (view?.findViewById<TextInputEditText>(R.id.textUsername)?.text.toString()),
                    false,
                    true
                ),
                R.id.login_content, true, true, "SubmitOtpFragment"
            )
        }, 1000)
    }

    /**
     * Used when the account has several homes. It marks the login complete, then opens
     * DashboardActivity and finishes the login activity.
     */
    private fun jumpToMyHome() {
        if (!isAdded) {
            return
        }
        AppTokenManager.getInstance().setAccountLoginComplete(context)
        resetLayout()
        // The 100 ms post runs after this callback returns; activity is checked again because the
        // fragment may be detached by then.
        Handler().postDelayed({
            if (activity == null) {
                return@postDelayed
            }
            val iMain = Intent(activity, DashboardActivity::class.java)
            startActivity(iMain)
            activity?.finish()
        }, 100)
    }

    /**
     * Saves the chosen home's token, name, gateway id and JSON, decrypts the openHAB account for
     * it, then either shows PrefetchFragment for a demo account or opens DashboardActivity.
     */
    internal fun transitToDashBoard(area: AreaEntity) {
        if (activity == null || !isAdded) {
            return
        }
        // Missing token, name or gateway values are stored as empty strings rather than skipped.
        AppTokenManager.getInstance().setAccountLoginComplete(context)
        AppTokenManager.getInstance().setHomeToken(activity, area.token ?: "")
        AppTokenManager.getInstance().setHomeName(activity, area.name ?: "")
        // The gateway id is stored through setGatewayPw.
        AppTokenManager.getInstance().setGatewayPw(activity, area.gatewayId?:"")
        AppTokenManager.getInstance().setArea(activity, gson?.toJson(area))

        // Decrypt openhab account
        val mqttAccount = DeviceUtils.decryptMqttAccount(
            UserPreferencesUtils.getListRoleData(activity),
            area.token ?: ""
        )
        // decryptMqttAccount is keyed by the role list saved in getListRole and the home token, so
        // those roles must already be stored.
        AppTokenManager.getInstance().setOpenHabUser(activity, mqttAccount.user)
        AppTokenManager.getInstance().setOpenHabPw(activity, mqttAccount.pw)
        // Demo accounts stay in this activity and go to PrefetchFragment instead of the dashboard.
        if (AppTokenManager.getInstance().isDemoAccount(context)) {
            FragmentUtils.replaceFragment(
                fragmentManager,
                PrefetchFragment(),
                R.id.login_content,
                false,
                true,
                TAG
            )
            return
        }
        // activity is checked before startActivity and again before finish, since either step may
        // run after the fragment has detached.
        Handler().postDelayed({
            if (activity == null) {
                return@postDelayed
            }
            val iMain = Intent(activity, DashboardActivity::class.java)
            startActivity(iMain)
            if (activity == null) {
                return@postDelayed
            }
            activity?.finish()
        }, 100)
    }

    /**
     * Builds a non-cancellable progress dialog with the localized processing message. It runs
     * again on every language change, so the message follows the current language.
     */
    private fun initProgressDialog() {
        // A dialog that is still showing is dismissed and the calling (main) thread is blocked for
        // 400 ms before the replacement is built.
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            try {
                Thread.sleep(400)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }

        }
        // ProcessDialog.Builder takes the current context; the old dialog reference is simply
        // replaced.
        progressDialog = ProcessDialog.Builder(context)
            .setMsg(getString(R.string.processing))
            .showProgressBar(true)
            .showCancelButton(false)
            .build()
        progressDialog?.setCancelable(false)
    }

    /**
     * Adds watchers to both fields that enable the login button only when both hold text. Uses
     * view!!, so it must run after the view exists.
     */
    private fun initTextWatcher() {
        view!!.findViewById<TextInputEditText>(R.id.textUsername)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each watcher looks at the new text of its own field and reads the other field
                // directly. Example: username "a" with an empty password disables the button;
                // typing any password then enables it.
                val username = !s.isNullOrEmpty()
                val password = if (view!!.findViewById<InputPasswordLoginView>(R.id.textPassword)?.text.isNullOrEmpty()) {
                    false
                } else {
                    true
                }
                enableLoginButton(username && password)
            }
        })

        val txtPassword = view!!.findViewById<InputPasswordLoginView>(R.id.textPassword)
        txtPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val password = !s.isNullOrEmpty()
                val username = if (view!!.findViewById<TextInputEditText>(R.id.textUsername)?.text.isNullOrEmpty()) {
                    false
                } else {
                    true
                }
                enableLoginButton(password && username)
            }
        })
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it stores the flag that attemptLogin
     * checks and swaps the button background to show the state.
     */
    private fun enableLoginButton(isEnable: Boolean) {
        if (!isAdded) {
            return
        }
        // The flag is stored before the background change, so the gate matches the state even if
        // the view lookup returns null.
        isLoginEnable = isEnable
        view!!.findViewById<MaterialButton>(R.id.buttonLogin)?.background =
            resources.getDrawable(
                if (isEnable) {
                    R.drawable.bg_button_login_enable
                } else {
                    R.drawable.bg_button_login_disable
                }
            )
    }

    /**
     * Called with the keyboard height when the keyboard opens. It pauses the intro on page 1,
     * raises the form by moving the guideline to 11.5% and adding a spacer, and swaps the
     * background and touch-blocking overlays.
     */
    fun showUIWhenShowKeyboard(heightKeyboard: Int) {
        // The pause keeps onPageSelected from restarting the timer when the page is changed just
        // below.
        timer?.pauseTimer()

        view?.findViewById<ViewPager>(R.id.pagerIntro)?.setCurrentItem(1, true)
        val guidelineH2 = view?.findViewById<Guideline>(R.id.guidelineH2)
        val params1 = guidelineH2?.layoutParams as ConstraintLayout.LayoutParams?
        params1?.guidePercent = 0.115f
        guidelineH2?.layoutParams = params1

        val viewTmp = view?.findViewById<View>(R.id.viewTmp)
        var params2 = viewTmp?.layoutParams
        // The spacer height is the keyboard height minus the status bar height; for example 900 -
        // 60 gives 840 px. The cast requires the host activity to be LoginActivity.
        params2?.height = heightKeyboard - (activity as LoginActivity).statusBarHeight
        viewTmp?.layoutParams = params2
        viewTmp?.requestLayout()


        // Hides the indicators and the main background and shows their keyboard-mode replacements;
        // hideUIWhenShowKeyboard reverses every one of these changes.
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.visibility =
            View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.visibility =
            View.INVISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.INVISIBLE

        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.viewDisableTouch)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.viewDisableTouchTmp)?.visibility = View.VISIBLE
    }

    /**
     * Undoes showUIWhenShowKeyboard: resumes the timer if it is still running, puts the guideline
     * back at 41.5%, collapses the spacer, and restores the original overlay visibility.
     */
    fun hideUIWhenShowKeyboard() {
        if (timer != null && timer?.isRunning == true) {
            timer?.resumeTimer()
        }

        val guidelineH2 = view?.findViewById<Guideline>(R.id.guidelineH2)
        val params1 = guidelineH2?.layoutParams as ConstraintLayout.LayoutParams?
        params1?.guidePercent = 0.415f
        guidelineH2?.layoutParams = params1

        val viewTmp = view?.findViewById<View>(R.id.viewTmp)
        var params = viewTmp?.layoutParams
        // A zero height collapses the spacer, so the form falls back to its normal place.
        params?.height = 0
        viewTmp?.layoutParams = params
        viewTmp?.requestLayout()


        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorFirst)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageIndicatorSecond)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.imageBackground)?.visibility = View.VISIBLE

        view?.findViewById<AppCompatImageView>(R.id.imageBackgroundTmp)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.viewDisableTouch)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.viewDisableTouchTmp)?.visibility = View.INVISIBLE
    }

    /**
     * Internal so that other classes in the module can call it; it replaces the login content with
     * the registration screen and adds it to the back stack.
     */
    internal fun moveToRegister() {
        FragmentUtils.replaceFragment(
            activity?.supportFragmentManager,
            RegisterFragment.newInstance(),
            R.id.login_content, true, true, "Oauth2RegisterFragment2"
        )
    }
}

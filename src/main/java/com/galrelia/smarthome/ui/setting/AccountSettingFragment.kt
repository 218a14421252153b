/*
 * Shows the signed-in user's account details and opens the screens for editing the profile,
 * changing the password and showing a QR code. On view creation it requests the account from the
 * server behind a progress dialog. A successful reply stores the customer token and id, caches the
 * user in preferences, fills the views and keeps the data in mUserData. On error or failure, a
 * dialog offers to reload, which repeats the request, or to go back. An event-bus message of type
 * ACCOUNT_UPDATE re-reads the cached user and redraws the views without a network call.
 */
package com.galrelia.smarthome.ui.setting

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentManager
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountSettingFragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds the latest user shown, written on a successful fetch or when an update event arrives.
     */
    private var mUserData: UserData? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dialog is prepared here so that getAccountInfo, called later from
        // onViewCreated, can show it.
        initProgressDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root view, so taps do not fall through to
        // whatever lies beneath this fragment.
        view.setOnTouchListener { v: View?, event: MotionEvent? -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, this.getString(R.string.my_acc))
        val content = requireView().findViewById<LinearLayout>(R.id.content)
        // Tapping the empty content area hides the soft keyboard.
        content.setOnClickListener { view1: View? -> AppUtils.hideSoftKeyboard(context, view) }
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack.setOnClickListener(this)
        val imgAvatar = requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)
        // The avatar is only displayed here and does not react to taps.
        imgAvatar.isEnabled = false
        val tvEdit = requireView().findViewById<TextView>(R.id.btn_edit)
        tvEdit.setOnClickListener(this)
        val btnChangePass = requireView().findViewById<TextView>(R.id.button_change_pass)
        btnChangePass.setOnClickListener(this)
        val btnQrCode = requireView().findViewById<RelativeLayout?>(R.id.qr_code)
        btnQrCode?.setOnClickListener(this)
        // In night mode the QR icon is tinted white so that it stays visible on a dark background.
        if (isNightMode) {
            val imgQrCode = requireView().findViewById<ImageView?>(R.id.qr_code_image)
            if (imgQrCode != null) {
                imgQrCode.setColorFilter(resources.getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP)
            }
        }
        getAccountInfo()
        // Runs after the request has started, so demo accounts lose the edit and change-password
        // buttons while the data is still loading.
        hideViewIfDemo()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_edit -> {
                // Debounce: a tap arriving less than TIME_CLICK after the last accepted one is
                // ignored. lastClickTime is shared with showMyQrCode, so quick taps on edit and
                // then QR open only the first screen.
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val fragmentManager: FragmentManager = this.fragmentManager!!
                FragmentUtils.addFragment(fragmentManager, AccountSettingEditFragment(), com.mukesh.R.id.content, true)
            }
            R.id.button_change_pass -> showPopupChangePassword()
            R.id.qr_code -> showMyQrCode()
        }
    }

    private fun showPopupChangePassword() {
        ChangePasswordDialog().show(requireFragmentManager(), ChangePasswordDialog::class.java.simpleName)
    }

    private fun showMyQrCode() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val fragmentManager: FragmentManager = this.fragmentManager!!
        FragmentUtils.addFragment(fragmentManager, MyQrCodeFragment(), com.mukesh.R.id.content, true)
    }

    /**
     * Runs on the main thread, so it can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(result: Message) {
        when (result.what) {
            // Reload the cached user data and show it again
            ParamsConstant.ACCOUNT_UPDATE -> {
                mUserData = UserPreferencesUtils.getUserData(context)
                if (mUserData != null) {
                    displayAccInfo(mUserData!!)
                }
            }
        }
    }

    private fun handleError(msg: String?) {
        // The progress dialog is dismissed before the attachment check, so it is closed even when
        // the fragment is gone.
        dismissProcessDialog()
        // After detaching there is no context for strings or a fragment manager, so no dialog is
        // shown.
        if (context == null || resources == null) return
        val dialog: ChooseDialog = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.no_response_from_server),
            getString(R.string.reload),
            getString(R.string.cancel)
        )
        // Reload starts a new request, with its own progress dialog; cancel leaves the screen.
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                getAccountInfo()
            }

            override fun onCancel() {
                backFragment(1)
            }
        })
        dialog.show(requireFragmentManager(), "ConfirmReload")

        // The server message is only logged, and only when it is not empty; the dialog always
        // shows the generic no-response text.
        if (!TextUtils.isEmpty(msg)) {
            LogUtils.e(msg)
        }
    }

    private fun displayAccInfo(userData: UserData) {
        // With both name parts empty, the username is shown in their place.
        if (TextUtils.isEmpty(userData.lastName) && TextUtils.isEmpty(userData.firstName)) {
            val tvFullName = requireView().findViewById<TextView?>(R.id.full_name)
            if (tvFullName != null) {
                tvFullName.text = userData.username
            }
        } else {
            val tvFullName = requireView().findViewById<TextView?>(R.id.full_name)
            if (tvFullName != null) {
                val fullName = StringBuilder()
                // The last name comes first, and a null part becomes empty before trimming: last
                // name "Smith" with a null first name gives "Smith " and then "Smith".
                fullName.append(userData.lastName ?: "").append(' ')
                    .append(userData.firstName ?: "")
                tvFullName.text = fullName.toString().trim()
            }
        }

        val tvPhoneNumber = requireView().findViewById<TextView?>(R.id.phone_number)
        if (tvPhoneNumber != null) {
            tvPhoneNumber.text = userData.phone
        }
        val tvEmail = requireView().findViewById<TextView?>(R.id.email_name)
        if (tvEmail != null) {
            tvEmail.text = userData.email
        }
        val tvAddress = requireView().findViewById<TextView?>(R.id.address_name)
        if (tvAddress != null) {
            tvAddress.text = userData.address
        }
        // With an empty image URL the avatar is left unchanged rather than cleared.
        if (!TextUtils.isEmpty(userData.profileImageUrl)) {
            val imgAvatar = requireView().findViewById<SimpleDraweeView?>(R.id.img_avatar)
            if (imgAvatar != null) {
                imgAvatar.setImageURI(userData.profileImageUrl)
            }
        }
    }

    private fun getAccountInfo() {
        showProcessDialog()
        val access_token = AppTokenManager.getInstance().getAccessToken(context)
        // The stored access token is sent with the account-detail request.
        val call = ApiUtils.getUserServiceOauth2().getAccountDetail(access_token)
        ApiCallListener.callApiUat(activity, call, API_NAME_GET_ACCOUNT_INFO,
            object : ApiResponseListener<UserData> {
                private val TAG = "AccountSettingFragment"
                // After a token refresh the request is repeated, but only when the refresh was
                // started by this API name.
                override fun refreshTokenCompleted(strApiName: String?) {
                    dismissProcessDialog()
                    if (API_NAME_GET_ACCOUNT_INFO == strApiName) {
                        getAccountInfo()
                    }
                }

                override fun success(strApiName: String, response: UserData?) {
                    dismissProcessDialog()
                    // A successful reply with a null body only closes the progress dialog, and the
                    // views keep what they showed.
                    if (response != null) {
                        AppTokenManager.getInstance().setCustomerToken(context, response.username)
                        var customerId = response.userId
                        // When the reply has no userId, its id is used instead and copied into
                        // userId, so the cached user and the stored customer id agree.
                        if (TextUtils.isEmpty(customerId)) {
                            customerId = response.id
                            response.userId = customerId
                        }
                        AppTokenManager.getInstance().setCustomerId(context, customerId)
                        Log.d(TAG, "success: ")
                        // The user is cached before being displayed; the ACCOUNT_UPDATE handler
                        // later reads it back from this cache.
                        UserPreferencesUtils.setUserData(context, response)
                        displayAccInfo(response)
                        mUserData = response
                    }
                }

                override fun error(strApiName: String, error: String) {
                    handleError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    handleError(message)
                }
            })
    }

    private fun hideViewIfDemo() {
        if (isDemoAccount) {
            // Only these two controls are hidden for demo accounts; the QR code entry stays
            // available.
            val tvEdit = requireView().findViewById<TextView?>(R.id.btn_edit)
            if (tvEdit != null) {
                tvEdit.visibility = View.GONE
            }
            val btnChangePass = requireView().findViewById<TextView?>(R.id.button_change_pass)
            if (btnChangePass != null) {
                btnChangePass.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Passed to the API helper as the request name and compared again in refreshTokenCompleted
         * to decide whether to retry.
         */
        private const val API_NAME_GET_ACCOUNT_INFO = "GetAccountInfo"
    }
}

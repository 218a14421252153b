/*
 * Handles the OAuth2 login reply for the login fragment. On success it saves the user name, role,
 * tokens and account type through the token manager, then has the fragment load the home list and
 * user manual. An error body is read as JSON, and its errorCode picks a message, a lock notice or
 * an activation dialog. Failures show their text.
 */
package com.galrelia.smarthome.ui.openid

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.common.jwt.Role
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.toast.ToastQueue
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class LoginResponseListener(
    private val fragment: LoginFragment,
    private val strUserName: String
) : ApiResponseListener<Oauth2LoginData> {
    override fun success(strApiName: String, response: Oauth2LoginData?) {
        // A null response is logged and, only while the fragment is attached, shown as a login
        // failure; nothing is stored.
        val responseData = response ?: run {
            LogUtils.d("Oauth2LoginFragment2: response NULL")
            if (!fragment.isAdded) return
            fragment.showError(fragment.getString(R.string.login_fail))
            return
        }
        ToastQueue.getInstance().clearQueue()
        // The login name itself is saved as the customer token.
        AppTokenManager.getInstance().setCustomerToken(fragment.context, strUserName)
        LogUtils.d("Oauth2LoginFragment2 User name: " + strUserName)
        // Only the first role is kept: roles ["ADMIN", "USER"] stores "ADMIN", while null or an
        // empty list stores the name of Role.USER.
        AppTokenManager.getInstance().setAccountRole(
            fragment.context,
            if (responseData.roles.isNullOrEmpty()) Role.USER.name else responseData.roles[0]
        )

        // If saving tokens or starting the loads throws, the catch below resets the layout and
        // shows a login error alert, but only while the fragment is attached.
        try {
            AppTokenManager.getInstance().setAccessToken(fragment.context, responseData.accessToken)
            AppTokenManager.getInstance()
                .setRefreshToken(fragment.context, responseData.refreshToken)
            AppTokenManager.getInstance().setIdToken(fragment.context, responseData.idToken)
            AppTokenManager.getInstance().setTypeAccount(
                fragment.context,
                if (fragment.isDemo) "ACCOUNT_TYPE_DEMO" else "ACCOUNT_TYPE_NORMAL"
            )
            fragment.let {
                it.loadListHome()
                it.getUserManualByImage()
            }
        } catch (e: Exception) {
            if (fragment.isDetached || !fragment.isAdded) {
                return
            }
            fragment.resetLayout()
            AppUtils.showAlertMsg(
                fragment.context,
                fragment.getString(R.string.notification),
                fragment.getString(R.string.login_error)
            )
        }
    }

    override fun error(strApiName: String, error: String) {
        // Errors arriving when the fragment is not attached are dropped, since getString needs it
        // attached.
        if (fragment.isDetached || !fragment.isAdded) return
        val strLoginFailed = fragment.getString(R.string.account_data_error)
        fragment.resetLayout()
        val gson = Gson()
        try {
            // A body that cannot be parsed lands in the catch blocks below and shows the generic
            // account data error.
            val objError = gson.fromJson<JSONObject>(error, JSONObject::class.java)
            if (objError != null) {
                if (objError.has("errorCode")) {
                    val errorCode = objError.getString("errorCode")
                    // Each known code returns right after its own message or dialog; any other
                    // code shows the generic account data error.
                    when (errorCode) {
                        "username_not_found" -> {
                            // An unknown user name and a wrong password show the same
                            // invalid-credentials message.
                            fragment.showError(fragment.getString(R.string.username_password_invalid))
                            return
                        }
                        "bad_credentials" -> {
                            val message = fragment.getString(R.string.username_password_invalid)
                            fragment.showError(message)
                            return
                        }
                        "account_locked" -> {
                            // The code expects details to hold a nameValuePairs map; its
                            // blockDuration entry, for example "30", is formatted into the
                            // account-locked text.
                            val details = objError["details"] as LinkedTreeMap<String, LinkedTreeMap<String, String>>
                            val nameValuePairs = details.get("nameValuePairs") as LinkedTreeMap<String, String>
                            val blockDuration = nameValuePairs.get("blockDuration")
                            val message =
                                    fragment.getString(R.string.account_locked, blockDuration)
                            fragment.showError(message)
                            return
                        }
                        "account_inactive", "account_disabled" -> {
                            // Inactive and disabled accounts get a dialog that cannot be
                            // cancelled; confirming goes to OTP submission, and cancel does
                            // nothing further.
                            val mDialog = ChooseDialog.newInstance(
                                fragment.getString(R.string.notification),
                                fragment.getString(R.string.account_not_activated),
                                fragment.getString(R.string.active),
                                fragment.getString(R.string.cancel)
                            )
                            mDialog.isCancelable = false
                            mDialog.setOnConfirmListener(object :
                                ChooseDialog.OnConfirmListener {
                                override fun onConfirmed() {
                                    fragment.jumpToSubmitOtp()
                                }

                                override fun onCancel() {

                                }

                            })
                            mDialog.show(fragment.activity?.supportFragmentManager!!, "")
                            return
                        }
                        else -> fragment.showError(strLoginFailed)
                    }
                } else if (objError.has("message")) {
                    fragment.showError(objError.getString("message"))
                } else if (objError.has("localizedMessage")) {
                    fragment.showError(objError.getString("localizedMessage"))
                }
            } else {
                fragment.showError(strLoginFailed)
            }
        } catch (je: JsonSyntaxException) {
            je.printStackTrace()
            fragment.showError(strLoginFailed)
        } catch (je: JSONException) {
            je.printStackTrace()
            fragment.showError(strLoginFailed)
        }
    }

    /**
     * Failure text is shown as given, without error-code mapping.
     */
    override fun failure(strApiName: String, error: String) {
        fragment.resetLayout()
        fragment.showError(error)
    }
}

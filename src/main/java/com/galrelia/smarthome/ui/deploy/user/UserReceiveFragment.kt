/*
 * Runs the receiving side of a home transfer: it copies an incoming notification's fields into the
 * view model, then shows one sub-screen chosen by a static current-screen value kept on the view
 * model. gotoScreen hides every sub-screen layout, then opens one through its interface's default
 * method, or leaves the flow through backToPrevFragment or enterNewHome. enterNewHome checks the
 * stored home name and token, fetches the home's area, saves tokens and area JSON, and opens the
 * dashboard. Every exit path and onDestroy reset the screen to ACCEPT_TRANSFER, so the next visit
 * starts at the accept step.
 */
package com.galrelia.smarthome.ui.deploy.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.databinding.FragmentUserReceiveTransferBinding
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.vm.deploy.UserReceiveViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseUserReceiveScreen

/**
 * The qualified super<...> calls in gotoScreen select each screen interface's own implementation
 * of its open method.
 */
class UserReceiveFragment : BaseFragment(), BackCancelScreen, ReceiveFailureScreen,
    AcceptTransferScreen, InputOtpScreen, ReceiveSuccessScreen {
    override val binding: FragmentUserReceiveTransferBinding by lazy {
        FragmentUserReceiveTransferBinding.inflate(
            layoutInflater
        )
    }

    /**
     * Created on first access; mContext is requireContext(), so that first access must happen
     * while the fragment is attached.
     */
    override val viewmodel: UserReceiveViewModel by lazy {
        ViewModelProvider(this).get(UserReceiveViewModel::class.java).apply {
            setActivity(mContext as Activity)
        }
    }

    override val fragment: UserReceiveFragment
        get() = this

    override val mContext: Context
        get() = requireContext()
    override val mLifecycleOwner: LifecycleOwner
        get() = this

    /**
     * Must be assigned before onCreateView runs, because setDataToViewmodel reads it there.
     */
    lateinit var model : NotificationModel
    lateinit var callback: DeployInterface

    /**
     * Passed to callApi and compared in refreshTokenCompleted to decide whether the area request
     * should be retried.
     */
    val API_NAME_GET_HOME = "api get home"
    override fun getDarkMode(): Boolean = false

    /**
     * The lazy value is only the result of the last observe call; reading it once in onCreateView
     * registers both observers, and lazy keeps a later onCreateView on the same instance from
     * registering them twice.
     */
    private val registerLiveDataObserver by lazy {
        viewmodel.liveIsFetching.observe(mLifecycleOwner) {
            if (it) {
                try {
                    processDialog?.show()
                } catch (e: Exception) {
                }
            } else {
                try {
                    // Dismissal waits 300 ms after fetching turns false, and any exception from a
                    // dialog whose window is gone is swallowed.
                    Handler().postDelayed({
                        try {
                            processDialog?.dismiss()
                        } catch (e: Exception) {
                        }
                    }, 300)
                } catch (e: Exception) {

                }
            }

        }
        // A true result opens the success screen and a false result opens the failure screen.
        viewmodel.liveIsTransferResultSuccess.observe(mLifecycleOwner) {
            if (it)
                gotoScreen(BaseUserReceiveScreen.ScreenType.RECEIVE_SUCCESS)
            else
                gotoScreen(BaseUserReceiveScreen.ScreenType.RECEIVE_FAILURE)
        }
    }

    /**
     * Built from the host activity on first use and shows only a progress bar.
     */
    private val processDialog by lazy {
        ProcessDialog.Builder(activity).showOnlyProgressBar(true).build()
    }

    /**
     * The chosen screen is stored statically before drawing, so onCreateView replays it when the
     * view is built again.
     */
    override fun gotoScreen(screen: BaseUserReceiveScreen.ScreenType) {
        UserReceiveViewModel.currentScreen = screen
        LogUtils.d(TAG, "gotoScreen: ${UserReceiveViewModel.currentScreen}")
        // All six containers are hidden first, so at most the one opened below is visible; the
        // back and new-home cases leave them hidden apart from what enterNewHome shows.
        binding.run {
            screenAcceptTransfer.root.visibility = View.GONE
            screenInputOtp.root.visibility = View.GONE
            screenReceiveSuccessful.root.visibility = View.GONE
            screenTransferFailure.root.visibility = View.GONE
            screenBackCancel.root.visibility = View.GONE
            screenNotify.root.visibility = View.GONE
        }
        when (screen) {
            BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER -> {
                super<AcceptTransferScreen>.openAcceptTransferScreen()

            }

            BaseUserReceiveScreen.ScreenType.INPUT_OTP -> {
                super<InputOtpScreen>.openInputOtpScreen()

            }

            BaseUserReceiveScreen.ScreenType.RECEIVE_SUCCESS -> {
                super<ReceiveSuccessScreen>.openReceiveSuccessScreen()

            }

            BaseUserReceiveScreen.ScreenType.BACK_TO_PREV_FRAGMENT -> {
                backToPrevFragment()
            }

            BaseUserReceiveScreen.ScreenType.RECEIVE_FAILURE -> {
                super<ReceiveFailureScreen>.openReceiveFailureScreen()

            }

            BaseUserReceiveScreen.ScreenType.BACK_CANCEL -> {
                super<BackCancelScreen>.openBackCancelScreen()
            }

            BaseUserReceiveScreen.ScreenType.VISIT_NEW_HOME -> {
                enterNewHome()
            }
            else -> {}
        }
    }

    override fun gotoHomeScreen() {
        LogUtils.d(TAG, "gotoHomeScreen: ")
        // The home token and name are saved before the dashboard starts, then the flow is reset
        // for the next visit.
        AppTokenManager.getInstance().setHomeToken(mContext, viewmodel.homeToken)
        AppTokenManager.getInstance()
            .setHomeName(mContext, viewmodel.homeName)
        mContext.startActivity(
            Intent(
                mContext,
                DashboardActivity::class.java
            )
        )
        UserReceiveViewModel.currentScreen = BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER
    }

    private fun enterNewHome() {
        // gotoScreen has just hidden every container, so the success layout is shown again while
        // the checks and the request run.
        binding.screenReceiveSuccessful.root.visibility = View.VISIBLE

        val homeName = viewmodel.homeName
        // Both the name and the token must be non-empty; if either is missing, an error is shown
        // and no request is made.
        if(homeName.isNullOrEmpty())
        {
            val error = mContext.resources.getString(R.string.cannot_open_home)
            showError(error)
            return
        }
        val homeToken = viewmodel.homeToken
        if(homeToken.isNullOrEmpty())
        {
            val error = mContext.resources.getString(R.string.cannot_open_home)
            showError(error)
            return
        }
        if(context == null)
            return
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The request is keyed by the current access token and the received home token.
        val getAreaService = ApiUtils.getAreaService().getArea(accessToken, homeToken)
        // Setting this to true shows the progress dialog through the observer registered in
        // onCreateView.
        viewmodel.liveIsFetching.value = true
        ApiCallListener.callApi(
            activity, getAreaService,
            API_NAME_GET_HOME,
            object :
                ApiResponseListener<GetAreaEntityResponse> {
                override fun success(
                    strApiName: String,
                    response: GetAreaEntityResponse?
                ) {

                    viewmodel.liveIsFetching.value = false

                    // The fetch flag is cleared first so the loader closes, then nothing else is
                    // done if the fragment has left its activity.
                    if (isAdded.not() || isDetached)
                        return
                    response?.let { res ->
                        res.data?.let { data ->

                            if (isAdded.not() || isDetached)
                                return

                            // The values are saved in this order before navigating, so the
                            // dashboard reads the new token, name, gateway id and area JSON.
                            AppTokenManager.getInstance()
                                .setHomeToken(context, homeToken)
                            AppTokenManager.getInstance()
                                .setHomeName(context, homeName)
                            AppTokenManager.getInstance()
                                .setGatewayPw(context, data.gatewayId)
                            AppTokenManager.getInstance()
                                .setArea(context, mGson.toJson(data))

                            // Finishing the host activity means leaving the dashboard does not
                            // come back to this flow.
                            activity?.finish()

                            mContext.startActivity(
                                Intent(
                                    mContext,
                                    DashboardActivity::class.java
                                )
                            )
                            UserReceiveViewModel.currentScreen = BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER
                        } ?: run {
                            // A response without data is reported as a service error.
                            val error = getString(R.string.service_error)
                            showError(error)
                        }
                    } ?: run {
                        // A null response body is reported the same way.
                        val error = getString(R.string.service_error)
                        showError(error)
                    }

                }

                override fun error(strApiName: String, error: String) {
                    viewmodel.liveIsFetching.value = false
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    viewmodel.liveIsFetching.value = false
                    showError(message)
                }

                // After a token refresh, only this request is retried; enterNewHome runs again,
                // reads the refreshed access token and shows the loader again.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_HOME.equals(strApiName))
                    //retry to call api
                    {
                        enterNewHome()
                    }
                }
            })
    }
    /**
     * Navigation back is handled by DashboardActivity, and the screen is reset so a later visit
     * starts at acceptance.
     */
    private fun backToPrevFragment() {
        LogUtils.d(TAG, "backToPreviousFragment: ")
        DashboardActivity.backFromReceiveHome()
        UserReceiveViewModel.currentScreen = BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER
    }

 override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        var view = binding.root
        // Reading the lazy property registers the observers.
        registerLiveDataObserver
        // This runs before gotoScreen so the opened screen finds the notification data already in
        // the view model.
        setDataToViewmodel()
        // This shows whichever screen is stored statically, which is ACCEPT_TRANSFER after a
        // reset.
        gotoScreen(UserReceiveViewModel.currentScreen)
        return view
    }

    private fun setDataToViewmodel()
    {
        viewmodel.let { viewmodel ->
            try {
                // The OTP is the last space-separated word of the message, e.g. "Your code is
                // 482913" gives "482913". If message is null, otp is left unset and the
                // assignments below still run.
                model.message?.let { viewmodel.otp = it.trim().split(" ").last() }

                viewmodel.homeToken = model.homeToken

                viewmodel.otpValue = model.keyCheckOtp

                viewmodel.homeName = model.homeName

                viewmodel.emailSender = model.emailSender

                viewmodel.phoneSender = model.phoneSender

                viewmodel.projectName = model.projectName

                viewmodel.address = model.address

                // A missing token or OTP key is logged as an error and a missing name only at
                // debug level; none of them stops the flow.
                if (viewmodel.homeToken == null) {
                    Log.e(TAG, "setDataToViewmodel: received homeToken Null")
                }
                if (viewmodel.otpValue == null) {
                    Log.e(TAG, "setDataToViewmodel: received otpValue null")
                }
                if (viewmodel.homeName == null) {
                    LogUtils.d(TAG, "setDataToViewmodel: recived homeName null")
                }

                // The transferer is the last space-separated word of the title, e.g. "Transfer
                // from user01" gives "user01"; a null title gives null.
                viewmodel.transfererAcccount = model.title?.split(" ")?.last()

            }catch (e : java.lang.Exception)
            {
                // Any exception, including an unassigned model, is only printed, and fields
                // assigned before it keep their values.
                e.printStackTrace()
            }
            }

    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d(TAG, "onDestroy: ")
        // The reset means a new instance of this fragment opens at the accept step.
        UserReceiveViewModel.currentScreen = BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER
    }


}

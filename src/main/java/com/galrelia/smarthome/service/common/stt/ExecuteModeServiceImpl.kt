/*
 * Runs a mode through the cloud API and, when that call errors or fails, falls back to an openHAB
 * gateway at the IP saved in preferences. Whether the fallback is tried depends on a flag set
 * once, asynchronously, by a TCP ping started in the constructor, so a mode executed before the
 * ping completes sees false. Outcomes reach the UI as MsgExecSuccess events on EventBus, while the
 * caller's listener only learns that the cloud call returned.
 */
package com.galrelia.smarthome.service.common.stt

import android.app.Activity
import android.text.TextUtils
import com.qiniu.android.netdiag.TcpPing
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.stt.service.IExecuteListener
import com.galrelia.smarthome.service.common.stt.service.IExecuteModeService
import com.galrelia.smarthome.service.event.scene.MsgExecSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TestLogger
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class ExecuteModeServiceImpl(private val mActivity: Activity?) : IExecuteModeService {
    private var mCmdName = ""
    private var isOpenHabAvailable = false
    /**
     * The !! makes a null activity throw here, so construction needs a non-null activity even
     * though the parameter type allows null.
     */
    private var mWeakActivity: WeakReference<Activity>? = WeakReference(mActivity!!)

    init {
        checkOpenHabAvailable()
    }

    override fun setCommandName(name: String) {
        mCmdName = name
    }

    override fun executeMode(modeId: String, callback: IExecuteListener?) {
        doExecuteMode(modeId, callback)
    }

    private fun doExecuteMode(modeId: String, callback: IExecuteListener?) {
        // A missing access token is sent as an empty string; the cloud request still goes out.
        val accessToken = AppTokenManager.getInstance().getAccessToken(mWeakActivity?.get()) ?: ""
        val call = ApiUtils.getModeService().executeMode(accessToken, modeId)
        //call execute
        ApiCallListener.callApi(
            mActivity, call, "ExecuteMode",
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    updateStateMode(true)
                    callback?.onExecuted()
                }

                override fun error(strApiName: String, error: String) {
                    // if execute cloud fail, check with openhab
                    callExecuteOpenhab(modeId)
                    // The listener is notified right after the fallback is started, without
                    // waiting for the openHAB result, which arrives later only as an event.
                    callback?.onExecuted()
                }

                override fun failure(strApiName: String, message: String) {
                    // if execute cloud fail, check with openhab
                    callExecuteOpenhab(modeId)
                    callback?.onExecuted()
                }
            }, ""
        )
    }

    private fun callExecuteOpenhab(modeId: String) {
        // With no gateway available the outcome is reported as failed at once.
        if (isOpenHabAvailable) {
            executeScenesOpenHab(modeId)
        } else {
            updateStateMode(false)
        }
    }

    private fun executeScenesOpenHab(modeId: String) {
        val ip = PreferencesUtiles.getSpString(mActivity, "openhab_ip", "")
        // The IP is read again at call time, so a value changed after construction is used here
        // even though availability was judged on the old one.
        val url = "https://$ip/rest/"
        val call = ApiUtils.getModeServiceOpenHab(url).executeModeOpenHab(modeId)
        ApiCallListener.callApi(mActivity, call, "ExecuteModeOpenHab", object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
                updateStateMode(true)
            }

            override fun error(strApiName: String, error: String) {
                updateStateMode(false)
            }

            override fun failure(strApiName: String, message: String) {
                updateStateMode(false)
            }
        }, "error")
    }

    private fun updateStateMode(isActive: Boolean) {
        // Posting happens only while the activity is still referenced, not finishing and not
        // destroyed; otherwise the result is dropped with no event.
        if (mWeakActivity?.get() != null) {
            if (!mWeakActivity?.get()!!.isFinishing) {
                if (!mWeakActivity?.get()!!.isDestroyed) {
                    mWeakActivity?.get()?.runOnUiThread {
                        EventBus.getDefault().post(MsgExecSuccess(isActive))
                    }
                }
            }
        }
    }

    private  fun checkOpenHabAvailable(){
        val ip = PreferencesUtiles.getSpString(mWeakActivity?.get(), "openhab_ip", "")
        val passwd = AppTokenManager.getInstance().getGatewayPw(mWeakActivity?.get())
        if (TextUtils.isEmpty(ip) || passwd.isNullOrEmpty()) {
            isOpenHabAvailable = false
        } else {
            TcpPing.start(ip, TestLogger(), object : TcpPing.Callback {
                override fun complete(result: TcpPing.Result?) {
                    // The gateway counts as available only when nothing was dropped: dropped 0
                    // sets true, dropped 1 or more sets false.
                    val dropCount = result!!.dropped
                    isOpenHabAvailable = dropCount == 0
                }
            })
        }
    }
}

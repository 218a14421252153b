/*
 * Turns each outcome of the replace-device API call into feedback on the owning
 * ReplaceDeviceFragment. On success it notifies the fragment's device-info listener and shows a
 * success message; the message's action posts refresh events and then navigates back. Error codes
 * become text through the fragment's shared code-to-message table, and failure messages show as
 * received unless they contain "502".
 */
package com.galrelia.smarthome.ui.device.replace

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.mode.MsgRefreshScene
import com.galrelia.smarthome.ui.mode.EditModeFragment
import org.greenrobot.eventbus.EventBus

class AttemptConfigReplaceListener(private val fragment: ReplaceDeviceFragment) :
    ApiResponseListener<Void> {
    override fun success(strApiName: String?, response: Void?) {
        fragment.mDeviceInfoListener!!.onChangeDevice()
        val msg: String = fragment.getString(R.string.sensor_config_success)
        fragment.showSuccessAction(
            msg,
            false,
        ) {
            EventBus.getDefault().post(MsgAddDevice(true))
            EventBus.getDefault().post(MsgRefreshScene(javaClass, EditModeFragment.javaClass))
            // Runs last in the action, after both refresh events are posted.
            fragment.backFragment(3)
        }
    }

    override fun error(strApiName: String?, error: String?) {
        var msgShow: String? = fragment.mMapCodeError[error]
        // Codes missing from the table show the raw code plus the generic unknown-error text, e.g.
        // "E12 " followed by that text.
        if (msgShow == null) {
            msgShow = error + " " + fragment.getString(R.string.unknown_error)
        }
        fragment.showError(msgShow)
    }

    override fun error(apiName: String?, code: Int) {
        // Numeric codes use the same table keyed by their decimal string, so code 404 looks up
        // "404".
        var msgShow: String? = fragment.mMapCodeError[code.toString()]
        if (msgShow == null) {
            msgShow = code.toString() + " " + fragment.getString(R.string.unknown_error)
        }
        fragment.showError(msgShow)
    }

    override fun failure(strApiName: String?, message: String?) {
        var msg = message!!
        // Any message containing "502" anywhere, not only as a status code, is replaced by the
        // dedicated replace-device text.
        if (msg.contains("502")) msg = fragment.getString(R.string.eror_502_replace_device)
        fragment.showError(msg)
    }
}

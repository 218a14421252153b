/*
 * A Runnable that shows a notification alert for AddGatewayBleFragment. Confirming the alert steps
 * the fragment back once through backFragment(1).
 */
package com.galrelia.smarthome.ui.device.addble

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog

internal class ShowErrorNotifyRunnable(
    private val fragment: AddGatewayBleFragment,
    private val msg: String
) : Runnable {
    override fun run() {
        AppUtils.showAlertMsg(
            fragment.activity,
            fragment.getString(R.string.notification),
            if (msg.isEmpty()) {
                fragment.getString(R.string.retry_process)
            } else {
                msg
            },
            object : SingletonAlertDialog.AlertConfirmListener {
                override fun onConfirm() {
                    fragment.backFragment(1)
                }
            })
    }
}

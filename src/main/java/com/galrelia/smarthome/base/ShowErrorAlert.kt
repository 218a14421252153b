/*
 * Shows the given error text in an alert on the given activity, titled with the notification
 * string.
 */
package com.galrelia.smarthome.base

import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils

fun BaseFragment.showErrorAlert(activity: FragmentActivity, error: String) {
    AppUtils.showAlertMsg(
        activity, getString(R.string.notification), error
    )
}

/*
 * Receives a plan fetch's PlanData on success, or the API name and message on error.
 */
package com.galrelia.smarthome.service.device.plan

import com.galrelia.smarthome.service.model.device.plan.PlanData

interface OnPlanDeviceListener<T> {
    fun onCompleted(value: PlanData<T>)

    fun onError(nameApi: String, message: String)
}

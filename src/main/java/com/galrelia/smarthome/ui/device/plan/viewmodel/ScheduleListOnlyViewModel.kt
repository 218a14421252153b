/*
 * A subclass that adds no members, so it behaves exactly as PlanViewModel while being a separate
 * ViewModel type.
 */
package com.galrelia.smarthome.ui.device.plan.viewmodel

import android.app.Application

class ScheduleListOnlyViewModel(application: Application) : PlanViewModel(application)

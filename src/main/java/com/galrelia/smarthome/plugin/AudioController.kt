/*
 * Contract for starting and stopping call-style audio routing for an activity.
 */
package com.galrelia.smarthome.plugin

import android.content.Context
import com.galrelia.smarthome.base.BaseActivity

interface AudioController {
     fun init(context: Context)
     fun startAudio(activity: BaseActivity)
     fun stopAudio(activity: BaseActivity)
}

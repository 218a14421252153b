/*
 * Handles one incoming MQTT message for the camera playback screen, reading and changing state on
 * the CameraPlaybackFragment it was built with. handle() decodes the payload on the IO dispatcher
 * and drops it unless the topic is subscribed and the thing token matches the fragment's device. A
 * "status" key posts a connect/disconnect event. An "isPlayBack" key tracks the running file in
 * mCurrentFileNameIsRunning, posts FinishPlaybackEvent when playback ends, and switches the
 * selected day when a start falls on another day.
 */
package com.galrelia.smarthome.ui.device.camera

import android.text.TextUtils
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.ui.device.camera.event.FinishPlaybackEvent
import com.galrelia.smarthome.ui.device.camera.event.ShowDisconectOrConnectCameraEvent
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

class MqttMessageHandler(
    private val fragment: CameraPlaybackFragment,
    private val result: MsgMqttData
) {
    /**
     * Runs on Dispatchers.IO, and each step that posts events or touches the fragment switches to
     * Dispatchers.Main within this coroutine, so the caller stays suspended until the whole
     * message is handled.
     */
    suspend fun handle() = withContext(Dispatchers.IO) {
        val topic = result.topic
        val data = String(result.payload, Charsets.UTF_8)
        LogUtils.d(fragment.getName(), "onMessageEvent topic:$topic, data:$data")
        if (TextUtils.isEmpty(topic)) return@withContext

        // A null mMqttResponseService counts as not subscribed, so no message is handled before
        // the service exists.
        val isRight = fragment.mMqttResponseService?.isSubscribedTopic(topic) ?: false
        LogUtils.d(fragment.getName(), "onMessageEvent isRight:$isRight")
        if (!isRight) return@withContext

        val info = fragment.mGson.fromJson(data, MqttNoGwInfo::class.java)
        val map = info.valuesHash
        LogUtils.d(
            fragment.getName(),
            "onMessageEvent status:${map?.get("status")}, isOnline:${"ONLINE" == map?.get("status")}"
        )

        val thingToken = info.thing_token ?: ""
        if (thingToken != fragment.mDevice?.deviceToken) return@withContext

        map?.let { valuesMap ->
            if (valuesMap.containsKey("status")) {
                // Any status other than exactly "ONLINE", including a value that is not a string,
                // posts the event with true; "ONLINE" posts it with false.
                val isOnline = "ONLINE" == valuesMap["status"]
                withContext(Dispatchers.Main) {
                    if (isOnline) {
                        EventBus.getDefault().post(ShowDisconectOrConnectCameraEvent(false))
                    } else {
                        EventBus.getDefault().post(ShowDisconectOrConnectCameraEvent(true))
                    }
                }
            }

            if (valuesMap.containsKey("isPlayBack")) {
                val isPlaying = valuesMap["isPlayBack"]
                // Map values are untyped, so only a Boolean matches these checks; a string such as
                // "false" matches neither.
                if (false == isPlaying) {
                    withContext(Dispatchers.Main) {
                        // The event is posted only if a file was recorded as running, so a stop
                        // with no active file posts nothing.
                        if (fragment.mCurrentFileNameIsRunning.isNotEmpty()) {
                            EventBus.getDefault().post(FinishPlaybackEvent())
                        }
                    }
                    fragment.mCurrentFileNameIsRunning = ""
                }

                if (true == isPlaying && valuesMap.containsKey("file_start")) {
                    withContext(Dispatchers.Main) {
                        // A file_start value that is not a String throws ClassCastException here.
                        fragment.mCurrentFileNameIsRunning = (valuesMap["file_start"] ?: "") as String
                        val startCalendar = fragment.getCalendarOfFileName(fragment.mCurrentFileNameIsRunning)
                        startCalendar?.let { cal ->
                            val isSameCalendar = fragment.isSameCalendar(cal, fragment.mCalendarOfTimeSelect)
                            LogUtils.d(
                                "isOpeningFragmentPlayback",
                                "fileStart:${fragment.mCurrentFileNameIsRunning}, isSameCalendar:$isSameCalendar"
                            )
                            // On the same day as the current selection, the handler only scrolls
                            // to the file. Otherwise it switches the selected day and requests
                            // that day's list, passing the running file name along.
                            if (isSameCalendar) {
                                fragment.scrollPlaybackByFileName(fragment.mCurrentFileNameIsRunning)
                            } else {
                                fragment.mCalendarOfTimeSelect = cal
                                fragment.mCalendarOfTimeSelect?.let { time ->
                                    fragment.mCurrentDate = "${time.get(Calendar.YEAR)}-${time.get(Calendar.MONTH) + 1}-${time.get(Calendar.DAY_OF_MONTH)}"
                                    fragment.mCurrentEndDate = ""
                                    val date = CameraPlaybackFragment.sdf.parse(fragment.mCurrentDate)
                                    fragment.displaySelectedDay(date)
                                    fragment.initGetPlaybackByTime(
                                        fragment.mCurrentDate,
                                        fragment.mCurrentEndDate,
                                        fragment.mCurrentFileNameIsRunning
                                    )
                                }
                            }
                        }
                    }
                } else if (valuesMap.containsKey("file_stop")) {
                    withContext(Dispatchers.Main) {
                        val fileStop = valuesMap["file_stop"]
                        if (false == isPlaying && fragment.mCurrentFileNameIsRunning == fileStop) {
                            EventBus.getDefault().post(FinishPlaybackEvent())
                        }
                        fragment.mCurrentFileNameIsRunning = ""
                    }
                }
            }
        }
    }
}

/*
 * Turns a recognized speech command into a device or scene action. It first shows processing on
 * the main thread. On a background dispatcher it asks the data process service for a control type
 * and a command string, looks up the target scene mode or device, and executes the command. The
 * listener's callbacks then return the fragment to the talk state.
 */
package com.galrelia.smarthome.ui.voice

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.stt.ControlType
import com.galrelia.smarthome.service.common.stt.service.IExecuteListener
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun VoiceSTTFragment.handleTextCommand(command: String?) {
    val realCommand: String = getRealCommand(command)

    Log.i("VoiceSTTFragment", "handleText: ===> command: $command realCommand: $realCommand")
    isShowHandleText = false
    // After the flag is set further below, later calls return here for as long as it stays true.
    if (isCommandHandled) return
    if (command.isNullOrEmpty()) {
        Log.d("Logvoice", "No command")
        stopProcessing()
        isExecuteResult
        return
    }
    isCommandHandled = true
    withContext(Dispatchers.Main) {
        showProcessing()
        withContext(Dispatchers.Default) {
            var cmd: String? = null
            var type: ControlType? = null
            try {
                type = mDataProcessService?.getTypeOfControl(realCommand)
                // If mDataProcessService is null, type stays null and the !! throws; the catch
                // below then shows an error.
                cmd = mDataProcessService?.getCommand(type!!, realCommand)
                if (!cmd.isNullOrEmpty()) {
                    error_code = 0
                    LogUtils.d("Cmd Generate: $type === $cmd === $realCommand")
                    // Scenes look up a mode from the lowercased text and clear
                    // isExecuteSceneCompleted, which ShowSuccessRunnable later sets; other types
                    // look up a device from the lowercased, trimmed text.
                    val model: Any? = if (type == ControlType.Scene) {
                        isExecuteSceneCompleted = false
                        mDataProcessService?.getMode(realCommand.lowercase(Locale.getDefault()))
                    } else {
                        mDataProcessService?.getDevice(realCommand.lowercase(Locale.getDefault()).trim())
                    }

                    mDataProcessService?.executeCommand(type!!, cmd, model as Serializable?, object : IExecuteListener {
                        override fun onExecuted() {
                            showTalk()
                        }

                        override fun onDeviceDisconnect(device: DeviceEntity) {
                            Log.d("Logvoice", "Command Succes")
                            val activityy: Activity? = activity
                            // The toast and the view change are posted to the UI thread.
                            activityy?.runOnUiThread {
                                showTalk()
                                CustomToast.makeText(activity, device.deviceName + " " + getString(R.string.device_disconnected), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
                            }

                        }
                    })
                } else {
                    Log.d("Logvoice", "Command Null")
                    error_code = 10
                    // When no command string is produced, the code waits one second, shows the
                    // error and then returns to the talk state.
                    delay(1000)
                    showError()
                    showTalk()
                    LogUtils.d("Cmd Generate: $type === $cmd === $realCommand")
                }
            } catch (e: Exception) {
                showError()
                LogUtils.e("Voice handleText $e")
            }
        }
    }
}

/*
 * Routes communication audio to a Bluetooth headset, a wired headset or the speakerphone, then
 * puts the system's earlier audio settings back. init stores the context and takes a snapshot of
 * the mode, speakerphone and SCO flags. startAudio registers the headset receiver with the
 * activity, subscribes to its events and applies a first route. stopAudio undoes those steps and
 * restores the snapshot. The context, and so the audio manager, is only set through init, so init
 * has to run before startAudio.
 */
package com.galrelia.smarthome.plugin

import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.utils.DataEvent
import javax.inject.Singleton
import kotlin.jvm.JvmStatic
import timber.log.Timber

@Singleton
class AudioControllerImpl : AudioController {

    /**
     * Passed along with the subscription key when subscribing to the receiver's callbacks.
     */
    private val TAG = this.javaClass.simpleName

    /**
     * Resolved from the context given to init. The lazy re-resolves below can only succeed once
     * init has stored a context.
     */
    private var audioManager: AudioManager? = null

    private var headsetIntentReceiver = HeadsetIntentReceiver()

    /**
     * System state captured by init and written back by rollbackConfigAudioOfSys. If init never
     * runs, these keep their defaults of 0 and false.
     */
    private var sysModeSave = 0
    private var sysSpeakerPhoneSave = false
    private var sysHandsetBluetooth = false
    private var context: Context?=null

    /**
     * Calling init again while audio is started would save the communication settings that
     * startAudio applied as if they were the system's own.
     */
    override fun init(context: Context) {
        this.context = context
        initAudioManager()
        audioManager?.let {
            sysModeSave = it.mode
            sysSpeakerPhoneSave = it.isSpeakerphoneOn
            sysHandsetBluetooth = it.isBluetoothScoOn
        }
    }

   private fun initAudioManager() {
        context?.let {
            audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
    }

    /**
     * Picks the first route in priority order: Bluetooth headset, then wired headset, then
     * speakerphone. For example, with no Bluetooth headset and a wired one plugged in, this calls
     * configAudioManage(false, false) and audio stays on the wired headset.
     */
    private fun setAudioForPlayCamera() {
        if (headsetIntentReceiver.isHeadsetBluetoothConnected()) {
            configAudioManage(true, false)
        } else {
            val headsetOn = audioManager!!.isWiredHeadsetOn
            if (headsetOn) {
                configAudioManage(false, false)
            } else {

                configAudioManage(false, true)
            }
        }
    }

    /**
     * @param isStartBluetooth: True start audio by bluetooth, otherwise stop bluetooth audio
     * @param isStartSpeakerPhoneOn: True turns the speaker of phone on
     */
    private fun configAudioManage(isStartBluetooth: Boolean = false, isStartSpeakerPhoneOn: Boolean = false) {
        if (audioManager == null) {
            initAudioManager()
        }
        audioManager?.let {
            it.mode = AudioManager.MODE_IN_COMMUNICATION
            if (isStartBluetooth) {
                it.startBluetoothSco()
            } else {
                it.stopBluetoothSco()
            }
            it.isBluetoothScoOn = isStartBluetooth

            it.isSpeakerphoneOn = isStartSpeakerPhoneOn
            Timber.d("AudioManage: Bluetooth is $isStartBluetooth\n Speaker phone is $isStartSpeakerPhoneOn")
        }
    }

    /**
     * The subscription key is this instance's hashCode, and unSubscriberAudio removes the callback
     * with the same key. Events with another name or a payload that is not a HeadSetAction are
     * ignored.
     */
    private fun listenerAudioChange() {
        if (audioManager == null) {
            initAudioManager()
        }

        headsetIntentReceiver.subscriber(hashCode(), TAG
        ) { event, data ->
            val action = data.value1 as? HeadSetAction
            if (event == HEADSET_EVENT && action != null) {
                when (action) {
                    HeadSetAction.HEADSET_BLUETOOTH_CONNECTED -> {
                        configAudioManage(true, false)
                    }
                    // When Bluetooth drops, audio falls back to the wired headset if one is
                    // present and to the speaker if not.
                    HeadSetAction.HEADSET_BLUETOOTH_DISCONNECTED -> {
                        audioManager!!.let { audioManager ->
                            if (audioManager.isWiredHeadsetOn) {
                                configAudioManage(false, false)
                            } else {
                                configAudioManage(false, true)
                            }
                        }
                    }
                    HeadSetAction.HEADSET_CONNECTED -> {

                        // Wired plug and unplug events change nothing while the Bluetooth headset
                        // profile is connected, so Bluetooth keeps priority.
                        if (!headsetIntentReceiver.isHeadsetBluetoothConnected()) {
                            configAudioManage(false, false)
                        }
                    }
                    HeadSetAction.HEADSET_DISCONNECTED -> {
                        if (!headsetIntentReceiver.isHeadsetBluetoothConnected()) {
                            configAudioManage(false, true)
                        }
                    }
                }
            }

        }
    }

    /**
     * Listens only for wired plug and Bluetooth headset connection broadcasts. Each startAudio
     * registers once, so it needs a matching stopAudio.
     */
    private fun subscriberAudio(activity: BaseActivity) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        activity.registerReceiver(headsetIntentReceiver, filter)
    }

    /**
     * The receiver and listener are set up before the first route is applied, so changes after
     * this point keep the route current.
     */
    override fun startAudio(activity: BaseActivity) {
        subscriberAudio(activity)
        listenerAudioChange()
        setAudioForPlayCamera()
    }

    /**
     * Event handling is torn down before the restore so that a late headset event cannot re-route
     * audio after the snapshot is written back.
     */
    override fun stopAudio(activity: BaseActivity) {
        unSubscriberAudio(activity)
        rollbackConfigAudioOfSys()
    }

    private fun unSubscriberAudio(activity: BaseActivity) {
        headsetIntentReceiver.unSubscriber(hashCode())
        activity.unregisterReceiver(headsetIntentReceiver)
    }

    private fun rollbackConfigAudioOfSys() {
        if (audioManager == null) {
            initAudioManager()
        }

        audioManager?.let {
            it.mode = sysModeSave
            it.isSpeakerphoneOn = sysSpeakerPhoneSave
            // SCO is always stopped here because startAudio or a later event may have started it.
            it.stopBluetoothSco()
            it.isBluetoothScoOn = sysHandsetBluetooth
        }
    }

    /**
     * Lazily creates one shared instance. Null is checked again inside the lock so two threads
     * cannot both construct one.
     */
    companion object {
        private var instance: AudioController? = null
        @JvmStatic
        fun getInstance(): AudioController {
            if (instance == null) {
                synchronized(AudioControllerImpl::class) {
                    if (instance == null) {
                        instance = AudioControllerImpl()
                    }
                }
            }
            return instance!!
        }
    }
}

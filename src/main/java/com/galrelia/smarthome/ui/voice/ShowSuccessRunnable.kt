/*
 * When run, sets the fragment's isExecuteSceneCompleted flag, but only while the fragment is
 * neither detached nor destroyed.
 */
package com.galrelia.smarthome.ui.voice

internal class ShowSuccessRunnable(private val fragment: VoiceSTTFragment) : Runnable {

    override fun run() {
        if (!fragment.isDetached && !fragment.isDestroy && !fragment.isExecuteSceneCompleted) {
            fragment.isExecuteSceneCompleted = true
        }
    }

}

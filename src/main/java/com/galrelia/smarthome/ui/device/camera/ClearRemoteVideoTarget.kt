/*
 * Waits 10 milliseconds, then clears the remote proxy video sink's render target; nothing happens
 * when the sink is null.
 */
package com.galrelia.smarthome.ui.device.camera

import ralritix.janusclientapi.JanusServer
import kotlinx.coroutines.delay

internal suspend fun clearRemoteVideoTarget(remoteProxyVideoSink: JanusServer.ProxyVideoSink?) {
    delay(10)
    remoteProxyVideoSink?.setTarget(null)
}

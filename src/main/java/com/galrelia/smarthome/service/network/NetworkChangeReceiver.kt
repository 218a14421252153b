/*
 * Reacts to connectivity broadcasts by posting a NetworkDiscovery event and, when connected,
 * rediscovering the Openhab server. onReceive posts the connection state first. On a connected
 * network it then marks Openhab unavailable and, for CONNECTIVITY_ACTION intents, sends a UDP
 * getip message; if that discovery fails it falls back to an mDNS scan through ScanOpenHabIP.
 */
package com.galrelia.smarthome.service.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.event.network.NetworkDiscovery
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.network.ScanOpenHabIP
import org.greenrobot.eventbus.EventBus

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context yields false, so the event reports disconnected and no rescan happens.
        val isInternetConnected = isInternetConnected(context)

        val event = NetworkDiscovery(isInternetConnected, false)
        EventBus.getDefault().post(event)

        // Reset Status server
        if (isInternetConnected) {
            // Availability is cleared first; a successful discovery below then re-checks it
            // through checkOpenHabAvailable.
            OpenhabConnectService.getInstance().setOpenHabAvailable(false)
            checkWifiSChanged(context, intent)
        }
    }

    private fun isInternetConnected(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as not
        // connected.
        return activeNetwork?.isConnected == true
    }

    /**
     * Rescans the Openhab IP when connectivity changes
     */
    private fun checkWifiSChanged(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        // Other actions still post the event and clear availability but do not rescan.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            LogUtils.e("checkWifiSChanged is try to re scan IP OPENHAB")
            // Find ip by UDP, falling back to mDNS
            getIpGwBySendUDP(context)
        }
    }

    /**
     * Get IP by sent UDP
     */
    private fun getIpGwBySendUDP(context: Context?) {
        if (context == null) {
            return
        }
        val localIp = AppUtils.getLocalIpAddress()
        val getIp = MsgGetIp(1, localIp, "getip")
        val getIpSender = GetIpSender(context,
            "SendIp",
            Gson().toJson(getIp),
            object : NsdDiscoveryListener {
                // On UDP success Openhab availability is re-checked; on failure the mDNS scan runs
                // instead of marking it unavailable, since onReceive already set it false.
                override fun onDiscoveryResolveSuccess() {
                    OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
                }

                override fun onDiscoveryFail() {
                    getIpGwBymDNS(context)
                }
            })
        // Started with start() here, while MqttStatusService wraps the same sender in a new
        // Thread.
        getIpSender.start()
    }

    /**
     * Get IP by mDNS
     */
    private fun getIpGwBymDNS(context: Context?) {
        if (context == null) {
            return
        }
        val scan = ScanOpenHabIP.getInstance().initializeListener(context)
        // initializeListener or build may return null, in which case no mDNS scan is made.
        if (scan != null) {
            val builtScan = scan.build(context)
            builtScan?.resolveOpenhabService()
        }
    }
}

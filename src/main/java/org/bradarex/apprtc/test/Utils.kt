/*
 * Reports the device MAC address as a lower-case, colon-separated hex string. The wired eth0
 * address is used when it has one, otherwise wlan0. An empty string is returned when neither
 * interface exists or has a hardware address.
 */
package org.bradarex.apprtc.test

import java.net.NetworkInterface
import java.util.Collections

object Utils {
    /**
     * Returns on the first interface whose name matches case-insensitively, or on the very first
     * interface when the name is null. The result is "" when that interface has no hardware
     * address, nothing matches, or enumeration throws.
     */
    private fun getMACAddress(interfaceName: String?): String {
        try {
            for (intf: NetworkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (interfaceName != null) {
                    if (!intf.name.equals(interfaceName, true)) continue
                }
                val mac: ByteArray = intf.hardwareAddress ?: return ""
                val buf = StringBuilder()
                // Each byte becomes two upper-case hex digits and a colon; a Byte formats as
                // unsigned, so 0x0A,0xAB gives "0A:AB:".
                for (aMac in mac) buf.append(String.format("%02X:", aMac))
                // Drops the trailing colon, turning "0A:AB:" into "0A:AB".
                if (buf.isNotEmpty()) buf.deleteCharAt(buf.length - 1)
                return buf.toString()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ""

    }

    fun getMacAddress(): String {
        var macAddress: String = Utils.getMACAddress("wlan0")
        val ethAddress: String = Utils.getMACAddress("eth0")
        // the wired address wins when the device has one
        if (ethAddress != "") macAddress = ethAddress
        // Lower-cases the result, e.g. "0A:AB" becomes "0a:ab".
        macAddress = macAddress.toLowerCase()

        return macAddress
    }
}

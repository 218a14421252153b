/*
 * Builds the byte payload that gives a device its MQTT broker settings over BLE. getDataInit reads
 * credentials from AppTokenManager and fills in fallbacks, while getDataInitService takes them
 * from the caller. Both go through constructInitData, which picks host, port and SSL flag, and
 * then stdDataBle, which turns the comma-joined text into bytes.
 */
package com.galrelia.smarthome.service.ble.rtk.config

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class DataBleService {
    companion object {
        /**
         * These are the codes for the payload's last field. constructInitData chooses LOCAL_SSL or
         * SW_SSL.
         */
        private const val SW_SSL = "0"
        private const val LOCAL_NO_SSL = "1"
        private const val LOCAL_SSL = "2"
        private const val SW_NO_SSL = "3"

        /**
         * build data open hab
         */
        fun getDataInit(context: Context): ByteArray {
            val user = AppTokenManager.getInstance().getOpenHabUser(context)
            var pw = AppTokenManager.getInstance().getOpenHabPw(context)
            // TextUtils.isEmpty is true for both null and "". In either case the gateway password
            // takes the place of the openHAB password.
            if (TextUtils.isEmpty(pw)) {
                pw = AppTokenManager.getInstance().getGatewayPw(context)
            }
            var finalUser = user
            if (TextUtils.isEmpty(finalUser)) {
                // With no stored openHAB user, the name is the Base64-decoded value from
                // ApiUtils.getGwUser.
                finalUser = String(Base64.decode(ApiUtils.getGwUser(), Base64.DEFAULT))
            }
            return stdDataBle(constructInitData(context = context, user = finalUser, password = pw))
        }

        fun getDataInitService(context: Context, userMqtt: String, pwMqtt: String): ByteArray {
            return stdDataBle(constructInitData(context = context, user = userMqtt, password = pwMqtt))
        }

        private fun constructInitData(context: Context,
                                      user: String = "admin",
                                      password: String = "123456"): String {
            val gwPw = AppTokenManager.getInstance().getGatewayPw(context)
            // A non-empty stored gateway password selects the local broker settings. For example,
            // with user "u" and password "p", the data is "0,openhabianpi,8883,u,p,2". Without a
            // gateway password it is the remote host, port 32123 and flag "0".
            val isUseLocalSsl = !gwPw.isNullOrEmpty()
            val isFlagSsl = if (isUseLocalSsl) LOCAL_SSL else SW_SSL
            val hostNameMqtt = if (isUseLocalSsl) "openhabianpi" else "broker.example"
            val portMqtt = if (isUseLocalSsl) "8883" else "32123"
            // The field order is fixed, and stdDataBle depends on it. A comma inside user or
            // password would also be split by stdDataBle into an extra field.
            val data = "0" +
                    "," + hostNameMqtt +
                    "," + portMqtt +
                    "," + user +
                    "," + password +
                    "," + isFlagSsl

            // the password is kept out of the log
            LogUtils.d("Sensor Env data post: 0,$hostNameMqtt,$portMqtt,$user,***,$isFlagSsl")

            return data
        }

        /**
         * Encodes the comma-separated fields as UTF-8 bytes, each but the last followed by 0xFF.
         */
        private fun stdDataBle(data: String): ByteArray {
            LogUtils.e("data over BLE: ${data.length} chars")
            var res = ByteArray(0)
            // For example, "0,h,1" becomes the bytes of '0', FF, 'h', FF, '1'. An empty string
            // splits to one empty field and yields an empty array. Each += allocates a new array.
            val strs = data.split(",")
            for (i in strs.indices) {
                var ascii: ByteArray
                if (i < strs.size - 1) {
                    ascii = strs[i].toByteArray()
                    ascii += AppUtils.hexStringToByteArray("FF")
                } else {
                    ascii = strs[i].toByteArray()
                }
                res += ascii
            }
            return res
        }
    }
}

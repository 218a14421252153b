/*
 * Builds OpenWeatherMap current-weather requests and icon image URLs. The API key is loaded once
 * when the companion object initialises and is decoded from Base64 on every request.
 * getWeatherData sends a GET with latitude and longitude and returns the whole response body. Each
 * line ends in CRLF, and any failure returns null.
 */
package com.galrelia.smarthome.service.common.weather

import android.util.Base64
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.utils.LogUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class WeatherHttpClient {

    companion object {

        private const val BASE_URL = "https://api.openweathermap.org/data/2.5/weather?"

        // Base64-encoded OpenWeatherMap API key
        private lateinit var APPID: String

        init {
            APPID = ApiUtils.getKeyOpenWeather()
        }

        private const val IMG_URL = "https://openweathermap.org/img/wn/"

        fun getWeatherData(lat: String, long: String): String? {
            var con: HttpURLConnection? = null
            var ins: InputStream? = null
            try {
                val url = URL(
                    BASE_URL + "lat=" + lat + "&lon=" + long + "&APPID=" + String(
                        Base64.decode(APPID, 0)
                    )
                )
                // The logged URL leaves out the key.
                LogUtils.d("Weather: " + BASE_URL + "lat=" + lat + "&lon=" + long)
                con = url.openConnection() as HttpURLConnection
                con!!.requestMethod = "GET"
                con.doInput = true
                con.doOutput = false
                con.connect()

                // Let's read the response
                val buffer = StringBuffer()
                ins = con.getInputStream()
                val br = BufferedReader(
                    InputStreamReader(ins)
                )
                var line: String? = null
                // readLine strips line endings, so CRLF is appended after every line, including
                // the last.
                while (br.readLine().also { line = it } != null) buffer.append(line + "\r\n")
                ins!!.close()
                con.disconnect()
                return buffer.toString()
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                // The finally block closes the stream and connection again to cover the exception
                // path. When nothing was opened, the non-null assertions throw, and those throws
                // are swallowed.
                try {
                    ins!!.close()
                } catch (t: Throwable) {
                }
                try {
                    con!!.disconnect()
                } catch (t: Throwable) {
                }
            }
            return null
        }

        fun getImage(code: String): String {
            return "$IMG_URL$code@2x.png"
        }
    }
}

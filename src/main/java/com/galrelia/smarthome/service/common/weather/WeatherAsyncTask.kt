/*
 * Fetches current weather for a province or city on a background thread and hands it to a listener
 * on the main thread. The constructor picks a timestamp format from the saved language.
 * doInBackground reads the first parameter's coordinates, swaps them when the latitude is out of
 * range, downloads and parses the JSON, attaches an icon URL and stamps the update time. Any
 * exception yields null, and onPostExecute then skips the listener. The listener must be set
 * before the task finishes, or the result is dropped.
 */
package com.galrelia.smarthome.service.common.weather

import android.content.Context
import android.os.AsyncTask
import com.galrelia.smarthome.service.model.area.ProvinceCity
import com.galrelia.smarthome.service.model.weather.Weather
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WeatherAsyncTask(val context: Context) :
    AsyncTask<ProvinceCity, Void, Weather?>() {

    private var mListener: IWeatherListener? = null
    private var weakRef: WeakReference<Context> = WeakReference(context)
    private var mSdf: SimpleDateFormat? = null

    init {
        weakRef.get()?.let {
            val currentLang = PreferencesUtiles.getSpString(it, "language", "")
            // A non-empty language other than vi gets the pattern HH:mm, MMM dd with English month
            // abbreviations. Vietnamese or no saved language gets HH:mm, dd/MM in the device
            // locale.
            mSdf = if (!currentLang.isNullOrEmpty() && currentLang != "vi") {
                SimpleDateFormat("HH:mm, MMM dd", Locale.ENGLISH)
            } else {
                SimpleDateFormat("HH:mm, dd/MM", Locale.getDefault())
            }
        }

    }

    fun setWeatherListener(listener: IWeatherListener) {
        this.mListener = listener
    }

    override fun doInBackground(vararg params: ProvinceCity): Weather? {
        val weather = Weather()
        try {

            var lat: Float = if (params[0].latitude != null) {
                params[0].latitude.toFloat()
            } else {
                0f
            }
            var lon: Float = if (params[0].longitude != null) {
                params[0].longitude.toFloat()
            } else {
                0f
            }

            // A latitude beyond ±90 is treated as the two values stored the wrong way round. For
            // example, lat 105.8 with lon 21.0 becomes lat 21.0, lon 105.8.
            if (lat > 90 || lat < -90) {
                val temp = lat
                lat = lon
                lon = temp
            }

            val data = WeatherHttpClient.getWeatherData(lat.toString(), lon.toString())

            val result = JSONWeatherParser.getWeather(data)
            result?.let {
                it.iconData = WeatherHttpClient.getImage(it.currentCondition?.icon ?: "")
            }

            val now = System.currentTimeMillis()
            // If the context was already gone at construction, there is no format and lastUpdate
            // becomes an empty string.
            result?.lastUpdate = mSdf?.format(Date(now)) ?: ""
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: Weather?) {
        super.onPostExecute(result)
        if (result == null) return
        mListener?.onResponse(result)
    }

    interface IWeatherListener {
        fun onResponse(weather: Weather)
    }
}

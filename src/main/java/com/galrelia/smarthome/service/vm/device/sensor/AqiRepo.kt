/*
 * Fetches air-quality lists for cities and for the states of one city through the API layer, and
 * parses or filters that data locally. Both network methods read an access token, build a request
 * from the mode service and pass it to ApiCallListener. The listener turns each outcome into a
 * single onResult call: Success only when the response reports success and holds at least one
 * item, otherwise Failure with a message or an empty string. The other two methods make no
 * request: one decodes a "location" JSON value into a StateLocation, the other filters a city list
 * by keyword.
 */
package com.galrelia.smarthome.service.vm.device.sensor

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.sensor.CityAqi
import com.galrelia.smarthome.service.model.device.sensor.CityAqiResponse
import com.galrelia.smarthome.service.model.device.sensor.StateAqiResponse
import com.galrelia.smarthome.service.model.device.sensor.StateCityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateLocation
import com.galrelia.smarthome.service.vm.BaseRepository
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.StringUtils

/**
 * The activity supplies the access token and the context for each API call, and getData fills the
 * base repository's List<CityAqi> result.
 */
class AqiRepo(val activity: FragmentActivity) : BaseRepository<List<CityAqi>>() {

    companion object {
        /**
         * Passed as the API name to both requests, including the state-by-city one.
         */
        private const val API_CITY_AQI = "city_aqi"
    }

    override fun getData(onResult: (Boolean, ResultOf<List<CityAqi>>) -> Unit) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
        val apiService = ApiUtils.getModeService()
        val request = apiService.getListCityAqi(accessToken)

        ApiCallListener.callApi(activity, request, API_CITY_AQI,
            object : ApiResponseListener<CityAqiResponse> {
                override fun success(strApiName: String?, response: CityAqiResponse?) {
                    // A null data list becomes -1, so both null and empty data fall to the failure
                    // branch; for example, isSuccess true with zero cities still reports Failure
                    // with the response message.
                    if (response != null && response.isSuccess && (response.data?.size
                            ?: -1) > 0
                    ) {
                        onResult(true, ResultOf.Success(response.data))
                    } else {
                        onResult(
                            false,
                            ResultOf.Failure(response?.message ?: "")
                        )
                    }
                }

                // Error and failure callbacks both become Failure, with "" when no text is given.
                override fun error(strApiName: String?, error: String?) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(strApiName: String?, message: String?) {
                    onResult(false, ResultOf.Failure(message ?: ""))
                }

            })
    }

    /**
     * Works like getData but asks for the states of cityName, with the same rule that an empty
     * list counts as a failure.
     */
    fun getListStateCity(cityName: String, onResult: (Boolean, ResultOf<List<StateCityAqi>>) -> Unit) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
        val apiService = ApiUtils.getModeService()
        val request = apiService.getListStateAqiByCity(accessToken, cityName)

        ApiCallListener.callApi(activity, request, API_CITY_AQI,
            object : ApiResponseListener<StateAqiResponse> {
                override fun success(strApiName: String?, response: StateAqiResponse?) {
                    if (response != null && response.isSuccess && (response.data?.size
                            ?: -1) > 0
                    ) {
                        onResult(true, ResultOf.Success(response.data))
                    } else {
                        onResult(
                            false,
                            ResultOf.Failure(response?.message ?: "")
                        )
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(strApiName: String?, message: String?) {
                    onResult(false, ResultOf.Failure(message ?: ""))
                }

            })
    }

    /**
     * A missing or empty "location" value, a null mGson or a null parse result all yield
     * StateLocation(), so callers never receive null.
     */
    fun getStateCityChosen(map: HashMap<String, String>): StateLocation {
        val locationParam = AppUtils.getValueFromKey(map, "location")
        if (locationParam.isNullOrEmpty()) return StateLocation()

        return try {
            val locationStr = mGson?.fromJson(locationParam, StateLocation::class.java)
                ?: StateLocation()
            locationStr
        } catch (e: JsonSyntaxException) {
            // Xử lý lỗi khi chuỗi JSON không đúng định dạng
            StateLocation()
        }
    }

    fun getListCitySearch(keyword: String, listCity: List<CityAqi>?): List<CityAqi> {
        // The key is the keyword lowercased, then unaccented (as the state below), or "" when
        // unaccent returns null. An empty key matches every city, because contains("") is true.
        val key = StringUtils.unaccent(keyword.lowercase()) ?: ""
        val filteredList: MutableList<CityAqi> = ArrayList()
        // A null listCity returns an empty list, and matches keep the input order.
        listCity?.forEach { city ->
            val state = (city.state ?: "").lowercase()
            // Matching is case- and accent-insensitive on the state field only; a null state is
            // compared as "", so it matches only an empty key.
            val str = StringUtils.unaccent(state)
            if (str.contains(key)) {
                filteredList.add(city)
            }
        }
        return filteredList
    }

}

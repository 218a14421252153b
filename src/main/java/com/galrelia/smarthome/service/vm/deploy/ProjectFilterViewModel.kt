/*
 * Runs a cascading location filter: provinces, then the projects of the chosen province, the
 * buildings of the chosen project, and the apartments of the chosen building that match a typed
 * key. Each fetch reads the selection LiveData for the level above, calls the deployment API
 * through ApiCallListener with a lazily read access token, and publishes the returned list into
 * its own LiveData. All four fetches share one liveIsFetching flag, so only one request runs at a
 * time, and a call made while another is pending is dropped, not queued. setActivity must run
 * before any fetch, because both the API helper and the token need the activity.
 */
package com.galrelia.smarthome.service.vm.deploy

import android.annotation.SuppressLint
import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.DeploymentApiService
import com.galrelia.smarthome.service.model.deploy.ApartmentEntity
import com.galrelia.smarthome.service.model.deploy.ApartmentEntityResponse
import com.galrelia.smarthome.service.model.deploy.BuildingEntity
import com.galrelia.smarthome.service.model.deploy.BuildingEntityResponse
import com.galrelia.smarthome.service.model.deploy.DeploymentRepository
import com.galrelia.smarthome.service.model.deploy.ProjectEntity
import com.galrelia.smarthome.service.model.deploy.ProjectEntityResponse
import com.galrelia.smarthome.service.model.deploy.ProvinceEntity
import com.galrelia.smarthome.service.model.deploy.ProvinceEntityResponse
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseFilterProjectScreen

/**
 * The four selection LiveData fields are only read in this class and never written here, so the
 * screen must set the selection for a level before it calls the fetch for the next level.
 */
class ProjectFilterViewModel : ViewModel() {
    private val TAG = this::class.java.simpleName
    /**
     * Renaming the generated setter avoids a JVM signature clash with the explicit
     * setActivity(Activity) below, which would otherwise have the same name and parameter.
     */
    @set:JvmName("activityValue")
    lateinit var activity: Activity
    fun setActivity(activity: Activity) { this.activity = activity }

    /**
     * Starts at FILTER_MAIN; this class only stores the value and never reads it.
     */
    var currentScreen = BaseFilterProjectScreen.ScreenType.FILTER_MAIN
    /**
     * These labels are passed to callApi as the API name and come back as strApiName, which the
     * error and failure callbacks put in their log lines.
     */
    private val API_FILTER_GET_APARTMENT = "api filter get apartment"
    private val API_FILTER_GET_BUILDING = "api filter get building"
    private val API_FILTER_GET_PROJECT = "api filter get project"
    private val API_FILTER_GET_PROVINCE = "api filter get province"

    private val apiService: DeploymentApiService by lazy { ApiUtils.getDeploymentService() }

    /**
     * This is a getter that returns DeploymentRepository's shared instance, so every instance of
     * this ViewModel sees the same apartment info and the value outlives this ViewModel.
     */
    val liveApartmentInfo: MutableLiveData<ApartmentInfo> get() = DeploymentRepository.liveApartmentInfo
    var enteredKeySearch: String? = "" //Lưu khóa đã nhập ở bước filter Apartment
    val liveProvinceKeySearch by lazy { MutableLiveData<String>() }
    val liveBuildingKeySearch by lazy { MutableLiveData<String>() }
    val liveProjectKeySearch by lazy { MutableLiveData<String>() }
    val liveBuildings by lazy { MutableLiveData<List<BuildingEntity>>() }
    val liveApartments by lazy { MutableLiveData<List<ApartmentEntity>>() }
    val liveProjects by lazy { MutableLiveData<List<ProjectEntity>>() }
    val liveProvinces by lazy { MutableLiveData<List<ProvinceEntity>>() }

    val liveSelectedProject by lazy { MutableLiveData<ProjectEntity>() }
    val liveSelectedProvince by lazy { MutableLiveData<ProvinceEntity>() }
    val liveSelectedBuilding by lazy { MutableLiveData<BuildingEntity>() }
    val liveSelectedApartment by lazy { MutableLiveData<ApartmentEntity>() }
    /**
     * The token is read once, on the first fetch, and cached for the life of the ViewModel, so a
     * token changed later is not seen here. Reading it before setActivity throws, because activity
     * is lateinit.
     */
    private val accessToken by lazy { AppTokenManager.getInstance().getAccessToken(activity) }
    /**
     * The flag starts as false rather than null, so the `!!` in each fetch guard never hits a null
     * value.
     */
    val liveIsFetching by lazy { MutableLiveData(false) }

    fun getProvinces() {
        // A second fetch made while any request is in flight returns here silently, even when that
        // other request is for a different level.
        if (liveIsFetching.value!!) return
        liveIsFetching.value = true
        ApiCallListener.callApi(
            activity,
            apiService.getProvinces(accessToken),
            API_FILTER_GET_PROVINCE,
            object : ApiResponseListener<ProvinceEntityResponse> {
                // The list can be set to null when the response or its provinces field is null,
                // and observers then receive null instead of an empty list.
                @SuppressLint("NullSafeMutableLiveData")
                override fun success(
                    strApiName: String,
                    response: ProvinceEntityResponse?,
                ) {
                    liveProvinces.value = response?.provinces
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "getProvinces success: ")
                }

                override fun error(
                    strApiName: String,
                    error: String,
                ) {
                    LogUtils.d(TAG, "$strApiName $error")
                    // Every exit path, including error and failure, must clear the flag; otherwise
                    // all four fetches would stay blocked for the life of the ViewModel.
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "error: getProvinces")
                }

                override fun failure(
                    strApiName: String,
                    message: String,
                ) {
                    LogUtils.d(TAG, "$strApiName $message")
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "failure: getProvinces")
                }
            },
        )
    }

    fun getProjects() {
        if (liveIsFetching.value!!) return
        liveIsFetching.value = true
        LogUtils.d(TAG, "getProjects: ")
        // The flag is set before this check, so it has to be reset when no province is selected;
        // returning without the reset would lock out every later fetch.
        val provinceId = liveSelectedProvince.value?.id ?: run {
            liveIsFetching.value = false
            return
        }
        ApiCallListener.callApi(
            activity,
            apiService.getProjectsByProvinceId(accessToken, provinceId),
            API_FILTER_GET_PROJECT,
            object : ApiResponseListener<ProjectEntityResponse> {
                override fun success(
                    strApiName: String,
                    response: ProjectEntityResponse?,
                ) {
                    // Each success replaces the whole previous list, so a stale list from an
                    // earlier province is overwritten only once this call succeeds.
                    liveProjects.value = response?.projects
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "success: getProjects ")
                    LogUtils.d(TAG, "success: getProjects ${liveProjects.value?.size}")
                }

                override fun error(
                    strApiName: String,
                    error: String,
                ) {
                    LogUtils.d(TAG, "$strApiName $error")
                    liveIsFetching.value = false
                }

                override fun failure(
                    strApiName: String,
                    message: String,
                ) {
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "$strApiName $message")
                }
            },
        )
    }

    fun getBuildings() {
        if (liveIsFetching.value!!) return
        liveIsFetching.value = true
        LogUtils.d(TAG, "getBuildings: ")
        // Same guard as for provinces: with no project selected, the flag is cleared and no
        // request is sent.
        val projectId = liveSelectedProject.value?.id ?: run {
            liveIsFetching.value = false
            return
        }
        ApiCallListener.callApi(
            activity,
            apiService.getBuildingsByProjectId(accessToken, projectId),
            API_FILTER_GET_BUILDING,
            object : ApiResponseListener<BuildingEntityResponse> {
                override fun success(
                    strApiName: String,
                    response: BuildingEntityResponse?,
                ) {
                    liveBuildings.value = response?.buildings
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "getBuilding ${liveBuildings.value?.size}")
                    LogUtils.d(TAG, "getBuilding")
                }

                override fun error(
                    strApiName: String,
                    error: String,
                ) {
                    LogUtils.d(TAG, " $strApiName $error")
                    liveIsFetching.value = false
                }

                override fun failure(
                    strApiName: String,
                    message: String,
                ) {
                    LogUtils.d(TAG, "$strApiName $message")
                    liveIsFetching.value = false
                }
            },
        )
    }

    fun getApartments() {
        if (liveIsFetching.value!!) return
        liveIsFetching.value = true
        LogUtils.d(TAG, "getApartments")
        // The apartment search needs the whole building, not just its id, because it also sends
        // the building's projectOfApartmentId; null ids are sent as empty strings by orEmpty().
        val building = liveSelectedBuilding.value ?: run {
            liveIsFetching.value = false
            return
        }
        // The key is sent through toString(), so the default "" goes out as an empty string, while
        // a null key goes out as the four-character text "null".
        LogUtils.d(TAG, "getApartments: $enteredKeySearch")
        ApiCallListener.callApi(
            activity,
            apiService.searchApartment(
                accessToken,
                building.projectOfApartmentId.orEmpty(),
                building.id.orEmpty(),
                enteredKeySearch.toString(),
            ),
            API_FILTER_GET_APARTMENT,
            object : ApiResponseListener<ApartmentEntityResponse> {
                override fun success(
                    strApiName: String,
                    response: ApartmentEntityResponse?,
                ) {
                    // A failed search leaves the previous apartment list in place, because only
                    // success writes liveApartments.
                    liveApartments.value = response?.apartments
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "getApartments ${liveApartments.value?.size}")
                    LogUtils.d(TAG, "getApartments")
                }

                override fun error(
                    strApiName: String,
                    error: String,
                ) {
                    LogUtils.d(TAG, " $strApiName $error")
                    liveIsFetching.value = false
                }

                override fun failure(
                    strApiName: String,
                    message: String,
                ) {
                    LogUtils.d(TAG, "$strApiName $message")
                    liveIsFetching.value = false
                }
            },
        )
    }
}

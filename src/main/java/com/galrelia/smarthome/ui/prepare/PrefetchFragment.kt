/*
 * Prefetches the home's data into the local database before the dashboard opens, then starts the
 * dashboard, or offers a retry when the data is still incomplete after the timeout. Once storage
 * permission is settled, one observer per data set watches the local database, and a background
 * loop asks the server for each set that the database lacks. An observer marks its set loaded when
 * the database emits a non-empty list. The loop reads the observers' flags and mapApi, starts at
 * most one request per pass, and stops when all seven sets are loaded or 60 seconds pass. Icon
 * device types feed the device sync, so the device list is stored only after those types are
 * known.
 */
package com.galrelia.smarthome.ui.prepare

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.area.ImageIconResponse
import com.galrelia.smarthome.service.model.automation.AutomationResponse
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceTypeResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.AutoViewModel
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FileUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call

/**
 * Implements PermissionUtil.PermissionResult, so the storage-permission request made in
 * askPermission reports back through onGrantedAll or onError, and both of them start the prefetch.
 */
class PrefetchFragment : BaseFragment(), PermissionUtil.PermissionResult {
    /**
     * Both tokens are read once in onViewCreated and passed to every API call; mHomeToken also
     * selects the home's rows in the local queries.
     */
    private var mHomeToken: String = ""
    private var accessToken: String = ""

    /**
     * Set on the Default dispatcher when the polling loop starts, and compared with the current
     * time on every pass.
     */
    private var timeStartLoop: Long = 0
    /**
     * Each flag is set true when that set's observer sees a non-empty list from the database;
     * autoHasData is also set directly by a successful automation reply. deleteAll(true) resets
     * all seven, and allDataLoadComplete needs all seven true.
     */
    private var deviceHasData = false
    private var roomHasData = false
    private var deviceInfraredHasData = false
    private var iconDeviceTypeHasData = false
    private var iconGeneralHasData = false
    private var sceneHasData = false
    private var autoHasData = false

    /**
     * A request flag is true while the observer has only seen a null or empty list, which tells
     * the loop to ask the server for that set. It turns false once data is seen.
     */
    private var apiDevice = false
    private var apiRoom = false
    private var apiInfraredDevice = false
    private var apiIconDevice = false
    private var apiScene = false
    private var apiAuto = false
    private var apiIconGeneral = false
    /**
     * 60 * 1000 = 60000 ms, the time budget loadAllData gives the polling loop.
     */
    private val TIMEOUT_PREFETCHING = 60 * 1000L //  60 seconds

    /**
     * Filled only by the room observer. It may still be null when a device reply arrives, and it
     * is passed as it is to getUpdateAreaAndDeviceType.
     */
    private var mAreaRooms: List<AreaEntity>? = null
    /**
     * Filled either by the icon device type observer or by the icon device type reply; the device
     * reply is stored only when this list is non-empty.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null

    /**
     * Shown when loadAllData starts and dismissed in onDetach.
     */
    private var progress: ProcessDialog? = null
    /**
     * Assigned only when the loop ends without all data. If it was never assigned, the access in
     * onDetach throws, and the empty catch there swallows the exception.
     */
    private lateinit var dialog: ChooseDialog

    private var saveIconToDisk: Boolean = false
    /**
     * Set from the permission result in loadAllData: true when every requested permission was
     * granted, and false on the error path.
     */
    private var hasPermission: Boolean = false

    private val ROOT_FOLDER = "smarthome"
    private val DEVICE_FOLDER = "devices"
    /**
     * Resolves to "smarthome/devices".
     */
    private val DEVICE_PATH_FOLDER = "$ROOT_FOLDER/$DEVICE_FOLDER"

    /**
     * The view models are scoped to this fragment with ViewModelProvider(this) and assigned in
     * onViewCreated. Every later use goes through ?., so a missing instance turns a call into a
     * no-op.
     */
    private var mDeviceViewModel: DeviceViewModel? = null
    private var mAreaViewModel: AreaViewModel? = null
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    private var mIconDeviceTypeViewModel: IconDeviceTypeViewModel? = null
    private var mInfraredViewModel: InfraredViewModel? = null
    private var mAutoViewModel: AutoViewModel? = null
    private var mImageIconViewModel: ImageIconViewModel? = null


    /**
     * A key here marks a request in flight, and the polling loop skips any set whose key is
     * present. Every error, failure and token refresh removes the key so a later pass can retry. A
     * successful reply keeps it, so a set being stored is not asked for again (a second store
     * would delete the rows the first one wrote); only a device list that is not stored removes it.
     */
    val mapApi = ConcurrentHashMap<String, Boolean>()
    private val fileUtils = FileUtils()

    override fun getDarkMode(): Boolean = isNightMode

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        //  Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_prefetch, container, false)
    }

    /**
     * View models, tokens and the progress dialog must all exist here, before onActivityCreated
     * asks for permission, because the permission callbacks start loadAllData, which uses all of
     * them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        mAreaViewModel = ViewModelProvider(this).get(AreaViewModel::class.java)
        mInfraredViewModel = ViewModelProvider(this).get(InfraredViewModel::class.java)
        mIconDeviceTypeViewModel = ViewModelProvider(this).get(IconDeviceTypeViewModel::class.java)
        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        mAutoViewModel = ViewModelProvider(this).get(AutoViewModel::class.java)
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)

        mHomeToken = AppTokenManager.instance.getHomeToken(context)
        accessToken = AppTokenManager.instance.getAccessToken(context)

        progress = ProcessDialog.Builder(context)
                .setMsg(getString(R.string.loading_demo_data))
                .showProgressBar(true)
                .showCancelButton(false)
                .build()
        // The dialog cannot be dismissed by the user, so it stays up until the fragment detaches.
        progress?.setCancelable(false)
    }

    /**
     * The permission request is made here, after the view exists, so that viewLifecycleOwner is
     * available to the observers that loadAllData registers.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        askPermission()
    }

    /**
     * Dismisses both dialogs on detach. Any failure is ignored, including the uninitialized dialog
     * case when the loop never timed out.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            progress?.dismiss()
            dialog.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    /**
     * All requested permissions were granted, so hasPermission becomes true.
     */
    override fun onGrantedAll() {
        loadAllData(false)
    }

    /**
     * The prefetch still runs when permission fails, but hasPermission stays false.
     */
    override fun onError() {
        loadAllData(true)
    }

    /**
     * Also called again from deleteAll(true), which restarts the whole flow through the permission
     * callbacks.
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this).apply {
            setPermissionResult(this@PrefetchFragment)
        }
        permissionUtil.requestPermission(arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ))
    }


    //  Prefetching data
    private fun loadAllData(ignoreSaveIcon: Boolean) {
        // The argument is inverted, so onGrantedAll(false) leads to hasPermission = true.
        hasPermission = !ignoreSaveIcon
        progress?.show()

        // The observers are registered before the loop starts, but their first emissions may
        // arrive after it. Until then every request flag is false, and the loop only sleeps. The
        // order of these calls does not decide the request order; the loop's when does.
        checkAllScene()
        checkAllAutomation()
        checkAllIconGeneral()
        checkAllRoom()
        checkAllDeviceType()
        checkAllIconDeviceType()
        checkAllDevice()
        // The returned Job is not kept, so nothing here cancels the loop; it ends only on
        // completion or timeout.
        loopCheckPrefetching(TIMEOUT_PREFETCHING)
    }

    /**
     * The same observer pattern is used for every set. For example, if the first emission is
     * empty, apiRoom becomes true and the loop calls apiAllRoom. Once syncAreaRooms writes rows, a
     * non-empty emission sets roomHasData, keeps the list in mAreaRooms and detaches the observer,
     * so later database changes are ignored.
     */
    private fun checkAllRoom() {
        val mList: LiveData<List<AreaEntity>>? = mAreaViewModel?.getAreaRoom(mHomeToken)
        mList?.observe(viewLifecycleOwner, object : Observer<List<AreaEntity>> {
            override fun onChanged(listRoom: List<AreaEntity>?) {
                if (!roomHasData) {
                    if (!listRoom.isNullOrEmpty()) {
                        apiRoom = false
                        mAreaRooms = listRoom
                        roomHasData = true
                        // Observers are removed from the LiveData that getAreaRoom returns for the
                        // same home token, which drops every observer this view owner has on it.
                        mAreaViewModel?.getAreaRoom(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    } else {
                        apiRoom = true
                    }
                } else {
                    // Reached only when roomHasData is already true; it clears the request flag
                    // and detaches without taking the new list.
                    apiRoom = false
                    mAreaViewModel?.getAreaRoom(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    return
                }
            }
        })
    }


    /**
     * The key is written before the call starts, so the loop does not start a second room request
     * while this one is in flight.
     */
    private fun apiAllRoom() {
        mapApi["API_NAME_GET_LIST_ROOM"] = true
        var listRoomCall: Call<AreaEntityResponse> = ApiUtils.getAreaService().getListRoom(accessToken, mHomeToken)
        // The outcome arrives through the four listener callbacks. Only success can leave the key
        // in place.
        ApiCallListener.callApi(activity, listRoomCall, "API_NAME_GET_LIST_ROOM", object : ApiResponseListener<AreaEntityResponse> {
            override fun success(strApiName: String, result: AreaEntityResponse?) {
                if (result?.isSuccess == true) {
                    // Data is written only while the fragment is still added. The key stays set.
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        mAreaViewModel?.syncAreaRooms(mHomeToken, result.data)
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_LIST_ROOM")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_LIST_ROOM")
            }

            // After a token refresh the key is dropped and apiRoom is still true, so the next loop
            // pass sends the request again.
            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_LIST_ROOM")
            }
        })
    }


    /**
     * Infrared device types are not filtered by home token. Only the flags are updated here; the
     * list itself is not kept.
     */
    private fun checkAllDeviceType() {
        val mList: LiveData<List<InfraredDeviceType>>? = mInfraredViewModel?.getListDeviceType()
        mList?.observe(viewLifecycleOwner, object : Observer<List<InfraredDeviceType>> {
            override fun onChanged(listTypes: List<InfraredDeviceType>?) {
                if (!deviceInfraredHasData) {
                    if (!listTypes.isNullOrEmpty()) {
                        apiInfraredDevice = false
                        deviceInfraredHasData = true
                        mInfraredViewModel?.getListDeviceType()?.removeObservers(viewLifecycleOwner)
                    } else apiInfraredDevice = true
                } else {
                    apiInfraredDevice = false
                    mInfraredViewModel?.getListDeviceType()?.removeObservers(viewLifecycleOwner)
                    return
                }
            }

        })
    }

    /**
     * Same keyed request pattern as apiAllRoom; the request uses only the access token.
     */
    private fun apiAllDeviceType() {
        mapApi["API_NAME_GET_INFRARED_DEVICE_TYPE"] = true
        val listInfraredType: Call<InfraredTypeResponse> = ApiUtils.getResourceService().getListType(accessToken)
        ApiCallListener.callApi(activity, listInfraredType, "API_NAME_GET_INFRARED_DEVICE_TYPE", object : ApiResponseListener<InfraredTypeResponse> {
            override fun success(strApiName: String, result: InfraredTypeResponse?) {
                if (result?.isSuccess == true) {
                    // Same rule as rooms: data is stored only for a non-empty reply while the
                    // fragment is added, and the key stays set.
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        mInfraredViewModel?.syncDeviceType(result.data)
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_INFRARED_DEVICE_TYPE")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_INFRARED_DEVICE_TYPE")
            }

            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_INFRARED_DEVICE_TYPE")
            }
        })
    }


    /**
     * Besides the flags, this observer keeps the stored list in mDeviceTypes. If icon device types
     * are already in the database, a device reply can then be stored without waiting for the icon
     * device type request.
     */
    private fun checkAllIconDeviceType() {
        val mList: LiveData<List<IconDeviceType>>? = mIconDeviceTypeViewModel?.getListIconDeviceType()
        mList?.observe(viewLifecycleOwner, object : Observer<List<IconDeviceType>> {
            override fun onChanged(listTypes: List<IconDeviceType>?) {
                if (!iconDeviceTypeHasData) {
                    if (!listTypes.isNullOrEmpty()) {
                        iconDeviceTypeHasData = true
                        mDeviceTypes = listTypes
                        apiIconDevice = false
                        mIconDeviceTypeViewModel?.getListIconDeviceType()?.removeObservers(viewLifecycleOwner)
                    } else apiIconDevice = true
                } else {
                    apiIconDevice = false
                    mIconDeviceTypeViewModel?.getListIconDeviceType()?.removeObservers(viewLifecycleOwner)
                    return
                }
            }
        })
    }


    private fun apiAllIconDeviceType() {
        // A success does not remove this key here. updateDataIconDevice removes it after the IO
        // sync, so the loop cannot start a second request while the list is still being stored.
        mapApi["API_NAME_GET_ICON_DEVICE_TYPE"] = true
        val listIconDeviceType: Call<IconDeviceTypeResponse> = ApiUtils.getResourceService().getListIconDeviceType(accessToken)
        ApiCallListener.callApi(activity, listIconDeviceType, "API_NAME_GET_ICON_DEVICE_TYPE", object : ApiResponseListener<IconDeviceTypeResponse> {
            override fun success(strApiName: String, result: IconDeviceTypeResponse?) {
                if (result?.isSuccess == true) {
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        // mDeviceTypes must be set before updateDataIconDevice, because that
                        // coroutine reads the field rather than the reply.
                        mDeviceTypes = result.data
                        updateDataIconDevice()
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_ICON_DEVICE_TYPE")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_ICON_DEVICE_TYPE")
            }

            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_ICON_DEVICE_TYPE")
            }
        })
    }

    /**
     * Devices are watched per home token; the list is not kept, only the flags change.
     */
    private fun checkAllDevice() {
        val mList: LiveData<List<DeviceEntity>>? = mDeviceViewModel?.getDeviceHome(mHomeToken)
        mList?.observe(viewLifecycleOwner, object : Observer<List<DeviceEntity>> {
            override fun onChanged(listDevice: List<DeviceEntity>?) {
                if (!deviceHasData) {
                    if (!listDevice.isNullOrEmpty()) {
                        apiDevice = false
                        deviceHasData = true
                        mDeviceViewModel?.getDeviceHome(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    } else {
                        apiDevice = true
                    }
                } else {
                    apiDevice = false
                    mDeviceViewModel?.getDeviceHome(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    return
                }
            }

        })
    }

    /**
     * The device request reuses the same key pattern; its success handler also depends on
     * mAreaRooms and mDeviceTypes.
     */
    fun apiAllDevice() {
        mapApi["API_NAME_GET_LIST_DEVICE"] = true
        val listDeviceAssigns: Call<DeviceEntityResponse> = ApiUtils.getDeviceService().getListAssignments(accessToken, mHomeToken, 0, 500)
        ApiCallListener.callApi(activity, listDeviceAssigns, "API_NAME_GET_LIST_DEVICE", object : ApiResponseListener<DeviceEntityResponse> {
            override fun success(strApiName: String, result: DeviceEntityResponse?) {
                if (result?.isSuccess == true) {
                    // A successful but empty or null assignment list writes nothing and leaves the
                    // key set.
                    if (result.data?.assignmentList?.isNullOrEmpty() == false && isAdded) {
                        val listDevice = result.data?.assignmentList
                        // Devices are stored only once icon device types are known. If they are
                        // not, the key is removed and nothing is written, so apiDevice stays true
                        // and a later pass requests the device list again.
                        // The loop checks icon device types before devices.
                        if (!mDeviceTypes.isNullOrEmpty() && iconDeviceTypeHasData) {
                            // The !! relies on the isNullOrEmpty check just above. The helper
                            // receives the room list, which may be null, and the known icon device
                            // types, and its result is what gets stored.
                            val updateList = getUpdateAreaAndDeviceType(listDevice as MutableList<DeviceEntity>, mAreaRooms, mDeviceTypes!!)
                            mDeviceViewModel?.syncDeviceEntities(mHomeToken, updateList)
                        } else mapApi.remove("API_NAME_GET_LIST_DEVICE")
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_LIST_DEVICE")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_LIST_DEVICE")
            }

            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_LIST_DEVICE")
            }
        })
    }


    /**
     * Scenes are read as modes for this home; only the flags change.
     */
    private fun checkAllScene() {
        val mList: LiveData<List<ModeHomeInfo>>? = mModeAreaViewModel?.getAllModes(mHomeToken)
        mList?.observe(viewLifecycleOwner, object : Observer<List<ModeHomeInfo>> {
            override fun onChanged(res: List<ModeHomeInfo>?) {
                if (!sceneHasData) {
                    if (!res.isNullOrEmpty()) {
                        apiScene = false
                        sceneHasData = true
                        mModeAreaViewModel?.getAllModes(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    } else {
                        apiScene = true
                    }
                } else {
                    apiScene = false
                    mModeAreaViewModel?.getAllModes(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    return
                }
            }
        })
    }


    /**
     * Same keyed request pattern as apiAllRoom; the reply is written with insertModes.
     */
    private fun apiAllScene() {
        mapApi["API_NAME_GET_LIST_SCENES"] = true
        var listModeCall: Call<ModeHomeResponse>? = ApiUtils.getModeService().getListMode(accessToken, mHomeToken)
        ApiCallListener.callApi(activity, listModeCall, "API_NAME_GET_LIST_SCENES", object : ApiResponseListener<ModeHomeResponse> {
            override fun success(strApiName: String, result: ModeHomeResponse?) {
                if (result?.isSuccess == true) {
                    // Same rule as rooms: data is stored only for a non-empty reply while the
                    // fragment is added, and the key stays set.
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        mModeAreaViewModel?.insertModes(result.data)
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_LIST_SCENES")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_LIST_SCENES")
            }

            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_LIST_SCENES")
            }
        })
    }

    /**
     * Automations for this home follow the same observer pattern as rooms.
     */
    private fun checkAllAutomation() {
        val mList: LiveData<List<RuleModel>>? = mAutoViewModel?.getAllAutos(mHomeToken)
        mList?.observe(viewLifecycleOwner, object : Observer<List<RuleModel>?> {
            override fun onChanged(res: List<RuleModel>?) {
                if (!autoHasData) {
                    if (!res.isNullOrEmpty()) {
                        apiAuto = false
                        autoHasData = true
                        mAutoViewModel?.getAllAutos(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    } else {
                        apiAuto = true
                    }
                } else {
                    apiAuto = false
                    mAutoViewModel?.getAllAutos(mHomeToken)?.removeObservers(viewLifecycleOwner)
                    return
                }
            }
        })
    }

    /**
     * Unlike the other handlers, a useful automation reply marks the set loaded here rather than
     * waiting for the observer.
     */
    private fun apiAllAutomation() {
        mapApi["API_NAME_LIST_AUTO_SCENES"] = true
        var listAutomationCall: Call<AutomationResponse>? = ApiUtils.getAutomationSceneService().getListAutomationSiteWhere(accessToken, mHomeToken)
        ApiCallListener.callApi(activity, listAutomationCall, "API_NAME_LIST_AUTO_SCENES", object : ApiResponseListener<AutomationResponse> {
            override fun refreshTokenCompleted(strApiName: String?) {
                mapApi.remove("API_NAME_LIST_AUTO_SCENES")
            }

            override fun success(strApiName: String?, result: AutomationResponse?) {
                if (result?.isSuccess == true) {
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        // Clearing apiAuto and setting autoHasData right away means
                        // allDataLoadComplete can become true before insertAutos has written the
                        // rows. The key is removed here because apiAuto is already false, so the
                        // loop will not ask again.
                        apiAuto = false
                        mapApi.remove("API_NAME_LIST_AUTO_SCENES")
                        autoHasData = true
                        mAutoViewModel?.insertAutos(result.data)
                    }
                }
            }

            override fun error(strApiName: String?, msg: String?) {
                mapApi.remove("API_NAME_LIST_AUTO_SCENES")
            }

            override fun failure(strApiName: String?, errMsg: String?) {
                mapApi.remove("API_NAME_LIST_AUTO_SCENES")
            }

        })
    }


    /**
     * General icons use the lambda form of Observer, so the early exit is return@Observer; the
     * logic is the same as for rooms.
     */
    private fun checkAllIconGeneral() {
        val mList: LiveData<List<ImageIcon>>? = mImageIconViewModel?.getImageIconAll()
        mList?.observe(viewLifecycleOwner, Observer { listIcons ->
            if (!iconGeneralHasData) {
                if (!listIcons.isNullOrEmpty()) {
                    apiIconGeneral = false
                    iconGeneralHasData = true
                    mImageIconViewModel?.getImageIconAll()?.removeObservers(viewLifecycleOwner)
                } else apiIconGeneral = true
            } else {
                apiIconGeneral = false
                mImageIconViewModel?.getImageIconAll()?.removeObservers(viewLifecycleOwner)
                return@Observer
            }
        })
    }


    /**
     * Same keyed request pattern as apiAllRoom; the reply is written with syncImageIcons.
     */
    private fun apiAllIconGeneral() {
        mapApi["API_NAME_GET_IMAGE_ICON_ALL"] = true
        val listImageIconCall: Call<ImageIconResponse> = ApiUtils.getResourceService().getListResourceImageIcon(accessToken)
        ApiCallListener.callApi(activity, listImageIconCall, "API_NAME_GET_IMAGE_ICON_ALL", object : ApiResponseListener<ImageIconResponse> {
            override fun success(strApiName: String, result: ImageIconResponse?) {
                if (result?.isSuccess == true) {
                    // Same rule as rooms: data is stored only for a non-empty reply while the
                    // fragment is added, and the key stays set.
                    if (result.data?.isNullOrEmpty() == false && isAdded) {
                        mImageIconViewModel?.syncImageIcons(result.data)
                    }
                }
            }

            override fun error(strApiName: String, msg: String) {
                mapApi.remove("API_NAME_GET_IMAGE_ICON_ALL")
            }

            override fun failure(strApiName: String, errMsg: String) {
                mapApi.remove("API_NAME_GET_IMAGE_ICON_ALL")
            }

            override fun refreshTokenCompleted(strApiName: String) {
                mapApi.remove("API_NAME_GET_IMAGE_ICON_ALL")
            }
        })
    }


    // Polls until every data set is cached locally or the timeout passes,
    // re-requesting from the API whatever the database still lacks
    private fun loopCheckPrefetching(timeout: Long): Job = launch {
        // The loop runs on Dispatchers.Default, so each Thread.sleep blocks a background thread,
        // not the main thread.
        withContext(Dispatchers.Default) {
            timeStartLoop = System.currentTimeMillis()
            // The flags are written by observers on the main thread and read here on each pass.
            while (!allDataLoadComplete()) {
                // The timeout check comes first in every pass. Each pass sleeps at least 500 ms,
                // so a 60000 ms budget allows no more than about 120 passes.
                if (System.currentTimeMillis() - timeStartLoop >= timeout) break

                // Only the first matching branch runs, so at most one request starts per pass. The
                // order is scenes, automations, rooms, infrared types, icon device types, devices,
                // then general icons. For example, if apiRoom and apiDevice are both true and
                // neither key is present, this pass calls apiAllRoom and sleeps 1000 ms, and
                // devices wait for a later pass.
                when {
                    apiScene && !mapApi.containsKey("API_NAME_GET_LIST_SCENES") -> {
                        apiAllScene()
                        // Scenes and automations pause for 500 ms; every other branch pauses for
                        // 1000 ms.
                        Thread.sleep(500)
                    }
                    apiAuto && !mapApi.containsKey("API_NAME_LIST_AUTO_SCENES") -> {
                        apiAllAutomation()
                        Thread.sleep(500)
                    }
                    apiRoom && !mapApi.containsKey("API_NAME_GET_LIST_ROOM") -> {
                        apiAllRoom()
                        Thread.sleep(1000)
                    }
                    apiInfraredDevice && !mapApi.containsKey("API_NAME_GET_INFRARED_DEVICE_TYPE") -> {
                        apiAllDeviceType()
                        Thread.sleep(1000)
                    }
                    apiIconDevice && !mapApi.containsKey("API_NAME_GET_ICON_DEVICE_TYPE") -> {
                        apiAllIconDeviceType()
                        Thread.sleep(1000)
                    }
                    apiDevice && !mapApi.containsKey("API_NAME_GET_LIST_DEVICE") -> {
                        apiAllDevice()
                        Thread.sleep(1000)
                    }
                    apiIconGeneral && !mapApi.containsKey("API_NAME_GET_IMAGE_ICON_ALL") -> {
                        apiAllIconGeneral()
                        Thread.sleep(1000)
                    }
                    else -> Thread.sleep(1000)
                }
            }

            // Checked again because the loop also ends through the timeout break.
            if (!allDataLoadComplete()) {
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        // This is the only place where dialog is assigned.
                        dialog = ChooseDialog.newInstance(
                                resources.getString(R.string.notification),
                                resources.getString(R.string.dowload_demo_mode_fail)
                        ).apply {
                            // Confirming wipes the stored data and restarts the prefetch;
                            // cancelling wipes it and leaves this screen through deleteAll(false).
                            setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                                override fun onConfirmed() {
                                    deleteAll(true)
                                }

                                override fun onCancel() {
                                    deleteAll(false)
                                }
                            })
                        }
                        // If fragmentManager is null, no dialog is shown and the user is not told
                        // that the prefetch failed.
                        fragmentManager?.let { dialog.show(it, "") }
                    }
                }
            } else if (isAdded) {
                // Everything is loaded, so the dashboard opens on the main thread.
                withContext(Dispatchers.Main) {
                    val intent =
                            Intent(activity, DashboardActivity::class.java)
                    startActivity(intent)
                    // The hosting activity is finished, so going back does not return to the
                    // prefetch screen.
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.IO. It hands IconDeviceTypeService a new mutable copy of mDeviceTypes,
     * syncs the same list into the database, and then removes the key. iconDeviceTypeHasData is
     * set later by the observer, once the stored rows are emitted.
     */
    private fun updateDataIconDevice(): Job = launch {
        withContext(Dispatchers.IO) {
            mDeviceTypes?.let {
                IconDeviceTypeService.setIconDeviceTypeList(it.toMutableList())
                mIconDeviceTypeViewModel?.syncIconDeviceType(it)
                mapApi.remove("API_NAME_GET_ICON_DEVICE_TYPE")
            }
        }
    }


    /**
     * Read by the polling loop on every pass and once more after the loop ends; all seven sets
     * must be loaded.
     */
    fun allDataLoadComplete(): Boolean {
        return deviceHasData && roomHasData && deviceInfraredHasData && iconDeviceTypeHasData
                && sceneHasData && autoHasData && iconGeneralHasData
    }

    /**
     * Clears stored data and then either reloads or leaves. The database work runs on
     * Dispatchers.Default and the UI work on the main thread.
     */
    fun deleteAll(needReload: Boolean): Job = launch {
        withContext(Dispatchers.Default) {
            // Only these four view models are cleared; infrared types, icon device types and
            // general icons are not.
            mDeviceViewModel?.deleteAllDB()
            mAreaViewModel?.deleteAllDB()
            mModeAreaViewModel?.deleteAllDB()
            mAutoViewModel?.deleteAllDB()
            // Clearing mapApi makes sure no leftover key blocks a request after the restart.
            mapApi.clear()
            withContext(Dispatchers.Main) {
                if (!needReload) {
                    try {
                        // Any exception from removing the preferences is ignored, so the
                        // navigation below still runs.
                        PreferencesUtiles.removeAllPref(context)
                    } catch (e: Exception) {
                    }
                    backFragment(1)
                } else {
                    // The loaded flags are reset before askPermission so the new observers check
                    // the database again. The request flags keep their old values until those
                    // observers emit.
                    deviceHasData = false
                    roomHasData = false
                    deviceInfraredHasData = false
                    iconDeviceTypeHasData = false
                    sceneHasData = false
                    autoHasData = false
                    iconGeneralHasData = false
                    // askPermission leads back to loadAllData, which registers new observers and
                    // starts a new polling loop.
                    askPermission()
                }
            }
        }
    }

}

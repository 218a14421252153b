/*
 * Edits one saved mode. The mode passed in the arguments is loaded, its stored commands are
 * matched to the home's devices and automations, and both are shown in two grids whose on/off
 * flags mirror those commands. Devices come from local storage when the phone is offline and from
 * the device API otherwise; ConfigNxpDevice then picks out the persistence and coordinator devices
 * that automation commands and the save request depend on. Picker results and state commands from
 * the control screens arrive through EventBus and update the adapters and the shared command map.
 * Saving validates the name, turns the map into commands with GenCommandService, and then either
 * updates this mode or creates a new one through the mode API.
 */
package com.galrelia.smarthome.ui.mode

import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.scene.GenCommandService
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.service.vm.AutoViewModel
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import android.app.Activity
import android.os.SystemClock
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mode.MsgAutoSelected
import com.galrelia.smarthome.service.event.mode.MsgChooseDeviceOfMode
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.os.Message
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.CurtainService
import com.galrelia.smarthome.service.device.CurtainTwoLayerService
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.LampService
import com.galrelia.smarthome.service.device.SirentService
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.SoundPlugService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.mode.MsgCommandSound
import com.galrelia.smarthome.service.event.mode.MsgCurtainTwoLayer
import com.galrelia.smarthome.service.event.mode.MsgRefreshScene
import com.galrelia.smarthome.service.model.device.ConfigurationGateway
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import java.lang.reflect.Type
import com.galrelia.smarthome.service.device.AutomationService
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import android.text.TextUtils
import android.content.res.Configuration
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.SaveAsNameDialog
import com.galrelia.smarthome.ui.mode.add.ICommandGenerationListener
import com.galrelia.smarthome.utils.VerifyUtils
import java.util.Locale
import com.galrelia.smarthome.service.event.mode.MsgAddMode
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode
import com.galrelia.smarthome.service.event.mode.MsgUpdateMode
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeDeleteResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeAddNew
import com.galrelia.smarthome.service.model.mode.ModeUpdateResponse
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.PreferencesUtiles
import retrofit2.Call
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.device.XiaomiCleanService
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.annimon.stream.Stream
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse

/**
 * Screen for editing a mode. Device and automation choices arrive as EventBus messages and are
 * shown in two adapters, device rows and automation rows, that share one command map. Each device
 * is shown with the state its mode command sets.
 */
class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener,
        AutoAdapter.ItemClickListener {
    /**
     * Created in setupData. It supplies the icon list for the device adapter and resolves mImageId
     * to an icon in updateIcon, which dereferences it with !! and so must not run before
     * setupData.
     */
    private var mImageIconViewModel: ImageIconViewModel? = null
    /**
     * Assigned at the start of setupData. setupMapName, showDialogResult and deleteModeInDb all
     * read it, so none of them may run before setupData has run for the current view.
     */
    private lateinit var mModeViewModel: ModeAreaViewModel
    /**
     * The mode being edited. initDeviceCommand reads it from the arguments on first load,
     * refreshScene swaps in the server copy with the same id, and showDialogSaveInfo renames it in
     * place just before it is sent.
     */
    internal var mModeInfo: ModeHomeInfo? = null
    /**
     * Area token from the arguments, or an empty string when the key is absent; it stays null
     * until initDeviceCommand has run and is passed as is to DeviceModeFragment.
     */
    private var mAreaToken: String? = null
    /**
     * Image id written into the mode by updateModeBeforeSave. updateUI sets it from the loaded
     * mode, and the icon picker sets it from the chosen icon.
     */
    private var mImageId: String? = null
    /**
     * Icon URL saved with the mode. It is the 3D, 1D or 2D variant picked by the device_icon_type
     * preference, and updateIcon falls back to the mode's own imageUrl when that variant is empty.
     */
    private var mAvatarRes: String? = null
    /**
     * Read once in setupData. The same token loads the automations and devices and is compared in
     * ConfigNxpDevice to choose how the persistence device is found.
     */
    private var mHomeToken: String? = null
    /**
     * Device grid adapter. Every refill ends with a blank DeviceEntity used as the add tile, so
     * the save check treats a size of 1 as no devices. The field is cleared in onDestroyView.
     */
    internal var mAdapter: DeviceModeAdapter? = null
    /**
     * Automation row adapter. Like the device grid, a blank DeviceEntity is appended after each
     * refill, and rows holding a rule are the real automations.
     */
    internal var mAutoAdapter: AutoAdapter? = null
    /**
     * Keyed by device token for devices and by rule uid for automations. Both selection handlers
     * prune this one map, each touching only its own kind of entry. Sound devices map to a JSON
     * list of voice and music commands. Writes are skipped while the map is null, except in the
     * Google Home branch.
     */
    private var mMapCommand: HashMap<String, String>? = null

    /**
     * 0 means no colour was picked. updateModeBeforeSave writes backgroundColor only when this is
     * non-zero, so an unchanged mode keeps its stored colour.
     */
    private var mSelectColor = 0
    /**
     * Position of the device row last tapped. Command, MsgCommandSound and MsgCurtainTwoLayer
     * events all act on the row at this position, so it must be set before a control screen can
     * send one back.
     */
    private var mDeviceCurrentSelect = 0
    /**
     * Created on first access with this fragment as the owner, so it survives configuration
     * changes together with the fragment.
     */
    internal val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }
    /**
     * All devices of the home, from local storage or from the device API. When it is null or
     * empty, getDevices and getTokenFromController fall back to view model lookups. callSaveScene
     * dereferences it with !!.
     */
    private var mListDevice: List<DeviceEntity>? = null
    /**
     * All automations of the home, filled by the AutoViewModel observer. getAuto and the
     * MsgAutoSelected handler filter it by uid, so no automation can be shown before it arrives.
     */
    private var mListAutomation: List<RuleModel>? = null
    /**
     * Handle to the open device picker, used only to forward visibility hints. Being weak, it does
     * not keep the picker alive after it is popped.
     */
    private var deviceModeFragment: WeakReference<DeviceModeFragment?>? = null
    /**
     * Persistence device whose type token, tokens and first command URI are used for every
     * automation row and command. Each assignment in this class is guarded by a null check, so the
     * first value found, from PersistenceService or from ConfigNxpDevice, is kept.
     */
    @JvmField
    var mPersistenceDevice: DeviceEntity? = null
    /**
     * Coordinator picked by ConfigNxpDevice. updateModeBeforeSave writes its type and token into
     * an updated mode; a new mode built while it is null gets the uppercased Coordinator type and
     * an empty token.
     */
    private var mCoordinatorDevice: DeviceEntity? = null
    /**
     * Device tokens from the last picker result; each MsgChooseDeviceOfMode replaces the whole
     * list. It may hold duplicates, which transitToSetupDevice drops, and hasDevice is true while
     * it is non-empty.
     */
    internal var mIds: MutableList<String>? = null
    /**
     * Automation uids from the last MsgAutoSelected. It is handed to the automation picker, and
     * hasAuto is true while it is non-empty.
     */
    internal var mIdAutos: MutableList<String>? = null
    /**
     * Baseline automation rows. onTurnOnOffAuto compares a toggle against the entry at the same
     * position to decide whether it counts as an edit.
     */
    internal var mListAutoBefore: MutableList<DeviceEntity>? = null
    /**
     * Devices the mode had before editing. When updating, those missing from the grid are sent
     * again with zigbeeStatus set to DELETING.
     */
    internal var mListDeviceBefore: MutableList<DeviceEntity>? = null
    /**
     * Built in onCreate around mMapCommand. It handles device taps and updates the command of a
     * single row when its state changes.
     */
    private var mSceneService: SceneService? = null
    /**
     * Rebuilt on every save. It turns the rows and the command map into the final command list and
     * reports it through onGenSuccess.
     */
    private var mGenerateDeviceCommand: GenCommandService? = null
    /**
     * Icon device types from IconDeviceTypeService. getListDevice only processes an API result
     * while this list is non-empty.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Set at the end of onViewCreated and used only to sync the server mode list into local
     * storage. ViewModelProvider hands back the same instance as mModeViewModel for this owner and
     * class.
     */
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    /**
     * Names of the home's modes, filled by setupModeNameMap. attemptSaveMode rejects a name equal
     * to any of them, ignoring case.
     */
    internal var mModeNameMap: MutableList<String>? = null
    /**
     * Set when the device API call succeeds and cleared when it errors or fails. While it is true,
     * neither the device observer nor initData starts another fetch.
     */
    private var isCallDevice = false
    /**
     * Icon picker dialog, replaced by a new instance each time it is opened.
     */
    private var mModeChooseFragment: ModeChooseFragment? = null

    companion object {
        private const val MODE_DATA = "mode_data"
        private const val AREA_TOKEN = "area_token"
        private const val TAG = "EditModeFragment"

        private const val MENU_CONFIG_DEVICE = 0
        private const val MENU_CONFIG_AUTOMATION = 1

        // region: API name
        private const val API_NAME_SAVE_MODE_AS = "SaveModeAs"
        private const val API_NAME_GET_DEVICE = "GetDevice"

        private const val API_NAME_UPDATE_MODE = "UpdateMode"
        const val API_NAME_DELETE_MODE = "DeleteMode"
        private const val PERSISTENCE_GW_TOKEN = "696969_persistence_gw"
        private const val VIN_HOME_TOKEN = "YOUR_VIN_HOME_TOKEN"
        /**
         * Packs the mode as a Serializable and the area token under the keys that
         * initDeviceCommand reads back. Nothing else in the fragment reads the arguments.
         */
        fun newInstance(mode: ModeHomeInfo, areaToken: String): Fragment {
            val fragment = EditModeFragment()
            val arguments = Bundle()
            arguments.putSerializable(MODE_DATA, mode)
            arguments.putString(AREA_TOKEN, areaToken)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * The lists, the command map and SceneService are created here, before any view exists, so the
     * EventBus handlers and the save path can dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        mIds = mutableListOf()
        mIdAutos = mutableListOf()
        mListAutoBefore = mutableListOf()
        mMapCommand = hashMapOf()
        // SceneService receives the map created on the line above; the field is not reassigned
        // anywhere else in this class.
        mSceneService = SceneService(this, mMapCommand!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_mode, container, false)
    }

    /**
     * The check avoids registering twice when onActivityCreated runs again for the same instance;
     * EventBus throws if a subscriber registers a second time.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Listeners are bound first. setupList must come before setupData, because setupData passes
     * device types and icons to mAdapter through safe calls that silently do nothing while the
     * adapter is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.btn_add_automation)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<TextView?>(R.id.txt_action)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save_as)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.setOnClickListener(this)
        // Push-down animation plus this click handler for the config buttons and the mode icon,
        // whose clicks are routed by id in onClick.
        DeviceUtils.setPushDownAnim(requireView().findViewById<TextView>(R.id.btn_config_device), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<Button>(R.id.btn_add_device_scene), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<TextView>(R.id.btn_config_auto), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<SimpleDraweeView>(R.id.mode_url), this)
        initHeader()
        setupEditTextName()
        setupList()
        setupData()
        // Save stays disabled until some edit calls enableBtnEdit. Filling the name in updateUI
        // does not enable it, because the text watcher ignores text equal to mModeInfo.name.
        requireView().findViewById<AppCompatButton?>(R.id.btn_save)?.isEnabled = false
        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwards the hint to the device picker while it is still reachable.
        deviceModeFragment?.get()?.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener and drops the adapter together with the view; mAutoAdapter is not
        // cleared here.
        mAdapter?.setItemClickListener(null)
        mAdapter = null
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceModeFragment = null
    }

    private fun initHeader() {
        requireView().findViewById<TextView>(R.id.title_bar)?.text = getString(R.string.edit_mode_title)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        // Tints the back arrow black with SRC_ATOP, so the arrow keeps its shape and takes the
        // colour.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setColorFilter(resources?.getColor(
                R.color.black)!!, PorterDuff.Mode.SRC_ATOP)

    }

    //region: setupData
    private fun setupData() {
        // Runs once for each view. It feeds the type lists to the adapter and then attaches
        // observers for icons, automations and devices, all bound to viewLifecycleOwner.
        mModeViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        //region: Get list infrared device type
        val listInfraredDeviceTypes = IrDeviceTypeService.getInfraredDeviceTypeList()
        // Infrared device types are only passed to the adapter when the list is non-empty.
        if (!listInfraredDeviceTypes.isNullOrEmpty()) {
            mAdapter?.addListDeviceType(listInfraredDeviceTypes)
        }
        //endregion
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        // The icon list is handed over only when non-empty; mAdapter!! assumes the view, and with
        // it the adapter, still exists when the observer fires.
        mImageIconViewModel?.listImageAuto?.observe(viewLifecycleOwner) { listImageAuto ->
            if (!listImageAuto.isNullOrEmpty()) {
                mAdapter!!.addImageIconScenes(listImageAuto)
            }
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        mAdapter?.addIconDeviceTypes(mDeviceTypes)
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Automations are only cached here. They appear in the UI later, through getAuto or a
        // MsgAutoSelected.
        ViewModelProvider(this).get(AutoViewModel::class.java)
                .getAllAutos(mHomeToken).observe(viewLifecycleOwner) {
                    mListAutomation = it
                }
        // Local devices are used only when the list is non-empty and the phone is offline. Online,
        // or with no local devices, the API fetch runs once, and then again only after a failed
        // attempt.
        mDeviceViewModel.getDeviceHome(mHomeToken)?.observe(viewLifecycleOwner) { devices ->
            if (!devices.isNullOrEmpty() && !AppUtils.isConnectedToNetwork(context)) {
                mListDevice = devices
                // ConfigNxpDevice works in the background and sets its results in onPostExecute,
                // so the PersistenceService lookup below fills mPersistenceDevice straight away if
                // it is still null.
                ConfigNxpDevice().execute(mListDevice)
                if (mPersistenceDevice == null) {
                    mPersistenceDevice = PersistenceService.getPersistenceDevice()
                }
                // initDeviceCommand must run first: on first load it reads mModeInfo from the
                // arguments, and updateUI returns at once while mModeInfo is null.
                initDeviceCommand()
                updateUI(mModeInfo)
                initDeviceAllow()
            } else {
                if (!isCallDevice) {
                    getListDevice()
                }
            }
        }
    }
    //endregion

    //region: setupEditTextName
    private fun setupEditTextName() {
        // Caps the name at 50 characters; a tap on the right drawable clears the field.
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.setMaxLength(50)
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.onRightDrawableClicked {
            requireView().findViewById<AppCompatEditText>(R.id.edt_mode_name).text = null
        }
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(name: Editable?) {
                // Any text that differs from the stored mode name counts as an edit, including
                // text typed and then changed back.
                if (name?.toString() != mModeInfo?.name) {
                    enableBtnEdit()
                }
            }
        })
    }
    //endregion

    //region: setupList
    private fun setupList() {
        //region: List Device
        val mLayoutManagerDevice = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_device)?.layoutManager = mLayoutManagerDevice

        mAdapter = DeviceModeAdapter(requireContext())
        mAdapter?.setItemClickListener(this)
        // Puts both adapters in the mode-editing variant of their rows.
        mAdapter?.setFavMode(true)
        requireView().findViewById<RecyclerView?>(R.id.list_device)?.adapter = mAdapter
        //endregion

        //region: List Automation
        val mLayoutManagerAutomation = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_auto)?.layoutManager = mLayoutManagerAutomation

        mAutoAdapter = AutoAdapter(requireContext())
        mAutoAdapter?.setItemClickListener(this)
        mAutoAdapter?.setFavMode(true)
        requireView().findViewById<RecyclerView>(R.id.list_auto)?.adapter = mAutoAdapter
        //endregion
    }

    //endregion


    private fun initDeviceAllow() {
        // Applied to whichever device list was loaded last, from local storage or from the API.
        handleDeviceAllowed(mListDevice)
    }


    /**
     * Fetches up to 500 assignments from offset 0 for the current home, behind a progress dialog
     * given a 60000 ms limit.
     */
    private fun getListDevice() {
        showProcessDialog(false, true, 60000L)
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val areaToken = AppTokenManager.getInstance().getHomeToken(context)
        val call = ApiUtils.getDeviceService().getListAssignments(token, areaToken, 0, 500)
        ApiCallListener.callApi(
            activity as Activity?,
            call,
            "GetDevice",
            object : ApiResponseListener<DeviceEntityResponse> {
                // The fetch is marked done before the data is checked. When the assignment list or
                // mDeviceTypes is empty, nothing is loaded and no retry follows, since
                // isCallDevice is already true.
                override fun success(apiName: String, result: DeviceEntityResponse?) {
                    isCallDevice = true
                    if (result != null && result.data != null) {
                        val list: MutableList<DeviceEntity>? =
                            result.data.assignmentList?.toMutableList()
                        if (list.isNullOrEmpty().not() && mDeviceTypes.isNullOrEmpty().not()) {
                            val listAreas = listAreaRooms
                            val newList =
                                getUpdateAreaAndDeviceType(list!!, listAreas, mDeviceTypes!!)
                            // initData takes the list after getUpdateAreaAndDeviceType has
                            // processed it with the area rooms and icon device types.
                            initData(newList)
                        }
                    }
                }

                // Clearing the flag lets the next device observer update start the fetch again.
                override fun error(apiName: String, error: String?) {
                    isCallDevice = false
                    showError(error!!)
                }

                override fun failure(apiName: String, error: String?) {
                    isCallDevice = false
                    showError(error!!)
                }

                // After a token refresh the same request is sent again; the name check ties the
                // retry to this call only.
                override fun refreshTokenCompleted(apiName: String) {
                    if (apiName == "GetDevice") {
                        getListDevice()
                    }
                }
            })
    }

    /**
     * Results that arrive after the fragment was destroyed, detached or removed are dropped. The
     * rest follows the offline branch of the device observer: persistence lookup, mode commands,
     * UI, then the config button.
     */
    private fun initData(list: List<DeviceEntity>) {
        if (isDestroyed || isAdded.not() || isDetached) return
        mListDevice = list
        ConfigNxpDevice().execute(list)
        if (mPersistenceDevice == null) mPersistenceDevice = PersistenceService.persistenceDevice
        if (mListDevice != null) {
            initDeviceCommand()
            updateUI(mModeInfo)
        } else {
            if (isCallDevice.not()) getListDevice()
        }
        initDeviceAllow()
    }

    /**
     * Runs only while both adapters are empty and arguments exist, so once either list holds rows,
     * later device reloads neither re-read the arguments nor reload the mode.
     */
    private fun initDeviceCommand() {
        if ((mAdapter?.datas?.size ?: 0) <= 0 && (mAutoAdapter?.datas?.size
                ?: 0) <= 0 && arguments != null
        ) {
            val data =
                requireArguments().getSerializable("mode_data")
            mModeInfo = data as ModeHomeInfo
            LogUtils.d("Scene info: " + mGson.toJson(mModeInfo))
            // A missing area token becomes an empty string instead of null.
            mAreaToken = requireArguments().getString("area_token", "") ?: ""
            setupMapName()
            getDeviceOfModes(mModeInfo)
        }
    }

    /**
     * Online, refreshScene gets the modes from the server, which also rebuilds the name list and
     * may refresh mModeInfo. Offline, the locally stored modes feed the name list, and only when
     * there is at least one.
     */
    private fun setupMapName() {
        if (isDestroyed || isDetached) return
        val areaToken = AppTokenManager.getInstance().getHomeToken(context)
        if (isConnectedInternet) {
            refreshScene()
        } else {
            mModeViewModel.getAllModes(areaToken).observe(
                viewLifecycleOwner,
                object : Observer<List<ModeHomeInfo?>?> {
                    override fun onChanged(modeHomeInfos: List<ModeHomeInfo?>?) {
                        if (modeHomeInfos.isNullOrEmpty().not()) {
                            doSetupMapName(modeHomeInfos!!)
                        }
                    }
                })
        }
    }

    /**
     * Null entries are dropped before setupModeNameMap runs in a coroutine started with this
     * fragment's launch; the returned Job is not kept.
     */
    private fun doSetupMapName(list: List<ModeHomeInfo?>): Job = launch {
        setupModeNameMap(list.filterNotNull())
    }

    override fun onClick(v: View?) {
        // Clicks within TIME_CLICK of the last accepted click are ignored. lastClickTime is shared
        // with the row callbacks, so a button press and a row tap right after it also block each
        // other.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return else lastClickTime =
            SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_edit_area, R.id.btn_back -> backFragment(1)
            R.id.btn_delete_mode -> showDialogDelete()
            R.id.btn_save_mode, R.id.btn_save -> attemptSaveMode()
            R.id.btn_save_as_new, R.id.btn_save_as -> showSaveAsNameDialog()
            R.id.btn_select_mode, R.id.mode_url -> showDialogChooseMode()
            R.id.btn_add_device, R.id.btn_config_device, R.id.btn_add_device_scene -> transitToSetupDevice()
            R.id.btn_add_auto, R.id.btn_config_auto, R.id.btn_add_automation -> transitToSetupAuto()
            else -> {}
        }
    }

    private fun transitToSetupAuto() {
        // Opens the automation picker over the content container, added to the back stack, with
        // the current uid list; mIdAutos!! relies on onCreate having created it.
        val manager: FragmentManager = requireFragmentManager()
        FragmentUtils.addFragment(
            manager,
            AutoModeFragment.newInstance(mIdAutos!!),
            com.mukesh.R.id.content,
            true
        )
    }

    /**
     * Applies a new device selection in three steps: replace mIds, drop the commands of deselected
     * devices, then merge the selection into the grid. Only null messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventMsg: MsgChooseDeviceOfMode?) {
        if (eventMsg == null) return
        enableBtnEdit()
        mIds = eventMsg.tokens.toMutableList()
        val btnDevice = view!!.findViewById<TextView>(R.id.btn_config_device)
        // The config button is shown only while the new selection is non-empty.
        btnDevice?.visibility = if (this.hasDevice()) View.VISIBLE else View.INVISIBLE
        if (mIds == null) return
        try {
            // Keeps only the known devices whose token is in the selection, in the order of
            // mListDevice; unknown tokens are dropped.
            val listDevice = mListDevice?.filter {
                mIds!!.contains(it.deviceToken.orEmpty())
            }?.toMutableList()
            // Every map key outside the selection is collected, automation uids included. A key is
            // removed only if it matches a device row with no rule, so automation commands
            // survive. Example: mIds [A], keys {A, B, r1}; listRemove is [B, r1], B is a device
            // row and is removed, r1 has no device row and stays.
            val listRemove = mutableListOf<String>()
            for ((key) in mMapCommand!!) {
                if (mIds!!.contains(key).not()) listRemove.add(key)
            }
            val count = listRemove.size
            for (i in 0 until count) {
                val entity = mAdapter?.datas?.find {
                    it.deviceToken.orEmpty() == listRemove[i]
                }
                if (entity != null && entity.rule ==
                    null
                ) mMapCommand?.remove(listRemove[i])
            }
            // When nothing matches (an empty selection or only unknown tokens), a non-empty grid
            // is reset to the add tile alone and the empty state is shown.
            if (listDevice.isNullOrEmpty().not()) {
                handleDeviceAddOrNew(listDevice!!)
            } else {
                if (mAdapter != null && !mAdapter!!.datas.isNullOrEmpty()) {
                    mAdapter!!.clearAllData()
                    mAdapter!!.addSingleItem(DeviceEntity())
                    updateNumDevice(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleAutoAllow(listAutomation: List<RuleModel>?) {
        if (listAutomation.isNullOrEmpty()) {
            val btnAuto = view!!.findViewById<TextView>(R.id.btn_config_auto)
            btnAuto?.visibility = View.INVISIBLE
        } else {
            val btnAuto = view!!.findViewById<TextView>(R.id.btn_config_auto)
            btnAuto?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the device config button only if the home has at least one device with a type token
     * that is not in the list below, which covers gateways, wall switches, scene panels, sensors,
     * cameras, the lock and curtain switches. Example: a home holding only a motion sensor and the
     * broker hides the button.
     */
    private fun handleDeviceAllowed(listDevice: List<DeviceEntity>?) {
        val list = listDevice
            ?.filter { it.deviceTypeToken.isNullOrEmpty().not() }
            ?.filter {
                it.deviceTypeToken !in listOf(
                    ThingType.IrController2.type,
                    ThingType.MqttBroker.type,
                    ThingType.Persistence.type,
                    ThingType.VinsmartSwitch1.type,
                    ThingType.VinsmartSwitch2.type,
                    ThingType.VinsmartSwitch2OneWire.type,
                    ThingType.VinsmartSwitch1OneWire.type,
                    ThingType.VinsmartSwitch3.type,
                    ThingType.VinsmartSwitch4.type,
                    ThingType.VinsmartScene4.type,
                    ThingType.VinsmartScene4Old.type,
                    ThingType.VinsmartScene2.type,
                    ThingType.VinsmartScene1.type,
                    ThingType.VinsmartScene3.type,
                    ThingType.Sensor.type,
                    ThingType.Camera.type,
                    ThingType.VsmCamera.type,
                    ThingType.VinWaterLeak.type,
                    ThingType.MotionSensor.type,
                    ThingType.SmokeSensor.type,
                    ThingType.LumiMotionSensor.type,
                    ThingType.XiaomiLock.type,
                    ThingType.CurtainSwitch2.type,
                    ThingType.CurtainSwitch1New.type,
                    ThingType.CurtainSwitch2New.type
                )
            }?.toList()
        if (list.isNullOrEmpty()) {
            val btnDevice = view!!.findViewById<TextView>(R.id.btn_config_device)
            btnDevice?.visibility = View.INVISIBLE
        } else {
            val btnDevice = view!!.findViewById<TextView>(R.id.btn_config_device)
            btnDevice?.visibility = View.VISIBLE
        }
    }

    /**
     * Same three steps as the device handler, applied to automations and the automation row.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventMsg: MsgAutoSelected?) {
        if (eventMsg == null) return
        enableBtnEdit()
        mIdAutos = eventMsg.ids.toMutableList()
        val btnAuto = view!!.findViewById<TextView>(R.id.btn_config_auto)
        btnAuto?.visibility = if (this.hasAuto()) View.VISIBLE else View.INVISIBLE
        if (mIdAutos == null) return
        try {
            val listAuto = mListAutomation?.filter {
                mIdAutos!!.contains(it.uid)
            }
            val listRemove: MutableList<String> = mutableListOf<String>()
            // Keys are removed only when they match an automation row (rule set), so device
            // commands outside mIdAutos stay. Example: mIdAutos [r1], keys {r1, r2, D}; r2 is an
            // automation row and is removed, D is not and stays.
            for ((key) in mMapCommand!!) {
                if (mIdAutos!!.contains(key).not()) listRemove.add(key)
            }
            val count = listRemove.size
            for (i in 0 until count) {
                val entity = mAutoAdapter?.datas?.find {
                    it.deviceToken.orEmpty() == listRemove[i]
                }
                if (entity != null && entity.rule !=
                    null
                ) mMapCommand?.remove(listRemove[i])
            }
            // Each selected rule becomes a row entity whose token and deviceToken are both the
            // rule uid and whose type is the persistence device's type; with no persistence device
            // that type is null.
            if (listAuto.isNullOrEmpty().not() && listAuto!!.size > 0) {
                val listDevice = mutableListOf<DeviceEntity>()
                for (i in listAuto.indices) {
                    val deviceEntity = DeviceEntity()
                    deviceEntity.token = listAuto[i].uid
                    deviceEntity.deviceToken = listAuto[i].uid
                    deviceEntity.deviceTypeToken = mPersistenceDevice?.deviceTypeToken
                    deviceEntity.rule = listAuto[i]
                    listDevice.add(deviceEntity)
                }
                handleAutoAddOrNew(listDevice)
            } else {
                // An empty selection resets the row to the add tile and shows the empty card, but
                // only while the adapter exists.
                if (mAutoAdapter == null) return
                mAutoAdapter?.clearAllData()
                mAutoAdapter?.addSingleItem(DeviceEntity())
                updateNumAuto(0)
            }
        } catch (e: Exception) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.system_error)
            )
        }
    }

    /**
     * Applies a command sent back by a control screen to the row at mDeviceCurrentSelect. The
     * branch for the row's type decides the on/off flag or the status shown, and the whole command
     * is stored as JSON under the row's device token. Types without a branch change nothing.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: Command?) {
        if (command != null) {
            // The command is serialised once, and the same JSON is stored by every branch below.
            val data = mGson.toJson(command)
            val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, command)
            try {
                if (mAdapter != null) {
                    val deviceInfo: DeviceEntity? = mAdapter?.getItem(mDeviceCurrentSelect)
                    if (deviceInfo != null) {
                        val deviceToken = deviceInfo.getDeviceToken()
                        val deviceTypeToken: String? = deviceInfo.getDeviceTypeToken()

                        // IR devices branch on ir_type from the gateway configuration: TV uses the
                        // isOn flag, AC treats any value that AirService does not read as off as
                        // on, and other kinds read the value as a TV power string.
                        if (deviceTypeToken == ThingType.IrDevice.getType()) {
                            val conf: ConfigurationGateway = deviceInfo.getConfigurationGatewayClass()
                            val type = conf.ir_type
                            val value = commandValues.getValue()
                            when (type) {
                                "TV" -> {
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        commandValues.isOn()
                                    )
                                }

                                "AC", "Air Conditioner" -> {
                                    // Only this branch passes the command on, so
                                    // updateStateDevices can hand it to
                                    // SceneService.hotUpdateCommand before the row's command is
                                    // rebuilt.
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        !AirService.isAirOff(value),
                                        command
                                    )
                                }

                                else -> {
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        TelevisionService.isTvOn(value)
                                    )
                                }
                            }
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.LightPhilipsZigbee.getType()
                            || deviceTypeToken == ThingType.LightPhilips.getType()
                            || deviceTypeToken == ThingType.VinsmartRgbController.getType()
                        ) {
                            val value: String? = commandValues.getValue()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                LampService.isLampActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.Curtain1.getType()
                            || deviceTypeToken == ThingType.Curtain1New.getType()
                        ) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = CurtainService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VirtualDevice.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = VirtualService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.AreaStatus.getType()) {
                            // Status values such as indoor are shown as text on the row, not as an
                            // on/off flag.
                            val value = commandValues.getValue()
                            updateStateHomeStatus(
                                mDeviceCurrentSelect,
                                value
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.Irobot.getType()) {
                            // The value is mapped to a robot state, with the dock state as default
                            // for unknown values.
                            val value = commandValues.getValue()
                            updateStateIrobotStatus(
                                mDeviceCurrentSelect,
                                value
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.GoogleHome.getType()) {
                            val value: String? = (command.getCommandValues() as CommandValues).getValue()
                            val service: ICommandService = GoogleHomeService()
                            updateStateGoogleStatus(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            mMapCommand!![deviceToken] = data
                        } else if (deviceTypeToken == ThingType.SmartPlug.getType() || deviceTypeToken == ThingType.XiaomiPlug.getType() || deviceTypeToken == ThingType.VsmartPlug.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = SmartPlugService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.XiaomiGeneric1.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric2.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric3.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric4.getType()
                        ) {
                            // Generic types split on the clean-device check in DeviceUtils: clean
                            // devices show a mapped status, all others an on/off flag.
                            if (DeviceUtils.isXiaomiCleanDevice(deviceInfo)) {
                                val value = commandValues.getValue()
                                updateStateXiaomiCleanStatus(
                                    mDeviceCurrentSelect,
                                    value
                                )
                                if (mMapCommand != null) {
                                    mMapCommand!![deviceToken] = data
                                }
                            } else {
                                val value: String? = commandValues.getValue()
                                val service: ICommandService = XiaomiGenericService()
                                updateStateDevices(
                                    mDeviceCurrentSelect,
                                    service.isActive(value)
                                )
                                if (mMapCommand != null) {
                                    mMapCommand!![deviceToken] = data
                                }
                            }
                        } else if (deviceTypeToken == ThingType.ValveWaterGeekLink.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = ValveWaterGeekLinkService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VinsmartSiren.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = SirentService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VinSmartDimmer.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = DimmerService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        }
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventType: Message?) {
        // what == 99 asks to redraw both lists and the mode icon
        if (eventType != null && eventType?.what == ParamsConstant.TYPE_DIMENSION_CHANGE) {
            // Redraws both lists and resolves the mode icon again from mImageId.
            mAdapter?.notifyDataSetChanged()
            mAutoAdapter?.notifyDataSetChanged()
            mModeInfo?.let { updateIcon(it) }
        }
    }

    /**
     * Stores voice and music as a two-element JSON list with voice first, the same layout that
     * createInitCommand and getDeviceSound use. Nothing happens while the adapter or the selected
     * row is missing.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: MsgCommandSound) {
        val values: MutableList<Any?> = ArrayList()
        values.add(command.voice)
        values.add(command.music)
        if (mAdapter != null) {
            val deviceInfo: DeviceEntity? = mAdapter?.getItem(mDeviceCurrentSelect)
            if (deviceInfo != null) {
                val deviceToken = deviceInfo.getDeviceToken()
                // Serialised as a raw List, so each element is written according to its runtime
                // type.
                val type1: Type = object : TypeToken<List<*>>() {}.type
                try {
                    if (mMapCommand != null) mMapCommand!![deviceToken] = mGson.toJson(values, type1)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                updateSoundStatus(
                    mDeviceCurrentSelect,
                    SoundPlugService.getStateSoundDevice(mGson, command.voice, command.music)
                )
            }
        }
    }

    /**
     * Stores both curtain layers as a two-element list, layer 1 first, and marks the row active
     * when CurtainTwoLayerService.getStateCurtain returns a non-zero state.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: MsgCurtainTwoLayer) {
        val values: MutableList<Any?> = ArrayList()
        values.add(command.curtain1)
        values.add(command.curtain2)
        val deviceInfo: DeviceEntity? = if (mAdapter != null) {
            mAdapter?.getItem(mDeviceCurrentSelect)
        } else {
            null
        }
        val deviceToken = deviceInfo!!.getDeviceToken()
        val type1: Type = object : TypeToken<List<*>>() {}.type
        try {
            if (mMapCommand != null) mMapCommand!![deviceToken] = mGson.toJson(values, type1)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        updateCurtain2LayerStatus(
            mDeviceCurrentSelect,
            CurtainTwoLayerService.getStateCurtain(mGson, command.curtain1, command.curtain2)
        )
    }

    /**
     * Acts only on messages whose toClass is this fragment's companion class; all others are
     * logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msg: MsgRefreshScene) {
        LogUtils.e("EVENT BUS DATA FROM " + msg.fromClass.toString() +
                " and check destination is " + (msg.toClass == Companion::class.java)
        )
        if (msg.toClass == Companion::class.java) {
            refreshScene()
        }
    }

	/**
	 * Works out the device rows to pass to updateItem. Rows already in the grid whose token is
	 * still selected keep their entity and its state, newly selected devices come in as fresh
	 * entities, and deselected rows are left out. Example: grid [A, B], selection [B, C]; B is
	 * taken from the grid and C is new, giving {B, C}. A HashSet does not keep the order of the
	 * selection.
	 */
	private fun handleDeviceAddOrNew(deviceEntities: List<DeviceEntity>?) {
		if (mAdapter == null) return
		val listDeviceGateway =
			mAdapter!!.datas?.filter { deviceEntity -> !deviceEntity.deviceTypeToken.isNullOrEmpty() }
		val tokenOlds = listDeviceGateway?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val tokenNews = deviceEntities?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val diff = HashSet<DeviceEntity>()
		if (tokenOlds != null && tokenNews != null) {
			tokenOlds.retainAll(tokenNews)
			if (tokenOlds.size > 0) {
				diff.addAll(listDeviceGateway!!.filter { tokenOlds.contains(it.token) })
				diff.addAll(deviceEntities!!.filter { !tokenOlds.contains(it.token) })
				updateItem(diff.toMutableList(), true)
			} else {
				// With no token in common, the fresh selection entities are passed on unchanged.
				updateItem(deviceEntities, true)
			}
		}
	}

	/**
	 * Same merge as the device version, but kept in a list: the automations that stay come first,
	 * then the new ones. Example: rows [r1, r2], selection [r2, r3] gives [r2, r3].
	 */
	private fun handleAutoAddOrNew(deviceEntities: List<DeviceEntity>?) {
		if (mAutoAdapter == null) return
		val autoOlds = mAutoAdapter!!.datas?.filter { deviceEntity -> deviceEntity.rule != null }?.toMutableList()
		val tokenOlds = autoOlds?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val tokenNews = deviceEntities?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val diff = mutableListOf<DeviceEntity>()
		if (tokenOlds != null && tokenNews != null) {
			LogUtils.d("EditModeFragment", "tokenNews: ${tokenNews.size}")
			LogUtils.d("EditModeFragment", "tokenOlds before: ${tokenOlds.size}")
			tokenOlds.retainAll(tokenNews)
			LogUtils.d("EditModeFragment", "tokenOlds after: ${tokenOlds.size}")
			if (tokenOlds.size > 0) {
				diff.addAll(autoOlds!!.filter { tokenOlds.contains(it.token) })
				diff.addAll(deviceEntities!!.filter { !tokenOlds.contains(it.token) })
				updateItem(diff, false)
				LogUtils.d("EditModeFragment", "different: ${diff.size}")
			} else {
				LogUtils.d("EditModeFragment", "newAutos: ${deviceEntities!!.size}")
				updateItem(deviceEntities, false)
			}
		}
	}

	/**
	 * Posts the change to mHandler, so the adapter is touched after the current event returns; if
	 * mHandler is null, the change is dropped.
	 */
	private fun updateItem(data: List<DeviceEntity>?, isFromDevice: Boolean) {
		mHandler?.post { handleDeviceAndCommand(data, isFromDevice) }
	}

	/**
	 * For a non-empty list, the rows are added, the add tile is appended, the counter shows the
	 * row count without the tile, and any row lacking a command gets a default.
	 */
	private fun handleDeviceAndCommand(data: List<DeviceEntity>?, isFromDevice: Boolean) {
		data?.let {
			if (it.isNotEmpty()) {
				if (isFromDevice) {
					mAdapter?.addDatas(it)
					mAdapter?.addSingleItem(DeviceEntity())
					updateNumDevice(it.size)
				} else {
					mAutoAdapter?.addDatas(it.toMutableList())
					mAutoAdapter?.addSingleItem(DeviceEntity())
					updateNumAuto(it.size)
				}
				updateCommandDevices(it)
			}
		}
	}

	/**
	 * Only fills gaps. An automation whose uid already has an entry, or a device whose token has
	 * one, keeps its command. Example: a map holding D1 with selection [D1, D2] leaves D1 as is
	 * and gives D2 the default for its type.
	 */
	private fun updateCommandDevices(it: List<DeviceEntity>) {
		// update mapCommand in case add new or edit device
		if (mMapCommand == null) return
		for (device in it) {
			if (device.rule != null &&
				mMapCommand!![device.rule!!.uid] != null
			) {
				continue
			}
			if (mMapCommand!![device.deviceToken ?: ""] == null) {
				val command = Command("", "", null)
				if (device.rule != null) {
					// Without a persistence device an automation gets no entry at all, since its
					// command needs that device's tokens and URI.
					if (mPersistenceDevice != null) {
						command.assignmentToken = mPersistenceDevice!!.token
						command.deviceToken = mPersistenceDevice!!.deviceToken
						createRuleCommand(device.rule!!, command)
					}
				} else {
					command.assignmentToken = device.token
					command.deviceToken = device.deviceToken

					// A failure while building one device's default is logged and does not stop
					// the loop over the other devices.
					try {
						createInitCommand(device, command)
					} catch (ex: Exception) {
						LogUtils.e("init command scene error")
					}
				}
			}
		}
	}

	/**
	 * The automation command targets the persistence device: its first command URI (empty if there
	 * is none) plus the value from AutomationService.getCommandRule(false, rule). It is stored
	 * under the rule uid, where getAuto later finds it through the ruleId in that value.
	 */
	private fun createRuleCommand(rule: RuleModel, command: Command) {
		val value = AutomationService.getCommandRule(false, rule)
		val commandUri: String = try {
			mPersistenceDevice?.itemChannelLinkClass?.command?.getOrNull(0) ?: ""
		} catch (e: IndexOutOfBoundsException) {
			""
		}
		val commandValues = CommandValues(commandUri, value, "")
		command.commandValues = commandValues
		mMapCommand?.put(rule.uid, mGson.toJson(command))
	}

	// Builds the default "off"/idle command for a device and stores it in mMapCommand
	private fun createInitCommand(device: DeviceEntity, command: Command) {
		val deviceToken = device.deviceToken
		val deviceTypeToken = device.deviceTypeToken
		// IR defaults depend on ir_type. TV gets TelevisionService's value for uid and codeset
		// with the power flag false, AC an AirService command built from an empty
		// AirConditionerInfo with the power flag false, and any other kind the literal POWER OFF.
		if (deviceTypeToken == ThingType.IrDevice.type) {
			when (device.configurationGatewayClass.ir_type) {
				"TV" -> {
					val service: ICommandService = TelevisionService()
					val value = service.generateCommand(
						"",
						device.configurationGatewayClass?.uid ?: "",
						device.configurationGatewayClass?.ir_codeset ?: "",
						false
					)
					command.commandValues = CommandValues("", value, "")
				}
				"AC", "Air Conditioner" -> {
					val uid = device.configurationGatewayClass?.uid ?: ""
					val irCodeset = device.configurationGatewayClass?.ir_codeset ?: ""
					val irType = device.configurationGatewayClass?.ir_type ?: ""
					// brandCode comes from the gateway configuration map and becomes an empty
					// string when the key is missing.
					val brandCode = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "brandCode") ?: ""
					val value = AirService.getInstance()
						.generateAirIrCmd(AirConditionerInfo(), uid, irCodeset, irType, brandCode, false, "")
					command.commandValues = CommandValues("", value, "")
				}
				else -> command.commandValues = CommandValues("", "POWER OFF", "")
			}
		}
		// Each of the following checks covers its own types, so at most one of them sets
		// commandValues for a given device.
		if (deviceTypeToken == ThingType.LightPhilipsZigbee.type
			|| deviceTypeToken == ThingType.LightPhilips.type
			|| deviceTypeToken == ThingType.VinsmartRgbController.type
		) {
			command.commandValues = CommandValues("", "OFF", null)
		}
		if (deviceTypeToken == ThingType.Curtain1.type
			|| deviceTypeToken == ThingType.Curtain1New.type
		) {
			command.commandValues = CommandValues("", "0", "")
		}
		if (deviceTypeToken == ThingType.VirtualDevice.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinsmartSwitch1.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.AreaStatus.type) {
			command.commandValues = CommandValues("", "indoor", "")
		}
		if (deviceTypeToken == ThingType.Irobot.type) {
			command.commandValues = CommandValues("", "dock", "")
		}
		if (deviceTypeToken == ThingType.GoogleHome.type) {
			command.commandValues = CommandValues("", "0", "")
		}
		if (deviceTypeToken == ThingType.SmartPlug.type
			|| deviceTypeToken == ThingType.XiaomiPlug.type
			|| deviceTypeToken == ThingType.VsmartPlug.type
		) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.XiaomiGeneric1.type
			|| deviceTypeToken == ThingType.XiaomiGeneric2.type
			|| deviceTypeToken == ThingType.XiaomiGeneric3.type
			|| deviceTypeToken == ThingType.XiaomiGeneric4.type
		) {
			if (DeviceUtils.isXiaomiCleanDevice(device)) {
				command.commandValues = CommandValues("", "app_charge", "")
			} else {
				command.commandValues = CommandValues("", "OFF", "")
			}
		}
		if (deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinSmartDimmer.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinsmartSiren.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.Coordinator.type
			|| deviceTypeToken == ThingType.CoordinatorEmber.type
		) {
			// Coordinator holds one command for the voice channel and one for the music channel
			val voiceCommand = Command()
			voiceCommand.deviceToken = command.deviceToken
			voiceCommand.assignmentToken = command.assignmentToken
			voiceCommand.commandValues =
				CommandValues(device.itemChannelLinkClass?.voice?.getOrNull(0) ?: "", "", "")
			val musicCommand = Command()
			musicCommand.deviceToken = command.deviceToken
			musicCommand.assignmentToken = command.assignmentToken
			musicCommand.commandValues =
				CommandValues(device.itemChannelLinkClass?.music?.getOrNull(0) ?: "", "", "")
			val type: Type = object : TypeToken<List<Command>>() {}.type
			val list = ArrayList<Command>()
			list.add(voiceCommand)
			list.add(musicCommand)
			mMapCommand!![deviceToken] = mGson.toJson(list, type)
		} else if (deviceTypeToken == ThingType.Curtain2Layer.type
			|| deviceTypeToken == ThingType.Curtain2LayerNew.type
		) {
			// Two-layer curtain holds one command per layer
			val layer1Uri = device.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""
			val layer2Uri = device.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""
			val layer1Command = Command()
			layer1Command.deviceToken = command.deviceToken
			layer1Command.assignmentToken = command.assignmentToken
			layer1Command.commandValues = CommandValues(layer1Uri, "0", "")
			val layer2Command = Command()
			layer2Command.deviceToken = command.deviceToken
			layer2Command.assignmentToken = command.assignmentToken
			layer2Command.commandValues = CommandValues(layer2Uri, "0", "")
			val type: Type = object : TypeToken<List<Command>>() {}.type
			val list = ArrayList<Command>()
			list.add(layer1Command)
			list.add(layer2Command)
			mMapCommand!![deviceToken] = mGson.toJson(list, type)
		} else {
			// All remaining types store the single command. A type with no branch above keeps
			// whatever commandValues the caller built the Command with.
			mMapCommand!![deviceToken] = mGson.toJson(command)
		}
	}

    private fun transitToSetupDevice() {
        // Duplicate tokens are dropped before the list reaches the picker. mAreaToken is still
        // null if initDeviceCommand has not run yet.
        val fragment = DeviceModeFragment.newInstance(mIds!!.distinct(), mAreaToken)
        deviceModeFragment = WeakReference(fragment)
        FragmentUtils.addFragment(
            requireFragmentManager(),
            fragment,
            com.mukesh.R.id.content,
            true
        )
    }

    /**
     * Runs loadDeviceOfModes in a coroutine and returns its Job; it is called on first load and
     * again when refreshScene finds the server copy of this mode.
     */
    private fun getDeviceOfModes(mode: ModeHomeInfo?): Job = launch {
        loadDeviceOfModes(mode)
    }

    /**
     * Reads the ruleId from a value made of semicolon-separated key=value pairs. It returns an
     * empty string without a semicolon or with fewer than two distinct keys, and a later duplicate
     * key replaces an earlier one. Example: 'ruleId=r1;state=ON' gives the map {ruleId: r1, state:
     * ON} and returns r1. A segment with no '=' makes the destructuring throw
     * IndexOutOfBoundsException, and 'a=b=c' keeps only a and b.
     */
    fun getRuleIdFromValue(data: String?): String {
        if (data.isNullOrEmpty() || !data.contains(";")) return ""
        val map = data.split(";").associate {
            val (left, right) = it.split("=")
            left to right
        }
        if (map.size < 2) return ""
        return (map["ruleId"] ?: "")
    }

    private fun showSaveAsNameDialog() {
        val dialog = SaveAsNameDialog.newInstance(1)
        dialog.setOnConfirmListener(object : SaveAsNameDialog.OnConfirmListener {
            override fun onConfirmed(name: String) {
                // Save-as passes the name typed in the dialog with isEditMode false, which creates
                // a new mode instead of updating this one.
                attemptSaveMode(name, false)
            }

            override fun onCancel() {
                // Do nothing
            }
        })
        dialog.show(requireFragmentManager(), "SaveAs")
    }

    /**
     * The checks run in order: non-empty, length, allowed characters, unique, has rows, online.
     * The first failure shows an alert, and for the name checks it also puts focus and the
     * keyboard back on the name field.
     */
    private fun attemptSaveMode(inputName: String = "", isEditMode: Boolean = true) {
        var name = inputName
        // An empty inputName (the plain Save button) means the name is taken from the text field,
        // trimmed.
        if (TextUtils.isEmpty(name)) {
            name = requireView().findViewById<SearchEditText>(R.id.edt_mode_name)?.text?.toString()?.trim() ?: ""
        }
        if (TextUtils.isEmpty(name)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.mode_room_invalid)
            )
            requireView().findViewById<SearchEditText>(R.id.edt_mode_name)?.requestFocus()
            AppUtils.showSoftKeyboard(
                requireContext(),
                requireView().findViewById(R.id.edt_mode_name)
            )
            return
        }
        if (!AppUtils.isNameLengthValid(name)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.name_smallequal_100)
            )
            requireView().findViewById<SearchEditText>(R.id.edt_mode_name)?.requestFocus()
            AppUtils.showSoftKeyboard(
                requireContext(),
                requireView().findViewById(R.id.edt_mode_name)
            )
            return
        }
        if (!VerifyUtils.isMatchingNameRegex(name)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.scene_name_not_allow_contain_special_character)
            )
            requireView().findViewById<SearchEditText>(R.id.edt_mode_name)?.requestFocus()
            AppUtils.showSoftKeyboard(
                context,
                requireView().findViewById(R.id.edt_mode_name)
            )
            return
        }
        // A name clashes when it equals any known mode name ignoring case; for save-as it also
        // clashes with the current mode's name. Example: saving 'Night' as 'night' is rejected.
        val existsName = mModeNameMap?.any { it.lowercase(Locale.getDefault()) == name.lowercase(Locale.getDefault()) } == true
                || (!isEditMode && mModeInfo?.name.equals(name, ignoreCase = true))
        if (existsName) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.mode_room_exits)
            )
            requireView().findViewById<SearchEditText>(R.id.edt_mode_name)?.requestFocus()
            AppUtils.showSoftKeyboard(
                requireContext(),
                requireView().findViewById(R.id.edt_mode_name)
            )
            return
        }
        // Both counts include the blank add tile appended on each refill, so a count of 1 means no
        // real rows. Saving needs at least one device or automation; one device row plus the tile
        // gives 2 and passes.
        val deviceCount = mAdapter?.datas?.size ?: 0
        val autoCount = mAutoAdapter?.datas?.size ?: 0
        if (deviceCount <= 1 && autoCount <= 1) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.must_has_device_or_auto)
            )
            return
        }
        if (!isConnectedInternet()) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.internet_disconnected)
            )
            return
        }
        showDialogSaveInfo(name, isEditMode)
    }

    /**
     * Updating asks for confirmation first, while save-as goes straight on. Both paths rename
     * mModeInfo in place, so a save-as also changes the name held for the edited mode.
     */
    private fun showDialogSaveInfo(name: String, isEditMode: Boolean = true) {
        if (isEditMode) {
            val dialog = ChooseDialog.newInstance(
                getString(R.string.update_mode),
                getString(R.string.update_mode_msg)
            )
            dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    mModeInfo!!.name = name
                    doUpdateMode(mModeInfo, isEditMode)
                }

                override fun onCancel() {
                    // Do nothing
                }
            })
            val fragmentManager = activity?.supportFragmentManager
            dialog.show(fragmentManager!!, EditModeFragment::class.java.simpleName)
        } else {
            mModeInfo!!.name = name
            doUpdateMode(mModeInfo, isEditMode)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogUtils.d("EditModeFragment", "onConfigurationChanged")
    }

    /**
     * A null mode shows a system error. Otherwise a progress dialog is shown for up to 30000 ms
     * with a retry text, and showResult or showDialogResult dismisses it.
     */
    private fun doUpdateMode(data: ModeHomeInfo?, isEditMode: Boolean = true) {
        if(data == null) {
            AppUtils.showAlertMsg(
                activity,
                getString(R.string.notification),
                getString(R.string.system_error)
            )
            return
        }
        showProcessDialog(
            false,
            true,
            30000,
            getString(R.string.retry_process)
        )
        callSaveScene(data, isEditMode)
    }

    private fun callSaveScene(data: ModeHomeInfo, isEditMode: Boolean = true) {
        // The same mode object gets the icon, colour and coordinator fields and later the
        // generated commands, whether it is updated or only used for a new mode request.
        val temp = updateModeBeforeSave(data)
        // Real device rows have a type token and automation rows have a rule; the add tile has
        // neither and is dropped from both lists.
        var lstDevice: MutableList<DeviceEntity>? = mAdapter?.datas?.filter { !it.deviceTypeToken.isNullOrEmpty() }?.toMutableList()
        val lstAutos: MutableList<DeviceEntity>? = mAutoAdapter?.datas?.filter { it.rule != null }?.toMutableList()

        if (isEditMode) {
            if (!mListDeviceBefore.isNullOrEmpty()) {
                if (lstDevice == null) {
                    lstDevice = mutableListOf()
                }
                // On update, devices that were in the mode but are gone from the grid are added
                // again with zigbeeStatus DELETING, so they reach the generator together with the
                // current rows. The difference relies on DeviceEntity equality.
                val deviceDiff = mListDeviceBefore!! - lstDevice
                if (deviceDiff.isNotEmpty()) {
                    for (device in deviceDiff) {
                        device.zigbeeStatus = "DELETING"
                    }
                    lstDevice.addAll(deviceDiff)
                }
            }
        }

        // Automations are added to the device list only when it exists; if mAdapter or its data is
        // null, they are not passed on.
        if (!lstAutos.isNullOrEmpty() && lstDevice != null) {
            lstDevice.addAll(lstAutos)
        }
        // Any row still lacking a command gets its default before generation starts.
        if (!lstDevice.isNullOrEmpty()) {
            updateCommandDevices(lstDevice)
        }
        // mListDevice!! and mMapCommand!! require the device list to have loaded; saving before
        // that throws here.
        mGenerateDeviceCommand = GenCommandService(
            this@EditModeFragment,
            mGson,
            mListDevice!!,
            mMapCommand!!,
            object : ICommandGenerationListener {
                override fun onGenSuccess(commands: MutableList<Command>) {
                    LogUtils.d("onGenSuccess: " + mGson.toJson(commands))
                    if (isEditMode) {
                        // On update, commands whose earlier deletion failed are set back to
                        // DELETING before the mode is sent.
                        if (commands.isNotEmpty()) {
                            for (command in commands) {
                                if ("DELETE_FAILED" == command.zigbeeStatus) {
                                    command.zigbeeStatus = "DELETING"
                                }
                            }
                        }
                        temp.commands = commands
                        callApiUpdateScene(temp)
                    } else {
                        // A new mode starts with no zigbeeStatus on any of its commands.
                        if (commands.isNotEmpty()) {
                            for (command in commands) {
                                command.zigbeeStatus = null
                            }
                        }
                        temp.commands = commands
                        val owner = AppTokenManager.getInstance().getCustomerToken(context)
                        val home = AppTokenManager.getInstance().getHomeToken(context)
                        val name = temp.name
                        // Without a coordinator the request carries the uppercased Coordinator
                        // type and an empty token; otherwise DeviceUtils maps the coordinator's
                        // type token and its token is sent.
                        val type = if (mCoordinatorDevice == null) ThingType.Coordinator.type.uppercase(Locale.getDefault()) else DeviceUtils.getCoordinatorType(
                            mCoordinatorDevice!!.deviceTypeToken
                        )
                        val token = if (mCoordinatorDevice == null) "" else mCoordinatorDevice!!.token
                        val bodyContext = ModeHomeRequest(
                            home,
                            "",
                            commands,
                            owner,
                            mImageId,
                            mAvatarRes,
                            name,
                            temp.gatewayId,
                            type,
                            token
                        )
                        callApiCreateScene(bodyContext)
                    }
                }
            }
        )
        // Generation starts only here; onGenSuccess above runs once the command list is ready.
        if (lstDevice != null) {
            mGenerateDeviceCommand?.handleDataIfNeedSplit(lstDevice)
        }
    }

    private fun callApiCreateScene(mode: ModeHomeRequest) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().createMode(token, mode)
        // A success body with isSuccess false is reported as a system error, and after a token
        // refresh the same request is sent again.
        ApiCallListener.callApi(activity, call, "SaveModeAs", object : ApiResponseListener<ModeHomeAddNew> {
            override fun success(strApiName: String?, response: ModeHomeAddNew) {
                if (response.isSuccess) {
                    showResult(true, "")
                } else {
                    showResult(false, getString(R.string.system_error))
                }
            }

            override fun error(strApiName: String, error: String) {
                showResult(false, error)
            }

            override fun failure(strApiName: String, message: String) {
                showResult(false, message)
            }

            override fun refreshTokenCompleted(strApiName: String?) {
                if ("SaveModeAs" == strApiName) {
                    callApiCreateScene(mode)
                }
            }
        })
    }

    /**
     * A missing access token is sent as an empty string; a token refresh repeats the call with the
     * same mode.
     */
    private fun callApiUpdateScene(modeInfo: ModeHomeInfo) {
        val token = AppTokenManager.getInstance().getAccessToken(context) ?: ""
        val call = ApiUtils.getModeService().updateMode(token, modeInfo.id, modeInfo)
        ApiCallListener.callApi(activity, call, "UpdateMode", object : ApiResponseListener<ModeUpdateResponse> {
            override fun success(strApiName: String?, response: ModeUpdateResponse?) {
                if (response != null && response.isSuccess) {
                    showDialogResult(true)
                } else {
                    showDialogResult(false, response?.message ?: "")
                }
            }

            override fun error(strApiName: String?, error: String?) {
                showDialogResult(false, error ?: "")
            }

            override fun failure(strApiName: String?, message: String?) {
                showDialogResult(false, if (message != null) message else getString(R.string.account_data_error))
            }

            override fun refreshTokenCompleted(strApiName: String?) {
                if ("UpdateMode" == strApiName) {
                    callApiUpdateScene(modeInfo)
                }
            }
        })
    }

    /**
     * Writes into the object it is given and returns it. With no coordinator, the type is
     * DeviceUtils' mapping of an empty string and the id is an empty string.
     */
    private fun updateModeBeforeSave(mode: ModeHomeInfo): ModeHomeInfo {
        val selectColor = mSelectColor
        mode.imageId = mImageId
        mode.imageUrl = mAvatarRes
        if (selectColor != 0) {
            mode.backgroundColor = AppUtils.hex2Rgb(context, selectColor)
        }
        val coordinatorType = DeviceUtils.getCoordinatorType(mCoordinatorDevice?.deviceTypeToken
                ?: "")
        val coordinatorId = mCoordinatorDevice?.token ?: ""
        mode.coordinatorType = coordinatorType
        mode.assignmentIdCoordinator = coordinatorId
        return mode
    }

    /**
     * Skipped after the fragment is destroyed. On success the dialog cannot be cancelled, and only
     * its OK goes back one screen and posts MsgAddMode.
     */
    private fun showResult(success: Boolean, msg: String?) {
        if (isDestroyed) return
        dismissProcessDialog()
        if (success) {
            val dialogConfirmAdd: AcceptDialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.add_mode_success), getString(R.string.ok))
            dialogConfirmAdd.setConfirmListener(object  : AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    backFragment(1)
                    val mode = MsgAddMode(true)
                    EventBus.getDefault().post(mode)
                }
            })
            dialogConfirmAdd.setCancelable(false)
            dialogConfirmAdd.show(requireActivity().supportFragmentManager, "AddSuccess")
        } else {
            if (msg != null && TextUtils.isEmpty(msg)) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            } else {
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            }
        }
    }

    /**
     * On success, MsgUpdateMode is posted and local storage is updated without waiting for the
     * user to close the dialog. On failure, an empty message is replaced by the generic update
     * failure text.
     */
    private fun showDialogResult(result: Boolean, msgError: String? = "") {
        if (isDestroyed) return
        dismissProcessDialog()
        if (result) {
            val mode = MsgUpdateMode(true)
            EventBus.getDefault().post(mode)
            val dialogConfirmAdd = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.update_mode_success), getString(R.string.ok))
            dialogConfirmAdd.setConfirmListener(object  : AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    backFragment(1)
                }
            })
            dialogConfirmAdd.setCancelable(false)
            dialogConfirmAdd.show(activity?.supportFragmentManager!!, "SuccessAdd")
            mModeViewModel.updateMode(mModeInfo)
        } else launch {
            AppUtils.showAlertMsg(context, getString(R.string.notification), if (TextUtils.isEmpty(msgError)) getString(R.string.update_mode_fail) else msgError)
        }
    }

    /**
     * Deletion starts only after the user confirms; cancelling does nothing.
     */
    private fun showDialogDelete() {
        val dialog = ChooseDialog.newInstance(getString(R.string.delete_mode), getString(R.string.delete_mode_msg))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                callDeleteModeApi()
            }

            override fun onCancel() {

            }

        })
        dialog.show(activity?.supportFragmentManager!!, EditModeFragment::class.java.simpleName)
    }

    /**
     * A missing mode id sends an empty id, and a token refresh repeats the whole call.
     */
    private fun callDeleteModeApi() {
        try {
            if (isDestroyed) return
            showProcessDialog()
            val modeId = mModeInfo?.id ?: ""
            val token = AppTokenManager.getInstance().getAccessToken(context) ?: ""
            val call: Call<ModeDeleteResponse> = ApiUtils.getModeService().deleteMode(token, modeId)
            ApiCallListener.callApi(activity, call, "DeleteMode", object  : ApiResponseListener<ModeDeleteResponse> {
                override fun success(strApiName: String, response: ModeDeleteResponse) {
                    handleDeleteResult(response.isSuccess, "")
                }

                override fun error(strApiName: String, error: String) {
                    handleDeleteResult(false, error)
                }

                override fun failure(strApiName: String, message: String) {
                    handleDeleteResult(false, message)
                }

                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("DeleteMode" == strApiName) {
                        callDeleteModeApi()
                    }
                }
            })
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * The mode is deleted locally only after the server reports success; MsgDeleteMode is posted,
     * then the screen goes back after 100 ms.
     */
    private fun handleDeleteResult(success: Boolean, msg: String?) {
        dismissProcessDialog()
        if (success) {
            deleteModeInDb()
            val mode = MsgDeleteMode(true)
            EventBus.getDefault().post(mode)
            mHandler?.postDelayed({ backFragment(1) }, 100)
        } else {
            AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
        }
    }

    private fun deleteModeInDb() {
        try{
            // A null pointer failure during the local delete is only logged.
            mModeViewModel.deleteMode(mModeInfo)
        }catch (e: NullPointerException){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing for a null mode. mImageId must be set before updateIcon, because the icon
     * lookup uses it.
     */
    private fun updateUI( mode: ModeHomeInfo?) {
        val temp = mode ?: return
        mImageId = temp.imageId
        val edtName = view?.findViewById<SearchEditText>(R.id.edt_mode_name)
        edtName?.setText(temp.name)
        updateIcon(temp)
    // The check is case-sensitive, so a name containing 'house' does not match.
    if (temp.name!!.contains("House")){
        val txtAction = view?.findViewById<TextView>(R.id.txt_action)
        txtAction!!.visibility = View.VISIBLE
    }
    }

    /**
     * Resolves the mode icon. With no icon for mImageId it shows mode.imageUrl; otherwise it picks
     * the variant named by the preference and falls back to mode.imageUrl when that variant is
     * empty. Example: preference '1D' with an empty icon1D shows mode.imageUrl.
     */
    private fun updateIcon(mode: ModeHomeInfo) {
        mImageIconViewModel!!.getImageIcon(mImageId).observe(viewLifecycleOwner, Observer<ImageIcon> { imageIcon ->
            if (imageIcon == null) {
                mAvatarRes = mode.imageUrl ?: ""
                view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mode.imageUrl ?: "")
            } else {
                val deviceIconType = PreferencesUtiles.getSpString(context, "device_icon_type", "")
                mAvatarRes = when (deviceIconType) {
                    "3D" -> {
                        imageIcon.icon3D
                    }
                    "1D" -> {
                        imageIcon.icon1D
                    }
                    else -> {
                        imageIcon.icon2D
                    }
                }
                if (TextUtils.isEmpty(mAvatarRes)) {
                    mAvatarRes = mode.imageUrl ?: ""
                    view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mode.imageUrl ?: "")
                } else {
                    view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mAvatarRes)
                }
            }

            // Every resolved icon is tinted with the primary colour using SRC_ATOP.
            view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setColorFilter(resources.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP)
        })
    }

    /**
     * Same variant choice as updateIcon, but with no fallback: an empty variant leaves mAvatarRes
     * empty. It runs after the picker callback sets mImageId from imageId, so the final mImageId
     * is imageIcon.id.
     */
    private fun updateAvatar(imageIcon: ImageIcon) {
        val deviceIconType = PreferencesUtiles.getSpString(context, "device_icon_type", "")
        mImageId = imageIcon.id
        mAvatarRes = when (deviceIconType) {
            "3D" -> {
                imageIcon.icon3D
            }
            "1D" -> {
                imageIcon.icon1D
            }
            else -> {
                imageIcon.icon2D
            }
        }
        view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mAvatarRes)
    }

    private fun showDialogChooseMode() {
        mModeChooseFragment = null
        mModeChooseFragment = ModeChooseFragment()
        // The picker opens with the current image id, and a selection counts as an edit.
        mModeChooseFragment?.setCurrentImageId(mImageId)
        mModeChooseFragment?.setModeChooseSelection(object : ModeChooseFragment.ModeChooseSelection {
            override fun onModeSelected(imageIcon: ImageIcon?) {
                mImageId = imageIcon?.imageId
                updateAvatar(imageIcon!!)
                enableBtnEdit()
            }

            override fun onImageSkip() {
            }
        })
        mModeChooseFragment?.show(childFragmentManager, ModeChooseFragment::class.java.simpleName)
    }

    // Switches and IR controllers carry the token of the controlled device in their command values.
    internal fun getTokenFromController(viewModel: DeviceViewModel?, command: Command): String {
        var token = command.deviceToken ?: ""

        // The device named in the command is looked up in mListDevice, or through the view model
        // when that list is empty.
        val deviceController: DeviceEntity? =
            if (mListDevice.isNullOrEmpty()) {
                viewModel?.getDeviceSync(token)
            } else {
                mListDevice!!.firstOrNull {
                    (it.deviceToken ?: "") == token
                }
            }
        val typeToken = deviceController?.deviceTypeToken ?: ""

        // For switch and plug types the controlled device is commandValues.deviceToken, else the
        // slave found by item name. If neither yields a token, the result is empty instead of the
        // command's own token. Example: a switch command with no deviceToken and an item name
        // matching a virtual slave returns that slave's token.
        if (typeToken == ThingType.VinsmartSwitch1.type ||
            typeToken == ThingType.VinsmartSwitch2.type ||
            typeToken == ThingType.VinsmartSwitch2OneWire.type ||
            typeToken == ThingType.VinsmartSwitch1OneWire.type ||
            typeToken == ThingType.VinsmartSwitch3.type ||
            typeToken == ThingType.VinsmartSwitch4.type ||
            typeToken == ThingType.SmartPlug.type ||
            typeToken == ThingType.VsmartPlug.type
        ) {
            val commandValues = DeviceUtils.getCommandValues(mGson, command)
            token = commandValues.deviceToken ?: ""
            if (token.isEmpty()) {
                val itemName = commandValues.itemName
                VirtualService.getSlaveDevice(itemName ?: "", mListDevice)
                    ?.let { token = it.deviceToken ?: "" }
            }
        } else if (typeToken == ThingType.IrController2.type) {
            val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, command)
            token = commandValues.deviceToken ?: ""

            if (token.isEmpty()) {
                val controlRequest = mGson.fromJson(
                    commandValues.value,
                    IrDeviceControlRequest::class.java
                )
                val deviceUid = controlRequest.deviceThingUid
                AirService.getInstance().getIrDevice(
                    deviceUid,
                    mListDevice
                )?.let { token = it.deviceToken ?: "" }
            }
        }

        return token
    }

    /**
     * Loads the devices for the given tokens and sets each one's state from the mode's commands.
     * It returns null when no device matches or the mode has no command list; a device whose
     * command cannot be found keeps its loaded state.
     */
    internal fun getDevices(
        viewModel: DeviceViewModel?,
        mode: ModeHomeInfo?,
        deviceTokens: List<String>?
    ): List<DeviceEntity>? {
        var devices: MutableList<DeviceEntity>? =
            (if (mListDevice.isNullOrEmpty()) {
                viewModel?.getDeviceChosen(deviceTokens)?.toMutableList()
            } else {
                mListDevice!!.filter {
                    deviceTokens?.contains(it.deviceToken) ?: false
                }.toMutableList()
            })

        if (devices.isNullOrEmpty()) return null

        val commands: MutableList<Command> = mode?.commands ?: return null

        for (i in devices.indices) {
            try {
                var command: Command?
                val type = devices[i]?.deviceTypeToken ?: ""

                // Virtual devices match on item name; first throws when none matches, and the
                // catch below skips that device.
                if (type == ThingType.VirtualDevice.type) {
                    val itemName = devices[i].configurationGatewayClass?.item_name ?: ""
                    command = commands.first {
                        DeviceUtils.getCommandValues(mGson, it).itemName == itemName
                    }
                } else if (type == ThingType.IrDevice.type) {
                    // IR devices match on deviceThingUid in the value's JSON. All commands are
                    // scanned, so the last match wins; blank or non-JSON values are skipped, and
                    // no match leaves command null, which the !! below turns into a skipped
                    // device.
                    val uid = devices[i]?.configurationGatewayClass?.uid ?: ""
                    command = null

                    for (cmd in commands) {
                        val commandValues = DeviceUtils.getCommandValues(mGson, cmd)
                        val value = commandValues.value

                        if (value.isNullOrEmpty()) continue

                        try {
                            val controlRequest = mGson.fromJson(
                                commandValues.value,
                                IrDeviceControlRequest::class.java
                            )

                            if (controlRequest.deviceThingUid == uid) {
                                command = cmd
                            }
                        } catch (e: JsonSyntaxException) {
                            continue
                        }
                    }
                } else {
                    // All other types match on device token, and first throws when the mode has no
                    // command for that device.
                    command = commands.first { cmd ->
                        cmd.deviceToken == devices[i]?.deviceToken
                    }
                }

                // Always set device state for all device types
                val deviceWithState = getDeviceWithState(devices[i]!!, command!!, commands)
                // Types that getDeviceWithState does not handle return null, and the entity is
                // left as it was.
                if (deviceWithState != null) {
                    devices[i] = deviceWithState
                }
            } catch (e: Exception) {
                continue
            }
        }
        return devices
    }

    /**
     * For each selected automation, finds the mode commands whose value carries that rule uid as
     * ruleId and takes the first. It stores that command under the uid and builds a row whose on
     * flag comes from AutomationService.isActive. Automations with no command are skipped. If
     * mAutomation is still null, autos!! throws, the error is logged and an empty list is
     * returned.
     */
    internal fun getAuto(mode: ModeHomeInfo?, ids: List<String>?): List<DeviceEntity>? {

        LogUtils.d("EditModeFragment", "getAuto ids: ${ids?.size ?: 0}")
        LogUtils.d("EditModeFragment", "getAuto mListAutomation: ${mListAutomation?.size ?: 0}")

        val autos: List<RuleModel>? =
            mListAutomation?.filter {
                ids?.contains(it.uid) ?: false
            }

        LogUtils.d("EditModeFragment", "getAuto autos: ${autos?.size ?: 0}")

        val devices = mutableListOf<DeviceEntity>()

        try {
            val commands: MutableList<Command> = mode?.commands ?: return devices


            for (i in 0 until autos!!.size) {
                val listCommand = arrayListOf<Command>()
                for (command in commands) {
                    if (getRuleIdFromValue(
                            DeviceUtils.getCommandValues(
                                mGson,
                                command
                            ).value
                        ) == autos[i].uid
                    ) {
                        listCommand.add(command)
                    }
                }

                if (listCommand.isEmpty()) continue

                val command = listCommand[0]
                // The values are converted to a CommandValues instance through Gson, whatever type
                // commandValues holds.
                val commandValue = mGson.fromJson(
                    mGson.toJson(command.commandValues),
                    CommandValues::class.java
                )

                mMapCommand!![autos[i].uid] = mGson.toJson(command)

                val device = DeviceEntity()
                device.token = autos[i].uid
                device.isChoose = commandValue.value.let { value -> getStateAuto(value) }
                device.deviceToken = autos[i].uid
                device.deviceTypeToken = mPersistenceDevice?.deviceTypeToken
                device.rule = autos[i]
                devices.add(device)
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }

        LogUtils.d("EditModeFragment", "getAuto devices: ${devices.size}")

        return devices.toMutableList()
    }

    private fun getStateAuto(value: String): Boolean {
        return AutomationService.isActive(value)
    }

    /**
     * Only the listed types toggle in place; any other type is handled like a tap on the row. The
     * item's type token is lowercased before the check, and a missing item goes straight to the
     * toggle.
     */
    override fun onTurnOnOffClick(position: Int, isOn: Boolean) {
        val item = mAdapter?.getItem(position)

        if (item != null) {
            val type = listOf(
                ThingType.VirtualDevice.type,
                ThingType.IrDevice.type,
                ThingType.VinSmartDimmer.type,
                ThingType.VinsmartRgbController.type,
                ThingType.GoogleHome.type
            )

            if (item.deviceTypeToken.toString().lowercase(Locale.getDefault()) !in type) {
                onItemDeviceClick(position)
                return
            }
        }

        updateStateDevices(position, isOn)
        enableBtnEdit()
    }

    /**
     * The position is recorded before SceneService handles the tap, so a Command event sent back
     * later updates this row.
     */
    override fun onItemDeviceClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return
        lastClickTime = SystemClock.elapsedRealtime()
        enableBtnEdit()
        mDeviceCurrentSelect = position
        val item = mAdapter?.getItem(position)

        if (item != null) {
            mSceneService?.handleDeviceModeClick(item)
        }
    }

    override fun onAddDevice() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return

        lastClickTime = SystemClock.elapsedRealtime()
        transitToSetupDevice()
    }

    /**
     * A toggle counts as an edit when there is no baseline entry for its position, or when it
     * differs from the baseline while automations are selected. Example: baseline off at position
     * 0, toggled on, enables Save.
     */
    override fun onTurnOnOffAuto(position: Int, isOn: Boolean) {
        try {
            if (mListAutoBefore.isNullOrEmpty() || position >= mListAutoBefore?.size ?: 0) {
                enableBtnEdit()
            } else {
                if (hasAuto()) {
                    if (mListAutoBefore!![position].isChoose != isOn) {
                        enableBtnEdit()
                    }
                }
            }

            updateStateAuto(position, isOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAddAuto() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return

        lastClickTime = SystemClock.elapsedRealtime()
        transitToSetupAuto()
    }

    /**
     * Nothing happens while the grid is computing its layout, since RecyclerView rejects change
     * notifications at that time. Device rows rebuild their command through SceneService, after
     * hotUpdateCommand when a command is given, and rows with a rule go through updateCommandAuto.
     */
    private fun updateStateDevices(
        position: Int,
        isOn: Boolean,
        command: Command? = null
    ) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) != null &&
                !requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout
            ) {
                mAdapter?.getItem(position)?.isChoose = isOn
                mAdapter?.notifyItemChanged(position)

                val device = mAdapter?.getItem(position) ?: return

                if (device.rule == null) {
                    if (command != null) {
                        mSceneService?.hotUpdateCommand(
                            device.deviceToken,
                            command
                        )
                    }
                    mSceneService?.updateCommandDevice(device)
                } else {
                    mSceneService?.updateCommandAuto(device, isOn)
                }
            }

        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("updateStateIrAirConditioner exception: $e")
        }
    }

    /**
     * The automation command is updated before the layout check, so the map changes even when the
     * row redraw is skipped.
     */
    private fun updateStateAuto(position: Int, isOn: Boolean) {
        try {
            val device = mAutoAdapter?.getItem(position) ?: return
            if (device.rule != null) {
                mSceneService?.updateCommandAuto(device, isOn)
            }

            if (requireView().findViewById<RecyclerView>(R.id.list_auto) == null ||
                requireView().findViewById<RecyclerView>(R.id.list_auto).isComputingLayout
            ) return

            mAutoAdapter!!.getItem(position)!!.isChoose = isOn
            mAutoAdapter!!.notifyDataSetChanged()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the status text shown on the row, with the same layout guard as updateStateDevices.
     */
    private fun updateStateHomeStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.homeStatus = state
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun updateStateIrobotStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return

            // Values missing from IrobotService's table show the dock state.
            val status = if (IrobotService.mMapCommand.containsKey(state)) {
                IrobotService.mMapCommand[state]!!
            } else {
                DeviceUtils.IrobotState.Dock.code
            }
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.sensorState = status
            mAdapter?.notifyItemChanged(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateStateXiaomiCleanStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return

            // Values missing from XiaomiCleanService's table show the dock state.
            val status = if (XiaomiCleanService.mMapCommand.containsKey(state)) {
                XiaomiCleanService.mMapCommand[state]!!
            } else {
                DeviceUtils.XiaomiCleanState.Dock.code
            }
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.sensorState = status
            mAdapter?.notifyItemChanged(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateStateGoogleStatus(position: Int, state: Boolean) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity!!.choose = state
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Only redraws the row; the sound state passed in is not stored here.
     */
    private fun updateSoundStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Any non-zero curtain state marks the row as on.
     */
    private fun updateCurtain2LayerStatus(position: Int, state: Int) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity!!.choose = state != 0
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun enableBtnEdit() {
        // The Save button is never disabled again in this class once enabled.
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = true
    }

    /**
     * Decodes a stored command into row state for each type and writes the command JSON under the
     * device token, so the map matches what is shown. The command's zigbeeStatus is copied for
     * every type; types with no branch return null and leave the map untouched.
     */
    private fun getDeviceWithState(deviceEntity: DeviceEntity, command: Command, commands: List<Command>): DeviceEntity? {
        val deviceToken = deviceEntity.deviceToken
        val deviceType = deviceEntity?.deviceTypeToken
        val commandToken = mGson.toJson(command)
        val commandValue = mGson.toJson(command.commandValues)
        // The values are converted to a CommandValues instance through Gson before reading value.
        val commandClass = mGson.fromJson(commandValue, CommandValues::class.java)
        val value = commandClass.value
        deviceEntity.zigbeeStatus = command.zigbeeStatus
        if (deviceType == ThingType.IrDevice.type) {
            val isChooseDevice = when (deviceEntity.configurationGatewayClass?.ir_type ?: "") {
                "TV" -> commandClass.isOn
                "AC", "Air Conditioner" -> !AirService.isAirOff(value)
                else -> TelevisionService.isTvOn(value)
            }
            deviceEntity.choose = isChooseDevice
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }
        if (deviceType == ThingType.VirtualDevice.type) {
            val isActive = VirtualService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.LightPhilipsZigbee.type || deviceType == ThingType.LightPhilips.type || deviceType == ThingType.VinsmartRgbController.type) {
            val isActive = LampService.isLampActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Curtain1.type || deviceType == ThingType.Curtain1New.type) {
            val isActive = CurtainService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.GoogleHome.type) {
            val isActive = GoogleHomeService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.SmartPlug.type || deviceType == ThingType.XiaomiPlug.type || deviceType == ThingType.VsmartPlug.type) {
            val isActive = SmartPlugService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.XiaomiGeneric1.type || deviceType == ThingType.XiaomiGeneric2.type || deviceType == ThingType.XiaomiGeneric3.type || deviceType == ThingType.XiaomiGeneric4.type) {
            if (DeviceUtils.isXiaomiCleanDevice(deviceEntity)) {
                val status = if (XiaomiCleanService.mMapCommand.containsKey(value)) {
                    XiaomiCleanService.mMapCommand[value]!!
                } else {
                    DeviceUtils.XiaomiCleanState.Dock.code
                }
                deviceEntity.sensorState = status
                mMapCommand!![deviceToken] = commandToken
            } else {
                val isActive = XiaomiGenericService().isActive(value)
                deviceEntity.choose = isActive
                mMapCommand!![deviceToken] = commandToken
            }
            return deviceEntity
        }

        if (deviceType == ThingType.VinsmartSiren.type) {
            val isActive = SirentService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.VinSmartDimmer.type) {
            val isActive = DimmerService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        // The air conditioner type shows on unless AirService reads the value as off.
        if (deviceType == ThingType.Airconditioner.type) {
            val isActive = !AirService.isAirOff(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.AreaStatus.type) {
            deviceEntity.homeStatus = value
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Irobot.type) {
            val status = if (IrobotService.mMapCommand.containsKey(value)) {
                IrobotService.mMapCommand[value]!!
            } else {
                DeviceUtils.IrobotState.Dock.code
            }
            deviceEntity.sensorState = status
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Coordinator.type || deviceType == ThingType.CoordinatorEmber.type) {
            return getDeviceSound(deviceEntity, commands)
        }

        if (deviceType == ThingType.Curtain2Layer.type || deviceType == ThingType.Curtain2LayerNew.type) {
            return getDeviceCurtain2Layer(deviceEntity, commands)
        }

        return null
    }

    /**
     * Looks for mode commands whose itemName matches the device's first voice or music channel;
     * later matches overwrite earlier ones, and a channel with no match stays null in its slot. If
     * both channel names are equal, only slot 0 is filled, because when takes the first branch
     * that matches.
     */
    private fun getDeviceSound(deviceEntity: DeviceEntity, commands: List<Command>): DeviceEntity {
        val deviceToken = deviceEntity.deviceToken
        // Slot 0 holds the voice command, slot 1 the music command
        val listCommand = arrayListOf<Command?>(null, null)
        commands.forEach {
            val commandValues = mGson.toJson(it.commandValues)
            val commandClass = mGson.fromJson(commandValues, CommandValues::class.java)
            when (commandClass.itemName) {
                deviceEntity.itemChannelLinkClass?.voice?.getOrNull(0) ?: "" -> {
                    listCommand[0] = it
                }

                deviceEntity.itemChannelLinkClass?.music?.getOrNull(0) ?: "" -> {
                    listCommand[1] = it
                }
            }
        }

        val type = object : TypeToken<List<Command?>>() {}.type
        mMapCommand!![deviceToken] = mGson.toJson(listCommand, type)
        deviceEntity.soundStatus = SoundPlugService.getStateSoundDevice(mGson, listCommand[0], listCommand[1])
        return deviceEntity
    }

    override fun getDarkMode(): Boolean
        = false

    override fun onItemAutoClick(position: Int) {

    }

    /**
     * Finds the persistence and coordinator devices in the background and applies them in
     * onPostExecute on the main thread. mPersistenceDevice is kept if already set, while a
     * coordinator that is found always replaces mCoordinatorDevice.
     */
    internal inner class ConfigNxpDevice : AsyncTask<List<DeviceEntity>, Void, Void>() {
        private var foundPersistence: DeviceEntity? = null
        private var foundCoordinator: DeviceEntity? = null


        override fun doInBackground(vararg lists: List<DeviceEntity>?): Void? {
            // Only the first list passed to execute is scanned; a null or empty list finds
            // nothing.
            val lstDevice = lists[0]

            if (lstDevice.isNullOrEmpty()) {
                return null
            }

            // A specific home only uses its dedicated persistence gateway
            val devices = if (mHomeToken == "00000000-0000-0000-0000-000000000000") {
                lstDevice.filter {
                    (it.deviceToken ?: "") == "696969_persistence_gw"
                            && (it.deviceTypeToken ?: "") == ThingType.Persistence.type
                }.toList()
            } else {
                // In every other home, the first device of the Persistence type is taken.
                lstDevice.filter { (it.deviceTypeToken ?: "") == ThingType.Persistence.type }.toList()
            }
            if (devices.isNotEmpty()) {
                foundPersistence = devices[0]
            }
            // Only the Coordinator type is matched here, not CoordinatorEmber, and the first match
            // wins.
            val devicesCo = Stream.of(lstDevice)
                .filter { (it.deviceTypeToken ?: "") == ThingType.Coordinator.type }
                .toList()
            if (devicesCo != null && devicesCo.isNotEmpty()) {
                foundCoordinator = devicesCo[0]
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            if (mPersistenceDevice == null) mPersistenceDevice = foundPersistence
            foundCoordinator?.let { mCoordinatorDevice = it }
        }

    }

    /**
     * Collects this device's commands in mode order: the first is layer 1, the second layer 2. The
     * map is written before the state is read, so with fewer than two commands the map entry stays
     * and the IndexOutOfBoundsException is caught in getDevices.
     */
    private fun getDeviceCurtain2Layer(deviceEntity: DeviceEntity, commands: List<Command>): DeviceEntity {
        val deviceToken = deviceEntity.deviceToken

        val tempDevice = ArrayList<Command>(2)
        for (item in commands) {
            if (item.deviceToken == deviceToken) {
                tempDevice.add(item)
            }
        }

        // cập nhật lệnh vào list hiển thị
        mMapCommand!![deviceToken] = mGson.toJson(tempDevice, object : TypeToken<List<Command>>() {

        }.type)


        val stateCurtain = CurtainTwoLayerService.getStateCurtain(mGson, tempDevice[0], tempDevice[1])

        deviceEntity.isChoose = stateCurtain != 0

        return deviceEntity
    }

    /**
     * True while at least one device token is selected.
     */
    internal fun hasDevice(): Boolean {
        if (mIds != null) {
            if (mIds!!.size > 0) {
                return true
            }
        }
        return false
    }

    /**
     * True while at least one automation uid is selected.
     */
    internal fun hasAuto(): Boolean {
        if (mIdAutos != null) {
            if (mIdAutos!!.size > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Shows the empty state for 0. The label uses the plural string above 1 and the singular one
     * for 0 or 1, lowercased; for example 2 gives '2' plus the lowercased plural.
     */
    internal fun updateNumDevice(num: Int) {
        showNotFoundDevice(num == 0)
        val txtNumDevice = view!!.findViewById<TextView>(R.id.txt_device)
        txtNumDevice?.text = num.toString() + " " + resources.getString(if (num > 1) R.string.devices else R.string.device_title).toLowerCase()

    }

    /**
     * Same counting as updateNumDevice, applied to the automation label and the empty automation
     * card.
     */
    internal fun updateNumAuto(num: Int) {
        showNotFoundAutomation(num == 0)
        val txtNumAuto = view!!.findViewById<TextView>(R.id.txt_automation)
        txtNumAuto?.text = num.toString() + " " + resources.getString(if (num > 1) R.string.automations else R.string.automation).toLowerCase()

    }

    /**
     * Gets the home's modes from the server. A non-empty result is synced to local storage,
     * rebuilds the name list and, when the edited mode's id is found, replaces mModeInfo and
     * reloads its devices. An empty result changes nothing.
     */
    private fun refreshScene() {
        val ownerToken = AppTokenManager.getInstance().getHomeToken(context)
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().getListMode(token, ownerToken)
        ApiCallListener.callApi(
            activity,
            call,
            "GetListScenes",
            object : ApiResponseListener<ModeHomeResponse> {
                override fun success(strApiName: String, response: ModeHomeResponse?) {
                    if (response?.data != null && response.data!!.isNotEmpty()) {
                        handleSyncData(response.data!!)
                        doSetupMapName(response.data!!)
                        for (modeHomeResourceInfo in response.data!!) {
                            if (modeHomeResourceInfo.id == this@EditModeFragment.mModeInfo?.id) {
                                this@EditModeFragment.mModeInfo = modeHomeResourceInfo
                                getDeviceOfModes(mModeInfo)
                                break
                            }
                        }
                    }
                }

                override fun refreshTokenCompleted(strApiName: String) {

                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }
            }
        )
    }

    /**
     * The server list is stored locally under the current home token.
     */
    private fun handleSyncData(api: List<ModeHomeInfo>) {
        val ownerToken = AppTokenManager.getInstance().getHomeToken(context)
        mModeAreaViewModel?.syncData(
            api, ownerToken
        )
    }

    /**
     * The empty layout and the device grid are shown alternately, never both at once.
     */
    private fun showNotFoundDevice(show: Boolean) {
        LogUtils.e("showNotFoundDevice $show")
        view!!.findViewById<ConstraintLayout>(R.id.layout_no_data)?.visibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<RecyclerView>(R.id.list_device)?.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Same switch for the automation card and list.
     */
    private fun showNotFoundAutomation(show: Boolean) {
        LogUtils.e("showNotFoundDevice $show")
        view!!.findViewById<CardView>(R.id.card_add_fav_scene)?.visibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<RecyclerView>(R.id.list_auto)?.visibility = if (show) View.GONE else View.VISIBLE

    }
}

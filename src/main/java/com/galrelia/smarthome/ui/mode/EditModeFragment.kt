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

class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener,
        AutoAdapter.ItemClickListener {
    private var mImageIconViewModel: ImageIconViewModel? = null
    private var mModeViewModel: ModeAreaViewModel? = null
    private var mModeInfo: ModeHomeInfo? = null
    private var mAreaToken: String? = null
    private var mImageId: String = ""
    private var mAvatarRes: String = ""
    private var mHomeToken: String? = null
    private var mAdapter: DeviceModeAdapter? = null
    private var mAutoAdapter: AutoAdapter? = null
    private var mMapCommand: HashMap<String, String>? = null

    private var mSelectColor = 0
    /**
     * -1 means no tab has been chosen yet. Save-as and the detail screens then treat the selection
     * as neither tab.
     */
    private var mDeviceCurrentSelect = -1
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }
    private var mListDevice: MutableList<DeviceEntity> = mutableListOf()
    private var mListAutomation: List<RuleModel> = listOf()
    private var deviceModeFragment: WeakReference<DeviceModeFragment?>? = null
    private lateinit var mPersistenceDevice: DeviceEntity
    private lateinit var mCoordinatorDevice: DeviceEntity
    private var mIds: MutableList<String>? = null
    private var mIdAutos: MutableList<String>? = null
    private var mListAutoBefore: MutableList<DeviceEntity>? = null
    private var mListDeviceBefore: MutableList<DeviceEntity>? = null
    private var mSceneService: SceneService? = null
    private var mGenerateDeviceCommand: GenCommandService? = null
    private var mDeviceTypes: MutableList<IconDeviceType>? = null
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    private var mModeNameMap: MutableList<String>? = null
    private var isCallDevice = false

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
        fun newInstance(mode: ModeHomeInfo, areaToken: String): Fragment {
            val fragment = EditModeFragment()
            val arguments = Bundle()
            arguments.putSerializable(MODE_DATA, mode)
            arguments.putString(AREA_TOKEN, areaToken)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        mIds = mutableListOf()
        mIdAutos = mutableListOf()
        mListAutoBefore = mutableListOf()
        mMapCommand = hashMapOf()
        // Lists and the command map are created once per fragment instance, not per view, so they
        // persist while the fragment sits on the back stack.
        mSceneService = SceneService(this, mMapCommand!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_mode, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated can run again when the view is recreated, and EventBus throws if the
        // same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.btn_add_automation)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<TextView?>(R.id.txt_action)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save_as)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.setOnClickListener(this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<TextView>(R.id.btn_config_device), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<Button>(R.id.btn_add_device_scene), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<TextView>(R.id.btn_config_auto), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<SimpleDraweeView>(R.id.mode_url), this)
        initHeader()
        setupEditTextName()
        // setupList must run before setupData. setupData pushes device types and icons into
        // mAdapter through ?. calls, which would be skipped silently if the adapter did not exist
        // yet.
        setupList()
        setupData()
        // Save starts disabled. Only a name change or a group toggle turns it on through
        // enableBtnEdit.
        requireView().findViewById<AppCompatButton?>(R.id.btn_save)?.isEnabled = false
        // Same owner and class as in setupData, so ViewModelProvider returns the same
        // ModeAreaViewModel instance.
        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The child fragment is held through a WeakReference, so forwarding visibility does not
        // keep it alive.
        deviceModeFragment?.get()?.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detach the listener before dropping the adapter so the adapter no longer references this
        // fragment.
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
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setColorFilter(resources?.getColor(
                R.color.black)!!, PorterDuff.Mode.SRC_ATOP)

    }

    //region: setupData
    private fun setupData() {
        mModeViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        //region: Get list infrared device type
        val listInfraredDeviceTypes = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (!listInfraredDeviceTypes.isNullOrEmpty()) {
            mAdapter?.addListDeviceType(listInfraredDeviceTypes)
        }
        //endregion
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        mImageIconViewModel?.listImageAuto?.observe(viewLifecycleOwner) { listImageAuto ->
            if (!listImageAuto.isNullOrEmpty()) {
                // mAdapter is set by setupList, which runs before setupData. After onDestroyView
                // nulls it, this observer receives no more values.
                mAdapter!!.addImageIconScenes(listImageAuto)
            }
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        mAdapter?.addIconDeviceTypes(mDeviceTypes)
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        ViewModelProvider(this).get(AutoViewModel::class.java)
                .getAllAutos(mHomeToken).observe(viewLifecycleOwner) {
                    mListAutomation = it
                }
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again on the next onViewCreated without stacking.
        mDeviceViewModel.getDeviceHome(mHomeToken)?.observe(viewLifecycleOwner) { devices ->
            if (!devices.isNullOrEmpty() && !AppUtils.isConnectedToNetwork(context)) {
                // Clear before adding so the list mirrors the latest emission instead of piling up
                // duplicates when the observer fires again.
                mListDevice.run {
                    clear()
                    addAll(devices)
                }
                // execute() returns before doInBackground finishes, so the steps below do not wait
                // for the setup to complete.
                ConfigNxpDevice().execute(mListDevice)
                // Fetched once per fragment instance, even though this observer can fire many
                // times.
                if (!::mPersistenceDevice.isInitialized) {
                    mPersistenceDevice = PersistenceService.getPersistenceDevice()
                }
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
        // Mode names are capped at 50 characters.
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.setMaxLength(50)
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.onRightDrawableClicked {
            // Clearing the field triggers the TextWatcher. An empty name differs from any
            // non-empty saved name, so save becomes enabled.
            requireView().findViewById<AppCompatEditText>(R.id.edt_mode_name).text = null
        }
        requireView().findViewById<SearchEditText?>(R.id.edt_mode_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(name: Editable?) {
                // Only a name that differs from the stored one enables save, so text equal to the
                // current name leaves the button as it is. Nothing here disables it again.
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
        mAdapter?.itemClickListener = this
        mAdapter?.setFavMode(true)
        requireView().findViewById<RecyclerView?>(R.id.list_device)?.adapter = mAdapter
        //endregion

        //region: List Automation
        val mLayoutManagerAutomation = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_auto)?.layoutManager = mLayoutManagerAutomation

        mAutoAdapter = AutoAdapter(requireContext())
        mAutoAdapter?.itemClickListener = this
        mAutoAdapter?.setFavMode(true)
        requireView().findViewById<RecyclerView>(R.id.list_auto)?.adapter = mAutoAdapter
        //endregion
    }

    //endregion

    //region: Click
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_config_device -> {
                mDeviceCurrentSelect = MENU_CONFIG_DEVICE
                updateUI(mModeInfo)
                requireView().findViewById<TextView>(R.id.btn_config_device)?.isSelected = true
                requireView().findViewById<TextView>(R.id.btn_config_auto)?.isSelected = false
            }
            R.id.btn_config_auto -> {
                mDeviceCurrentSelect = MENU_CONFIG_AUTOMATION
                updateUI(mModeInfo)
                requireView().findViewById<TextView>(R.id.btn_config_device)?.isSelected = false
                requireView().findViewById<TextView>(R.id.btn_config_auto)?.isSelected = true
            }
            R.id.btn_add_automation -> {
                AppUtils.openAutomationFromMode(requireContext(), mModeInfo)
            }
            R.id.btn_add_device_scene -> {
                addDevices()
            }
            R.id.btn_back -> {
                requireActivity().onBackPressed()
            }
            R.id.txt_action -> {
                // Delete right away only when the mode has no devices and no rules. Otherwise, or
                // when mModeInfo is null, ask through a dialog.
                if (mModeInfo != null && mModeInfo?.devices.isNullOrEmpty() && mModeInfo?.rules.isNullOrEmpty()) {
                    deleteMode()
                } else {
                    showCustomDialog()
                }
            }
            R.id.btn_save_as -> {
                val mCountDownById = HashMap<String, DCountDownTimer<Int>>()
                if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE) {
                    mModeInfo?.devices?.forEachIndexed { index, itemDevice ->
                        if (itemDevice?.statusCountDown != null && itemDevice.statusCountDown?.countDown!! > 0) {
                            // countDown is in seconds and is converted to milliseconds with
                            // one-second ticks. For example, countDown 5 gives a 5000 ms timer
                            // with 5 ticks.
                            val countDownTimer = DCountDownTimer(itemDevice.statusCountDown?.countDown?.times(1000)?.toLong()
                                    ?: 0,
                                    1000, itemDevice.id, object
                                : DCountDownTimer.MyCountDownTimer<Int?> {
                                override fun onTick(data: Int?, millisUntilFinished: Long) {
                                }

                                override fun onFinish(data: Int?) {
                                }
                            })
                            countDownTimer.start()
                            mCountDownById[itemDevice.id.toString()] = countDownTimer
                        }
                    }
                    //todo: set background for list
                    saveAs()
                } else if (mDeviceCurrentSelect == MENU_CONFIG_AUTOMATION) {
                }
            }
            R.id.btn_save -> {
                saveMode()
            }
            R.id.mode_url -> {
                onHandlerOpenModeChooseDialog()
            }

        }
    }


    override fun onItemClick(action: DeviceModeAdapter.ActionType?, position: Int) {

    }

    override fun onItemDeviceClick(device: DeviceEntity?) {
        // The detail screen is chosen by the id prefix before the first ':'. For example, "X:12"
        // selects "X". An id with no ':' is used whole. A null id or an unlisted type opens
        // nothing.
        when (device?.id?.split(":".toRegex())?.toTypedArray()?.get(0)) {
            DeviceConstants.DEVICE_TYPE_DIM_LIGHT -> {
                // add() keeps this fragment underneath, and addToBackStack makes back return here.
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.container,
                        DetailDim().newInstance(
                                if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE) mModeInfo?.devices?.indexOf(device)
                                        ?: -1
                                else -1, false, device, mModeInfo), DetailDim::class.java.simpleName)
                        .addToBackStack(DetailDim::class.java.simpleName)
                        .commit()
            }
            DeviceConstants.DEVICE_TYPE_LOCK -> {
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.container,
                        LockDetail().newInstance(if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE) mModeInfo?.devices?.indexOf(device)
                                ?: -1
                        else -1, false, device, mModeInfo), LockDetail::class.java.simpleName)
                        .addToBackStack(LockDetail::class.java.simpleName)
                        .commit()
            }
            DeviceConstants.DEVICE_TYPE_LIGHT,
            DeviceConstants.DEVICE_TYPE_COUNTER,
            DeviceConstants.DEVICE_TYPE_PLUG,
            DeviceConstants.DEVICE_TYPE_PLUG_B,
            DeviceConstants.DEVICE_TYPE_PLUG_C,
            DeviceConstants.DEVICE_TYPE_SWITCH,
            DeviceConstants.DEVICE_TYPE_SWITCH_B,
            DeviceConstants.DEVICE_TYPE_SWITCH_C -> {
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.container,
                        AoDetail().newInstance(if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE) mModeInfo?.devices?.indexOf(device)
                                ?: -1
                        else -1, false, device, mModeInfo), AoDetail::class.java.simpleName)
                        .addToBackStack(AoDetail::class.java.simpleName)
                        .commit()
            }
            DeviceConstants.DEVICE_TYPE_INFRARED,
            DeviceConstants.DEVICE_TYPE_INFRARED_REMOTE,
            DeviceConstants.DEVICE_TYPE_INFRARED_AC,
            DeviceConstants.DEVICE_TYPE_INFRARED_FAN,
            DeviceConstants.DEVICE_TYPE_COVER -> {
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.container,
                        InfraredDetail().newInstance(if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE) mModeInfo?.devices?.indexOf(device)
                                ?: -1
                        else -1, false, device, mModeInfo), InfraredDetail::class.java.simpleName)
                        .addToBackStack(InfraredDetail::class.java.simpleName)
                        .commit()
            }


        }
    }

    internal fun handleGroupOption(isGroup: Boolean, device: DeviceEntity?) {
        // Updates only when an item with the same id exists in the list of the current tab.
        if (mDeviceCurrentSelect == MENU_CONFIG_DEVICE && mModeInfo?.devices?.any {
                    it?.id == device?.id
                } == true) {
            // The ?: 0 applies only when devices is null, and the any() check above has already
            // excluded that.
            mModeInfo?.devices?.set(mModeInfo?.devices?.indexOf(device) ?: 0, device?.apply {
                // In the device tab isFavorite is set to the inverse of isGroup. In the automation
                // tab it is set equal to isGroup.
                this?.isFavorite = !isGroup
            })
        }

        if (mDeviceCurrentSelect == MENU_CONFIG_AUTOMATION && mModeInfo?.rules?.any {
                    it?.id == device?.id
                } == true) {
            mModeInfo?.rules?.set(mModeInfo?.rules?.indexOf(device) ?: 0, device?.apply {
                this?.isFavorite = isGroup
            })
        }
        // The list is refreshed and save enabled after every call, even when no item matched.
        updateUI(mModeInfo)
        enableBtnEdit()
    }
    //endregion

    private fun initDeviceAllow() {
        handleDeviceAllowed(mListDevice)
    }

    /**
     * A nested class, not inner, so it holds no reference to this fragment. Persistence and
     * coordinator setup run on a background thread.
     */
    class ConfigNxpDevice : AsyncTask<List<DeviceEntity>, Void?, Void?>() {
        override fun doInBackground(vararg params: List<DeviceEntity>): Void? {
            PersistenceService.setupPersistence(params[0])
            // Assumes at least one device: the first entry of the list is handed to coordinator
            // setup. The only caller here runs it right after refilling mListDevice from a
            // non-empty result.
            CoordinatorSevice.setupCoordinator(params[0][0])
            return null
        }
    }

}

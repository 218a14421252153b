package com.galrelia.smarthome.ui.mode

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.mode.MsgAutoSelected
import com.galrelia.smarthome.service.event.mode.MsgChooseDeviceOfMode
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen for editing a mode. Device and automation choices arrive as EventBus messages and are
 * shown in two adapters that share one command map.
 */
class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener,
    AutoAdapter.ItemClickListener {

    /**
     * Keyed by device token for devices and by rule uid for automations. Both selection handlers
     * prune this one map, each touching only its own kind of entry.
     */
    private var mMapCommand: HashMap<String, String>? = null
    private var mListAutomation: List<RuleModel>? = null
    private var mListDevice: List<DeviceEntity>? = null
    private var mAreaToken: String? = null
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Set on success and cleared on error or failure. initData refetches only while this is false,
     * so a successful but empty fetch does not loop.
     */
    private var isCallDevice = false


    @JvmField
    var mPersistenceDevice: DeviceEntity? = null

    var mModeInfo: ModeHomeInfo? = null

    private lateinit var mModeViewModel: ModeAreaViewModel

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
                override fun success(apiName: String, result: DeviceEntityResponse?) {
                    isCallDevice = true
                    if (result != null && result.data != null) {
                        val list: MutableList<DeviceEntity>? =
                            result.data.assignmentList?.toMutableList()
                        // Nothing is shown unless both the assignments and mDeviceTypes are
                        // non-empty. Because isCallDevice is already true, no retry follows.
                        if (list.isNullOrEmpty().not() && mDeviceTypes.isNullOrEmpty().not()) {
                            val listAreas = listAreaRooms
                            val newList =
                                getUpdateAreaAndDeviceType(list!!, listAreas, mDeviceTypes!!)
                            initData(newList)
                        }
                    }
                }

                override fun error(apiName: String, error: String?) {
                    isCallDevice = false
                    showError(error!!)
                }

                override fun failure(apiName: String, error: String?) {
                    isCallDevice = false
                    showError(error!!)
                }

                // After a token refresh, only this call is repeated, and it runs with the new
                // token.
                override fun refreshTokenCompleted(apiName: String) {
                    if (apiName == "GetDevice") {
                        getListDevice()
                    }
                }
            })
    }

    private fun initData(list: List<DeviceEntity>) {
        // The network callback can arrive after the fragment is gone. Touching views or arguments
        // then would fail.
        if (isDestroyed || isAdded.not() || isDetached) return
        mListDevice = list
        ConfigNxpDevice().execute(list)
        // Falls back to the shared persistence device when none was set. Its deviceTypeToken is
        // later given to every automation row.
        if (mPersistenceDevice == null) mPersistenceDevice = PersistenceService.persistenceDevice
        if (mListDevice != null) {
            initDeviceCommand()
            updateUI(mModeInfo)
        } else {
            if (isCallDevice.not()) getListDevice()
        }
        initDeviceAllow()
    }

    var mAdapter: DeviceModeAdapter? = null
    var mAutoAdapter: AutoAdapter? = null
    private fun initDeviceCommand() {
        // Arguments are read only while both adapters are still empty. A later reload therefore
        // does not replace mModeInfo or the rows already edited.
        if ((mAdapter?.datas?.size ?: 0) <= 0 && (mAutoAdapter?.datas?.size
                ?: 0) <= 0 && arguments != null
        ) {
            val data =
                requireArguments().getSerializable("mode_data")
            // Throws if "mode_data" is missing or is not a ModeHomeInfo.
            mModeInfo = data as ModeHomeInfo
            LogUtils.d("Scene info: " + mGson.toJson(mModeInfo))
            mAreaToken = requireArguments().getString("area_token", "") ?: ""
            setupMapName()
            getDeviceOfModes(mModeInfo)
        }
    }

    private fun setupMapName() {
        if (isDestroyed || isDetached) return
        val areaToken = AppTokenManager.getInstance().getHomeToken(context)
        // When online, the scene is refreshed from the server. When offline, cached modes are
        // observed instead, and the observer is tied to the view lifecycle.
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

    private fun doSetupMapName(list: List<ModeHomeInfo?>): Job = launch {
    }

    override fun onClick(v: View?) {
        // Debounce: any click within 1000 ms of the last accepted click is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) return else lastClickTime =
            SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_edit_area -> backFragment(1)
            R.id.btn_delete_mode -> showDialogDelete()
            R.id.btn_save_mode -> attemptSaveMode()
            R.id.btn_save_as_new -> showSaveAsNameDialog()
            R.id.btn_select_mode -> showDialogChooseMode()
            R.id.btn_add_device, R.id.btn_config_device -> transitToSetupDevice()
            R.id.btn_add_auto, R.id.btn_config_auto -> transitToSetupAuto()
            else -> {}
        }
    }

    /**
     * Requires mIdAutos to have been set by a MsgAutoSelected event first. Otherwise the !!
     * throws.
     */
    private fun transitToSetupAuto() {
        val manager: FragmentManager = requireFragmentManager()
        FragmentUtils.addFragment(
            manager,
            AutoModeFragment.newInstance(mIdAutos!!),
            com.mukesh.R.id.content,
            true
        )
    }

    var mIds: List<String>? = null
    var mIdAutos: List<String>? = null

    /**
     * POSTING runs on the poster's thread. view!! and adapter updates assume the event is posted
     * on the main thread while the view exists.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventMsg: MsgChooseDeviceOfMode?) {
        if (eventMsg == null) return
        enableBtnEdit()
        mIds = eventMsg.tokens
        val btnDevice = view!!.findViewById<TextView>(R.id.btn_config_device)
        // The button visibility is updated before the null check, so it still changes when no
        // tokens arrive.
        btnDevice?.visibility = if (this.hasDevice()) View.VISIBLE else View.INVISIBLE
        if (mIds == null) return
        try {
            val listDevice = mListDevice?.filter {
                mIds!!.contains(it.deviceToken.orEmpty())
            }?.toMutableList()
            val listRemove = mutableListOf<String>()
            // Throws if mMapCommand is null. The catch below only prints the stack trace.
            for ((key) in mMapCommand!!) {
                if (mIds!!.contains(key).not()) listRemove.add(key)
            }
            val count = listRemove.size
            for (i in 0 until count) {
                val entity = mAdapter?.datas?.find {
                    it.deviceToken.orEmpty() == listRemove[i]
                }
                // Only rows without a rule, meaning device rows, lose their command. Automation
                // entries with a non-matching key stay in the map.
                if (entity != null && entity.rule ==
                    null
                ) mMapCommand?.remove(listRemove[i])
            }
            if (listDevice.isNullOrEmpty().not()) {
                handleDeviceAddOrNew(listDevice!!)
            } else {
                // An empty selection resets the list to a single blank DeviceEntity placeholder
                // and sets the count to 0.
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
     * The config button shows only if at least one device has a type token and is not one of the
     * excluded types listed here.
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

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventMsg: MsgAutoSelected?) {
        if (eventMsg == null) return
        enableBtnEdit()
        mIdAutos = eventMsg.ids
        val btnAuto = view!!.findViewById<TextView>(R.id.btn_config_auto)
        btnAuto?.visibility = if (this.hasAuto()) View.VISIBLE else View.INVISIBLE
        if (mIdAutos == null) return
        try {
            val listAuto = mListAutomation?.filter {
                mIdAutos!!.contains(it.uid)
            }
            val listRemove: MutableList<String> = mutableListOf<String>()
            for ((key) in mMapCommand!!) {
                if (mIdAutos!!.contains(key).not()) listRemove.add(key)
            }
            val count = listRemove.size
            for (i in 0 until count) {
                val entity = mAutoAdapter?.datas?.find {
                    it.deviceToken.orEmpty() == listRemove[i]
                }
                // The mirror of the device handler: only rows carrying a rule lose their command,
                // so device commands survive.
                if (entity != null && entity.rule !=
                    null
                ) mMapCommand?.remove(listRemove[i])
            }
            // Each chosen rule is wrapped as a DeviceEntity whose token and deviceToken are both
            // the rule uid. The rule field is what marks these rows as automations.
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
                // If the adapter does not exist yet, the automation count is left untouched.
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
}

/*
 * Lists the infrared code sets for one IR device type and brand, and lets the user test, accept,
 * reject, edit or learn them. onViewCreated reads the arguments and resolves a brand id. It starts
 * two coroutines, one for the code-set list and one for the controller device, then wires the
 * code-set view model. Learning runs pingOpenhab, then the naming dialog, then code-set creation
 * on the local gateway or the cloud, then a type-specific learn screen and a list reload. Several
 * fields are internal, and the loaders and command classes are handed this fragment itself.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.command.AirTestCommandImpl
import com.galrelia.smarthome.service.device.command.TvTestCommandImpl
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.device.service.ITestCmdService
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.CodeSetDataServer
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSetResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.service.vm.device.ir.IrCodeSetViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.control.ir.learn.AirConditionerLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.BrandNameLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.FanLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.IrDeviceLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.TvLearnFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the click target for its own back and reload buttons and as the adapter's item
 * listener, so every row action lands in the override methods below.
 */
class TestCommandFragment : BaseFragment(), View.OnClickListener, TestCommandAdapter.ItemClickListener {
    private var mAdapter: TestCommandAdapter? = null
    private var mDeviceIr: DeviceIrInfo? = null
    private var mDeviceIrBrand: InfraredTypeBrand? = null
    /**
     * Backing list for the adapter, created empty in onCreate. onDeviceNotOkClick removes from it
     * by adapter position, so both must stay in the same order.
     */
    internal var mListCodeSet: MutableList<InfraredCodeSet>? = null
    /**
     * Controller that receives commands. It stays null until the controller load finishes, and
     * test, add and learn flows all read it.
     */
    internal var mControllerDevice: DeviceEntity? = null
    /**
     * Job of the controller load; onTestCmd waits on it while it is still active.
     */
    private var mControllerLoad: Job? = null
    /**
     * Lazily created on first access and scoped to this fragment, not to its view.
     */
    internal val mInfraredViewModel: InfraredViewModel by lazy {
        ViewModelProvider(this).get(InfraredViewModel::class.java)
    }
    /**
     * Screen size copied from sizeScreen in onCreate; above 5.5 the grid gets four rows instead of
     * three.
     */
    private var mScreenSize = 0.0
    private val mIrCodeSetViewModel: IrCodeSetViewModel by lazy {
        ViewModelProvider(this).get(IrCodeSetViewModel::class.java)
    }
    /**
     * Kept in a field so the create-codeset callbacks can dismiss the naming dialog after the
     * server answers.
     */
    private var deviceDialog: BrandNameLearnFragment? = null
    private var mIrType = ""
    /**
     * Resolved in onViewCreated from brandId, then id, then brandCode, and used for list loads and
     * local code-set creation.
     */
    private var mBrandId = ""
    private var mTypeCode = ""
    /**
     * Gateway value read once in onCreate; when empty, the Learn action skips the connection
     * check.
     */
    private var gwID: String = ""

    /**
     * Runs before the view exists, so the list is created here and is never null when displayData
     * or the delete path reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val processing = getString(R.string.processing)
        initProgressDialog(processing, false)
        mListCodeSet = ArrayList()
        mScreenSize = sizeScreen
        gwID = AppTokenManager.getInstance().getGatewayPw(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_test_command, container, false)
    }

    /**
     * Builds the grid and reads the arguments. Loading, controller setup and view-model wiring
     * only happen when arguments are present, as newInstance always supplies them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer))
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener(this)
        val btnReload = requireView().findViewById<AppCompatButton>(R.id.btn_reload)
        btnReload?.setOnClickListener(this)
        setupLearn()
        // Row count of the horizontal grid: a 6.1 screen size passes the 5.5 test and gets FOUR,
        // while 5.0 keeps THREE.
        var row = DeviceUtils.ROW_SIZE.THREE.row
        if (mScreenSize > 5.5) {
            row = DeviceUtils.ROW_SIZE.FOUR.row
        }
        val layoutManager = GridLayoutManager(context, row, RecyclerView.HORIZONTAL, false)
        val listView = requireView().findViewById<RecyclerView>(R.id.list_command)
        listView?.layoutManager = layoutManager
        mAdapter = TestCommandAdapter(requireContext())
        mAdapter!!.setItemClickListener(this)
        val irRecycle = requireView().findViewById<RecyclerView>(R.id.list_command)
        irRecycle?.adapter = mAdapter
        val bundle = this.arguments
        if (bundle != null) {
            // Same key newInstance writes with putSerializable; a missing or differently typed
            // value would fail this cast.
            mDeviceIrBrand = bundle.getSerializable(IR_DEVICE_BRAND) as InfraredTypeBrand
            var brandId = mDeviceIrBrand?.brandId
            // Prefers a non-empty brandId and otherwise falls back to id, or "" if that is null.
            // For example, brandId "" and id null give "", and the next check then takes
            // brandCode.
            brandId = if (!brandId.isNullOrEmpty()) mDeviceIrBrand?.brandId ?: "" else mDeviceIrBrand?.id ?: ""
            if (brandId.isEmpty()) {
                brandId = mDeviceIrBrand?.brandCode ?: ""
            }
            mBrandId = brandId
            mDeviceIr = bundle.getParcelable(IR_DEVICE)
            mTypeCode = mDeviceIr?.type ?: ""
            // The list load starts before brandCode is overwritten below, and it uses the values
            // already copied into mBrandId and mTypeCode.
            getListCodeSet(mBrandId, mTypeCode)
            // From here the device's brandCode is the resolved id, and onTestCmd sends it;
            // negativeToLearn later overwrites it with the brand's raw brandCode.
            mDeviceIr?.brandCode = mBrandId
            if (mDeviceIr != null) {
                var brandName = mDeviceIrBrand?.brand
                // Display name prefers brand and otherwise takes brandName, the same rule
                // showPopupNameBrand uses for the dialog.
                brandName =
                    if (!brandName.isNullOrEmpty()) mDeviceIrBrand?.brand ?: "" else mDeviceIrBrand?.brandName ?: ""
                mDeviceIr?.brand = brandName
            }
            // Requires the device to carry a type; the title and every type branch depend on it.
            mIrType = mDeviceIr?.type!!
            val deviceToken = mDeviceIr?.token ?: ""
            setTitle(view, mDeviceIr?.brand + " " + mIrType)
            // Keeps the Job so a test tap that arrives early can join it rather than send with no
            // controller.
            mControllerLoad = setupControllerDevice(deviceToken)
            initVm()
        }
    }

    /**
     * Closes any progress dialog still open so it does not remain once the fragment has left its
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        dismissProcessDialog()
    }

    /**
     * Runs ControllerDeviceLoader in a coroutine and hands back its Job for later joins.
     */
    private fun setupControllerDevice(deviceToken: String): Job = launch {
        ControllerDeviceLoader(this@TestCommandFragment, deviceToken).load()
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed even
     * though the view model lives on with the fragment.
     */
    private fun initVm() {
        mIrCodeSetViewModel.initRepo(activity)
        mIrCodeSetViewModel.isLoading?.observe(viewLifecycleOwner, Observer { isLoading: Boolean? ->
            if (isLoading!!) {
                showProcessDialog()
            } else {
                dismissProcessDialog()
            }
        })
        // A successful delete shows a notice and reloads the list from the source; a failure shows
        // the message, or an empty string when it is null.
        mIrCodeSetViewModel.deleteCodeSet?.observe(viewLifecycleOwner, Observer { result ->
            if (result is ResultOf.Success) {
                val data = result.value
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.delete_codeset_successfully)
                )
                getListCodeSet(mBrandId, mTypeCode)
            }
            if (result is ResultOf.Failure) {
                showError(result.message ?: "")
            }
        })
    }

    /**
     * The Learn action is only shown to owners or admins who are not on a demo account; for others
     * the text view keeps its layout visibility and gets no click handler.
     */
    private fun setupLearn() {
        if (!isOwnerOrAdmin || isDemoAccount) return
        val txtAction = requireView().findViewById<TextView>(R.id.txt_action)
        txtAction?.visibility = View.VISIBLE
        val txtActionView = requireView().findViewById<TextView>(R.id.txt_action)
        txtActionView?.setTextColor(resources.getColor(R.color.btn_login_blue))
        val txtActionText = requireView().findViewById<TextView>(R.id.txt_action)
        txtActionText?.text = getString(R.string.learn)
        val txtActionClick = requireView().findViewById<TextView>(R.id.txt_action)
        txtActionClick?.setSafeOnClickListener {
            pingOpenhab()
        }
    }

    /**
     * With no gateway value the naming dialog opens at once. Otherwise a success marks the local
     * service available and opens the dialog. A failure starts gateway IP discovery, marks it
     * unavailable and only shows a warning.
     */
    private fun pingOpenhab() {
        if (gwID.isEmpty()) {
            showPopupNameBrand()
            return
        }
        val processing = getString(R.string.checking_zigbee_connection)
        // The progress text is replaced before showing, so this dialog reads the connection-check
        // message instead of the one set in onCreate.
        initProgressDialog(processing, false)
        showProcessDialog()
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                OpenhabConnectService.getInstance().setOpenHabAvailable(true)
                showPopupNameBrand()
            }

            override fun onConnectFailed() {
                getIpGw()
                dismissProcessDialog()
                OpenhabConnectService.getInstance().setOpenHabAvailable(false)
                val message = getString(R.string.wng_check_zigbee_connection)
                showError(message)
            }
        })
    }

    /**
     * Clearing the adapter makes a delayed displayData post that fires after destruction skip its
     * update.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAdapter = null
    }

    /**
     * POSTING runs on the poster's thread; the handler only launches a reload, so no UI work
     * happens directly here.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgLearnSuccess) {
        if (event.isLearnSuccess) {
            getListCodeSet(mBrandId, mTypeCode)
        }
    }

    /**
     * Taps sooner than TIME_CLICK after the last accepted one are dropped. The same lastClickTime
     * is shared with the accept and reject handlers, so a tap on any of them also debounces the
     * others.
     */
    override fun onClick(v: View?) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_reload -> getListCodeSet(mBrandId, mTypeCode)
        }
    }

    /**
     * Swipe-to-refresh reloads with the same brand id and type as the reload button.
     */
    override fun onRefresh() {
        getListCodeSet(mBrandId, mTypeCode)
    }

    /**
     * Returns the Job of the load, though callers here ignore it.
     */
    private fun getListCodeSet(brandId: String, type: String): Job = launch {
        getListCodeSetBody(brandId, type)
    }

    /**
     * Hops to the main dispatcher before processDataBody, so the loading code can call this from a
     * background context with the local and server results.
     */
    internal suspend fun processData(
        listLocalCodeSet: InfraredCodeSetResponse?,
        listServerCodeSet: InfraredCodeSetResponse?
    ) {
        withContext(Dispatchers.Main) {
            processDataBody(listLocalCodeSet, listServerCodeSet)
        }
    }

    /**
     * Blocks on Retrofit execute(), so it must run off the main thread. An unsuccessful response
     * gives a null body, and any exception, network or otherwise, is turned into null.
     */
    internal fun getListCodeSetNormal(brandId: String, type: String): InfraredCodeSetResponse? {
        return try {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val response = ApiUtils.getResourceService()
                .getListCodeSet(accessToken, type, brandId)
                .execute()
            response.body()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches the customer code sets by brand only, with no type filter, and maps errors to null
     * the same way as the normal list.
     */
    internal fun getListCodeSetCustomer(brandId: String): InfraredCodeSetResponse? {
        return try {
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val response = ApiUtils.getResourceService()
                .getListCodeSetCustomer(accessToken, brandId)
                .execute()
            response.body()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pushes the whole list to the adapter 1000 ms later on mHandler. Nothing happens if mHandler
     * is null, or if the adapter is cleared before the post runs.
     */
    internal fun displayData() {
        mHandler?.postDelayed({
            if (mAdapter != null) {
                mAdapter!!.setDatas(mListCodeSet!!)
            }
        }, 1000)
    }

    override fun getDarkMode(): Boolean
        = isNightMode
    /**
     * Accepting a code set opens AddIrDeviceFragment with the controller token, or "" if it has
     * not loaded. It also passes the code set's name, its toggle flag (false when absent) and the
     * brand from the arguments.
     */
    override fun onDeviecOkClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val codeSetInfo = mAdapter?.getItem(position)
        val deviceName = codeSetInfo?.codeSetName ?: ""
        val deviceToken = mControllerDevice?.deviceToken ?: ""
        val isToggle = codeSetInfo?.metadata?.toggle ?: false
        FragmentUtils.addFragment(
            requireFragmentManager(),
            AddIrDeviceFragment.newInstance(deviceToken, deviceName, mIrType, isToggle, mDeviceIrBrand!!),
            com.mukesh.R.id.content,
            true
        )
    }

    /**
     * Trusted code sets are only dropped from the screen and the local list. Untrusted ones go
     * through a confirmation and a server delete, whose observer then reloads the list.
     */
    override fun onDeviceNotOkClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (mAdapter != null) {
            val informationCodeSet = mAdapter!!.getItem(position)
            if (informationCodeSet != null) {
                if (informationCodeSet.isTrusted) {
                    if (mListCodeSet != null) mListCodeSet!!.removeAt(position)
                    mAdapter?.notifyItemRemoved(position)
                } else {
                    AppUtilsKotlin.showPopupChooseAction(
                        activity?.supportFragmentManager!!,
                        getString(R.string.notification),
                        getString(R.string.msg_delete_codeset),
                        action = {
                            val brandCode = mDeviceIrBrand?.brandCode ?: ""
                            val codeName = informationCodeSet.codeSetName ?: ""
                            mIrCodeSetViewModel.deleteCodeSet(mTypeCode, brandCode, codeName)
                        }
                    )
                }
            }
        }
    }

    override fun onTestCmd(isOn: Boolean, position: Int) {
        // A tap before the controller is loaded waits for it; without it nothing is sent.
        if (mControllerLoad?.isActive == true) { launch { mControllerLoad?.join(); onTestCmd(isOn, position) }; return }
        // Picks a sender by device type. Fan reuses the TV sender, and any other type leaves
        // testCmdService null, so nothing is sent.
        val codeSetInfo = mAdapter?.getItem(position)
        var testCmdService: ITestCmdService? = null
        if (mDeviceIr?.type == LearnType.Television.type) {
            testCmdService = TvTestCommandImpl(this@TestCommandFragment, mControllerDevice)
        } else if (mDeviceIr?.type == LearnType.AirConditioner.type) {
            testCmdService = AirTestCommandImpl(this@TestCommandFragment, mControllerDevice)
        } else if (mDeviceIr?.type == LearnType.Fan.type) {
            testCmdService = TvTestCommandImpl(this@TestCommandFragment, mControllerDevice)
        }
        val codeSet = codeSetInfo?.codeSetName ?: ""
        val type = mDeviceIr?.type ?: ""
        val brandCode = mDeviceIr?.brandCode ?: ""
        val isToggle = codeSetInfo?.metadata?.toggle ?: false
        if (testCmdService != null) {
            // Only the air-conditioner sender takes the toggle flag, so the call is made through
            // its own type.
            if (testCmdService is AirTestCommandImpl) {
                (testCmdService as AirTestCommandImpl).sendCmd(
                    isOn,
                    codeSet,
                    type,
                    brandCode,
                    isToggle
                )
            } else {
                testCmdService.sendCmd(isOn, codeSet, type, brandCode)
            }
        }
    }

    /**
     * Stores the tapped code set's name on the device before the async check, so the edit screen
     * receives it whichever way the check ends.
     */
    override fun onEditCmd(position: Int) {
        val processing = getString(R.string.checking_zigbee_connection)
        initProgressDialog(processing, false)
        showProcessDialog()
        val codeSetInfo = mAdapter?.getItem(position)
        if (mDeviceIr != null) {
            val codeSetName = codeSetInfo?.codeSetName ?: ""
            mDeviceIr!!.ir_codeset = codeSetName
        }
        val finalType: String = mDeviceIr?.type ?: ""

        // Both outcomes open the editor; success passes connect mode 1 and failure passes 2.
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                OpenhabConnectService.getInstance().setOpenHabAvailable(true)
                nagativeToEdit(true, finalType)
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                OpenhabConnectService.getInstance().setOpenHabAvailable(true)
                nagativeToEdit(false, finalType)
            }
        })
    }

    /**
     * Runs from an async callback, so it first checks the fragment is still added. Nothing opens
     * unless both the controller and the device are loaded.
     */
    private fun nagativeToEdit(isOpenhabConnect: Boolean, type: String) {
        if (!isDestroyed && !isDetached && isAdded) {
            val connectMode = if (isOpenhabConnect) 1 else 2
            if (type == LearnType.Television.type) {
                if (mControllerDevice != null && mDeviceIr != null) FragmentUtils.addFragment(
                    requireFragmentManager(),
                    TvLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode, TvLearnFragment.MODE_EDIT_LEARN),
                    com.mukesh.R.id.content,
                    true
                )
            } else if (type == LearnType.AirConditioner.type) {
                if (mControllerDevice != null && mDeviceIr != null) {
                    val learnFragment: AirConditionerLearnFragment =
                        AirConditionerLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode, AirConditionerLearnFragment.MODE_EDIT_LEARN)
                    FragmentUtils.addFragment(parentFragmentManager, learnFragment, com.mukesh.R.id.content, true)
                }
            } else if (type == LearnType.Fan.type) {
                if (mControllerDevice != null && mDeviceIr != null) {
                    val fanLearnFragment: FanLearnFragment =
                        FanLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode, FanLearnFragment.MODE_EDIT_LEARN)
                    FragmentUtils.addFragment(parentFragmentManager, fanLearnFragment, com.mukesh.R.id.content, true)
                }
            } else {
                if (mControllerDevice != null && mDeviceIr != null) FragmentUtils.addFragment(
                    requireFragmentManager(),
                    IrDeviceLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode, IrDeviceLearnFragment.MODE_EDIT_LEARN),
                    com.mukesh.R.id.content,
                    true
                )
            }
        }
    }

    /**
     * Called after a code set is created, with mode 1 for the local gateway and 2 for the cloud.
     * The TV and fallback branches do not null-check and so need both the controller and the
     * device already set.
     */
    private fun negativeToLearn(type: String, connectMode: Int) {
        // Replaces the resolved id stored in onViewCreated with the brand's raw brandCode, or ""
        // if it is null, before the learn screen receives the device.
        mDeviceIr?.brandCode = mDeviceIrBrand?.brandCode ?: ""
        if (type == LearnType.Television.type) {
            FragmentUtils.addFragment(
                requireFragmentManager(),
                TvLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode),
                com.mukesh.R.id.content,
                true
            )
        } else if (type == LearnType.AirConditioner.type) {
            if (mControllerDevice != null && mDeviceIr != null) {
                val learnFragment: AirConditionerLearnFragment =
                    AirConditionerLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode)
                FragmentUtils.addFragment(parentFragmentManager, learnFragment, com.mukesh.R.id.content, true)
            }
        } else if (type == LearnType.Fan.type) {
            if (mControllerDevice != null && mDeviceIr != null) {
                val fanLearnFragment: FanLearnFragment =
                    FanLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode)
                FragmentUtils.addFragment(parentFragmentManager, fanLearnFragment, com.mukesh.R.id.content, true)
            }
        } else {
            // The fallback branch passes MODE_EDIT_LEARN, the same mode the edit path uses for
            // generic devices.
            FragmentUtils.addFragment(
                requireFragmentManager(),
                IrDeviceLearnFragment.newInstance(mControllerDevice!!, mDeviceIr!!, connectMode, IrDeviceLearnFragment.MODE_EDIT_LEARN),
                com.mukesh.R.id.content,
                true
            )
        }
    }

    /**
     * The dialog shows the brand name read-only. The chosen code set name is stored on the device
     * and then created on the local gateway when isConnectOpen is set, otherwise on the cloud.
     */
    private fun showPopupNameBrand() {
        val type = mDeviceIr?.type ?: ""
        deviceDialog = BrandNameLearnFragment.newInstance(type)
        var brand = mDeviceIrBrand?.brand
        brand = if (!brand.isNullOrEmpty()) mDeviceIrBrand?.brand ?: "" else mDeviceIrBrand?.brandName ?: ""
        deviceDialog?.brandName = brand
        deviceDialog?.enableBrandName = false
        deviceDialog?.setBrandNameListener(object : BrandNameLearnFragment.BrandNameListener {
            override fun onBrandNameSelected(brandName: String, codeSetName: String) {
                mDeviceIr?.ir_codeset = codeSetName
                val openhabConnectService = OpenhabConnectService.getInstance()

                if (openhabConnectService.isConnectOpen) {
                    // Local creation sends type code, resolved brand id and the new name, leaving
                    // the other two fields null.
                    callApiCreateCodeSet(CodeSetData(null, mTypeCode, mBrandId, codeSetName, null))
                } else {
                    AppTokenManager.getInstance().getHomeToken(context)
                    val brandCode: String = mBrandId
                    val type: String = mDeviceIr?.type ?: ""

                    callApiCreateCodeSetServer(CodeSetDataServer(codeSetName, brandCode, type))
                }
            }

        })
        // Shown on the child manager only while attached, since pingOpenhab can reach here from an
        // async callback.
        if (!isDestroyed && !isDetached && isAdded) {
            deviceDialog?.show(childFragmentManager, BrandNameLearnFragment::class.java.simpleName)
        }
    }

    /**
     * Creates the code set on the local gateway at serverOpenHabIp. On success the dialog closes,
     * learning opens with mode 1 and the list reloads.
     */
    private fun callApiCreateCodeSet(data: CodeSetData) {
        val creatingBrand = getString(R.string.creating_brand)
        initProgressDialog(creatingBrand)
        val call = ApiUtils.getThingService(serverOpenHabIp).createCodeSet(data)
        ApiCallListener.callApi(
            activity,
            call,
            "SendCmd",
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    deviceDialog?.dismiss()
                    dismissProcessDialog()
                    negativeToLearn(mIrType, 1)
                    reloadList()
                }

                override fun error(strApiName: String, error: String?) {
                    // Codes "302" or "400" mean the name is taken, any code starting with "50"
                    // (such as "500" or "503") shows the generic service error, and anything else
                    // is shown raw; failure below applies the same mapping.
                    if (!error.isNullOrEmpty() && (error == "302" || error == "400")) {
                        val nameCodesetExist = getString(R.string.msg_name_of_codeset_is_exist)
                        showError(nameCodesetExist)
                    } else if (!error.isNullOrEmpty() && error.startsWith("50")) {
                        val failEdit = getString(R.string.service_error)
                        showError(failEdit)
                    } else {
                        showError(error ?: "")
                    }
                }

                override fun failure(strApiName: String, message: String?) {
                    if (!message.isNullOrEmpty() && (message == "302" || message == "400")) {
                        val nameCodesetExist = getString(R.string.msg_name_of_codeset_is_exist)
                        showError(nameCodesetExist)
                    } else if (!message.isNullOrEmpty() && message.startsWith("50")) {
                        val failEdit = getString(R.string.service_error)
                        showError(failEdit)
                    } else {
                        showError(message ?: "")
                    }
                }
            },
            ""
        )
    }

    /**
     * Creates the code set on the cloud with the access token. The naming dialog closes on any
     * success callback, but learning (mode 2) and a reload only follow when the body reports
     * success with non-null data.
     */
    private fun callApiCreateCodeSetServer(data: CodeSetDataServer) {
        val api = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().createCodeSetIr(api, data)
        ApiCallListener.callApi(activity, call, "CreateCodeset", object :
            ApiResponseListener<BaseResponse<Any>> {
            override fun success(strApiName: String, response: BaseResponse<Any>?) {
                deviceDialog?.dismiss()
                if (response != null) {
                    if (response.isSuccess() && response.data != null) {
                        dismissProcessDialog()
                        negativeToLearn(mIrType, 2)
                        reloadList()
                        return
                    }

                }
                // Reached on a null body, a non-success flag or null data, all shown as the
                // generic service error.
                val failEdit = getString(R.string.service_error)
                showError(failEdit)
            }

            override fun error(strApiName: String, error: String?) {
                showError(error ?: "")
            }

            override fun failure(strApiName: String, message: String?) {
                showError(message ?: "")
            }
        })
    }

    /**
     * launchWhenCreated suspends the reload while the lifecycle is below CREATED rather than
     * running it.
     */
    private fun reloadList(): Job = lifecycleScope.launchWhenCreated {
        reloadListBody()
    }

    /**
     * Broadcasts this phone's local IP as a "getip" message to help find the gateway. Any earlier
     * sender thread is interrupted and dropped first, so at most one runs from this fragment.
     */
    private fun getIpGw() {
        val ip = AppUtils.getLocalIpAddress()

        val msgIp = MsgGetIp(1, ip, "getip")

        var thread = mGetIpThread
        if (thread != null) {
            thread!!.interrupt()
            thread = null
            mGetIpThread = thread
        }
        // Both discovery outcomes release the thread, so a finished sender does not linger in
        // mGetIpThread.
        val runnable: Runnable = GetIpSender(
            activity,
            "SendIp",
            mGson.toJson(msgIp),
            object : NsdDiscoveryListener {
                override fun onDiscoveryResolveSuccess() {
                    releaseThread()
                }

                override fun onDiscoveryFail() {
                    releaseThread()
                }
            })
        mGetIpThread = Thread(runnable)
        mGetIpThread!!.start()
    }

    /**
     * Interrupts and forgets the sender thread; a second call does nothing because the field is
     * already null.
     */
    private fun releaseThread() {
        if (mGetIpThread != null) {
            mGetIpThread!!.interrupt()
            mGetIpThread = null
        }
    }


    /**
     * The argument keys are shared by newInstance and onViewCreated. The brand is stored as
     * Serializable and the device as Parcelable, and the read side uses matching getters.
     */
    companion object {
        private const val IR_DEVICE_BRAND = "ir_device"
        private const val IR_DEVICE = "ir_type"
        fun newInstance(
            irDevice: DeviceIrInfo,
            deviceBrand: InfraredTypeBrand
        ): TestCommandFragment {
            val testCommandFragment =
                TestCommandFragment()
            val bundle = Bundle()
            bundle.putSerializable(IR_DEVICE_BRAND, deviceBrand)
            bundle.putParcelable(IR_DEVICE, irDevice)
            testCommandFragment.arguments = bundle
            return testCommandFragment
        }
    }
}

/*
 * Lists the infrared brands for one device type, filters them by search text, opens a test screen
 * for a tapped brand, and lets permitted users create a new brand with a code set before moving to
 * a learning screen. Arguments fill mDevice and the type code, then two blocking brand calls run
 * on the IO dispatcher and processData merges their results into mListBrand on the main thread.
 * Search only toggles isDisplayed on that shared list, and displayData hands the adapter a
 * filtered copy after a delay. Creation runs pingOpenhab, then the name dialog, doCreateBrandName
 * and handleCreateIr, which picks a local or a cloud route; each route creates the brand, then the
 * code set, then opens a learn screen and reloads the list.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.device.BrandNameData
import com.galrelia.smarthome.service.model.device.BrandNameDataServer
import com.galrelia.smarthome.service.model.device.BrandNameResponse
import com.galrelia.smarthome.service.model.device.BrandNameServerResponse
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.CodeSetDataServer
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.infrared.InfraredBrandResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.ui.device.control.ir.learn.AirConditionerLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.BrandNameLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.FanLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.IrDeviceLearnFragment
import com.galrelia.smarthome.ui.device.control.ir.learn.TvLearnFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceIrBrandFragment : BaseFragment(), View.OnClickListener, DeviceIrBrandAdapter.ItemClickListener {

    lateinit var mInfraredViewModel: InfraredViewModel
    /**
     * Read from the token manager in onCreate. When it is empty, pingOpenhab skips the connection
     * check and opens the brand name dialog directly.
     */
    private lateinit var mGwId: String
    /**
     * The IR device being built. initDeviceData sets token and type, the name dialog sets brand
     * and ir_codeset, and a successful create-brand call sets brandCode. The object is then passed
     * to the test and learn screens.
     */
    private var mDevice: DeviceIrInfo? = null
    /**
     * Controller taken from the arguments. Its deviceToken becomes mDevice.token, and every learn
     * screen receives it.
     */
    private var mControlDevice: DeviceEntity? = null
    var mAdapter: DeviceIrBrandAdapter? = null
    /**
     * Holds every brand from both sources. Searching only flips isDisplayed on these items, so
     * nothing is lost when the filter is cleared.
     */
    var mListBrand: MutableList<InfraredTypeBrand>? = null
    /**
     * Kept so that refresh, reload after creation and learn-success events re-fetch the same type.
     * It is empty when the type has no code.
     */
    private var mTypeCode = ""
    /**
     * Held so the success callbacks of both create-brand routes can dismiss the dialog once the
     * brand exists.
     */
    private var deviceDialog: BrandNameLearnFragment? = null

    override fun getDarkMode(): Boolean
        = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects are created here so they exist before onViewCreated starts loading into
        // them.
        mDevice = DeviceIrInfo()
        mListBrand = ArrayList()

        mGwId = AppTokenManager.getInstance().getGatewayPw(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ir_brand, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // While the keyboard is open, a tap on the background is consumed to close it. Otherwise
        // it returns false, so normal touch handling continues.
        view.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return if (AppUtils.isKeyboardOpen(context, view)) {
                    AppUtils.hideSoftKeyboard(activity)
                    true
                } else false
            }
        })
        // Same rule for the list, so the first tap while typing closes the keyboard instead of
        // scrolling or selecting a brand.
        view.findViewById<RecyclerView>(R.id.list_brand).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return if (AppUtils.isKeyboardOpen(context, view)) {
                    AppUtils.hideSoftKeyboard(activity)
                    true
                } else false
            }
        })
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_new))
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer))
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_learn)?.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.root)?.setOnClickListener(this)

        var manager: LinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_brand).layoutManager = manager
        mAdapter = DeviceIrBrandAdapter(requireContext())
        mAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_brand).adapter = mAdapter
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isEnabled = true

        // Pull-to-refresh is enabled only while item 0 is fully visible, so a downward drag in
        // mid-list scrolls rather than reloads. For example, if item 3 is the first fully visible
        // item, the position is 3 and refresh is disabled.
        requireView().findViewById<RecyclerView>(R.id.list_brand)?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if ((requireView().findViewById<RecyclerView>(R.id.list_brand)?.layoutManager as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition() == 0) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isEnabled = true
                } else {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isEnabled = false
                }
            }
        })

        mInfraredViewModel = ViewModelProvider(this).get(InfraredViewModel::class.java)
        // Runs after the adapter is attached, because the load it starts ends in displayData
        // writing to mAdapter.
        initDeviceData(view)
        setupSearch()

        // Users who are neither owner/admin nor a demo account lose the create button. INVISIBLE
        // keeps its layout space.
        if (!isOwnerOrAdmin() && !isDemoAccount()) {
            requireView().findViewById<MaterialRippleLayout>(R.id.ripple_create)?.visibility = View.INVISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Refreshes the shared connection state that handleCreateIr reads later through
        // isConnectOpen.
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        // displayData uses a safe call on mAdapter, so a delayed update that runs after this point
        // does nothing.
        mAdapter = null
    }

    /**
     * Nothing loads without arguments. The non-null casts throw if either key set by newInstance
     * is missing or holds another type.
     */
    private fun initDeviceData(view: View) {
        val bundle = arguments
        bundle?.let {
            val type = bundle.getSerializable(DEVICE_TYPE) as InfraredDeviceType
            setTitle(view, type.typeName)
            mControlDevice = bundle.getSerializable(IR_CONTROLLER) as DeviceEntity
            // The token falls back to an empty string when the controller or its token is null.
            mDevice?.token = mControlDevice?.deviceToken ?: ""
            mDevice?.type = type.typeCode
            mTypeCode = type.typeCode ?: ""
            getListBrand(mTypeCode)
        }
    }

    // Loads the standard and the customer brand lists off the main thread.
    private fun getListBrand(type: String) = launch {
        // The two calls run one after the other, so the customer list waits for the standard list.
        // Each call yields null on failure rather than throwing.
        val result1 = withContext(Dispatchers.IO) { getlistNormal(type) }
        val result2 = withContext(Dispatchers.IO) { getlistCustomer(type) }
        processData(result1, result2)
    }

    override fun onRefresh() {
        getListBrand(mTypeCode)
    }

    /**
     * Switches to Main because it touches the shared list and the adapter. It clears the list,
     * then appends standard brands first and customer brands after. Partial data is still shown.
     * For example, 10 standard brands plus a failed customer call shows those 10 and also the
     * service error.
     */
    suspend fun processData(result1: InfraredBrandResponse?, result2: InfraredBrandResponse?) {
        withContext(Dispatchers.Main) {
            mListBrand?.clear()
            result1?.data?.let { mListBrand?.addAll(it) }
            result2?.data?.let { mListBrand?.addAll(it) }
            displayData()
            // The isAdded check keeps getString from running once the fragment is detached, which
            // would throw.
            if ((result1 == null || result2 == null) && isAdded) {
                showError(getString(R.string.service_error))
            }
        }
    }

    /**
     * Blocking Retrofit execute, so it must stay off the main thread. It returns null when an
     * exception is thrown or when the response has no body, as with an unsuccessful HTTP status.
     */
    fun getlistNormal(type: String): InfraredBrandResponse? {
        var result: InfraredBrandResponse? = null
        try {
            result = ApiUtils.getResourceService().getListBrand(AppTokenManager.getInstance().getAccessToken(context), type).execute().body()
        } catch (e: Exception) {
            // Ignore
        }
        return result
    }

    /**
     * Same contract as getlistNormal, against the customer brand endpoint.
     */
    fun getlistCustomer(type: String): InfraredBrandResponse? {
        var result: InfraredBrandResponse? = null
        try {
            result = ApiUtils.getResourceService().getListBrandCustomer(AppTokenManager.getInstance().getAccessToken(context), type).execute().body()
        } catch (e: Exception) {
            // Ignore
        }
        return result
    }

    /**
     * Each call posts its own runnable 500 ms ahead. The filter is evaluated when the runnable
     * runs, not when it is posted. Several queued runnables run in order, so the last one leaves
     * the adapter matching the latest isDisplayed flags. mListBrand is non-null from onCreate on.
     */
    fun displayData() {
        mHandler?.postDelayed({
            mAdapter?.setDatas(mListBrand!!.filter { it.isDisplayed }.toMutableList())
        }, 500)
    }

    private fun setupSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView)?.onRightDrawableClicked {
        }
        addLeftRightDrawable(requireView().findViewById<SearchEditText>(R.id.searchView),
                android.R.drawable.ic_menu_search, R.drawable.ic_clear_invite)
        // The query is lowercased with the default locale, as are brand names in doSearch, so
        // matching ignores case. For example, "SAM" becomes "sam" and matches "Samsung".
        requireView().findViewById<SearchEditText>(R.id.searchView)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                getBrandFromDb(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getBrandFromDb(s?.toString() ?: "")
            }

            private fun getBrandFromDb(text: String) {
                doSearch(text.lowercase(Locale.getDefault()))
            }
        })
    }

    // Marks the brands matching the search text as displayed and refreshes the list.
    private fun doSearch(text: String) = launch {
        mListBrand?.forEach {
            // An empty query matches every brand, because contains("") is true. Brands with a null
            // name are always hidden while any search runs.
            it.isDisplayed = it.brandName?.lowercase(Locale.getDefault())?.contains(text) ?: false
        }
        displayData()
    }

    /**
     * Shares lastClickTime with onClick, so a list tap within TIME_CLICK of any earlier accepted
     * tap is dropped.
     */
    override fun onItemClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
        }
        try {
            // The position refers to the adapter's filtered list, not mListBrand. A stale position
            // lands in the IndexOutOfBoundsException catch below.
            val item: InfraredTypeBrand = mAdapter?.getItem(position) ?: return
            FragmentUtils.addFragment(
                requireFragmentManager(), TestCommandFragment.newInstance(mDevice ?: return, item), R.id.content,
                true)
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ir brand wrong index")
        }
    }

    /**
     * Same debounce as onItemClick, using the same timestamp.
     */
    override fun onClick(v: View?) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
        }

        when (v?.id) {
            R.id.btn_learn -> {
                pingOpenhab()
            }
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.root -> {
                AppUtils.hideSoftKeyboard(activity)
            }
        }
    }

    companion object {
        private const val DEVICE_TYPE = "device_type"
        private const val IR_CONTROLLER = "ir_controller"

        /**
         * Stores both objects as Serializable under the keys initDeviceData reads back.
         */
        fun newInstance(controller: DeviceEntity, deviceType: InfraredDeviceType) =
                DeviceIrBrandFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(IR_CONTROLLER, controller)
                        putSerializable(DEVICE_TYPE, deviceType)
                    }
                }
    }

    /**
     * With a gateway value present, a progress dialog covers the connection check. The result is
     * stored in the shared connection service, and the name dialog opens only on success.
     */
    private fun pingOpenhab() {
        if (mGwId.isEmpty()) {
            showPopupNameBrand()
        } else {
            initProgressDialog(getString(R.string.checking_zigbee_connection), false)
            showProcessDialog()
            checkOpenHabAvailable(object : IOpenhabConnection {
                override fun onConnectSuccess() {
                    dismissProcessDialog()
                    OpenhabConnectService.getInstance().setOpenHabAvailable(true)
                    showPopupNameBrand()
                }

                override fun onConnectFailed() {
                    dismissProcessDialog()
                    AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.wng_check_zigbee_connection))
                    OpenhabConnectService.getInstance().setOpenHabAvailable(false)
                }
            })
        }
    }

    private fun showPopupNameBrand() {
        // checkNotNull throws IllegalStateException if initDeviceData never set a type.
        deviceDialog = BrandNameLearnFragment.newInstance(checkNotNull(mDevice?.type))
        deviceDialog?.setBrandNameListener(object : BrandNameLearnFragment.BrandNameListener {
            override fun onBrandNameSelected(name: String, codeset: String) {
                if (mDevice == null) {
                    return
                }
                mDevice?.brand = name
                mDevice?.ir_codeset = codeset
                doCreateBrandName(mDevice)
            }

        })

        // Shown only while attached, because requireFragmentManager throws otherwise.
        if (!isDestroyed && !isDetached && isAdded) {
            deviceDialog?.show(requireFragmentManager(), BrandNameLearnFragment::class.java.simpleName)
        }
    }

    /**
     * Refreshes connection availability before handleCreateIr reads it. A null device, or an empty
     * type or brand, gives an alert and never reaches the server.
     */
    private fun doCreateBrandName(device: DeviceIrInfo?) {
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        if (device == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cannot_create_brand))
            return
        }
        val type = device.type ?: ""
        val brand = device.brand ?: ""
        if (type.isEmpty() || brand.isEmpty()) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cannot_create_brand))
            return
        }
        initProgressDialog(getString(R.string.creating_brand))
        showProcessDialog()
        handleCreateIr(type, brand)
    }

    /**
     * A local connection sends the type and brand to the thing service at serverOpenHabIp.
     * Otherwise the cloud device service is used, and the home token is added to the payload.
     */
    private fun handleCreateIr(typeCode: String, brandName: String) {
        if (OpenhabConnectService.getInstance().isConnectOpen) {
            callApiCreateBrand(BrandNameData(typeCode, brandName))
        } else {
            callApiCreateBrandServer(BrandNameDataServer(typeCode, brandName, AppTokenManager.getInstance().getHomeToken(context)))
        }
    }

    /**
     * On success with a body, it stores the returned brand code in mDevice and chains straight
     * into local code-set creation with the type, that code and the codeset from the dialog. An
     * empty body shows the service error instead.
     */
    private fun callApiCreateBrand(data: BrandNameData) {
        val call = ApiUtils.getThingService(serverOpenHabIp).createBrandName(data)
        ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<BrandNameResponse> {
            override fun success(strApiName: String, response: BrandNameResponse?) {
                deviceDialog?.dismiss()
                if (response != null) {
                    val brandCode = response.brandCode ?: ""
                    mDevice?.brandCode = brandCode

                    callApiCreateCodeSet(CodeSetData(null, mDevice?.type ?: "", brandCode, mDevice?.ir_codeset ?: "", null))
                } else {
                    showError(getString(R.string.service_error))
                }
            }

            override fun error(strApiName: String, error: String?) {
                if (!isAdded) return
                // Code mapping: "302" or "400" means the name already exists. Anything starting
                // with "50", such as "500" or "503", becomes the generic service error. Any other
                // text is shown as it is.
                if (!error.isNullOrEmpty() && (error == "302" || error == "400")) {
                    showError(getString(R.string.msg_name_of_branch_is_exist))
                } else if (!error.isNullOrEmpty() && error.startsWith("50")) {
                    showError(getString(R.string.service_error))
                } else {
                    showError(error ?: "")
                }
            }

            override fun failure(strApiName: String, message: String?) {
                if (!isAdded) return
                if (!message.isNullOrEmpty() && (message == "302" || message == "400")) {
                    showError(getString(R.string.msg_name_of_branch_is_exist))
                } else if (!message.isNullOrEmpty() && message.startsWith("50")) {
                    showError(getString(R.string.service_error))
                } else {
                    showError(message ?: "")
                }
            }

        }, "")
    }

    /**
     * Success counts only when the body exists, isSuccess is true and data is non-null. Then the
     * brand code is stored and cloud code-set creation follows. Errors and failures show their raw
     * text.
     */
    private fun callApiCreateBrandServer(data: BrandNameDataServer) {
        val authorization = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val call = ApiUtils.getDeviceService().createBrandIr(authorization, data)
        ApiCallListener.callApi(activity, call, "CreateBrand", object : ApiResponseListener<BrandNameServerResponse> {
            override fun success(strApiName: String, response: BrandNameServerResponse?) {
                deviceDialog?.dismiss()
                if (response != null && response.isSuccess && response.data != null) {
                    val brandCode = response.data.brandCode ?: ""
                    mDevice?.brandCode = brandCode

                    callApiCreateCodeSetServer(CodeSetDataServer(mDevice?.ir_codeset ?: "", brandCode, mDevice?.type ?: ""))
                } else {
                    showError(getString(R.string.service_error))
                }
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
     * Last local step: it closes the progress dialog, opens the learn screen with mode 1 and
     * reloads the brand list so the new brand appears.
     */
    private fun callApiCreateCodeSet(data: CodeSetData) {
        val call = ApiUtils.getThingService(serverOpenHabIp).createCodeSet(data)
        ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
                dismissProcessDialog()
                negativeToLearn(mDevice?.type ?: "", 1)
                reloadList()
            }

            override fun error(strApiName: String, error: String?) {
                // Same code mapping as brand creation, with the code-set-exists message in place
                // of the brand one.
                if (!error.isNullOrEmpty() && (error == "302" || error == "400")) {
                    showError(getString(R.string.msg_name_of_codeset_is_exist))
                } else if (!error.isNullOrEmpty() && error.startsWith("50")) {
                    showError(getString(R.string.service_error))
                } else {
                    showError(error ?: "")
                }
            }

            override fun failure(strApiName: String, message: String?) {
                if (!message.isNullOrEmpty() && (message == "302" || message == "400")) {
                    showError(getString(R.string.msg_name_of_codeset_is_exist))
                } else if (!message.isNullOrEmpty() && message.startsWith("50")) {
                    showError(getString(R.string.service_error))
                } else {
                    showError(message ?: "")
                }
            }

        }, "")
    }

    /**
     * Last cloud step: it needs isSuccess and non-null data, then opens the learn screen with mode
     * 2 and reloads. Only the failure callback maps "302", "400" and "50…" codes; the error
     * callback shows raw text.
     */
    private fun callApiCreateCodeSetServer(data: CodeSetDataServer) {
        val authorization = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().createCodeSetIr(authorization, data)
        ApiCallListener.callApi(activity, call, "CreateCodeset", object : ApiResponseListener<BaseResponse<Any>> {
            override fun success(strApiName: String, response: BaseResponse<Any>?) {
                if (response != null && response.isSuccess && response.data != null) {
                    dismissProcessDialog()
                    negativeToLearn(mDevice?.type ?: "", 2)
                    reloadList()
                } else {
                    showError(getString(R.string.service_error))
                }
            }

            override fun error(strApiName: String, error: String?) {
                showError(error ?: "")
            }

            override fun failure(strApiName: String, message: String?) {
                if (!message.isNullOrEmpty() && (message == "302" || message == "400")) {
                    showError(getString(R.string.msg_name_of_codeset_is_exist))
                } else if (!message.isNullOrEmpty() && message.startsWith("50")) {
                    showError(getString(R.string.service_error))
                } else {
                    showError(message ?: "")
                }
            }

        })
    }

    /**
     * launchWhenCreated holds the reload until the lifecycle is at least CREATED. getListBrand
     * then starts its own coroutine.
     */
    private fun reloadList() = lifecycleScope.launchWhenCreated {
        getListBrand(mTypeCode)
    }

    /**
     * Chooses the learn screen by comparing the type code with the LearnType values, and passes
     * the mode (1 local, 2 cloud) through. The TV and generic branches use checkNotNull and throw
     * if either device is null. The air-conditioner and fan branches return silently instead.
     */
    private fun negativeToLearn(type: String, mode: Int) {
        if (type == LearnType.Television.type) {
            LogUtils.d("brandcode: ${mDevice?.brandCode}")
            FragmentUtils.addFragment(requireFragmentManager(),
                    TvLearnFragment.newInstance(checkNotNull(mControlDevice), checkNotNull(mDevice), mode),
                    R.id.content, true)
        } else if (type == LearnType.AirConditioner.type){
            FragmentUtils.addFragment(parentFragmentManager,
                    AirConditionerLearnFragment.newInstance(mControlDevice ?: return, mDevice?: return, mode),
                    R.id.content, true)
        } else if (type == LearnType.Fan.type) {
            FragmentUtils.addFragment(parentFragmentManager,
                    FanLearnFragment.newInstance(mControlDevice ?: return, mDevice?: return, mode),
                    R.id.content, true)
        } else {
            FragmentUtils.addFragment(requireFragmentManager(),
                    IrDeviceLearnFragment.newInstance(checkNotNull(mControlDevice), checkNotNull(mDevice), mode, IrDeviceLearnFragment.MODE_NEW_LEARN),
                    R.id.content, true)
        }
    }

    /**
     * POSTING delivers on the poster's thread. That is enough here, because processData switches
     * to Main before touching the list or the adapter.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgLearnSuccess) {
        if (event.isLearnSuccess) {
            getListBrand(mTypeCode)
        }
    }
}

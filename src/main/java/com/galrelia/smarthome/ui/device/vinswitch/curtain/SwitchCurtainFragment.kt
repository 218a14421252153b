/*
 * Shows the detail screen of a switch that can be bound to a curtain. The fragment reads the
 * switch from its arguments and sets up a one-row list through CurtainSwitchAdapter. For owners or
 * admins, it also loads the home's device list once and finds the curtain whose zigbee MAC matches
 * the switch's bind address. Adding or editing a binding first checks the OpenHAB connection and
 * then opens ConfigBindSwitchFragment. A pull-to-refresh or a MsgBindCurtain event reloads the
 * switch's details, keeps the display fields from the held device and rebuilds the bound row.
 */
package com.galrelia.smarthome.ui.device.vinswitch.curtain

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgBindCurtain
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.vinswitch.CurtainSwitchAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SwitchCurtainFragment : DeviceBaseFragment(), CurtainSwitchAdapter.ItemClickListener,
    View.OnClickListener {

    /**
     * Set in initData and filled by setupCurtainBind with a single entry, the matched curtain or a
     * blank DeviceEntity.
     */
    private var mAdapter: CurtainSwitchAdapter? = null
    /**
     * The switch shown here. updateBind replaces it with freshly fetched details.
     */
    private var mDevice: DeviceEntity? = null
    /**
     * Set to an empty list in onCreate. The view model observer replaces it only while it is null
     * or empty.
     */
    private var mListDevice: List<DeviceEntity>? = null
    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    override fun getDarkMode(): Boolean
        = isNightMode

    private lateinit var mDeviceViewModel: DeviceViewModel

    companion object {
        /**
         * The "device_data" key must match the one read in onViewCreated, which force-casts the
         * value to DeviceEntity.
         */
        fun newInstance(device: DeviceEntity): SwitchCurtainFragment {
            val fragment = SwitchCurtainFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog prepared here is shown and dismissed around the connection check in
        // handleShouldGoToAdd.
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
        mListDevice = ArrayList<DeviceEntity>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_switch_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        setupSwipeRefresh(requireView().findViewById(R.id.swipeContainer))

        setupActionDevice()
        if (arguments != null) {
            mDevice = requireArguments().getSerializable("device_data")!! as DeviceEntity
            initData(view, mDevice)
            // Other users see the row without the curtain lookup. mDeviceViewModel then stays
            // uninitialized, which updateBind checks before saving.
            if (!isOwnerOrAdmin()) return
            val homeToken = AppTokenManager.getInstance()
                .getHomeToken(context)
            mDeviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]

            // Only the first loaded device list is used to resolve the bound curtain
            mDeviceViewModel.getDeviceHome(homeToken).observe(getViewLifecycleOwner()) {
                // An empty first emission leaves the list empty, so a later non-empty emission can
                // still fill it and trigger the lookup.
                if (mListDevice == null || mListDevice!!.isEmpty()) {
                    mListDevice = it
                    setupCurtainBind()
                }
            }
        }
        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        // A tap that comes within TIME_CLICK of the last accepted tap is ignored. Otherwise
        // lastClickTime moves forward.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val id = v?.id
        if (id == R.id.btn_back) {
            backFragment(1)
        }
    }

    private fun initData(view: View, device: DeviceEntity?) {
        val name = device?.deviceName ?: ""
        setTitle(view, name)
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager =
            linearLayoutManager
        mAdapter = CurtainSwitchAdapter(requireContext(), isDemoAccount())
        mAdapter?.setItemClickListener(this)
        // A null device counts as connected (false), so the adapter is not marked as disconnected.
        mAdapter?.isMasterDisconnect = device?.isDisconnected ?: false
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter = mAdapter
        var image = ""
        if (device?.getDeviceType() != null) {
            image = device.getDeviceType()?.imageUrl ?: ""
        }
        requireView().findViewById<SimpleDraweeView>(R.id.device_icon)?.setImageURI(image)
    }

    private fun setupEditDevice() {
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.edit_text)
        requireView().findViewById<TextView>(R.id.txt_action)
            ?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
    }

    private fun setupCurtainBind() {
        // Both sides are lowercased before comparing. For example, a bind address "AB12CD" matches
        // a zigbee_macaddress of "ab12cd".
        val id = mDevice?.configurationGatewayClass?.switch_bind_address?.lowercase(Locale.getDefault())
        // If the switch has no bind address or no device matches, this blank entity is what goes
        // to the adapter.
        var deviceCurtain = DeviceEntity()
        if (id != null && !TextUtils.isEmpty(id)) {
            val curtainsList = mListDevice?.filter {
                it.configurationGatewayClass?.zigbee_macaddress?.lowercase(Locale.getDefault()) == id
            }
            // When several devices share the MAC, only the first one in list order is used.
            if (curtainsList != null && curtainsList.size > 0) {
                deviceCurtain = curtainsList[0]
                requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
            }
        }
        mAdapter?.addDevices(arrayListOf(deviceCurtain))
    }


    override fun onAddDevice(position: Int) {
        // The position is ignored. The switch itself goes to the config screen with a null curtain
        // token and the add flag set.
        handleShouldGoToAdd(mDevice!!, null, true)
    }

    override fun onEditDevice(position: Int) {
        val device = mAdapter?.getItem(position)
        if (device != null) {
            // The token of the curtain in the tapped row is passed, so the config screen works on
            // that existing binding.
            val tokenCurtain = device.getDeviceToken()
            handleShouldGoToAdd(mDevice!!, tokenCurtain, false)
        }
    }

    private fun handleShouldGoToAdd(device: DeviceEntity, token: String?, isAddCurtain: Boolean) {
        // The dialog stays up while the connection check runs, and both callbacks dismiss it.
        showProcessDialog()
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                // The config screen receives the switch, the curtain token and the add/edit flag.
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    ConfigBindSwitchFragment.newInstance(device, token, isAddCurtain),
                    com.mukesh.R.id.content, true
                )
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()
            }
        })
    }

    private fun handleGoScreenNotOpenHab() {
        // Returns silently when the fragment is detached, because the alert needs an activity.
        val activity = activity
        if (activity == null) {
            return
        }
        AppUtils.showAlertMsg(
            activity,
            getString(R.string.notification),
            getString(R.string.wng_check_zigbee_connection)
        )
        startThreadGetIp()
    }


    override fun onRefresh() {
        updateConfigCurtain()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msgBindCurtain: MsgBindCurtain?) {
        if (msgBindCurtain == null) {
            return
        }
        updateConfigCurtain()
        EventBus.getDefault().post(MsgAddDevice(true))

    }

    private fun updateConfigCurtain() {
        // With no held device, the detail request uses an empty token.
        val token = mDevice?.deviceToken ?: ""
        // The spinner started here is stopped in updateBind, even when the fetch returns null.
        swipeLayout?.isRefreshing = true
        getDetailDevice(token) {
            updateBind(it)
        }
    }

    private fun updateBind(device: DeviceEntity?) {
        swipeLayout?.isRefreshing = false
        if (device == null) {
            return
        }
        // The fetched entity takes its name, type, type token and area from the held device before
        // it replaces mDevice.
        device.deviceName = mDevice?.getDeviceName()
        device.deviceType = mDevice?.getDeviceType()
        device.deviceTypeToken = mDevice?.getDeviceTypeToken()
        device.area = mDevice?.area
        mDevice = device
        // The curtain is matched again against mListDevice with the new bind address. mListDevice
        // stays empty for users who are not owners or admins.
        setupCurtainBind()
        // The refreshed entity is saved only when the view model exists, which is only for owners
        // or admins opened with arguments.
        if (::mDeviceViewModel.isInitialized) mDeviceViewModel.updateDeviceEntity(mDevice) { }
    }
}

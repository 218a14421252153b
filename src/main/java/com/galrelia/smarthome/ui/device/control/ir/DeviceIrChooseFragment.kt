/*
 * Shows the infrared device types that an IR device can control and opens a brand screen when the
 * user taps one. newInstance puts the device into the arguments. onViewCreated reads that device
 * back, sets up a horizontal grid and asks IrChooseViewModel for the type list. When the list
 * arrives, the types observer chooses between a status message and the grid based on the device
 * state, draws the device image, fills the adapter for owner or admin accounts that are not demo
 * accounts, and passes the list to InfraredViewModel for syncing. onClick and onItemClick share
 * lastClickTime, so a tap on one is ignored too soon after a tap on the other.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.service.vm.device.ir.IrChooseViewModel
import com.galrelia.smarthome.service.vm.ota.OtaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceIrChooseFragment : DeviceBaseFragment(), View.OnClickListener, DeviceIrChooseAdapter.ItemClickListener {

    private lateinit var mInfraredViewModel: InfraredViewModel
    private var mAdapter: DeviceIrChooseAdapter? = null
    private var mIrDevice: DeviceEntity? = null
    /**
     * Set once in onCreate from getSizeScreen. A value above 5.5 gives the grid two rows instead
     * of one.
     */
    private var mScreenSize: Double = 0.0
    /**
     * Lazy, so getString runs only when the firmware-update message is first shown, which is after
     * the fragment is attached.
     */
    private val textUpdate by lazy {
        getString(R.string.device_is_updating_please_try_again)
    }
    private val textDisconnect by lazy {
        getString(R.string.device_is_disconnected)
    }

    /**
     * Starts as an empty list in onCreate and is replaced by each successful result from the types
     * observer. displayData force-unwraps it.
     */
    private var mListDevice: List<InfraredDeviceType>? = null

    /**
     * Scoped to this fragment and created on first access, which is in initDeviceType.
     */
    private val mIrChooseVm: IrChooseViewModel by lazy {
        ViewModelProvider(this).get(IrChooseViewModel::class.java)
    }

    private var mOtaViewModel: OtaViewModel? = null

    companion object {

        fun newInstance(device: DeviceEntity): DeviceIrChooseFragment {
            val fragment = DeviceIrChooseFragment()
            val bundle = Bundle()
            // The key "device_data" must match the key that initDeviceData reads.
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing), false)
        mListDevice = ArrayList()

        mScreenSize = getSizeScreen()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_ir_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root view, so touches do not reach the views
        // behind this fragment.
        view.setOnTouchListener { v, event -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        // The check is strict. For example, 6.0 gives TWO rows, while exactly 5.5 gives ONE.
        val screen = if (mScreenSize > 5.5) {
            DeviceUtils.ROW_SIZE.TWO.row
        } else {
            DeviceUtils.ROW_SIZE.ONE.row
        }
        val lm =
            GridLayoutManager(context, screen, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager =lm
        requireView().findViewById<RecyclerView>(R.id.list_device)?.setHasFixedSize(true)
        mAdapter = DeviceIrChooseAdapter(requireContext(), false)
        mAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter =mAdapter

        // Both ViewModels must exist before initDeviceData and initDeviceType run. Otherwise the
        // OTA refresh is silently skipped, and the types observer hits an uninitialized lateinit.
        mOtaViewModel = ViewModelProvider(this).get(OtaViewModel::class.java)
        mInfraredViewModel = ViewModelProvider(this).get(InfraredViewModel::class.java)

        initDeviceData(view)

        initDeviceType()

        when {
            isOwnerOrAdmin() && !isDemoAccount() -> {
                setupEditDevice()
            }
            else -> {
                // INVISIBLE hides the list but keeps its layout space. The types observer only
                // makes the list VISIBLE again for the same roles checked here.
                requireView().findViewById<RecyclerView>(R.id.list_device)?.visibility =View.INVISIBLE
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        if (update != null) {
            // Only TYPE_DIMENSION_CHANGE messages redraw every item. A null message and any other
            // what value are ignored.
            if (ParamsConstant.TYPE_DIMENSION_CHANGE == update.what) {
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter's callback is removed before the reference is dropped, so the adapter no
        // longer holds on to this fragment's listener.
        mAdapter?.removeCallback()
        mAdapter =null
    }

    /**
     * Nhận về DeviceEntity từ fragment trước đó gửi sang
     * Nếu không có DeviceEntity thì quay lại màn trước, sau đó hiển thị tên thiết bị
     * Nếu chưa có mật khẩu gateway thì yêu cầu làm mới phiên bản thiết bị
     */
    private fun initDeviceData(view: View) {
        if (arguments != null) {
            mIrDevice = arguments?.getSerializable("device_data") as DeviceEntity?
            if (mIrDevice == null) {
                // Execution continues after this call, so the title is still set, using an empty
                // name.
                backFragment(1)
            }
            val name = mIrDevice?.deviceName ?: ""
            setTitle(view, name)

            val otaConfig = AppTokenManager.getInstance().getGatewayPw(context)
            // When no gateway password is stored, a version refresh is requested. If there is no
            // device, an empty DeviceEntity is passed instead.
            if (otaConfig.isNullOrEmpty()) {
                mOtaViewModel?.doRequestCallRefreshVersionDevice(getDevice() ?: DeviceEntity())
            }
        }
    }

    /**
     * Lấy danh sách loại thiết bị hồng ngoại và hiển thị theo trạng thái của thiết bị
     */
    private fun initDeviceType() {
        mIrChooseVm.initRepo(activity)
        // Observing with the view lifecycle stops the dialog updates once the view is destroyed.
        mIrChooseVm.isLoading.observe(viewLifecycleOwner, Observer { loading ->
            if (loading) {
                showProcessDialog()
            } else {
                dismissProcessDialog()
            }
        })

        mIrChooseVm.types.observe(viewLifecycleOwner, Observer { result ->
            if (result is ResultOf.Success) {
                val data = result.value

                // The update state is checked first. A device that is both updating and
                // disconnected shows the update message.
                val isUpdate = mIrDevice != null && mIrDevice!!.isFirmUpdating()
                val isDisconnect = mIrDevice != null && mIrDevice!!.isDisconnected()
                if (isUpdate) {
                    requireView().findViewById<TextView>(R.id.msg_no_device)?.text = textUpdate
                    requireView().findViewById<TextView>(R.id.msg_no_device)?.visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.list_device)?.visibility = View.GONE
                } else if (isDisconnect) {
                    requireView().findViewById<TextView>(R.id.msg_no_device)?.text = textDisconnect
                    requireView().findViewById<TextView>(R.id.msg_no_device)?.visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.list_device)?.visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.msg_no_device)?.visibility = View.GONE
                    if (isOwnerOrAdmin() && !isDemoAccount()) {
                        requireView().findViewById<RecyclerView>(R.id.list_device)?.visibility = View.VISIBLE
                    }
                }
                mListDevice = data
                // This assumes mIrDevice is non-null whenever a successful result arrives.
                DeviceUtils.displayDeviceImage(mIrDevice!!, mListDevice, null, requireView().findViewById<SimpleDraweeView>(R.id.img_device), 150, 150)

                // Non-admins and demo accounts still get the device image and the sync, but the
                // list is never filled.
                if (isOwnerOrAdmin() && !isDemoAccount()) {
                    displayData()
                }

                // Runs for every role. A null list makes the observer return without syncing.
                mInfraredViewModel.syncDeviceType(mListDevice ?: return@Observer)
            }
            if (result is ResultOf.Failure) {
                val error = result.message
                // The message view is shown with whatever text it already has, and the error text
                // goes through showError, with an empty string when there is none.
                requireView().findViewById<TextView>(R.id.msg_no_device)?.visibility = View.VISIBLE
                showError(error ?: "")
            }
        })
        // The request is made only after both observers are attached, so neither the loading state
        // nor the result is missed.
        mIrChooseVm.getListTypes()
    }

    private fun displayData() {
        // The fill waits 500 ms. Only types with isDisplayed are shown. For example, five types
        // with two hidden put three items in the grid.
        mHandler?.postDelayed({

            mAdapter?.setDatas(mListDevice!!.filter { t -> t.isDisplayed }.toMutableList())

            val resId: Int = R.anim.list_layout_anim
            val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(context, resId)
            // The layout animation is assigned after setDatas within the same delayed block.
            requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutAnimation = animation
        }, 500)
    }

    override fun getDevice(): DeviceEntity? {
        return mIrDevice
    }

    override fun onClick(v: View?) {
        // This check and the one in onItemClick compare against the same lastClickTime. A tap
        // inside TIME_CLICK of any earlier accepted tap is dropped.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.btn_right_action -> {
                handleEditAction()
            }
        }
    }

    override fun onItemClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        val device: InfraredDeviceType? = mAdapter?.getItem(position)
        val code = device?.typeCode

        // Without an IR device nothing opens, even though the lookup of the tapped item has
        // already run.
        if (mIrDevice == null) return

        val fm = requireFragmentManager()
        // The brand screen gets both the IR device and the tapped type.
        val brand = DeviceIrBrandFragment.newInstance(mIrDevice!!, device!!)
        FragmentUtils.addFragment(fm, brand, com.mukesh.R.id.content, true)
    }

    private fun setupEditDevice() {
        // Edit actions come from the base class's setupActionDevice.
        setupActionDevice()
    }
}

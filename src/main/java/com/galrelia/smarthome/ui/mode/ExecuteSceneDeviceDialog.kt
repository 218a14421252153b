/*
 * Shows a dialog that turns a list of item strings from its arguments into a list of the matching
 * home devices. newInstance packs the strings, a title and a dashboard flag into the arguments,
 * and onCreateView unpacks them. onViewCreated sets up the RecyclerView adapter with icon and
 * infrared type lists, then observes the home's devices from DeviceViewModel. Each emission
 * resolves every item string to a device, or to a placeholder entity, and hands the results to the
 * adapter through handleResponse. Close, Back and the close branch of the observer all dismiss the
 * dialog; unless it was opened from the dashboard, they also trigger the activity's back press.
 */
package com.galrelia.smarthome.ui.mode

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class ExecuteSceneDeviceDialog : DialogFragment() {
    private var mDeviceAdapter: ExecuteSceneDeviceAdapter? = null
    /**
     * The ViewModel is scoped to this fragment, so it is created on first access inside
     * onViewCreated and lives as long as the fragment does.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }
    private var mMapCommand: HashMap<String, String>? = null
    /**
     * Rebuilt from scratch on every LiveData emission, so entries from an earlier emission never
     * pile up.
     */
    private var mDeviceEntities: MutableList<DeviceEntity>? = null
    /**
     * Starts empty in onCreate and is replaced from the arguments in onCreateView; it stays empty
     * when the key is missing.
     */
    private var mItemNames: MutableList<String>? = null
    private var mSmartName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMapCommand = HashMap()
        mItemNames = ArrayList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without arguments, the defaults from onCreate stay in place and mSmartName stays null.
        arguments?.let {
            mItemNames = it.getStringArrayList(KEY_FAILED_DEVICES) ?: ArrayList()
            mSmartName = it.getString(KEY_SMART_NAME) ?: ""
        }
        return inflater.inflate(R.layout.dialog_execute_scene_device_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nullable: it is null when there are no arguments, and only an explicit true takes the
        // dismiss-only branch.
        val isFromDashboard = this.arguments?.getBoolean(IS_FROM_DASH_BOARD)
        requireView().findViewById<Button>(R.id.btnClose)?.setOnClickListener {
            if (isFromDashboard == true) {
                dismissAllowingStateLoss()
            } else {
                dismissAllowingStateLoss()
                // After dismissing, the back press makes the host activity go back as well, which
                // leaves the screen behind the dialog.
                activity?.onBackPressed()
            }
        }

        // Returning true consumes every touch on the root view.
        view.setOnTouchListener { _, _ -> true }

        requireView().findViewById<MaterialTextView>(R.id.scene_name)?.text = mSmartName
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rcvListDevice)?.layoutManager = layoutManager
        // The adapter stays null if the fragment has no context; every later adapter call is
        // null-safe except the one in handleResponse.
        mDeviceAdapter = context?.let {
            ExecuteSceneDeviceAdapter(it)
        }

        // Type lists are passed only when non-empty, so the adapter keeps whatever it had before
        // for an empty list.
        IconDeviceTypeService.getIconDeviceTypeList().takeIf { it.isNotEmpty() }?.let {
            mDeviceAdapter?.addIconDeviceTypes(it)
        }

        IrDeviceTypeService.getInfraredDeviceTypeList().takeIf { it.isNotEmpty() }?.let {
            mDeviceAdapter?.addListDeviceType(it)
        }

        // The adapter is attached after the type lists are added, so rows bound later can resolve
        // icons and infrared types.
        requireView().findViewById<RecyclerView>(R.id.rcvListDevice)?.adapter = mDeviceAdapter

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // The block only runs when both the device list and the item names are non-empty;
        // otherwise an emission changes nothing.
        mDeviceViewModel!!.getDeviceHome(homeToken).observe(viewLifecycleOwner) { deviceResult ->
            if (!deviceResult.isNullOrEmpty() && !mItemNames.isNullOrEmpty() == true) {
                LogUtils.d("DeviceFailed: ${Gson().toJson(mItemNames)}")
                mDeviceEntities = mutableListOf()
                // Each item gives exactly one entity, so list positions follow the item order.
                // Matching runs two passes: first an exact deviceToken or a gateway-JSON
                // substring, then an item-channel-link-JSON substring. For example, an item "abc"
                // matches a device whose token is "abc" in the first pass, before any link JSON is
                // checked.
                mItemNames?.forEach { item ->
                    val device = deviceResult.firstOrNull {
                        (it.deviceToken == item || it.configurationGatewayJson?.contains(item) == true)
                    } ?: deviceResult.firstOrNull {
                        it.itemChannelLinkJson?.contains(item) == true
                    }

                    // An unmatched item still gets a row; its name says whether the current user
                    // is a member of the home.
                    if (device == null) {
                        val nonExistentDevice = DeviceEntity().apply {
                            deviceName = if (isMember()) {
                                getString(R.string.device_not_authorized)
                            } else {
                                getString(R.string.unknown_device)
                            }
                        }
                        mDeviceEntities!!.add(nonExistentDevice)
                    } else {
                        // Only these five fields are copied, so the shown entity is a fresh object
                        // and the observed list itself is not changed.
                        val dv = DeviceEntity().apply {
                            deviceToken = device.deviceToken
                            deviceTypeToken = device.deviceTypeToken
                            deviceName = device.deviceName
                            deviceType = device.deviceType
                            configurationGatewayClass = device.configurationGatewayClass
                        }

                        // For this curtain type, a channel suffix is added once. For example, a
                        // device "Living" with an item containing "switch2" becomes "Living - "
                        // plus the channel_2 text, unless the name already contains that text.
                        if (item.contains(ThingType.Curtain2LayerNew.type)) {
                            if ((item.contains("command1") || item.contains("switch1")) && !dv.deviceName!!.contains(
                                    getString(
                                        R.string.channel_1
                                    )
                                )
                            ) {
                                dv.deviceName = "${device.deviceName} - ${
                                    (getString(
                                        R.string.channel_1
                                    ))
                                }"
                            } else if ((item.contains("command2") || item.contains("switch2")) && !dv.deviceName!!.contains(
                                    getString(R.string.channel_2)
                                )
                            ) {
                                dv.deviceName = "${device.deviceName} - ${
                                    (getString(
                                        R.string.channel_2
                                    ))
                                }"
                            }
                        }

                        mDeviceEntities!!.add(dv)
                    }
                }

                if (mDeviceEntities.isNullOrEmpty()) {
                    if (isFromDashboard == true) {
                        dismissAllowingStateLoss()
                    } else {
                        dismissAllowingStateLoss()
                        activity?.onBackPressed()
                    }
                } else {
                    // handleResponse replaces the adapter's rows with the freshly built list.
                    handleResponse()
                }
            }
        }

        view?.apply {
            // Focus is needed so that this key listener receives the Back key.
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isFromDashboard == true) {
                        dismissAllowingStateLoss()
                    } else {
                        dismissAllowingStateLoss()
                        activity?.onBackPressed()
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Releasing the adapter field and detaching it from the RecyclerView drops the adapter's
        // rows once the dialog is gone.
        mDeviceAdapter = null
        requireView().findViewById<RecyclerView>(R.id.rcvListDevice)?.adapter = null
    }

    private fun handleResponse() {
        // The adapter is cleared first, so repeated emissions show only the latest result.
        mDeviceAdapter?.clear()

        if (!mDeviceEntities.isNullOrEmpty()) {
            mDeviceAdapter!!.addDatas(mDeviceEntities!!)
        }
    }

    fun isMember(): Boolean {
        // Without a context the user is treated as not a member, so unmatched items are labelled
        // as unknown devices.
        context ?: return false
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        return UserPreferencesUtils.isMember(context, homeToken)
    }

    companion object {
        private const val KEY_FAILED_DEVICES = "failed_devices"
        private const val KEY_SMART_NAME = "smart_name"
        private const val IS_FROM_DASH_BOARD = "is_from_dash_board"

        fun newInstance(
            failureList: ArrayList<String>,
            smartName: String,
            isFromDashboard: Boolean,
        ): ExecuteSceneDeviceDialog {
            // Held strongly so the arguments stay on the returned dialog
            val dialog = ExecuteSceneDeviceDialog()
            // The three keys written here are the same ones read in onCreateView and
            // onViewCreated.
            val args = Bundle()
            args.putBoolean(IS_FROM_DASH_BOARD, isFromDashboard)
            args.putStringArrayList(KEY_FAILED_DEVICES, failureList)
            args.putString(KEY_SMART_NAME, smartName)
            dialog.arguments = args
            return dialog
        }
    }
}

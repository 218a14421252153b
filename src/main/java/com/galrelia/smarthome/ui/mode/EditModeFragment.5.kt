package com.galrelia.smarthome.ui.mode

import android.os.Bundle
import android.text.TextUtils
import android.content.res.Configuration
import android.view.View
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest
import com.galrelia.smarthome.service.scene.GenCommandService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.SaveAsNameDialog
import com.galrelia.smarthome.ui.mode.add.ICommandGenerationListener
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener, AutoAdapter.ItemClickListener {
    
    companion object {
        /**
         * The "mode_data" and "area_token" keys must match the ones read back from the arguments.
         */
        fun newInstance(mode: ModeHomeInfo, areaToken: String): Fragment {
            val fragment = EditModeFragment()
            val bundle = Bundle().apply {
                putSerializable("mode_data", mode)
                putString("area_token", areaToken)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mModeInfo: ModeHomeInfo? = null
    private var mIds: List<String?>? = null
    private var mAreaToken: String? = ""
    private var mListDeviceBefore: List<DeviceEntity>? = null
    private var mModeNameMap: List<String>? = null
    private var mListDevice: MutableList<DeviceEntity>? = null
    private var mCoordinatorDevice: DeviceEntity? = null
    private var mAdapter: DeviceModeAdapter? = null
    private var mAutoAdapter: AutoAdapter? = null
    private var deviceModeFragment: WeakReference<DeviceModeFragment>? = null
    private var mImageId: String? = null
    private var mAvatarRes: String? = null
    private var mGenerateDeviceCommand: GenCommandService? = null
    private var mMapCommand: HashMap<String, String>? = null

    /**
     * The ids are de-duplicated before being passed on, and mIds must be non-null at this point.
     */
    private fun transitToSetupDevice() {
        deviceModeFragment = WeakReference(
            DeviceModeFragment.newInstance(mIds!!.distinct(), mAreaToken)
        )
        FragmentUtils.addFragment(
            requireFragmentManager(),
            deviceModeFragment!!.get()!!,
            com.mukesh.R.id.content,
            true
        )
    }

    private fun getDeviceOfModes(mode: ModeHomeInfo?): Job = launch {
    }

    /**
     * Expects "key=value" pairs joined by ";". It returns "" unless there are at least two
     * distinct keys. With duplicate keys, the last one wins. For example, "ruleId=7;type=a"
     * returns "7", while "ruleId=7" returns "" because it has no ";".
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
                // Save-as passes isEditMode = false, which skips the confirm dialog and creates a
                // new mode instead of updating this one.
                attemptSaveMode(name, false)
            }

            override fun onCancel() {
                // Do nothing
            }
        })
        dialog.show(requireFragmentManager(), "SaveAs")
    }

    /**
     * Checks run in order (empty, length, allowed characters, duplicate name, content,
     * connectivity), and each failure shows an alert and returns. Only the first four focus the
     * name field. An empty inputName falls back to the trimmed text of the name field.
     */
    private fun attemptSaveMode(inputName: String = "", isEditMode: Boolean = true) {
        var name = inputName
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
        // Names are compared case-insensitively. When saving as a new mode, the current mode's own
        // name is also rejected, so the copy cannot reuse it.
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
        val deviceCount = mAdapter?.datas?.size ?: 0
        val autoCount = mAutoAdapter?.datas?.size ?: 0
        // A count of one is treated as empty, so at least one adapter must hold two or more
        // entries for the save to go ahead.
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

    private fun showDialogSaveInfo(name: String, isEditMode: Boolean = true) {
        if (isEditMode) {
            val dialog = ChooseDialog.newInstance(
                getString(R.string.update_mode),
                getString(R.string.update_mode_msg)
            )
            dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    // The name is written into mModeInfo only on confirm; cancelling leaves it
                    // unchanged.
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
        val temp = updateModeBeforeSave(data)
        // Entries without a deviceTypeToken are dropped from the devices, and autos without a rule
        // are dropped.
        var lstDevice: MutableList<DeviceEntity>? = mAdapter?.datas?.filter { !it.deviceTypeToken.isNullOrEmpty() }?.toMutableList()
        val lstAutos: MutableList<DeviceEntity>? = mAutoAdapter?.datas?.filter { it.rule != null }?.toMutableList()

        if (isEditMode) {
            if (!mListDeviceBefore.isNullOrEmpty()) {
                if (lstDevice == null) {
                    lstDevice = mutableListOf()
                }
                // Devices present before editing but no longer listed are appended with status
                // DELETING, so their commands mark them for removal. This relies on DeviceEntity
                // equality. For example, before [A, B, C] and now [A] gives [A, B, C], with B and
                // C marked DELETING.
                val deviceDiff = mListDeviceBefore!! - lstDevice
                if (deviceDiff.isNotEmpty()) {
                    for (device in deviceDiff) {
                        device.zigbeeStatus = "DELETING"
                    }
                    lstDevice.addAll(deviceDiff)
                }
            }
        }

        // Autos are merged only when the device list exists. If mAdapter is null, the autos are
        // not passed on.
        if (!lstAutos.isNullOrEmpty() && lstDevice != null) {
            lstDevice.addAll(lstAutos)
        }
        if (!lstDevice.isNullOrEmpty()) {
            updateCommandDevices(lstDevice)
        }
        // The service is built from mListDevice and mMapCommand, which must both be non-null here.
        // The filtered lstDevice is handed over separately below.
        mGenerateDeviceCommand = GenCommandService(
            this@EditModeFragment,
            mGson,
            mListDevice!!,
            mMapCommand!!,
            object : ICommandGenerationListener {
                override fun onGenSuccess(commands: MutableList<Command>) {
                    LogUtils.d("onGenSuccess: " + mGson.toJson(commands))
                    if (isEditMode) {
                        if (commands.isNotEmpty()) {
                            for (command in commands) {
                                // In edit mode, commands that previously failed to delete are set
                                // back to DELETING so the delete is attempted again.
                                if ("DELETE_FAILED" == command.zigbeeStatus) {
                                    command.zigbeeStatus = "DELETING"
                                }
                            }
                        }
                        temp.commands = commands
                        callApiUpdateScene(temp)
                    } else {
                        if (commands.isNotEmpty()) {
                            for (command in commands) {
                                // A newly created scene carries no per-command status, so every
                                // status is cleared.
                                command.zigbeeStatus = null
                            }
                        }
                        temp.commands = commands
                        val owner = AppTokenManager.getInstance().getCustomerToken(context)
                        val home = AppTokenManager.getInstance().getHomeToken(context)
                        val name = temp.name
                        // Without a coordinator device, the upper-cased Coordinator type and an
                        // empty token are sent.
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
        if (lstDevice != null) {
            // Nothing is generated when the device adapter is null, so neither onGenSuccess nor an
            // API call follows.
            mGenerateDeviceCommand?.handleDataIfNeedSplit(lstDevice)
        }
    }
}

/*
 * Turns the device popup menu's action ids into user flows: rename, delete, move to another room,
 * remove from a room, and opening device or camera configuration screens. DevicePopupPresenter
 * calls back into onActionClick, which picks a flow. Each flow opens a dialog, and on confirm
 * either hands off to callUpdateDevice or callApiDelete, or makes its own API call through
 * ApiCallListener. A progress dialog is shown before each request and dismissed in each callback.
 * Successful changes are written to the fragment-scoped DeviceViewModel and announced on the
 * default EventBus. The rename and delete dialogs are kept in fields so that onPause can dismiss
 * them.
 */
package com.galrelia.smarthome.base

import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgUpdateDevice
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.UpdateAssignRequest
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DevicePopupPresenter
import com.galrelia.smarthome.ui.device.LedInsAndVibrationFragment
import com.galrelia.smarthome.ui.device.camera.CameraConfigRecordVideoFragment
import com.galrelia.smarthome.ui.device.camera.schedule.HistoryScheduleCameraFragment
import com.galrelia.smarthome.ui.device.camera.storage.detail.CameraStorageDetailFragment
import com.galrelia.smarthome.ui.device.camera.view.CameraConfigCameraDeviceFragment
import com.galrelia.smarthome.ui.device.control.zigbee.AddVirtualSmartPlugFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.DeviceLocationFragment
import com.galrelia.smarthome.ui.dialog.EditNameDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.VerifyUtils
import org.greenrobot.eventbus.EventBus

abstract class BaseActionDeviceFragment : BaseFragmentControl(), DevicePopupPresenter.ActionListener {
    /**
     * Created on first access and scoped to this fragment, so all flows here share one
     * DeviceViewModel instance.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy { ViewModelProvider(this).get(DeviceViewModel::class.java) }
    /**
     * The presenter gets this fragment as its ActionListener, so its menu clicks come back through
     * onActionClick.
     */
    protected val mDevicePopupPresenter: DevicePopupPresenter by lazy { DevicePopupPresenter(this) }
    /**
     * Held as a field so onPause can dismiss it and the save listener can read the typed name; it
     * is set to null once a valid name is handed to doSaveDevice.
     */
    var editNameDialog: EditNameDialog? = null
    var deleteDeviceDialog: ChooseDialog? = null

    override fun onActionClick(actionId: Int, device: DeviceEntity) {
        onDeviceActionClick(actionId, device)
    }

    // Action ids come from the device popup menu
    private fun onDeviceActionClick(actionId: Int, device: DeviceEntity) {
        // Action ids not listed here are ignored.
        when (actionId) {
            DevicePopupPresenter.ACTION_EDIT_NAME_DEVICE -> {
                showPopupEditDevice(device)
            }
            DevicePopupPresenter.ACTION_DELETE_DEVICE -> {
                showPopupDeleteDevice(device)
            }
            DevicePopupPresenter.ACTION_LOCATION_CHANGE_DEVICE -> {
                showDialogChangeLocation(device)
            }
            DevicePopupPresenter.ACTION_REMOVE_DEVICE -> {
                showDialogRemoveDevice(device)
            }
            DevicePopupPresenter.ACTION_CONFIG_DEVICE -> {
                transitToConfigDevice(device)
            }
        }
    }

    protected fun showPopupEditDevice(device: DeviceEntity?) {
        device?: return
        // A null type token is compared as an empty string. Devices whose type equals
        // ThingType.VirtualDevice.type open a full editor screen in R.id.content instead of the
        // rename dialog.
        if ((device.deviceTypeToken ?:"") == ThingType.VirtualDevice.type) {
            // The hub id and item name come from the device's gateway configuration map under the
            // keys "parent_uid" and "item_name".
            val hubId = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "parent_uid")
            val itemName = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "item_name")
            FragmentUtils.addFragment(
                requireFragmentManager(),
                AddVirtualSmartPlugFragment.newInstance(hubId, itemName, device),
                R.id.content,
                true
            )
        } else {
            try {
                val name = device.deviceName ?: ""
                editNameDialog = EditNameDialog.Builder().setMsg(name).build()
                // Because the dialog is not cancelable, back presses and outside touches do not
                // close it; it closes through its own buttons or through onPause.
                editNameDialog?.isCancelable = false
                editNameDialog?.setSaveListener(object : EditNameDialog.SaveActionListener {
                    override fun onSave(name: String) {
                        // The name is read back from the dialog rather than from the onSave
                        // argument.
                        val newName = editNameDialog?.getNewName()
                        // On a null or empty name an alert is shown and the dialog stays open, so
                        // the user can correct the name.
                        if (TextUtils.isEmpty(newName)) {
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.device_name_invalid)
                            )
                        } else {
                            // After the empty check, the name must also pass VerifyUtils' regex;
                            // otherwise an alert about special characters is shown and nothing is
                            // saved.
                            if (VerifyUtils.isMatchingNameRegex(newName)) {
                                // The dialog is passed in so doSaveDevice can dismiss it before
                                // the field is cleared on the next line.
                                doSaveDevice(newName, device, editNameDialog)
                                editNameDialog = null
                            } else {
                                AppUtils.showAlertMsg(
                                    requireContext(),
                                    getString(R.string.notification),
                                    getString(R.string.device_name_not_allow_contain_special_character)
                                )
                            }
                        }
                    }
                })
                editNameDialog?.show(requireFragmentManager(), "EditDevice")
            } catch (ex: NullPointerException) {
                dismissProcessDialog()
                showError(getString(R.string.unknown_error))
            }
        }
    }

    override fun onPause() {
        // Each dialog is dismissed only while its window is actually showing, and this happens
        // before super.onPause so no dialog outlives the paused screen.
        if (editNameDialog != null && editNameDialog?.dialog != null && editNameDialog!!.dialog!!.isShowing) {
            editNameDialog?.dismiss()
        }
        if (deleteDeviceDialog != null && deleteDeviceDialog?.dialog != null && deleteDeviceDialog!!.dialog!!.isShowing) {
            deleteDeviceDialog?.dismiss()
        }
        super.onPause()
    }

    private fun doSaveDevice(
        newName: String?, device: DeviceEntity,
        editNameDialog: DialogFragment?
    ) {
        // The edit dialog is closed first, then the progress dialog is set up and shown with the
        // same arguments doDeleteDevice uses, and only then does the update request start.
        editNameDialog?.dismiss()
        initProgressDialog(getString(R.string.processing), false)
        showProcessDialog(
            false,
            true,
            10000,
            getString(R.string.wating_update_device)
        )
        callUpdateDevice(newName, device)
    }

    protected fun showPopupDeleteDevice(device: DeviceEntity?) {
        device?: return
        // Cancelling does nothing; only onConfirmed starts the deletion.
        deleteDeviceDialog = ChooseDialog
            .newInstance(
                getString(R.string.delete_device),
                getString(R.string.msg_delete_device)
            )
        deleteDeviceDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                doDeleteDevice(device)
            }

            override fun onCancel() {
            }
        })
        deleteDeviceDialog?.show(requireFragmentManager(), "DeleteDevice")
    }

    private fun doDeleteDevice(device: DeviceEntity?) {
        // showPopupDeleteDevice already returns early on null, so from that path this branch is
        // not reached.
        if (device == null) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.unknown_error)
            )
        } else {
            initProgressDialog(getString(R.string.processing), false)
            showProcessDialog(
                false,
                true,
                10000,
                getString(R.string.wating_update_device)
            )
            callApiDelete(device)
        }
    }

    protected fun showDialogChangeLocation(device: DeviceEntity) {
        // The location dialog returns the chosen area token through onConfirmedChange, and onError
        // shows a network-instability message.
        val changeLocationDialog = DeviceLocationFragment.newInstance(device)
        changeLocationDialog.setOnConfirmListener(object : DeviceLocationFragment.OnConfirmListener {
            override fun onConfirmedChange(device: DeviceEntity, areaTokenNew: String) {
                callApiChangeLocation(device, areaTokenNew)
            }

            override fun onCancel() {
            }

            override fun onError() {
                showError(getString(R.string.network_is_not_stable))
            }

        })
        changeLocationDialog.show(requireFragmentManager(), "Delete")
    }

    /**
     * device.token is used as the device token and device.deviceToken as the assignment token. All
     * three tokens must be non-empty, otherwise a system-error alert is posted to the UI thread,
     * and nothing is shown if the fragment has no activity.
     */
    private fun callApiChangeLocation(device: DeviceEntity?, roomToken: String?) {
        val apiToken = AppTokenManager.getInstance().getAccessToken(context)
        val deviceToken = device?.token
        val deviceAssignmentToken = device?.deviceToken
        if (device == null || deviceToken.isNullOrEmpty() || roomToken.isNullOrEmpty() || deviceAssignmentToken.isNullOrEmpty()) {
            activity?.runOnUiThread(Runnable {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.system_error)
                )
            })
            return
        }
        // The progress dialog is shown only after validation passes, so the early return never
        // leaves it open.
        showProcessDialog()
        // The constructor arguments are the room token, then the assignment token, then the device
        // token.
        val changeLocationRequest = UpdateAssignRequest(roomToken, deviceAssignmentToken, deviceToken)
        val call = ApiUtils.getDeviceService().updateAssignment(
            apiToken,
            deviceToken,
            changeLocationRequest
        )
        ApiCallListener.callApi(activity, call, "ChangeLocation", object:
            ApiResponseListener<BaseResponse<DeviceEntity>> {
            override fun success(strApiName: String?, response: BaseResponse<DeviceEntity>?) {
                dismissProcessDialog()
                // A null response or a response whose isSuccess is not true falls to the error
                // branch, which shows the server message or an empty string.
                if (response?.isSuccess == true) {
                    // The local copy is updated with the new room first, then the server's
                    // returned entity is broadcast.
                    onChangeSuccess(device, roomToken)
                    updateDetailDevice(response.data)
                } else {
                    showError(response?.message?: "")
                }
            }

            override fun error(strApiName: String?, error: String?) {
                dismissProcessDialog()
                showError(error?: "")
            }

            override fun failure(strApiName: String?, message: String?) {
                dismissProcessDialog()
                showError(message?: "")
            }

        })
    }

    private fun updateDetailDevice(deviceResponse: DeviceEntity?) {
        // The entity may be null when the server response has no data; it is posted as-is.
        val msgUpdateDevice = MsgUpdateDevice(deviceResponse)
        EventBus.getDefault().post(msgUpdateDevice)
    }

    private fun onChangeSuccess(device: DeviceEntity?, roomToken: String?) {
        // Mutates the caller's entity in place and stores it with no completion listener, so the
        // success dialog appears without waiting for the write.
        device?.setAreaToken(roomToken)
        mDeviceViewModel?.updateDeviceEntity(device, null)
        val changeLocationSuccessDialog = AcceptDialog.newInstance(
            getString(R.string.notification), getString(R.string.change_location_success),
            getString(R.string.ok)
        )
        changeLocationSuccessDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                // Subscribers are told to refresh only when the user taps OK on the success
                // dialog, not when the change succeeds.
                val msgChangeLocation = MsgAddDevice(true, false)
                EventBus.getDefault().post(msgChangeLocation)
            }
        })
        changeLocationSuccessDialog.show(requireFragmentManager(), "Confirm")
    }

    /**
     * Builds a one-element list pairing the device token with its assignment token, which is the
     * shape DeviceAreaRequest expects.
     */
    private fun getAreaAddDeviceList(deviceEntity: DeviceEntity): ArrayList<UpdateDeviceArea> {
        val deviceAddSmartGardens = ArrayList<UpdateDeviceArea>()
        val deviceAddSmartGarden =
            UpdateDeviceArea(
                deviceEntity.token,
                deviceEntity.deviceToken
            )
        deviceAddSmartGardens.add(deviceAddSmartGarden)
        return deviceAddSmartGardens
    }

    /**
     * Moves a device out of its current room. The request is sent with the device's current
     * areaToken. On success the local entity's area token becomes the home token, it is persisted,
     * and only after the write completes is the room-update Message posted and the progress dialog
     * dismissed.
     */
    private fun removeDevicesRoom(deviceEntity: DeviceEntity) {
        showProcessDialog()
        val areaToken = deviceEntity.areaToken
        val apiToken = AppTokenManager.getInstance().getAccessToken(context)
        val deviceAddSmartGardens =
            getAreaAddDeviceList(deviceEntity)
        val request = DeviceAreaRequest(deviceAddSmartGardens)
        val call = ApiUtils.getAreaService()
            .updateDeviceAreaOutRoom(
                apiToken,
                AppTokenManager.getInstance().getHomeToken(context),
                areaToken,
                request
            )
        // The same name is used to tag the call and to recognise its token-refresh callback.
        val strName = "API_NAME_REMOVE_DEVICE_ROOM"
        ApiCallListener.callApi(activity, call, strName, object : ApiResponseListener<BaseResponse<Any>> {
            override fun success(strApiName: String, response: BaseResponse<Any>) {
                // On failure the progress dialog is dismissed here. On success it stays up until
                // the database write finishes.
                if (response.isSuccess != true) {
                    dismissProcessDialog()
                    showError(response.message ?: "")
                    return
                }
                val entities: ArrayList<DeviceEntity> = ArrayList<DeviceEntity>()
                deviceEntity.setAreaToken(AppTokenManager.getInstance().getHomeToken(context))
                entities.add(deviceEntity)
                // The entity has the home token as its area token before it is persisted, so local
                // state shows the device back at home level.
                mDeviceViewModel!!.updateDeviceEntities(entities, object : OnExecuteCompleteListener {
                    override fun onExecuteCompleted() {
                        val message = Message()
                        // Notifies listeners that a device was removed from its room
                        message.what = ParamsConstant.ROOM_DEVICE_UPDATED
                        EventBus.getDefault().post(message)
                        dismissProcessDialog()
                    }
                })
            }

            override fun error(strApiName: String, error: String) {
                dismissProcessDialog()
                showError(error)
            }

            override fun failure(strApiName: String, message: String) {
                dismissProcessDialog()
                showError(message)
            }

            // After a token refresh the whole method runs again. It re-reads the access token and
            // still has the original areaToken, because that is only changed on success.
            override fun refreshTokenCompleted(strApiName: String) {
                if (strName == strApiName) {
                    removeDevicesRoom(deviceEntity)
                }
            }
        })
    }

    protected fun transitToConfigCameraDevice(device: DeviceEntity?) {
        device?: return
        // The new screen is added into the same container that holds this fragment's view.
        // requireView throws if the view is gone, and the cast throws if the parent is not a
        // ViewGroup.
        val parentId = (requireView().parent as (ViewGroup)).id
        FragmentUtils.addFragment(requireFragmentManager(),
            CameraConfigCameraDeviceFragment.newInstance(device), parentId, true)
    }

    protected fun transitToConfigCameraStorageDevice(device: DeviceEntity?) {
        device?: return
        val parentId = (requireView().parent as (ViewGroup)).id
        FragmentUtils.addFragment(requireFragmentManager(),
            CameraStorageDetailFragment.newInstance(deviceEntity = device), parentId, true)
    }

    protected fun transitToConfigCameraRecordVideo(device: DeviceEntity?) {
        device?: return
        val parentId = (requireView().parent as (ViewGroup)).id
        FragmentUtils.addFragment(requireFragmentManager(),
            CameraConfigRecordVideoFragment.newInstance(device), parentId, true)
    }

    protected fun transitToSettingScheduleWarningCamera(device: DeviceEntity?) {
        device?: return
        val parentId = (requireView().parent as (ViewGroup)).id
        FragmentUtils.addFragment(requireFragmentManager(),
            HistoryScheduleCameraFragment.newInstance(device), parentId, true)
    }

    override fun transitToConfigDevice(device: DeviceEntity?) {
        device?: return
        var parentId = (requireView().parent as (ViewGroup)).id
        // When this fragment sits inside the home view pager, the configuration screen is added to
        // R.id.content instead of the pager container.
        parentId = if (parentId == R.id.home_viewpager) {
            R.id.content
        } else {
            parentId
        }
        FragmentUtils.addFragment(requireFragmentManager(),
            LedInsAndVibrationFragment.newInstance(device), parentId, true)
    }

    /**
     * Open so subclasses can change how removal from a room is confirmed. Confirming calls
     * removeDevicesRoom and cancelling does nothing.
     */
    protected open fun showDialogRemoveDevice(device: DeviceEntity){
        val removeDeviceRoomDialog = ChooseDialog.newInstance(
            getString(R.string.remove_device_from_room), getString(R.string.room_remove_device_confirm_message)
        )
        removeDeviceRoomDialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                removeDevicesRoom(device)
            }

            override fun onCancel() { }
        })
        removeDeviceRoomDialog.show(requireFragmentManager(), "DeleteDevice")
    }

}

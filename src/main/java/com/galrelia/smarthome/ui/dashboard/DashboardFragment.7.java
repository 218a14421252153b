package com.galrelia.smarthome.ui.dashboard;
import android.text.TextUtils;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.air.AirData;
import com.galrelia.smarthome.service.model.mode.ExecuteSceneResult;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/*
 * Dashboard screen: scene execution feedback, device state updates from MQTT
 * and per-device value handling.
 */
public class DashboardFragment extends BaseFragmentControl
        implements StatusAdapter.ItemClickListener, ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {

    private static final String TAG;
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    private UpdateStateSpAsync mUpdateStateSpAsync;
    private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
    private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;
    private FindMasterIrDevice mFindMasterIrDevice;

    private List<ModeHomeInfo> mModeItems;
    private String mSceneName = "";
    private Runnable mExecuteSceneTimeOut;
    private boolean isExecuteSceneCompleted = false;

    private DeviceViewModel mDeviceViewModel;
    private volatile List<DeviceEntity> mDeviceEntities;
    private DeviceListAdapter mDeviceChooseAdapter;

    private void executeScenesOpenHab(String uuid) {
        showProcessDialog(false);
        Call callService = ApiUtils.getModeServiceOpenHab(getServerOpenHabIp()).executeModeOpenHab(uuid);
        ApiCallListener.callApi(requireActivity(), callService, "ExecuteModeOpenHab", new ApiResponseListener<Void>() {
            @Override
            public void success(String tag, Void response) {
                updateStateMode(true, "");
            }

            @Override
            public void error(String tag, String des) {
                Log.d(TAG, tag + " error: " + des);
                // The error text is matched for "404", and a match is reported as a missing scene
                // instead of going through updateStateMode.
                if (des.contains("404")) {
                    // Toast "Scene is not exists"
                    CustomToast.makeText(requireActivity(), "\"" + mSceneName + "\" "
                            + getString(R.string.scene_not_exits).toLowerCase(), 0, CustomToast.TypeToast.ERROR).show();
                    // The completed flag is cleared so the next scene result is not suppressed.
                    isExecuteSceneCompleted = false;
                    dismissProcessDialog();
                } else {
                    updateStateMode(false, des);
                }
            }

            @Override
            public void error(String tag, int reCode) {
                // Only 404 and 503 produce user feedback on this path.
                if (reCode == 404 || reCode == 503) {
                    updateStateMode(false, getString(R.string.no_response_from_device));
                }
            }

            @Override
            public void failure(String tag, String des) {
                Log.d(TAG, tag + " failure: " + des);
                updateStateMode(false, des);
            }
        }, "error");
    }

    @Override
    protected void handleExecuteSceneResult(String s) {
        super.handleExecuteSceneResult(s);

        ExecuteSceneResult executeSceneResult = new Gson().fromJson(s, ExecuteSceneResult.class);
        List<String> listSceneIr = getListSceneID();
        LogUtils.d("isExecuteSceneCompleted:" + isExecuteSceneCompleted +
                ", mqttData:" + executeSceneResult + ", listSceneIr:" + listSceneIr);

        // Results arriving while the flag is set are ignored entirely, including their alerts and
        // toasts.
        if (executeSceneResult != null && !isExecuteSceneCompleted) {
            HashMap<String, String> messResults = executeSceneResult.getResults();

            if (!messResults.isEmpty()) {
                // Every result entry whose value is not "SUCCESS" (any case) counts as a failed
                // device, keyed by its map key. For example, {a: SUCCESS, b: ERROR, c: success}
                // yields [b], so the singular message is used.
                List<String> messError = Stream.of(messResults)
                        .filter(i -> !"SUCCESS".equalsIgnoreCase(i.getValue()))
                        .map(Map.Entry::getKey)
                        .toList();

                if (messError != null && !messError.isEmpty()) {
                    int size = messError.size();
                    String mess = "\"" + executeSceneResult.getName() + "\" ";
                    if (size == 1)
                        mess += getString(R.string.exec_successfully_device_error);
                    else
                        mess += getString(R.string.exec_successfully_device_error_n, size);

                    if (getActivity() != null) {
                        String title = getString(R.string.scene) + ": " + executeSceneResult.getName();
                        // A member only sees results of scenes in its own list
                        String syncId = executeSceneResult.getSyncId();
                        // Returning here also skips the timeout cancellation and the completed
                        // flag below, so the pending 30 second timeout stays armed.
                        if (isMember() && syncId != null && !listSceneIr.contains(syncId)) return;
                        ((DashboardActivity) getActivity())
                                .displayAlertExecSceneFailed(mess, (ArrayList<String>) messError, title, "");
                        if (getMHandler() != null) {
                            // The failure alert is removed automatically after 5 seconds.
                            getMHandler().postDelayed(
                                    () -> ((DashboardActivity) getActivity()).removeAlert(),
                                    5000);
                        }
                    }
                } else {
                    FragmentActivity activity = requireActivity();
                    if (activity != null) {
                        LogUtils.d("DashboardFragment " + "exec_success");
                        String syncId = executeSceneResult.getSyncId();
                        if (isMember() && syncId != null && !listSceneIr.contains(syncId)) return;
                        CustomToast.makeText(activity, "\"" + executeSceneResult.getName() + "\" "
                                        + getString(R.string.exec_successfully).toLowerCase(Locale.getDefault()),
                                0,
                                CustomToast.TypeToast.SUCCESS).show();
                    }
                }
            } else {
                FragmentActivity activity = requireActivity();
                if (activity != null) {
                    String syncId = executeSceneResult.getSyncId();
                    if (isMember() && syncId != null && !listSceneIr.contains(syncId)) return;
                    CustomToast.makeText(activity, "\"" + executeSceneResult.getName() + "\" "
                            + getString(R.string.exec_successfully).toLowerCase(Locale.getDefault()), 0, CustomToast.TypeToast.SUCCESS).show();
                }
            }

            // A result has arrived, so the pending no-response timeout is cancelled and will not
            // fire.
            if (getMHandler() != null && mExecuteSceneTimeOut != null) {
                getMHandler().removeCallbacks(mExecuteSceneTimeOut);
                mExecuteSceneTimeOut = null;
            }

            // The flag stays set for 2 seconds, so repeated results for the same execution are
            // dropped by the guard above, then the next execution is accepted again.
            isExecuteSceneCompleted = true;
            getMHandler().postDelayed(
                    () -> isExecuteSceneCompleted = false,
                    2000);
        }
    }

    /**
     * Sync ids come back in mModeItems order, and the list is empty when mModeItems is null.
     */
    public List<String> getListSceneID() {
        List<String> list = new ArrayList<>();
        if (mModeItems != null) {
            for (ModeHomeInfo modeHomeInfo : mModeItems) {
                list.add(modeHomeInfo.getSyncId());
            }
        }
        return list;
    }

    private void updateStateMode(boolean bResult, String mess) {
        if (!isDestroyed() && !isDetached() && isAdded()) {
            // Every path through an attached fragment dismisses the dialog after 1 second, even
            // when it was already dismissed directly.
            getMHandler().postDelayed(this::dismissProcessDialog, 1000);

            // With no scene name, no toast is shown and no timeout is armed. The dialog is still
            // dismissed after 1 second.
            if (TextUtils.isEmpty(mSceneName)) return;

            if (bResult) {
                CustomToast.makeText(requireActivity(),
                        "\"" + mSceneName + "\" "
                                + getString(R.string.send_command_success).toLowerCase(Locale.getDefault()),
                        0, CustomToast.TypeToast.SUCCESS).show();

                if (getMHandler() == null) return;

                // Any earlier timeout is cancelled before a new one is armed, so at most one is
                // pending.
                if (getMHandler() != null && mExecuteSceneTimeOut != null) {
                    getMHandler().removeCallbacks(mExecuteSceneTimeOut);
                    mExecuteSceneTimeOut = null;
                }

                // Report a timeout if no scene result arrives in time
                mExecuteSceneTimeOut = () -> {
                    dismissProcessDialog();
                    if (!isExecuteSceneCompleted && isAdded()) {
                        isExecuteSceneCompleted = true;
                        CustomToast.makeText(requireActivity(), getString(R.string.no_response_from_scene, mSceneName),
                                0, CustomToast.TypeToast.ERROR
                        ).show();
                        getMHandler().postDelayed(
                                () -> isExecuteSceneCompleted = false, 2000
                        );
                    }
                };
                getMHandler().postDelayed(mExecuteSceneTimeOut, 30000);
            } else {
                dismissProcessDialog();
                if (TextUtils.isEmpty(mess)) {
                    CustomToast.makeText(requireActivity(),
                            "\"" + mSceneName + "\" " + getString(R.string.process_failed),
                            0, CustomToast.TypeToast.ERROR).show();
                } else {
                    CustomToast.makeText(requireActivity(),
                            "\"" + mSceneName + "\" " + mess,
                            0, CustomToast.TypeToast.ERROR).show();
                }
            }
        }
    }

    /**
     * pos must index into mDeviceEntities. The device itself is located by content, not by pos.
     */
    private void saveDataIrDevice(int pos, MqttMsgInfo mqttMsgInfo) {
        if (!isAdded() || mDeviceChooseAdapter == null || mDeviceEntities.isEmpty()
                || mDeviceEntities.size() <= pos) return;
        String valueMess = new Gson().toJson(mqttMsgInfo);
        if (valueMess == null) return;

        if (valueMess != null) {
            HashMap<String, String> stringHashMap = mqttMsgInfo.getValuesHash();
            String clientId = "";
            if (!stringHashMap.isEmpty()) {
                // The first key containing "_ircommand" is taken as the client id. Map iteration
                // order decides which key wins when several match.
                for (String key : stringHashMap.keySet()) {
                    if (key.contains("_ircommand")) {
                        clientId = key;
                        break;
                    }

                }
            }

            AirData.Value value = mGson.fromJson(stringHashMap.get(clientId), AirData.Value.class);
            // A message naming a client id but carrying no values is discarded.
            if (value.clientId != null && !value.clientId.isEmpty()) {
                if (value.values == null) return;
            }
        }

        try {
            // The device is matched when its gateway uid appears anywhere in the serialized
            // message. If nothing matches, get() throws, and the catch below ends the update.
            DeviceEntity device1 = mDeviceEntities.stream()
                    .filter(device -> valueMess.contains(device.getConfigurationGatewayClass().getUid()))
                    .findFirst()
                    .get();

            // The raw message is stored on the entity, in preferences under the device token, and
            // through the view model, before the adapter copy is updated.
            device1.setValuesFromMQTT(valueMess);
            PreferencesUtiles.setSpString(requireContext(), device1.getDeviceToken(), valueMess);
            mDeviceViewModel.updateDeviceEntity(device1, null);

            int i = 0;
            List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();
            // Adapter items are matched by device token, and only the first match is refreshed.
            for (DeviceEntity device : data) {
                String deviceToken = device.getDeviceToken();
                String deviceToken1 = device1.getDeviceToken();
                if (deviceToken.equals(deviceToken1)) {
                    device.setValuesFromMQTT(valueMess);
                    updateSingleItemWithPl(i);
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            LogUtils.e("saveDataIrDevice " + e.toString());
        }
    }

    /**
     * idPos indexes mDeviceEntities, while adapter positions are found by device token. Devices
     * being deleted or without a token are left unchanged.
     */
    private void updateStateDevices(int idPos, boolean state) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null) {
                return;
            }

            if (mDeviceEntities != null && mDeviceEntities.size() > idPos) {
                DeviceEntity deviceItem = mDeviceEntities.get(idPos);
                if ("deleting".equals(deviceItem.getStatus()))
                    return;

                if (deviceItem.getDeviceToken() == null) return;
                String deviceToken = deviceItem.getDeviceToken();
                List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();

                // Non-sensor types keep looping, so every adapter entry with the same token is
                // updated.
                for (int i = 0; i < data.size(); i++) {
                    DeviceEntity deviceEntity = data.get(i);
                    if (deviceEntity != null) {
                        if (deviceEntity.getDeviceToken() != null && deviceEntity.getDeviceToken().equals(deviceToken)) {
                            deviceItem.setStatus(state ? "active" : "off");
                            deviceEntity.setStatus(state ? "active" : "off");

                            // For sensor types, state true maps to Leak, Fire, MotionDetect or
                            // Close. Each of these does a plain refresh and leaves the loop, so no
                            // payload refresh, master lookup or demo save happens for them.
                            String type = deviceItem.getDeviceTypeToken();
                            if (type.equals(ThingType.VinWaterLeak.getType())
                                    || type.equals(ThingType.XiaomiWaterLeak.getType())) {
                                deviceItem.setSensorState(state ? DeviceUtils.WaterState.Leak.getCode() : DeviceUtils.WaterState.Normal.getCode());
                                updateSingleItem(i);
                                break;
                            } else if (type.equals(ThingType.SmokeSensor.getType()) || type.equals(ThingType.XiaomiSmoke.getType())) {
                                deviceItem.setSensorState(state ? DeviceUtils.SmokeState.Fire.getCode() : DeviceUtils.SmokeState.Normal.getCode());
                                updateSingleItem(i);
                                break;
                            } else if (type.equals(ThingType.MotionSensor.getType()) || type.equals(ThingType.LumiMotionSensor.getType())) {
                                deviceItem.setSensorState(state ? DeviceUtils.MotionState.MotionDetect.getCode() : DeviceUtils.MotionState.NoMotion.getCode());
                                updateSingleItem(i);
                                break;
                            } else if (type.equals(ThingType.SensorMagnet.getType())
                                    || type.equals(ThingType.VinDoorSensor.getType())
                                    || type.equals(ThingType.XiaomiLock.getType())) {
                                deviceItem.setSensorState(state ? DeviceUtils.DoorState.Close.getCode() : DeviceUtils.DoorState.Open.getCode());
                                updateSingleItem(i);
                                break;
                            }
                            // Air purifiers also mirror the state into their active flag.
                            if (type.equals(ThingType.AirPurifier_BA400.getType()) || type.equals(ThingType.AirPurifier_PO600.getType()) || type.equals(ThingType.AirPurifier_PO800.getType())) {
                                deviceItem.setActive(state);
                            }
                            updateSingleItemWithPl(i);

                            // Virtual and IR devices start an asynchronous lookup of their master,
                            // tagged with the adapter position.
                            if (type.equals(ThingType.VirtualDevice.getType())) {
                                mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
                                mFindMasterVirtualDevice.setCurrentPos(i);
                                mFindMasterVirtualDevice.execute(deviceEntity);
                            }
                            if (type.equals(ThingType.IrDevice.getType())) {
                                mFindMasterIrDevice = new FindMasterIrDevice(this);
                                mFindMasterIrDevice.setCurrentPos(i);
                                mFindMasterIrDevice.execute(deviceEntity);
                            }

                            // Only demo accounts persist the changed entity here.
                            if (isAdded() && isDemoAccount()) {
                                mDeviceViewModel.updateDeviceEntity(deviceItem, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void updateStateIrDevices(int idPos, boolean state) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null) {
                return;
            }

            if (mDeviceEntities != null && mDeviceEntities.size() > idPos) {
                DeviceEntity deviceItem = mDeviceEntities.get(idPos);
                if (deviceItem.getDeviceToken() == null) return;
                if ("deleting".equals(deviceItem.getStatus()))
                    return;
                // Nothing is done when the disconnected flag already equals !state.
                if (deviceItem.isDisconnected() == !state)
                    return;
                String type = deviceItem.getDeviceTypeToken();
                // Virtual and IR devices never have their own disconnected flag changed here. Only
                // their children, matched by token, are changed.
                if (!type.equals(ThingType.VirtualDevice.getType())
                        && !type.equals(ThingType.IrDevice.getType()))
                    deviceItem.setDisconnected(isAdded() && !isDemoAccount() && !state);
                String deviceToken = deviceItem.getDeviceToken();
                List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();

                List<String> listChild = getListChildDeviceToken(deviceItem);

                for (int i = 0; i < data.size(); i++) {
                    DeviceEntity deviceEntity = data.get(i);
                    if (deviceEntity.getDeviceToken() != null) {
                        if (deviceEntity.getDeviceToken().equals(deviceToken)) {
                            if (!type.equals(ThingType.VirtualDevice.getType())
                                    && !type.equals(ThingType.IrDevice.getType())) {
                                deviceEntity.setDisconnected(isAdded() && !isDemoAccount() && !state);
                                updateSingleItem(i);
                            }
                        } else if (listChild.contains(deviceEntity.getDeviceToken())) {
                            deviceEntity.setDisconnected(isAdded() && !isDemoAccount() && !state);
                            updateSingleItem(i);
                        }

                    }
                }
                String type1 = deviceItem.getDeviceTypeToken();
                // After the online state changes, switch masters and IrController2 trigger an
                // asynchronous slave update.
                if (type1.equals(ThingType.VinsmartSwitch1.getType())
                        || type1.equals(ThingType.VinsmartSwitch2.getType())
                        || type1.equals(ThingType.VinsmartSwitch2OneWire.getType())
                        || type1.equals(ThingType.VinsmartSwitch1OneWire.getType())
                        || type1.equals(ThingType.VinsmartSwitch3.getType())
                        || type1.equals(ThingType.VinsmartSwitch4.getType())
                        || type1.equals(ThingType.IrController2.getType())) {

                    handleVinsmartSwitchMaster(deviceItem);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void updateStateVirtual(DeviceEntity deviceItem, MqttMsgInfo mgsInfo) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null || deviceItem == null
                    || deviceItem.getDeviceToken() == null) return;

            String type = deviceItem.getDeviceTypeToken();

            // Switch types and IrController2 update their virtual children. Plugs and air
            // purifiers update their own state, and other types are ignored.
            if (type.equals(ThingType.VinsmartSwitch1.getType())
                    || type.equals(ThingType.VinsmartSwitch2.getType())
                    || type.equals(ThingType.VinsmartSwitch2OneWire.getType())
                    || type.equals(ThingType.VinsmartSwitch1OneWire.getType())
                    || type.equals(ThingType.VinsmartSwitch3.getType())
                    || type.equals(ThingType.VinsmartSwitch4.getType())
                    || type.equals(ThingType.IrController2.getType())) {
                handleStateVirtual(mgsInfo);
            }
            if (type.equals(ThingType.SmartPlug.getType())
                    || type.equals(ThingType.VsmartPlug.getType())
                    || type.equals(ThingType.AirPurifier_BA400.getType())
                    || type.equals(ThingType.AirPurifier_PO600.getType())
                    || type.equals(ThingType.AirPurifier_PO800.getType())) {
                handleStateSmartPlug(deviceItem, mgsInfo);
            }

        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void handleVinsmartSwitchMaster(DeviceEntity deviceWrapper) {
        mUpdateSwitchSlaveAsync = new UpdateSwitchSlaveAsync(this);
        mUpdateSwitchSlaveAsync.execute(deviceWrapper);
    }

    private void handleStateVirtual(MqttMsgInfo mgsInfo) {
        // Messages with no values start no background task.
        if (mgsInfo == null || mgsInfo.getValuesHash() == null
                || mgsInfo.getValuesHash().isEmpty()) return;
        mUpdateStateVirtualAsync = new UpdateStateVirtualAsync(this);
        mUpdateStateVirtualAsync.execute(mgsInfo);
    }

    private void handleStateSmartPlug(DeviceEntity deviceItem, MqttMsgInfo mgsInfo) {
        if (mgsInfo == null || mgsInfo.getValuesHash() == null || mgsInfo.getValuesHash().isEmpty())
            return;
        mUpdateStateSpAsync = new UpdateStateSpAsync(this, deviceItem);
        mUpdateStateSpAsync.execute(mgsInfo);
    }

    /**
     * Any matching value marks the device active. Only Temperature and Humidity store the value,
     * and other sensor types just refresh the row.
     */
    private void updateValueDevices(int idPos, ParamsConstant.Sensor type, String value, boolean isUpdate) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null) {
                return;
            }

            if (mDeviceEntities != null && mDeviceEntities.size() > idPos) {
                DeviceEntity deviceItem = mDeviceEntities.get(idPos);

                String deviceToken = deviceItem.getDeviceToken();
                List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();

                for (int i = 0; i < data.size(); i++) {
                    DeviceEntity deviceEntity = data.get(i);
                    if (deviceEntity != null) {
                        if (deviceEntity.getDeviceToken() != null && deviceEntity.getDeviceToken().equals(deviceToken)) {
                            deviceItem.setStatus("active");
                            switch (type) {
                                case Temperature:
                                    deviceItem.setTemp(value);
                                    break;
                                case Humidity:
                                    deviceItem.setHud(value);
                                    break;
                            }
                            updateSingleItem(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

}

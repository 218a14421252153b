package com.galrelia.smarthome.ui.dashboard;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.StringUtils;
import com.galrelia.smarthome.utils.demo.DemoDataUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {

    private DeviceListAdapter mDeviceChooseAdapter;
    /**
     * This reference is volatile because the background tasks read it off the main thread.
     */
    private volatile List<DeviceEntity> mDeviceEntities;

    private MqttRefreshHandlerService mRefreshService;
    private IntentFilter filter;

    /**
     * Each task holds the fragment through a WeakReference, so a pending task does not keep a
     * destroyed fragment alive. If the fragment is gone, the task returns without doing anything.
     */
    private static class UpdateStateVirtualAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

        private WeakReference<DashboardFragment> weakRef;

        public UpdateStateVirtualAsync(DashboardFragment fragment) {
            this.weakRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(MqttMsgInfo... infos) {
            try {
                DashboardFragment fragment = weakRef.get();
                if (fragment == null) return null;

                if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.isEmpty()) {
                    return null;
                }

                Map<String, String> values = infos[0].getValuesHash();
                if (values == null || values.isEmpty()) {
                    return null;
                }

                int changeCount = 0;
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    String key = entry.getKey();
                    // The last character of the key is dropped before the suffix test, so
                    // "relay_switch1" is tested as "relay_switch". The device is still matched by
                    // the full key against its "item_name".
                    String checkSlaveName = StringUtils.removeLastCharacter(key);
                    if (checkSlaveName.endsWith("_switch")) {
                        List<DeviceEntity> list = Stream.of(fragment.mDeviceEntities)
                                .filter(p -> p != null && p.getConfigurationGatewayHashMap() != null
                                        && key.equals(AppUtils.getValueFromKey(p.getConfigurationGatewayHashMap(), "item_name")))
                                .toList();
                        // Only the first device whose item_name matches is updated. A device in
                        // "deleting" keeps its status, and that key is not counted.
                        if (list != null && !list.isEmpty()) {
                            if ("deleting".equals( list.get(0).getStatus())){
                                continue;
                            }
                            // Any value other than "ON" turns the device "off", including null.
                            boolean isStatusOn = "ON".equals(entry.getValue());
                            list.get(0).setStatus(isStatusOn ? "active" : "off");
                            LogUtils.d("Dashboard fragment:" + list.get(0).getDeviceName() + ":" + list.get(0).getStatus());
                            changeCount++;
                        }
                    }
                }

                // The adapter is refreshed once for all matched keys, not once per key.
                if (changeCount > 0) {
                    fragment.updateManyItems();
                }

            } catch (Exception e) {
            }
            // All exceptions are swallowed, so a failed message leaves the list as it was without
            // any log.
            return null;
        }
    }

    private static class UpdateSwitchSlaveAsync extends AsyncTask<DeviceEntity, Void, Boolean> {

        /**
         * This counter is per task instance. Each AsyncTask runs once, so it starts at zero for
         * every message.
         */
        private int countMatch = 0;
        private WeakReference<DashboardFragment> weakRef;

        public UpdateSwitchSlaveAsync(DashboardFragment fragment) {
            this.weakRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(DeviceEntity... deviceEntities) {
            try {
                DashboardFragment fragment = weakRef.get();
                if (fragment == null) return false;

                DeviceEntity deviceEntity = deviceEntities[0];
                if (deviceEntity == null) return false;

                String myUid = AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(), "uid");
                if(TextUtils.isEmpty(myUid)) return false;

                boolean isMyDisconnected = deviceEntity.isDisconnected();
                LogUtils.d("Switch Disconnected: " + deviceEntity.getDeviceName() + ":" + isMyDisconnected);

                // Every device whose parent_uid or bridge_id equals this device's uid takes on its
                // disconnected flag.
                for (int j = 0; j < fragment.mDeviceEntities.size(); j++) {

                    DeviceEntity device = fragment.mDeviceEntities.get(j);
                    if (device == null || "deleting".equals(device.getStatus())) continue;

                    String parentUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
                    String bridgeId = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
                    if (!myUid.equals(parentUid) && !myUid.equals(bridgeId)) continue;

                    // Children that already have the same flag are skipped, so countMatch counts
                    // real changes only.
                    if (fragment.mDeviceEntities.get(j).isDisconnected() == isMyDisconnected) continue;
                    // When the fragment is detached or the account is a demo, the child is marked
                    // connected instead.
                    fragment.mDeviceEntities.get(j).setDisconnected(fragment.isAdded() && !fragment.isDemoAccount() ? isMyDisconnected : false); // update status disconnect
                    countMatch++;
                }
                if (countMatch > 0) {
                    if (fragment.getActivity() != null) {
                        fragment.updateManyItems();
                    }
                }
            } catch (NullPointerException e) {
            }
            // The result is always false; the work is done by the side effects on the shared list.
            return false;
        }

    }

    private static class UpdateStateSpAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

        private DeviceEntity mDeviceSp;
        private WeakReference<DashboardFragment> weakRef;

        public UpdateStateSpAsync(DashboardFragment fragment, DeviceEntity deviceSp) {
            this.mDeviceSp = deviceSp;
            this.weakRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(MqttMsgInfo... infos) {
            try {
                DashboardFragment fragment = weakRef.get();
                if (fragment == null) return null;

                if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.isEmpty()) return null;

                Map<String, String> values = infos[0].getValuesHash();
                if (values == null || values.isEmpty()) return null;

                String itemRecord;
                boolean isStatusOn;
                boolean isStatusOnline;
                String parentUidSp = mDeviceSp.getConfigurationGatewayClass().getUid();
                int countUpdate = 0;

                // Only the first device whose parent_uid is this device's uid is updated by the
                // keys below.
                List<DeviceEntity> device = Stream.of(fragment.mDeviceEntities)
                        .filter(p -> p != null && p.getConfigurationGatewayHashMap() != null
                                && parentUidSp.equals(AppUtils.getValueFromKey(p.getConfigurationGatewayHashMap(), "parent_uid")))
                        .toList();

                for (Map.Entry<String, String> entry : values.entrySet()) {
                    itemRecord = entry.getKey();

                    // default device
                    if (itemRecord.endsWith("plug1_state") || itemRecord.endsWith("_switch")) {
                        if (device != null && !device.isEmpty()) {
                            if ("deleting".equals( device.get(0).getStatus())){
                                continue;
                            }
                            isStatusOn = "ON".equals(entry.getValue());
                            device.get(0).setStatus(isStatusOn ? "active" : "off");
                            LogUtils.d("Dashboard fragment:" + device.get(0).getDeviceName() + ":" + device.get(0).getStatus());
                            countUpdate++;
                        }
                    }
                    // update disconnect
                    if (itemRecord.endsWith("status")) {
                        // The value is true when the status is anything other than "ONLINE", that
                        // is, when the device is offline. Both this device and its first child
                        // take that disconnected flag.
                        isStatusOnline = !entry.getValue().equals("ONLINE");
                        mDeviceSp.setDisconnected(fragment.isAdded() && !fragment.isDemoAccount() ? isStatusOnline : false);
                        if (device != null && !device.isEmpty()) {
                            device.get(0).setDisconnected(fragment.isAdded() && !fragment.isDemoAccount() ? isStatusOnline : false);
                            countUpdate++;
                        }
                    }
                }

                /**
                 * update real list
                 */
                if (countUpdate > 0) {
                    // The adapter's entry with the same device token is replaced by the updated
                    // child, and only that row is redrawn. Only the first matching row is changed.
                    List<DeviceEntity> realList = fragment.mDeviceChooseAdapter.getDatas();
                    for (int i = 0; i < realList.size(); i++) {
                        if (realList.get(i).getDeviceToken().equals(device.get(0).getDeviceToken())) {
                            realList.set(i, device.get(0));
                            fragment.updateSingleItemWithPl(i);
                            break;
                        }
                    }
                }

            } catch (Exception e) {
            }
            return null;
        }
    }

    private static class ShowDeviceStatusAsync extends AsyncTask<List<DeviceEntity>, Void, Integer> {

        private MqttMsgInfo mInfo;
        private WeakReference<DashboardFragment> weakRef;

        ShowDeviceStatusAsync(DashboardFragment fragment, MqttMsgInfo info) {
            this.mInfo = info;
            this.weakRef = new WeakReference<>(fragment);
        }


        @Override
        protected Integer doInBackground(List<DeviceEntity>... listData) {

            DashboardFragment fragment = weakRef.get();
            // A result of -1 means no row was changed. Otherwise the result is the index of the
            // handled device in the list that was passed in.
            if (fragment == null) return -1;

            List<DeviceEntity> devices = listData[0];
            if (devices == null) {
                return -1;
            }

            // Handle fake mqtt data
            if (mInfo.getType() != null && mInfo.getType().equals(DemoDataUtils.Companion.getTYPE_DEMO()) && fragment.isDemoAccount()) {
                if (fragment.handleFakeMQTT(mInfo)) {
                    return -1;
                }
            }

            String status; // online/offline
            Boolean statusDevice; // on/off
            String subStatusDevice;
            String subValueDevice;

            // A message without values is treated as OFFLINE with empty sub status and sub value.
            if (mInfo.getValuesHash() != null) {
                status = AppUtils.getValueFromKey(mInfo.getValuesHash(), "status");
                subStatusDevice = AppUtils.getValueFromKey(mInfo.getValuesHash(), "subStatus");
                subValueDevice = AppUtils.getValueFromKey(mInfo.getValuesHash(), "subvalue");
            } else {
                status = "OFFLINE";
                subStatusDevice = "";
                subValueDevice = "";
            }

            try {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i) == null || devices.get(i).getDeviceToken() == null) continue;
                    // The real status fields are set only on an exact token match. The broader
                    // match below uses contains().
                    if (devices.get(i).getDeviceToken().equals(mInfo.getThing_token())) {
                        devices.get(i).setStatusRealFromMQTT(status);
                        devices.get(i).setSubStatus(subStatusDevice);
                        devices.get(i).setSubValue(subValueDevice);
                    }

                    String deviceTypeToken = devices.get(i).getDeviceTypeToken();
                    String GATEWAY_PW = AppTokenManager.getInstance().getGatewayPw(fragment.getContext());

                    // A message token only has to contain the device token, not equal it. Devices
                    // and messages whose token equals the gateway password are skipped. The first
                    // device that passes this filter ends the loop, because every case below
                    // returns; only a camera under "refresh" moves on to the next device.
                    if (mInfo == null || TextUtils.isEmpty(mInfo.getThing_token())
                            || !mInfo.getThing_token().contains(devices.get(i).getDeviceToken())
                            || GATEWAY_PW.equals(devices.get(i).getDeviceToken())
                            || GATEWAY_PW.equals(mInfo.getThing_token())) {
                        continue;
                    }

                    // This overwrites the message type on the shared message for each device. With
                    // no gateway password, every device except IrDevice is handled as "refresh",
                    // whatever type arrived.
                    if (TextUtils.isEmpty(GATEWAY_PW) && !ThingType.IrDevice.getType().equals(deviceTypeToken)) {
                        mInfo.setType("refresh");
                    } else {
                        mInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo));
                    }

                    switch (mInfo.getType()) {
                        case "DeviceMeasurement":
                            Map<String, String> mapValueEvent = mInfo.getValuesHash();
                            if (mapValueEvent != null && !mapValueEvent.isEmpty()) {
                                fragment.updateValueForSomeDevice(devices.get(i), fragment.mGson.toJson(mInfo.getValuesHash()));

                                // Update ON/OFF thiết bị thông minh khác:
                                for (Map.Entry<String, String> entry : mapValueEvent.entrySet()) {
                                    String key = entry.getKey();

                                    // Smart Bulb
                                    if (key.contains("dimmer")) {
                                        String stateOfBulbDimmer = DeviceUtils.INSTANCE.getStateDimmer(mInfo);
                                        if (!"no_change".equals(stateOfBulbDimmer)) {
                                            fragment.updateStateDevices(i, stateOfBulbDimmer.equals("active"));
                                        }
                                        return -1;

                                    } else if (key.contains("rgb")) {
                                        String stateOfBulbRGB = DeviceUtils.INSTANCE.getStateRgb(mInfo);
                                        if (!"no_change".equals(stateOfBulbRGB)) {
                                            fragment.updateStateDevices(i, stateOfBulbRGB.equals("active"));
                                        }
                                        return -1;
                                    } else if (key.contains("_battery")) {
                                        return -1;
                                    }
                                }

                                // SmartPlug và các thiết bị ảo
                                if (ThingType.SmartPlug.getType().equals(devices.get(i).getDeviceTypeToken())
                                        || ThingType.VsmartPlug.getType().equals(devices.get(i).getDeviceTypeToken())) {
                                    fragment.updateStateVirtual(devices.get(i), mInfo);
                                    return -1;
                                }

                                if (devices.get(i).getDeviceTypeToken().equals(ThingType.IrController2.getType())
                                        || devices.get(i).getDeviceTypeToken().equals(ThingType.IrDevice.getType())
                                        || mInfo.getThing_token().contains(devices.get(i).getConfigurationGatewayClass().getUid())) {
                                    fragment.saveDataIrDevice(i, mInfo);
                                }

                                Boolean stateDevice = DeviceUtils.INSTANCE.isDeviceActive(mInfo, !TextUtils.isEmpty(GATEWAY_PW));
                                if (stateDevice == null) return -1;
                                fragment.updateStateDevices(i, stateDevice);
                            }
                            return i;

                        case "refresh":
                            if (fragment.mRefreshService == null) {
                                return -1;
                            }
                            GeneralSave generalSave = fragment.mRefreshService.handleResponseState(mInfo);
                            if (generalSave == null) return -1;

                            // without a gateway password the device is treated as connected
                            boolean disconnected;
                            if (!TextUtils.isEmpty(GATEWAY_PW)) {
                                disconnected = generalSave.isDisconnect();
                            } else {
                                disconnected = false;
                            }
                            statusDevice = generalSave.isActive();

                            if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                                fragment.updateStateForCameraDevice(i, !disconnected);
                                // Cameras only get their connection state here. The loop
                                // continues, so a later device may still match the same message.
                                continue;
                            }

                            fragment.updateStateIrDevices(i, !disconnected);

                            if (deviceTypeToken.equals(ThingType.AirPurifier_BA400.getType()) || deviceTypeToken.equals(ThingType.AirPurifier_PO600.getType())
                                    || deviceTypeToken.equals(ThingType.AirPurifier_PO800.getType())) {
                                // Air purifiers keep their cached on/off state when the refresh
                                // response carries none.
                                if (statusDevice == null) {
                                    statusDevice = devices.get(i).isActive();
                                }
                            }

                            if (statusDevice != null) {
                                String type = devices.get(i).getDeviceTypeToken();
                                // VirtualDevice and IrDevice never get an on/off update from a
                                // refresh; only their connection and values are updated below.
                                if (!type.equals(ThingType.VirtualDevice.getType()) && !type.equals(ThingType.IrDevice.getType())) {
                                    fragment.updateStateDevices(i, statusDevice);
                                    if (type.equals(ThingType.IrController2.getType())) {
                                        fragment.saveDataIrDevice(i, mInfo);
                                    }
                                }
                            }
                            fragment.updateStateVirtual(devices.get(i), mInfo);
                            fragment.updateValueForSomeDevice(devices.get(i), fragment.mGson.toJson(mInfo.getValuesHash()));
                            return i;

                        case "RegisterDevice":
                            Boolean stateDevice = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
                            if (stateDevice == null) return -1;

                            if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                                fragment.updateStateForCameraDevice(i, stateDevice);
                            } else {
                                fragment.updateStateIrDevices(i, stateDevice);
                            }

                            return i;

                        default:
                            return i;
                    }
                }

            } catch (NullPointerException e) {
            }
            return -1;
        }


    }

    private static class ShowDeviceValueAsync extends AsyncTask<List<DeviceEntity>, Void, Integer> {

        private ParamsConstant.Sensor mSensorType;
        private MqttMsgInfo mInfo;
        private WeakReference<DashboardFragment> weakRef;

        ShowDeviceValueAsync(DashboardFragment fragment, ParamsConstant.Sensor sensorType, MqttMsgInfo info) {
            this.mInfo = info;
            this.mSensorType = sensorType;
            this.weakRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(List<DeviceEntity>... listData) {

            DashboardFragment fragment = weakRef.get();
            if (fragment == null) return -1;

            List<DeviceEntity> devices = listData[0];
            if (devices == null) {
                return -1;
            }
            try {
                for (int i = 0; i < devices.size(); i++) {
                    // This task matches on exact token equality, unlike the status task's
                    // contains().
                    if (devices.get(i).getDeviceToken().equals(mInfo.getThing_token())) {
                        mInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo));
                        String valueOfSensor = AppUtils.getValueFromKey(mInfo.getValuesHash(), "itemState");
                        switch (mInfo.getType()) {

                            case "DeviceMeasurement":
                                try {
                                    // The value is parsed and then formatted again, so "21" is
                                    // shown as "21.0". A value that fails to parse is only logged,
                                    // and the index is still returned.
                                    float valueOfSensorFloat = Float.parseFloat(valueOfSensor);

                                    fragment.updateValueDevices(i, mSensorType, String.valueOf(valueOfSensorFloat), true);
                                } catch (NumberFormatException e) {
                                    LogUtils.e("Error value env");
                                }
                                return i;

                            case "refresh":
                                if (fragment.mRefreshService == null) {
                                    return -1;
                                }
                                GeneralSave generalSave = fragment.mRefreshService.handleResponseState(mInfo);
                                if (generalSave == null) return -1;

                                // Here the refresh result's disconnect flag is passed through as
                                // is. The status task passes the negated flag instead.
                                fragment.updateStateIrDevices(i, generalSave.isDisconnect());
                                return i;

                            case "RegisterDevice":
                                Boolean stateDevice = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
                                if (stateDevice == null) return -1;
                                fragment.updateStateIrDevices(i, stateDevice);
                                return i;

                            default:
                                return i;
                        }
                    }
                }

            } catch (NullPointerException ignored) {
            }

            return -1;
        }
    }
}

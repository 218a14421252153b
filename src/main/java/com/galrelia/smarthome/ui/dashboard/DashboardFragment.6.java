package com.galrelia.smarthome.ui.dashboard;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.config.Contants;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.common.weather.WeatherAsyncTask;
import com.galrelia.smarthome.service.device.DeviceCommandService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.scene.SceneService;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.demo.DemoDataUtils;
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.quavidex.mqttservice.MQTTServiceCommandSw;

import retrofit2.Call;

public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener, ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {
    private WeatherAsyncTask mWeatherAsyncTask;
    private TextView mHomeStatus;
    private DeviceListAdapter mDeviceChooseAdapter;
    private DeviceCommandService mDeviceCommandService;
    private DashboardPresenter presenter;
    private StatusAdapter mStatusAdapter;
    private volatile List<DeviceEntity> mDeviceEntities;
    private List<DeviceEntity> mListDevice;
    private ShowDeviceStatusAsync mShowDeviceStatusAsync;
    private ShowDeviceValueAsync mShowDeviceValueAsync;
    private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;
    private UpdateStateSpAsync mUpdateStateSpAsync;
    private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    private FindMasterIrDevice mFindMasterIrDevice;
    private boolean mIsMqttConnected = false;
    private int mCurrentDeviceSelect = -1;
    private List<String> mListStatusToken = new ArrayList<>();

    private String mSceneName = "";
    private boolean isExecuteSceneCompleted = false;

    @Override
    protected boolean getDarkMode() {
        return isNightMode();
    }

    /**
     * Each task is cancelled with interruption and its field cleared, so a later start creates a
     * fresh task.
     */
    private void stopAllAsyncTask() {
        if (mWeatherAsyncTask != null) {
            mWeatherAsyncTask.cancel(true);
            mWeatherAsyncTask = null;
        }
        if (mShowDeviceStatusAsync != null) {
            mShowDeviceStatusAsync.cancel(true);
            mShowDeviceStatusAsync = null;
        }
        if (mShowDeviceValueAsync != null) {
            mShowDeviceValueAsync.cancel(true);
            mShowDeviceValueAsync = null;
        }
        if (mUpdateSwitchSlaveAsync != null) {
            mUpdateSwitchSlaveAsync.cancel(true);
            mUpdateSwitchSlaveAsync = null;
        }
        if (mUpdateStateVirtualAsync != null) {
            mUpdateStateVirtualAsync.cancel(true);
            mUpdateStateVirtualAsync = null;
        }
        if (mFindMasterVirtualDevice != null) {
            mFindMasterVirtualDevice.cancel(true);
            mFindMasterVirtualDevice = null;
        }
        if (mFindMasterIrDevice != null) {
            mFindMasterIrDevice.cancel(true);
            mFindMasterIrDevice = null;
        }
        if (mUpdateStateSpAsync != null) {
            mUpdateStateSpAsync.cancel(true);
            mUpdateStateSpAsync = null;
        }
    }

    private void setTopic(List<String> topics) {
        // Null and empty topics are dropped. If none remain, no subscription is attempted.
        List<String> filter = Stream.of(topics).filter(s -> !TextUtils.isEmpty(s)).toList();
        if (filter == null || filter.isEmpty()) return;
        // When a gateway password is set, subscription happens once. The flag is set before
        // subscribing, even if startMQTT then throws, so later calls return early.
        if (!TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
            if (isSubscribeTopic()) {
                return;
            }
            setSubscribeTopic(true);
        }

        // A NullPointerException while subscribing is only logged, and the subscribed flag stays
        // set.
        try {
            if (getMMqttResponseService() != null) {
                getMMqttResponseService().setupListSubscribedTopic(filter);
            }
            startMQTT(topics.toArray(new String[0]));
        } catch (NullPointerException nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }

    private void startMQTT(final String topic) {
        if (isDestroyed()) return;
        if (!mIsMqttConnected) {
            startConnectMQTTSw("mqtt-broker.example", topic);
        } else {
            subscribeTopicSw(topic);
        }
    }

    private void subscribeTopicSw(String topic) {
        // The subscription is sent only while connected and attached. Otherwise the call is
        // dropped without notice.
        if (mIsMqttConnected && isAdded() && !isDetached() && !isDestroyed()) {
            MQTTServiceCommandSw.subscribe(getContext(), true, topic);
        }
    }

    private void startMQTT(final String... topic) {
        if (isAdded()) {
            startMQTTSw(topic);
        }
    }

    @Override
    public void onStateChange(int pos, final boolean status) {
        LogUtils.e("onStateChange");
        // Debounce. Taps less than 1000 ms after the last recorded tap are dropped.
        // elapsedRealtime is unaffected by wall-clock changes. The same last-click time is used by
        // the device and settings handlers, so a scene tap also blocks a device tap within that
        // second.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
            return;
        } else {
            setLastClickTime(SystemClock.elapsedRealtime());
        }
        if (mStatusAdapter == null) {
            return;
        }
        ModeHomeInfo modeHomeInfo = mStatusAdapter.getItem(pos);
        mSceneName = modeHomeInfo.getName();
        // The completion flag becomes true only on the demo path here. Other paths leave it false.
        isExecuteSceneCompleted = false;
        // Demo accounts publish the scene commands on the persistence topic and report success at
        // once. They skip the failed-scene, gateway and server checks.
        if (isDemoAccount()) {
            List<DeviceEntity> deviceEntityInScene = DeviceEntitySearchUtil.Companion.getInstance().getDevicesInSceneObject(modeHomeInfo, mDeviceEntities);
            DemoDataUtils.Companion.getInstance().sendDemoCommandSence(PersistenceService.INSTANCE.getPersistenceTopic(), deviceEntityInScene, modeHomeInfo);
            updateStateMode(true, "");
            isExecuteSceneCompleted = true;
            return;
        }
        if (SceneService.Companion.isSceneFail(modeHomeInfo)) {
            showError(getString(R.string.scene_fail));
            return;
        }
        // Topics are restarted only for an online gateway, and before the scene command is sent.
        if (!isGwOnline()) {
            showError(getString(R.string.gw_offline));
            return;
        } else {
            restartTopic();
        }
        // A connected openHAB link takes precedence. Otherwise the server mode API is used, and
        // its error paths fall back to openHAB as well.
        if (OpenhabConnectService.getInstance().isConnectOpen()) {
            executeScenesOpenHab(modeHomeInfo.getId());
        } else {
            executeMode(modeHomeInfo.getId());
        }
    }

    @Override
    public void onSceneLongClick(int position, View itemView) {
        SimpleDraweeView imgAvatar = itemView.findViewById(R.id.img_add_avatar);
        TextView txtNamePlace = itemView.findViewById(R.id.status_name);
        Drawable imgProcess = imgAvatar != null ? imgAvatar.getDrawable() : null;
        String namePlace = txtNamePlace != null ? txtNamePlace.getText().toString() : "";
        presenter.showAndHandleMenuFavSceneLongClick(requireContext(), imgProcess, namePlace, mStatusAdapter.getItem(position));
    }

    @Override
    public void onAddModeClicked() {
        this.transitAddFavScene();
    }


    @Override
    public void onItemDeviceClick(int position) {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
            return;
        } else {
            setLastClickTime(SystemClock.elapsedRealtime());
        }
        if (mDeviceChooseAdapter == null) {
            return;
        }
        try {
            DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(position);
            if (Contants.mEnableCountDownCamera && deviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                // Whole seconds since the camera screen was last left, using the wall clock. For
                // example, an exit 4.7 s ago gives 4 and a countdown of 6. A clock set backwards
                // gives a negative value and a countdown above 10.
                long secondLeft = (System.currentTimeMillis() - PreferencesUtiles.getLatestTimeExitCamera(requireContext())) / 1000;
                if (secondLeft < 10) {
                    AppUtils.showAlertMsgWithCountDown(getContext(), getString(R.string.notification),
                            getString(R.string.please_choose_devices_after_ten_second), (int) (10 - secondLeft));
                    return;
                }
            }
            DeviceUtils.INSTANCE.onItemDeviceClick(deviceEntity, mDeviceEntities, getContext(), getChildFragmentManager());
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.e("Invalid pos");
        }
    }

    @Override
    public void onItemSettingClick(int position) {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
            return;
        } else {
            setLastClickTime(SystemClock.elapsedRealtime());
        }
        if (mDeviceChooseAdapter == null) {
            return;
        }
        final DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(position);
        // Unlike onItemDeviceClick, entries without a type token are ignored here.
        if (deviceEntity == null || deviceEntity.getDeviceTypeToken() == null) return;
        DeviceUtils.INSTANCE.onItemDeviceClick(deviceEntity, mDeviceEntities, getContext(), getChildFragmentManager());
    }

    @Override
    public void onTurnOnOffClick(int position, final boolean status) {
        if (mDeviceChooseAdapter == null) {
            return;
        }
        // The position is stored before any check. updateTurnOnOffState later toggles this row
        // even when no command was sent.
        mCurrentDeviceSelect = position;
        final DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(position);
        if (deviceEntity.getDeviceToken() == null) {
            return;
        }
        // IR controller rows send no on/off command from here.
        if (deviceEntity.getDeviceTypeToken().equals(ThingType.IrController2.getType())) {
            return;
        }
        if (mDeviceCommandService != null) {
            mDeviceCommandService.sendCommand(deviceEntity, status, mDeviceEntities);
        }
    }


    /**
     * Flips the status of the last row passed to onTurnOnOffClick. "active" becomes "off" and any
     * other value becomes "active". Always returns null.
     */
    private Void updateTurnOnOffState() {
        DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(mCurrentDeviceSelect);
        if (deviceEntity == null) {
            return null;
        }
        deviceEntity.setStatus(deviceEntity.getStatus().equals("active") ? "off" : "active");
        updateSingleItemWithPl(mCurrentDeviceSelect);
        return null;
    }


    @Override
    public void onItemLongClick(int position, View itemView) {
        // Views are looked up by raw resource ids. A missing view gives a null drawable or empty
        // text instead of failing.
        SimpleDraweeView imgAvatar = itemView.findViewById(2131362739);
        TextView txtNamePlace = itemView.findViewById(2131362373);
        TextView contentDevice = itemView.findViewById(2131363494);
        Drawable imgProcess = imgAvatar != null ? imgAvatar.getDrawable() : null;
        String namePlace = txtNamePlace != null ? txtNamePlace.getText().toString() : "";
        String contentModule = contentDevice != null ? contentDevice.getText().toString() : "";
        presenter.showAndHandleMenuFavDeviceLongClick(requireContext(), imgProcess, namePlace, contentModule, mDeviceChooseAdapter.getItem(position));
    }

    @Override
    public void onAddDevice() {
        this.transitAddFavDevice();
    }

    @Override
    public void onDisplayValueSW(final ParamsConstant.Sensor sensor, final MqttMsgInfo mqttMsgInfo) {
        if (mqttMsgInfo == null) {
            return;
        }
        // Messages for the tokens in mListStatusToken carry the home indoor/outdoor status and do
        // not update the device list.
        if (mListStatusToken.contains(mqttMsgInfo.getThing_token())) {
            displayHomeStatus(mqttMsgInfo);
            return;
        }
        try {
            // Each message replaces the field with a new task. stopAllAsyncTask can cancel only
            // the latest one, and earlier tasks keep running.
            mShowDeviceValueAsync = new ShowDeviceValueAsync(this, sensor, mqttMsgInfo);
            mShowDeviceValueAsync.execute(mDeviceEntities);
        } catch (Exception nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }

    @Override
    public void onDeviceOtherDisplayValue(final MqttMsgInfo mqttMsgInfo) {
        if (mqttMsgInfo == null) {
            return;
        }
        if (mListStatusToken.contains(mqttMsgInfo.getThing_token())) {
            displayHomeStatus(mqttMsgInfo);
            return;
        }
        // Only this path filters messages with checkIgnoreDataFromMQTT. Sensor values in
        // onDisplayValueSW are not filtered.
        if (checkIgnoreDataFromMQTT(mqttMsgInfo)) return;
        try {
            mShowDeviceStatusAsync = new ShowDeviceStatusAsync(this, mqttMsgInfo);
            mShowDeviceStatusAsync.execute(mDeviceEntities);
        } catch (Exception nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }

    @Override
    public void onActionFromDashboardPresenter(DashboardPresenter.ACTION_FROM_PRESENTER action, Object data) {
        if (action == DashboardPresenter.ACTION_FROM_PRESENTER.OPEN_FAV_SCENE) {
            transitAddFavScene();
        } else if (action == DashboardPresenter.ACTION_FROM_PRESENTER.OPEN_FAV_DEVICE) {
            transitAddFavDevice();
        } else if (action == DashboardPresenter.ACTION_FROM_PRESENTER.EXECUTE_REMOVE_FAV_SCENE) {
            onRemoveSceneFav((ModeHomeInfo) data);
        } else if (action == DashboardPresenter.ACTION_FROM_PRESENTER.OPEN_FAV_DETAIL_TO_EDIT) {
            transitEditFavScene((ModeHomeInfo) data);
        } else if (action == DashboardPresenter.ACTION_FROM_PRESENTER.EXECUTE_REMOVE_FAV_DEVICE) {
            onRemoveDeviceFav((DeviceEntity) data);
        } else if (action == DashboardPresenter.ACTION_FROM_PRESENTER.OPEN_DEVICE_DETAIL) {
            DeviceEntity deviceEntity = (DeviceEntity) data;
            // Cameras go through the settings handler, other devices through the item handler.
            // Both are subject to the 1-second debounce. indexOf returns -1 when the entity is not
            // in mListDevice.
            if (deviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                onItemSettingClick(mListDevice.indexOf(deviceEntity));
            } else {
                onItemDeviceClick(mListDevice.indexOf(deviceEntity));
            }
        }
    }

    /**
     * Attachment is checked before posting and again inside the UI-thread lambda, because the
     * fragment can detach in between.
     */
    private void displayHomeStatus(final MqttMsgInfo mqttMsgInfo) {
        if (getActivity() == null) {
            return;
        }
        if (isDestroyed()) return;
        if (!isAdded() || isDetached()) return;
        final String typeMeasureOrState = DeviceUtils.INSTANCE.getTypeMeasureOrState(mqttMsgInfo);
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            try {
                // "refresh" messages read _area_status and measurements read itemState. Any
                // non-empty value other than "indoor" shows outdoor. An empty or missing value
                // leaves the text unchanged.
                if ("refresh".equals(typeMeasureOrState)) {
                    HashMap<String, String> dataArrayHash = mqttMsgInfo.getValuesHash();
                    String displayData = AppUtils.getValueFromKeyUndefined(dataArrayHash, "_area_status");
                    if (displayData != null && !displayData.isEmpty()) {
                        if (displayData.equals("indoor")) {
                            mHomeStatus.setText(getString(R.string.indoor));
                        } else {
                            mHomeStatus.setText(getString(R.string.outdoor));
                        }
                    }
                } else if ("DeviceMeasurement".equals(typeMeasureOrState)) {
                    HashMap<String, String> valueHash = mqttMsgInfo.getValuesHash();
                    String displayData = AppUtils.getValueFromKey(valueHash, "itemState");
                    if (displayData == null || displayData.isEmpty()) {
                        return;
                    }
                    if (displayData.equals("indoor")) {
                        mHomeStatus.setText(getString(R.string.indoor));
                    } else {
                        mHomeStatus.setText(getString(R.string.outdoor));
                    }
                }
            } catch (NullPointerException exception) {
                LogUtils.e(exception.getMessage());
            }
        });
    }

    // Applies an ON/OFF value to the device matching the message's token; returns whether a device matched.
    private boolean handleFakeMQTT(MqttMsgInfo mqttMsgInfo) {
        Boolean isProcess = false;
        for (int i = 0; i < mDeviceEntities.size(); i++) {
            final DeviceEntity deviceEntity = mDeviceEntities.get(i);
            if (deviceEntity.getDeviceToken().equals(mqttMsgInfo.getThing_token())) {
                final HashMap<String, String> valuesHashMap = mqttMsgInfo.getValuesHash();
                // Switch and plug types report per channel. The message goes to the first channel
                // device whose gateway item_name is a key in the values, and only that channel is
                // updated. The method still stops and returns true when no channel matched.
                if (deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch1.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch1OneWire.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch2.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch2OneWire.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch3.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch4.getType())
                        || deviceEntity.getDeviceTypeToken().equals(ThingType.SmartPlug.getType())) {
                    List<String> channelDevice = DeviceEntitySearchUtil.Companion.getInstance().getAllChannelDevice(deviceEntity);
                    List<DeviceEntity> deviceEntities = DeviceEntitySearchUtil.Companion.getInstance().getListDeviceFromSwitch(channelDevice, deviceEntity, mDeviceEntities);
                    for (DeviceEntity device : deviceEntities) {
                        if (device.getConfigurationGatewayHashMap() == null) continue;
                        String itemName = (String) device.getConfigurationGatewayHashMap().get("item_name");
                        if (itemName == null || itemName.isEmpty()) continue;
                        if (valuesHashMap.containsKey(itemName)) {
                            // The channel is set on if any value in the message is ON, not only
                            // the value stored under its own item name.
                            updateStateDevices(mDeviceEntities.indexOf(device), valuesHashMap.containsValue("ON"));
                            break;
                        }
                    }
                    isProcess = true;
                    break;
                }
                // Other types change only when some value is ON or OFF. Any other payload leaves
                // the state as it is but still counts as processed.
                if (valuesHashMap.containsValue("ON") || valuesHashMap.containsValue("OFF")) {
                    updateStateDevices(i, valuesHashMap.containsValue("ON"));
                }
                isProcess = true;
                break;
            }
        }
        return isProcess;
    }

    private void executeMode(final String id) {
        // An empty id sends nothing. The progress dialog is shown only once a request is made.
        if (TextUtils.isEmpty(id)) return;
        this.showProcessDialog(false);
        final String token = AppTokenManager.getInstance().getAccessToken(DashboardFragment.this.getContext());
        Call data = ApiUtils.getModeService().executeMode(token, id);
        ApiCallListener.callApi(getActivity(), data, "ExecuteMode", new ApiResponseListener<BaseResponse>() {
            @Override
            public void success(String url, BaseResponse response) {
                updateStateMode(true, "");
            }

            @Override
            public void error(String url, String error) {
                // On an error or failure, openHAB is tried when available, and the server error is
                // not reported.
                if (isOpenHabAvailable()) {
                    executeScenesOpenHab(id);
                    return;
                }
                updateStateMode(false, error);
            }

            @Override
            public void failure(String url, String error) {
                if (isOpenHabAvailable()) {
                    executeScenesOpenHab(id);
                    return;
                }
                updateStateMode(false, error);
            }

            // After a token refresh the call is repeated. executeMode reads the access token
            // again, so the retry uses the new one. The match relies on the "ExecuteMode" tag
            // passed above.
            @Override
            public void refreshTokenCompleted(String url) {
                if ("ExecuteMode".equals(url)) {
                    executeMode(id);
                }
            }
        });
    }
}

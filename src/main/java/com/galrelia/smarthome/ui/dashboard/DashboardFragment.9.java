package com.galrelia.smarthome.ui.dashboard;

import android.os.AsyncTask;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.api.OnCallApiListener;
import com.galrelia.smarthome.service.device.SensorService;
import com.galrelia.smarthome.service.model.ErrorModel;
import com.galrelia.smarthome.service.model.RfCode;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.constant.AppConstant;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Dashboard screen that shows the device grid, derives the connected state of IR and virtual
 * devices from their master devices, and refreshes list items from MQTT and camera state updates.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener, ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {
    private RecyclerView mListFavDevice = null;
    private GridLayoutManager mGmDevice = null;
    private String mAccessToken;
    private DeviceListAdapter mDeviceChooseAdapter = null;
    private boolean mIsRefresh = false;
    /**
     * volatile because the background tasks and the MQTT thread read this field. It makes a new
     * list reference visible across threads but does not make the list contents thread-safe.
     */
    private volatile List<DeviceEntity> mDeviceEntities = null;

    // Visible item range of the device list
    private volatile int startPosition = 0;
    /**
     * Written from the scroll listener; the end is the last visible position plus two.
     */
    private volatile int endPosition = 0;

    private AccountViewModel accountViewModel;

    @Override
    public void onDisplayValue(ParamsConstant.Sensor sensor, String val, String status) {

    }

    private static class ExecuteCommandEnvAsync extends AsyncTask<Void, Void, Void> {
        private String channelName;
        private String command;
        private DeviceEntity device;
        /**
         * Weak reference so a pending task does not keep the fragment alive. Every step rechecks
         * it and quits once it is gone.
         */
        private WeakReference<DashboardFragment> weakRef;

        public ExecuteCommandEnvAsync(DashboardFragment fragment, String channelName, String command, DeviceEntity device) {
            this.channelName = channelName;
            this.command = command;
            this.device = device;
            weakRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return;
            // The spinner is shown only for a run that follows a refresh request. The flag is
            // consumed here, so the next command does not show it again.
            if (dashboardFragment.mIsRefresh) {
                dashboardFragment.mIsRefresh = false;
                if (dashboardFragment.getSwipeLayout() == null) return;
                if (!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()) return;
                dashboardFragment.getSwipeLayout().setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return null;
            // The send runs off the main thread; getActivity() returns null if the fragment
            // detached meanwhile, and that value is passed on as is.
            new SensorService().doSendCmdViaApi(dashboardFragment.getActivity(), channelName, command, device, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return;
            if (dashboardFragment.getSwipeLayout() == null) return;
            // The spinner is cleared after every command, whether or not this run started it.
            dashboardFragment.getSwipeLayout().setRefreshing(false);
        }
    }

    private static class FindMasterIrDevice extends AsyncTask<DeviceEntity, Void, Integer> {
        private WeakReference<DashboardFragment> weakRef;
        /**
         * Reused across passes and cleared before each search, so an instance keeps only the last
         * matches.
         */
        private List<DeviceEntity> list = new ArrayList<>();
        /**
         * -1 means no adapter position was set; findFromDevice then skips the single-item redraw
         * in the no-bridge case.
         */
        private int currentPos = -1;

        public FindMasterIrDevice(DashboardFragment fragment) {
            weakRef = new WeakReference<>(fragment);
        }

        public void setCurrentPos(int pos) {
            currentPos = pos;
        }

        @Override
        protected Integer doInBackground(DeviceEntity... deviceEntities) {
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return null;
            // Returns null when a pass ran or the fragment is gone, and 0 when the device list is
            // null or empty. With a device argument only that device is checked; without one every
            // device is checked.
            if (dashboardFragment.mDeviceEntities != null && dashboardFragment.mDeviceEntities.size() != 0) {
                if (deviceEntities != null && deviceEntities.length > 0) {
                    LogUtils.d("Dashboard Fragment: FindMasterIrDevice device non-null");
                    findFromDevice(dashboardFragment, deviceEntities[0]);
                } else {
                    LogUtils.d("Dashboard Fragment: FindMasterIrDevice device null");
                    findAllDevice(dashboardFragment);
                }
                return null;
            }
            return 0;
        }

        private void findFromDevice(final DashboardFragment dashboardFragment, DeviceEntity device) {
            list.clear();
            if (device == null) return;
            String deletingStatus = device.getStatus();
            if ("deleting".equals(deletingStatus)) {
                return;
            }
            if (ThingType.IrDevice.getType().equals(device.getDeviceTypeToken())) {
                if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id").isEmpty()) {
                    // The expression reduces to isAdded() && !isDemoAccount(). An IR device with
                    // no bridge_id counts as disconnected only on a real account while the
                    // fragment is attached. On a demo account, or after detach, it is marked
                    // connected.
                    device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                    if (currentPos < 0) return;
                    dashboardFragment.updateSingleItem(currentPos);
                } else {
                    for (int i = 0; i < dashboardFragment.mDeviceEntities.size(); i++) {
                        DeviceEntity device1 = dashboardFragment.mDeviceEntities.get(i);
                        String id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
                        try {
                            if (AppUtils.getValueFromKey(device1.getConfigurationGatewayHashMap(), "uid").equals(id)) {
                                list.add(device1);
                            }
                        } catch (Exception e) {
                            LogUtils.e("Find master device Exception");
                        }
                    }
                    // Starts as disconnected, so a device whose bridge_id matches no uid in the
                    // list stays disconnected. When several devices share that uid, only the first
                    // match decides.
                    boolean status = true;
                    if (list != null && !list.isEmpty()) {
                        DeviceEntity deviceSensor = list.get(0);
                        if (deviceSensor != null) {
                            status = status && deviceSensor.isDisconnected();
                        }
                    }
                    // Writes and redraws only when the derived state differs from the stored flag,
                    // so repeated runs for an unchanged device cause no list refresh.
                    if (status != device.isDisconnected()) {
                        // Same demo and attach rule as above: the flag can become true only when
                        // status is true on an attached, non-demo fragment.
                        device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount())  && status);
                        dashboardFragment.updateSingleItem(currentPos);
                    }
                }
            }
        }

        private void findAllDevice(final DashboardFragment dashboardFragment) {
            for (int i = 0; i < dashboardFragment.mDeviceEntities.size(); i++) {
                list.clear();
                DeviceEntity device = dashboardFragment.mDeviceEntities.get(i);
                if (device == null) continue;
                String deletingStatus = device.getStatus();
                if ("deleting".equals(deletingStatus)) {
                    continue;
                }
                if (ThingType.IrDevice.getType().equals(device.getDeviceTypeToken())) {
                    if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id").isEmpty()) {
                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                    } else {
                        String id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
                        // Locks the shared list object for the inner scan and the writes at index
                        // i. This only excludes other code that synchronizes on the same object,
                        // and the outer loop's size() and get() calls stay outside the lock.
                        synchronized (dashboardFragment.mDeviceEntities) {
                            try {
                                for (DeviceEntity device1 : dashboardFragment.mDeviceEntities) {
                                    if (AppUtils.getValueFromKey(device1.getConfigurationGatewayHashMap(), "uid").equals(id)) {
                                        list.add(device1);
                                    }
                                }
                                if (list != null && list.size() > 0) {
                                    DeviceEntity deviceSensor = list.get(0);
                                    if (deviceSensor != null && !deviceSensor.isDisconnected()) {
                                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(false);
                                    } else {
                                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                                    }
                                } else {
                                    dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                                }
                            } catch (Exception e) {
                                LogUtils.e("Find master device Exception");
                            }
                        }
                    }
                }
            }
            // One batch refresh after the whole pass rather than one per device.
            dashboardFragment.updateManyItems();
        }
    }

    /**
     * Same master lookup as FindMasterIrDevice, but for virtual devices, keyed on parent_uid
     * instead of bridge_id.
     */
    private static class FindMasterVirtualDevice extends AsyncTask<DeviceEntity, Void, Integer> {
        private WeakReference<DashboardFragment> weakRef;
        private List<DeviceEntity> list = new ArrayList<>();
        private int currentPos = -1;

        public FindMasterVirtualDevice(DashboardFragment fragment) {
            weakRef = new WeakReference<>(fragment);
        }

        public void setCurrentPos(int pos) {
            currentPos = pos;
        }

        @Override
        protected Integer doInBackground(DeviceEntity... deviceEntities) {
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return null;
            if (dashboardFragment.mDeviceEntities != null && dashboardFragment.mDeviceEntities.size() != 0) {
                if (deviceEntities != null && deviceEntities.length > 0) {
                    LogUtils.d("Dashboard Fragment: FindMasterVirtualDevice device non-null");
                    DeviceEntity dt = deviceEntities[0];
                    LogUtils.d("Dashboard Fragment: FindMasterVirtualDevice:" + dt.getDeviceName());
                    findFromDevice(dashboardFragment, deviceEntities[0]);
                } else {
                    LogUtils.d("Dashboard Fragment: FindMasterVirtualDevice device null");
                    findAllDevice(dashboardFragment);
                }
                return null;
            }
            return 0;
        }

        private void findFromDevice(final DashboardFragment dashboardFragment, DeviceEntity device) {
            list.clear();
            if (device == null) return;
            String deletingStatus = device.getStatus();
            if ("deleting".equals(deletingStatus)) {
                return;
            }
            if (ThingType.VirtualDevice.getType().equals(device.getDeviceTypeToken())) {
                if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid").isEmpty()) {
                    // Same rule as the IR case: disconnected only on an attached, non-demo
                    // fragment.
                    device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                    if (currentPos < 0) return;
                    dashboardFragment.updateSingleItem(currentPos);
                } else {
                    for (int i = 0; i < dashboardFragment.mDeviceEntities.size(); i++) {
                        DeviceEntity device1 = dashboardFragment.mDeviceEntities.get(i);
                        String id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
                        try {
                            if (AppUtils.getValueFromKey(device1.getConfigurationGatewayHashMap(), "uid").equals(id)) {
                                list.add(device1);
                            }
                        } catch (Exception e) {
                            LogUtils.e("Find master device Exception");
                        }
                    }
                    boolean status = true;
                    if (list != null && !list.isEmpty()) {
                        DeviceEntity deviceSensor = list.get(0);
                        if (deviceSensor != null) {
                            status = status && deviceSensor.isDisconnected();
                        }
                    }
                    if (status != device.isDisconnected()) {
                        device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount())  && status);
                        dashboardFragment.updateSingleItem(currentPos);
                    }
                }
            }
        }

        private void findAllDevice(final DashboardFragment dashboardFragment) {
            for (int i = 0; i < dashboardFragment.mDeviceEntities.size(); i++) {
                list.clear();
                DeviceEntity device = dashboardFragment.mDeviceEntities.get(i);
                if (device == null) continue;
                String deletingStatus = device.getStatus();
                if ("deleting".equals(deletingStatus)) {
                    continue;
                }
                if (ThingType.VirtualDevice.getType().equals(device.getDeviceTypeToken())) {
                    if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid").isEmpty()) {
                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                    } else {
                        String id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
                        synchronized (dashboardFragment.mDeviceEntities) {
                            try {
                                for (DeviceEntity device1 : dashboardFragment.mDeviceEntities) {
                                    if (AppUtils.getValueFromKey(device1.getConfigurationGatewayHashMap(), "uid").equals(id)) {
                                        list.add(device1);
                                    }
                                }
                                if (list != null && list.size() > 0) {
                                    DeviceEntity deviceSensor = list.get(0);
                                    if (deviceSensor != null && !deviceSensor.isDisconnected()) {
                                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(false);
                                    } else {
                                        dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                                    }
                                } else {
                                    dashboardFragment.mDeviceEntities.get(i).setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                                }
                            } catch (Exception e) {
                                LogUtils.e("Find master device Exception");
                            }
                        }
                    }
                }
            }
            dashboardFragment.updateManyItems();
        }
    }

    private void updateValueForSomeDevice(DeviceEntity deviceCurrent, String values) {
        if (deviceCurrent == null || mDeviceChooseAdapter == null) return;
        // Only RGB controller, dimmer and curtain types take MQTT values here; other types are
        // ignored. Both the passed device and the adapter entry with the same token are updated.
        if (deviceCurrent.getDeviceTypeToken().equals(ThingType.VinsmartRgbController.getType()) ||
                deviceCurrent.getDeviceTypeToken().equals(ThingType.VinSmartDimmer.getType()) ||
                deviceCurrent.getDeviceTypeToken().equals(ThingType.Curtain1.getType()) ||
                deviceCurrent.getDeviceTypeToken().equals(ThingType.Curtain1New.getType()) ||
                deviceCurrent.getDeviceTypeToken().equals(ThingType.Curtain2Layer.getType()) ||
                deviceCurrent.getDeviceTypeToken().equals(ThingType.Curtain2LayerNew.getType())) {
            deviceCurrent.updateValuesFromMQTT(values);
            try {
                List<DeviceEntity> deviceEntities = mDeviceChooseAdapter.getDatas();
                for (int idx = 0; idx < deviceEntities.size(); idx++) {
                    if (deviceEntities.get(idx) == null) continue;
                    if (deviceEntities.get(idx).getDeviceToken() == null) continue;
                    if (deviceEntities.get(idx).getDeviceToken().equals(deviceCurrent.getDeviceToken())) {
                        deviceEntities.get(idx).updateValuesFromMQTT(values);
                        int finalIdx = idx;
                        // Posting to the RecyclerView runs the notify on the main thread. finalIdx
                        // exists because the lambda needs an effectively final copy of idx, and
                        // the adapter is rechecked when the post runs.
                        mListFavDevice.post(() -> {
                            if (mDeviceChooseAdapter != null) {
                                mDeviceChooseAdapter.notifyItemChanged(finalIdx);
                            }
                        });
                        // Only the first adapter entry with this token is updated.
                        break;
                    }
                }
            } catch (Exception exception) {
                LogUtils.e("updateValueForSomeDevice: " + exception.toString());
            }
        }
    }

    private void initAccountViewModel() {
        accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        // requireActivity() throws if the fragment is not attached. Call this after attach and
        // before shouldSetLanguageToServer, which uses accountViewModel.
        accountViewModel.initRepo(requireActivity());
    }

    private void shouldSetLanguageToServer() {
        UserData data = UserPreferencesUtils.getUserData(requireContext());
        // Sends the saved "language" preference, or an empty string when none is saved, and only
        // when the user data asks for an update.
        if (data != null && data.getNeedUpdateLanguage()) {
            LogUtils.s("language: " + PreferencesUtiles.getSpString(requireContext(), "language", ""));
            accountViewModel.changeLanguageUser(PreferencesUtiles.getSpString(requireContext(), "language", ""));
        }
    }

    // Tracks the visible item range while the list scrolls
    private void setupLookingPositionRecyclerView(){
        mListFavDevice.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mGmDevice != null) {
                    if (isAdded() && newState > 0) {
                        // Dragging (1) and settling (2) pass this check; idle (0) does not. The
                        // end is padded by two items, so last visible 7 gives endPosition 9.
                        // Neither position is clamped to the item count.
                        endPosition = mGmDevice.findLastVisibleItemPosition() + 2;
                        startPosition = mGmDevice.findFirstVisibleItemPosition();
                    }
                }
            }
        });
    }

    boolean hasGetMQTT = false;
    private void getMQTTServerForAccountNotOwner() {
        if (!isAdded()) return;
        if (!isOwner() && !isDemoAccount()) {
            // Skipped for owners, demo accounts, when a gateway password is already stored, when
            // there is no access token, or once a response has been stored.
            if(!AppTokenManager.getInstance().getGatewayPw(requireContext()).isEmpty()) return;
            if (this.mAccessToken == null || this.mAccessToken.isEmpty() || hasGetMQTT) return;
            // Requests run on a plain thread, one device after another with a 1 s pause, so n
            // eligible devices take about n seconds to queue. Returning from the lambda below only
            // skips the current device.
            new Thread(() -> {
                mDeviceEntities.forEach(deviceEntity -> {
                    if (!isAdded()) return;
                    if (deviceEntity.getDeviceToken() != null && !deviceEntity.getDeviceToken().isEmpty()){
                        if (deviceEntity.getDeviceTypeToken() == null ||
                                deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType()) ||
                                deviceEntity.getDeviceTypeToken().equals(ThingType.VirtualDevice.getType())) return;
                        Call<RfCode> call = ApiUtils.getDeviceService().getMqttServer(this.mAccessToken, deviceEntity.getDeviceToken());
                        ApiCallListener.callApi(requireActivity(), call, "MqttServer", new OnCallApiListener<RfCode>() {
                            @Override
                            public void onResponse(RfCode rfCode) {
                                JSONObject jsonObject = new JSONObject();
                                if (rfCode != null && rfCode.getData() != null) {
                                    try {
                                        String password = PreferencesUtiles.getSpString(requireContext(), AppConstant.KEY_HASH_GATEWAY_PASSWORD, "");
                                        // The stored value is the MD5 of the server password, a
                                        // colon and the saved gateway password hash. With "p" and
                                        // "h" that is MD5("p:h"); with nothing saved it is
                                        // MD5("p:").
                                        password = rfCode.getData().getPassword() + ":" + password;
                                        jsonObject.put("username", rfCode.getData().getUsername());
                                        jsonObject.put("password", AppUtils.Md5Hash(password));
                                        jsonObject.put("server", rfCode.getData().getServer());
                                        UserPreferencesUtils.insertMQTTServerInfo(jsonObject.toString());
                                        ApiCallListener.hasGetMQTTInfo = true;
                                        // Set only after a successful store. It stops later calls
                                        // of this method but not the loop already running, which
                                        // keeps requesting for the remaining devices.
                                        hasGetMQTT = true;
                                    } catch (Exception error) {
                                        LogUtils.e("JSONException getMQTTInfo: " + error.toString());
                                    }
                                }
                            }
                            @Override
                            public void onError(ErrorModel errorModel) {
                            }
                            @Override
                            public void onExpiredToken(String username, String password) {
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                });
            }).start();
        }
    }

    private void getStateforCameras() {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) return;

        ArrayList<String> deviceTokens = new ArrayList<>();
        ArrayList<String> topics = new ArrayList<>();

        for (DeviceEntity mDeviceEntity : mDeviceEntities) {
            if (mDeviceEntity != null) {
                if (mDeviceEntity.getDeviceToken() != null && mDeviceEntity.getDeviceTypeToken() != null) {
                    if (mDeviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                        deviceTokens.add(mDeviceEntity.getDeviceToken());
                        String topic = String.format("VSM/DMP/VSMART/SMH/%s/telemetry", mDeviceEntity.getDeviceToken());
                        // Only topics not yet subscribed are collected, so repeated calls do not
                        // subscribe twice; the state refresh still covers every camera token.
                        if (!getMMqttResponseService().isSubscribedTopic(topic)) topics.add(topic);
                    }
                }
            }
        }
        if (deviceTokens.size() > 0) {
            getRefreshStateByDeviceToken(deviceTokens);
            // Connects only when there is at least one new topic.
            if (!topics.isEmpty()) {
                getMMqttResponseService().setupListSubscribedTopic(topics);
                startConnectMQTT("mqtt-broker.example", false, topics.toArray(new String[topics.size()]));
            }
        }
    }

    private void updateStateForCameraDevice(int position, boolean isOnline){
        try {
            if (isDestroyed()) return;
            if (mDeviceChooseAdapter == null) return;
            // position indexes mDeviceEntities, while adapter entries are matched by token, so the
            // two lists need not share order. Every adapter entry with the token is updated.
            if (mDeviceEntities != null && mDeviceEntities.size() > position) {
                DeviceEntity device = mDeviceEntities.get(position);
                if (device == null) return;
                if (device.getDeviceToken() == null) return;
                String currentStatus = device.getStatus();
                String currentDeviceToken = device.getDeviceToken();
                // Devices being deleted keep their status, so the "deleting" mark is not
                // overwritten.
                if ("deleting".equals(currentStatus)) {
                    return;
                }
                // Online maps to "active" with disconnected false; offline maps to "off" with
                // disconnected true.
                device.setStatus(isOnline ? "active" : "off");
                device.setDisconnected(!isOnline);

                List<DeviceEntity> deviceEntities = mDeviceChooseAdapter.getDatas();
                for (int idx = 0; idx < deviceEntities.size(); idx++) {
                    DeviceEntity deviceEntity = deviceEntities.get(idx);
                    if (deviceEntity == null || deviceEntity.getDeviceToken() == null) continue;
                    if (deviceEntity.getDeviceToken().equals(currentDeviceToken)) {
                        deviceEntity.setStatus(isOnline ? "active" : "off");
                        deviceEntity.setDisconnected(!isOnline);
                        updateSingleItemWithPl(idx);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void setDeletingDeviceWhenDeleteDevice(String deviceToken) {
        List<DeviceEntity> deviceEntityList = mDeviceChooseAdapter.getDatas();
        if (deviceEntityList == null || deviceEntityList.isEmpty()) return;
        for (DeviceEntity deviceEntity : deviceEntityList) {
            if (deviceEntity == null) continue;
            if (deviceEntity.getDeviceToken() == null) continue;
            if (deviceEntity.getDeviceToken().equals(deviceToken)) {
                // The "deleting" status makes the master lookups and camera updates skip this
                // device.
                deviceEntity.setStatus("deleting");
                updateSingleItem(0);
            }
        }
    }
}

package com.galrelia.smarthome.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.mqtt.StateDeviceService;
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService;
import com.galrelia.smarthome.service.vm.FavDataViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.ui.mode.EditModeFragment;
import com.galrelia.smarthome.ui.setting.favdevc.FavouriteDeviceFragment;
import com.galrelia.smarthome.ui.setting.favmode.FavouriteModeFragment;
import com.galrelia.smarthome.ui.toast.ToastQueue;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;

/**
 * Dashboard screen for the current home: a pager with one sensor page per device, the favourite
 * device list with its add prompt, and the weather views.
 */
public class DashboardFragment extends BaseFragmentControl
        implements StatusAdapter.ItemClickListener, ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {

    private static final String TAG = DashboardFragment.class.getSimpleName();
    // to receiver screen off action to ignore toast action
    private BroadcastReceiver mReceiverScreenOff = null;
    private TextView mTxtAddSensor, tTitleDevice, mNumOfDevice, mHomeName, mTimeUpdate;
    private DeviceListAdapter mDeviceChooseAdapter;

    private LinearLayout mAddWeatherLayout, mLayoutAddDevice;
    private RelativeLayout mLayoutDevices;
    private ConstraintLayout mWeatherLayout;
    private SimpleDraweeView mWeatherImg;
    private TextView mTemp, mHumd, mLocation;
    private FavDataViewModel mFavDataViewModel;
    private List<FavoriteData> mFavsDevice;
    private List<DeviceEntity> mListDevice;
    private volatile List<DeviceEntity> mDeviceEntities;
    private List<BaseFragment> mListFragment;
    private ViewPager mViewPager;
    private ScreenPagerAdapter pagerAdapter;
    private CircleIndicator mCircleIndicator;
    private List<String> mListTopic;
    @Nullable
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    @Nullable
    private FindMasterIrDevice mFindMasterIrDevice;

    // enable receiver screen off event --> ignore toast action
    private void registerDetectScreenOff() {
        // Registering twice would leave the first receiver registered with no reference to it, so
        // repeat calls return here.
        if (mReceiverScreenOff != null)
            return;
        mReceiverScreenOff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Both screen off and screen on clear pending toasts.
                if (intent != null && (Intent.ACTION_SCREEN_OFF.equals(action)
                        || Intent.ACTION_SCREEN_ON.equals(action))) {
                    LogUtils.d(TAG, "clearQueue after screen off, screen on");
                    ToastQueue.getInstance().clearQueue();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the application context, so it must be unregistered on that same context,
        // as unregisterDetectScreenOff does.
        getContext().getApplicationContext().registerReceiver(mReceiverScreenOff, filter);
    }

    private void unregisterDetectScreenOff() {
        if (mReceiverScreenOff != null) {
            getContext().getApplicationContext().unregisterReceiver(mReceiverScreenOff);
            // Clearing the field lets a later registerDetectScreenOff register again.
            mReceiverScreenOff = null;
        }
    }

    /**
     * update sensor
     */
    public void updateDataSensorEnvironment() {
        if (mDeviceEntities == null)
            return;
        // Reads the volatile field once so the whole loop works on one list, even if the field is
        // replaced meanwhile.
        List<DeviceEntity> devices = mDeviceEntities;
        // An empty gateway password marks a project without a gateway. There, the disconnected
        // flag comes from the no-gateway state map, keyed by device token.
        boolean isNoGwProject = AppTokenManager.getInstance().getGatewayPw(requireContext()).isEmpty();
        for (DeviceEntity device : devices) {
            int position = devices.indexOf(device);
            if (position < 0 || position >= devices.size())
                continue;
            // With no adapter or no current page, nothing can be updated, so every device is
            // skipped.
            if (pagerAdapter == null || null == pagerAdapter.getCurrentFragment())
                continue;
            if (isNoGwProject) {
                ConcurrentHashMap<String, Boolean> map = MapStateService.getInstance().getMapStateNoGw();
                LogUtils.e("Update state no GW: " + map.size() + " -- " + device.getDeviceToken() + " " + map.get(device.getDeviceToken()));
                if (map != null && map.containsKey(device.getDeviceToken()))
                    device.setDisconnected(map.get(device.getDeviceToken()));
            }
            // Pages are built in setupSensorEnvironment in the same order as the device list, so
            // the device index selects its page and the cast holds. indexOf returns the first
            // equal element, so a repeated device updates the page of its first occurrence.
            if (position < pagerAdapter.getCount())
                ((FragmentSensorDashboard) pagerAdapter.getItem(position)).updateUIByStatusDevice(device.isDisconnected());
        }
    }

    private void initViewWeather(View view) {
        mWeatherLayout = view.findViewById(R.id.layout_weather);
        mAddWeatherLayout = view.findViewById(R.id.ln_add_weather);
        mWeatherImg = view.findViewById(R.id.img_weather);
        mTemp = view.findViewById(R.id.temp);
        mHumd = view.findViewById(R.id.humidity);
        mLocation = view.findViewById(R.id.location);
        mTimeUpdate = view.findViewById(R.id.time);
    }

    private void initSensor(View view) {
        mTxtAddSensor = view.findViewById(R.id.txt_add_sensor);
        mViewPager = view.findViewById(R.id.vp_sensor);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Runs on every scroll callback, so it is called many times during one swipe.
                updateDataSensorEnvironment();
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        mCircleIndicator = view.findViewById(R.id.indicator);
    }

    // START: Handle device favorite

    /**
     * Processes choose device
     */
    void startProcessDeviceChoose() {
        String homeName = AppTokenManager.getInstance().getHomeName(getContext());
        if (this.isDetached() || this.isDestroyed()) {
            return;
        }

        if (mHomeName != null) {
            mHomeName.setText(homeName);
        }

        // Refresh list role
        getListRole();
        // Get list favorite
        loadFavDevice();
    }

    /**
     * Load environment
     */
    private void setupSensorEnvironment(List<DeviceEntity> listDevice) {
        // A null or empty list leaves the current pages and adapter as they are.
        if (listDevice != null && listDevice.size() > 0) {

            if (mListFragment == null)
                return;

            mListFragment.clear();
            for (int i = 0; i < listDevice.size(); i++) {
                DeviceEntity device = listDevice.get(i);
                mListFragment.add(FragmentSensorDashboard.Companion.newInstance(device));
            }
            int size = mListFragment.size();
            if (size > 0) {
                FragmentManager fragmentManager = getChildFragmentManager();
                pagerAdapter = new ScreenPagerAdapter(fragmentManager, mListFragment);
                mViewPager.setAdapter(pagerAdapter);
                // Keeps every page alive so updates can reach any page by index. For example, 4
                // sensors give a limit of 3. ViewPager raises a limit below 1 to 1.
                mViewPager.setOffscreenPageLimit(size - 1);
                // The indicator only shows with two or more pages. INVISIBLE keeps its layout
                // space.
                if (size > 1) {
                    mCircleIndicator.setVisibility(View.VISIBLE);
                    mCircleIndicator.setViewPager(mViewPager);
                } else {
                    mCircleIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void loadFavDevice() {
        if (this.isDestroyed()) {
            return;
        }
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());

        Call<FavouriteDataResponse> callback = ApiUtils.getModeService().getListFavouriteData(
                accessToken, "DEVICE");

        ApiCallListener.callApi(getActivity(), callback,
                "GetListFavDevice", new ApiResponseListener<FavouriteDataResponse>() {
                    @Override
                    public void success(String callFrom, FavouriteDataResponse response) {
                        // The response can arrive after the fragment has left its activity, so
                        // views and view models are not touched then.
                        if (!isAdded() || isDetached()) {
                            return;
                        }
                        if (response == null)
                            return;
                        List<FavoriteData> favoriteData = (List<FavoriteData>) response.getData();

                        // update fav device list if there are different
                        if (!isNewUpdateFavDevice(mFavsDevice, favoriteData))
                            return;

                        if (favoriteData != null && !favoriteData.isEmpty()) {
                            // The view model is created on the first non-empty favourite list.
                            if (mFavDataViewModel == null) {// initiate
                                mFavDataViewModel = new ViewModelProvider(DashboardFragment.this).get(FavDataViewModel.class);
                            }
                            mFavDataViewModel.syncDataDevices(favoriteData);
                        } else {
                            mFavsDevice.clear(); // clear fav data
                            mFavDataViewModel.deleteAllDeviceFav(); // reset DB
                        }
                    }

                    @Override
                    public void error(String callFrom, String message) {
                        Log.d(TAG, callFrom + " error: " + message);

                    }

                    @Override
                    public void failure(String callFrom, String message) {
                        Log.d(TAG, callFrom + " failure: " + message);
                    }

                    @Override
                    public void refreshTokenCompleted(String callFrom) {
                        // Retries only the call started with this tag after the token refresh.
                        if ("GetListFavDevice".equals(callFrom))
                            loadFavDevice();
                    }
                });
    }

    /**
     * Shows the favourite devices in favourite order, or the add prompt when none match. It also
     * starts the camera and IR status refreshes.
     */
    private void displayFavDevice(List<DeviceEntity> deviceStateList) {
        if (isDestroyed()) {
            return;
        }
        if (mFavsDevice == null || mFavsDevice.isEmpty()) {
            mLayoutAddDevice.setVisibility(View.VISIBLE);
            mLayoutDevices.setVisibility(View.GONE);
            return;
        }
        // Get all device state first
        getAllState();
        boolean isConnected = MqttStatusService.INSTANCE.getStatus();
        setMGatewayStatus(isConnected);

        // Block status of real time device
        List<DeviceEntity> deviceListRealTime = null;
        // Get status real time device
        if (isConnected) {
            //update state for sensors gw
            deviceListRealTime = StateDeviceService.getInstance().getListLastState(deviceStateList);
        } else {
            // No show sensors gw state
            Stream.of(deviceStateList).forEach(device -> device.setDisconnected(isAdded() && !isDemoAccount()));

        }

        //add status device into map to detect mqtt msg
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext())))
            StateDeviceService.getInstance().setListLastStateNoGw(deviceStateList);

        //get favorite from DB
        List<String> referenceList = getIdDeviceChosen(mFavsDevice);

        // No data
        if (referenceList == null)
            return;

        List<DeviceEntity> deviceListFavIntersect;

        // Merge favorite first time
        if (deviceListRealTime != null) {
            deviceListFavIntersect = Stream.of(deviceListRealTime)
                    .filter(device -> device.getDeviceToken() != null && referenceList.contains(device.getDeviceToken())).toList();
        } else { // update real time
            deviceListFavIntersect = Stream.of(deviceStateList)
                    .filter(device -> device.getDeviceToken() != null && referenceList.contains(device.getDeviceToken())).toList();
        }

        mListDevice.clear();

        // Keep the favourite order and skip duplicated devices
        if (deviceListFavIntersect != null && !deviceListFavIntersect.isEmpty()) {
            if (!referenceList.isEmpty()) { // fav device
                for (int i = 0; i < referenceList.size(); i++) {
                    String keyToken = referenceList.get(i);
                    List<DeviceEntity> removeDuplicateList = Stream.of(deviceListFavIntersect)
                            .filter(device -> device.getDeviceToken() != null && keyToken.equals(device.getDeviceToken()))
                            .toList();
                    if (removeDuplicateList != null && !removeDuplicateList.isEmpty()) {
                        if (!mListDevice.contains(removeDuplicateList.get(0)))
                            mListDevice.add(removeDuplicateList.get(0));
                    }
                }
            }
        }
        LogUtils.e("displayFavDevice " + referenceList.size() + " " + mListDevice.size() + "  " + deviceListFavIntersect.size() + " " + deviceStateList.size());
        // Nothing matched a favourite, so the add prompt shows, but camera state is still fetched.
        if (mListDevice == null || mListDevice.isEmpty()) { // not favorite device here
            LogUtils.e("displayFavDevice add device" + mFavsDevice.size());
            mLayoutAddDevice.setVisibility(View.VISIBLE);
            mLayoutDevices.setVisibility(View.GONE);
            getStateforCameras();
            return;
        }

        // Refresh status camera
        mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
        mFindMasterVirtualDevice.execute();
        // Refresh status IR
        mFindMasterIrDevice = new FindMasterIrDevice(this);
        mFindMasterIrDevice.execute();

        mLayoutAddDevice.setVisibility(View.GONE);
        mLayoutDevices.setVisibility(View.VISIBLE);

        if (mDeviceChooseAdapter == null) {
            mDeviceChooseAdapter = new DeviceListAdapter(getContext());
        }

        List<DeviceEntity> newList = new ArrayList<>(mListDevice);
        // An empty DeviceEntity is added after the real devices. With 3 favourites the adapter
        // gets 4 items while the count shows 3.
        newList.add(new DeviceEntity());
        mDeviceChooseAdapter.addDatas(newList);
        LogUtils.e("displayFavDevice final " + newList.size());
        mNumOfDevice.setText("" + mListDevice.size());
        // The singular label is used for 0 or 1 devices.
        tTitleDevice.setText(mListDevice.size() + " " + (mListDevice.size() <= 1 ? getString(R.string.fav_device_low).toLowerCase() : getString(R.string.fav_devices_low).toLowerCase()));

        // The refresh flags are reset only once a non-empty list has been shown.
        setRefreshSyncState();
        setMSendRefreshSuccess(false);
        setRefreshAll(false);
        getStateforCameras();
    }

    /**
     * A null favourite list makes Stream.of throw, and that case returns an empty list. Otherwise
     * the favourite order is kept.
     */
    private List<String> getIdDeviceChosen(List<FavoriteData> lstFav) {
        try {
            return Stream.of(lstFav).map(FavoriteData::getReference).toList();
        } catch (NullPointerException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Copies the latest states held by the favourite device adapter onto the matching devices.
     *
     * @param listDeviceResponse devices to update
     * @return the same list, updated in place
     */
    private List<DeviceEntity> syncStatusListDeviceResponseFromStatusLatestAdapter(List<DeviceEntity> listDeviceResponse) {
        // With no adapter data there is nothing to copy, so the list comes back unchanged.
        if (mDeviceChooseAdapter == null || mDeviceChooseAdapter.getDatas().size() <= 0) {
            return listDeviceResponse;
        }
        for (DeviceEntity devices : listDeviceResponse) {
            for (DeviceEntity device : mDeviceChooseAdapter.getDatas()) {
                // Each matching adapter entry overwrites the fields, so the last entry with the
                // same token wins.
                if (devices.getDeviceToken().equals(device.getDeviceToken())) {
                    devices.setStatus(device.getStatus());
                    devices.setStatusRealFromMQTT(device.getStatusRealFromMQTT());
                    devices.setValuesFromMQTT(device.getValuesFromMQTT());
                    devices.setSubStatus(device.getSubStatus());
                    devices.setSubValue(device.getSubValue());
                    devices.setActive(device.isActive());
                    devices.setDisconnected(device.isDisconnected());
                    devices.setDisconnectFromMaster(device.isDisconnectFromMaster());
                    String typeToken = devices.getDeviceTypeToken();
                    // Only these binary sensor types copy the sensor state. Environment sensors
                    // copy temperature and humidity instead. Other types get only the common
                    // fields.
                    if (ThingType.VinWaterLeak.getType().equals(typeToken)
                            || ThingType.XiaomiWaterLeak.getType().equals(typeToken)
                            || ThingType.SmokeSensor.getType().equals(typeToken)
                            || ThingType.XiaomiLock.getType().equals(typeToken)
                            || ThingType.SensorMagnet.getType().equals(typeToken)
                            || ThingType.VinDoorSensor.getType().equals(typeToken)
                            || ThingType.XiaomiSmoke.getType().equals(typeToken)
                            || ThingType.MotionSensor.getType().equals(typeToken)
                            || ThingType.LumiMotionSensor.getType().equals(typeToken)) {
                        devices.setSensorState(device.getSensorState());
                    } else if (ThingType.SensorEnvironment.getType().equals(typeToken)) {
                        devices.setTemp(device.getTemp());
                        devices.setHud(device.getHud());
                    }
                }
            }
        }
        return listDeviceResponse;
    }

    private void transitAddFavDevice() {
        // Clicks within 1000 ms of the last one are ignored. The last click time is shared with
        // transitAddFavScene. elapsedRealtime does not move with wall-clock changes.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000)
            return;
        setLastClickTime(SystemClock.elapsedRealtime());
        FragmentUtils.INSTANCE.addFragment(
                getChildFragmentManager(), new FavouriteDeviceFragment(),
                R.id.content, true);
    }

    private void transitAddFavScene() {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000)
            return;
        setLastClickTime(SystemClock.elapsedRealtime());
        FragmentUtils.INSTANCE.addFragment(
                getChildFragmentManager(), new FavouriteModeFragment(),
                R.id.content, true);
    }

    /**
     * Uses replace rather than add, and has no click debounce.
     */
    private void transitEditFavScene(ModeHomeInfo scene) {
        FragmentUtils.INSTANCE.replaceFragment(
                getChildFragmentManager(), EditModeFragment.Companion.newInstance(scene,
                        AppTokenManager.getInstance().getHomeToken(getContext())),
                R.id.content, true);
    }

    // START: Handle topic

    private void handleTopic(List<DeviceEntity> listDevice) {
        // The topic list is rebuilt on every call.
        mListTopic = new ArrayList<>();
        // The persistence device is set once, from the first Persistence-type device, and kept on
        // later calls.
        if (PersistenceService.INSTANCE.getPersistenceDevice() == null) {
            List<DeviceEntity> listPer = Stream.of(listDevice)
                    .filter(device -> device != null && ThingType.Persistence.getType().equals(device.getDeviceTypeToken()))
                    .toList();

            if (listPer != null && listPer.size() > 0) {
                PersistenceService.INSTANCE.setPersistenceDevice(listPer.get(0));
            }
        }

        //If no pw for GW
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
            List<String> topic = DeviceUtils.INSTANCE.getTopics(listDevice, false);
            if (topic != null && topic.size() > 0)
                mListTopic = new ArrayList<>(topic);
        } else {
            mListTopic.add(getExecuteSceneTopic());
            mListTopic.add(PersistenceService.INSTANCE.getPersistenceTopic());
        }
        setTopic(mListTopic);
    }
}

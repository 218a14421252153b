package com.galrelia.smarthome.ui.dashboard;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonSyntaxException;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.SmartApplication;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.event.device.MsgAddDevice;
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice;
import com.galrelia.smarthome.service.event.device.MsgFavouriteDevice;
import com.galrelia.smarthome.service.event.device.MsgFavouriteScene;
import com.galrelia.smarthome.service.event.device.MsgGetStateNoGw;
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName;
import com.galrelia.smarthome.service.event.mode.MsgAddMode;
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode;
import com.galrelia.smarthome.service.event.mode.MsgRefreshNeededMode;
import com.galrelia.smarthome.service.event.mode.MsgUpdateMode;
import com.galrelia.smarthome.service.event.mqtt.MsgStateGateway;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.area.ProvinceCity;
import com.galrelia.smarthome.service.model.device.DeviceAssignData;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.mqtt.StateDeviceService;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.service.vm.ota.OtaViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Home dashboard: shows the home header, favourite devices and scenes, and keeps device online
 * state in step with MQTT and EventBus messages.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {

    private RecyclerView mListFavDevice;
    private TextView mHomeName;
    private TextView mTxtAddSensor;
    private ViewPager mViewPager;
    private StatusAdapter mStatusAdapter;
    private DeviceListAdapter mDeviceChooseAdapter;
    private OtaViewModel mOtaViewModel;
    private DeviceViewModel mDeviceViewModel;
    private AreaViewModel mAreaViewModel;
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    private FindMasterIrDevice mFindMasterIrDevice;
    private List<FavoriteData> mFavsScene;
    private List<FavoriteData> mFavsDevice;
    /**
     * Volatile because the POSTING-mode handlers below may read this list off the main thread.
     */
    private volatile List<DeviceEntity> mDeviceEntities;
    private List<AreaEntity> mAreaRooms;
    private List<IconDeviceType> mDeviceTypes;
    private SimpleDraweeView mImgHome;
    /**
     * Set before a request is issued so repeat calls don't start a second load; cleared only where
     * a reload is wanted.
     */
    private boolean mIsLoadedRoom = false;
    private boolean mIsLoadedDevice = false;
    private CustomSwipeToRefresh swipeContainer;
    /**
     * Created on first use and reused, so a new rename can cancel the reload still pending from an
     * earlier one.
     */
    private Handler mHandleRenameDevice;
    private List<ProvinceCity> mListCity;

    private void getListDevice() {
        // The flag is set before the home check, so an empty home token leaves it set until
        // something clears it again.
        if (mIsLoadedDevice || !isAdded()) return;
        mIsLoadedDevice = true;
        String home = AppTokenManager.getInstance().getHomeToken(getContext());
        if (home.isEmpty()) return;
        String token = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<DeviceEntityResponse> call = ApiUtils.getDeviceService().getListAssignments(token, home, 0, 500);
        ApiCallListener.callApi(getActivity(), call, "GetListDevice", new ApiResponseListener<DeviceEntityResponse>() {
            @Override
            public void success(String tag, DeviceEntityResponse response) {
                // The response can arrive after the fragment is detached, and touching its views
                // then would fail.
                if (!isAdded() || isDetached()) return;
                setRefresh(false);
                if (response != null) {
                    if (response.isSuccess()) {
                        if (response.getData() != null) {
                            final List<DeviceEntity> listAssign = ((DeviceAssignData) response.getData()).getAssignmentList();

                            if (!listAssign.isEmpty()) {
                                List<DeviceEntity> oldAssigns = syncStatusListDeviceResponseFromStatusLatestAdapter(listAssign);
                                // Entities can only be built once device types are known. Without
                                // them, types are requested and the list is fetched again.
                                if (mDeviceTypes != null && !mDeviceTypes.isEmpty()) {
                                    if (mDeviceViewModel == null) {
                                        mDeviceViewModel = new ViewModelProvider(DashboardFragment.this).get(DeviceViewModel.class);
                                    }

                                    mDeviceEntities = getUpdateAreaAndDeviceType(
                                            oldAssigns,
                                            mAreaRooms,
                                            mDeviceTypes);

                                    getMQTTServerForAccountNotOwner();

                                    mGson.toJson(mDeviceEntities);
                                    displayFavDevice(mDeviceEntities);
                                    LogUtils.s("mDeviceEntities: " + mGson.toJson(mDeviceEntities));
                                    mDeviceViewModel.syncDeviceEntities(home, mDeviceEntities);
                                } else {
                                    getListIconDeviceType();
                                    // Cleared so the re-entry below isn't stopped by the guard at
                                    // the top.
                                    mIsLoadedDevice = false;
                                    getListDevice();
                                }
                                // Demo accounts skip MQTT topic setup and the OTA version check.
                                if (!isDemoAccount()) {
                                    String mGwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
                                    // An empty gateway password selects the no-gateway topic set.
                                    if (TextUtils.isEmpty(mGwPw)) {
                                        initTopicsNoGateway();
                                    } else {
                                        initTopics();
                                    }

                                    // The OTA check runs only for the owner, only while the
                                    // application has not marked the OTA update as shown, and only
                                    // with at least one device.
                                    if (isOwner() &&
                                            getActivity() != null &&
                                            !((SmartApplication) getActivity().getApplication()).isShownOtaUpdate() &&
                                            mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
                                        mOtaViewModel.getCurrentVersionDevicesFromApi(mDeviceEntities);
                                    }
                                }
                            } else {
                                // An empty assignment list shows the add-sensor prompt and drops
                                // any cached entities.
                                mTxtAddSensor.setVisibility(View.VISIBLE);
                                mViewPager.setVisibility(View.INVISIBLE);
                                if (mDeviceEntities != null) {
                                    mDeviceEntities.clear();
                                }
                            }
                        }
                    } else {
                        showError(response.getMessage());
                    }
                }
            }

            @Override
            public void error(String tag, String message) {
                if (!isAdded() || isDetached() || isDestroyed()) return;
                mTxtAddSensor.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.INVISIBLE);
            }

            @Override
            public void failure(String tag, String message) {
                if (!isAdded() || isDetached() || isDestroyed()) return;
                mTxtAddSensor.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.INVISIBLE);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                // Only this request's tag is retried. The guard is still set from the first
                // attempt, so it is cleared first.
                if ("GetListDevice".equals(tag)) {
                    mIsLoadedDevice = false;
                    getListDevice();
                }
            }
        });
    }

    void getListRoom() {
        if (isDestroyed()) return;
        if (mIsLoadedRoom) return;
        mIsLoadedRoom = true;
        String token = AppTokenManager.getInstance().getAccessToken(getContext());
        String home = AppTokenManager.getInstance().getHomeToken(getContext());
        Call<AreaEntityResponse> call = ApiUtils.getAreaService().getListRoom(token, home);

        LogUtils.d("URL roomApi: " + call.request().url());
        ApiCallListener.callApi(getActivity(), call, "GetListRoomDashboard", new ApiResponseListener<AreaEntityResponse>() {
            @Override
            public void success(String tag, AreaEntityResponse response) {
                if (swipeContainer != null) swipeContainer.setRefreshing(false);
                if (response != null) {
                    List<AreaEntity> areas = (List<AreaEntity>) response.getData();
                    if (areas != null) {
                        // With no view model the fetched rooms are dropped.
                        if (mAreaViewModel == null)
                            return;
                        mAreaViewModel.syncAreaRooms(home, areas);
                    }
                }
            }

            @Override
            public void error(String tag, String message) {
                if (swipeContainer != null) swipeContainer.setRefreshing(false);
            }

            @Override
            public void failure(String tag, String message) {
                if (swipeContainer != null) swipeContainer.setRefreshing(false);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetListRoomDashboard".equals(tag)) {
                    getListRoom();
                }
            }
        });
    }

    private void initHomeInfo(View root) {
        String name = AppTokenManager.getInstance().getHomeName(getContext());
        mHomeName.setText(name);
        AreaEntity area = null;
        try {
            String des = AppTokenManager.getInstance().getArea(getContext());
            // Malformed stored area JSON leaves area null, so the header image is left as it is.
            area = mGson.fromJson(des, AreaEntity.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (area != null) {
            String stringImgHome = area.getImageUrl();
            if (stringImgHome != null && !stringImgHome.isEmpty()) {
                mImgHome.setImageURI(area.getImageUrl());
            } else {
                mImgHome.setActualImageResource(R.drawable.ic_home_default);
            }
        }
        // The background follows night mode.
        root.findViewById(com.mukesh.R.id.content).setBackgroundResource(
                isNightMode() ? R.drawable.dashboard_bg_dark : R.drawable.dashboard_bg);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgRefreshNeededMode msg) {
        onRefresh();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgDeleteMode msg) {
        if (msg.isDeleted()) {
            loadFavScene();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgDeleteDevice msg) {
        // The device is marked as deleting at once, and the full refresh follows 500 ms later.
        if (msg.isSuccess()) {
            setDeletingDeviceWhenDeleteDevice(msg.getDeviceToken());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

    /**
     * POSTING runs on the poster's thread, which may not be the main thread. Hence the lock on the
     * entity list and the posts to the UI thread below.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgGetStateNoGw msg) {
        String mGwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
        if (mDeviceEntities == null || mDeviceEntities.isEmpty() || msg == null ||
                mDeviceChooseAdapter == null) return;
        // A finished no-gateway state read with no gateway password snapshots the last states,
        // starts both master-device lookups and redraws the whole list.
        if (msg.isDone() && mGwPw.isEmpty()) {
            synchronized (mDeviceEntities) {
                StateDeviceService.getInstance().setListLastStateNoGw(mDeviceEntities);
            }
            mFindMasterVirtualDevice = new FindMasterVirtualDevice(DashboardFragment.this);
            mFindMasterVirtualDevice.execute();

            mFindMasterIrDevice = new FindMasterIrDevice(DashboardFragment.this);
            mFindMasterIrDevice.execute();

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (mDeviceChooseAdapter != null) {
                        mListFavDevice.post(() -> {
                            if (mDeviceChooseAdapter != null) {
                                mDeviceChooseAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        } else {
            // Otherwise only VsmCamera devices whose token is in the state map get their
            // disconnected flag updated, one item redraw each.
            List<DeviceEntity> devices = mDeviceChooseAdapter.getDatas();
            ConcurrentHashMap<String, Boolean> mapStateNoGw = MapStateService.getInstance().getMapStateNoGw();
            if (mapStateNoGw == null || mapStateNoGw.isEmpty()) return;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDeviceToken() != null && !devices.get(i).getDeviceToken().isEmpty() &&
                        mapStateNoGw.containsKey(devices.get(i).getDeviceToken())) {
                    if (devices.get(i).getDeviceTypeToken() != null && devices.get(i).getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                        devices.get(i).setDisconnected(mapStateNoGw.get(devices.get(i).getDeviceToken()).booleanValue());
                        // The loop index changes, so the lambda needs its own final copy.
                        int finalI = i;
                        mListFavDevice.post(() -> {
                            if (mDeviceChooseAdapter != null) {
                                mDeviceChooseAdapter.notifyItemChanged(finalI);
                            }
                        });
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgFavouriteScene msg) {
        if (msg == null) return;
        String id = msg.getSceneId();
        // Every favourite whose reference equals the scene id is dropped, and the result is a new
        // list.
        mFavsScene = Stream.of(mFavsScene).
                filter(day -> !day.getReference().equals(id)).toList();
        displaySceneFromFavScenes(mFavsScene);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgFavouriteDevice msg) {
        if (msg == null) return;
        String id = msg.getData().getId();
        if (!msg.isAdd()) {
            // Only removals are handled here. Added favourites reach the list through other loads.
            mFavsDevice = Stream.of(mFavsDevice).
                    filter(day -> !day.getReference().equals(id)).toList();
            if (!mDeviceEntities.isEmpty()) {
                displayFavDevice(mDeviceEntities);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgUpdateMode msg) {
        if (msg.isUpdate()) {
            loadFavScene();
        }
    }

    // add device
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgAddDevice msg) {
        if (msg != null) {
            if (msg.isAdded()) {
                onRefresh();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(Message message) {
        if (message != null) {
            // Codes 8 and 9 share one branch, and both act only once the city list is loaded.
            switch (message.what) {
                case 8:
                case 9:
                    if (mListCity != null && !mListCity.isEmpty()) {
                        AreaEntity area = null;
                        try {
                            String des = AppTokenManager.getInstance().getArea(getContext());
                            area = mGson.fromJson(des, AreaEntity.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        if (area != null){
                            if (!TextUtils.isEmpty(area.getImageUrl())) {
                                mImgHome.setImageURI(area.getImageUrl());
                            } else {
                                mImgHome.setActualImageResource(R.drawable.ic_home_default);
                            }
                            String newHomeName = area.getName();
                            // The header keeps its current name when the stored area has none or
                            // the name is unchanged.
                            if (!mHomeName.getText().toString().equals(newHomeName) && !TextUtils.isEmpty(newHomeName)) {
                                mHomeName.setText(newHomeName);
                            }

                            // The weather location is checked only when the area has a city id.
                            if (!TextUtils.isEmpty(area.getCityId())) {
                                checkWeatherLocation();
                            }
                        }
                    }
                    break;
                // Code 99 redraws both lists. The device list redraw is posted to the
                // RecyclerView.
                case 99:
                    if (mStatusAdapter != null) {
                        mStatusAdapter.notifyDataSetChanged();
                    }
                    if (mDeviceChooseAdapter != null) {
                        mListFavDevice.post(() -> {
                            if (mDeviceChooseAdapter != null) {
                                mDeviceChooseAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final MsgStateGateway msg) {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) return;
        boolean isOnline = msg.isAlive();
        LogUtils.d("gw status: current:" + isOnline + ", prev status:" + getMGatewayStatus());
        // When the status matches the stored one, the gateway entity decides whether anything
        // changed. If its disconnected flag already agrees, nothing is redone.
        if (getMGatewayStatus() == isOnline) {
            if (mDeviceEntities == null) return;
            try {
                // single() throws unless exactly one entity matches.
                DeviceEntity gateWay = Stream.of(mDeviceEntities)
                        .filter(t -> t != null && t.getDeviceTypeToken().equals(ThingType.Gateway.getType()))
                        .single();
                if (gateWay == null)
                    return;

                if (gateWay.isDisconnected() == !isOnline) return;
            } catch (Exception e) {
                return;
            }
        }
        setMGatewayStatus(isOnline);
        Stream.of(mDeviceEntities).forEach(device -> device.setDisconnected(
                !(isOnline || !isAdded() || isDemoAccount())));
        displayFavDevice(mDeviceEntities);
        updateManyItems();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgUpdateDeviceName msg) {
        if (msg == null) return;
        if (!TextUtils.isEmpty(msg.getName())) {
            // Cleared so the delayed reload is not stopped by the load guard.
            mIsLoadedDevice = false;
            if (mHandleRenameDevice == null)
                mHandleRenameDevice = new Handler();
            // Debounce: each rename cancels the pending reload, so a burst of renames within 1 s
            // gives one fetch.
            mHandleRenameDevice.removeCallbacksAndMessages(null);
            mHandleRenameDevice.postDelayed(this::getListDevice, 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgAddMode rev) {
        if (rev.isAddSuccess()) {
            getListScene();
        }
    }
}

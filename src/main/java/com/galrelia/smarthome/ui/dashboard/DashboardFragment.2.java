package com.galrelia.smarthome.ui.dashboard;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonSyntaxException;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.device.CoordinatorStore;
import com.galrelia.smarthome.service.device.ErrorMessageService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.error.ErrorMessage;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.FavDataViewModel;
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.service.vm.ModeAreaViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.service.vm.ota.OtaViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.ui.home.AddHomeFragment;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import net.quavidex.mqttservice.MQTTServiceCommand;
import net.quavidex.mqttservice.MQTTServiceCommandSw;

/**
 * Dashboard showing the home, favourite scenes and devices, and environment sensors. It listens
 * for MQTT broadcasts while resumed.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {
    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * listen action from Mqtt Service
     */
    private IntentFilter filter;

    private TextView tTitleDevice;
    private TextView tTitleScene;
    private TextView mNumOfDevice;
    private TextView mNumOfScene;
    private TextView mTxtAddSensor;
    private TextView mHomeName;
    private TextView mHomeStatus;
    private CardView cardAddFavScene;
    private LinearLayout mLayoutAddDevice;
    private RelativeLayout mLayoutScenes;
    private RelativeLayout mLayoutDevices;
    private Button bAddScene;
    private Button bAddDevice;
    private StatusAdapter mStatusAdapter;
    private DeviceListAdapter mDeviceChooseAdapter;
    private RecyclerView mListScenes;
    private RecyclerView mListFavDevice;
    private ImageView iFavScene;
    private ImageView iFavDevice;
    private ImageView iDeviceMore;
    private LinearLayoutManager mGmScene;
    private GridLayoutManager mGmDevice;
    private SimpleDraweeView mImgHome;

    private CircleIndicator mCircleIndicator;
    private ViewPager mViewPager;

    private int mRows;
    private String mHomeToken;
    private List<ModeHomeInfo> mModeItems;
    private List<FavoriteData> mFavsScene;
    private List<FavoriteData> mFavsDevice;
    private List<AreaEntity> mAreaRooms;

    private ModeAreaViewModel mModeAreaViewModel;
    private FavDataViewModel mFavDataViewModel;
    private AreaViewModel mAreaViewModel;
    private DeviceViewModel mDeviceViewModel;
    private OtaViewModel mOtaViewModel;
    private List<DeviceEntity> mListSensor;
    private List<IconDeviceType> mDeviceTypes;
    /**
     * volatile because the MQTT retry and the observers read and replace this list.
     */
    private volatile List<DeviceEntity> mDeviceEntities;
    private CustomSwipeToRefresh swipeContainer;
    private IconDeviceTypeViewModel mIconDeviceTypeViewModel;
    private ImageIconViewModel mImageIconViewModel;

    private DashboardPresenter presenter;

    /**
     * Cleared after the first sensor setup, so the pager is built once per fragment instance.
     */
    private boolean shouldUpdateSensor = true;
    /**
     * Counts MQTT failures that had topics available; only the first three schedule a reconnect.
     */
    private int countFailMqttSW = 0;

    private List<String> mListTopic;
    private List<String> mListStatusToken = new ArrayList<>();

    /**
     * Compared in inches against 5.5 for phones and 9.9 for tablets when choosing the row count.
     */
    private double mScreenSize = 0;
    /**
     * Lets an empty room result trigger a fetch until rooms have been loaded once.
     */
    private boolean mIsLoadedRoom = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        // Without a home token, the user is sent to login and the view is returned early. The view
        // models, adapters and view fields set below stay unset on this path.
        if (TextUtils.isEmpty(mHomeToken)) {
            //token == null => reject user to login screen
            AppUtils.showAlertMsgSessionExpired(getContext(),
                    getString(R.string.home_selected_is_deleted),
                    getString(R.string.session_expired_message),
                    () -> {
                        // Preferences are cleared before the login screen starts, so it opens
                        // without a stored session. finish() is guarded because the dialog
                        // callback can run after the fragment has detached.
                        PreferencesUtiles.removeAllPref(getActivity());
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
            );
            return root;
        }

        mOtaViewModel = new ViewModelProvider(getActivity()).get(OtaViewModel.class);
        mOtaViewModel.initRepo(getActivity());

        swipeContainer = (CustomSwipeToRefresh) root.findViewById(R.id.swipeContainer);
        setupSwipeRefresh(swipeContainer);
        setMarginStatusBar(root, R.id.height_status_bar);

        tTitleDevice = root.findViewById(R.id.txt_fav_title);
        mLayoutAddDevice = root.findViewById(R.id.layout_add_devices);
        mLayoutScenes = root.findViewById(R.id.layout_scenes);
        mLayoutDevices = root.findViewById(R.id.layout_devices);
        cardAddFavScene = root.findViewById(R.id.add_fav_scene_layout);
        bAddDevice = root.findViewById(R.id.btn_add_device_fav);
        bAddScene = root.findViewById(R.id.btn_add_scene_fav);
        iFavScene = root.findViewById(R.id.img_fav_scene_more);
        iFavDevice = root.findViewById(R.id.img_fav_device_more);
        iDeviceMore = root.findViewById(R.id.img_more);

        mNumOfScene = root.findViewById(R.id.txt_num_of_scene);
        mNumOfDevice = root.findViewById(R.id.txt_num_of_devices);
        mNumOfDevice.setVisibility(View.GONE);

        tTitleScene = root.findViewById(R.id.txt_title_scene);
        mImgHome = root.findViewById(R.id.img_home);
        mImgHome.setActualImageResource(R.drawable.ic_home_default);
        mImgHome.setOnClickListener(v -> {
            // A second tap within 1000 ms of the last click is ignored. For example, taps at 5000
            // ms and 5600 ms open only one screen.
            if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) return;
            setLastClickTime(SystemClock.elapsedRealtime());
            // Deploy, operator, sale and demo accounts cannot edit home details. Among the
            // remaining accounts, only the owner can.
            if (isDeploy() || isOperator() || isSale() || isDemoAccount()) {
                Log.d(TAG, "onCreateView: not End user => can not change home infos");
                return;
            }
            try {
                if (!isOwner()) return;
                String area = AppTokenManager.getInstance().getArea(getContext());
                // The last selected area is stored as JSON. Malformed JSON is only logged, and no
                // screen opens.
                AreaEntity recentSelectedArea = mGson.fromJson(area, AreaEntity.class);
                FragmentUtils.INSTANCE.addFragment(
                        getChildFragmentManager(),
                        AddHomeFragment.newInstance(recentSelectedArea),
                        R.id.content,
                        true
                );
            } catch (JsonSyntaxException e) {
                LogUtils.e(e.getMessage());
            }
        });
        mHomeName = root.findViewById(R.id.home_name);
        mHomeStatus = root.findViewById(R.id.home_status);
        mHomeStatus.setText("--");
        initViewWeather(root);
        initSensor(root);
        mListScenes = root.findViewById(R.id.list_modes);
        mListFavDevice = root.findViewById(R.id.layout_list_fav_device);

        // Phones above 5.5 and tablets above 9.9 get two rows; all other sizes keep one row.
        mRows = DeviceUtils.ROW_SIZE.ONE.getRow();
        if (!isTablet()) {
            if (mScreenSize > 5.5) {
                mRows = DeviceUtils.ROW_SIZE.TWO.getRow();
            }
        } else if (mScreenSize > 9.9) {
            mRows = DeviceUtils.ROW_SIZE.TWO.getRow();
        }

        mGmScene = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mListScenes.setNestedScrollingEnabled(true);
        mListScenes.setHasFixedSize(true);
        mListScenes.setLayoutManager(mGmScene);

        // The span count of 2 must match the span given to the spacing decoration, otherwise the
        // 16 dp gaps are computed for the wrong number of columns.
        mGmDevice = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mListFavDevice.setNestedScrollingEnabled(true);
        mListFavDevice.setLayoutManager(mGmDevice);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(
                2, AppUtils.dpToPx(16f, getContext()), false);
        mListFavDevice.addItemDecoration(itemDecoration);
        mListFavDevice.setHasFixedSize(true);
        setupLookingPositionRecyclerView();

        mStatusAdapter = new StatusAdapter(getContext(), isDemoAccount());
        mStatusAdapter.setItemClickListener(this);
        mListScenes.setAdapter(mStatusAdapter);

        this.mDeviceChooseAdapter = new DeviceListAdapter(getContext());
        this.mDeviceChooseAdapter.setFavMode(true);
        this.mDeviceChooseAdapter.setItemClickListener(this);
        this.mDeviceChooseAdapter.setTimeoutControlListener(this);
        mListFavDevice.setAdapter(mDeviceChooseAdapter);

        mIconDeviceTypeViewModel = new ViewModelProvider(this).get(IconDeviceTypeViewModel.class);
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        mModeAreaViewModel = new ViewModelProvider(this).get(ModeAreaViewModel.class);


        // Cached infrared types are used directly. An empty cache triggers a fetch instead, and
        // the icon device types below follow the same rule.
        List<InfraredDeviceType> infraredDeviceTypeList = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (infraredDeviceTypeList.isEmpty()) {
            getInfraredDeviceType();
        } else {
            if (mDeviceChooseAdapter != null) {
                mDeviceChooseAdapter.addListDeviceType(infraredDeviceTypeList);
            }
        }

        List<IconDeviceType> iconDeviceTypeList = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        if (iconDeviceTypeList.isEmpty()) {
            getListIconDeviceType();
        } else {
            addIconDeviceTypes(iconDeviceTypeList);
        }

        mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
        mImageIconViewModel.getImageIconAll().observe(getViewLifecycleOwner(), mImageIcons -> {
            // An empty icon list triggers a fetch, and the icons arrive through a later emission.
            // Only images of type "SCENE" go to the scene adapter.
            if (mImageIcons == null || mImageIcons.isEmpty()) {
                getImageIconAll();
                return;
            }

            if (mStatusAdapter == null) return;
            List scenes = Stream.of(mImageIcons).filter(it -> "SCENE".equals(it.getImageType())).toList();
            mStatusAdapter.addImageIconScenes(scenes);
        });

        // With no cached error messages, the host activity is asked to load them. This assumes the
        // host is a DashboardActivity, and requireNonNull throws if the fragment is detached.
        List<ErrorMessage> errorMessageList = ErrorMessageService.INSTANCE.getErrorMessageList();
        if (errorMessageList.isEmpty()) {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            Objects.requireNonNull(dashboardActivity).getListErrorMessage();
        } else {
            BaseActivity.Companion.setMsgErrors(errorMessageList);
        }

        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

        initHomeInfo(root);

        checkWeatherLocation();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initAccountViewModel();
        havePermissionOpenFavManagementScreen();

        // Demo accounts load no devices or home from the network and show a fixed indoor status.
        if (!isDemoAccount()) {
            getListDevice();
            getLatestHome();
        } else {
            mHomeStatus.setText(getString(R.string.indoor));
        }


        mFavDataViewModel = new ViewModelProvider(this).get(FavDataViewModel.class);
        mFavDataViewModel.getAllFavScenes().observe(getViewLifecycleOwner(), favoriteData -> {
            // Null or empty favourite scenes are ignored, so the scenes already shown stay on
            // screen.
            if (favoriteData == null) return;
            if (favoriteData.size() <= 0) return;
            mFavsScene = favoriteData;
            displaySceneFromFavScenes(mFavsScene);
        });

        mDeviceViewModel.getDeviceHome(mHomeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
            // mDeviceEntities is dereferenced without a null check, so it must already hold a
            // list. If either the held list or the new emission is empty, devices are fetched
            // again and nothing else in this observer runs.
            if (mDeviceEntities.isEmpty() || deviceEntities.isEmpty()) {
                getListDevice();
                return;
            }

            List<DeviceEntity> deviceEntityList;
            deviceEntityList = Stream.of(deviceEntities)
                    .filter(it -> it != null && ThingType.Persistence.getType().equals(it.getDeviceTypeToken()))
                    .toList();
            // Only the first persistence device is stored, and likewise only the first Coordinator
            // or CoordinatorEmber below. Any others are ignored.
            if (deviceEntityList != null && deviceEntityList.size() > 0) {
                PersistenceService.INSTANCE.setPersistenceDevice(deviceEntityList.get(0));
            }

            List<DeviceEntity> listSensors = Stream.of(deviceEntities)
                    .filter(it -> ThingType.SensorEnvironment.getType().equals(it.getDeviceTypeToken()))
                    .toList();
            if (listSensors == null || listSensors.isEmpty()) {
                mViewPager.setVisibility(View.GONE);
                mTxtAddSensor.setVisibility(View.VISIBLE);
                mCircleIndicator.setVisibility(View.INVISIBLE);
            }

            List<DeviceEntity> listStatus = Stream.of(deviceEntities)
                    .filter(it -> ThingType.AreaStatus.getType().equals(it.getDeviceTypeToken()))
                    .toList();

            if (listSensors != null && listSensors.size() > 0) {
                mTxtAddSensor.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                // The sensor pager is built from the first non-empty sensor list only. Later
                // emissions show the pager but do not rebuild it, even if the sensors change.
                if (shouldUpdateSensor) {
                    shouldUpdateSensor = false;
                    mListSensor = listSensors;
                    setupSensorEnvironment(mListSensor);
                }
            }

            // The status tokens are replaced as a whole, and entries with empty tokens are
            // dropped. When an emission has no status devices, the previous tokens are kept. The
            // list starts non-null, so clear() is safe.
            if (listStatus != null && listStatus.size() > 0 && mListStatusToken != null) {
                mListStatusToken.clear();
                mListStatusToken.addAll(Stream.of(listStatus)
                        .filter(ob -> !TextUtils.isEmpty(ob.getDeviceToken()))
                        .map(DeviceEntity::getDeviceToken).toList());
            }

            List<DeviceEntity> listCoordinator = Stream.of(deviceEntities)
                    .filter(it -> it != null && (ThingType.Coordinator.getType().equals(it.getDeviceTypeToken())
                            || ThingType.CoordinatorEmber.getType().equals(it.getDeviceTypeToken())))
                    .toList();

            if (listCoordinator != null && listCoordinator.size() > 0) {
                CoordinatorStore.INSTANCE.setDevice(listCoordinator.get(0));
            }

            // Runs last, after the persistence, coordinator, sensor and status state has been
            // updated from the same emission.
            handleTopic(deviceEntities);
        });

        mFavDataViewModel.getAllFavDevices().observe(getViewLifecycleOwner(), favoriteData -> {
            // With no favourite devices, the add-device prompt replaces the device list.
            if (favoriteData == null || favoriteData.isEmpty()) {
                mLayoutAddDevice.setVisibility(View.VISIBLE);
                mLayoutDevices.setVisibility(View.GONE);
                return;
            }

            LogUtils.e("displayFavDevice " + favoriteData.size() + " " + mDeviceEntities.size());
            mFavsDevice = favoriteData;
            displayFavDevice(mDeviceEntities);
        });

        mModeAreaViewModel.getAllModes(mHomeToken).observe(getViewLifecycleOwner(), modes -> {
            if (modes == null || modes.size() <= 0) return;
            mModeItems = modes;
        });

        mAreaViewModel.getAreaRoom(mHomeToken).observe(getViewLifecycleOwner(), areaEntities -> {
            if ((areaEntities == null || areaEntities.isEmpty())) {
                // mIsLoadedRoom stops an empty room list from triggering a fetch on every
                // emission. After the rooms have been loaded once, an empty result is accepted.
                if (!mIsLoadedRoom) {
                    getListRoom();
                }
                return;
            }
            setListAreaRooms(areaEntities);
            mAreaRooms = areaEntities;

            // Area and type details are merged into the devices, and the result is written back,
            // only while the fragment is user-visible and the device types are loaded.
            if (getUserVisibleHint()) {
                if (mDeviceTypes == null || mDeviceTypes.isEmpty()) return;
                if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
                    mDeviceEntities = getUpdateAreaAndDeviceType(mDeviceEntities, mAreaRooms, mDeviceTypes);
                    mDeviceViewModel.syncDeviceEntities(mHomeToken, mDeviceEntities);
                }
            }
        });

        bAddScene.setOnClickListener(view -> transitAddFavScene());
        bAddDevice.setOnClickListener(view -> transitAddFavDevice());

        iFavScene.setOnClickListener(v -> presenter.showAndHandleMenuFavSceneMore(requireContext()));
        iFavDevice.setOnClickListener(v -> presenter.showAndHandleMenuFavDeviceMore(requireContext()));
        iDeviceMore.setOnClickListener(v -> presenter.showAndHandleMenuFavDeviceMore(requireContext()));

        // Runs on each MQTT connection failure. The service is disconnected and stopped first, so
        // a retry always starts from a fresh connection. A reconnect is posted after 1000 ms only
        // while countFailMqttSW is below 3, so failures one to three retry and later ones just
        // disconnect. Nothing shown resets the count.
        setMQTTConnectionFail(() -> {
            MQTTServiceCommand.disconnect(requireContext());
            stopDeviceMqttService();
            if (countFailMqttSW < 3) {
                // Topics are rebuilt from mDeviceEntities only when no gateway password is stored.
                // Otherwise the previously held mListTopic is reused, and a null list means no
                // retry is scheduled.
                if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
                    mListTopic = DeviceUtils.INSTANCE.getTopics(mDeviceEntities, false);
                }
                if (mListTopic != null) {
                    List<String> listMult = Stream.of(mListTopic)
                            .filter(it -> !TextUtils.isEmpty(it))
                            .toList();
                    // Returning here skips the counter increment below, so a failure with no
                    // usable topics does not use up one of the three retries.
                    if (listMult == null || listMult.isEmpty()) return;
                    Objects.requireNonNull(getMHandler())
                            .postDelayed(() -> startConnectMQTT("mqtt-broker.example", listMult.toArray(new String[]{})), 1000);
                }
            }
            countFailMqttSW++;
        });

        shouldSetLanguageToServer();

        setNetworkChangeListener(new BaseFragment.NetworkChangeListener() {
            @Override
            public void handleWifiConnected() {
                // After Wi-Fi reconnects, a refresh runs only when no devices are loaded yet.
                if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
                    onRefresh();
                }
            }

            @Override
            public void handleWifiNotConnected() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter is rebuilt on every resume before the MQTT receiver is registered with it.
        filter = new IntentFilter();
        filter.addAction(MQTTServiceCommandSw.getBroadcastActionSw());

        // The screen is forced back to portrait and fullscreen is cleared unless a camera fragment
        // is visible. These tags must match the ones used when those fragments are added.
        final Fragment playbackCameraFragment = this.getChildFragmentManager().findFragmentByTag("FragmentPlaybackCamera");
        boolean isPlaybackCameraFragmentVisible = playbackCameraFragment != null && playbackCameraFragment.isVisible();
        final Fragment cameraFragment = this.getChildFragmentManager().findFragmentByTag("NewCameraFragment");
        boolean isCameraFragmentVisible = cameraFragment != null && cameraFragment.isVisible();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (!isPlaybackCameraFragmentVisible && !isCameraFragmentVisible && isLandscape) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mMqttReceiver != null && filter != null) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMqttReceiver, filter);
        }
    }
}

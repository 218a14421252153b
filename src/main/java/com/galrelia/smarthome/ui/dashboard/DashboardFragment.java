package com.galrelia.smarthome.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.SmartApplication;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.common.weather.WeatherAsyncTask;
import com.galrelia.smarthome.service.device.DeviceCommandService;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.ProvinceCity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.ota.OtaFirmwareProgress;
import com.galrelia.smarthome.service.model.others.MqttAccountServer;
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.FavDataViewModel;
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.service.vm.InfraredViewModel;
import com.galrelia.smarthome.service.vm.ModeAreaViewModel;
import com.galrelia.smarthome.service.vm.ProvinceViewModel;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.service.vm.ota.OtaViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.ui.setting.favdevc.FavouriteDeviceFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.AppUtilsKotlin;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;
import net.quavidex.mqttservice.MQTTServiceCommandSw;
import net.quavidex.mqttservice.MQTTServiceReceiverSw;
import net.quavidex.mqttservice.MQTTServiceSiteWhere;

/**
 * Home dashboard. It shows the weather, favourite devices and favourite scenes, and listens to
 * MQTT for OTA progress and Wi-Fi change results.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {
    private static final String TAG = "DashboardFragment";
    private static final String COMMAND_REFRESH = "refreshStatus";

    // MQTT
    private boolean mIsMqttConnected = false;
    private MQTTServiceReceiverSw mMqttReceiver = new MQTTServiceReceiverSw() {
        @Override
        public void onPublishSuccessful(Context context, String clientHandle, String publishedTopic) {
            LogUtils.d("Successfully published on topic Smart: " + publishedTopic);
        }

        // This is skipped while the application is showing an OTA update, so no second version
        // request starts during one.
        @Override
        public void onSubscriptionSuccessful(Context context, String clientHandle, String subscribedTopic) {
            if (getActivity() != null) {
                SmartApplication smartApplication = (SmartApplication) getActivity().getApplication();
                if (smartApplication.isShownOtaUpdate()) {
                    return;
                }
            }

            LogUtils.d("Subscribed to OTA:" + subscribedTopic);
            // Only subscriptions to topics ending in the OTA ACK suffix trigger a version request.
            // Topics built by getMqttTopic always contain it.
            if (!TextUtils.isEmpty(subscribedTopic) && subscribedTopic.contains(TOPIC_VERSION)) {
                // When context is null the network check is skipped and the version request still
                // goes out.
                if (context != null && !AppUtils.isConnectedToNetwork(context)) {
                    showError(getString(R.string.internet_disconnected));
                    return;
                }
                mOtaViewModel.doRequestCurrentVersion();
            }

        }

        @Override
        public void onSubscriptionError(Context context, String clientHandle, String subscribedTopic, Exception e) {
            LogUtils.d("Can't subscribe to OTA" + subscribedTopic + ": " + e.getMessage());
        }

        // Nothing is handled while an OTA update is shown. Every failure below, including a
        // progress payload without data, ends in the catch block and the message is dropped.
        @Override
        public void onMessageArrived(Context context, String topic, byte[] msg) {
            if (getActivity() != null) {
                SmartApplication smartApplication = (SmartApplication) getActivity().getApplication();
                if (smartApplication.isShownOtaUpdate()) {
                    return;
                }
            }

            try {
                String messageArrived = new String(msg);
                Log.i(TAG, "onMessageArrived - " + topic + ": " + messageArrived);
                // Matching is by substring on the whole payload. Any message containing
                // "change_wifi_status" shows a toast, and the success toast is chosen whenever
                // "success" appears anywhere in it.
                if (messageArrived.contains("change_wifi_status") && getContext() != null) {
                    if (messageArrived.contains("success")) {
                        Toast.makeText(getContext(), R.string.change_wifi_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.change_wifi_unsuccessfully, Toast.LENGTH_SHORT).show();
                    }
                }
                // A message containing "progress" is parsed as OTA progress. Only a thing token
                // marks a device as updating in the list.
                if (messageArrived.contains("progress")) {
                    OtaFirmwareProgress otaFirmwareProgress
                            = new Gson().fromJson(messageArrived, OtaFirmwareProgress.class);
                    if ((otaFirmwareProgress != null) && (otaFirmwareProgress.data.thing_token != null)
                            && mDeviceChooseAdapter != null) {
                        mDeviceChooseAdapter.
                                updateStatusFirmUpdatingForDeviceAndNotify(otaFirmwareProgress.data.thing_token);
                    }
                }

            } catch (Exception e) {
                // Malformed messages are ignored.
            }
        }

        @Override
        public void onConnectionSuccessful(Context context, String clientHandle) {
            LogUtils.d("Connected OTA!");
            // mIsMqttConnected follows the latest of the connect, exception and status callbacks.
            // It is not a query of the live connection.
            mIsMqttConnected = true;
        }

        @Override
        public void onException(Context context, String clientHandle, Exception exception) {
            LogUtils.e("OTA: " + clientHandle + ":" + exception.getCause());
            mIsMqttConnected = false;
        }

        @Override
        public void onConnectionStatus(Context context, boolean status) {
            LogUtils.d("ConnectionStatus OTA: " + status);
            mIsMqttConnected = status;
        }
    };
    private boolean shouldUpdateSensor = true;
    private DashboardPresenter presenter;
    private CustomSwipeToRefresh swipeContainer;
    private CircleIndicator mCircleIndicator;
    private List<FavoriteData> mFavsDevice, mFavsScene;
    private List<ModeHomeInfo> mModeItems;
    private List<String> mListTopic;
    private List<AreaEntity> mAreaRooms;
    private List<IconDeviceType> mDeviceTypes;
    private List<DeviceEntity> mListDevice, mDeviceEntitiesOta, mListSensor;
    private DeviceListAdapter mDeviceChooseAdapter;
    private GridLayoutManager mGmDevice;
    private LinearLayoutManager mGmScene;
    private int mCurrentDeviceSelect = -1;
    private int countFailMqttSW = 0, mRows;
    private List<String> mListStatusToken = new ArrayList<>();
    private List<BaseFragment> mListFragment;
    private String mSceneName = "";
    private double mScreenSize = 0;
    private ExecuteCommandEnvAsync mExecuteCommandEnvAsync;
    private UpdateStateSpAsync mUpdateStateSpAsync;
    private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
    private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;
    private ShowDeviceValueAsync mShowDeviceValueAsync;
    private ShowDeviceStatusAsync mShowDeviceStatusAsync;
    private FindMasterIrDevice mFindMasterIrDevice;
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    private List<ProvinceCity> mListCity;
    private boolean mIsLoadedRoom = false;
    private boolean mIsLoadedDevice = false;
    private boolean mIsRefresh;
    boolean hasGetMQTT = false;
    private Handler mHandleRenameDevice;
    private boolean isExecuteSceneCompleted = false;
    private Runnable mExecuteSceneTimeOut;
    private WeakReference<FavouriteDeviceFragment> favouriteDeviceFragment;
    private volatile int startPosition, endPosition;
    private volatile List<DeviceEntity> mDeviceEntities;
    private BroadcastReceiver mReceiverScreenOff = null;

    /**
     * Template for the per-gateway OTA ACK topic. The {gatewayId} placeholder is filled by
     * getMqttTopic.
     */
    private static final String MQTT_TOPIC = "VinIOT/VSMART/{gatewayId}/ota/commandACK";
    /**
     * Suffix matched against subscribed topics to recognise the OTA ACK subscription.
     */
    private static final String TOPIC_VERSION = "/commandACK";

    private MqttRefreshHandlerService mRefreshService;
    private DeviceCommandService mDeviceCommandService;
    private static final String VERSION_UNKNOWN = "UNKNOWN";
    private WeatherAsyncTask mWeatherAsyncTask;
    private IntentFilter filter;
    private String mAccessToken;
    private String mHomeToken;
    private AccountViewModel accountViewModel;
    private FavDataViewModel mFavDataViewModel;
    private DeviceViewModel mDeviceViewModel;

    private IconDeviceTypeViewModel mIconDeviceTypeViewModel;
    private ModeAreaViewModel mModeAreaViewModel;
    private AreaViewModel mAreaViewModel;

    private ImageIconViewModel mImageIconViewModel;
    private ProvinceViewModel mProvinceViewModel;
    private OtaViewModel mOtaViewModel;
    private InfraredViewModel mInfraredViewModel;

    // Views
    private Button bAddDevice;
    private Button bAddScene;
    private CardView cardAddFavScene;
    private ImageView iDeviceMore;
    private ImageView iFavDevice;
    private ImageView iFavScene;
    private LinearLayout mAddWeatherLayout;
    private TextView mHomeName;
    private TextView mHomeStatus;
    private TextView mHumd;
    private SimpleDraweeView mImgHome;
    private LinearLayout mLayoutAddDevice;
    private RelativeLayout mLayoutDevices;
    private RelativeLayout mLayoutScenes;
    private RecyclerView mListFavDevice;
    private RecyclerView mListScenes;
    private TextView mLocation;
    private TextView mNumOfDevice;
    private TextView mNumOfScene;
    private StatusAdapter mStatusAdapter;
    private TextView mTemp;
    private TextView mTimeUpdate;
    private TextView mTxtAddSensor;
    private ViewPager mViewPager;
    private SimpleDraweeView mWeatherImg;
    private ConstraintLayout mWeatherLayout;
    private ScreenPagerAdapter pagerAdapter;
    private TextView tTitleDevice;
    private TextView tTitleScene;

    private static final String API_NAME_GET_IMAGE_ICON_ALL = "GetImageIconAll";
    private static final String API_NAME_GET_INFRARED_DEVICE_TYPE = "GetListDeviceType";
    private static final String API_NAME_GET_ICON_DEVICE_TYPE = "GetIconDeviceType";
    private static final String API_NAME_GET_LIST_ROOM = "GetListRoomDashboard";
    private static final String API_NAME_GET_LIST_DEVICE = "GetListDevice";
    private static final String API_NAME_GET_LIST_FAV_DEVICE = "GetListFavDevice";
    private static final String API_NAME_GET_HOME = "GetAreaApi";
    private static final String API_NAME_GET_LIST_ROLE = "GetRoles";
    private static final String API_NAME_GET_LIST_MODE = "GetListModeFromDashBoard";
    private static final String API_NAME_EXECUTE_MODE = "ExecuteMode";
    private static final String API_NAME_GET_FAV_SCENE = "GetFavScene";

    /**
     * The presenter and MQTT parameters are set up before the lists are created. requireContext at
     * the end throws if the fragment is not attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DashboardPresenter(this);
        initParamForMQTT();
        initProgressDialog();
        initQuickAction();
        mModeItems = new ArrayList<>();
        mFavsScene = new ArrayList<>();
        mFavsDevice = new ArrayList<>();
        mListTopic = new ArrayList<>();
        mListDevice = new ArrayList<>();
        mDeviceEntities = new ArrayList<>();
        mDeviceEntitiesOta = new ArrayList<>();
        mListSensor = new ArrayList<>();
        mListFragment = new ArrayList<>();
        mGson = new Gson();
        // The refresh service is set only when an activity is attached. Otherwise mRefreshService
        // stays null.
        if (getActivity() != null){
            MqttRefreshHandlerService.INSTANCE.initData(getActivity());
            mRefreshService = MqttRefreshHandlerService.INSTANCE;
        }
        mScreenSize = getSizeScreen();

        // The command service reports on/off results back through updateTurnOnOffState.
        mDeviceCommandService = new DeviceCommandService(getActivity(), this::updateTurnOnOffState);
        LogUtils.s("resource: " + requireContext().getResources().toString());
    }

    /**
     * Connects only when the MQTT service is not already running, so a second connection is not
     * started. Without a stored gateway id nothing connects.
     */
    private void subscribeMqttOtaVersion() {
        if (!MQTTServiceSiteWhere.Companion.isMqttServiceRunning()) {
            String  gatewayId = AppTokenManager.getInstance().getGatewayPw(getContext());
            if (TextUtils.isEmpty(gatewayId)) {
                return;
            }
            String mqttHost;
            String subTopic = getMqttTopic(gatewayId);
            mqttHost = "mqtt-broker.example";
            startConnectMQTTSw(mqttHost, subTopic);
        }
    }

    /**
     * Without a stored gateway id no topic is set up.
     */
    private void initTopics() {
        String gatewayId = AppTokenManager.getInstance().getGatewayPw(getContext());
        if(!TextUtils.isEmpty(gatewayId)){
            setTopic(getMqttTopic(gatewayId));
        }
    }

    /**
     * The response service is told about the topic only when it exists, but startMQTT is called
     * either way.
     */
    private void setTopic(String topic){
        if (getMMqttResponseService() != null) {
            getMMqttResponseService().setupSubscribedTopic(topic);
        }
        startMQTT(topic);
    }

    /**
     * The OTA version subscription is skipped while an update is shown, but topics are restarted
     * on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            SmartApplication smartApplication = (SmartApplication) getActivity().getApplication();
            if (!smartApplication.isShownOtaUpdate()) {
                subscribeMqttOtaVersion();
            }
        }

        restartTopic();
    }

    /**
     * Pending rename callbacks are cleared and the handler is dropped, so none of them run after
     * stop. The MQTT receiver is unregistered so its callbacks stop reaching a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mHandleRenameDevice != null) {
            mHandleRenameDevice.removeCallbacksAndMessages(null);
            mHandleRenameDevice = null;
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMqttReceiver);
    }

    /**
     * Example: gateway id "gw1" gives "VinIOT/VSMART/gw1/ota/commandACK".
     */
    private String getMqttTopic(String gatewayId) {
        return MQTT_TOPIC.replace("{gatewayId}", gatewayId);
    }

    private void startConnectMQTTSw(String mqttHost, String mqttTopic) {
        if (TextUtils.isEmpty(mqttHost) || getContext() == null) {
            return;
        }

        String serverIpOpenhab = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        MqttAccountServer mqttAccountServer = AppUtilsKotlin.INSTANCE.getAccountMqttServer(getMGson(), getContext());

        // Connect to the local openHAB broker when one is configured and reachable, else to the cloud broker
        boolean isOpenhab = serverIpOpenhab != null && !serverIpOpenhab.isEmpty() && OpenhabConnectService.getInstance().isConnectOpen();
        // The local openHAB broker is used only when an IP is saved and the openHAB connection
        // reports open. Otherwise the cloud host passed in is used.
        String serverIp = !isOpenhab ? mqttHost : serverIpOpenhab;
        int port = !isOpenhab ? 32123 : 8883;
        String serverUri = "ssl://" + serverIp + ":" + port;
        // Credentials follow the same choice. The cloud account is read only in the cloud branch,
        // and the openHAB user and password only in the openHAB branch.
        String userName = !isOpenhab ? mqttAccountServer.getMqttU() : AppTokenManager.getInstance().getOpenHabUser(getContext());
        String password = !isOpenhab ? mqttAccountServer.getMqttP() : AppTokenManager.getInstance().getOpenHabPw(getContext());
        // A fresh random client id is made on every call, so each connection presents a new client
        // identity to the broker.
        String clientId = UUID.randomUUID().toString();
        // The connect runs only while the fragment is added, not detached and not destroyed. It is
        // posted to the view's queue, so it runs later on the main thread, and nothing happens
        // when there is no view yet.
        if (isAdded() && !isDetached() && !isDestroyed()) {
            View view = getView();
            if (view != null) {
                view.post(() -> MQTTServiceCommandSw
                        .connectAndSubscribe(getActivity(), serverUri, clientId, userName, password, 0, true, isOpenhab, mqttTopic));
            }
        }
    }


    /**
     * One OTA topic is built per device token, with duplicates dropped, so devices sharing a token
     * subscribe once. With no devices nothing is subscribed.
     */
    private void initTopicsNoGateway() {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
            return;
        }

        List<String> listNoGateway = new ArrayList<>();
        for (DeviceEntity deviceEntity : mDeviceEntities) {
            String codeGateway = deviceEntity.getDeviceToken();
            String topic = getMqttTopic(codeGateway);
            // A list lookup makes this quadratic in the device count, which stays small for one
            // home.
            if (listNoGateway.contains(topic)) {
                continue;
            }
            listNoGateway.add(topic);
        }

        setTopic(listNoGateway);
    }

 }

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
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import com.annimon.stream.Stream;
import com.google.gson.JsonSyntaxException;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.device.CoordinatorStore;
import com.galrelia.smarthome.service.device.ErrorMessageService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.error.ErrorMessage;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.home.AddHomeFragment;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration;
import java.util.Objects;
import net.quavidex.mqttservice.MQTTServiceCommand;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.mqtt.StateDeviceService;
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService;
import com.galrelia.smarthome.ui.mode.EditModeFragment;
import com.galrelia.smarthome.ui.setting.favmode.FavouriteModeFragment;
import com.galrelia.smarthome.ui.toast.ToastQueue;
import java.util.concurrent.ConcurrentHashMap;
import retrofit2.Call;
import android.os.Message;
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
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;
import com.galrelia.smarthome.service.event.CloseAllCameraFragmentMessage;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.area.ImageIconResponse;
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse;
import com.galrelia.smarthome.service.model.device.type.IconDeviceTypeResponse;
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.MqttUserData;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import android.graphics.drawable.Drawable;
import com.galrelia.smarthome.config.Contants;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.scene.SceneService;
import com.galrelia.smarthome.utils.demo.DemoDataUtils;
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil;
import java.util.HashMap;
import androidx.fragment.app.FragmentActivity;
import com.galrelia.smarthome.service.model.device.air.AirData;
import com.galrelia.smarthome.service.model.mode.ExecuteSceneResult;
import java.util.Locale;
import java.util.Map;
import android.net.Uri;
import com.galrelia.smarthome.service.common.weather.WeatherAsyncTaskKt;
import com.galrelia.smarthome.service.event.device.MsgRemoveDeviceFav;
import com.galrelia.smarthome.service.event.device.MsgRemoveSceneFav;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.area.ProvinceCityResponse;
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownObject;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject;
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse;
import com.galrelia.smarthome.service.model.weather.BasicWeatherInfo;
import com.galrelia.smarthome.service.model.weather.Weather;
import com.galrelia.smarthome.ui.home.WeatherProvinceFragment;
import java.util.Collections;
import org.greenrobot.eventbus.EventBus;
import android.os.AsyncTask;
import com.galrelia.smarthome.service.api.OnCallApiListener;
import com.galrelia.smarthome.service.device.SensorService;
import com.galrelia.smarthome.service.model.ErrorModel;
import com.galrelia.smarthome.service.model.RfCode;
import com.galrelia.smarthome.service.model.constant.AppConstant;
import com.galrelia.smarthome.service.model.user.UserData;
import org.json.JSONObject;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.utils.StringUtils;

/**
 * Serves as the click listener for both adapters (scenes through StatusAdapter.ItemClickListener,
 * devices through ItemClickListener) and as the presenter's callback target, so menus, taps and
 * long presses from all three sources end in methods of this class.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {
    private static final String TAG = "DashboardFragment";
    private static final String COMMAND_REFRESH = "refreshStatus";

    // MQTT
    private boolean mIsMqttConnected = false;
    /**
     * Receives the broadcasts of the MQTT client used for the OTA topic; it is registered in
     * onResume with the filter for MQTTServiceCommandSw's broadcast action and unregistered in
     * onStop. Its connection callbacks keep mIsMqttConnected in step with the client, and
     * startMQTT reads that flag to choose between connecting and merely subscribing.
     */
    private MQTTServiceReceiverSw mMqttReceiver = new MQTTServiceReceiverSw() {
        @Override
        public void onPublishSuccessful(Context context, String clientHandle, String publishedTopic) {
            LogUtils.d("Successfully published on topic Smart: " + publishedTopic);
        }

        @Override
        public void onSubscriptionSuccessful(Context context, String clientHandle, String subscribedTopic) {
            // While the application shows its OTA update screen, subscription results are ignored
            // so no new version request is started.
            if (getActivity() != null) {
                SmartApplication smartApplication = (SmartApplication) getActivity().getApplication();
                if (smartApplication.isShownOtaUpdate()) {
                    return;
                }
            }

            LogUtils.d("Subscribed to OTA:" + subscribedTopic);
            // Only the OTA acknowledgement topic matches: getMqttTopic("gw1") replaces
            // "{gatewayId}" with "gw1", and the resulting topic ends in "/commandACK", so it
            // contains TOPIC_VERSION and a version request follows.
            if (!TextUtils.isEmpty(subscribedTopic) && subscribedTopic.contains(TOPIC_VERSION)) {
                // Without a network connection the version request is skipped and an error is
                // shown instead.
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

        @Override
        public void onMessageArrived(Context context, String topic, byte[] msg) {
            // Same OTA-screen guard as for subscriptions: arriving messages are dropped while that
            // screen is shown.
            if (getActivity() != null) {
                SmartApplication smartApplication = (SmartApplication) getActivity().getApplication();
                if (smartApplication.isShownOtaUpdate()) {
                    return;
                }
            }

            // Any exception while reading or parsing the payload ends processing of that message
            // silently.
            try {
                // Decodes the payload with the platform's default charset.
                String messageArrived = new String(msg);
                Log.i(TAG, "onMessageArrived - " + topic + ": " + messageArrived);
                // Plain substring tests decide the handling, not a parsed field, so a payload
                // containing both "change_wifi_status" and "progress" gets both the toast and the
                // progress handling.
                if (messageArrived.contains("change_wifi_status") && getContext() != null) {
                    if (messageArrived.contains("success")) {
                        Toast.makeText(getContext(), R.string.change_wifi_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.change_wifi_unsuccessfully, Toast.LENGTH_SHORT).show();
                    }
                }
                // Progress payloads are parsed into OtaFirmwareProgress; a null data object throws
                // inside the try and the message is dropped.
                if (messageArrived.contains("progress")) {
                    OtaFirmwareProgress otaFirmwareProgress
                            = new Gson().fromJson(messageArrived, OtaFirmwareProgress.class);
                    if ((otaFirmwareProgress != null) && (otaFirmwareProgress.data.thing_token != null)
                            && mDeviceChooseAdapter != null) {
                        // The device whose token came in the message is flagged in the favourite
                        // adapter as updating its firmware.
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
            // Marks the OTA client as connected so later topics are subscribed directly instead of
            // opening a new connection.
            mIsMqttConnected = true;
        }

        @Override
        public void onException(Context context, String clientHandle, Exception exception) {
            LogUtils.e("OTA: " + clientHandle + ":" + exception.getCause());
            // Any client exception is treated as a lost connection, so the next startMQTT call
            // reconnects.
            mIsMqttConnected = false;
        }

        @Override
        public void onConnectionStatus(Context context, boolean status) {
            LogUtils.d("ConnectionStatus OTA: " + status);
            mIsMqttConnected = status;
        }
    };
    /**
     * Lets the device observer rebuild the sensor pager only once per load; the observer clears it
     * after building and onRefresh sets it again.
     */
    private boolean shouldUpdateSensor = true;
    private DashboardPresenter presenter;
    private CustomSwipeToRefresh swipeContainer;
    private CircleIndicator mCircleIndicator;
    /**
     * Last known favourite records; their references are device tokens or mode ids matched against
     * the loaded devices and modes.
     */
    private List<FavoriteData> mFavsDevice, mFavsScene;
    /**
     * All modes of the current home, replaced by the modes observer and by getListScene; favourite
     * scenes are looked up in this list.
     */
    private List<ModeHomeInfo> mModeItems;
    /**
     * Topics chosen by handleTopic; the MQTT failure callback reuses them when reconnecting.
     */
    private List<String> mListTopic;
    private List<AreaEntity> mAreaRooms;
    private List<IconDeviceType> mDeviceTypes;
    /**
     * mListDevice holds the favourite devices in favourite order as shown in the grid; mListSensor
     * holds the environment sensors shown in the pager and refreshed by sendCmdSensor.
     */
    private List<DeviceEntity> mListDevice, mDeviceEntitiesOta, mListSensor;
    /**
     * Favourite device adapter; many methods also change its items in place, so its list and
     * mDeviceEntities are kept in step by device token.
     */
    private DeviceListAdapter mDeviceChooseAdapter;
    private GridLayoutManager mGmDevice;
    private LinearLayoutManager mGmScene;
    /**
     * Adapter position of the last toggled device, read back by updateTurnOnOffState once the
     * command service reports; -1 until the first toggle.
     */
    private int mCurrentDeviceSelect = -1;
    /**
     * countFailMqttSW counts calls of the MQTT failure callback, which retries only while it is
     * below 3; mRows is the row count chosen from screen size in onCreateView.
     */
    private int countFailMqttSW = 0, mRows;
    /**
     * Tokens of area-status devices; MQTT messages from these tokens update the home status label
     * instead of a device item.
     */
    private List<String> mListStatusToken = new ArrayList<>();
    /**
     * Sensor pages given to the pager, rebuilt by setupSensorEnvironment.
     */
    private List<BaseFragment> mListFragment;
    /**
     * Name of the scene being executed, quoted in every toast about that execution; an empty name
     * suppresses the toasts in updateStateMode.
     */
    private String mSceneName = "";
    /**
     * Screen size measured in onCreate and compared in onCreateView against 5.5 (phones) and 9.9
     * (tablets) to pick the row count.
     */
    private double mScreenSize = 0;
    /**
     * Each AsyncTask field holds only the most recently started task of its kind so onDestroy can
     * cancel it; starting a new one replaces the reference.
     */
    private ExecuteCommandEnvAsync mExecuteCommandEnvAsync;
    private UpdateStateSpAsync mUpdateStateSpAsync;
    private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
    private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;
    private ShowDeviceValueAsync mShowDeviceValueAsync;
    private ShowDeviceStatusAsync mShowDeviceStatusAsync;
    private FindMasterIrDevice mFindMasterIrDevice;
    private FindMasterVirtualDevice mFindMasterVirtualDevice;
    /**
     * Province list from the provinces observer; home-change messages are applied only after it
     * has been filled.
     */
    private List<ProvinceCity> mListCity;
    /**
     * Lets an empty room result trigger a fetch until rooms have been loaded once. Set before a
     * request is issued so repeat calls don't start a second load; cleared only where a reload is
     * wanted.
     */
    private boolean mIsLoadedRoom = false;
    /**
     * Guards getListDevice against starting a second request; set when a request starts and
     * cleared by refresh, rename, token refresh and the missing-device-type retry.
     */
    private boolean mIsLoadedDevice = false;
    /**
     * Set by onRefresh and consumed by the first command that follows, which shows the refresh
     * spinner for a cloud command.
     */
    private boolean mIsRefresh;
    /**
     * Set once the MQTT server info has been stored, so getMQTTServerForAccountNotOwner does not
     * fetch it again.
     */
    boolean hasGetMQTT = false;
    /**
     * Debounces device-list reloads after rename events; onStop drops any pending reload.
     */
    private Handler mHandleRenameDevice;
    /**
     * True while a scene result has been handled or timed out; it blocks duplicate result handling
     * and is reset 2 seconds later.
     */
    private boolean isExecuteSceneCompleted = false;
    /**
     * Pending timeout for the current scene execution; removed when a result arrives or a new
     * execution is armed.
     */
    private Runnable mExecuteSceneTimeOut;
    private WeakReference<FavouriteDeviceFragment> favouriteDeviceFragment;
    /**
     * First and last visible favourite positions recorded by the scroll listener; volatile so
     * reads from other threads see the latest values.
     */
    private volatile int startPosition, endPosition;
    /**
     * volatile because the background tasks, the MQTT thread, the observers and the POSTING-mode
     * handlers read and replace this field off the main thread. It makes a new list reference
     * visible across threads but does not make the list contents thread-safe.
     */
    private volatile List<DeviceEntity> mDeviceEntities;
    // to receiver screen off action to ignore toast action
    private BroadcastReceiver mReceiverScreenOff = null;

    /**
     * Template for the gateway's OTA acknowledgement topic; getMqttTopic fills the gateway id into
     * the "{gatewayId}" placeholder.
     */
    private static final String MQTT_TOPIC = "VinIOT/VSMART/{gatewayId}/ota/commandACK";
    private static final String TOPIC_VERSION = "/commandACK";

    /**
     * Shared refresh handler, set in onCreate only when an activity is present; the status and
     * value tasks treat null as nothing to do for refresh messages.
     */
    private MqttRefreshHandlerService mRefreshService;
    /**
     * Sends on/off commands for device items and calls updateTurnOnOffState when it reports back;
     * disposed in onDestroy.
     */
    private DeviceCommandService mDeviceCommandService;
    private static final String VERSION_UNKNOWN = "UNKNOWN";
    /**
     * Weather task for the selected city; updateWeather ignores results once this has been cleared
     * by stopAllAsyncTask.
     */
    private WeatherAsyncTask mWeatherAsyncTask;
    /**
     * listen action from Mqtt Service
     */
    private IntentFilter filter;
    /**
     * Access token cached by the loaders that last read it; getMQTTServerForAccountNotOwner
     * requires it to be non-empty.
     */
    private String mAccessToken;
    /**
     * Home token read in onCreateView; observers and scene filtering are keyed by it, and an empty
     * value sends the user to login.
     */
    private String mHomeToken;
    /**
     * Account view model created in onActivityCreated before shouldSetLanguageToServer reads it.
     */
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

    /**
     * Callback tags for the REST calls; the calls below pass the same text as literals, and
     * refreshTokenCompleted retries only when the tag matches exactly, so a tag changed in one
     * place must be changed in both.
     */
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
     * Prepares non-view state before any view exists: the presenter, MQTT parameters, dialogs and
     * every list the later callbacks read, so mDeviceEntities and the favourite lists are never
     * null from here on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter reports menu choices back through onActionFromDashboardPresenter.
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
        // A single Gson instance reused for area, device and MQTT JSON in this fragment.
        mGson = new Gson();
        if (getActivity() != null){
            // The shared refresh service is initialised with the activity before its reference is
            // kept.
            MqttRefreshHandlerService.INSTANCE.initData(getActivity());
            mRefreshService = MqttRefreshHandlerService.INSTANCE;
        }
        mScreenSize = getSizeScreen();

        // The command service is given the activity and a callback, which the service invokes
        // after sending a toggle so the tapped item can flip its shown state.
        mDeviceCommandService = new DeviceCommandService(getActivity(), this::updateTurnOnOffState);
        LogUtils.s("resource: " + requireContext().getResources().toString());
    }

    /**
     * Starts the OTA topic connection only when the MQTT service is not already running and a
     * gateway id is stored; without a gateway id nothing is subscribed.
     */
    private void subscribeMqttOtaVersion() {
        if (!MQTTServiceSiteWhere.Companion.isMqttServiceRunning()) {
            String  gatewayId = AppTokenManager.getInstance().getGatewayPw(getContext());
            if (TextUtils.isEmpty(gatewayId)) {
                return;
            }
            String mqttHost;
            String subTopic = getMqttTopic(gatewayId);
            // The cloud host passed on; startConnectMQTTSw may still choose the local openHAB
            // address instead.
            mqttHost = "mqtt-broker.example";
            startConnectMQTTSw(mqttHost, subTopic);
        }
    }

    /**
     * Subscribes the OTA acknowledgement topic of the stored gateway, if there is one.
     */
    private void initTopics() {
        String gatewayId = AppTokenManager.getInstance().getGatewayPw(getContext());
        if(!TextUtils.isEmpty(gatewayId)){
            setTopic(getMqttTopic(gatewayId));
        }
    }

    /**
     * Registers the single topic with the response service, then connects or subscribes through
     * startMQTT.
     */
    private void setTopic(String topic){
        if (getMMqttResponseService() != null) {
            getMMqttResponseService().setupSubscribedTopic(topic);
        }
        startMQTT(topic);
    }

    /**
     * On each start the OTA topic is subscribed unless the OTA screen is showing, then the base
     * class restarts its topics.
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
     * Drops any pending rename-triggered reload and unregisters the receiver that onResume
     * registered, keeping each registration paired with one unregistration.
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
     * Fills the gateway id into the topic template; the id is inserted as given, so an empty id
     * yields a topic with an empty segment.
     */
    private String getMqttTopic(String gatewayId) {
        return MQTT_TOPIC.replace("{gatewayId}", gatewayId);
    }

    private void startConnectMQTTSw(String mqttHost, String mqttTopic) {
        // No host or no context means nothing can be connected, so the call is a no-op.
        if (TextUtils.isEmpty(mqttHost) || getContext() == null) {
            return;
        }

        // An empty stored IP counts as no local server.
        String serverIpOpenhab = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        MqttAccountServer mqttAccountServer = AppUtilsKotlin.INSTANCE.getAccountMqttServer(getMGson(), getContext());

        // Connect to the local openHAB broker when one is configured and reachable, else to the cloud broker
        boolean isOpenhab = serverIpOpenhab != null && !serverIpOpenhab.isEmpty() && OpenhabConnectService.getInstance().isConnectOpen();
        String serverIp = !isOpenhab ? mqttHost : serverIpOpenhab;
        int port = !isOpenhab ? 32123 : 8883;
        String serverUri = "ssl://" + serverIp + ":" + port;
        String userName = !isOpenhab ? mqttAccountServer.getMqttU() : AppTokenManager.getInstance().getOpenHabUser(getContext());
        String password = !isOpenhab ? mqttAccountServer.getMqttP() : AppTokenManager.getInstance().getOpenHabPw(getContext());
        // A fresh random client id is used for every connection attempt.
        String clientId = UUID.randomUUID().toString();
        // The connect call is posted to the view's queue so it runs on the main thread after
        // current work, and only while the fragment is attached and its view exists.
        if (isAdded() && !isDetached() && !isDestroyed()) {
            View view = getView();
            if (view != null) {
                view.post(() -> MQTTServiceCommandSw
                        .connectAndSubscribe(getActivity(), serverUri, clientId, userName, password, 0, true, isOpenhab, mqttTopic));
            }
        }
    }


    /**
     * Used when no gateway password is stored: builds one OTA topic per device token and
     * subscribes them together.
     */
    private void initTopicsNoGateway() {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
            return;
        }

        // Deduplicates topics: devices with tokens A, A and B give two topics, one for A and one
        // for B.
        List<String> listNoGateway = new ArrayList<>();
        for (DeviceEntity deviceEntity : mDeviceEntities) {
            String codeGateway = deviceEntity.getDeviceToken();
            String topic = getMqttTopic(codeGateway);
            if (listNoGateway.contains(topic)) {
                continue;
            }
            listNoGateway.add(topic);
        }

        // Goes through the list overload, which drops empty topics before subscribing.
        setTopic(listNoGateway);
    }


    /**
     * Inflates the dashboard and wires views, adapters and view models; the view-model observers
     * themselves are registered later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        // Without a home token the session is treated as expired: a dialog clears preferences,
        // opens login and finishes the activity, and the bare view is returned with nothing else
        // wired.
        if (TextUtils.isEmpty(mHomeToken)) {
            //token == null => reject user to login screen
            AppUtils.showAlertMsgSessionExpired(getContext(),
                    getString(R.string.home_selected_is_deleted),
                    getString(R.string.session_expired_message),
                    () -> {
                        PreferencesUtiles.removeAllPref(getActivity());
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
            );
            return root;
        }

        // The OTA view model is scoped to the activity, so it is shared with other screens of the
        // same activity.
        mOtaViewModel = new ViewModelProvider(getActivity()).get(OtaViewModel.class);
        mOtaViewModel.initRepo(getActivity());

        swipeContainer = (CustomSwipeToRefresh) root.findViewById(R.id.swipeContainer);
        setupSwipeRefresh(swipeContainer);
        // Adds top spacing equal to the status bar height.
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
        // The device count text stays hidden; the device title carries the count instead.
        mNumOfDevice.setVisibility(View.GONE);

        tTitleScene = root.findViewById(R.id.txt_title_scene);
        mImgHome = root.findViewById(R.id.img_home);
        mImgHome.setActualImageResource(R.drawable.ic_home_default);
        mImgHome.setOnClickListener(v -> {
            // Rejects taps that come within TIME_CLICK of the last recorded click.
            if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) return;
            setLastClickTime(SystemClock.elapsedRealtime());
            // Deploy, operator, sale and demo accounts cannot edit the home.
            if (isDeploy() || isOperator() || isSale() || isDemoAccount()) {
                Log.d(TAG, "onCreateView: not End user => can not change home infos");
                return;
            }
            try {
                // Only the owner may open the home editor, which receives the area parsed from the
                // stored JSON; unreadable JSON only logs.
                if (!isOwner()) return;
                String area = AppTokenManager.getInstance().getArea(getContext());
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

        // Row count: phones above 5.5 and tablets above 9.9 (by getSizeScreen) use ROW_SIZE.TWO,
        // all others ROW_SIZE.ONE; setLayoutManager uses it.
        mRows = DeviceUtils.ROW_SIZE.ONE.getRow();
        if (!isTablet()) {
            if (mScreenSize > 5.5) {
                mRows = DeviceUtils.ROW_SIZE.TWO.getRow();
            }
        } else if (mScreenSize > 9.9) {
            mRows = DeviceUtils.ROW_SIZE.TWO.getRow();
        }

        // Favourite scenes scroll horizontally in a single row.
        mGmScene = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mListScenes.setNestedScrollingEnabled(true);
        mListScenes.setHasFixedSize(true);
        mListScenes.setLayoutManager(mGmScene);

        // Favourite devices start as a vertical grid of two columns with 16 dp spacing;
        // updateLayout later resets the span from a resource.
        mGmDevice = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mListFavDevice.setNestedScrollingEnabled(true);
        mListFavDevice.setLayoutManager(mGmDevice);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(
                2, AppUtils.dpToPx(16f, getContext()), false);
        mListFavDevice.addItemDecoration(itemDecoration);
        mListFavDevice.setHasFixedSize(true);
        setupLookingPositionRecyclerView();

        // The scene adapter is told whether this is a demo account.
        mStatusAdapter = new StatusAdapter(getContext(), isDemoAccount());
        mStatusAdapter.setItemClickListener(this);
        mListScenes.setAdapter(mStatusAdapter);

        // The favourite device adapter runs in favourite mode and sends clicks and control
        // timeouts back to this fragment.
        this.mDeviceChooseAdapter = new DeviceListAdapter(getContext());
        this.mDeviceChooseAdapter.setFavMode(true);
        this.mDeviceChooseAdapter.setItemClickListener(this);
        this.mDeviceChooseAdapter.setTimeoutControlListener(this);
        mListFavDevice.setAdapter(mDeviceChooseAdapter);

        mIconDeviceTypeViewModel = new ViewModelProvider(this).get(IconDeviceTypeViewModel.class);
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        mModeAreaViewModel = new ViewModelProvider(this).get(ModeAreaViewModel.class);


        // Uses the infrared device types already held in memory and fetches them only when that
        // list is empty.
        List<InfraredDeviceType> infraredDeviceTypeList = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (infraredDeviceTypeList.isEmpty()) {
            getInfraredDeviceType();
        } else {
            if (mDeviceChooseAdapter != null) {
                mDeviceChooseAdapter.addListDeviceType(infraredDeviceTypeList);
            }
        }

        // Icon device types come from memory when present; addIconDeviceTypes stores them in
        // mDeviceTypes, which getListDevice needs before it can enrich devices.
        List<IconDeviceType> iconDeviceTypeList = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        if (iconDeviceTypeList.isEmpty()) {
            getListIconDeviceType();
        } else {
            addIconDeviceTypes(iconDeviceTypeList);
        }

        mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
        // An empty icon list triggers a fetch whose result is synced back into this view model, so
        // the observer fires again with data; only icons of type "SCENE" go to the scene adapter.
        mImageIconViewModel.getImageIconAll().observe(getViewLifecycleOwner(), mImageIcons -> {
            if (mImageIcons == null || mImageIcons.isEmpty()) {
                getImageIconAll();
                return;
            }

            if (mStatusAdapter == null) return;
            List scenes = Stream.of(mImageIcons).filter(it -> "SCENE".equals(it.getImageType())).toList();
            mStatusAdapter.addImageIconScenes(scenes);
        });

        // Error messages are loaded by the hosting activity when none are cached; otherwise the
        // cached list is handed to the base activity.
        List<ErrorMessage> errorMessageList = ErrorMessageService.INSTANCE.getErrorMessageList();
        if (errorMessageList.isEmpty()) {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            // Throws if the host activity is missing or not a DashboardActivity.
            Objects.requireNonNull(dashboardActivity).getListErrorMessage();
        } else {
            BaseActivity.Companion.setMsgErrors(errorMessageList);
        }

        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

        initHomeInfo(root);

        // Sets up the weather area and its province observer from the stored area.
        checkWeatherLocation();

        return root;
    }


    /**
     * Registers the observers that turn stored data into screen content and starts the first
     * loads; demo accounts skip the device and home requests and show the indoor status.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before shouldSetLanguageToServer, which uses accountViewModel.
        initAccountViewModel();
        havePermissionOpenFavManagementScreen();

        if (!isDemoAccount()) {
            getListDevice();
            getLatestHome();
        } else {
            mHomeStatus.setText(getString(R.string.indoor));
        }


        mFavDataViewModel = new ViewModelProvider(this).get(FavDataViewModel.class);
        // Empty or missing favourite-scene data is ignored here; empty results are handled where
        // loadFavScene receives them.
        mFavDataViewModel.getAllFavScenes().observe(getViewLifecycleOwner(), favoriteData -> {
            if (favoriteData == null) return;
            if (favoriteData.size() <= 0) return;
            mFavsScene = favoriteData;
            displaySceneFromFavScenes(mFavsScene);
        });

        // Any emission while the fragment list or the stored list is empty triggers getListDevice,
        // whose own guard stops duplicate requests; otherwise the stored devices set the
        // persistence device, the sensor pager, the area-status tokens, the coordinator and the
        // MQTT topics.
        mDeviceViewModel.getDeviceHome(mHomeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
            if (mDeviceEntities.isEmpty() || deviceEntities.isEmpty()) {
                getListDevice();
                return;
            }

            List<DeviceEntity> deviceEntityList;
            // The first persistence-type device becomes the shared persistence device.
            deviceEntityList = Stream.of(deviceEntities)
                    .filter(it -> it != null && ThingType.Persistence.getType().equals(it.getDeviceTypeToken()))
                    .toList();
            if (deviceEntityList != null && deviceEntityList.size() > 0) {
                PersistenceService.INSTANCE.setPersistenceDevice(deviceEntityList.get(0));
            }

            List<DeviceEntity> listSensors = Stream.of(deviceEntities)
                    .filter(it -> ThingType.SensorEnvironment.getType().equals(it.getDeviceTypeToken()))
                    .toList();
            // With no environment sensors the pager and its indicator are hidden and the
            // add-sensor hint is shown.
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
                // Builds the sensor pager once per load; later emissions only toggle visibility
                // until onRefresh sets the flag again.
                if (shouldUpdateSensor) {
                    shouldUpdateSensor = false;
                    mListSensor = listSensors;
                    setupSensorEnvironment(mListSensor);
                }
            }

            // The area-status token list is replaced, keeping only non-empty tokens.
            if (listStatus != null && listStatus.size() > 0 && mListStatusToken != null) {
                mListStatusToken.clear();
                mListStatusToken.addAll(Stream.of(listStatus)
                        .filter(ob -> !TextUtils.isEmpty(ob.getDeviceToken()))
                        .map(DeviceEntity::getDeviceToken).toList());
            }

            // The first coordinator of either coordinator type is stored for use elsewhere.
            List<DeviceEntity> listCoordinator = Stream.of(deviceEntities)
                    .filter(it -> it != null && (ThingType.Coordinator.getType().equals(it.getDeviceTypeToken())
                            || ThingType.CoordinatorEmber.getType().equals(it.getDeviceTypeToken())))
                    .toList();

            if (listCoordinator != null && listCoordinator.size() > 0) {
                CoordinatorStore.INSTANCE.setDevice(listCoordinator.get(0));
            }

            handleTopic(deviceEntities);
        });

        // With favourite devices present the grid is redrawn from mDeviceEntities; with none the
        // add-device layout is shown.
        mFavDataViewModel.getAllFavDevices().observe(getViewLifecycleOwner(), favoriteData -> {
            if (favoriteData == null || favoriteData.isEmpty()) {
                mLayoutAddDevice.setVisibility(View.VISIBLE);
                mLayoutDevices.setVisibility(View.GONE);
                return;
            }

            LogUtils.e("displayFavDevice " + favoriteData.size() + " " + mDeviceEntities.size());
            mFavsDevice = favoriteData;
            displayFavDevice(mDeviceEntities);
        });

        // Keeps the last non-empty mode list; an empty result leaves the previous list in place.
        mModeAreaViewModel.getAllModes(mHomeToken).observe(getViewLifecycleOwner(), modes -> {
            if (modes == null || modes.size() <= 0) return;
            mModeItems = modes;
        });

        mAreaViewModel.getAreaRoom(mHomeToken).observe(getViewLifecycleOwner(), areaEntities -> {
            if ((areaEntities == null || areaEntities.isEmpty())) {
                // mIsLoadedRoom limits room fetching to a single request until it is cleared.
                if (!mIsLoadedRoom) {
                    getListRoom();
                }
                return;
            }
            setListAreaRooms(areaEntities);
            mAreaRooms = areaEntities;

            // Device areas and types are recomputed only while the fragment is marked visible and
            // types are known, then written back to the device view model, which re-emits the
            // device list.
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

        // Runs when the MQTT connection fails: it disconnects, stops the device service and
        // schedules a reconnect after 1 second for the first three failures. With no gateway
        // password the topics are recomputed from the current devices first.
        setMQTTConnectionFail(() -> {
            MQTTServiceCommand.disconnect(requireContext());
            stopDeviceMqttService();
            if (countFailMqttSW < 3) {
                if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
                    mListTopic = DeviceUtils.INSTANCE.getTopics(mDeviceEntities, false);
                }
                if (mListTopic != null) {
                    List<String> listMult = Stream.of(mListTopic)
                            .filter(it -> !TextUtils.isEmpty(it))
                            .toList();
                    // No non-empty topic means no reconnect; the counter is still incremented
                    // below.
                    if (listMult == null || listMult.isEmpty()) return;
                    Objects.requireNonNull(getMHandler())
                            .postDelayed(() -> startConnectMQTT("mqtt-broker.example", listMult.toArray(new String[]{})), 1000);
                }
            }
            // Counted on every failure, so the 4th and later failures only disconnect.
            countFailMqttSW++;
        });

        shouldSetLanguageToServer();

        // When Wi-Fi comes back and no devices are loaded yet, a full refresh is started.
        setNetworkChangeListener(new BaseFragment.NetworkChangeListener() {
            @Override
            public void handleWifiConnected() {
                if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
                    onRefresh();
                }
            }

            @Override
            public void handleWifiNotConnected() {
            }
        });
    }


    /**
     * Forces portrait mode and leaves fullscreen when returning in landscape unless a camera or
     * playback fragment is visible, then registers the MQTT receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new filter is built on every resume for the single broadcast action of the OTA client.
        filter = new IntentFilter();
        filter.addAction(MQTTServiceCommandSw.getBroadcastActionSw());

        final Fragment playbackCameraFragment = this.getChildFragmentManager().findFragmentByTag("FragmentPlaybackCamera");
        boolean isPlaybackCameraFragmentVisible = playbackCameraFragment != null && playbackCameraFragment.isVisible();
        final Fragment cameraFragment = this.getChildFragmentManager().findFragmentByTag("NewCameraFragment");
        boolean isCameraFragmentVisible = cameraFragment != null && cameraFragment.isVisible();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Only camera screens may stay in landscape.
        if (!isPlaybackCameraFragmentVisible && !isCameraFragmentVisible && isLandscape) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mMqttReceiver != null && filter != null) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMqttReceiver, filter);
        }
    }


    // enable receiver screen off event --> ignore toast action
    private void registerDetectScreenOff() {
        // Registering twice is avoided; the receiver is attached to the application context and
        // stays until unregisterDetectScreenOff removes it.
        if (mReceiverScreenOff != null)
            return;
        mReceiverScreenOff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Both screen-off and screen-on clear the pending toast queue.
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
        getContext().getApplicationContext().registerReceiver(mReceiverScreenOff, filter);
    }


    /**
     * Unregisters from the same application context used for registering and clears the field so
     * it can be registered again.
     */
    private void unregisterDetectScreenOff() {
        if (mReceiverScreenOff != null) {
            getContext().getApplicationContext().unregisterReceiver(mReceiverScreenOff);
            mReceiverScreenOff = null;
        }
    }


    /**
     * update sensor
     */
    public void updateDataSensorEnvironment() {
        // Sets the connection look of each sensor page from the matching device in
        // mDeviceEntities; it is called on every pager scroll callback.
        if (mDeviceEntities == null)
            return;
        List<DeviceEntity> devices = mDeviceEntities;
        // A device's index in this token list is its page index, since pages are built in
        // sensor-list order.
        List<String> sensorTokens = Stream.of(mListSensor).map(DeviceEntity::getDeviceToken).toList();
        // No gateway password means a project without gateway, whose connection state comes from
        // the map kept by MapStateService.
        boolean isNoGwProject = AppTokenManager.getInstance().getGatewayPw(requireContext()).isEmpty();
        for (DeviceEntity device : devices) {
            int position = sensorTokens.indexOf(device.getDeviceToken());
            if (position < 0 || position >= sensorTokens.size())
                continue;
            if (pagerAdapter == null || null == pagerAdapter.getCurrentFragment())
                continue;
            // Devices that have no entry in the map keep their current disconnected flag.
            if (isNoGwProject) {
                ConcurrentHashMap<String, Boolean> map = MapStateService.getInstance().getMapStateNoGw();
                LogUtils.e("Update state no GW: " + map.size() + " -- " + device.getDeviceToken() + " " + map.get(device.getDeviceToken()));
                if (map != null && map.containsKey(device.getDeviceToken()))
                    device.setDisconnected(map.get(device.getDeviceToken()));
            }
            // Pages are built in setupSensorEnvironment in the same order as the sensor list, so
            // the device's index in that list selects its page and the cast holds. Devices that
            // are not in the sensor list are skipped above.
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


    /**
     * Wires the sensor pager; scrolling refreshes the connection state of the pages.
     */
    private void initSensor(View view) {
        mTxtAddSensor = view.findViewById(R.id.txt_add_sensor);
        mViewPager = view.findViewById(R.id.vp_sensor);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Called repeatedly during a swipe, so the sensor pages are re-evaluated on each
                // scroll step.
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
        // Shows the stored home name, then reloads roles and favourite devices; it does nothing
        // once the fragment is detached or destroyed.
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
        if (listDevice != null && listDevice.size() > 0) {

            if (mListFragment == null)
                return;

            // Pages are rebuilt from scratch each time, one page per sensor in the given order,
            // which updateDataSensorEnvironment relies on.
            mListFragment.clear();
            for (int i = 0; i < listDevice.size(); i++) {
                DeviceEntity device = listDevice.get(i);
                mListFragment.add(FragmentSensorDashboard.Companion.newInstance(device));
            }
            int size = mListFragment.size();
            if (size > 0) {
                FragmentManager fragmentManager = getChildFragmentManager();
                // A new adapter over the child fragment manager replaces the old one.
                pagerAdapter = new ScreenPagerAdapter(fragmentManager, mListFragment);
                mViewPager.setAdapter(pagerAdapter);
                // Keeps every page alive: 3 sensors give a limit of 2. With one sensor the limit
                // is 0, which ViewPager raises to its default of 1.
                mViewPager.setOffscreenPageLimit(size - 1);
                // The indicator is shown only for more than one page.
                if (size > 1) {
                    mCircleIndicator.setVisibility(View.VISIBLE);
                    mCircleIndicator.setViewPager(mViewPager);
                } else {
                    mCircleIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    /**
     * Fetches the "DEVICE" favourites and writes them to the favourite view model only when their
     * references differ from mFavsDevice; the favourite-device observer then redraws the grid.
     */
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
                        // A response that arrives after the fragment left its activity is dropped.
                        if (!isAdded() || isDetached()) {
                            return;
                        }
                        if (response == null)
                            return;
                        // Favourites are compared by reference order before any change: [A, B]
                        // against [A, B] returns early, while [A, B] against [B, A] goes on to
                        // sync.
                        List<FavoriteData> favoriteData = response.getData();

                        // update fav device list if there are different
                        if (!isNewUpdateFavDevice(mFavsDevice, favoriteData))
                            return;

                        // An empty server list clears the local list and all device favourites in
                        // the database; a non-empty one is synced through the view model.
                        if (favoriteData != null && !favoriteData.isEmpty()) {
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
                        // After a token refresh the same request is issued again with the new
                        // token.
                        if ("GetListFavDevice".equals(callFrom))
                            loadFavDevice();
                    }
                });
    }


    /**
     * Redraws the favourite grid from the given devices: it sets their connection state, keeps
     * only favourites of the current home in favourite order, adds a trailing blank entry and
     * starts the master-device checks and camera state requests.
     */
    private void displayFavDevice(List<DeviceEntity> deviceStateList) {
        if (isDestroyed()) {
            return;
        }
        // No favourites: the add-device prompt replaces the grid.
        if (mFavsDevice == null || mFavsDevice.isEmpty()) {
            mLayoutAddDevice.setVisibility(View.VISIBLE);
            mLayoutDevices.setVisibility(View.GONE);
            return;
        }
        // Get all device state first
        getAllState();
        boolean isConnected = MqttStatusService.INSTANCE.getStatus();
        // While the gateway is connected the last known states from StateDeviceService are used;
        // otherwise every device is marked disconnected, except in demo accounts or when the
        // fragment is not added. Without a gateway password the devices are also registered as the
        // no-gateway state list so MQTT messages can be matched.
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

        // Devices whose token is one of the favourite references, taken from the last-state copies
        // when connected and from the given list otherwise.
        List<DeviceEntity> deviceListFavIntersect;

        // Merge favorite first time
        if (deviceListRealTime != null) {
            deviceListFavIntersect = Stream.of(deviceListRealTime)
                    .filter(device -> device.getDeviceToken() != null && referenceList.contains(device.getDeviceToken())).toList();
        } else { // update real time
            deviceListFavIntersect = Stream.of(deviceStateList)
                    .filter(device -> device.getDeviceToken() != null && referenceList.contains(device.getDeviceToken())).toList();
        }

        // Rebuilt from scratch on each call so removed favourites disappear.
        mListDevice.clear();

        // Keep the favourite order and skip duplicated devices
        if (deviceListFavIntersect != null && !deviceListFavIntersect.isEmpty()) {
            // Walks the references in favourite order and keeps the first matching device,
            // skipping one already in the list: references [B, A] with matches [A, B] give [B, A].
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
        // No favourite matched a loaded device, so the prompt is shown; camera state is still
        // requested.
        if (mListDevice == null || mListDevice.isEmpty()) { // not favorite device here
            LogUtils.e("displayFavDevice add device" + mFavsDevice.size());
            mLayoutAddDevice.setVisibility(View.VISIBLE);
            mLayoutDevices.setVisibility(View.GONE);
            getStateforCameras();
            return;
        }

        // Refresh status camera
        mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
        // Both master checks scan the whole device list in the background and notify the adapter
        // when they finish.
        mFindMasterVirtualDevice.execute();
        // Refresh status IR
        mFindMasterIrDevice = new FindMasterIrDevice(this);
        mFindMasterIrDevice.execute();

        mLayoutAddDevice.setVisibility(View.GONE);
        mLayoutDevices.setVisibility(View.VISIBLE);

        if (mDeviceChooseAdapter == null) {
            mDeviceChooseAdapter = new DeviceListAdapter(getContext());
        }

        // The adapter gets a copy plus one blank DeviceEntity at the end; the counts use
        // mListDevice, so 3 favourites give 4 adapter items and the label "3".
        List<DeviceEntity> newList = new ArrayList<>(mListDevice);
        newList.add(new DeviceEntity());
        mDeviceChooseAdapter.addDatas(newList);
        LogUtils.e("displayFavDevice final " + newList.size());
        mNumOfDevice.setText("" + mListDevice.size());
        // One or zero devices use the singular title string, more use the plural, both
        // lower-cased.
        tTitleDevice.setText(mListDevice.size() + " " + (mListDevice.size() <= 1 ? getString(R.string.fav_device_low).toLowerCase() : getString(R.string.fav_devices_low).toLowerCase()));

        // Resets the base class's refresh bookkeeping once the grid has been drawn.
        setRefreshSyncState();
        setMSendRefreshSuccess(false);
        setRefreshAll(false);
        getStateforCameras();
    }


    /**
     * Maps favourites to their reference ids; a NullPointerException during mapping yields an
     * empty list, so callers never get null.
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
        // With no adapter items there is nothing to copy and the list is returned untouched.
        if (mDeviceChooseAdapter == null || mDeviceChooseAdapter.getDatas().size() <= 0) {
            return listDeviceResponse;
        }
        // Each server device is compared with every adapter item by token, so live MQTT state
        // (status, sub-status, values, active and connection flags) survives a reload instead of
        // being reset by the server copy.
        for (DeviceEntity devices : listDeviceResponse) {
            for (DeviceEntity device : mDeviceChooseAdapter.getDatas()) {
                if (devices.getDeviceToken().equals(device.getDeviceToken())) {
                    devices.setStatus(device.getStatus());
                    devices.setStatusRealFromMQTT(device.getStatusRealFromMQTT());
                    devices.setValuesFromMQTT(device.getValuesFromMQTT());
                    devices.setSubStatus(device.getSubStatus());
                    devices.setSubValue(device.getSubValue());
                    devices.setActive(device.isActive());
                    devices.setDisconnected(device.isDisconnected());
                    devices.setDisconnectFromMaster(device.isDisconnectFromMaster());
                    // Door, leak, smoke, lock and motion sensors also keep their sensor state;
                    // environment sensors keep temperature and humidity.
                    String typeToken = devices.getDeviceTypeToken();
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


    /**
     * Opens the favourite-device manager over the dashboard content and adds it to the back stack;
     * taps within TIME_CLICK are ignored.
     */
    private void transitAddFavDevice() {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK)
            return;
        setLastClickTime(SystemClock.elapsedRealtime());
        FragmentUtils.INSTANCE.addFragment(
                getChildFragmentManager(), new FavouriteDeviceFragment(),
                R.id.content, true);
    }


    /**
     * Opens the favourite-scene manager the same way, with the same tap debounce.
     */
    private void transitAddFavScene() {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK)
            return;
        setLastClickTime(SystemClock.elapsedRealtime());
        FragmentUtils.INSTANCE.addFragment(
                getChildFragmentManager(), new FavouriteModeFragment(),
                R.id.content, true);
    }


    /**
     * Opens the scene editor for the current home, replacing the content fragment instead of
     * adding over it.
     */
    private void transitEditFavScene(ModeHomeInfo scene) {
        FragmentUtils.INSTANCE.replaceFragment(
                getChildFragmentManager(), EditModeFragment.Companion.newInstance(scene,
                        AppTokenManager.getInstance().getHomeToken(getContext())),
                R.id.content, true);
    }


    // START: Handle topic

    private void handleTopic(List<DeviceEntity> listDevice) {
        // The topic list is rebuilt on each call and replaces the previous one.
        mListTopic = new ArrayList<>();
        // Makes sure the persistence device is known before its topic is read below.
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
            // Without a gateway password the topics come from the devices themselves; with one,
            // only the scene-execution topic and the persistence topic are used.
            List<String> topic = DeviceUtils.INSTANCE.getTopics(listDevice, false);
            if (topic != null && topic.size() > 0)
                mListTopic = new ArrayList<>(topic);
        } else {
            mListTopic.add(getExecuteSceneTopic());
            mListTopic.add(PersistenceService.INSTANCE.getPersistenceTopic());
        }
        // The list overload filters out empty topics before subscribing.
        setTopic(mListTopic);
    }


    /**
     * Loads up to 500 device assignments (page 0) of the current home, merges in live state and
     * known areas and types, redraws favourites, stores the list in the device view model and
     * subscribes MQTT topics.
     */
    private void getListDevice() {
        // The flag is set before the request so repeat calls from observers and events don't start
        // a second load.
        if (mIsLoadedDevice || !isAdded()) return;
        mIsLoadedDevice = true;
        String home = AppTokenManager.getInstance().getHomeToken(getContext());
        if (home.isEmpty()) return;
        String token = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<DeviceEntityResponse> call = ApiUtils.getDeviceService().getListAssignments(token, home, 0, 500);
        ApiCallListener.callApi(getActivity(), call, "GetListDevice", new ApiResponseListener<DeviceEntityResponse>() {
            @Override
            public void success(String tag, DeviceEntityResponse response) {
                if (!isAdded() || isDetached()) return;
                // The swipe spinner stops on any successful response, before its content is
                // checked.
                setRefresh(false);
                if (response != null) {
                    if (response.isSuccess()) {
                        if (response.getData() != null) {
                            final List<DeviceEntity> listAssign = response.getData().getAssignmentList();

                            if (!listAssign.isEmpty()) {
                                // Live states from the adapter are copied onto the server devices
                                // so a reload keeps what MQTT already reported.
                                List<DeviceEntity> oldAssigns = syncStatusListDeviceResponseFromStatusLatestAdapter(listAssign);
                                // Without device types the devices cannot be enriched, so icon
                                // types are requested and the device request is issued again with
                                // the guard cleared.
                                if (mDeviceTypes != null && !mDeviceTypes.isEmpty()) {
                                    if (mDeviceViewModel == null) {
                                        mDeviceViewModel = new ViewModelProvider(DashboardFragment.this).get(DeviceViewModel.class);
                                    }

                                    // Fills room and device-type details into the devices, using
                                    // mAreaRooms and mDeviceTypes.
                                    mDeviceEntities = getUpdateAreaAndDeviceType(
                                            oldAssigns,
                                            mAreaRooms,
                                            mDeviceTypes);

                                    // Non-owner accounts without a gateway fetch MQTT server info
                                    // for their devices.
                                    getMQTTServerForAccountNotOwner();

                                    mGson.toJson(mDeviceEntities);
                                    displayFavDevice(mDeviceEntities);
                                    LogUtils.s("mDeviceEntities: " + mGson.toJson(mDeviceEntities));
                                    // Storing the list makes the device observer emit, which
                                    // updates sensors, status tokens and topics.
                                    mDeviceViewModel.syncDeviceEntities(home, mDeviceEntities);
                                } else {
                                    getListIconDeviceType();
                                    mIsLoadedDevice = false;
                                    getListDevice();
                                }
                                // Topic subscription uses per-device topics without a gateway
                                // password and the gateway OTA topic with one.
                                if (!isDemoAccount()) {
                                    String mGwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
                                    if (TextUtils.isEmpty(mGwPw)) {
                                        initTopicsNoGateway();
                                    } else {
                                        initTopics();
                                    }

                                    // Only owners query current firmware versions, and not while
                                    // the OTA screen is shown.
                                    if (isOwner() &&
                                            getActivity() != null &&
                                            !((SmartApplication) getActivity().getApplication()).isShownOtaUpdate() &&
                                            mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
                                        mOtaViewModel.getCurrentVersionDevicesFromApi(mDeviceEntities);
                                    }
                                }
                            } else {
                                // An empty assignment list shows the add-sensor hint and empties
                                // the in-memory device list.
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
                // After a token refresh the guard is cleared so the retried request is not
                // blocked.
                if ("GetListDevice".equals(tag)) {
                    mIsLoadedDevice = false;
                    getListDevice();
                }
            }
        });
    }


    /**
     * Fetches the rooms of the current home once while mIsLoadedRoom stays set; the result only
     * goes into the area view model, whose observer applies it.
     */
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
                // Every outcome stops the swipe spinner.
                if (swipeContainer != null) swipeContainer.setRefreshing(false);
                if (response != null) {
                    List<AreaEntity> areas = response.getData();
                    if (areas != null) {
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


    /**
     * Shows the stored home name and picture and picks the background for night or day mode;
     * unreadable area JSON is logged and the picture left unchanged.
     */
    private void initHomeInfo(View root) {
        String name = AppTokenManager.getInstance().getHomeName(getContext());
        mHomeName.setText(name);
        AreaEntity area = null;
        try {
            String des = AppTokenManager.getInstance().getArea(getContext());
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
        // The background view is looked up with an id from a library's R class.
        root.findViewById(com.mukesh.R.id.content).setBackgroundResource(
                isNightMode() ? R.drawable.dashboard_bg_dark : R.drawable.dashboard_bg);
    }


    /**
     * POSTING runs the handler on the poster's thread; any refresh request simply reruns
     * onRefresh, which applies its own 5-second throttle.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgRefreshNeededMode msg) {
        onRefresh();
    }


    /**
     * A deleted mode may have been a favourite, so favourite scenes are reloaded.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgDeleteMode msg) {
        if (msg.isDeleted()) {
            loadFavScene();
        }
    }


    /**
     * The deleted device is marked "deleting" at once so state updates skip it, and the list is
     * refreshed 500 ms later; MAIN_ORDERED delivery puts the Handler on the main looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgDeleteDevice msg) {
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
     * Handles no-gateway state updates on the poster's thread, which is why adapter changes are
     * sent to the UI thread and posted to the list view.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgGetStateNoGw msg) {
        String mGwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
        if (mDeviceEntities == null || mDeviceEntities.isEmpty() || msg == null ||
                mDeviceChooseAdapter == null) return;
        // A finished scan in a no-gateway project republishes all device states and reruns both
        // master checks; any other message only updates cameras.
        if (msg.isDone() && mGwPw.isEmpty()) {
            // The list is locked while StateDeviceService copies it; the master tasks lock the
            // same list while they scan it.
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
            // Partial results update only camera items, taking their disconnected flag from the
            // no-gateway state map and refreshing each changed position.
            List<DeviceEntity> devices = mDeviceChooseAdapter.getDatas();
            ConcurrentHashMap<String, Boolean> mapStateNoGw = MapStateService.getInstance().getMapStateNoGw();
            if (mapStateNoGw == null || mapStateNoGw.isEmpty()) return;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDeviceToken() != null && !devices.get(i).getDeviceToken().isEmpty() &&
                        mapStateNoGw.containsKey(devices.get(i).getDeviceToken())) {
                    if (devices.get(i).getDeviceTypeToken() != null && devices.get(i).getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                        devices.get(i).setDisconnected(mapStateNoGw.get(devices.get(i).getDeviceToken()).booleanValue());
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


    /**
     * Removes the scene with the given id from the favourite scenes and redraws the scene row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgFavouriteScene msg) {
        if (msg == null) return;
        String id = msg.getSceneId();
        mFavsScene = Stream.of(mFavsScene).
                filter(day -> !day.getReference().equals(id)).toList();
        displaySceneFromFavScenes(mFavsScene);
    }


    /**
     * Only removals are handled: the device leaves the favourites and the grid is redrawn if
     * devices are loaded; additions arrive through the view model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgFavouriteDevice msg) {
        if (msg == null) return;
        String id = msg.getData().getId();
        if (!msg.isAdd()) {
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


    /**
     * Dispatches app-wide Message events by their what code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(Message message) {
        if (message != null) {
            switch (message.what) {
                case ParamsConstant.HOME_ADDED:
                case ParamsConstant.HOME_UPDATE:
                    // Home added or updated: once provinces are loaded, the picture, name and
                    // weather are refreshed from the stored area.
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
                            if (!mHomeName.getText().toString().equals(newHomeName) && !TextUtils.isEmpty(newHomeName)) {
                                mHomeName.setText(newHomeName);
                            }

                            if (!TextUtils.isEmpty(area.getCityId())) {
                                checkWeatherLocation();
                            }
                        }
                    }
                    break;
                // A dimension change rebinds every item of both lists.
                case ParamsConstant.TYPE_DIMENSION_CHANGE:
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


    /**
     * Applies a gateway online/offline message to all devices. When the status equals the recorded
     * one, it continues only if the single gateway device's disconnected flag disagrees; for
     * example recorded online, message online and gateway marked disconnected leads on, while a
     * gateway marked connected stops here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final MsgStateGateway msg) {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) return;
        boolean isOnline = msg.isAlive();
        LogUtils.d("gw status: current:" + isOnline + ", prev status:" + getMGatewayStatus());
        if (getMGatewayStatus() == isOnline) {
            if (mDeviceEntities == null) return;
            try {
                // single() throws when there is no gateway device or more than one, and the catch
                // ends the handler.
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
        // Every device gets disconnected = !(online || not added || demo): offline on an added
        // non-demo account gives true, and demo accounts always show connected.
        Stream.of(mDeviceEntities).forEach(device -> device.setDisconnected(
                !(isOnline || !isAdded() || isDemoAccount())));
        // Redraws favourites and then rebinds all items.
        displayFavDevice(mDeviceEntities);
        updateManyItems();
    }


    /**
     * A non-empty new name schedules a device reload after 1 second; renames within that second
     * cancel the earlier reload, so a burst gives one request.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgUpdateDeviceName msg) {
        if (msg == null) return;
        if (!TextUtils.isEmpty(msg.getName())) {
            // Cleared so the delayed getListDevice call is not blocked by its guard.
            mIsLoadedDevice = false;
            if (mHandleRenameDevice == null)
                mHandleRenameDevice = new Handler();
            mHandleRenameDevice.removeCallbacksAndMessages(null);
            mHandleRenameDevice.postDelayed(this::getListDevice, 1000);
        }
    }


    /**
     * A new mode was added, so the mode list and favourite scenes are reloaded.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgAddMode rev) {
        if (rev.isAddSuccess()) {
            getListScene();
        }
    }


    /**
     * Removes the playback, history and camera fragments in that order; an IllegalStateException
     * from the fragment manager is logged instead of crashing.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(CloseAllCameraFragmentMessage event) {
        Logger.d("DEVLOG onMessageEvent CloseAllCameraFragmentMessage");
        if (event.getState()) {
            try {
                FragmentManager fragmentManager = getChildFragmentManager();
                Fragment cameraFragment = fragmentManager.findFragmentByTag("NewCameraFragment");
                Fragment historyFragment = fragmentManager.findFragmentByTag("CameraHistoryFragment");
                Fragment playbackFragment = fragmentManager.findFragmentByTag("FragmentPlaybackCamera");

                if (playbackFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, playbackFragment);
                }
                if (historyFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, historyFragment);
                }
                if (cameraFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, cameraFragment);
                }
            } catch (IllegalStateException ex) {
                Logger.e("exception " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }



    /**
     * Loads the modes of the current home, stores them through the mode view model and then
     * reloads favourite scenes; a missing data field clears the modes and stores the empty list.
     */
    void getListScene() {
        if (getContext() != null && !isDestroyed()) {
            String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
            mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
            Call<ModeHomeResponse> call = ApiUtils.getModeService().getListMode(mAccessToken, homeToken);
            ApiCallListener.callApi(getActivity(), call, "GetListModeFromDashBoard", new ApiResponseListener<ModeHomeResponse>() {
                @Override
                public void success(String tag, ModeHomeResponse response) {
                    if (response == null || !response.isSuccess()) return;

                    if (response.getData() != null) {
                        mModeItems = response.getData();
                        if (mModeItems != null) {
                            syncModeData(mModeItems);
                            loadFavScene();
                        }
                    } else {
                        if (mModeItems != null) {
                            mModeItems.clear();
                            syncModeData(mModeItems);
                            loadFavScene();
                        }
                    }
                }

                @Override
                public void error(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void failure(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    if ("GetListModeFromDashBoard".equals(tag)) {
                        getListScene();
                    }
                }
            });
        }
    }



    /**
     * Full reload of the dashboard: demo accounts and calls within 5 seconds of the last accepted
     * one only stop the spinner. A refresh at 10 s followed by one at 13 s ignores the second.
     */
    @Override
    public void onRefresh() {
        if (!isAdded()) return;
        if (isDemoAccount()) {
            swipeContainer.setRefreshing(false);
            return;
        }
        if (SystemClock.elapsedRealtime() - getLastRefresh() < 5000){
            swipeContainer.setRefreshing(false);
            return;
        }
        setLastRefresh(SystemClock.elapsedRealtime());

        // Resets the flags first so the loaders below are not blocked by their guards and the
        // sensor pager is rebuilt.
        mIsRefresh = true;
        shouldUpdateSensor = true;
        mIsLoadedDevice = false;

        setRefreshSyncState();
        getListDevice();
        getImageIconAll();
        getInfraredDeviceType();
        getListIconDeviceType();
        startProcessDeviceChoose();
        getListScene();
        getLatestHome();
        // Asks each environment sensor for fresh values.
        sendCmdSensor();
        setMSendRefreshSuccess(false);
        setRefreshAll(false);
        checkMqttServiceAlive();
        shouldSetLanguageToServer();
    }


    /**
     * Sends "refreshStatus" on the first command channel of each sensor and shows the spinner for
     * 3 seconds; a sensor with no command channel only logs.
     */
    private void sendCmdSensor() {
        showRefresh();
        for (DeviceEntity d : mListSensor) {
            try {
                String channelName = d.getItemChannelLinkClass().getCommand().get(0);
                doSendCmd(channelName, "refreshStatus", d);
            } catch (Exception e) {
                LogUtils.e("Command Channel not exist");
            }
        }
    }


    /**
     * Shows the spinner and hides it 3 seconds later whatever the commands return; any exception
     * only logs.
     */
    private void showRefresh() {
        try {
            getSwipeLayout().setRefreshing(true);
            getMHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeLayout().setRefreshing(false);
                }
            }, 3000);
        } catch (Exception e) {
            LogUtils.e("Error show refresh");
        }
    }


    /**
     * Loads the "SCENE" favourites; a non-empty list is stored and drawn, and an empty or missing
     * list hides the scene row, shows the add card and clears the stored scene favourites.
     */
    private void loadFavScene() {
        if (getContext() != null && !isDestroyed()) {
            mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
            Call<FavouriteDataResponse> call = ApiUtils.getModeService().getListFavouriteData(mAccessToken, "SCENE");
            ApiCallListener.callApi(getActivity(), call, "GetFavScene", new ApiResponseListener<FavouriteDataResponse>() {
                @Override
                public void success(String tag, FavouriteDataResponse response) {
                    if (response != null && response.getData() != null && response.getData().size() > 0) {
                        mFavsScene = response.getData();
                        syncFavSceneData(mFavsScene);
                        displaySceneFromFavScenes(mFavsScene);
                    } else {
                        mLayoutScenes.setVisibility(View.GONE);
                        cardAddFavScene.setVisibility(View.VISIBLE);
                        mFavDataViewModel.deleteAllSceneFav();
                    }
                }

                @Override
                public void error(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void failure(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    if ("GetFavScene".equals(tag)) {
                        loadFavScene();
                    }
                }
            });
        }
    }


    /**
     * Fetches the infrared device types, stores them through the infrared view model and gives
     * them to the device adapter; an empty result changes nothing.
     */
    private void getInfraredDeviceType() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<InfraredTypeResponse> call = ApiUtils.getResourceService().getListType(mAccessToken);
        ApiCallListener.callApi(getActivity(), call, "GetListDeviceType", new ApiResponseListener<InfraredTypeResponse>() {
            @Override
            public void success(String tag, InfraredTypeResponse response) {
                if (response == null) return;

                List<InfraredDeviceType> infraredDeviceTypeList = response.getData();
                if (infraredDeviceTypeList == null || infraredDeviceTypeList.size() <= 0) return;

                // Results arriving after the fragment left its activity are not applied.
                if (isAdded() && !isDetached()) {
                    if (mInfraredViewModel == null) {
                        mInfraredViewModel = new ViewModelProvider(DashboardFragment.this).get(InfraredViewModel.class);
                    }
                    mInfraredViewModel.syncDeviceType(infraredDeviceTypeList);

                    if (mDeviceChooseAdapter != null) {
                        mDeviceChooseAdapter.addListDeviceType(infraredDeviceTypeList);
                    }
                }
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetListDeviceType".equals(tag)) {
                    getInfraredDeviceType();
                }
            }
        });
    }


    /**
     * Fetches icon device types, stores them in the view model and the shared service and passes
     * them to the adapter through addIconDeviceTypes.
     */
    private void getListIconDeviceType() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<IconDeviceTypeResponse> call = ApiUtils.getResourceService().getListIconDeviceType(mAccessToken);

        ApiCallListener.callApi(getActivity(), call, "GetIconDeviceType", new ApiResponseListener<IconDeviceTypeResponse>() {
            @Override
            public void success(String tag, IconDeviceTypeResponse response) {
                if (response == null) return;

                List<IconDeviceType> iconDeviceTypeList = response.getData();
                if (iconDeviceTypeList == null || iconDeviceTypeList.isEmpty()) return;

                if (isAdded() && !isDetached()) {
                    mIconDeviceTypeViewModel.syncIconDeviceType(iconDeviceTypeList);

                    IconDeviceTypeService.INSTANCE.setIconDeviceTypeList(iconDeviceTypeList);

                    // Add icon device type to adapter
                    addIconDeviceTypes(iconDeviceTypeList);
                }
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetIconDeviceType".equals(tag)) {
                    getListIconDeviceType();
                }
            }
        });
    }


    /**
     * Keeps the types for device enrichment even when no adapter exists yet.
     */
    private void addIconDeviceTypes(List<IconDeviceType> iconDeviceTypeList) {
        this.mDeviceTypes = iconDeviceTypeList;
        if (mDeviceChooseAdapter == null) return;

        mDeviceChooseAdapter.addIconDeviceTypes(mDeviceTypes);
    }


    /**
     * Reloads the user's roles, stores them and derives the openHAB user and password for the
     * current home from them, which startConnectMQTTSw uses for the local broker.
     */
    private void getListRole() {
        if (getContext() != null && !isDestroyed()) {
            String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());

            // The role request is sent with an empty JSON body.
            Call<ListRoleResponse> call = ApiUtils.getUserService().getListRole(accessToken, new JsonObject());
            LogUtils.d("URL roleApi: " + call.request().url());

            ApiCallListener.callApi(getActivity(), call, "GetRoles", new ApiResponseListener<ListRoleResponse>() {
                //region CALL api get list role
                @Override
                public void success(String tag, ListRoleResponse response) {
                    // Any outcome stops the spinner.
                    swipeContainer.setRefreshing(false);
                    if (response == null) {
                        return;
                    }
                    if (response.getData() == null || ((List) response.getData()).isEmpty()) {
                        return;
                    }
                    List roleList = (List) response.getData();
                    UserPreferencesUtils.setListRoleData(getContext(), roleList);
                    // The MQTT account for the current home is taken from the role list through
                    // DeviceUtils.
                    MqttUserData mqttUserData = DeviceUtils.INSTANCE.decryptMqttAccount(roleList, AppTokenManager.getInstance().getHomeToken(getContext()));

                    AppTokenManager.getInstance().setOpenHabPw(getContext(), mqttUserData.getPw());
                    AppTokenManager.getInstance().setOpenHabUser(getContext(), mqttUserData.getUser());
                }

                @Override
                public void error(String tag, String message) {
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void failure(String tag, String message) {
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    swipeContainer.setRefreshing(false);
                    if ("GetRoles".equals(tag)) {
                        getListRole();
                    }
                }
                //endregion
            });
        }
    }


    /**
     * Fetches all image icons, stores them in the icon view model and passes them to the scene
     * adapter, creating one if needed.
     */
    private void getImageIconAll() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<ImageIconResponse> call = ApiUtils.getResourceService().getListResourceImageIcon(mAccessToken);

        ApiCallListener.callApi(getActivity(), call, "GetImageIconAll", new ApiResponseListener<ImageIconResponse>() {
            @Override
            public void success(String tag, ImageIconResponse response) {
                if (response == null) return;

                Log.d(TAG, tag + " success: " + response.toString());

                List<ImageIcon> imageIcons = response.getData();
                if (imageIcons == null || imageIcons.size() <= 0) return;

                if (!isAdded() || isDetached()) return;

                if (mImageIconViewModel == null) {
                    mImageIconViewModel = new ViewModelProvider(DashboardFragment.this).get(ImageIconViewModel.class);
                }
                mImageIconViewModel.syncImageIcons(imageIcons);

                if (mStatusAdapter == null) {
                    mStatusAdapter = new StatusAdapter(getContext(), isDemoAccount());
                }
                mStatusAdapter.addImageIconScenes(imageIcons);
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetImageIconAll".equals(tag)) {
                    getImageIconAll();
                }
            }
        });
    }


    /**
     * Draws the favourite scene row: modes of the current home whose id is a favourite reference,
     * sorted by favourite order, plus a trailing blank entry. Favourites [S2, S1] with home modes
     * S1, S2 and S3 give [S2, S1, blank] and the count "2". The parameter shares its name with the
     * field.
     */
    private void displaySceneFromFavScenes(List<FavoriteData> mFavsScene) {
        // Nothing is drawn while the fragment is not added.
        if (!isAdded()) return;

        if (mFavsScene == null || mFavsScene.size() <= 0) {
            if (isDestroyed() || mStatusAdapter == null) return;

            mLayoutScenes.setVisibility(View.GONE);
            cardAddFavScene.setVisibility(View.VISIBLE);
            mNumOfScene.setText("");
            tTitleScene.setText(getString(R.string.fav_mode));
            // Clears the field, not the parameter, so the stored favourites are emptied as well.
            this.mFavsScene.clear();
            return;
        }

        List<String> favSceneList = Stream.of(mFavsScene)
                .map(FavoriteData::getReference)
                .toList();

        // Keep only the favourite scenes of the current home
        final String currHomeId = mHomeToken;
        // Favourite ids matching modes of another home, or modes without a home token, are
        // dropped.
        List<ModeHomeInfo> scenes = Stream.of(mModeItems)
                .filter(mode -> favSceneList.contains(mode.getId())
                        && mode.getHomeToken() != null
                        && mode.getHomeToken().equals(currHomeId))
                .toList();

        // No favourite belongs to the current home, so the add-scene card replaces the row and the
        // count is hidden.
        if (scenes == null || scenes.size() == 0) {
            mLayoutScenes.setVisibility(View.GONE);
            cardAddFavScene.setVisibility(View.VISIBLE);

            mNumOfScene.setVisibility(View.GONE);
            mNumOfScene.setText("0");
            tTitleScene.setText(getString(R.string.fav_mode));
            return;
        }

        cardAddFavScene.setVisibility(View.GONE);
        mLayoutScenes.setVisibility(View.VISIBLE);

        // Sort scenes in the order of the favourite references
        List<ModeHomeInfo> filteredMode = Stream.of(scenes)
                .sortBy(modeItems -> favSceneList.indexOf(modeItems.getId()))
                .toList();

        if (isDestroyed() || mStatusAdapter == null) return;

        // The blank entry is appended after filtering, so the counts below subtract one for it.
        filteredMode.add(new ModeHomeInfo());
        mStatusAdapter.addDatas(filteredMode);

        mNumOfScene.setVisibility(View.VISIBLE);
        mNumOfScene.setText(filteredMode.size() - 1 + "");
        // One or zero scenes use the singular title, more use the plural.
        tTitleScene.setText(getString(filteredMode.size() - 1 <= 1 ? R.string.fav_mode_low : R.string.fav_modes_low).toLowerCase());
    }


    /**
     * Stores modes through the mode view model under the current home token; nothing is stored
     * after detaching.
     */
    private void syncModeData(List<ModeHomeInfo> modeHomeInfoList) {
        if (!isAdded() || isDetached()) return;
        String currHomeId = AppTokenManager.getInstance().getHomeToken(getContext());
        if (modeHomeInfoList != null) {
            if (mModeAreaViewModel == null) {
                mModeAreaViewModel = new ViewModelProvider(this).get(ModeAreaViewModel.class);
            }
            mModeAreaViewModel.syncData(modeHomeInfoList, currHomeId);
        }

    }


    /**
     * Stores the favourite scene records through the favourite view model, creating it when
     * needed.
     */
    private void syncFavSceneData(List<FavoriteData> favDataList) {
        if (!isAdded() || isDetached()) return;

        if (mFavDataViewModel == null) {
            mFavDataViewModel = new ViewModelProvider(this).get(FavDataViewModel.class);
        }

        if (favDataList != null) {
            mFavDataViewModel.syncData(favDataList);
        }
    }


    /**
     * Shows an error toast only while the fragment is attached and alive.
     */
    private void handleError(String message) {
        if (isAdded() && !isDetached() && !isDestroyed()) {
            CustomToast.makeText(getActivity(), message, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
        }
    }



    /**
     * Drops view references and detaches both adapters from this fragment; later callbacks check
     * the adapters for null before using them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHomeName = null;
        mHomeStatus = null;

        if (mStatusAdapter != null) {
            mStatusAdapter.setItemClickListener(null);
        }
        mStatusAdapter = null;

        if (mDeviceChooseAdapter != null) {
            mDeviceChooseAdapter.setItemClickListener(null);
        }
        mDeviceChooseAdapter = null;
    }


    /**
     * Chooses the grid orientation: with mRows 1 and 3 items, 2 < 3 gives a horizontal grid of one
     * row; with 2 items a vertical grid of two columns. The 0 and 1 arguments are RecyclerView's
     * HORIZONTAL and VERTICAL values.
     */
    private void setLayoutManager(int numberSwitchesLights) {
        if (mRows * 2 < numberSwitchesLights) {
            mGmDevice = new GridLayoutManager(getContext(), mRows, 0, false);
        } else {
            mGmDevice = new GridLayoutManager(getContext(), 2, 1, false);
        }
        mListFavDevice.setLayoutManager(mGmDevice);
    }



    /**
     * Releases the command service and cancels running background tasks when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDeviceCommandService != null) {
            mDeviceCommandService.dispose();
        }

        stopAllAsyncTask();
    }


    @Override
    protected boolean getDarkMode() {
        return isNightMode();
    }


    /**
     * Cancels every stored task with interruption and clears its field.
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


    /**
     * Subscribes a list of topics after dropping empty ones. With a gateway password the
     * subscription happens once while the base class's subscribe flag stays set; without one every
     * call subscribes again.
     */
    private void setTopic(List<String> topics) {
        List<String> filter = Stream.of(topics).filter(s -> !TextUtils.isEmpty(s)).toList();
        if (filter == null || filter.isEmpty()) return;
        if (!TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
            if (isSubscribeTopic()) {
                return;
            }
            setSubscribeTopic(true);
        }

        // A NullPointerException from the response service or the subscription is logged, not
        // rethrown.
        try {
            if (getMMqttResponseService() != null) {
                getMMqttResponseService().setupListSubscribedTopic(filter);
            }
            startMQTT(filter.toArray(new String[0]));
        } catch (NullPointerException nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }


    /**
     * Single-topic path: connects the OTA client with this topic when it is not connected,
     * otherwise only subscribes it.
     */
    private void startMQTT(final String topic) {
        if (isDestroyed()) return;
        if (!mIsMqttConnected) {
            startConnectMQTTSw("mqtt-broker.example", topic);
        } else {
            subscribeTopicSw(topic);
        }
    }


    /**
     * Subscribes only while the client reports a connection and the fragment is alive.
     */
    private void subscribeTopicSw(String topic) {
        if (mIsMqttConnected && isAdded() && !isDetached() && !isDestroyed()) {
            MQTTServiceCommandSw.subscribe(getContext(), true, topic);
        }
    }


    /**
     * Multi-topic path, handed to the base class while the fragment is added; a single String
     * argument picks the other overload.
     */
    private void startMQTT(final String... topic) {
        if (isAdded()) {
            startMQTTSw(topic);
        }
    }


    /**
     * Runs a tapped favourite scene: demo accounts send demo commands and report success at once,
     * scenes marked failed or an offline gateway show an error, and otherwise the scene runs on
     * the local openHAB server when connected or through the cloud API.
     */
    @Override
    public void onStateChange(int pos, final boolean status) {
        LogUtils.e("onStateChange");
        // Taps within TIME_CLICK of the last click are ignored.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        } else {
            setLastClickTime(SystemClock.elapsedRealtime());
        }
        if (mStatusAdapter == null) {
            return;
        }
        ModeHomeInfo modeHomeInfo = mStatusAdapter.getItem(pos);
        mSceneName = modeHomeInfo.getName();
        // Cleared so the result of this run is accepted by handleExecuteSceneResult.
        isExecuteSceneCompleted = false;
        // Demo runs resolve the scene's devices and publish simulated commands on the persistence
        // topic.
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
        if (!isGwOnline()) {
            showError(getString(R.string.gw_offline));
            return;
        } else {
            // Topics are restarted so the scene result message can arrive.
            restartTopic();
        }
        if (OpenhabConnectService.getInstance().isConnectOpen()) {
            executeScenesOpenHab(modeHomeInfo.getId());
        } else {
            executeMode(modeHomeInfo.getId());
        }
    }


    /**
     * Builds the long-press menu from the item's picture and name; missing views give a null
     * drawable or an empty name.
     */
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



    /**
     * Opens the tapped favourite device. A camera tapped within 10 seconds of the last camera exit
     * shows a countdown instead: exited 4 seconds ago, the dialog counts down 6 seconds.
     */
    @Override
    public void onItemDeviceClick(int position) {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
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
                long secondLeft = (System.currentTimeMillis() - PreferencesUtiles.getLatestTimeExitCamera(requireContext())) / 1000;
                if (secondLeft < 10) {
                    AppUtils.showAlertMsgWithCountDown(getContext(), getString(R.string.notification),
                            getString(R.string.please_choose_devices_after_ten_second), (int) (10 - secondLeft));
                    return;
                }
            }
            // DeviceUtils receives all devices as well as the tapped one.
            DeviceUtils.INSTANCE.onItemDeviceClick(deviceEntity, mDeviceEntities, getContext(), getChildFragmentManager());
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.e("Invalid pos");
        }
    }


    /**
     * Opens the device from its settings button; entries without a device type, such as the
     * trailing blank, are ignored.
     */
    @Override
    public void onItemSettingClick(int position) {
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        } else {
            setLastClickTime(SystemClock.elapsedRealtime());
        }
        if (mDeviceChooseAdapter == null) {
            return;
        }
        final DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(position);
        if (deviceEntity == null || deviceEntity.getDeviceTypeToken() == null) return;
        DeviceUtils.INSTANCE.onItemDeviceClick(deviceEntity, mDeviceEntities, getContext(), getChildFragmentManager());
    }


    /**
     * Sends on/off for a device item and remembers its position for the callback; the blank entry
     * (no token) and IrController2 devices are ignored.
     */
    @Override
    public void onTurnOnOffClick(int position, final boolean status) {
        if (mDeviceChooseAdapter == null) {
            return;
        }
        mCurrentDeviceSelect = position;
        final DeviceEntity deviceEntity = mDeviceChooseAdapter.getItem(position);
        if (deviceEntity.getDeviceToken() == null) {
            return;
        }
        if (deviceEntity.getDeviceTypeToken().equals(ThingType.IrController2.getType())) {
            return;
        }
        if (mDeviceCommandService != null) {
            mDeviceCommandService.sendCommand(deviceEntity, status, mDeviceEntities);
        }
    }



    /**
     * Flips the remembered item's shown status once the command service reports: "active" becomes
     * "off", any other value becomes "active", then the item is partly rebound. It returns null
     * because the callback type expects a Void value.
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
        // A missing view gives a null drawable or empty text instead of failing.
        SimpleDraweeView imgAvatar = itemView.findViewById(R.id.dev_avar_item_dev);
        TextView txtNamePlace = itemView.findViewById(R.id.tv_dev_name_item_dev);
        TextView contentDevice = itemView.findViewById(R.id.tv_dev_room_item_dev);
        Drawable imgProcess = imgAvatar != null ? imgAvatar.getDrawable() : null;
        String namePlace = txtNamePlace != null ? txtNamePlace.getText().toString() : "";
        String contentModule = contentDevice != null ? contentDevice.getText().toString() : "";
        // The presenter receives the item's picture, name and room text together with the device.
        presenter.showAndHandleMenuFavDeviceLongClick(requireContext(), imgProcess, namePlace, contentModule, mDeviceChooseAdapter.getItem(position));
    }


    @Override
    public void onAddDevice() {
        this.transitAddFavDevice();
    }


    /**
     * Sensor value messages: area-status devices update the home label, all others are matched
     * against mDeviceEntities in the background by ShowDeviceValueAsync.
     */
    @Override
    public void onDisplayValueSW(final ParamsConstant.Sensor sensor, final MqttMsgInfo mqttMsgInfo) {
        if (mqttMsgInfo == null) {
            return;
        }
        if (mListStatusToken.contains(mqttMsgInfo.getThing_token())) {
            displayHomeStatus(mqttMsgInfo);
            return;
        }
        try {
            // The task is started with the current list reference, so a list replaced later is not
            // seen by this run.
            mShowDeviceValueAsync = new ShowDeviceValueAsync(this, sensor, mqttMsgInfo);
            mShowDeviceValueAsync.execute(mDeviceEntities);
        } catch (Exception nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }


    /**
     * Status messages from other devices: area-status tokens go to the home label, schedule,
     * countdown and tamper-only messages are dropped, the rest go to ShowDeviceStatusAsync.
     */
    @Override
    public void onDeviceOtherDisplayValue(final MqttMsgInfo mqttMsgInfo) {
        if (mqttMsgInfo == null) {
            return;
        }
        if (mListStatusToken.contains(mqttMsgInfo.getThing_token())) {
            displayHomeStatus(mqttMsgInfo);
            return;
        }
        if (checkIgnoreDataFromMQTT(mqttMsgInfo)) return;
        try {
            mShowDeviceStatusAsync = new ShowDeviceStatusAsync(this, mqttMsgInfo);
            mShowDeviceStatusAsync.execute(mDeviceEntities);
        } catch (Exception nullPointerException) {
            LogUtils.e(nullPointerException.getMessage());
        }
    }


    /**
     * Maps presenter menu actions to navigation or favourite removal; the data argument's type
     * depends on the action.
     */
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
            if (deviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                // Adapter positions equal indices in mListDevice because the adapter list is a
                // copy of it plus the trailing blank, so indexOf gives the item's position.
                onItemSettingClick(mListDevice.indexOf(deviceEntity));
            } else {
                onItemDeviceClick(mListDevice.indexOf(deviceEntity));
            }
        }
    }


    /**
     * Sets the home label to indoor or outdoor on the UI thread; "refresh" messages carry the
     * value under "_area_status" and measurements under "itemState", and any value other than
     * "indoor" shows outdoor.
     */
    private void displayHomeStatus(final MqttMsgInfo mqttMsgInfo) {
        if (getActivity() == null) {
            return;
        }
        if (isDestroyed()) return;
        if (!isAdded() || isDetached()) return;
        // The message type is computed before switching to the UI thread.
        final String typeMeasureOrState = DeviceUtils.INSTANCE.getTypeMeasureOrState(mqttMsgInfo);
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            try {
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
        // Stops at the first device whose token equals the message's; a value of "ON" anywhere in
        // the map means on.
        Boolean isProcess = false;
        for (int i = 0; i < mDeviceEntities.size(); i++) {
            final DeviceEntity deviceEntity = mDeviceEntities.get(i);
            if (deviceEntity.getDeviceToken().equals(mqttMsgInfo.getThing_token())) {
                final HashMap<String, String> valuesHashMap = mqttMsgInfo.getValuesHash();
                // For switches and smart plugs the channel devices of the switch are searched, and
                // the first whose "item_name" is a key of the message is updated: key "x_switch1"
                // with "ON" turns on the child named "x_switch1".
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
                        String itemName = device.getConfigurationGatewayHashMap().get("item_name");
                        if (itemName == null || itemName.isEmpty()) continue;
                        if (valuesHashMap.containsKey(itemName)) {
                            updateStateDevices(mDeviceEntities.indexOf(device), valuesHashMap.containsValue("ON"));
                            break;
                        }
                    }
                    isProcess = true;
                    break;
                }
                // Other devices change only when some value is exactly "ON" or "OFF".
                if (valuesHashMap.containsValue("ON") || valuesHashMap.containsValue("OFF")) {
                    updateStateDevices(i, valuesHashMap.containsValue("ON"));
                }
                isProcess = true;
                break;
            }
        }
        return isProcess;
    }


    /**
     * Executes a scene through the cloud API; on error or failure it retries on the local openHAB
     * server when one is available, otherwise it reports the failure.
     */
    private void executeMode(final String id) {
        if (TextUtils.isEmpty(id)) return;
        // Shows the progress dialog without the cancelable option.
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
                // An available local server gets the scene instead of an error toast.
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

            @Override
            public void refreshTokenCompleted(String url) {
                if ("ExecuteMode".equals(url)) {
                    executeMode(id);
                }
            }
        });
    }


    /**
     * Executes a scene on the local openHAB server by its id; the last argument is passed through
     * to ApiCallListener.
     */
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
                // An error text containing "404" means the scene does not exist on the server,
                // reported without arming the timeout.
                if (des.contains("404")) {
                    // Toast "Scene is not exists"
                    CustomToast.makeText(requireActivity(), "\"" + mSceneName + "\" "
                            + getString(R.string.scene_not_exits).toLowerCase(), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
                    isExecuteSceneCompleted = false;
                    dismissProcessDialog();
                } else {
                    updateStateMode(false, des);
                }
            }

            @Override
            public void error(String tag, int reCode) {
                // Numeric errors are reported only for 404 and 503; other codes leave the dialog
                // as it is.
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


    /**
     * Handles the scene result message once per execution: entries whose value is not "SUCCESS"
     * (any case) are device failures. Results {d1: SUCCESS, d2: FAIL, d3: TIMEOUT} give two
     * failures and the plural message. Afterwards the timeout is cancelled and duplicates are
     * blocked for 2 seconds.
     */
    @Override
    protected void handleExecuteSceneResult(String s) {
        super.handleExecuteSceneResult(s);

        ExecuteSceneResult executeSceneResult = new Gson().fromJson(s, ExecuteSceneResult.class);
        // Sync ids of the loaded modes, used to filter results for member accounts.
        List<String> listSceneIr = getListSceneID();
        LogUtils.d("isExecuteSceneCompleted:" + isExecuteSceneCompleted +
                ", mqttData:" + executeSceneResult + ", listSceneIr:" + listSceneIr);

        // A result after completion or timeout is ignored.
        if (executeSceneResult != null && !isExecuteSceneCompleted) {
            HashMap<String, String> messResults = executeSceneResult.getResults();

            if (!messResults.isEmpty()) {
                List<String> messError = Stream.of(messResults)
                        .filter(i -> !"SUCCESS".equalsIgnoreCase(i.getValue()))
                        .map(Map.Entry::getKey)
                        .toList();

                if (messError != null && !messError.isEmpty()) {
                    int size = messError.size();
                    String mess = "\"" + executeSceneResult.getName() + "\" ";
                    // A single failure uses its own string; more failures use the format with the
                    // count.
                    if (size == 1)
                        mess += getString(R.string.exec_successfully_device_error);
                    else
                        mess += getString(R.string.exec_successfully_device_error_n, size);

                    if (getActivity() != null) {
                        String title = getString(R.string.scene) + ": " + executeSceneResult.getName();
                        // A member only sees results of scenes in its own list
                        String syncId = executeSceneResult.getSyncId();
                        if (isMember() && syncId != null && !listSceneIr.contains(syncId)) return;
                        ((DashboardActivity) getActivity())
                                .displayAlertExecSceneFailed(mess, (ArrayList<String>) messError, title, "");
                        // The failure alert is removed from the activity after 5 seconds.
                        if (getMHandler() != null) {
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
                                Toast.LENGTH_SHORT,
                                CustomToast.TypeToast.SUCCESS).show();
                    }
                }
            } else {
                FragmentActivity activity = requireActivity();
                if (activity != null) {
                    String syncId = executeSceneResult.getSyncId();
                    if (isMember() && syncId != null && !listSceneIr.contains(syncId)) return;
                    CustomToast.makeText(activity, "\"" + executeSceneResult.getName() + "\" "
                            + getString(R.string.exec_successfully).toLowerCase(Locale.getDefault()), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
                }
            }

            // A result arrived, so the pending timeout must not fire.
            if (getMHandler() != null && mExecuteSceneTimeOut != null) {
                getMHandler().removeCallbacks(mExecuteSceneTimeOut);
                mExecuteSceneTimeOut = null;
            }

            // Blocks duplicate result messages for 2 seconds, then accepts new runs again.
            isExecuteSceneCompleted = true;
            getMHandler().postDelayed(
                    () -> isExecuteSceneCompleted = false,
                    2000);
        }
    }


    /**
     * Sync id of every loaded mode, in mode order; nulls are kept.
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


    /**
     * Reports how a scene request ended. Success shows a toast and arms the result timeout of
     * TIMEOUT_EXECUTE_SCENE; failure shows the given message, or a generic one when it is empty.
     * Nothing is shown after the fragment is gone.
     */
    private void updateStateMode(boolean bResult, String mess) {
        if (!isDestroyed() && !isDetached() && isAdded()) {
            // The progress dialog closes one second later in both cases.
            getMHandler().postDelayed(this::dismissProcessDialog, 1000);

            // Without a scene name there is nothing to report.
            if (TextUtils.isEmpty(mSceneName)) return;

            if (bResult) {
                CustomToast.makeText(requireActivity(),
                        "\"" + mSceneName + "\" "
                                + getString(R.string.send_command_success).toLowerCase(Locale.getDefault()),
                        Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();

                if (getMHandler() == null) return;

                // A timeout left from an earlier run is removed before a new one is armed.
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
                                Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR
                        ).show();
                        getMHandler().postDelayed(
                                () -> isExecuteSceneCompleted = false, 2000
                        );
                    }
                };
                getMHandler().postDelayed(mExecuteSceneTimeOut, TIMEOUT_EXECUTE_SCENE);
            } else {
                // Failures close the dialog at once, in addition to the delayed close above.
                dismissProcessDialog();
                if (TextUtils.isEmpty(mess)) {
                    CustomToast.makeText(requireActivity(),
                            "\"" + mSceneName + "\" " + getString(R.string.process_failed),
                            Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
                } else {
                    CustomToast.makeText(requireActivity(),
                            "\"" + mSceneName + "\" " + mess,
                            Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
                }
            }
        }
    }


    /**
     * Stores an IR message on the device it belongs to: the device whose gateway uid appears in
     * the message JSON receives the JSON as its MQTT values, it is saved in preferences under the
     * device token and in the device view model, and the matching adapter item is updated and
     * partly rebound.
     */
    private void saveDataIrDevice(int pos, MqttMsgInfo mqttMsgInfo) {
        if (!isAdded() || mDeviceChooseAdapter == null || mDeviceEntities.isEmpty()
                || mDeviceEntities.size() <= pos) return;
        // The whole message is serialised and used both for matching and for storage.
        String valueMess = new Gson().toJson(mqttMsgInfo);
        if (valueMess == null) return;

        if (valueMess != null) {
            HashMap<String, String> stringHashMap = mqttMsgInfo.getValuesHash();
            String clientId = "";
            // Takes the first key containing "_ircommand"; without one the lookup below uses the
            // empty key.
            if (!stringHashMap.isEmpty()) {
                for (String key : stringHashMap.keySet()) {
                    if (key.contains("_ircommand")) {
                        clientId = key;
                        break;
                    }

                }
            }

            AirData.Value value = mGson.fromJson(stringHashMap.get(clientId), AirData.Value.class);
            // A command value with a client id but no values is dropped.
            if (value != null && value.clientId != null && !value.clientId.isEmpty()) {
                if (value.values == null) return;
            }
        }

        try {
            // The first device whose gateway uid occurs anywhere in the JSON text is chosen; no
            // match throws and is logged by the catch.
            DeviceEntity device1 = mDeviceEntities.stream()
                    .filter(device -> valueMess.contains(device.getConfigurationGatewayClass().getUid()))
                    .findFirst()
                    .get();

            device1.setValuesFromMQTT(valueMess);
            // Saved under the device token so the last IR values are kept between sessions.
            PreferencesUtiles.setSpString(requireContext(), device1.getDeviceToken(), valueMess);
            mDeviceViewModel.updateDeviceEntity(device1, null);

            int i = 0;
            List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();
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
     * Sets a device's on/off state by its index in mDeviceEntities and mirrors it to every adapter
     * item with the same token. Leak, smoke, motion and door sensors map the state to sensor codes
     * (true with a water leak sensor gives Leak) and stop at the first matching item; devices
     * marked "deleting" are skipped.
     */
    private void updateStateDevices(int idPos, boolean state) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null) {
                return;
            }

            // An index outside the list is ignored.
            if (mDeviceEntities != null && mDeviceEntities.size() > idPos) {
                DeviceEntity deviceItem = mDeviceEntities.get(idPos);
                if ("deleting".equals(deviceItem.getStatus()))
                    return;

                if (deviceItem.getDeviceToken() == null) return;
                String deviceToken = deviceItem.getDeviceToken();
                List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();

                for (int i = 0; i < data.size(); i++) {
                    DeviceEntity deviceEntity = data.get(i);
                    if (deviceEntity != null) {
                        if (deviceEntity.getDeviceToken() != null && deviceEntity.getDeviceToken().equals(deviceToken)) {
                            deviceItem.setStatus(state ? "active" : "off");
                            deviceEntity.setStatus(state ? "active" : "off");

                            String type = deviceItem.getDeviceTypeToken();
                            // Sensor types rebind with a full notify and stop; other types
                            // continue below.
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
                            // Air purifiers also store the state in their active flag.
                            if (type.equals(ThingType.AirPurifier_BA400.getType()) || type.equals(ThingType.AirPurifier_PO600.getType()) || type.equals(ThingType.AirPurifier_PO800.getType())) {
                                deviceItem.setActive(state);
                            }
                            // Other types rebind with the "update_item" payload.
                            updateSingleItemWithPl(i);

                            // Virtual and IR devices then check their master device for this
                            // item's position in the background.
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

                            // Demo accounts persist the change locally.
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


    /**
     * Applies an online state (true = online) to the device at idPos and to its children in the
     * adapter. Virtual and IR devices keep their own flag, which their master decides, and only
     * their children change. Nothing happens when the flag already matches, for devices marked
     * "deleting", or when the index is out of range.
     */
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
                // disconnected == !online means no change: online true with disconnected false
                // returns here.
                if (deviceItem.isDisconnected() == !state)
                    return;
                String type = deviceItem.getDeviceTypeToken();
                if (!type.equals(ThingType.VirtualDevice.getType())
                        && !type.equals(ThingType.IrDevice.getType()))
                    deviceItem.setDisconnected(isAdded() && !isDemoAccount() && !state);
                String deviceToken = deviceItem.getDeviceToken();
                List<DeviceEntity> data = mDeviceChooseAdapter.getDatas();

                // Children are adapter items whose parent_uid equals this device's uid.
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
                if (type1.equals(ThingType.VinsmartSwitch1.getType())
                        || type1.equals(ThingType.VinsmartSwitch2.getType())
                        || type1.equals(ThingType.VinsmartSwitch2OneWire.getType())
                        || type1.equals(ThingType.VinsmartSwitch1OneWire.getType())
                        || type1.equals(ThingType.VinsmartSwitch3.getType())
                        || type1.equals(ThingType.VinsmartSwitch4.getType())
                        || type1.equals(ThingType.IrController2.getType())) {

                    // Switch masters pass their disconnected flag on to their slaves in the
                    // background.
                    handleVinsmartSwitchMaster(deviceItem);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }


    /**
     * Routes a message to the switch or the smart-plug handler by device type; any exception is
     * logged.
     */
    private void updateStateVirtual(DeviceEntity deviceItem, MqttMsgInfo mgsInfo) {
        try {
            if (isDestroyed() || mDeviceChooseAdapter == null || deviceItem == null
                    || deviceItem.getDeviceToken() == null) return;

            String type = deviceItem.getDeviceTypeToken();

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


    /**
     * Starts a task that copies this switch's disconnected flag to devices that name it as parent
     * or bridge.
     */
    private void handleVinsmartSwitchMaster(DeviceEntity deviceWrapper) {
        mUpdateSwitchSlaveAsync = new UpdateSwitchSlaveAsync(this);
        mUpdateSwitchSlaveAsync.execute(deviceWrapper);
    }


    /**
     * Messages without values are ignored; others go to a background task that matches switch keys
     * to slave devices.
     */
    private void handleStateVirtual(MqttMsgInfo mgsInfo) {
        if (mgsInfo == null || mgsInfo.getValuesHash() == null
                || mgsInfo.getValuesHash().isEmpty()) return;
        mUpdateStateVirtualAsync = new UpdateStateVirtualAsync(this);
        mUpdateStateVirtualAsync.execute(mgsInfo);
    }


    /**
     * Messages without values are ignored; others update the plug's child device in the
     * background.
     */
    private void handleStateSmartPlug(DeviceEntity deviceItem, MqttMsgInfo mgsInfo) {
        if (mgsInfo == null || mgsInfo.getValuesHash() == null || mgsInfo.getValuesHash().isEmpty())
            return;
        mUpdateStateSpAsync = new UpdateStateSpAsync(this, deviceItem);
        mUpdateStateSpAsync.execute(mgsInfo);
    }


    /**
     * Sets a sensor's temperature or humidity on the device at idPos, marks it active and rebinds
     * matching adapter items; out-of-range indices are ignored.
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


    /**
     * Both orientations use the same relayout.
     */
    @Override
    protected void doWhenLandscape() {
        updateLayout();
    }


    @Override
    protected void doWhenPortrait() {
        updateLayout();
    }


    /**
     * Takes the favourite column count from the resource for the current configuration and relays
     * both lists.
     */
    private void updateLayout() {
        int numberFavColum = getResources().getInteger(R.integer.column_dashboard);
        mGmDevice.setSpanCount(numberFavColum);
        mGmScene.requestLayout();
        mGmDevice.requestLayout();
    }


    /**
     * Compares reference ids in order, so [A, B] against [B, A] counts as new and [A, B] against
     * [A, B] does not.
     */
    private boolean isNewUpdateFavDevice(List<FavoriteData> listFavDevice, List<FavoriteData> listFavDeviceNew) {
        List<String> oldListIds = Stream.of(listFavDevice).map(FavoriteData::getReference).toList();
        List<String> newListIds = Stream.of(listFavDeviceNew).map(FavoriteData::getReference).toList();
        return !oldListIds.equals(newListIds);
    }


    /**
     * Sends a command to the local openHAB REST API when an IP is stored and the connection is
     * open, otherwise through the cloud; a local error or failure falls back to the cloud.
     */
    private void doSendCmd(String channelName, String value, DeviceEntity deviceEntity) {
        String ip = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        boolean isConnect = OpenhabConnectService.getInstance().isConnectOpen();
        // without a reachable local openHAB server the command goes through the cloud
        if (TextUtils.isEmpty(ip) ||  !isConnect) {
            callCmdInSW(channelName, value, deviceEntity);
            return;
        }
        // The refresh flag is consumed on the local path; on the cloud path ExecuteCommandEnvAsync
        // consumes it and shows the spinner.
        if (mIsRefresh) {
            mIsRefresh = false;
        }
        Call<Void> callApi = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelName, value);
        ApiCallListener.callApi(getActivity(), callApi, "SendCmd", new ApiResponseListener<Void>() {
            @Override
            public void success(String apiName, Void data) {
            }

            @Override
            public void error(String apiName, String message) {
                callCmdInSW(channelName, value, deviceEntity);
            }

            @Override
            public void failure(String apiName, String message) {
                callCmdInSW(channelName, value, deviceEntity);
            }
        });
    }


    /**
     * Sends a cloud command in the background; each call replaces the stored task reference.
     */
    private void callCmdInSW(String channelName, String value, DeviceEntity deviceEntity) {
        mExecuteCommandEnvAsync = new ExecuteCommandEnvAsync(this, channelName, value, deviceEntity);
        mExecuteCommandEnvAsync.execute();
    }


    /**
     * Starts gateway status checking in MqttStatusService for the activity.
     */
    private void checkGatewayStatus() {
        MqttStatusService.INSTANCE.startCheckStatus(getActivity());
    }


    /**
     * Shows the weather block when the stored area has a city id, otherwise the add-weather
     * prompt; the province observer then looks up that city and requests its weather.
     */
    private void checkWeatherLocation() {
        AreaEntity areaEntity = null;
        try {
            areaEntity = mGson.fromJson(AppTokenManager.getInstance().getArea(getContext())
                    , AreaEntity.class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (areaEntity != null && !TextUtils.isEmpty(areaEntity.getCityId())) {
            mWeatherLayout.setVisibility(View.VISIBLE);
            mAddWeatherLayout.setVisibility(View.GONE);
        } else {
            mWeatherLayout.setVisibility(View.INVISIBLE);
            mAddWeatherLayout.setVisibility(View.VISIBLE);
        }
        AreaEntity finalAreaEntity = areaEntity;
        mProvinceViewModel = new ViewModelProvider(this).get(ProvinceViewModel.class);
        // An empty province list triggers a fetch whose result is synced back into this live data.
        mProvinceViewModel.getListProvincesLive().observe(getViewLifecycleOwner(), listProvinces -> {
            if (listProvinces == null || listProvinces.isEmpty()) {
                getListProvince();
            } else {
                mListCity = listProvinces;
                // Matches the area's city id against province ids; no match shows the add-weather
                // prompt.
                List<ProvinceCity> provinceCities = Stream.of(listProvinces).filter(provinceCity ->
                        finalAreaEntity != null && !TextUtils.isEmpty(finalAreaEntity.getCityId())
                                && finalAreaEntity.getCityId().equals(provinceCity.getId())).toList();
                if (provinceCities != null && !provinceCities.isEmpty()) {
                    getWeatherInfo(provinceCities.get(0));
                } else {
                    mWeatherLayout.setVisibility(View.INVISIBLE);
                    mAddWeatherLayout.setVisibility(View.VISIBLE);
                }

            }
        });


        // Sale, deploy and operator accounts cannot pick a city; other taps open the city picker
        // after the debounce.
        mAddWeatherLayout.setOnClickListener(view -> {
            if (isSale() ||  isDeploy() || isOperator()) {
                return;
            }
            if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
                return;
            }
            setLastClickTime(SystemClock.elapsedRealtime());
            FragmentUtils.INSTANCE.addFragment(getChildFragmentManager(), WeatherProvinceFragment.Companion.newInstance(), com.mukesh.R.id.content, true);
        });

    }


    /**
     * Requests weather for a city when the device is online; the listener is set before execute so
     * the result is delivered to updateWeather.
     */
    private void getWeatherInfo(ProvinceCity cityEntity) {
        mWeatherAsyncTask = new WeatherAsyncTask(requireContext());
        mWeatherAsyncTask.setWeatherListener(weather -> updateWeather(weather, cityEntity));
        if (isConnectedInternet()) {
            mWeatherAsyncTask.execute(cityEntity);
        }
    }


    /**
     * Fills the weather block; results arriving after the fragment is gone or after the task was
     * cleared are dropped.
     */
    private void updateWeather(Weather weather, ProvinceCity cityEntity) {
        if (isDetached() || isDestroyed() || weather == null || mWeatherAsyncTask == null) {
            return;
        }
        BasicWeatherInfo basicWeatherInfo = WeatherAsyncTaskKt.getBasicInfo(weather);
        mWeatherImg.setImageURI(Uri.parse(weather.getIconData()));
        // One decimal place: 27.46 in a locale with a decimal comma is formatted as "27,5" and
        // then shown as "27.5".
        mTemp.setText(String.format("%.1f" + getString(R.string.celcius), basicWeatherInfo.getTemp()).replaceAll(",", "."));
        mHumd.setText(basicWeatherInfo.getHumd() + getString(R.string.percent));
        mLocation.setText(cityEntity.getName());
        mTimeUpdate.setText(basicWeatherInfo.getLastUpdate());
    }


    /**
     * Fetches provinces and stores them through the province view model; errors are ignored and
     * the prompt stays.
     */
    private void getListProvince() {
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<ProvinceCityResponse> callApi = ApiUtils.getAreaService().getListProvince(capcha);
        ApiCallListener.callApi(getActivity(), callApi, "ListProvince", new ApiResponseListener<ProvinceCityResponse>() {
            @Override
            public void success(String apiName, ProvinceCityResponse provinceCityResponse) {
                if (provinceCityResponse != null && provinceCityResponse.getData() != null && mProvinceViewModel != null) {
                    mProvinceViewModel.syncProvinces(provinceCityResponse.getData());
                }
            }

            @Override
            public void error(String apiName, String message) {

            }

            @Override
            public void failure(String apiName, String message) {

            }
        });
    }


    /**
     * Full rebind of one adapter item 200 ms later; posting to the list view runs the notify on
     * the main thread, so background tasks can call this.
     */
    private void updateSingleItem(int pos) {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            mDeviceChooseAdapter.notifyItemChanged(pos);
                        }
                    });
                }
            },200);
        }
    }


    /**
     * Same delayed rebind with the "update_item" payload, so the adapter can update the item
     * partially.
     */
    private void updateSingleItemWithPl(int pos) {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            mDeviceChooseAdapter.notifyItemChanged(pos, "update_item");
                        }
                    });
                }
            },200);
        }
    }


    /**
     * Delayed full rebind of every item, through the list view's queue.
     */
    private void updateManyItems() {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            mDeviceChooseAdapter.notifyDataSetChanged();
                        }
                    });
                }
            },200);
        }
    }


    /**
     * Finds the favourite record of the device by its reference and deletes it by record id; no
     * record shows an unknown error.
     */
    @Override
    protected void onRemoveDeviceFav(DeviceEntity deviceEntity) {
        String token = deviceEntity.getDeviceToken();
        List<FavoriteData> details =
                Stream.of(mFavsDevice).filter(value -> value.getReference().equals(token)).toList();
        if (details != null && details.size() > 0) {
            deleteFavDevice(details.get(0).getId());
        } else {
            showError(getString(R.string.unknown_error));
        }
    }


    /**
     * Same lookup for a favourite scene, matched by mode id.
     */
    @Override
    protected void onRemoveSceneFav(ModeHomeInfo modeHomeInfo) {
        String token = modeHomeInfo.getId();
        List<FavoriteData> details =
                Stream.of(mFavsScene).filter(value -> value.getReference().equals(token)).toList();
        if (details != null && details.size() > 0) {
            deleteFavScene(details.get(0).getId());
        } else {
            showError(getString(R.string.unknown_error));
        }
    }


    /**
     * Deletes a favourite record by id through the mode service's favourite delete call; on
     * success the record leaves the view model, a toast confirms and MsgRemoveDeviceFav tells
     * other screens.
     */
    private void deleteFavDevice(String detailId) {
        showProcessDialog();
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<FavouriteSceneResponse> callApi = ApiUtils.getModeService().
                deleteFavScene(capcha, detailId);
        ApiCallListener.callApi(getActivity(), callApi, "DeleteFavDevice", new ApiResponseListener<FavouriteSceneResponse>() {
            @Override
            public void success(String apiName, FavouriteSceneResponse favouriteDeviceResponse) {
                dismissProcessDialog();
                if (favouriteDeviceResponse != null && favouriteDeviceResponse.isSuccess()) {
                    mFavDataViewModel.deleteFav(favouriteDeviceResponse.getData());
                    CustomToast.makeText(getActivity(), getString(R.string.remove_fav_device_success), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
                    EventBus.getDefault().post(new MsgRemoveDeviceFav(favouriteDeviceResponse.getData().getReference()));
                }
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("DeleteFavDevice".equals(apiName)) {
                    deleteFavDevice(detailId);
                }
            }
        });
    }


    /**
     * Deletes a favourite scene record; any successful callback reloads the scene row, and a
     * successful body also removes the record locally and posts MsgRemoveSceneFav.
     */
    private void deleteFavScene(String detailId) {
        showProcessDialog();
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<FavouriteSceneResponse> callApi = ApiUtils.getModeService().
                deleteFavScene(capcha, detailId);
        ApiCallListener.callApi(getActivity(), callApi, "DeleteFavScene", new ApiResponseListener<FavouriteSceneResponse>() {
            @Override
            public void success(String apiName, FavouriteSceneResponse favouriteSceneResponse) {
                dismissProcessDialog();
                loadFavScene();
                if (favouriteSceneResponse != null && favouriteSceneResponse.isSuccess()) {
                    mFavDataViewModel.deleteFav(favouriteSceneResponse.getData());
                    CustomToast.makeText(getActivity(), getString(R.string.remove_fav_successfully), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
                    EventBus.getDefault().post(new MsgRemoveSceneFav(favouriteSceneResponse.getData().getReference()));
                }
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("DeleteFavScene".equals(apiName)) {
                    deleteFavScene(detailId);
                }
            }
        });
    }


    /**
     * Reloads the current home: the area JSON, gateway id (stored as the gateway password), home
     * token and name are saved, the picture and name are updated, and gateway checks and weather
     * follow.
     */
    private void getLatestHome() {
        if (getContext() == null) return;
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        Call<GetAreaEntityResponse> callApi = ApiUtils.getAreaService().getArea(accessToken, homeToken);
        LogUtils.d("URL AreaApi: " + callApi.request().url());
        ApiCallListener.callApi(getActivity(), callApi, "GetAreaApi", new ApiResponseListener<GetAreaEntityResponse>() {
            @Override
            public void success(String apiName, GetAreaEntityResponse getAreaEntityResponse) {
                if (!isAdded() || isDetached() || getAreaEntityResponse == null) {
                    return;
                }
                // The attachment check is repeated before any view is touched.
                AreaEntity area = getAreaEntityResponse.getData();
                if (area == null || !isAdded() || isDetached()) {
                    return;
                }
                // home stored before this update, compared with the new one below
                AreaEntity oldHome = null;
                try {
                    oldHome = mGson.fromJson(AppTokenManager.getInstance().getArea(getContext())
                            , AreaEntity.class);

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                // The previous area is read before this overwrite so the two can be compared
                // below.
                AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(area));
                AppTokenManager.getInstance().setGatewayPw(getContext(), area.getGatewayId());
                AppTokenManager.getInstance().setHomeToken(getContext(), area.getToken());
                AppTokenManager.getInstance().setHomeName(getContext(), area.getName());
                if (!TextUtils.isEmpty(area.getImageUrl())) {
                    mImgHome.setImageURI(area.getImageUrl());
                }
                // Gateway status is only checked for homes with a gateway.
                if (area.getGatewayId() != null && !area.getGatewayId().isEmpty()) {
                    checkGatewayStatus();
                }
                mHomeName.setText(area.getName());
                // With no stored previous area the weather is not re-evaluated.
                if (oldHome == null) {
                    return;
                }
                AppUtils.isLocationChange(oldHome, area);
                // The weather view is re-evaluated from the newly stored area.
                checkWeatherLocation();
            }

            @Override
            public void error(String apiName, String message) {
                LogUtils.d("GetAreaApi error: " + message);
            }

            @Override
            public void failure(String apiName, String message) {
                LogUtils.d("GetAreaApi failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("GetAreaApi".equals(apiName)) {
                    getLatestHome();
                }
            }
        });
    }


    /**
     * Shows every favourite management control for all accounts.
     */
    private void havePermissionOpenFavManagementScreen() {
        iFavScene.setVisibility(View.VISIBLE);
        iFavDevice.setVisibility(View.VISIBLE);
        iDeviceMore.setVisibility(View.VISIBLE);
        cardAddFavScene.setVisibility(View.VISIBLE);
        bAddDevice.setVisibility(View.VISIBLE);
    }


    /**
     * Tokens of adapter items whose "parent_uid" equals the parent's "uid", excluding the parent:
     * a switch with uid "u1" returns every item whose parent_uid is "u1". A parent without a uid
     * gives an empty list.
     */
    private List<String> getListChildDeviceToken(DeviceEntity parent) {
        if (parent == null || parent.getConfigurationGatewayHashMap() == null
                || !parent.getConfigurationGatewayHashMap().containsKey("uid")) {
            return Collections.emptyList();
        }
        String uid = parent.getConfigurationGatewayHashMap().get("uid");
        List<String> tokens = new ArrayList<>();
        for (DeviceEntity child : mDeviceChooseAdapter.getDatas()) {
            if (child != null && child.getConfigurationGatewayHashMap() != null
                    && child.getConfigurationGatewayHashMap().containsKey("parent_uid")
                    && !parent.getDeviceToken().equals(child.getDeviceToken())) {
                String parentId = child.getConfigurationGatewayHashMap().get("parent_uid");
                if (parentId != null && parentId.equals(uid)) {
                    tokens.add(child.getDeviceToken());
                }
            }
        }
        return tokens;
    }


    /**
     * Decides whether a status message should be dropped. Any plain door-sensor key (no tamper or
     * battery suffix) keeps the message; a door-sensor tamper key, a lone "_schedule_status" key,
     * or a value that parses as a schedule or countdown drops it, unless a later plain door-sensor
     * key keeps it.
     */
    private boolean checkIgnoreDataFromMQTT(MqttMsgInfo mValueHash) {
        Map<String, String> valueHash = mValueHash.getValuesHash();
        boolean ignore = false;
        if (valueHash != null) {
            for (String key : valueHash.keySet()) {
                // a plain door sensor value is never ignored
                if (key.contains("doorsensor") && !key.contains("_tamper") && !key.contains("_battery")) {
                    // Returns at once, so later keys cannot drop the message.
                    return false;
                }
                if (key.contains("doorsensor") && key.contains("_tamper")) {
                    ignore = true;
                    continue;
                }
                // Values that are not JSON objects fail to parse and are caught, leaving the
                // decision unchanged.
                try {
                    ScheduleObject scheduleObject = new Gson().fromJson(valueHash.get(key), ScheduleObject.class);
                    CountdownObject countdownObject = new Gson().fromJson(valueHash.get(key), CountdownObject.class);
                    if ((key.contains("_schedule_status") && valueHash.size() < 2)
                            || (scheduleObject != null && scheduleObject.getSchedule() != null)
                            || (countdownObject != null && countdownObject.getCountdown() != null)) {
                        ignore = true;
                    }
                } catch (Exception e) {
                    // values that are neither a schedule nor a countdown are not ignored
                }
            }
        }
        return ignore;
    }


    /**
     * Plain value callbacks are not used by this screen.
     */
    @Override
    public void onDisplayValue(ParamsConstant.Sensor sensor, String val, String status) {

    }


    /**
     * Sends one cloud command in the background while holding the fragment only weakly; a
     * collected fragment makes each step a no-op.
     */
    private static class ExecuteCommandEnvAsync extends AsyncTask<Void, Void, Void> {
        private String channelName;
        private String command;
        private DeviceEntity device;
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
            // Consumes the refresh flag set by onRefresh and shows the spinner for this command,
            // except for demo accounts or a detached fragment.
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
            // SensorService sends the command through the API, using the fragment's activity.
            new SensorService().doSendCmdViaApi(dashboardFragment.getActivity(), channelName, command, device, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final DashboardFragment dashboardFragment = weakRef.get();
            if (dashboardFragment == null) return;
            if (dashboardFragment.getSwipeLayout() == null) return;
            // Hides the spinner when the command call has returned.
            dashboardFragment.getSwipeLayout().setRefreshing(false);
        }
    }


    /**
     * Sets the connection state of IR devices from their bridge device. Given a device it checks
     * only that one; without arguments it checks every device and rebinds the whole list. The
     * result value is not used.
     */
    private static class FindMasterIrDevice extends AsyncTask<DeviceEntity, Void, Integer> {
        private WeakReference<DashboardFragment> weakRef;
        private List<DeviceEntity> list = new ArrayList<>();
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
            // With no devices loaded there is nothing to check.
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

        /**
         * An IR device without "bridge_id" is marked disconnected (connected in demo accounts or
         * when detached). Otherwise it takes the disconnected flag of the first device whose uid
         * equals the bridge id, or true when none matches, and rebinds only when that differs.
         */
        private void findFromDevice(final DashboardFragment dashboardFragment, DeviceEntity device) {
            list.clear();
            if (device == null) return;
            String deletingStatus = device.getStatus();
            if ("deleting".equals(deletingStatus)) {
                return;
            }
            if (ThingType.IrDevice.getType().equals(device.getDeviceTypeToken())) {
                if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id").isEmpty()) {
                    device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount()));
                    // Without a stored position there is no adapter item to rebind.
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
                    boolean status = true;
                    if (list != null && !list.isEmpty()) {
                        DeviceEntity deviceSensor = list.get(0);
                        if (deviceSensor != null) {
                            // The bridge's flag decides: a connected bridge gives false.
                            status = status && deviceSensor.isDisconnected();
                        }
                    }
                    if (status != device.isDisconnected()) {
                        // In demo accounts or when detached the device always shows connected.
                        device.setDisconnected(!(!dashboardFragment.isAdded() || dashboardFragment.isDemoAccount())  && status);
                        dashboardFragment.updateSingleItem(currentPos);
                    }
                }
            }
        }

        /**
         * Full scan under the list lock: each IR device is connected only when its bridge is found
         * and connected. A missing bridge_id or a missing or disconnected bridge marks it
         * disconnected, except in demo accounts or when detached.
         */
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
            // One full rebind after the scan instead of one per device.
            dashboardFragment.updateManyItems();
        }
    }


    /**
     * Same logic as the IR check, but for virtual devices, whose master is the device whose uid
     * equals their "parent_uid".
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

        /**
         * A virtual device without "parent_uid" is marked disconnected (connected in demo or
         * detached cases); otherwise it follows the first device whose uid equals the parent uid,
         * treated as disconnected when none exists.
         */
        private void findFromDevice(final DashboardFragment dashboardFragment, DeviceEntity device) {
            list.clear();
            if (device == null) return;
            String deletingStatus = device.getStatus();
            if ("deleting".equals(deletingStatus)) {
                return;
            }
            if (ThingType.VirtualDevice.getType().equals(device.getDeviceTypeToken())) {
                if (AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid").isEmpty()) {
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

        /**
         * Full scan under the list lock, marking each virtual device connected only when its
         * parent is found and connected, then one full rebind.
         */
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


    /**
     * Applies MQTT values to RGB controllers, dimmers and curtains, both on the given device and
     * on the adapter item with its token; other types are left alone.
     */
    private void updateValueForSomeDevice(DeviceEntity deviceCurrent, String values) {
        if (deviceCurrent == null || mDeviceChooseAdapter == null) return;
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
                        mListFavDevice.post(() -> {
                            if (mDeviceChooseAdapter != null) {
                                mDeviceChooseAdapter.notifyItemChanged(finalIdx);
                            }
                        });
                        break;
                    }
                }
            } catch (Exception exception) {
                LogUtils.e("updateValueForSomeDevice: " + exception.toString());
            }
        }
    }


    /**
     * Creates the account view model scoped to this fragment and gives it the activity.
     */
    private void initAccountViewModel() {
        accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        accountViewModel.initRepo(requireActivity());
    }


    /**
     * Sends the saved app language to the server when the user data is flagged for an update.
     */
    private void shouldSetLanguageToServer() {
        UserData data = UserPreferencesUtils.getUserData(requireContext());
        if (data != null && data.getNeedUpdateLanguage()) {
            LogUtils.s("language: " + PreferencesUtiles.getSpString(requireContext(), "language", ""));
            accountViewModel.changeLanguageUser(PreferencesUtiles.getSpString(requireContext(), "language", ""));
        }
    }


    // Tracks the visible item range while the list scrolls
    private void setupLookingPositionRecyclerView(){
        // Only dragging (1) and settling (2) update the range; idle (0) does not. The end position
        // is padded by 2 items.
        mListFavDevice.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mGmDevice != null) {
                    if (isAdded() && newState > 0) {
                        endPosition = mGmDevice.findLastVisibleItemPosition() + 2;
                        startPosition = mGmDevice.findFirstVisibleItemPosition();
                    }
                }
            }
        });
    }

    /**
     * For non-owner, non-demo accounts in homes without a gateway password, fetches MQTT server
     * info device by device until one response is stored. It needs a cached access token and stops
     * once hasGetMQTT is set.
     */
    private void getMQTTServerForAccountNotOwner() {
        if (!isAdded()) return;
        if (!isOwner() && !isDemoAccount()) {
            if(!AppTokenManager.getInstance().getGatewayPw(requireContext()).isEmpty()) return;
            if (this.mAccessToken == null || this.mAccessToken.isEmpty() || hasGetMQTT) return;
            // The thread iterates a copy, so changes to mDeviceEntities during the loop are not
            // seen.
            List<DeviceEntity> devices = new ArrayList<>(mDeviceEntities);
            new Thread(() -> {
                devices.forEach(deviceEntity -> {
                    FragmentActivity activity = getActivity();
                    // A return inside forEach skips only this device.
                    if (!isAdded() || activity == null) return;
                    if (deviceEntity.getDeviceToken() != null && !deviceEntity.getDeviceToken().isEmpty()){
                        // IR and virtual devices and devices without a type are not queried.
                        if (deviceEntity.getDeviceTypeToken() == null ||
                                deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType()) ||
                                deviceEntity.getDeviceTypeToken().equals(ThingType.VirtualDevice.getType())) return;
                        Call<RfCode> call = ApiUtils.getDeviceService().getMqttServerInfo(this.mAccessToken, deviceEntity.getDeviceToken());
                        ApiCallListener.callApi(activity, call, "MqttServer", new OnCallApiListener<RfCode>() {
                            @Override
                            public void onResponse(RfCode rfCode) {
                                JSONObject jsonObject = new JSONObject();
                                if (rfCode != null && rfCode.getData() != null) {
                                    try {
                                        String password = PreferencesUtiles.getSpString(requireContext(), AppConstant.KEY_HASH_GATEWAY_PASSWORD, "");
                                        // The stored password is "serverPassword:storedHash"
                                        // passed through Md5Hash, saved together with the username
                                        // and server.
                                        password = rfCode.getData().getPassword() + ":" + password;
                                        jsonObject.put("username", rfCode.getData().getUsername());
                                        jsonObject.put("password", AppUtils.Md5Hash(password));
                                        jsonObject.put("server", rfCode.getData().getServer());
                                        UserPreferencesUtils.insertMQTTServerInfo(jsonObject.toString());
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
                            // Requests are spaced one second apart on this background thread.
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                });
            }).start();
        }
    }


    /**
     * Collects camera tokens and their telemetry topics, requests the cameras' state and
     * subscribes only the topics not yet subscribed.
     */
    private void getStateforCameras() {
        if (mDeviceEntities == null || mDeviceEntities.isEmpty()) return;

        ArrayList<String> deviceTokens = new ArrayList<>();
        ArrayList<String> topics = new ArrayList<>();

        for (DeviceEntity mDeviceEntity : mDeviceEntities) {
            if (mDeviceEntity != null) {
                if (mDeviceEntity.getDeviceToken() != null && mDeviceEntity.getDeviceTypeToken() != null) {
                    if (mDeviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                        deviceTokens.add(mDeviceEntity.getDeviceToken());
                        // One telemetry topic per camera, with the device token inserted into the
                        // pattern.
                        String topic = String.format("VSM/DMP/VSMART/SMH/%s/telemetry", mDeviceEntity.getDeviceToken());
                        if (!getMMqttResponseService().isSubscribedTopic(topic)) topics.add(topic);
                    }
                }
            }
        }
        if (deviceTokens.size() > 0) {
            getRefreshStateByDeviceToken(deviceTokens);
            if (!topics.isEmpty()) {
                getMMqttResponseService().setupListSubscribedTopic(topics);
                // The extra false argument is passed to the base class's connect method along with
                // the new topics.
                startConnectMQTT("mqtt-broker.example", false, topics.toArray(new String[topics.size()]));
            }
        }
    }


    /**
     * Sets a camera's status and connection from an online flag, on the device at position and on
     * every adapter item with its token; devices marked "deleting" are skipped.
     */
    private void updateStateForCameraDevice(int position, boolean isOnline){
        try {
            if (isDestroyed()) return;
            if (mDeviceChooseAdapter == null) return;
            if (mDeviceEntities != null && mDeviceEntities.size() > position) {
                DeviceEntity device = mDeviceEntities.get(position);
                if (device == null) return;
                if (device.getDeviceToken() == null) return;
                String currentStatus = device.getStatus();
                String currentDeviceToken = device.getDeviceToken();
                if ("deleting".equals(currentStatus)) {
                    return;
                }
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


    /**
     * Marks every adapter item of the deleted device as "deleting", which the status and master
     * tasks check to skip it until the refresh removes it.
     */
    private void setDeletingDeviceWhenDeleteDevice(String deviceToken) {
        List<DeviceEntity> deviceEntityList = mDeviceChooseAdapter.getDatas();
        if (deviceEntityList == null || deviceEntityList.isEmpty()) return;
        for (DeviceEntity deviceEntity : deviceEntityList) {
            if (deviceEntity == null) continue;
            if (deviceEntity.getDeviceToken() == null) continue;
            if (deviceEntity.getDeviceToken().equals(deviceToken)) {
                deviceEntity.setStatus("deleting");
                updateSingleItem(deviceEntityList.indexOf(deviceEntity));
            }
        }
    }


    /**
     * Matches switch keys in a message to slave devices by item name and sets their status; any
     * exception is swallowed and one full rebind follows when something changed.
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
                    // The last character is removed before the suffix test: "abc_switch2" becomes
                    // "abc_switch" and matches, while the device lookup uses the full key.
                    String checkSlaveName = StringUtils.removeLastCharacter(key);
                    if (checkSlaveName.endsWith("_switch")) {
                        List<DeviceEntity> list = Stream.of(fragment.mDeviceEntities)
                                .filter(p -> p != null && p.getConfigurationGatewayHashMap() != null
                                        && key.equals(AppUtils.getValueFromKey(p.getConfigurationGatewayHashMap(), "item_name")))
                                .toList();
                        if (list != null && !list.isEmpty()) {
                            // Devices being deleted keep their status.
                            if ("deleting".equals( list.get(0).getStatus())){
                                continue;
                            }
                            // Only the exact value "ON" means on; anything else means off.
                            boolean isStatusOn = "ON".equals(entry.getValue());
                            list.get(0).setStatus(isStatusOn ? "active" : "off");
                            LogUtils.d("Dashboard fragment:" + list.get(0).getDeviceName() + ":" + list.get(0).getStatus());
                            changeCount++;
                        }
                    }
                }

                if (changeCount > 0) {
                    fragment.updateManyItems();
                }

            } catch (Exception e) {
            }
            return null;
        }
    }


    /**
     * Copies a master switch's disconnected flag to every device whose parent_uid or bridge_id
     * equals the master's uid and whose flag differs, then rebinds the list once.
     */
    private static class UpdateSwitchSlaveAsync extends AsyncTask<DeviceEntity, Void, Boolean> {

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
                // A master without uid has no slaves to update.
                if(TextUtils.isEmpty(myUid)) return false;

                boolean isMyDisconnected = deviceEntity.isDisconnected();
                LogUtils.d("Switch Disconnected: " + deviceEntity.getDeviceName() + ":" + isMyDisconnected);

                for (int j = 0; j < fragment.mDeviceEntities.size(); j++) {

                    DeviceEntity device = fragment.mDeviceEntities.get(j);
                    if (device == null || "deleting".equals(device.getStatus())) continue;

                    String parentUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
                    String bridgeId = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
                    if (!myUid.equals(parentUid) && !myUid.equals(bridgeId)) continue;

                    if (fragment.mDeviceEntities.get(j).isDisconnected() == isMyDisconnected) continue;
                    // Demo accounts and a detached fragment always get connected slaves.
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
            return false;
        }

    }


    /**
     * Updates the child device of a smart plug or air purifier from a message: switch keys set its
     * on/off status and status keys set the connection of both the plug and the child. The child
     * then replaces the adapter item with its token and is rebound.
     */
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
                // Children are devices whose parent_uid equals this plug's gateway uid; only the
                // first child is updated.
                String parentUidSp = mDeviceSp.getConfigurationGatewayClass().getUid();
                int countUpdate = 0;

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
                        // Any value other than exactly "ONLINE" means disconnected: "OFFLINE"
                        // gives true.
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
                    // countUpdate only increases when a child exists, so the list has at least one
                    // element here.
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


    /**
     * Applies a status message to the device list in the background. Exact token matches get the
     * raw status, sub-status and sub-value; then the first device whose token occurs in the
     * message token decides the handling by message type, and the task returns its index.
     */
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
            if (fragment == null) return -1;

            List<DeviceEntity> devices = listData[0];
            if (devices == null) {
                return -1;
            }

            // Handle fake mqtt data
            if (mInfo.getType() != null && mInfo.getType().equals(DemoDataUtils.Companion.getTYPE_DEMO()) && fragment.isDemoAccount()) {
                // Demo messages are handled by handleFakeMQTT; when it matched a device nothing
                // more is done.
                if (fragment.handleFakeMQTT(mInfo)) {
                    return -1;
                }
            }

            String status; // online/offline
            Boolean statusDevice; // on/off
            String subStatusDevice;
            String subValueDevice;

            // Without values the device is reported "OFFLINE" with empty sub-fields.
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
                    if (devices.get(i).getDeviceToken().equals(mInfo.getThing_token())) {
                        devices.get(i).setStatusRealFromMQTT(status);
                        devices.get(i).setSubStatus(subStatusDevice);
                        devices.get(i).setSubValue(subValueDevice);
                    }

                    String deviceTypeToken = devices.get(i).getDeviceTypeToken();
                    String GATEWAY_PW = AppTokenManager.getInstance().getGatewayPw(fragment.getContext());

                    // Devices whose token is not part of the message token are skipped, as are
                    // gateway tokens.
                    if (mInfo == null || TextUtils.isEmpty(mInfo.getThing_token())
                            || !mInfo.getThing_token().contains(devices.get(i).getDeviceToken())
                            || GATEWAY_PW.equals(devices.get(i).getDeviceToken())
                            || GATEWAY_PW.equals(mInfo.getThing_token())) {
                        continue;
                    }

                    // Without a gateway password every message for a non-IR device is treated as
                    // "refresh"; otherwise the type comes from the message.
                    if (TextUtils.isEmpty(GATEWAY_PW) && !ThingType.IrDevice.getType().equals(deviceTypeToken)) {
                        mInfo.setType("refresh");
                    } else {
                        mInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo));
                    }

                    // Each case returns, so only the first matching device is processed, except
                    // cameras in the refresh case, which continue to the next device.
                    switch (mInfo.getType()) {
                        case "DeviceMeasurement":
                            Map<String, String> mapValueEvent = mInfo.getValuesHash();
                            if (mapValueEvent != null && !mapValueEvent.isEmpty()) {
                                // Value-carrying device types are updated before the key checks
                                // below.
                                fragment.updateValueForSomeDevice(devices.get(i), fragment.mGson.toJson(mInfo.getValuesHash()));

                                // Update ON/OFF thiết bị thông minh khác:
                                for (Map.Entry<String, String> entry : mapValueEvent.entrySet()) {
                                    // The first dimmer, RGB or battery key ends the processing of
                                    // the message.
                                    String key = entry.getKey();

                                    // Smart Bulb
                                    if (key.contains("dimmer")) {
                                        // Dimmers derive on/off from the message; "no_change"
                                        // leaves the state alone.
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
                                    // Smart plugs go to the plug handler and stop here.
                                    fragment.updateStateVirtual(devices.get(i), mInfo);
                                    return -1;
                                }

                                if (devices.get(i).getDeviceTypeToken().equals(ThingType.IrController2.getType())
                                        || devices.get(i).getDeviceTypeToken().equals(ThingType.IrDevice.getType())
                                        || mInfo.getThing_token().contains(devices.get(i).getConfigurationGatewayClass().getUid())) {
                                    // IR controllers, IR devices and devices whose gateway uid
                                    // occurs in the message token have their IR values stored.
                                    fragment.saveDataIrDevice(i, mInfo);
                                }

                                // The active state is read with the gateway flag; null means the
                                // message carries no state.
                                Boolean stateDevice = DeviceUtils.INSTANCE.isDeviceActive(mInfo, !TextUtils.isEmpty(GATEWAY_PW));
                                if (stateDevice == null) return -1;
                                fragment.updateStateDevices(i, stateDevice);
                            }
                            return i;

                        case "refresh":
                            if (fragment.mRefreshService == null) {
                                return -1;
                            }
                            // The refresh service turns the message into saved state; null means
                            // nothing to apply.
                            GeneralSave generalSave = fragment.mRefreshService.handleResponseState(mInfo);
                            if (generalSave == null) return -1;

                            // without a gateway password the device is treated as connected
                            boolean disconnected;
                            // Without a gateway password a refresh never marks a device
                            // disconnected.
                            if (!TextUtils.isEmpty(GATEWAY_PW)) {
                                disconnected = generalSave.isDisconnect();
                            } else {
                                disconnected = false;
                            }
                            statusDevice = generalSave.isActive();

                            // Cameras get their own status update and processing moves to the next
                            // device.
                            if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                                fragment.updateStateForCameraDevice(i, !disconnected);
                                continue;
                            }

                            // Connection first, then on/off state, virtual children and values.
                            fragment.updateStateIrDevices(i, !disconnected);

                            // Air purifiers without a state in the message keep their current
                            // active flag.
                            if (deviceTypeToken.equals(ThingType.AirPurifier_BA400.getType()) || deviceTypeToken.equals(ThingType.AirPurifier_PO600.getType())
                                    || deviceTypeToken.equals(ThingType.AirPurifier_PO800.getType())) {
                                if (statusDevice == null) {
                                    statusDevice = devices.get(i).isActive();
                                }
                            }

                            if (statusDevice != null) {
                                String type = devices.get(i).getDeviceTypeToken();
                                // Virtual and IR devices get no on/off state from a refresh.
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

                        // Registration messages set connection from the active state, cameras by
                        // their own method.
                        case "RegisterDevice":
                            Boolean stateDevice = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
                            if (stateDevice == null) return -1;

                            if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                                fragment.updateStateForCameraDevice(i, stateDevice);
                            } else {
                                fragment.updateStateIrDevices(i, stateDevice);
                            }

                            return i;

                        // Unknown types only report the index, changing nothing.
                        default:
                            return i;
                    }
                }

            } catch (NullPointerException e) {
            }
            // A NullPointerException anywhere in the loop ends the task with -1.
            return -1;
        }


    }


    /**
     * Applies a sensor measurement to the device whose token equals the message's and returns its
     * index, or -1 when none matches.
     */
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
                    if (devices.get(i).getDeviceToken().equals(mInfo.getThing_token())) {
                        mInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo));
                        String valueOfSensor = AppUtils.getValueFromKey(mInfo.getValuesHash(), "itemState");
                        switch (mInfo.getType()) {

                            case "DeviceMeasurement":
                                try {
                                    // Values are normalised through float parsing: "23" is stored
                                    // as "23.0". A non-numeric value logs and keeps the old one; a
                                    // missing value throws a NullPointerException, caught below.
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

                                // The refresh result's disconnect flag is negated into an online
                                // flag, as in the status task.
                                fragment.updateStateIrDevices(i, !generalSave.isDisconnect());
                                return i;

                            // Registration messages set the connection from the active state; null
                            // means no change.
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

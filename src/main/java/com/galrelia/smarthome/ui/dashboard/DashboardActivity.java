/*
 * Hosts the main signed-in screen. It checks the stored login, builds the area and device view
 * models, starts network discovery, registers an MQTT local broadcast receiver and a connectivity
 * receiver, and seeds the singleton caches. It then shows a ProjectFilterFragment, a
 * MyHomeFragment or a ContentFragment. MQTT callbacks become EventBus posts of reused MsgMqttData
 * and MsgMqttErrorConnect objects, and payloads also go to a sync handler. Notification, OTA,
 * automation and camera events are routed to overlay alerts, dialogs or detail fragments. Triggers
 * pass between methods through the shared preference keys notification_trigger, notification_model
 * and NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME, and a trigger for another home runs findHome,
 * doChangeHome, getListRole and resetScreen before it is replayed.
 */
package com.galrelia.smarthome.ui.dashboard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.SmartApplication;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.jwt.Role;
import com.galrelia.smarthome.service.device.AreaStatusService;
import com.galrelia.smarthome.service.device.CoordinatorStore;
import com.galrelia.smarthome.service.device.ErrorMessageService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.event.CloseAllCameraFragmentMessage;
import com.galrelia.smarthome.service.event.automation.MsgTriggerAutomation;
import com.galrelia.smarthome.service.event.device.MsgOpenCameraFragment;
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData;
import com.galrelia.smarthome.service.event.mqtt.MsgMqttErrorConnect;
import com.galrelia.smarthome.service.event.network.NetworkDiscovery;
import com.galrelia.smarthome.service.event.notification.MsgNotification;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.invitation.NotificationModel;
import com.galrelia.smarthome.service.model.user.MqttUserData;
import com.galrelia.smarthome.service.model.user.RoleModel;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.mqtt.StateDeviceService;
import com.galrelia.smarthome.service.mqtt.sync.IMqttSyncService;
import com.galrelia.smarthome.service.mqtt.sync.SyncValueHandler;
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService;
import com.galrelia.smarthome.service.network.NetworkChangeReceiver;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.service.vm.deploy.DeployerTransferViewModel;
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.service.vm.ota.OtaNotification;
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment;
import com.galrelia.smarthome.ui.deploy.DeployInterface;
import com.galrelia.smarthome.ui.deploy.filter.ProjectFilterFragment;
import com.galrelia.smarthome.ui.deploy.operator.BaseOperatorScreen;
import com.galrelia.smarthome.ui.deploy.operator.OperatorFragment;
import com.galrelia.smarthome.ui.deploy.user.UserReceiveFragment;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.camera.event.NewCameraFragmentFromNotification;
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment;
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment;
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment;
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.dialog.NotificationDialogTrigger;
import com.galrelia.smarthome.ui.dialog.ProcessDialog;
import com.galrelia.smarthome.ui.home.MyHomeFragment;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.mode.ExecuteSceneDeviceDialog;
import com.galrelia.smarthome.ui.notification.NotificationActivity;
import com.galrelia.smarthome.ui.setting.invitation.InvitationAcceptFragment;
import com.galrelia.smarthome.ui.setting.notification.NotificationFragment;
import com.galrelia.smarthome.ui.toast.ToastQueue;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.SingletonAlertDialog;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.galrelia.smarthome.utils.network.ScanOpenHabIP;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceCommand;
import net.quavidex.mqttservice.MQTTServiceReceiver;
import net.quavidex.mqttservice.MQTTServiceSiteWhere;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DashboardActivity extends BaseActivity implements ComponentCallbacks2 {
    /**
     * Posted on EventBus as a plain String. The String subscriber answers it by rebuilding the
     * screen, unless the activity is finishing.
     */
    public static final String KEY_EVENT_BUS_RELOAD_SCREEN_AFTER_CHANGE_HOME = "KEY_EVENT_BUS_RELOAD_SCREEN_AFTER_CHANGE_HOME";
    /**
     * Boolean intent extra read in onCreate. When it is true, the stored notification trigger is
     * replayed as soon as setup ends.
     */
    public static final String KEY_SHOULD_AUTO_DIRECT_SCREEN = "KEY_SHOULD_AUTO_DIRECT_SCREEN";
    private static final String TAG = "DashboardActivity";
    public final static String HOME_CHANGE = "home_change";
    /**
     * Boolean intent extra that initScreen reads once and then removes, so a later initScreen
     * builds the ContentFragment with false.
     */
    public final static String UPDATE_SETTING = "update_setting";
    /**
     * Passed to callApi as the call name and compared again in refreshTokenCompleted, so findHome
     * only retries after a token refresh that belongs to this call.
     */
    private static final String API_NAME_GET_LIST_HOME = "GetListHome";
    /**
     * Set to true in onResume and back to false only in onDestroy, so it stays true while the
     * activity is paused or stopped.
     */
    public static Boolean DASHBOARD_IS_RUNNING = false;

    static {
        // Runs once, when the class is first initialized. If the native library cannot be loaded,
        // class initialization fails before any instance exists.
        System.loadLibrary("mains");
    }

    /**
     * Boolean intent extra that handleForegroundOrBackground checks and then removes, so a
     * foreground trigger skips the queued dialog only once per intent.
     */
    public static final String OPEN_TRIGGER = "open_trigger";
    /**
     * Extra key that carries a NotificationModel serialized by Gson; sendNotification and
     * transitToDeviceWarming both write it.
     */
    public static final String NOTIFCATION_DATA = "noti_data";
    /**
     * Like the reload key, but the String subscriber also replays the stored notification trigger
     * after the reset.
     */
    public static final String KEY_EVENT_BUS_RELOAD_SCREEN_AND_MOVE_SCREEN = "KEY_EVENT_BUS_RELOAD_SCREEN_AND_MOVE_SCREEN";
    /**
     * Posted just before a trigger chosen in the trigger dialog is routed, for other subscribers
     * to close their own dialogs.
     */
    public static final String KEY_EVENT_BUS_DISMISS_ALL_DIALOG = "KEY_EVENT_BUS_DISMISS_ALL_DIALOG";
    @SuppressLint("StaticFieldLeak")
    private static DashboardActivity instance = null;
    /**
     * Replaced in initServices, where the previous handler is disposed first, and disposed again
     * in onDestroy; the MQTT receiver passes each payload string to it.
     */
    public IMqttSyncService mMqttSyncService;
    /**
     * Static mirror of the MQTT connection, set by the receiver callbacks so it can be read
     * without an activity reference.
     */
    public static boolean isMqttDashBoardConnected = false;
    /**
     * Lets getAllState run only after the first successful subscription that finds the fragment
     * added; it is never set back to true for the life of this activity.
     */
    private boolean firstTimeCallAllState = true;
    /**
     * Main-looper handler for every delayed runnable here. onDestroy removes all its callbacks and
     * nulls it, so delayed fragment work never runs on a destroyed activity.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so a newer DeployInterface call can cancel a removal that is still pending before it
     * posts its own.
     */
    private Runnable mRemoveTransferRunnable;
    /**
     * Kept so getListRole can cancel an earlier home-change reset that has not run yet.
     */
    private Runnable mChangeHomeRunnable;
    /**
     * Trigger saved by checkChangeHomeForAlert when no device list is loaded yet; the device
     * observer replays it when the first non-empty list arrives.
     */
    private NotificationModel mPendingTrigger;
    private boolean isMqttConnected = false;
    /**
     * Last MQTT payload decoded with the platform default charset; the sync handler receives this
     * string.
     */
    private String mData = "";
    private boolean isConnectedInternet = false;
    private boolean isDiscovering = false;
    private boolean isFirstLaunch = true;
    private ProcessDialog mProcessDialog;
    private String mInviteId = "";
    private Fragment mFragment;
    private String mCurrentNameConnect = "";
    private int mTypeCurrentConnect = -1;
    private double mScreenHeight = 0;
    private String mHomeToken = "";
    /**
     * Latest non-empty device list for the current home; it stays null until the observer first
     * emits one, and device triggers are deferred until then.
     */
    private List<DeviceEntity> mListDevice;
    private Gson mGson;
    private AreaViewModel mAreaViewModel;
    private DeviceViewModel mDeviceViewModel;
    private Boolean mIsChangeHome = false;
    /**
     * Overlay container for alert fragments; it becomes visible when an alert is shown and is set
     * to GONE when one is removed.
     */
    private View container_alert;

    private NetworkChangeReceiver networkChangeReceiver;
    private Thread mGetIpThread;
    /**
     * Registered with LocalBroadcastManager in onCreate for the MQTT service broadcast action, so
     * these callbacks run on the main thread and touch fragments directly.
     */
    private MQTTServiceReceiver receiver = new MQTTServiceReceiver() {
        @Override
        public void onSubscriptionSuccessful(Context context, String s, String requestId) {
            // The first successful subscription asks the current fragment to request every device
            // state; later subscriptions, or a fragment that is not yet added, do nothing.
            if (mFragment != null) {
                // Call first time after subscribe
                if (mFragment.isAdded() && firstTimeCallAllState) {
                    LogUtils.e("MQTTService subscribe successful, try call get all state");
                    firstTimeCallAllState = false;
                    ((BaseFragment) mFragment).getAllState();
                }
            }
        }

        @Override
        public void onSubscriptionError(Context context, String s, String s1, Exception e) {
            // Subscription errors reuse the shared error event, marked failed, so subscribers
            // treat them like a broken connection.
            mMqttErrorConnect.setSuccess(false);
            EventBus.getDefault().post(mMqttErrorConnect);
        }

        @Override
        public void onMessageArrived(Context context, String topic, byte[] data) {
            // Skipped until initServices has created the event. The same event object is mutated
            // and posted again for each message, so subscribers should read topic and payload
            // while the event is delivered.
            if (mMsgMqttData != null) {
                mMsgMqttData.setTopic(topic);
                mMsgMqttData.setPayload(data);
                mData = new String(data);
                EventBus.getDefault().post(mMsgMqttData);

                // Sync handling needs the MQTT status service to report true and a non-empty
                // topic; the EventBus post above happens either way.
                if (MqttStatusService.INSTANCE.getStatus() && !TextUtils.isEmpty(topic)) {
                    if (mMqttSyncService != null) {
                        mMqttSyncService.handleSyncData(mData);
                    }

                    if (mData != null && mData.contains("temperature")
                            && mData.contains("humidity")
                            && mData.contains("lightLevel")
                            && mData.contains("dustLevel")) {
                        // device environment data topic
                    }
                }
            }
        }

        @Override
        public void onConnectionSuccessful(Context context, String s) {
            // Both the instance flag and the static flag report connected.
            isMqttConnected = true;
            isMqttDashBoardConnected = true;
        }

        @Override
        public void onException(Context context, String s, Exception e) {
            LogUtils.e(s + ":" + e.getCause());
            // An exception clears both flags and posts a failed error event, the same signal a
            // subscription error sends.
            isMqttConnected = false;
            isMqttDashBoardConnected = false;
            mMqttErrorConnect.setSuccess(false);
            EventBus.getDefault().post(mMqttErrorConnect);
        }

        @Override
        public void onConnectionStatus(Context context, boolean b) {
            LogUtils.d("ConnectionStatus:" + b);
            // Posts the reported status as the success value of the shared error event, so
            // subscribers see both drops and recoveries.
            isMqttConnected = b;
            isMqttDashBoardConnected = false;
            mMqttErrorConnect.setSuccess(b);
            EventBus.getDefault().post(mMqttErrorConnect);
        }

        @Override
        public void onPublishSuccessful(Context context, String s, String s1) {

        }
    };
    /**
     * Created in initServices and reused for every incoming message.
     */
    private MsgMqttData mMsgMqttData;
    /**
     * Created in initServices and shared by every receiver callback that reports connection state.
     */
    private MsgMqttErrorConnect mMqttErrorConnect;
    /**
     * Holds the UserReceiveFragment currently on screen, so a new ReceiveHome notification can
     * remove the earlier one first.
     */
    private UserReceiveFragment userReceiveFragment;
    /**
     * Holds the open change-home dialog, so at most one stays on screen.
     */
    private ChooseDialog changeHome;
    /**
     * Every dialog in this map is dismissed and the map emptied when the activity is destroyed.
     */
    private HashMap<String, ChooseDialog> mapAutomationDialog;
    /**
     * Callback handed to ProjectFilterFragment and UserReceiveFragment. Both methods cancel any
     * pending removal, then remove the top fragment of the container after a short delay, so two
     * calls close together remove only one fragment.
     */
    final DeployInterface deployInterface = new DeployInterface() {
        @Override
        public void goToHomeManagement(String token) {
            // A non-null token rebuilds the base screen first. The removal scheduled 300 ms later
            // then takes whatever fragment the container shows at that moment.
            if (token != null) {
                initScreen();
            }
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            } else {
                mHandler.removeCallbacks(mRemoveTransferRunnable);
            }
            mRemoveTransferRunnable = new Runnable() {
                @Override
                public void run() {
                    removeTransferFragment();
                }
            };
            mHandler.postDelayed(mRemoveTransferRunnable, 300);
        }

        @Override
        public void backToSettingFragment() {
            if (mHandler == null) {
                mHandler = new Handler();
            } else {
                mHandler.removeCallbacks(mRemoveTransferRunnable);
            }
            mRemoveTransferRunnable = new Runnable() {
                @Override
                public void run() {
                    removeTransferFragment();
                }
            };
            mHandler.postDelayed(mRemoveTransferRunnable, 350);
        }
    };

    /**
     * One dialog instance, created at the end of onCreate, that queues automation triggers through
     * nextNotification.
     */
    private NotificationDialogTrigger notificationDialogTrigger;

    /**
     * Does nothing when no activity is alive. Otherwise it removes the top fragment of the
     * container and builds the initial screen only when no current fragment is recorded.
     */
    public static void backFromReceiveHome() {
        if (instance == null) {
            return;
        }
        instance.removeTransferFragment();
        if (instance.mFragment == null) {
            instance.initScreen();
        }
    }

    public boolean isConnectedInternet() {
        return isConnectedInternet;
    }

    public boolean isMqttConnected() {
        return isMqttConnected;
    }

    public double getScreenHeight() {
        return mScreenHeight;
    }

    @Override
    public DeviceEntity getDevice() {
        return null;
    }

    public int getTypeConnect() {
        return mTypeCurrentConnect;
    }

    public void setScreenHeight(double mScreenHeight) {
        this.mScreenHeight = mScreenHeight;
    }

    /**
     * Only events flagged as warnings open a camera, 500 ms later. The event that
     * checkChangeHomeForAlert posts has this flag false, so it opens nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgOpenCameraFragment openCameraFragment) {
        if (openCameraFragment.isWarnings()) {
            mHandler.postDelayed(() -> addFragment(NewCameraFragment.Companion.newInstance(openCameraFragment.getDeviceEntity(), openCameraFragment.getStartFromFragment())), 500);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String type) {
        // Both keys are ignored while the activity is finishing; the second one also sets
        // mIsChangeHome and replays the stored trigger.
        if (KEY_EVENT_BUS_RELOAD_SCREEN_AFTER_CHANGE_HOME.equals(type) && !isFinishing()) {
            resetScreen();
        } else if (KEY_EVENT_BUS_RELOAD_SCREEN_AND_MOVE_SCREEN.equals(type) && !isFinishing()) {
            resetScreen();
            mIsChangeHome = true;
            handleDirectScreenWhenClickNotification();
        }
    }

    /**
     * Back home screen
     */
    public void comebackHome() {
        // Calls the content fragment's onBackPressed until it returns false, unwinding all its
        // inner navigation. The loop ends only when that method finally returns false; other
        // fragments are left alone.
        if (mFragment instanceof ContentFragment) {
            while (((ContentFragment) mFragment).onBackPressed()) {
            }
        }
    }

    /**
     * Delivered on the posting thread. Removes the camera playback, camera history and live camera
     * fragments by tag when each exists, in that order, and logs any exception instead of throwing
     * it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(CloseAllCameraFragmentMessage message) {
        Logger.d("DEV01 onMessageEvent CloseAllCameraFragmentMessage");
        if (message.getState()) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                Fragment newCameraFragment = fm.findFragmentByTag(NewCameraFragment.class.getSimpleName());
                Fragment cameraHistoryFragment = fm.findFragmentByTag("CameraHistoryFragment");
                Fragment cameraPlaybackFragment = fm.findFragmentByTag("FragmentPlaybackCamera");
                if (cameraPlaybackFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fm, cameraPlaybackFragment);
                }
                if (cameraHistoryFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fm, cameraHistoryFragment);
                }
                if (newCameraFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fm, newCameraFragment);
                }
            } catch (Exception e) {
                Timber.e("exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every fragment and re-reads the home token before initScreen, so initScreen picks
     * MyHomeFragment or a fresh ContentFragment from the current token.
     */
    private void resetScreen() {
        // remove background of window
        getWindow().setBackgroundDrawable(null);
        FragmentUtils.INSTANCE.removeAllFragment(getSupportFragmentManager());
        updateToken();
        initScreen();
    }

    /**
     * Acts only in landscape: it restores the status bar and requests portrait. Exceptions are
     * printed and swallowed.
     */
    public void resetScreenToPortrait() {
        try {
            boolean isLandcape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandcape) {
                clearHideStatusBar();
                setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestWindowFeature has to come before super.onCreate and setContentView, because Android
     * only accepts window features before content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((SmartApplication) getApplication()).clearBackStackAndRemainTop();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ToastQueue.getInstance().clearQueue();

        instance = this;
        setContentView(R.layout.activity_dashboard);
        container_alert = findViewById(R.id.content_alert);
        // With no access token, or with login not complete, the activity goes to LoginActivity and
        // returns; receivers, services and fragments are never set up on that path.
        String token = AppTokenManager.getInstance().getAccessTokenOnly(this);
        if (TextUtils.isEmpty(token) || !AppTokenManager.getInstance().isAccountLoginComplete(this)) {
            jumpToLogin();
            return;
        }
        mGson = new Gson();
        setScreenHeight(AppUtils.getHeightDevice(this));
        startDiscoveryService();
        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

        // Init user model
        mGson = new Gson();

        // A fresh start builds the screen. On recreation the fragment manager has already restored
        // fragments, so the first one is taken as the current fragment.
        if (savedInstanceState == null) {
            initScreen();
        } else {
            LogUtils.e("DASHBOARD _ ONCREATE _ RESTORE FRAGMENT");
            mFragment = getSupportFragmentManager().getFragments().get(0);
        }
        startNetworkBroadcast();
        // Must follow the view model setup, because initDeviceObserve uses mDeviceViewModel; the
        // event objects it creates exist before the MQTT receiver is registered just below.
        initServices();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(MQTTServiceCommand.getBroadcastAction());
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, mIntentFilter);
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(KEY_SHOULD_AUTO_DIRECT_SCREEN, false)) {
            handleDirectScreenWhenClickNotification();
        }
        // Created after the rest of setup; showDialogAutomationByToken relies on it being
        // non-null.
        notificationDialogTrigger = new NotificationDialogTrigger();
    }

    /**
     * True for the DEPLOY, OPERATOR and SALE roles, compared by enum name. The role string must be
     * non-null, since equals is called on it.
     */
    private boolean isNeedShowFilterProject() {
        String role = AppTokenManager.getInstance().getAccountRole(this);
        LogUtils.d(TAG, "isDeployOrOperatorAccount: " + role + " " + Role.DEPLOY.name() + " " + Role.OPERATOR.name());
        return role.equals(Role.DEPLOY.name()) || role.equals(Role.OPERATOR.name()) || role.equals(Role.SALE.name());
    }

    /**
     * Runs only when there is saved state. It repeats the view model and login setup and then
     * rebuilds the screen, replacing the fragment that onCreate took from the restored list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setScreenHeight(AppUtils.getHeightDevice(this));

        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        // Init user model
        mGson = new Gson();
        String token = AppTokenManager.getInstance().getAccessTokenOnly(this);
        if (TextUtils.isEmpty(token) || !AppTokenManager.getInstance().isAccountLoginComplete(this)) {
            jumpToLogin();
            return;
        }
        LogUtils.e("DASHBOARD onRestoreInstanceState");
        // Init screen
        initScreen();
    }

    /**
     * Builds fresh event objects and disposes the old sync handler before making a new one, so
     * only one handler is live. initDeviceObserve refreshes mHomeToken before PersistenceService
     * receives it, so that order matters.
     */
    private void initServices() {
        mMsgMqttData = new MsgMqttData();
        mMqttErrorConnect = new MsgMqttErrorConnect();
        if (mMqttSyncService != null) {
            mMqttSyncService.dispose();
        }
        // The sync handler gets only a weak reference to the activity.
        mMqttSyncService = new SyncValueHandler(new WeakReference<>(this));
        initDeviceObserve();
        PersistenceService.INSTANCE.initDevice(this, mHomeToken);
        AreaStatusService.INSTANCE.initDevice(this);
        ErrorMessageService.INSTANCE.initErrorMessages(this);
        IconDeviceTypeService.INSTANCE.initIconDeviceTypes(this);
        IrDeviceTypeService.INSTANCE.initInfraredDeviceTypes(this);
        MapStateService.getInstance().initMapState(this);
        StateDeviceService.getInstance().initState(this);
    }

    /**
     * setIntent makes later getIntent reads, such as UPDATE_SETTING and OPEN_TRIGGER, see the new
     * intent; then services and the screen are rebuilt for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initServices();
        initScreen();
    }

    private void initDeviceObserve() {
        mHomeToken = AppTokenManager.getInstance().getHomeToken(this);
        // Without a home token no observer is attached, so mListDevice stays null and device
        // triggers stay pending.
        if (TextUtils.isEmpty(mHomeToken)) {
            return;
        }
        mDeviceViewModel.getDeviceHome(mHomeToken).observe(this, listDevice -> {
            // Null or empty emissions are ignored, so the previous list and coordinator stay in
            // place.
            if (listDevice == null || listDevice.isEmpty()) {
                return;
            }
            mListDevice = listDevice;
            // The first device whose type token is Coordinator or CoordinatorEmber goes to
            // CoordinatorStore; when none matches, the store keeps its previous value.
            List<DeviceEntity> coordinator = Stream.of(listDevice)
                    .filter(item -> item != null && (
                            ThingType.Coordinator.getType().equals(item.getDeviceTypeToken()) ||
                                    ThingType.CoordinatorEmber.getType().equals(item.getDeviceTypeToken()))
                    )
                    .toList();
            if (coordinator != null && !coordinator.isEmpty()) {
                CoordinatorStore.INSTANCE.setDevice(coordinator.get(0));
            }
            // The field is cleared before the replay, so if checkChangeHomeForAlert defers again
            // it can store the trigger once more without losing it.
            if (mPendingTrigger != null) {
                NotificationModel pending = mPendingTrigger;
                mPendingTrigger = null;
                checkChangeHomeForAlert(pending);
            }
        });
    }

    public void setFragment(ContentFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Opens the screen for the pending notification trigger,
     * preferring the one saved before a home change.
     */
    private void handleDirectScreenWhenClickNotification() {
        // Prefers the trigger saved before a home change and falls back to notification_trigger.
        // For example, if the changed-home key is empty and the other key holds JSON, that JSON is
        // parsed. Gson returns null for an empty string, so no stored trigger means an early
        // return.
        String notificationHaveChangedHomeStr = PreferencesUtiles.getSpString(this, "NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME", "");
        String notificationStr = PreferencesUtiles.getSpString(this, "notification_trigger", "");
        String notificationTrigger = notificationHaveChangedHomeStr.isEmpty() ? notificationStr : notificationHaveChangedHomeStr;
        NotificationModel model = mGson.fromJson(notificationTrigger, NotificationModel.class);
        // Only the changed-home key is cleared here; notification_trigger stays until
        // checkChangeHomeForAlert or removeAlert deletes it.
        PreferencesUtiles.removePref(this, "NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME");

        if (model == null) {
            return;
        }
        checkChangeHomeForAlert(model);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart: ");
        try {
            // The isRegistered check stops a second registration on every restart; unregistering
            // happens only in onDestroy, so events keep arriving while the activity is stopped.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DASHBOARD_IS_RUNNING = true;
    }

    /**
     * Runs on the posting thread. A forced count above zero marks the model FORCED_OTA and picks
     * singular or plural wording, so 3 gives "3", the plural devices text, then the forced-update
     * text. A count of zero leaves the type unset and uses the plain new-version message.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(OtaNotification otaNotification) {
        if (otaNotification.isHaveOta()) {
            String message;
            NotificationModel model = new NotificationModel();
            model.setTitle(getString(R.string.notification));
            int numberOtaForced = otaNotification.getNumberOtaForced();
            if (numberOtaForced > 0) {
                model.setNumberForcedOta(numberOtaForced);
                model.setType("FORCED_OTA");
                if (numberOtaForced == 1) {
                    message = numberOtaForced + " " + getString(R.string.device_1) + " " + getString(R.string.new_device_ota_forced);
                } else {
                    message = numberOtaForced + " " + getString(R.string.devices) + " " + getString(R.string.new_device_ota_forced);
                }
            } else {
                message = getString(R.string.new_device_ota_version);
            }
            model.setMessage(message);
            displayNotifyOtaVersion(model);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgTriggerAutomation msg) {
        // Ignored unless the trigger flag is set and the activity is at least RESUMED. The stored
        // trigger is read on the posting thread and then handled on the UI thread.
        if (!msg.isTrigger() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        String trigger = PreferencesUtiles.getSpString(DashboardActivity.this, "notification_trigger", "");
        // Handle notification logic on Main Dispatcher only
        runOnUiThread(() -> handleForegroundOrBackground(trigger));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgNotification notification) {
        if (notification == null) {
            return;
        }
        if (TextUtils.isEmpty(notification.getType())) {
            return;
        }
        // The event itself only carries type, invite id, title and message. The full model is read
        // from notification_model and deleted at once, so each stored model is handled once.
        String notificationString = PreferencesUtiles.getSpString(this,
                "notification_model", "");
        PreferencesUtiles.removePref(this, "notification_model");
        NotificationModel model = mGson.fromJson(notificationString, NotificationModel.class);
        if (model == null) {
            return;
        }

        String type = model.getType();
        mHomeToken = AppTokenManager.getInstance().getHomeToken(this);

        // Any type containing RejectHome ends here. For the current home the operator transfer is
        // marked done and a dialog that logs out is shown; for any other home a warning toast is
        // enough.
        if (type.contains("RejectHome")) {
            if (model.getHomeToken().equals(AppTokenManager.getInstance().getHomeToken(this))) {
                try {
                    OperatorFragment.Companion.setTransferToEndUserResult(true, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showDialogRejectHome(model.getMessage());
            } else {
                CustomToast.makeText(this, model.getMessage(), Toast.LENGTH_LONG, CustomToast.TypeToast.WARNING).show();
            }

            return;
        }

        // Marks the operator transfer successful when the message or title contains either success
        // marker; no UI is shown from this branch.
        if (type.equals("TransferHomeResult")) {
            try {
                OperatorFragment.Companion.setTransferToEndUserResult(model.getMessage().contains("success") || model.getMessage().contains("thành công") || model.getTitle().contains("success") || model.getTitle().contains("thành công"), model.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        String message = model.getMessage();

        if (type.contains("Invitation")) {
            // The area name is preferred, then the home name. The owner is shown as first and last
            // name, trimmed, falling back to the username; a first name alone, for example,
            // becomes that name with no trailing space.
            String homeName = model.getAreaName() == null ? "" : model.getAreaName();
            if (TextUtils.isEmpty(homeName)) {
                homeName = model.getHomeName() == null ? "" : model.getHomeName();
            }

            final String dialogTitle = getString(R.string.invitation_title);
            String ownerName = !TextUtils.isEmpty(model.getOwnerFirstName()) ? model.getOwnerFirstName() + " " : "";
            ownerName = !TextUtils.isEmpty(model.getOwnerLastName()) ? ownerName + model.getOwnerLastName() : ownerName;
            ownerName = ownerName.trim();
            ownerName = TextUtils.isEmpty(ownerName) ? model.getOwnerUsername() : ownerName;

            switch (type) {
                case "InvitationChangeRole":
                    // The change-role wording depends on whether the invitation is for the home
                    // currently selected.
                    if (!TextUtils.isEmpty(mHomeToken) && mHomeToken.equals(model.getHomeToken())) {
                        message = getString(R.string.invite_notify_change_role_home_curent);
                    } else {
                        message = getString(R.string.invite_notify_change_role_home_other, homeName);
                    }
                    break;
                case "InvitationCanceled":
                    message = getString(R.string.invitation_response_deleted, ownerName, homeName);
                    break;
                case "InvitationAccepted":
                    message = getString(R.string.invitation_response_accepted,
                            TextUtils.isEmpty(model.getInviteeFirstName()) ?
                                    model.getInviteeUsername() : model.getInviteeFirstName());
                    break;
                case "InvitationRejected":
                    message = getString(R.string.invitation_response_rejected,
                            TextUtils.isEmpty(model.getInviteeFirstName()) ?
                                    model.getInviteeUsername() : model.getInviteeFirstName());
                    break;
                case "Invitation":
                    // specific message for create invite
                    mInviteId = notification.getInviteId();
                    model.setInviteId(notification.getInviteId());
                    String role;
                    // Role wording is admin when the role equals admin ignoring case, member for
                    // any other value, and empty when no role is given.
                    if (model.getInvitationRole() == null) {
                        role = "";
                    } else {
                        role = getString(
                                model.getInvitationRole().equalsIgnoreCase("admin") ?
                                        R.string.admin : R.string.member);
                    }
                    message = getString(R.string.invite_notify_inviting, role, homeName, ownerName);
                    break;
                default:
                    break;
            }
        } else if ("DeviceOffline".equals(notification.getType())) {
            String title = notification.getTitle();
            message = notification.getMessage();
            type = notification.getType();
        }

        // if message is not from above switch case, specific it to default
        if (!TextUtils.isEmpty(message)) {
            model.setMessage(message);
        } else {
            model.setMessage(notification.getMessage());
        }

        // Any UserReceiveFragment that is still added is removed before a new one is shown with
        // this model and deployInterface; showTransferFragment also marks the project filter as
        // done.
        if (type.equals("ReceiveHome")) {
            if (userReceiveFragment != null && userReceiveFragment.isAdded()) {
                FragmentUtils.INSTANCE.removeFragment(getSupportFragmentManager(), userReceiveFragment);
            }
            userReceiveFragment = new UserReceiveFragment();
            userReceiveFragment.model = model;
            userReceiveFragment.callback = deployInterface;
            // add fragment to activity
            showTransferFragment(userReceiveFragment);
        }

        // For the current home, a role change or a cancelled invitation forces the logout dialog.
        // The listed alert types get an overlay alert. Every other type, including ReceiveHome,
        // ends with a success toast.
        if (mHomeToken.equals(model.getHomeToken()) && ("InvitationChangeRole".equals(type) || "InvitationCanceled".equals(type))) {
            showDialogChangeRoleOrCancelInvite(message);
        } else if ((type.contains("Invitation")) || ("Updated".equals(type) && model.getInvitationRole() != null) || ("LowPower".equals(type)) || ("Tamper".equals(type)) || ("AlarmThreshold".equals(type)) || ("CAMERA_DETECTOR".equals(type))
                || type.equals("DeviceOffline")) {
            displayNotifyAlert(model);
        } else {
            String showMessage = TextUtils.isEmpty(message) ? notification.getMessage() : message;
            runOnUiThread(() -> CustomToast.makeText(DashboardActivity.this, showMessage, Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show());
        }
    }

    /**
     * Builds a system notification that reopens this activity with CLEAR_TOP and SINGLE_TOP, so a
     * running instance gets onNewIntent. Request code 0 with FLAG_UPDATE_CURRENT, and notification
     * id 0, make each call replace the previous notification and its extras.
     */
    private void sendNotification(String title, String message, NotificationModel model) {
        Log.d(TAG, "sendNotification: " + title + message);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (model != null) {
            String jsonModel = mGson.toJson(model);
            intent.putExtra(NOTIFCATION_DATA, jsonModel);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_app);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.vinsmart_red));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_app);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.vinsmart_red));
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Set automation notification to hight importance
            if (model != null && "AutomationTriggered".equals(model.getType())) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    importance);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void handleForegroundOrBackground(String notificationTrigger) {
        // An empty trigger does nothing. A foreground trigger opened from the notification
        // receiver is routed directly, once, and the extra is removed. Other foreground triggers
        // go to the queued dialog, and background ones are routed directly.
        if (notificationTrigger == null || TextUtils.isEmpty(notificationTrigger)) {
            return;
        }
        NotificationModel model = mGson.fromJson(notificationTrigger, NotificationModel.class);
        if (model.isForeGround()) {
            // In this screen
            if (getIntent().getBooleanExtra(OPEN_TRIGGER, false)) {
                // This is only get when start into dashboard form receiver notification
                getIntent().removeExtra(OPEN_TRIGGER);
                checkChangeHomeForAlert(model);
            } else {
                showDialogWarningAutomation(model);
            }
        } else {
            // In background, then show alert of this screen. When clicked yes
            // Process with notification Model
            checkChangeHomeForAlert(model);
        }
    }

    /**
     * The alert is shown by replacing the content of the alert container under tag_alert, the tag
     * removeAlert looks for. Confirming removes the alert and routes the item like any trigger.
     */
    private void displayAlertExecSceneFail(NotificationModel model) {
        FragmentDisplayAlert fragment = FragmentDisplayAlert.Companion.newInstance(model);
        fragment.setRemoveListener(new FragmentDisplayAlert.IRemoveAlert() {
            @Override
            public void onRemove() {
                removeAlert();
            }

            @Override
            public void onConfirmed(@NonNull NotificationModel item) {
                removeAlert();
                checkChangeHomeForAlert(item);
            }
        });
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Show alert view
        if (container_alert != null) {
            container_alert.setVisibility(View.VISIBLE);
        }
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), fragment, R.id.content_alert,
                false, false, "tag_alert");
    }

    public void displayAlertExecSceneFailed(String message, ArrayList<String> list, String sceneName, String title) {
        FragmentDisplayAlert fragment = FragmentDisplayAlert.Companion.newInstance(message, list, sceneName, title);
        fragment.setRemoveListener(new FragmentDisplayAlert.IRemoveAlert() {
            @Override
            public void onRemove() {
                removeAlert();
            }

            @Override
            public void onConfirmed(@NonNull ArrayList<String> listData) {
                // The trigger is read before removeAlert, because removeAlert deletes
                // notification_trigger. An empty scene name with a stored trigger routes that
                // trigger; otherwise the list of devices whose scene failed is opened.
                String notificationTrigger = PreferencesUtiles.getSpString(DashboardActivity.this, "notification_trigger", "");
                removeAlert();
                if (TextUtils.isEmpty(sceneName) && !TextUtils.isEmpty(notificationTrigger)) {
                    try {
                        NotificationModel model = mGson.fromJson(notificationTrigger, NotificationModel.class);
                        if (model == null) {
                            return;
                        }
                        checkChangeHomeForAlert(model);
                        // Direct to warning of device that fail to exec scene
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Direct to list device that fail to exec scene
                    showListDeviceSceneFail(listData, sceneName);
                }
            }

            @Override
            public void onConfirmed(@NonNull NotificationModel item) {
            }
        });
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Show alert view
        if (container_alert != null) {
            container_alert.setVisibility(View.VISIBLE);
        }
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), fragment, R.id.content_alert,
                false, false, "tag_alert");
    }


    /**
     * The failed-device list is pushed onto the main container's back stack, so back closes it.
     */
    private void showListDeviceSceneFail(ArrayList<String> list, String sceneName) {
        // Ensure that the bottom menu is hidden
        dismissBottomMenuIfNeed();
        ExecuteSceneDeviceDialog dialog = ExecuteSceneDeviceDialog.Companion.newInstance(list, sceneName, true);
        addFragment(dialog);
    }

    /**
     * Deletes the stored trigger and removes the tag_alert fragment. commitAllowingStateLoss lets
     * this run even after the state has been saved, without throwing.
     */
    public void removeAlert() {
        // Remove notification
        PreferencesUtiles.removePref(DashboardActivity.this, "notification_trigger");
        FragmentManager fm = getSupportFragmentManager();
        Fragment alertFd = fm.findFragmentByTag("tag_alert");
        FragmentTransaction ft = fm.beginTransaction();
        if (alertFd != null) {
            ft.remove(alertFd).commitAllowingStateLoss();
        }
        if (container_alert != null) {
            container_alert.setVisibility(View.GONE);
        }
    }

    /**
     * Same as removeAlert, but it deletes notification_model and removes the alert tagged with the
     * FragmentNotifyAlert class name.
     */
    public void removeNotifyAlert() {
        // Remove notification
        PreferencesUtiles.removePref(DashboardActivity.this, "notification_model");
        FragmentManager fm = getSupportFragmentManager();
        Fragment alertFd = fm.findFragmentByTag(FragmentNotifyAlert.class.getSimpleName());
        FragmentTransaction ft = fm.beginTransaction();
        if (alertFd != null) {
            ft.remove(alertFd).commitAllowingStateLoss();
        }
        if (container_alert != null) {
            container_alert.setVisibility(View.GONE);
        }
    }

    private void displayNotifyAlert(NotificationModel model) {
        if (model == null) {
            return;
        }

        // A click closes the alert and then routes by type. DeviceOffline opens the notification
        // list, Invitation opens InvitationAcceptFragment, the device alert types go through
        // checkChangeHomeForAlert, and TransferHomeResult updates the operator transfer result.
        FragmentNotifyAlert fragment = FragmentNotifyAlert.Companion.newInstance(model);
        WeakReference<FragmentNotifyAlert> fragmentWeak = new WeakReference<>(fragment);
        fragmentWeak.get().setOnNotifyClickListener(new FragmentNotifyAlert.IOnNotifyClickListener() {
            @Override
            public void onClicked() {
                removeNotifyAlert();
                String type = model.getType();
                if ("DeviceOffline".equals(type)) {
                    transitToNotificationContent();
                } else {
                    model.setInviteId(mInviteId);
                    if (!TextUtils.isEmpty(type) && type.equals("Invitation")) {
                        Fragment inviteFragment = InvitationAcceptFragment.Companion.newInstance(model);
                        FragmentUtils.INSTANCE.addFragment(
                                getSupportFragmentManager(), inviteFragment,
                                R.id.container, false, true);
                    } else if (!TextUtils.isEmpty(type) && ("LowPower".equals(type) || "Tamper".equals(type) || "AlarmThreshold".equals(type) || "CAMERA_DETECTOR".equals(type))) {
                        checkChangeHomeForAlert(model);
                    }
                    if(!TextUtils.isEmpty(type) && type.contains("TransferHomeResult")) {
                        try {
                            OperatorFragment.Companion.setTransferToEndUserResult(model.getMessage().contains("success") || model.getMessage().contains("thành công") || model.getTitle().contains("success") || model.getTitle().contains("thành công"),model.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onRemoved() {
                removeNotifyAlert();
            }
        });

        // Show alert view
        if (container_alert != null) {
            container_alert.setVisibility(View.VISIBLE);
        }
        // Tagging with the class simple name lets removeNotifyAlert find the alert; a replace in
        // the alert container drops any alert already shown there.
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), fragmentWeak.get(), R.id.content_alert,
                false, true,
                fragmentWeak.get().getClass().getSimpleName());
    }

    private void displayNotifyOtaVersion(NotificationModel model) {
        if (model == null) {
            return;
        }

        FragmentNotifyAlert fragment = FragmentNotifyAlert.Companion.newInstance(model);
        WeakReference<FragmentNotifyAlert> fragmentWeak = new WeakReference<>(fragment);
        fragmentWeak.get().setOnNotifyClickListener(new FragmentNotifyAlert.IOnNotifyClickListener() {
            @Override
            public void onClicked() {
                removeNotifyAlert();
                // Posting this string leaves the navigation to the OTA screen to other EventBus
                // subscribers.
                EventBus.getDefault().post("transit_to_device_ota");
            }

            @Override
            public void onRemoved() {
                removeNotifyAlert();
            }
        });

        // Show alert view
        if (container_alert != null) {
            container_alert.setVisibility(View.VISIBLE);
        }
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), fragmentWeak.get(), R.id.content_alert,
                false, true,
                fragmentWeak.get().getClass().getSimpleName());
    }

    /**
     * The camera-from-notification event is posted first. A device is then looked up in the camera
     * cache: a cache miss or an empty cache fetches the list from the server, and a hit opens the
     * camera 500 ms later.
     */
    private void transitToCamera(NotificationModel model) {
        Logger.d("transitToCamera device token = " + model.getDeviceToken());
        NewCameraFragmentFromNotification obj = new NewCameraFragmentFromNotification(NewCameraFragment.class.getSimpleName(), true);
        EventBus.getDefault().post(obj);
        String devicesToken = model.getDeviceToken();
        List<DeviceEntity> deviceEntities = this.deviceEntities;
        if (deviceEntities != null && deviceEntities.size() > 0) {
            List<DeviceEntity> deviceEntity = this.deviceEntities.stream().filter(item -> item.getDeviceToken().equals(devicesToken)).collect(Collectors.toList());
            if (deviceEntity == null || deviceEntity.isEmpty()) {
                Logger.d("deviceEntity is null or empty --> getListDeviceToShowCamera");
                getListDeviceToShowCamera(devicesToken);
            } else {
                mHandler.postDelayed(() -> {
                    addFragment(NewCameraFragment.Companion.newInstance(deviceEntity.get(0), null));
                }, 500);
            }
        } else {
            Logger.d("deviceEntities is null or empty --> getListDeviceToShowCamera");
            getListDeviceToShowCamera(devicesToken);
        }
    }

    /**
     * Camera lookup cache; only getListDeviceToShowCamera fills it, on a successful, non-empty
     * response.
     */
    private List<DeviceEntity> deviceEntities;

    /**
     * Fetches page 0 with size 500 for the current home. A matching token opens the camera, a
     * missing one shows an error, and a successful but empty response shows nothing. A completed
     * token refresh retries with the same device token.
     */
    private void getListDeviceToShowCamera(String devicesToken) {
        final String homeToken = AppTokenManager.getInstance().getHomeToken(this);
        String token = AppTokenManager.getInstance().getAccessToken(this);
        ApiCallListener.callApi(DashboardActivity.this, ApiUtils.getDeviceService().getListAssignments(token, homeToken, 0, 500), "API_NAME_GET_LIST_DEVICE", new ApiResponseListener<DeviceEntityResponse>() {
            @Override
            public void success(String apiName, DeviceEntityResponse response) {
                if (response.isSuccess() && response.getData() != null && !response.getData().getAssignmentList().isEmpty()) {
                    deviceEntities = new ArrayList<>(response.getData().getAssignmentList());
                    List<DeviceEntity> deviceEntity = deviceEntities.stream().filter(item -> item.getDeviceToken().equals(devicesToken)).collect(Collectors.toList());
                    if (deviceEntity.size() > 0) {
                        addFragment(NewCameraFragment.Companion.newInstance(deviceEntity.get(0), null));
                    } else {
                        showError(getString(R.string.device_not_exist));
                    }
                }
            }

            @Override
            public void error(String apiName, String errorMessage) {
                showError(errorMessage);
            }

            @Override
            public void failure(String apiName, String failureMessage) {
                showError(failureMessage);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                getListDeviceToShowCamera(devicesToken);
            }
        });
    }

    /**
     * Opens NotificationActivity with the model serialized to JSON under NOTIFCATION_DATA.
     */
    public void transitToDeviceWarming(NotificationModel data) {
        String notificationString = mGson.toJson(data);
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra(NOTIFCATION_DATA, notificationString);
        startActivity(intent);
    }

    /**
     * Clears both stored notification keys, since removeAlert also drops the trigger. An existing
     * NotificationFragment is resumed and the back stack popped down to its entry, flag 0 keeping
     * that entry; otherwise a new one is added, whose back stack name matches the name popped
     * here.
     */
    public void transitToNotificationContent() {
        // remove noty item from sp
        PreferencesUtiles.removePref(this, "notification_model");
        removeAlert();
        NotificationFragment fragment = new NotificationFragment();
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        boolean isExist = false;
        if (!fragments.isEmpty()) {
            for (Fragment frm : fragments) {
                if (frm instanceof NotificationFragment) {
                    frm.onResume();
                    fm.popBackStack(NotificationFragment.class.getSimpleName(), 0);
                    isExist = true;
                    break;
                }
            }
        }
        if (!isExist) {
            addFragment(fragment);
        }
    }

    private void dismissBottomMenuIfNeed() {
        // Ensure that the bottom menu is hidden
        BottomMenuLayout bottomMenuLayout = BottomMenuLayout.newInstance();
        if (bottomMenuLayout.isVisible()) {
            bottomMenuLayout.dismiss();
        }
    }

    private void showDialogWarningAutomation(NotificationModel notification) {
        dismissBottomMenuIfNeed();
        if (notification == null) {
            return;
        }
        String contentMessage = DeviceUtils.INSTANCE.getMessageNotifyAuto(this, notification);
        // An automationExecResult with failed devices shows the exec-failed alert with an empty
        // scene name, so confirming it routes the stored trigger. One with no failed devices shows
        // nothing. Every other type is queued in the trigger dialog.
        if ("automationExecResult".equals(notification.getType())) {
            Map<String, String> mapExecFailed = notification.getDataMap();
            if (mapExecFailed != null && !mapExecFailed.isEmpty()) {
                List<String> listExecFailed = DeviceUtils.INSTANCE.getListDeviceExecFailed(mapExecFailed);
                if (listExecFailed != null && !listExecFailed.isEmpty()) {
                    displayAlertExecSceneFailed(contentMessage, (ArrayList<String>) listExecFailed, "", notification.getTitle());
                }
            }
        } else {
            showDialogAutomationByToken(notification);
        }
    }

    private void showDialogChangeRoleOrCancelInvite(String message) {
        // The dialog cannot be cancelled, and its only button logs out through AccountViewModel.
        AcceptDialog acceptDialog = AcceptDialog.newInstance(getString(R.string.notification), message, getString(R.string.ok));
        acceptDialog.setConfirmListener(() -> {
            AccountViewModel accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
            accountViewModel.initRepo(this);
            // Call logout from API
            accountViewModel.doLogout();
        });
        acceptDialog.setCancelable(false);
        acceptDialog.show(getSupportFragmentManager(), "");
    }

    private void showDialogRejectHome(String message) {
        AcceptDialog acceptDialog = AcceptDialog.newInstance(getString(R.string.notification), message, getString(R.string.ok));
        // Besides logging out, the confirm step resets the deployer transfer screen and puts the
        // operator flow back at QR code scanning.
        acceptDialog.setConfirmListener(() -> {
            AccountViewModel accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
            accountViewModel.initRepo(this);
            // Call logout from API
            accountViewModel.doLogout();
            //here I need to reset all screen
            DeployerTransferViewModel.Companion.resetCurrentScreen();
            OperatorTransferViewModel.Companion.setCurrentScreen(BaseOperatorScreen.ScreenType.SCAN_QRCODE);
        });
        acceptDialog.setCancelable(false);
        acceptDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Handle notification trigger
     *
     * @param notificationTrigger NotificationTrigger
     */
    private void checkChangeHomeForAlert(NotificationModel notificationTrigger) {
        // Central routing for triggers; any exception inside is printed and swallowed. A trigger
        // without a home token is ignored, one for another home asks to switch first, and one for
        // the current home deletes notification_trigger and is then routed by type.
        if (notificationTrigger == null) {
            return;
        }
        try {
            String homeToken = notificationTrigger.getHomeToken();
            if (homeToken == null || TextUtils.isEmpty(homeToken)) {
                return;
            }
            mHomeToken = AppTokenManager.getInstance().getHomeToken(this);
            if (!mHomeToken.equals(homeToken)) {
                showPopupChangeHome(homeToken, notificationTrigger);
            } else {
                PreferencesUtiles.removePref(this, "notification_trigger");
                if ("automationExecResult".equals(notificationTrigger.getType())) {
                    Map<String, String> mapExecFailed = notificationTrigger.getDataMap();
                    if (mapExecFailed != null && !mapExecFailed.isEmpty()) {
                        List<String> listExecFailed = DeviceUtils.INSTANCE.getListDeviceExecFailed(mapExecFailed);
                        if (listExecFailed != null && !listExecFailed.isEmpty()) {
                            displayAlertExecSceneFailed(DeviceUtils.INSTANCE.getMessageNotifyAuto(this, notificationTrigger),
                                    (ArrayList<String>) listExecFailed, "", notificationTrigger.getTitle());
                        }
                    }
                } else if ("AutomationTriggered".equals(notificationTrigger.getType())) {
                    // Clear latest camera view
                    EventBus.getDefault().post(new MsgOpenCameraFragment(new DeviceEntity(), "Dashboard", false, false));
                    // Direct to detail monitoring video streaming to device that triggered and device that triggered to execute automation
                    mHandler.postDelayed(() -> {
                        transitToDeviceWarming(notificationTrigger);
                    }, 500);
                } else if ("CAMERA_DETECTOR".equals(notificationTrigger.getType())) {
                    // Portrait is forced before the camera opens, because the camera may have left
                    // the screen in landscape.
                    resetScreenToPortrait();
                    transitToCamera(notificationTrigger);
                } else {
                    // With no device list yet, the trigger is parked in mPendingTrigger and
                    // replayed by the device observer.
                    if (mListDevice == null) {
                        mPendingTrigger = notificationTrigger;
                        return;
                    }
                    // The first device with the same token decides the screen: sensors get the
                    // sensor detail, both plug types get the plug switch, and the dimmer gets the
                    // dimmer screen. Any other type, or no match, opens nothing.
                    List<DeviceEntity> deviceEntity = Stream.of(mListDevice)
                            .filter(item -> item.getDeviceToken() != null && item.getDeviceToken().equals(notificationTrigger.getDeviceToken()))
                            .toList();
                    if (deviceEntity == null || deviceEntity.isEmpty()) {
                        return;
                    }
                    DeviceEntity item = deviceEntity.get(0);
                    // Direct to device that to pushed notification
                    String deviceTypeToken = item.getDeviceTypeToken();
                    if (DeviceUtils.INSTANCE.isSensorDevice(deviceTypeToken)) {
                        SensorDetailFragment sensorDetailFragment = SensorDetailFragment.Companion.newInstance(item, true);
                        addFragment(sensorDetailFragment);
                    } else if (ThingType.SmartPlug.getType().equals(deviceTypeToken) ||
                            ThingType.VsmartPlug.getType().equals(deviceTypeToken)) {
                        SmartPlugSwitchFragment smartPlugSwitchFragment = SmartPlugSwitchFragment.Companion.newInstance(item);
                        addFragment(smartPlugSwitchFragment);
                    } else if (ThingType.VinSmartDimmer.getType().equals(deviceTypeToken)){
                        DimmerFragment dimmerFragment = DimmerFragment.Companion.newInstance(item);
                        addFragment(dimmerFragment);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Popup show change home
     *
     * @param homeToken HomeToken
     */
    private void showPopupChangeHome(String homeToken, NotificationModel model) {

        // Dismisses any change-home dialog still shown. Confirming saves the model under the
        // changed-home key so it is replayed after the switch, deletes notification_trigger and
        // starts findHome with a progress dialog; cancelling just drops the trigger.
        if (changeHome != null && changeHome.isAdded()) {
            try {
                changeHome.dismiss();
            } catch (Exception ignore) {
            }
        }
        changeHome = ChooseDialog.newInstance(getString(R.string.notification),
                getString(R.string.change_home_confirm));
        changeHome.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                resetScreenToPortrait();
                mIsChangeHome = false;
                changeHome.dismiss();
                PreferencesUtiles.setSpString(DashboardActivity.this, "NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME", mGson.toJson(model));
                PreferencesUtiles.removePref(DashboardActivity.this, "notification_trigger");
                showProcess(getString(R.string.change_home));
                findHome(homeToken);
            }

            @Override
            public void onCancel() {
                PreferencesUtiles.removePref(DashboardActivity.this, "notification_trigger");
                changeHome.dismiss();
            }
        });
        changeHome.show(getSupportFragmentManager(), "ChangeHome");
    }

    /**
     * Find and switch home
     *
     * @param newHomeToken NewHomeToken
     */
    private void findHome(String newHomeToken) {
        // A successful response stores a non-empty list in the area view model before switching,
        // and a null response leads to the cannot-find-home alert. Errors and failures fall back
        // to the cached homes, and a token refresh for this call retries it.
        final String token = AppTokenManager.getInstance().getAccessToken(this);
        ApiCallListener.callApi(DashboardActivity.this, ApiUtils.getAreaService().getListHome(token), API_NAME_GET_LIST_HOME, new ApiResponseListener<AreaEntityResponse>() {
            @Override
            public void success(String apiName, AreaEntityResponse response) {
                List<AreaEntity> areaEntities;
                if (response != null) {
                    areaEntities = response.getData();
                    if (areaEntities != null && areaEntities.size() > 0) {
                        mAreaViewModel.syncAreaHomes(areaEntities);
                    }
                    doChangeHome(newHomeToken, areaEntities);
                } else {
                    doChangeHome(newHomeToken, null);
                }
            }

            @Override
            public void error(String apiName, String errorMessage) {
                handleChangeHomeOffline(newHomeToken);
            }

            @Override
            public void failure(String apiName, String failureMessage) {
                handleChangeHomeOffline(newHomeToken);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if (API_NAME_GET_LIST_HOME.equals(apiName)) {
                    findHome(newHomeToken);
                }
            }
        });
    }

    /**
     * Offline path: uses whatever home list the area view model has cached.
     */
    private void handleChangeHomeOffline(String newHomeToken) {
        AreaViewModel areaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        List<AreaEntity> cachedData = areaViewModel.getAreaHomeSync();
        doChangeHome(newHomeToken, cachedData);
    }

    private void doChangeHome(String newHomeToken, List<AreaEntity> areaEntities) {
        // Call change home
        if (areaEntities == null || areaEntities.size() <= 0) {
            dismissDialog();
            AppUtils.showAlertMsg(this, getString(R.string.notification),
                    getString(R.string.cannot_find_home));
            return;
        }
        List<AreaEntity> mHomeSelect = Stream.of(areaEntities).filter(item -> item.getToken().equals(newHomeToken)).toList();
        if (mHomeSelect == null || mHomeSelect.size() <= 0) {
            dismissDialog();
            AppUtils.showAlertMsg(this, getString(R.string.notification),
                    getString(R.string.cannot_find_home));
            return;
        }

        AreaEntity homeItem = mHomeSelect.get(0);
        String homeToken = homeItem.getToken();
        String homeName = homeItem.getName();
        String gatewayPw = homeItem.getGatewayId();
        // The home token, name, gateway value and area JSON are stored before MQTT disconnects.
        // getListRole then reads the new home token to pick its credentials.
        AppTokenManager.getInstance().setHomeToken(this, homeToken);
        AppTokenManager.getInstance().setHomeName(this, homeName);
        AppTokenManager.getInstance().setGatewayPw(this, gatewayPw);
        AppTokenManager.getInstance().setArea(this, mGson.toJson(homeItem));
        // Clear all resource in old home, then change home
        // Delete all data in db in background thread
        MQTTServiceCommand.disconnect(this);
        // Both databases are cleared on a worker thread; getListRole runs on that thread after the
        // deletes finish and hands the screen work to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAreaViewModel.deleteAllDB();
                mDeviceViewModel.deleteAllDB();
                getListRole();
            }
        }).start();
    }

    private void getListRole() {
        // The MQTT user and password for the newly selected home come from the stored role list.
        // After 100 ms on the main looper the progress dialog closes, the screen is rebuilt and
        // the saved trigger is replayed.
        List<RoleModel> roleList = UserPreferencesUtils.getListRoleData(this);
        MqttUserData mqttUserData = DeviceUtils.INSTANCE.decryptMqttAccount(roleList, AppTokenManager.getInstance().getHomeToken(this));
        AppTokenManager.getInstance().setOpenHabPw(this, mqttUserData.getPw());
        AppTokenManager.getInstance().setOpenHabUser(this, mqttUserData.getUser());

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            mHandler.removeCallbacks(mChangeHomeRunnable);
        }
        mChangeHomeRunnable = () -> {
            dismissDialog();
            resetScreen();
            // When reset screen is done, then check to mqtt automation state to show notify dialog
            handleDirectScreenWhenClickNotification();
        };
        mHandler.postDelayed(mChangeHomeRunnable, 100);
    }

    private void showProcess(String msg) {
        // A dialog already showing is dismissed and replaced, so only one progress dialog is open;
        // the new one cannot be cancelled.
        if (mProcessDialog != null && mProcessDialog.isShowing()) {
            mProcessDialog.dismiss();
            mProcessDialog = null;
        }
        mProcessDialog = new ProcessDialog.Builder(this)
                .setMsg(msg)
                .showProgressBar(true)
                .showCancelButton(false)
                .build();
        if (mProcessDialog != null) {
            mProcessDialog.setCancelable(false);
            mProcessDialog.show();
        }
    }

    private void dismissDialog() {
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
    }

    private void sendResultDiscovery(boolean isSuccess) {
        // The result carries the current internet flag with the discovery outcome and clears
        // isDiscovering.
        NetworkDiscovery discovery = new NetworkDiscovery(isConnectedInternet, isSuccess);
        EventBus.getDefault().post(discovery);
        isDiscovering = false;
    }

    /**
     * Init content screen
     */
    private void initScreen() {
        // check account belonged to deploy account or not
        if (isNeedShowFilterProject() && !Companion.isProjectFiltered()) {
            /* Here we need to show the filter project fragment in first time
               If there have a change of project we'll continue and reload the screen */
            ProjectFilterFragment filterFragment = new ProjectFilterFragment();
            // For deploy, operator or sale accounts with no project filtered yet, the filter
            // fragment is added on top and the home token is cleared so a home is chosen after
            // filtering. showTransferFragment marks filtering as done, so the next call takes the
            // other branch.
            filterFragment.setCallback(deployInterface);
            filterFragment.setFromSetting(false);
            showTransferFragment(filterFragment);
            // Remove home token to select correct home after project have filtered
            AppTokenManager.getInstance().setHomeToken(this, null);
        } else {
            // Change screen for the first time
            boolean updateSetting = false;
            // UPDATE_SETTING is read once and removed. With no home token a MyHomeFragment is
            // shown unless one is already current; with a token a new ContentFragment is always
            // built.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                updateSetting = bundle.getBoolean(UPDATE_SETTING, false);
                getIntent().removeExtra(UPDATE_SETTING);
            }
            mHomeToken = AppTokenManager.getInstance().getHomeToken(this);
            if (TextUtils.isEmpty(mHomeToken)) {
                // Show my home fragment
                if (mFragment == null || !(mFragment instanceof MyHomeFragment)) {
                    mFragment = new MyHomeFragment();
                    replaceFragment();
                }
            } else {
                // Show content fragment
                mFragment = ContentFragment.newInstance(updateSetting);
                replaceFragment();
            }
        }
    }

    /**
     * Pops at most one back stack entry before replacing the container, so deeper stacks keep
     * their earlier entries.
     */
    private void replaceFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
        fm.beginTransaction().replace(R.id.container, mFragment).commit();
    }

    public Fragment getFragmentCurrentById(int idContainer) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(idContainer);
    }

    public void onActionFullScreenForCamera() {
        // Toggles orientation: portrait goes to landscape with the status bar hidden, and
        // landscape goes back to portrait with it restored.
        int screenOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            hideStatusBar();
        } else {
            clearHideStatusBar();
        }
        setRequestedOrientation(screenOrientation);
    }

    private void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void clearHideStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Skipped while the activity is destroyed or finishing. Otherwise the fragment slides in over
     * the container and is pushed under its class simple name, the name
     * transitToNotificationContent pops to.
     */
    public void addFragment(Fragment fragment) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_right,
                R.anim.enter_from_right,
                R.anim.exit_to_right);
        ft.add(R.id.container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only leaves full-screen camera mode. An AutomationWarningFragment on
        // top is popped straight away.
        boolean isLandcape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandcape) {
            onActionFullScreenForCamera();
            return;
        }
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof AutomationWarningFragment) {
            getSupportFragmentManager().popBackStackImmediate();
            return;
        }
        if (mFragment instanceof ContentFragment) {
            // When the content fragment does not consume back, filter-role accounts get the
            // project filter again. Others pop the back stack, or move the task to the background
            // when it is empty instead of finishing.
            if (!((ContentFragment) mFragment).onBackPressed()) {
                if (isNeedShowFilterProject()) {
                    ProjectFilterFragment filterFragmentLogin = new ProjectFilterFragment();
                    filterFragmentLogin.setFromSetting(false);
                    filterFragmentLogin.setCallback(deployInterface);
                    showTransferFragment(filterFragmentLogin);
                    return;
                } else {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        super.onBackPressed();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
        }
        if (mFragment instanceof ProjectFilterFragment) {
            if (!((ProjectFilterFragment) mFragment).onBackPressed()) {
                // Leaving the filter resets the filtered flag, so the next initScreen shows the
                // filter again.
                Companion.setProjectFiltered(false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                } else {
                    moveTaskToBack(true);
                }
            }
        }
        if (!(mFragment instanceof ContentFragment) && !(mFragment instanceof ProjectFilterFragment)) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    private void removeTransferFragment() {
        // Removes whatever fragment the container currently shows on top, not a particular
        // transfer fragment.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container)).commit();
    }

    private void showTransferFragment(Fragment fragment) {
        // Added without a back stack entry, so back does not pop it. Only a ProjectFilterFragment
        // becomes the current fragment, and the project-filtered flag is set on every call.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        if (fragment instanceof ProjectFilterFragment) {
            mFragment = fragment;
        }
        Companion.setProjectFiltered(true);
    }

    /**
     * Transfer to login activity
     */
    private void jumpToLogin() {
        // Finishes this activity after starting login, so back from login does not return here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        // The map state is saved on every pause, so it is kept even if the process is killed
        // later.
        super.onPause();
        // Save current state to file
        MapStateService.getInstance().saveMapState(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Teardown order: dialogs and discovery stop first. The handler's callbacks are removed
        // and the handler nulled before EventBus and the local receiver are unregistered, then the
        // caches are cleared, both MQTT services stopped, the sync handler disposed and the static
        // instance released.
        dismissAllDIalogAutomation();
        releaseDiscoveryService();
        DASHBOARD_IS_RUNNING = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mFragment = null;
        try {
            EventBus.getDefault().unregister(this);
            LocalBroadcastManager.getInstance(DashboardActivity.this)
                    .unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismiss process dialog
        dismissDialog();
        // Clear all services
        PersistenceService.INSTANCE.onClear();
        AreaStatusService.INSTANCE.onClear();
        ErrorMessageService.INSTANCE.onClear();
        IconDeviceTypeService.INSTANCE.onClear();
        IrDeviceTypeService.INSTANCE.onClear();
        // All dialogs
        SingletonAlertDialog.Companion.clear();

        stopAllMqttService();
        if (mMqttSyncService != null) {
            mMqttSyncService.dispose();
            mMqttSyncService = null;
        }
        // Clear instance
        instance = null;
        // Release memory
        freeMemory();
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
        if (mGetIpThread != null) {
            mGetIpThread.interrupt();
            mGetIpThread = null;
        }
        if (notificationDialogTrigger != null && notificationDialogTrigger.isAdded()) {
            notificationDialogTrigger.dismissDialog();
        }
        super.onDestroy();
    }

    private void freeMemory() {
        // Only asks the runtime for finalization and garbage collection; the VM may ignore the
        // request.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    public void stopAllMqttService() {
        // Stop openhab service
        Intent mqttServiceIntent = new Intent(this, MQTTService.class);
        stopService(mqttServiceIntent);
        // Stop sitewhere service
        Intent mqttServiceSiteWhereIntent = new Intent(this, MQTTServiceSiteWhere.class);
        stopService(mqttServiceSiteWhereIntent);
    }

    public void stopDeviceMqttService() {
        Intent mqttServiceIntent = new Intent(this, MQTTService.class);
        stopService(mqttServiceIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the critical level clears Fresco's image caches; the moderate and low levels do
        // nothing, and every other level is just logged.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                LogUtils.e("Dashboard Activity: TRIM_MEMORY_UI_HIDDEN");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                // Clear image cache
                Fresco.getImagePipeline().clearCaches();
                Fresco.getImagePipeline().clearMemoryCaches();
                LogUtils.e("Dashboard Activity: TRIM_MEMORY_RUNNING_MODERATE,TRIM_MEMORY_RUNNING_LOW,TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                LogUtils.e("Dashboard Activity: TRIM_MEMORY_BACKGROUND,TRIM_MEMORY_MODERATE,TRIM_MEMORY_COMPLETE");
                break;
            default:
                LogUtils.e("Dashboard Activity: TRIM_MEMORY_UNKNOWN");
                break;
        }

    }

    /**
     * Try recreate dashboard activity
     */
    public void doSomethingMemoryIntensive() {
        // Before doing something that requires a lot of memory,
        // check to see whether  the device is in a low memory state.
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();
        // Starts a new DashboardActivity with a fade, unless the system reports low memory, in
        // which case nothing happens.
        if (!memoryInfo.lowMemory) {
            startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Presses back the given number of times
     *
     * @param count Count
     */
    public void sendBackpress(int count) {
        // Calls onBackPressed count times; zero or a negative count does nothing.
        while (count > 0) {
            onBackPressed();
            count--;
        }
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private void startNetworkBroadcast() {
        // Registered on the activity context, not locally, and unregistered in onDestroy.
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void startDiscoveryService() {
        // The scanner gets only the application context, so the discovery service holds no
        // reference to this activity.
        ScanOpenHabIP.Companion.getInstance()
                .initializeListener(getApplicationContext())
                .build(getApplicationContext())
                .discoveryService();
    }

    private void releaseDiscoveryService() {
        ScanOpenHabIP.Companion.getInstance().stopDiscoveryService();
        ScanOpenHabIP.Companion.getInstance().releaseMulticastDNS();
    }


    private void showDialogAutomationByToken(NotificationModel notificationModel) {
        // Each trigger is queued into the one dialog. Listeners are attached only when the dialog
        // is first shown: the positive button posts the dismiss-all key and routes the chosen
        // model, the negative one does nothing, and both return null to satisfy their lambda type.
        notificationDialogTrigger.nextNotification(notificationModel);
        if (!notificationDialogTrigger.isAdded()) {
            notificationDialogTrigger.show(getSupportFragmentManager(), "notificationDialogTrigger");
            notificationDialogTrigger.positiveButtonClick(m -> {
                EventBus.getDefault().post(KEY_EVENT_BUS_DISMISS_ALL_DIALOG);
                checkChangeHomeForAlert(m);
                return null;
            });
            notificationDialogTrigger.negativeButtonClick(m -> {
                return null;
            });
        }
    }

    private String getIdMapAutomationDialog(NotificationModel notificationModel) {
        String type = notificationModel.getType();
        String deviceToken = notificationModel.getDeviceToken();
        String sensors = notificationModel.getSensors();
        String message = notificationModel.getMessage();
        // Builds an id of type, device token and sensors joined by underscores; type Tamper, token
        // d1 and null sensors give "Tamper_d1_null", because String.format prints null as "null".
        return String.format("%s_%s_%s", type, deviceToken, sensors);
    }

    private void dismissAllDIalogAutomation() {
        if (mapAutomationDialog != null && mapAutomationDialog.size() > 0) {
            // Each dialog is dismissed only if added, and failures are ignored, so one bad entry
            // does not stop the rest.
            mapAutomationDialog.forEach((key, value) -> {
                try {
                    if (value != null && value.isAdded()) {
                        value.dismiss();
                    }
                } catch (Exception ignored) {
                }
            });
            mapAutomationDialog.clear();
        }
    }

    private void updateToken() {
        // Re-reads the home token so initScreen and later comparisons use the stored value.
        mHomeToken = AppTokenManager.getInstance().getHomeToken(this);
    }
}

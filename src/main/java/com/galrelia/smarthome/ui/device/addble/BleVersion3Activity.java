/*
 * Runs BLE provisioning of one smart-home device from a single screen. It scans for BLE
 * peripherals through a BTConfig object driven by a BTConfigThread worker and lists name-filtered
 * results in a RecyclerView. When the user taps a device, or a saved QR record matches one, the
 * home device list is checked before a connect command is sent. After connecting, a Wi-Fi dialog
 * collects the target AP password; the device may first be registered with the add-device service,
 * whose MQTT credentials go to the device over BLE before a 104-byte AP profile is posted 2
 * seconds later. The device's reported connect status then leads to success, wrong-key or failure
 * handling, and much of that flow state lives in public static flags that the methods set and test
 * in a fixed order.
 */
package com.galrelia.smarthome.ui.device.addble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.rtk.btconfigbluetooth.BTConfig.BTConfig;
import com.rtk.btconfigbluetooth.ScanResults.ScanObj;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereImpl;
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereListener;
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereService;
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService;
import com.galrelia.smarthome.service.adddevice.QrCodeResult;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.ble.rtk.GlobalConfig;
import com.galrelia.smarthome.service.ble.rtk.Network;
import com.galrelia.smarthome.service.ble.rtk.Rssi2Position;
import com.galrelia.smarthome.service.ble.rtk.ToastOps;
import com.galrelia.smarthome.service.ble.rtk.config.APPasswordCheck;
import com.galrelia.smarthome.service.ble.rtk.config.BTConfigStateTimer;
import com.galrelia.smarthome.service.ble.rtk.config.BTConfigThread;
import com.galrelia.smarthome.service.ble.rtk.config.Cmd4BTConfigThread;
import com.galrelia.smarthome.service.ble.rtk.config.DataBleService;
import com.galrelia.smarthome.service.ble.rtk.config.ListFromScanObj;
import com.galrelia.smarthome.service.ble.rtk.config.ListSortByRssi;
import com.galrelia.smarthome.service.ble.rtk.config.ListViewHeight;
import com.galrelia.smarthome.service.ble.rtk.config.UIMsgHandler;
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.ble.UserReconnectBle;
import com.galrelia.smarthome.service.model.others.MqttAccountServer;
import com.galrelia.smarthome.service.model.thing.openhab.MqttAccountOH;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.service.vm.ota.OtaViewModel;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.helper.DeviceHelperKt;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.BleProgressDialog;
import com.galrelia.smarthome.ui.dialog.ProcessDialog;
import com.galrelia.smarthome.ui.dialog.WifiDialog;
import com.galrelia.smarthome.utils.ApiSecurity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.AppUtilsKotlin;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PermissionUtil;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.quavidex.mqttservice.MQTTServiceCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SensorVersion3Adapter.ItemClickListener so that a tap on a scanned device row reaches
 * onConnectClick with the row position; initListBle registers this activity as that listener.
 */
public class BleVersion3Activity extends BaseActivity implements SensorVersion3Adapter.ItemClickListener {
    /**
     * Intent extra keys read in onCreate: DEVICE_NAME_SCAN becomes the title, DEVICE_TYPE picks
     * the BLE name filter and thing type, BLE_VERSION is handed to AddDeviceBLEFragment,
     * MODE_CONNECT selects MODE_ADD or MODE_RECONNECT, and USER_DATA carries JSON for
     * UserReconnectBle.
     */
    public static final String BLE_VERSION = "ble_version";

    public static final int MODE_ADD = 1;
    /**
     * MODE_RECONNECT is also forced by CheckDeviceExist when the scanned hardware id is already in
     * the home device list; in that mode a successful AP connection ends in a confirmation dialog
     * instead of the add-device fragment.
     */
    public static final int MODE_RECONNECT = 2;

    public static final String MODE_CONNECT = "mode";
    public static final String DEVICE_NAME_SCAN = "device_name";
    public static final String DEVICE_TYPE = "device_type";
    public static final String USER_DATA = "user_data";

    /**
     * Request code used with requestPermissions for the QR button; onRequestPermissionsResult only
     * reacts to this value.
     */
    private static final int PERMISSION_ALL = 1;

    private static final int APNumber = 100;

    /**
     * Total length of the startCheckConfig countdown; it ticks every 1000 ms, so isDeviceOnline is
     * polled about 60 times before the add is treated as failed.
     */
    public static final long TIMEOUT_WAIT_ONLINE = 60 * 1000;

    protected static final String TAG = "MainActivity";

    /**
     * Set in initData; getAppContext returns its referent and the QR button handler stops early
     * once it is cleared, so the activity is reachable statically without the static field holding
     * it strongly.
     */
    public static WeakReference<BleVersion3Activity> mMainAct;

    final Context context = this;

    /**
     * Created in initComponentAction on the UI thread; stopWaiting sends it message 0, which lets
     * the timer task and network callbacks close the progress dialog. Static, and nulled in
     * releaseHandler, after which stopWaiting only cancels the timer.
     */
    public static Handler handler_pd;

    /**
     * BTConfig does the BLE work; commands reach it through mBTConfigHandler, the handler of the
     * mBTConfigThread worker, and mCheckBTConfigStateTimer polls it. All four are created once in
     * initBTConfig and dropped in releaseHandler.
     */
    public BTConfig mBTConfig;
    public BTConfigThread mBTConfigThread;
    public Handler mBTConfigHandler;
    public BTConfigStateTimer mCheckBTConfigStateTimer;

    /**
     * Passed to BTConfig at construction, so initData must create it before initBTConfig runs;
     * releaseHandler removes its pending messages.
     */
    public UIMsgHandler mUIHandler;

    public static Rssi2Position Rssi2Position = new Rssi2Position();

    public ImageView ap_info_rssi;

    public TextView ap_info_name;

    /**
     * Thing type from the intent; for AirPurifier it is narrowed to BA400, PO600 or PO800 from the
     * model code in the device name before registration or the add fragment.
     */
    private String mThingType = "";
    private String mBleVersion = "";
    private int mMode = MODE_ADD;
    /**
     * Armed by sendCommand and sendCommand2 when an AP profile is queued and disarmed by the first
     * wrong-key or failure dialog, so at most one such dialog appears per connection attempt.
     */
    private boolean isCheckPostiion = false;

    private List<HashMap<String, Object>> mBTArrayList;
    /**
     * Current BLE scan batch after the optional name filter, sorted by RSSI; the same list object
     * is handed to CheckMatchAsync.
     */
    private List<ScanObj> mBTScanObjs = new ArrayList<>();

    /**
     * AP lists built from device or phone scans; entries age out through their TTL in the
     * updateWlan*ScanUI methods. When both bands are enabled, 5G results are kept in the 2G list
     * tagged with band 1.
     */
    private List<ScanObj> mWlanScanObjs_2G = new ArrayList<>();
    private List<ScanObj> mWlanScanObjs_5G = new ArrayList<>();

    private List<HashMap<String, Object>> mWlanArrayList_2G;
    private List<HashMap<String, Object>> mWlanArrayList_5G;
    private List<HashMap<String, Object>> mExtendAPArrayList;

    /**
     * Holds the AP status the device reports, or the placeholder made by setAPDisconnectOnUI; only
     * index 0 is read for SSID, MAC, RSSI, encryption and connect status.
     */
    public List<ScanObj> mExtendAPScanObjs = new ArrayList<>();

    /**
     * Set each time an AP profile is queued. wrongKeyForAP and connectToAPFail act only once this
     * is non-null, and wrongKeyForAP blanks the saved password stored under mRemoteAPMAC.
     */
    public String mRemoteAPSSID;

    public String mRemoteAPMAC;

    /**
     * Last AP profile built by constructAPProfile and posted to the worker.
     */
    public byte[] mRemoteAPBuf;

    private BaseAdapter mBTListAdapter, mWlanAdapter_2G, mWlanAdapter_5G;
    private BaseAdapter mExtendAPAdapter;
    private ListView mWlanScanListView_2G;
    private ListView mWlanScanListView_5G;

    private SensorVersion3Adapter mSensorVersion3Adapter;

    private static ListView mBTScanListView;

    LinearLayout layout_linear;
    LinearLayout parentView;
    LinearLayout parentLayout_ap_list_view;

    private static ListViewHeight mListViewHeigth = new ListViewHeight();
    private static ListFromScanObj mParseScanObj = new ListFromScanObj();

    private BleProgressDialog pd = null;

    private AlertDialog deviceList_alert = null;
    private AlertDialog.Builder deviceList_builder = null;

    public AlertDialog alertDialog_pwd = null;

    public AlertDialog alertDialog_custom_dialog = null;

    public AlertDialog.Builder custom_dialog_2 = null;

    /**
     * Set by BTconnectOK and tested by showBTdisconnection so the disconnection warning appears
     * once per connection; onStop and each new scan clear it.
     */
    public boolean mBTConnectedFlag = false;
    /**
     * Set by connectToAPOK; while true, wrongKeyForAP and connectToAPFail show nothing.
     */
    private boolean mAPConnectedFlag = false;

    /**
     * One-shot gate in doConnectDevice so repeated taps send a single connect command;
     * startScanDevice opens it again.
     */
    public boolean mBTConnectState = true;

    public boolean return_bnt_state = true;
    /**
     * Set by onMessageEvent when ONLINE telemetry for the chosen hardware id arrives, and polled
     * by the startCheckConfig countdown.
     */
    public boolean isDeviceOnline = false;

    public boolean mClickBackToBTUI = false;

    public boolean mActiveCloseSocket = false;

    public static boolean mWaitForBandResult = false;

    /**
     * True from the moment an AP profile is queued; while set, updateExtendedAPInfoUI ignores
     * device reports and setAPDisconnectOnUI does nothing. restParams clears it.
     */
    public static boolean mWaitForConnectACK = false;

    public static boolean mWaitForConnectACK_2 = false;

    public static boolean mIsDoingScanWlan = false;

    public static boolean mNeedShowWaitOnlineDialog = true;

    public static boolean mNeedShowAPConnectedDialog = true;

    public static boolean mIsDoingAdjustment = false;
    public static boolean mIsDoingConnectAP = false;

    private Button mImgBtn_searchDevice;
    private ImageButton mImgBtn_QRcode;
    public ImageView image_qrcode;

    /**
     * Daemon Timer behind the progress dialog timeout; startWaiting, startWaiting_ConnectAP and
     * stopWaiting cancel any earlier one, so at most one is scheduled.
     */
    private Timer wait_timer = null;

    public static String SharePrefFile = "data";

    /**
     * show_wifi_list and show_wifi_list_2 form a two-step latch in updateWlan2GScanUI: the first
     * result after show_wifi_list is set logs the choose prompt and moves the latch to
     * show_wifi_list_2, and the next result clears it.
     */
    public static boolean show_wifi_list = false;
    public static boolean show_wifi_list_2 = false;
    /**
     * Set by connectToAPFail so that APConfig_info returns at once instead of completing the add.
     */
    public static boolean show_fail_msg = false;
    public static boolean isHomeAP_check = true;
    public static boolean isHomeAP_exist = false;

    public static boolean isDualBandWifiReady = false;

    /**
     * targetAP_password_prefs keeps the entered password until comfirmSuccessConfig stores it
     * under the AP MAC; restParams clears both fields.
     */
    public String targetAP_password = "";
    public String targetAP_password_prefs = "";

    private int g_SingleChoiceID = -1;
    private boolean WifiConnected = false;

    public static SharedPreferences mSharePref;
    /**
     * Up to three saved AP MACs mirrored in the preference keys AP1, AP2 and AP3; resetTargetData
     * refills it and comfirmSuccessConfig drains it back to those keys.
     */
    public static Queue<String> AP_Profile_queue = new LinkedList<>();

    /**
     * Numeric flow state: 53 when an AP profile is queued, 48 when an AP row is tapped, 64 after a
     * wrong key and 80 when a position range is found; wrongKeyForAP and connectToAPFail skip
     * their dialogs for several of these values.
     */
    public static int mUIState = -1;

    public static Toast mToastBTDisconnected;
    public static Toast mToastBTWaitOnLine;
    public static Toast mToastBTNoResponse;

    private ScanResult g_ScanResult;
    private List<ScanResult> mScanResults;
    private List<ScanObj> mWlanAPList_2G = new ArrayList<>();

    public static int mPositionIndex = -1;

    public static int mChoiceForAdjust = -1;

    private DeviceViewModel mDeviceViewModel;
    private OtaViewModel mOtaViewModel;
    private List<DeviceEntity> mListDevices = new ArrayList<>();

    public static int POSITION_DEFAULT = -1;
    public static int POSITION_CANCEL;
    public static int POSITION_ADJUSTMENT = 1;

    private Button mRssiSetting;

    private EditText mHighRssiEditText;

    private EditText mLowRssiEditText;

    /**
     * Name and MAC of the peripheral chosen in doConnectDevice. The name is split on underscores
     * and needs at least three parts: index 1 is a model code and index 2 the hardware id, so
     * ABC_PO6_0011AA gives PO6 and 0011AA.
     */
    public static String mSavedBTName;
    public static String mSavedBTMAC;

    /**
     * Checked before QR pairing on API 23 and up; onRequestPermissionsResult reads two results,
     * matching these two entries.
     */
    String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Allows one QR match check per scan cycle; a miss reported through handleWhenDeviceMatch or
     * showError clears it so the next scan batch is checked again.
     */
    private boolean isCheckingMatch = false;
    /**
     * Once show_WiFiList sets this, showListScanBle stops updating the BLE list.
     */
    private boolean isShowingWifi = false;
    /**
     * While true, handler_pd ignores message 0, so the connect-to-AP dialog survives stopWaiting
     * calls; judgeConnectStatus and wrongKeyForAP clear it.
     */
    private boolean isConnectingWifi = false;
    private QrCodeResult mQrCodeResult;

    private AcceptDialog mAcceptDialog;

    private AddDeviceSiteWhereService mAddSwService;
    private AddDeviceBLEFragment fragmentAddZigbee;

    private Network mNetwork = new Network();

    /**
     * Device created by the add-device service; deleteDevice removes it again after a wrong key, a
     * connect failure or an online timeout.
     */
    private DeviceEntity mDeviceAdd;

    /**
     * AP picked from a Wi-Fi list row; handleDeviceResponse2 reads it again after registration, so
     * a later tap on another row changes what is sent there.
     */
    private ScanObj mScanObj;

    /**
     * Thread sending MQTT server info to the device; a new send interrupts and replaces the
     * previous one.
     */
    private Thread mThreadConfig;
    private CountDownTimer mTimer;
    /**
     * state_topic from the registered device's configuration; APConfig_info subscribes to it
     * before waiting for ONLINE telemetry.
     */
    private String mTopicDevice;
    /**
     * Set when registration happens without a gateway password; startCheckConfig then asks the OTA
     * view model to refresh the new device's version once it is online.
     */
    private boolean needTellServerSaveVersion = false;
    private UserReconnectBle mUserReconnect;
    private CheckMatchAsync mCheckMatchAsync;
    private CheckDeviceExist mCheckDeviceExist;
    /**
     * Gateway password read at the end of onCreate. Empty selects registration with the add-device
     * service and an MQTT ONLINE wait; non-empty selects fetching an MQTT account from the thing
     * service by hardware id.
     */
    private String gwId;
    private ProcessDialog mProgressDialog;
    private AlertDialog mTurnOnBleDialog;
    private Button mtry_newap_button;
    private Button mClearBtn;
    private Button mConfirm_Config_Button;
    /**
     * Bounds of the last pressed button, shared by both touch listeners; the release is accepted
     * only when it falls inside.
     */
    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_ver3);
        setMarginStatusBar(R.id.height_status_bar);
        // Registered before any scan so that turning Bluetooth on from the prompt restarts the
        // flow through receiverBle; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiverBle, filter);

        findViewById(R.id.ib_back).setOnClickListener(view -> finish());

        Bundle extras = getIntent().getExtras();
        String deviceName = "";
        if (extras != null) {
            deviceName = extras.getString(DEVICE_NAME_SCAN, "");
            mThingType = extras.getString(DEVICE_TYPE, "");
            mBleVersion = extras.getString(BLE_VERSION, "");
            mMode = extras.getInt(MODE_CONNECT, MODE_ADD);
            getUserReconnect(extras);
            setTitle(deviceName);
        }

        // Order matters: initData creates mUIHandler for the BTConfig built in initBTConfig,
        // initComponent creates the Wi-Fi list views that resetTargetData writes into during
        // startScanDevice, and checkBTAdapterStatus reads mBTConfig.
        mNetwork.WifiInit(this);
        initData();
        initBTConfig();
        initComponent();
        initComponentAction();
        initListBle();
        checkBTAdapterStatus();
        initQrcodeDataIfHas();
        startScanDevice();
        initVm();
        // The install guide button is shown only when a manual file exists for the current thing
        // type.
        setVisibleButtonGuideInstall(!getNameFileManualOfDeviceInstall().isEmpty());
        mOtaViewModel = new ViewModelProvider(this).get(OtaViewModel.class);
        mOtaViewModel.initRepo(this);
        gwId = AppTokenManager.getInstance().getGatewayPw(context);
    }

    @Override
    public String getNameFileManualOfDeviceInstall() {
        // Looks up the install manual file for mThingType through DeviceHelperKt; an empty result
        // hides the guide button.
        return DeviceHelperKt.getFileUserManualWithThingName(this, mThingType);
    }

    private void initVm() {
        // Each emission of the home device list replaces mListDevices, which CheckDeviceExist
        // searches on a background thread; until the first emission the list is empty and every
        // scanned device counts as new.
        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel.class);
        String token = AppTokenManager.getInstance().getHomeToken(this);
        mDeviceViewModel.getDeviceHome(token).observe(this, mListDeviceHome -> {
            mListDevices = mListDeviceHome;
        });
    }

    private void getUserReconnect(Bundle extras) {
        // USER_DATA holds JSON for UserReconnectBle; empty or unparsable data leaves
        // mUserReconnect null, and the reconnect branches of showHomeAP_Dialog and
        // showAPConnectDialog then send no server info.
        String userData = extras.getString(USER_DATA);
        if (TextUtils.isEmpty(userData)) return;
        try {
            mUserReconnect = getMGson().fromJson(userData, UserReconnectBle.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initQrcodeDataIfHas() {
        try {
            // Reads a saved QR record from the preference "qrcode", which onDestroy removes;
            // malformed JSON is only logged. The record is later passed to QrCodeAddDeviceService
            // by CheckMatchAsync.
            mQrCodeResult = getMGson().fromJson(PreferencesUtiles.getSpString(this, "qrcode", ""), QrCodeResult.class);
        } catch (JsonSyntaxException e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void setTitle(String deviceName) {
        ((TextView) findViewById(R.id.tv_title)).setText(deviceName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Guarded because EventBus throws when the same subscriber is registered twice, which
            // would happen on every restart without the check.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Clearing the flags here means a disconnect reported after the screen is stopped shows no
        // warning and AP failure handling stays enabled.
        mBTConnectedFlag = false;
        mAPConnectedFlag = false;
    }

    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignore) {
        }
        super.onDestroy();
        unregisterReceiver(receiverBle);
        releaseTimer();
        // Cancelling the tasks keeps their onPostExecute from opening dialogs or starting a
        // connect on a destroyed activity, since AsyncTask calls onCancelled instead once
        // cancelled.
        if (mCheckMatchAsync != null) {
            mCheckMatchAsync.cancel(true);
            mCheckMatchAsync = null;
        }
        if (mCheckDeviceExist != null) {
            mCheckDeviceExist.cancel(true);
            mCheckDeviceExist = null;
        }
        // Must run before releaseHandler, which sets mBTConfig to null.
        mBTConfig.disconnectBTSocket();
        // The QR record is single-use: it is dropped when this screen closes.
        PreferencesUtiles.removePref(this, "qrcode");
        releaseHandler();
    }

    private void initData() {

        mMainAct = new WeakReference<>(this);

        mUIHandler = new UIMsgHandler();

        mAddSwService = new AddDeviceSiteWhereImpl(this);

        ((AddDeviceSiteWhereImpl) mAddSwService).setDeleteCallBack(new AddDeviceSiteWhereImpl.OnDeleteDeviceListener() {
            @Override
            public void onDeleteSuccess() {
                setVisibleListBle(false);
                parentLayout_ap_list_view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeleteFail() {
                LogUtils.e("BleVersion3Activity initData onDeleteFail");
            }
        });

        // Static preferences store holding the saved AP MACs, AP passwords keyed by MAC, the
        // previous peripheral, the BT name filter and the RSSI thresholds.
        mSharePref = getSharedPreferences(SharePrefFile, MODE_PRIVATE);

        mBTConnectedFlag = false;
        mAPConnectedFlag = false;
    }

    private void initBTConfig() {
        // Every object here is created only when null, so a second call keeps the running worker
        // thread and status timer.
        if (mBTConfig == null) {
            mBTConfig = new BTConfig(mUIHandler, this, new BTConfig.OnBluetoothStateChange() {
                @Override
                public void onStateChanged(int state) {
                    if (state == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;
                            }
                        });
                    }
                }
            });
        }

        if (mBTConfigThread == null) {
            // The worker receives mBTConfig before it starts, and its handler is taken afterwards;
            // the Cmd4BTConfigThread calls in this class all post to that handler.
            mBTConfigThread = new BTConfigThread("BTConfig");
            mBTConfigThread.hBTConfig = mBTConfig;
            mBTConfigThread.start();
        }
        if (mBTConfigHandler == null) {
            mBTConfigHandler = mBTConfigThread.getHandler();
        }

        if (mCheckBTConfigStateTimer == null) {
            mCheckBTConfigStateTimer = new BTConfigStateTimer();
            mCheckBTConfigStateTimer.startCheckStatusTimer(mBTConfig);
        }
    }

    private void initComponent() {
        // Inflates the layout holding both Wi-Fi ListViews and adds it to layer1_ap_list_view;
        // layout_linear exists only to supply wrap_content layout params.
        View wlan_listView = View.inflate(this, R.layout.wlan_scan_listview, null);
        mImgBtn_searchDevice = findViewById(R.id.btn_gosetting);
        mImgBtn_QRcode = findViewById(R.id.btn_goQRcode);
        layout_linear = new LinearLayout(this);
        parentLayout_ap_list_view = findViewById(R.id.layer1_ap_list_view);
        layout_linear.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mWlanScanListView_2G = wlan_listView.findViewById(R.id.wlanScanListID_2G);
        mWlanScanListView_5G = wlan_listView.findViewById(R.id.wlanScanListID_5G);
        parentLayout_ap_list_view.addView(wlan_listView, layout_linear.getLayoutParams());
    }

    private void initComponentAction() {
        // Pressing records the button bounds; a release inside them asks for location permission,
        // whose grant restarts startScanDevice.
        mImgBtn_searchDevice.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    // only react when the finger is released inside the button
                    if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        askPermissionLocation();
                    }
                    return true;
                default:
                    return false;
            }
        });
        // Dims while pressed. On a release inside, with PERMISSIONS granted or below API 23, a tap
        // on a 2.4G row is wired to open the password dialog with pos_base 1, which draws a Wi-Fi
        // QR code instead of sending a profile, and a phone-side scan fills that list.
        mImgBtn_QRcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mImgBtn_QRcode.setAlpha(.5f);
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mMainAct.get() == null)
                            return true;

                        mImgBtn_QRcode.setAlpha(1f);
                        if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (!hasPermissions(mMainAct.get(), PERMISSIONS)) {
                                    requestPermissions(PERMISSIONS, PERMISSION_ALL);
                                } else {
                                    Log.e(TAG, "start QRcode pairing");
                                    mWlanScanListView_2G.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long ListID) {
                                            mScanObj = mWlanScanObjs_2G.get(position);
                                            showAPConnectDialog((byte) 0, position, 1);
                                        }
                                    });

                                    searchAPDevice_action();
                                }
                            } else {
                                Log.e(TAG, "start QRcode pairing");
                                mWlanScanListView_2G.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long ListID) {
                                        mScanObj = mWlanScanObjs_2G.get(position);
                                        showAPConnectDialog((byte) 0, position, 1);
                                    }
                                });

                                searchAPDevice_action();
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Handler() binds to the looper of the creating thread, here the UI thread, so stopWaiting
        // can be called from the timer task and network callbacks while the dismiss runs on the UI
        // thread.
        handler_pd = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // message 0 dismisses the progress dialog unless a Wi-Fi connection is in progress
                if (msg.what == 0) {
                    LogUtils.d(BleVersion3Activity.class.getSimpleName() + " msg 0");
                    if (isConnectingWifi) return;
                    if ((pd != null) && (pd.isShowing())) {
                        pd.dismiss();
                    }
                }
            }
        };
    }

    private void startScanDevice() {
        // Resets the per-search gates: mBTConnectState allows one connect again, and the home-AP
        // and Wi-Fi list readiness flags start false.
        setVisibleListBle(true);
        mBTConnectState = true;
        isHomeAP_check = true;
        isHomeAP_exist = false;
        BTConfig.wifi_list_ready = false;
        isDualBandWifiReady = false;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String connected_BSSID = wifiInfo.getBSSID();
        int ip = wifiInfo.getIpAddress();
        // The int IP is little-endian, so the low byte comes first: 0x0101A8C0 gives 192.168.1.1.
        String connected_IP = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        if ((connected_BSSID == null) || connected_BSSID.equals("00:00:00:00:00:00") || connected_IP.equals("0.0.0.0")) {
            BTConfig.check_HomeAP = 0;
            BTConfig.Check_HomeAP_BSSID = new byte[6];
        } else {
            BTConfig.check_HomeAP = 1;
            BTConfig.Check_HomeAP_BSSID = MacToByteArray(connected_BSSID);
        }
        searchBTDevice_action();
    }

    private void initListBle() {
        // Vertical list of scanned peripherals; the adapter reports row taps back through
        // onConnectClick.
        RecyclerView recyclerView = findViewById(R.id.rv_ble);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mSensorVersion3Adapter = new SensorVersion3Adapter(this);
        mSensorVersion3Adapter.setItemClickListener(this);
        recyclerView.setAdapter(mSensorVersion3Adapter);
    }

    private void setVisibleListBle(boolean isShow) {
        findViewById(R.id.rv_ble).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public BTConfig getmBTConfig() {
        return mBTConfig;
    }

    public static Context getAppContext() {
        // May return null once the activity has been collected, because only a weak reference is
        // kept.
        return mMainAct.get();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PERMISSION_ALL is handled; both results must be granted, otherwise a dialog tells
        // the user to grant them in Settings. A grant does not start QR pairing; the user presses
        // the button again.
        switch (requestCode) {
            case PERMISSION_ALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "grant permission");
                } else {
                    new AlertDialog.Builder(this).setMessage("Go to Settings and Grant the permissions to use this feature.")
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.e(TAG, "ok");
                                }
                            })
                            .create()
                            .show();
                }
                break;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context counts as granted, and so does a null permission array; otherwise the
        // first denied permission returns false.
        if (context == null) return true;
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void checkVersion_action() {

        // Shows the app versionName in an About dialog, falling back to 2.0.0 when the name is
        // empty.
        PackageManager pm = getPackageManager();
        PackageInfo appInfo = null;
        try {
            appInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = appInfo.versionName;

        if (version.length() == 0) {
            version = "2.0.0";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About WiFiConfig");
        builder.setMessage("Version : " + version);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void checkBTAdapterStatus() {
        int ret;

        ret = mBTConfig.getBTBle().getBTAdapterStatus();

        // Of the adapter status values, only -1 produces feedback, a toast saying Bluetooth is
        // unsupported; 0 and 1 take no action here.
        if (ret == 0) {

        } else if (ret == 1) {

        } else if (ret == -1) {
            ToastOps.getToast("Sorry, your device does not support Bluetooth").show();
        }
    }

    private void searchBTDevice_action() {
        // Three gates in order: the adapter must be on, then the GPS provider, then the scan runs.
        // GPS off opens a dialog that launches location settings with request code 1, and
        // onActivityResult repeats this method once GPS is on.
        final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bleAdapter == null || !bleAdapter.isEnabled()) {
            showBlePermission(bleAdapter);
        } else {
            // Closes a turn-on prompt left open by showBlePermission now that the adapter is on.
            if (mTurnOnBleDialog != null && mTurnOnBleDialog.isShowing()) {
                mTurnOnBleDialog.dismiss();
            }
            LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d(TAG, "Turn on gps_enabled");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notification));
                builder.setMessage(getString(R.string.location_disable));
                builder.setPositiveButton(getString(R.string.turn_on_location), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1);
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                builder.create().show();
            } else {
                // Clears both connection flags and the lists so the new scan starts from an empty
                // state.
                mBTConnectedFlag = false;
                mAPConnectedFlag = false;

                resetTargetData();
                scan_BT_peripheral();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used only for the location settings screen, so returning from it
        // re-runs the search when GPS was switched on.
        if (requestCode == 1) {
            if (AppUtils.checkGPSIsOpen(context)) {
                searchBTDevice_action();
            }
        }
    }

    private void showBlePermission(BluetoothAdapter bleAdapter) {
        // A null adapter returns without a dialog. Turn on enables the adapter and resets the
        // lists, and the scan itself restarts when receiverBle sees STATE_ON; Cancel finishes the
        // screen.
        if (bleAdapter == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notification));
        builder.setMessage(getString(R.string.msg_warn_scan));
        builder.setPositiveButton(getString(R.string.turn_on), (dialog, which) -> {
            bleAdapter.enable();
            dialog.dismiss();
            mBTConnectedFlag = false;
            mAPConnectedFlag = false;

            resetTargetData();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.cancel();
            finish();
            LogUtils.e("BleACtivity finish");
        });
        mTurnOnBleDialog = builder.create();
        mTurnOnBleDialog.show();
    }

    /**
     * Phone-side AP scan used by QR pairing: resets the lists, makes sure Wi-Fi is on, hides the
     * search button, fills the 2.4G list from the phone's own scan results and sets BTConfig state
     * 113.
     */
    private void searchAPDevice_action() {

        resetTargetData();
        g_SingleChoiceID = -1;

        // turn Wi-Fi on and wait until it is enabled before scanning
        if (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            mNetwork.WifiOpen();
            do {
                SystemClock.sleep(1000);
            } while (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
            // Only when Wi-Fi had to be switched on is a new scan started and given 2.5 s before
            // GetAllWifiList reads the results.
            mNetwork.WifiStartScan();
            SystemClock.sleep(2500);
        }

        hide_home_button();
        show_wifi_list = true;
        GetAllWifiList();
        mBTConfig.setBTConfigState(113);
    }

    /**
     * Reads the phone's own scan results into mWlanAPList_2G and merges them into the 2.4G list;
     * WifiConnected records whether the phone currently has a Wi-Fi link.
     */
    public void GetAllWifiList() {
        String Wifi_SSID = "";
        String Wifi_BSSID = "";
        String connect_IP = "0.0.0.0";
        mNetwork.WifiStartScan();
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiConnected = false;
        WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        Wifi_SSID = wifiInfo.getSSID();

        // Any of three signals counts as connected: the supplicant's detailed state, the
        // connectivity manager's Wi-Fi info, or supplicant state COMPLETED.
        if (WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED || info.isConnected() || wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            String connected_SSID = "";
            String connected_BSSID = "";

            connected_SSID = wifiInfo.getSSID();

            connected_BSSID = wifiInfo.getBSSID();

            // The platform returns the SSID in double quotes when it is valid text, so "Home" with
            // quotes becomes Home.
            if (connected_SSID.indexOf("\"") == 0) {
                connected_SSID = connected_SSID.substring(1, connected_SSID.length() - 1);
            }

            int ip = wifiInfo.getIpAddress();
            // Same little-endian decoding as in startScanDevice, done by division: 16885952 gives
            // 192, then 168, then 1, then 1, that is 192.168.1.1.
            connect_IP = String.valueOf(ip % 256) + "." + String.valueOf((ip / 256) % 256) + "." + String.valueOf((ip / 256 / 256) % 256) + "." + String.valueOf(ip / 256 / 256 / 256);

            WifiConnected = true;
        }

        mScanResults = mNetwork.WifiGetScanResults();
        if (mScanResults != null) {
            mWlanAPList_2G.clear();

            for (int i = 0; i < mScanResults.size(); i++) {

                g_ScanResult = mScanResults.get(i);
                int encryptType = 0;

                // Capability strings map to encryption codes: any WEP gives 2, PSK or EAP gives 1,
                // anything else 0; for example [WPA2-PSK-CCMP][ESS] gives 1.
                if (g_ScanResult.capabilities.contains("WEP")) {
                    encryptType = 2;
                } else if (g_ScanResult.capabilities.contains("PSK") || g_ScanResult.capabilities.contains("EAP")) {
                    encryptType = 1;
                }
                // Every phone-side result goes into the 2.4G list whatever its real band, with
                // ScanResult.level as its RSSI.
                mWlanAPList_2G.add(new ScanObj(g_ScanResult.SSID, g_ScanResult.BSSID, g_ScanResult.level, (byte) encryptType, (byte) 5, (byte) 0));
            }
            // The list is rebuilt from scratch on each call, then merged so that entries seen
            // earlier keep their TTL handling.
            updateWlan2GScanUI_AP(mWlanAPList_2G);
        }
    }

    public void resetTargetData() {

        // Empties both AP lists and binds fresh adapters so stale rows vanish at once, then
        // recomputes the list heights, because the lists size to their children.
        mWlanScanObjs_2G.clear();
        mWlanArrayList_2G = mParseScanObj.getArrayList(mWlanScanObjs_2G, 2);
        mWlanAdapter_2G = new ListBaseAdapter(this, mWlanArrayList_2G, 2);
        mWlanScanListView_2G.setAdapter(mWlanAdapter_2G);
        mWlanScanListView_2G.setVisibility(View.VISIBLE);

        mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_2G);

        mWlanScanObjs_5G.clear();
        mWlanArrayList_5G = mParseScanObj.getArrayList(mWlanScanObjs_5G, 2);
        mWlanAdapter_5G = new ListBaseAdapter(this, mWlanArrayList_5G, 2);
        mWlanScanListView_5G.setAdapter(mWlanAdapter_5G);
        mWlanScanListView_5G.setVisibility(View.VISIBLE);

        mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_5G);

        // The BLE batch is cleared too, so a reset always starts from no scanned devices.
        mBTScanObjs.clear();

        // Refills the saved-AP queue from the three preference keys in the order AP1, AP2, AP3
        // before the flow state is reset.
        AP_Profile_queue.clear();
        if ((mSharePref.getString("AP1", "") != "")) {
            AP_Profile_queue.add(mSharePref.getString("AP1", ""));
        }
        if ((mSharePref.getString("AP2", "") != "")) {
            AP_Profile_queue.add(mSharePref.getString("AP2", ""));
        }
        if ((mSharePref.getString("AP3", "") != "")) {
            AP_Profile_queue.add(mSharePref.getString("AP3", ""));
        }
        restParams();
    }

    /**
     * Returns the AP-connect flow to its start: no pending ACK or band query, no adjustment or AP
     * connect in progress, default position choice, no stored password, and the AP-connected
     * dialog allowed again.
     */
    public void restParams() {
        if (mCheckBTConfigStateTimer != null) {
            mCheckBTConfigStateTimer.mRepeaterRedetect = false;
        }

        // Set true here, as disconnectBT also does.
        mActiveCloseSocket = true;
        mChoiceForAdjust = POSITION_DEFAULT;
        mIsDoingAdjustment = false;
        mIsDoingConnectAP = false;
        mIsDoingScanWlan = false;
        mNeedShowAPConnectedDialog = true;
        mWaitForConnectACK = false;
        mWaitForBandResult = false;
        targetAP_password = "";
        targetAP_password_prefs = "";
    }

    public void scan_BT_peripheral() {

        // Devices without the BLE feature get an alert and the screen is closed.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.device_not_support_ble));
            finish();
            LogUtils.e("BleACtivity finish");
        }

        // 30 s wait whose timeout shows scan_timeout; updateBTScanUI(null) then clears the
        // previous results, and common command 1 is posted to the worker.
        startWaiting(getString(R.string.scan_device), "Waiting...", 30, getString(R.string.scan_timeout));
        updateBTScanUI(null);
        Cmd4BTConfigThread.sendCommonCmd(1, mBTConfigHandler);
    }

    private void disconnectBT() {
        // Closes the BLE socket through BTConfig and sets mActiveCloseSocket.
        mBTConfig.closeBTSocket();
        mActiveCloseSocket = true;
    }

    public void savePreBT() {
        // Stores the last chosen peripheral name and MAC under the GlobalConfig keys; commit
        // writes synchronously.
        SharedPreferences.Editor editor = mSharePref.edit();

        editor.putString(GlobalConfig.KEY_PREVIOUSE_BT_NAME, mSavedBTName);
        editor.putString(GlobalConfig.KEY_PREVIOUSE_BT_MAC, mSavedBTMAC);
        editor.commit();
    }

    public void updateBTScanUI(List<ScanObj> apList) {
        // Rebuilds mBTScanObjs from one scan batch. With CONFIG_FILTER_BT only names containing
        // the stored filter, default DEFAULT_FILTER_BT_NAME, are kept; a null batch only clears
        // the list and leaves the screen as it is.
        mBTScanObjs.clear();

        if (apList != null) {
            for (ScanObj ap : apList) {
                if (GlobalConfig.CONFIG_FILTER_BT) {
                    String filterName = mSharePref.getString(GlobalConfig.KEY_FILTER_BT_NAME, GlobalConfig.DEFAULT_FILTER_BT_NAME);
                    if (ap.getSSID().contains(filterName)) {
                        mBTScanObjs.add(ap);
                    }
                } else {
                    mBTScanObjs.add(ap);
                }
            }
            sortBTByRSSI();

            showListScanBle();
        }
    }

    private void showListScanBle() {
        // Stops once the activity is destroyed or the Wi-Fi list has taken over the screen.
        if (isDestroyed() || isShowingWifi) return;
        setVisibleListBle(true);
        if (mSensorVersion3Adapter != null) {
            // With a type filter, only rows whose name contains it are added; without one, every
            // scanned device is listed.
            String filterName = getNameFilter(mThingType);
            if (!TextUtils.isEmpty(filterName)) {
                if (ThingType.AirPurifier.name().equals(mThingType)) {
                    addListDevice_AirPurifier(DeviceUtils.BleNameFilter.AirPurifier_BA400.getNameFilter());
                    addListDevice_AirPurifier(DeviceUtils.BleNameFilter.AirPurifier_PO600.getNameFilter());
                    addListDevice_AirPurifier(DeviceUtils.BleNameFilter.AirPurifier_PO800.getNameFilter());
                } else {
                    List<ScanObj> listFiltered = Stream.of(mBTScanObjs).filter(item -> item.getSSID().contains(filterName)).toList();
                    mSensorVersion3Adapter.addDevice(listFiltered);
                }
            } else {
                mSensorVersion3Adapter.addDevice(mBTScanObjs);
            }
            // The QR match runs once per cycle; isCheckingMatch stays true until a miss clears it.
            if (!isCheckingMatch) {
                isCheckingMatch = true;
                checkFromQrCode(mBTScanObjs);
            }
        }
    }

    private void askPermissionLocation() {
        // Asks for fine location and storage together; a full grant restarts startScanDevice and
        // any error closes the screen.
        PermissionUtil permissionUtil = new PermissionUtil(this);
        permissionUtil.setPermissionResult(new PermissionUtil.PermissionResult() {
            @Override
            public void onGrantedAll() {
                startScanDevice();
            }

            @Override
            public void onError() {
                finish();
                LogUtils.e("BleACtivity finish");
            }
        });
        permissionUtil.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    private void addListDevice_AirPurifier(String filterName) {
        // Adds the rows whose name contains one model filter; showListScanBle calls it once per
        // model so all three models appear.
        List<ScanObj> listFiltered = Stream.of(mBTScanObjs).filter(item -> item.getSSID().contains(filterName)).toList();
        mSensorVersion3Adapter.addDevice(listFiltered);

    }

    private String getNameFilter(String mThingType) {
        // Maps the listed thing types to their BLE name fragment; any other type, including an
        // empty mThingType, gives an empty string and showListScanBle then lists every device.
        if (ThingType.IrController2.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.IR.getNameFilter();
        }
        if (ThingType.SmartPlug.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.SmartPlug.getNameFilter();
        }
        if (ThingType.SensorEnvironment.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.Environment.getNameFilter();
        }
        if (ThingType.AirPurifier_BA400.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.AirPurifier_BA400.getNameFilter();
        }
        if (ThingType.AirPurifier_PO600.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.AirPurifier_PO600.getNameFilter();
        }
        if (ThingType.AirPurifier_PO800.name().equals(mThingType)) {
            return DeviceUtils.BleNameFilter.AirPurifier_PO800.getNameFilter();
        }
        return "";
    }

    private void checkFromQrCode(List<ScanObj> mBTScanObjs) {
        // SERIAL_EXECUTOR runs the checks one after another in submission order; the list handed
        // over is the mBTScanObjs field itself.
        mCheckMatchAsync = new CheckMatchAsync();
        mCheckMatchAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mBTScanObjs);
    }


    @Override
    public void onConnectClick(int position) {
        // A missing row shows connect_fail; otherwise the existence check runs and ends in
        // doConnectDevice unless the device is being deleted or already belongs to a home without
        // a gateway password.
        ScanObj scanObj = mSensorVersion3Adapter.getItem(position);
        if (scanObj == null) {
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.connect_fail));
        } else {
            mCheckDeviceExist = new CheckDeviceExist(scanObj);
            mCheckDeviceExist.execute();
        }
    }

    private void doConnectDevice(ScanObj scanObj) {

        // Only the first call after startScanDevice connects; it saves the peripheral name and
        // MAC, posts the connect command and waits 30 s with connect_timeout, then clears the BLE
        // rows.
        if (mBTConnectState) {
            mBTConnectState = false;
            mSavedBTName = scanObj.getSSID();
            mSavedBTMAC = scanObj.getMac();
            Cmd4BTConfigThread.sendConnectBTCmd(mSavedBTMAC, mBTConfigHandler);

            startWaiting(getString(R.string.connect_to_device, mSavedBTName), "waiting...", 30, getString(R.string.connect_timeout));

            mBTScanObjs.clear();
            mSensorVersion3Adapter.clear();
            setVisibleListBle(false);
        }
    }

    public void hide_home_button() {
        mImgBtn_searchDevice.setVisibility(View.GONE);
    }

    public void show_home_button() {
        mImgBtn_searchDevice.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the lists' space in the layout while the BLE list is shown again.
     */
    public void hide_WiFiList() {
        mWlanScanListView_2G.setVisibility(View.INVISIBLE);
        mWlanScanListView_5G.setVisibility(View.INVISIBLE);
        setVisibleListBle(true);
    }

    public void show_WiFiList() {
        // Setting isShowingWifi stops showListScanBle from replacing the Wi-Fi lists with later
        // BLE results.
        isShowingWifi = true;
        mWlanScanListView_2G.setVisibility(View.VISIBLE);
        mWlanScanListView_5G.setVisibility(View.VISIBLE);
    }

    private void sortBTByRSSI() {
        // Sorting uses ListSortByRssi; an empty list is left untouched.
        if (mBTScanObjs.isEmpty()) {
            return;
        }

        Collections.sort(mBTScanObjs, new ListSortByRssi());
    }

    private void detectPreBT() {
        if (mBTScanObjs.isEmpty()) {
            return;
        }
        if (GlobalConfig.CONFIG_SAVE_BT_PROFILE) {
            String PreBTName = mSharePref.getString(GlobalConfig.KEY_PREVIOUSE_BT_NAME, GlobalConfig.DEFAULT_PREVIOUSE_BT_NAME);
            String PreBTMAC = mSharePref.getString(GlobalConfig.KEY_PREVIOUSE_BT_MAC, GlobalConfig.DEFAULT_PREVIOUSE_BT_MAC);
        }
    }

    public void BTconnectOK() {
        mBTConnectedFlag = true;
    }

    public void showBTdisconnection() {
        // Acts only when BTconnectOK marked a connection and clears the flag first, so a repeated
        // report shows nothing; it then warns, resets the lists and closes the socket.
        if (mBTConnectedFlag) {
            mBTConnectedFlag = false;

            if (mMainAct == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("Please check if BT device is exist.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            mBTConnectedFlag = false;
            mAPConnectedFlag = false;

            resetTargetData();
            disconnectBT();
        }
    }

    public void showHomeAP_Dialog() {
        LogUtils.d("On showHomeAP_Dialog");
        // An empty gateway password leads to the Wi-Fi dialog, sending stored credentials first in
        // reconnect mode; otherwise an MQTT account is fetched for the hardware id before the
        // dialog opens.
        if (TextUtils.isEmpty(gwId)) {
            LogUtils.d("Jump to reconnect");
            if (mMode == MODE_RECONNECT && mUserReconnect != null) {
                // The stored password is decrypted with ApiSecurity before being sent; the send
                // runs on its own thread while the dialog opens.
                sendConfigMqttServer(mUserReconnect.getUser(), ApiSecurity.decrypt(mUserReconnect.getPw(), "YOUR_MQTT_DECRYPT_KEY"));
            }

            showDialogConnectWifi();
        }
        else {
            // The hardware id is the third underscore-separated part of the peripheral name; names
            // with fewer than three parts stop with device_name_invalid.
            String[] mac = mSavedBTName.split("_");
            String macAdd;
            if(mac.length>=3){
                macAdd = mac[2];
            }else {
                 AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.device_name_invalid));
                return;
            }
            callGetMqttAccInstant(macAdd);
        }
    }

    private void showDialogConnectWifi() {
        // Uses the phone's current Wi-Fi network as the target AP, so the phone must be on the
        // network the device should join.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String connected_BSSID = wifiInfo.getBSSID();
        String connected_SSID = wifiInfo.getSSID();

        if (connected_SSID.indexOf("\"") == 0) {
            connected_SSID = connected_SSID.substring(1, connected_SSID.length() - 1);
        }
        hide_WiFiList();
        String key = "";
        // With CONFIG_SAVE_AP_PWD the dialog is pre-filled with the password saved under the
        // connected BSSID, empty if none.
        if (GlobalConfig.CONFIG_SAVE_AP_PWD) {
            key = mSharePref.getString(connected_BSSID, "");
        }
        WifiDialog fragment = WifiDialog.Companion.newInstance(connected_SSID, key, mSavedBTName);
        fragment.setMMode(mMode);
        String finalConnected_SSID = connected_SSID;
        fragment.setOnConfirmListener(new WifiDialog.OnConfirmListener() {
            @Override
            public void onConfirmed(String key, EditText editText) {
                if (editText != null)
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                sendCommand(editText, finalConnected_SSID, connected_BSSID);
            }

            @Override
            public void onConfirmedWithServer(String mqttU, String mqttP, EditText editText) {
                if (TextUtils.isEmpty(mSavedBTName)) {
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.device_name_invalid));
                    return;
                }
                String[] hardwareSplit = mSavedBTName.split("_");
                if (hardwareSplit.length < 3) {
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.device_name_invalid));
                    return;
                }
                String hardware = hardwareSplit[2];
                String thingName = hardwareSplit[1];
                if (!thingName.isEmpty() && ThingType.AirPurifier.name().equals(mThingType)) {
                    if (thingName.equals("BA4")) {
                        mThingType = ThingType.AirPurifier_BA400.name();
                    } else if (thingName.equals("PO6")) {
                        mThingType = ThingType.AirPurifier_PO600.name();
                    } else if (thingName.equals("PO8")) {
                        mThingType = ThingType.AirPurifier_PO800.name();
                    } else {
                        mThingType = ThingType.AirPurifier.name();
                    }
                }
                addDeviceToService(editText, mqttU, hardware, mThingType);
            }

            @Override
            public void onCancel() {

                // Cancel falls back to the device-side AP list: states 43 or 38 plus a 30 s wait
                // when that list is not ready yet, 44 or 39 when it is; the 5G list is used only
                // when 2.4G is off and 5G on.
                if (!BTConfig.wifi_list_ready) {

                    startWaiting(getString(R.string.scan_wifi), "Waiting...", 30, getString(R.string.scan_timeout));
                    show_wifi_list = true;
                    isHomeAP_exist = false;
                    if (mCheckBTConfigStateTimer.wlan2GEnabled == 0 && mCheckBTConfigStateTimer.wlan5GEnabled == 1) {
                        mBTConfig.setBTConfigState(43);
                        mWlanScanListView_5G.setVisibility(View.VISIBLE);
                    } else {
                        mBTConfig.setBTConfigState(38);
                        mWlanScanListView_2G.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (mCheckBTConfigStateTimer.wlan2GEnabled == 0 && mCheckBTConfigStateTimer.wlan5GEnabled == 1) {
                        mBTConfig.setBTConfigState(44);
                        mWlanScanListView_5G.setVisibility(View.VISIBLE);
                    } else {
                        mBTConfig.setBTConfigState(39);
                        mWlanScanListView_2G.setVisibility(View.VISIBLE);
                    }
                    show_wifi_list = true;
                    isHomeAP_exist = false;
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "Wifi Enter");
    }

    private void addDeviceToService(EditText mEditConfirmPwd, String mqttU, String hardware, String mThingName) {
        // Shows a 40 s wait while the add-device service creates the device; success hands its
        // configuration on to handleDeviceResponse.
        if (mAddSwService != null) {
            startWaiting(getString(R.string.creating_device), "", 40, getString(R.string.connect_timeout));
            mAddSwService.addBleToSiteWhere(hardware, mThingName, mqttU, new AddDeviceSiteWhereListener() {
                @Override
                public void onDeviceWifiAddSuccess(DeviceEntity deviceEntity) {
                    stopWaiting();
                    mDeviceAdd = deviceEntity;
                    handleDeviceResponse(mEditConfirmPwd, deviceEntity);
                    // Registering with no gateway password marks the device for a version refresh
                    // once it comes online.
                    needTellServerSaveVersion = gwId.isEmpty();
                }


                @Override
                public void onDeviceAddSwSuccess() {

                }

                @Override
                public void onDeviceAddSwFailed(String message) {
                    stopWaiting();
                    // An empty failure message falls back to create_device_failed; dismissing the
                    // alert shows the search button again.
                    AppUtils.showAlertMsg(context,
                            getString(R.string.notification),
                            message.isEmpty() ? getString(R.string.create_device_failed) : message, () -> show_home_button());
                }
            });
        } else {
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.service_error));
        }
    }

    private void handleDeviceResponse(EditText mEditConfirmPwd, DeviceEntity deviceEntity) {
        HashMap<String, String> stringStringHashMap = deviceEntity.getConfigurationGatewayHashMap();
        // A device without configuration cannot be provisioned, so it is deleted again and an
        // error is shown.
        if ((stringStringHashMap == null) || stringStringHashMap.isEmpty()) {
            deleteDevice(deviceEntity);
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.service_error));
        } else {
            String mMqttUser = AppUtils.getValueFromKey(stringStringHashMap, "mqttU");
            // mqttU, the decrypted mqttP and state_topic come from the device configuration; the
            // server info is sent before sendCommand queues the AP profile, which is posted only
            // 2000 ms later.
            String mMqttPwd = ApiSecurity.decrypt(AppUtils.getValueFromKey(stringStringHashMap, "mqttP"), "YOUR_MQTT_DECRYPT_KEY");
            mTopicDevice = AppUtils.getValueFromKey(stringStringHashMap, "state_topic");
            LogUtils.d("device:" + mMqttUser);
            sendConfigMqttServer(mMqttUser, mMqttPwd);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String connected_BSSID = wifiInfo.getBSSID();
            String connected_SSID = wifiInfo.getSSID();
            if (connected_SSID.indexOf("\"") == 0) {
                connected_SSID = connected_SSID.substring(1, connected_SSID.length() - 1);
            }
            sendCommand(mEditConfirmPwd, connected_SSID, connected_BSSID);
        }
    }

    private void sendConfigMqttServer(String mqttU, String mqttP) {
        // Any earlier sender thread is interrupted and dropped; the payload is built by
        // DataBleService and posted to the worker handler from the new thread.
        if (mThreadConfig != null) {
            mThreadConfig.interrupt();
            mThreadConfig = null;
        }
        mThreadConfig = new Thread(() -> Cmd4BTConfigThread.sendServerInfo(
                DataBleService.Companion.getDataInitService(this, mqttU, mqttP), mBTConfigHandler));
        mThreadConfig.start();
    }

    private void sendConfigMqtt(String mqttU, String mqttP) {
        // Same sequence as sendConfigMqttServer; the MQTT account fetch paths call this one.
        if (mThreadConfig != null) {
            mThreadConfig.interrupt();
            mThreadConfig = null;
        }
        mThreadConfig = new Thread(() -> Cmd4BTConfigThread.sendServerInfo(
                DataBleService.Companion.getDataInitService(this, mqttU, mqttP), mBTConfigHandler));
        mThreadConfig.start();
    }

    private void sendCommand(EditText mEditConfirmPwd, String connected_SSID, String connected_BSSID) {

        // Marks the home AP as chosen, then validates the password for the home AP's encryption
        // before anything is sent.
        isHomeAP_exist = true;

        byte encryptType = 0;
        boolean isValidKey = true;
        String targetAP_password = null;

        // Encryption codes: 0 open, 1 or 2 kept as they are, any other value sent as 1; open
        // networks skip the password check.
        if (BTConfig.mHomeAP_encrypt == 0) {

            encryptType = 0;
        } else {

            if (BTConfig.mHomeAP_encrypt == 1) {
                encryptType = 1;
            } else if (BTConfig.mHomeAP_encrypt == 2) {
                encryptType = 2;
            } else {
                encryptType = 1;
            }
            targetAP_password = mEditConfirmPwd.getText().toString();
            this.targetAP_password = targetAP_password;
            // APPasswordCheck returns 1 for an acceptable password; anything else shows
            // error_invalid_password, and OK opens the home-AP dialog again.
            int ret = APPasswordCheck.checkWifiPassWord(targetAP_password.getBytes(), (byte) (BTConfig.mHomeAP_encrypt));
            if (ret != 1) {
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(BleVersion3Activity.this);
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(getString(R.string.error_invalid_password));
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    showHomeAP_Dialog();
                });
                builder.create().show();
                isValidKey = false;
            } else {
                isValidKey = true;
            }
        }
        if (isValidKey) {
            // isConnectingWifi keeps handler_pd from closing the connect dialog until the device
            // reports its status.
            isConnectingWifi = true;
            mIsDoingConnectAP = false;
            mAPConnectedFlag = false;
            mChoiceForAdjust = POSITION_DEFAULT;

            mUIState = 53;
            isCheckPostiion = true;

            // Must run before mWaitForConnectACK is set true below, because setAPDisconnectOnUI
            // only builds the placeholder entry while that flag is false.
            setAPDisconnectOnUI(connected_SSID, encryptType);

            startWaiting_ConnectAP(getString(R.string.connect_to_device, connected_SSID),
                    "waiting...", 30, getString(R.string.connect_timeout));

            mRemoteAPSSID = connected_SSID;
            mRemoteAPMAC = connected_BSSID;
            targetAP_password_prefs = targetAP_password;
            mNeedShowAPConnectedDialog = true;
            mWaitForConnectACK = true;
            show_fail_msg = false;
            byte finalEncryptType = encryptType;
            String finalTargetAP_password = targetAP_password;
            // The profile is built and posted 2000 ms later on the UI thread's handler, after the
            // server info thread has been started.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band, finalEncryptType, connected_SSID,
                        connected_BSSID, finalTargetAP_password);
                Cmd4BTConfigThread.sendAPProfileCmd(mRemoteAPBuf, mBTConfigHandler);
            }, 2000);
        }
    }

    public void queryWlanBand() {

        // Wires both AP lists for device-side selection, flags the pending band answer and posts
        // common command 21.
        setUIToWlanScanUI();
        mWaitForBandResult = true;
        Cmd4BTConfigThread.sendCommonCmd(21, mBTConfigHandler);
    }

    private void setUIToWlanScanUI() {

        mWlanScanListView_2G.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long ListID) {
                // A tap does nothing but a toast while the device does not respond, while BTConfig
                // is in state 80 or while repeater redetection runs; otherwise it records state 48
                // and opens the password dialog for that row.
                if (mCheckBTConfigStateTimer.mIsNoResponse) {
                    mToastBTNoResponse.show();
                } else {
                    if ((mBTConfig.getBTConfigState() != 80)
                        && !mCheckBTConfigStateTimer.mRepeaterRedetect) {
                        mUIState = 48;
                        mIsDoingConnectAP = true;

                        mScanObj = mWlanScanObjs_2G.get(position);

                        showAPConnectDialog((byte) 0, position, 0);
                    } else {
                        if (GlobalConfig.CONFIG_OFFLINE_DECTECTION) {

                            mToastBTWaitOnLine.show();
                        } else {
                            mToastBTDisconnected.show();
                        }
                    }
                }
            }
        });
        mWlanScanListView_5G.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long ListID) {
                if (mCheckBTConfigStateTimer.mIsNoResponse) {
                    mToastBTNoResponse.show();
                } else {
                    if ((mBTConfig.getBTConfigState() != 80)
                        && !mCheckBTConfigStateTimer.mRepeaterRedetect) {

                        mUIState = 48;
                        mIsDoingConnectAP = true;

                        mScanObj = mWlanScanObjs_5G.get(position);

                        showAPConnectDialog((byte) 1, position, 0);
                    } else {
                        if (GlobalConfig.CONFIG_OFFLINE_DECTECTION) {
                            mToastBTWaitOnLine.show();
                        } else {
                            mToastBTDisconnected.show();
                        }
                    }
                }
            }
        });
    }

    void APConfig_info() {
        // Entered after a successful AP connection; the failure path sets show_fail_msg to stop it
        // early.
        stopWaiting();

        if (show_fail_msg) return;
        String SSID = mExtendAPScanObjs.get(0).getSSID();
        String MAC = mExtendAPScanObjs.get(0).getMac();
        // Saves the AP profile and password and disconnects BLE before the name is checked, so a
        // bad name only blocks the final add step.
        comfirmSuccessConfig(MAC);

        parentLayout_ap_list_view.setVisibility(View.GONE);
        findViewById(R.id.add_content).setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mSavedBTName)) {
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.device_name_invalid));
            return;
        }
        String[] hardwareSplit = mSavedBTName.split("_");
        if(hardwareSplit.length<3){
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.device_name_invalid));
            return;
        }
       String mReportId = hardwareSplit[2];
        String thingName = hardwareSplit[1];

        if (!thingName.isEmpty() && ThingType.AirPurifier.name().equals(mThingType)) {
            if (thingName.equals("BA4")) {
                mThingType = ThingType.AirPurifier_BA400.name();
            } else if (thingName.equals("PO6")) {
                mThingType = ThingType.AirPurifier_PO600.name();
            } else if (thingName.equals("PO8")) {
                mThingType = ThingType.AirPurifier_PO800.name();
            } else {
                mThingType = ThingType.AirPurifier.name();
            }
        }
        LogUtils.d("Mac ble: "+mReportId);
        // No gateway password in add mode waits up to 60 s for ONLINE telemetry on state_topic;
        // otherwise add mode opens the add fragment and reconnect mode a confirmation.
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(context))&&mMode!=MODE_RECONNECT) {
            showConfigDialog();
            if (!TextUtils.isEmpty(mTopicDevice)) {
                startMqtt(mTopicDevice);
            }
            startCheckConfig();
        } else {
            if (mMode == MODE_ADD) {
                addDeviceAddFragment(mReportId,mThingType, mBleVersion);
            } else {
                showDialogConfirm(getString(R.string.connect_successful));
            }
        }
    }

    private void showDialogConfirm(String message) {
        // A visible confirmation is not shown twice; OK returns RESULT_OK and closes the screen,
        // and the dialog cannot be cancelled.
        if (mAcceptDialog != null && mAcceptDialog.isVisible()) return;
        mAcceptDialog = AcceptDialog.newInstance(getString(R.string.successfull), message, getString(R.string.ok));
        mAcceptDialog.setConfirmListener(() -> {
            setResult(Activity.RESULT_OK);
            finish();
            LogUtils.e("BleACtivity finish");
        });
        mAcceptDialog.setCancelable(false);
        mAcceptDialog.show(getSupportFragmentManager(), "Confirm");
    }

    private void addDeviceAddFragment(String mac, String mThingType, String bleVersion) {
        // Replaces the add_content container with the add-device fragment for this hardware id,
        // thing type and BLE version.
        fragmentAddZigbee = AddDeviceBLEFragment.Companion.newInstance(mac, mThingType, bleVersion);
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), fragmentAddZigbee, R.id.add_content, true, false);
        show_home_button();
    }

    private void comfirmSuccessConfig(String MAC) {
        // Only encrypted APs are remembered. The MAC joins the queue, the oldest drops past three,
        // and the queue is drained to AP1..AP3: m1,m2,m3 plus m4 becomes AP1=m2, AP2=m3, AP3=m4,
        // leaving the queue empty until resetTargetData refills it.
        if (GlobalConfig.CONFIG_SAVE_AP_PROFILE == true) {
            if (mExtendAPScanObjs.get(0).getEncrpytType() != 0) {
                AP_Profile_queue.add(MAC);
                // keep at most three saved AP profiles
                if (AP_Profile_queue.size() > 3) {
                    AP_Profile_queue.remove();
                }

                SharedPreferences.Editor editor = mSharePref.edit();
                if (AP_Profile_queue.peek() != null) {
                    editor.putString("AP1", AP_Profile_queue.poll());
                }
                if (AP_Profile_queue.peek() != null) {
                    editor.putString("AP2", AP_Profile_queue.poll());
                }
                if (AP_Profile_queue.peek() != null) {
                    editor.putString("AP3", AP_Profile_queue.poll());
                }

                editor.commit();
            }
        }
        if (GlobalConfig.CONFIG_SAVE_AP_PWD == true) {
            if (mExtendAPScanObjs.get(0).getEncrpytType() != 0) {
                SharedPreferences.Editor editor = mSharePref.edit();
                // The password is stored under the AP MAC here, before resetTargetData clears
                // targetAP_password_prefs through restParams.
                editor.putString(MAC, targetAP_password_prefs);
                editor.commit();
            }
        }
        mBTConfig.setBTConfigState(-1);
        resetTargetData();
        show_home_button();
        mBTConfig.disconnectBTSocket();
    }

    private void sortAPByRSSI() {
        // Same RSSI ordering as the BLE list; an empty list is left untouched.
        if (mWlanScanObjs_2G.isEmpty()) {
            return;
        }

        Collections.sort(mWlanScanObjs_2G, new ListSortByRssi());
    }

    private void sortAPByRSSI_5G() {
        if (mWlanScanObjs_5G.isEmpty()) {
            return;
        }

        Collections.sort(mWlanScanObjs_5G, new ListSortByRssi());
    }

    protected void updateWlan2GScanUI_AP(List<ScanObj> apList) {
        if (isFinishing()) return;

        // CompareFlag is set for the contains and indexOf matching and the RSSI sort and cleared
        // before the duplicate pass, so the two passes compare entries under different settings of
        // that static flag.
        ScanObj.CompareFlag = true;
        for (int i = 0; i < apList.size(); i++) {
            // Entries with the all-zero MAC are never added or refreshed.
            if (!apList.get(i).getMac().equals("00:00:00:00:00:00")) {
                if (!mWlanScanObjs_2G.contains(apList.get(i))) {
                    mWlanScanObjs_2G.add(apList.get(i));
                } else {
                    // refresh the known AP instead of adding it again
                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).resetTTL(5);
                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setRssi(apList.get(i).getRssi());
                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setEncrpytType(apList.get(i).getEncrpytType());
                }
            }
        }

        // age out APs that were not seen for several scans
        for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
            mWlanScanObjs_2G.get(loop).decreaseTTL();
            if (mWlanScanObjs_2G.get(loop).getTTL() == 0) {
                mWlanScanObjs_2G.remove(loop);
                loop--;
            }
        }

        sortAPByRSSI();
        ScanObj.CompareFlag = false;

        // drop duplicate entries
        for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
            // Only entries with a non-empty SSID are deduplicated; the last copy is removed, and
            // when it sat at the current index the index steps back so the entry that moved into
            // that slot is checked.
            if (mWlanScanObjs_2G.get(loop).getSSID().length() != 0) {
                if (mWlanScanObjs_2G.indexOf(mWlanScanObjs_2G.get(loop)) != mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop))) {
                    int index = mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop));
                    mWlanScanObjs_2G.remove(mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop)));
                    if (index == loop) {
                        loop--;
                        continue;
                    }
                }
            }
        }
        // A fresh adapter is bound on each update, then the list height is recomputed from its
        // children.
        mWlanArrayList_2G = mParseScanObj.getArrayList(mWlanScanObjs_2G, 2);
        mWlanAdapter_2G = new ListBaseAdapter(this, mWlanArrayList_2G, 2);
        mWlanScanListView_2G.setAdapter(mWlanAdapter_2G);
        mWlanScanListView_2G.setVisibility(View.VISIBLE);

        mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_2G);
    }

    public void updateWlan2GScanUI() {
        // Device-side 2.4G results for band 0 replace the BLE list; the merge and aging follow
        // updateWlan2GScanUI_AP.
        setVisibleListBle(false);
        List<ScanObj> apList = mBTConfig.getWlanScanResults(0);

        ScanObj.CompareFlag = true;
        for (int i = 0; i < apList.size(); i++) {
            if (!apList.get(i).getMac().equals("00:00:00:00:00:00")) {
                if (!mWlanScanObjs_2G.contains(apList.get(i))) {
                    mWlanScanObjs_2G.add(apList.get(i));
                } else {

                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).resetTTL(5);
                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setRssi(apList.get(i).getRssi());
                    mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setEncrpytType(apList.get(i).getEncrpytType());
                }
            }
        }

        for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
            mWlanScanObjs_2G.get(loop).decreaseTTL();
            if (mWlanScanObjs_2G.get(loop).getTTL() == 0) {
                mWlanScanObjs_2G.remove(loop);
                loop--;
            }
        }

        sortAPByRSSI();
        ScanObj.CompareFlag = false;

        for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
            if (mWlanScanObjs_2G.get(loop).getSSID().length() != 0) {
                if (mWlanScanObjs_2G.indexOf(mWlanScanObjs_2G.get(loop)) != mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop))) {
                    int index = mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop));
                    mWlanScanObjs_2G.remove(mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop)));
                    if (index == loop) {
                        loop--;
                    }
                }
            }
            // Every entry left in the 2.4G list is tagged band 0, including 5G entries merged
            // earlier.
            mWlanScanObjs_2G.get(loop).setBand((byte) 0);
        }
        mWlanArrayList_2G = mParseScanObj.getArrayList(mWlanScanObjs_2G, 2);
        mWlanAdapter_2G = new ListBaseAdapter(this, mWlanArrayList_2G, 2);
        mWlanScanListView_2G.setAdapter(mWlanAdapter_2G);
        mWlanScanListView_2G.setVisibility(View.VISIBLE);

        mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_2G);

        if (show_wifi_list_2) {

            LogUtils.e("Scan wifi: Keep Searching and updating WiFi AP");
            show_wifi_list_2 = false;
        }

        // The first result after show_wifi_list logs the choose prompt and arms show_wifi_list_2,
        // which the next result clears.
        if (show_wifi_list) {

            LogUtils.e("Scan wifi: Please choose target AP to connect");
            show_wifi_list_2 = true;
            show_wifi_list = false;
        }

    }

    public void updateWlan5GScanUI() {
        setVisibleListBle(false);
        // when both bands are enabled, 5G results are merged into the 2.4G list
        if ((mCheckBTConfigStateTimer.wlan2GEnabled == 1) && (mCheckBTConfigStateTimer.wlan5GEnabled == 1)) {
            // 5G results are merged into the 2.4G list tagged band 1, so a single list shows both
            // bands.
            List<ScanObj> apList = mBTConfig.getWlanScanResults(1);

            ScanObj.CompareFlag = true;
            for (int i = 0; i < apList.size(); i++) {
                if (!apList.get(i).getMac().equals("00:00:00:00:00:00")) {
                    if (!mWlanScanObjs_2G.contains(apList.get(i))) {
                        apList.get(i).setBand((byte) 1);
                        mWlanScanObjs_2G.add(apList.get(i));
                    } else {

                        mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).resetTTL(5);
                        mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setRssi(apList.get(i).getRssi());
                        mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setEncrpytType(apList.get(i).getEncrpytType());
                        mWlanScanObjs_2G.get(mWlanScanObjs_2G.indexOf(apList.get(i))).setBand((byte) 1);
                    }
                }
            }

            for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
                mWlanScanObjs_2G.get(loop).decreaseTTL();
                if (mWlanScanObjs_2G.get(loop).getTTL() == 0) {
                    mWlanScanObjs_2G.remove(loop);
                    loop--;
                }
            }

            sortAPByRSSI();
            ScanObj.CompareFlag = false;

            for (int loop = 0; loop < mWlanScanObjs_2G.size(); loop++) {
                if (mWlanScanObjs_2G.get(loop).getSSID().length() != 0) {
                    if (mWlanScanObjs_2G.indexOf(mWlanScanObjs_2G.get(loop)) != mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop))) {
                        int index = mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop));
                        mWlanScanObjs_2G.remove(mWlanScanObjs_2G.lastIndexOf(mWlanScanObjs_2G.get(loop)));
                        if (index == loop) {
                            loop--;
                        }
                    }
                }
            }
            mWlanArrayList_2G = mParseScanObj.getArrayList(mWlanScanObjs_2G, 2);
            mWlanAdapter_2G = new ListBaseAdapter(this, mWlanArrayList_2G, 2);
            mWlanScanListView_2G.setAdapter(mWlanAdapter_2G);
            mWlanScanListView_2G.setVisibility(View.VISIBLE);

            mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_2G);
        } else {
            // With only one band enabled, 5G results go to their own list and every entry is
            // tagged band 1.
            List<ScanObj> apList = mBTConfig.getWlanScanResults(1);

            ScanObj.CompareFlag = true;
            for (int i = 0; i < apList.size(); i++) {
                if (!apList.get(i).getMac().equals("00:00:00:00:00:00")) {
                    if (!mWlanScanObjs_5G.contains(apList.get(i))) {
                        mWlanScanObjs_5G.add(apList.get(i));
                    } else {

                        mWlanScanObjs_5G.get(mWlanScanObjs_5G.indexOf(apList.get(i))).resetTTL(5);
                        mWlanScanObjs_5G.get(mWlanScanObjs_5G.indexOf(apList.get(i))).setRssi(apList.get(i).getRssi());
                        mWlanScanObjs_5G.get(mWlanScanObjs_5G.indexOf(apList.get(i))).setEncrpytType(apList.get(i).getEncrpytType());
                    }
                }
            }

            for (int loop = 0; loop < mWlanScanObjs_5G.size(); loop++) {
                mWlanScanObjs_5G.get(loop).decreaseTTL();
                if (mWlanScanObjs_5G.get(loop).getTTL() == 0) {
                    mWlanScanObjs_5G.remove(loop);
                    loop--;
                }
            }

            sortAPByRSSI_5G();
            ScanObj.CompareFlag = false;

            for (int loop = 0; loop < mWlanScanObjs_5G.size(); loop++) {
                if (mWlanScanObjs_5G.get(loop).getSSID().length() != 0) {
                    if (mWlanScanObjs_5G.indexOf(mWlanScanObjs_5G.get(loop)) != mWlanScanObjs_5G.lastIndexOf(mWlanScanObjs_5G.get(loop))) {
                        int index = mWlanScanObjs_5G.lastIndexOf(mWlanScanObjs_5G.get(loop));
                        mWlanScanObjs_5G.remove(mWlanScanObjs_5G.lastIndexOf(mWlanScanObjs_5G.get(loop)));
                        if (index == loop) {
                            loop--;
                        }
                    }
                }
                mWlanScanObjs_5G.get(loop).setBand((byte) 1);
            }
            mWlanArrayList_5G = mParseScanObj.getArrayList(mWlanScanObjs_5G, 2);
            mWlanAdapter_5G = new ListBaseAdapter(this, mWlanArrayList_5G, 2);
            mWlanScanListView_5G.setAdapter(mWlanAdapter_5G);
            mWlanScanListView_5G.setVisibility(View.VISIBLE);

            mListViewHeigth.setListViewHeightBasedOnChildren(mWlanScanListView_5G);
        }

    }

    public void updateExtendedAPInfoUI() {
        // Device reports are ignored while an ACK is awaited or a scan runs; otherwise the first
        // reported AP names the UI and decides the connect status.
        if (!mWaitForConnectACK && !mIsDoingScanWlan) {

            mExtendAPScanObjs.clear();
            List<ScanObj> apList = mBTConfig.getExtendAPObjs();
            for (int i = 0; i < apList.size(); i++) {
                if (apList.get(i) != null) {
                    // An entry with configure status 0 ends the method before the UI or connect
                    // status is touched.
                    if (apList.get(i).getConfigureStatus() == 0) {
                        return;

                    }

                    mExtendAPScanObjs.add(apList.get(i));
                }
            }
            byte connectStatus = mExtendAPScanObjs.get(0).getConnectStatus();
            String SSID = mExtendAPScanObjs.get(0).getSSID();
            String MAC = mExtendAPScanObjs.get(0).getMac();
            byte Encrpyt = mExtendAPScanObjs.get(0).getEncrpytType();
            int rssi = mExtendAPScanObjs.get(0).getRssi();
            if (ap_info_name != null)
            {
                ap_info_name.setText(SSID);
            }
            judgeConnectStatus(SSID);
        }
    }

    private void judgeConnectStatus(String SSID) {
        // Status 4 counts as connected, 15 as a wrong key, and every other value as a failure;
        // isConnectingWifi is cleared first so stopWaiting can close the dialog again.
        byte connectStatus = mExtendAPScanObjs.get(0).getConnectStatus();
        isConnectingWifi = false;
        if (connectStatus == 4) {
            connectToAPOK();
        } else if (connectStatus == 15) {

            if (ap_info_rssi != null)
                ap_info_rssi.setImageResource(R.drawable.strength_disconnection);
            wrongKeyForAP(SSID);
        } else {

            if (ap_info_rssi != null)
            ap_info_rssi.setImageResource(R.drawable.strength_disconnection);
            connectToAPFail();
        }
    }

    public void setAPDisconnectOnUI(String SSID, byte Encrpyt)
    {
        // Builds a placeholder entry with empty MAC and RSSI 0 for the AP being joined; it has no
        // effect while an ACK is awaited or the screen is finishing.
        if (!mWaitForConnectACK && !isFinishing()) {
            mExtendAPScanObjs.clear();
            ScanObj ap = new ScanObj(SSID, "", 0, Encrpyt, (byte) 0, (byte) 1);
            mExtendAPScanObjs.add(ap);
            mExtendAPArrayList = mParseScanObj.getArrayList(mExtendAPScanObjs, 3);
            mExtendAPAdapter = new ListBaseAdapter(this, mExtendAPArrayList, 3);
        }
    }

    public void showAPConnectDialog(byte band, int position, int pos_base) {
        LogUtils.d("On showAPConnectDialog");
        // Same branching as showHomeAP_Dialog, but the gateway password is read again and the
        // chosen row's band and pos_base are carried along.
        String gwId = AppTokenManager.getInstance().getGatewayPw(context);
        if (TextUtils.isEmpty(gwId)) {
            LogUtils.d("Jump to reconnect");
            if (mMode == MODE_RECONNECT && mUserReconnect != null) {
               sendConfigMqttServer(mUserReconnect.getUser(),ApiSecurity.decrypt(mUserReconnect.getPw(), "YOUR_MQTT_DECRYPT_KEY"));
            }
            showDialogConnectWifi(band,position,pos_base);
        }
        else {
            String[] mac = mSavedBTName.split("_");
            if(mac.length>=3){
               callGetMqttAcc(mac[2],band,position,pos_base);
            }else {
                AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.device_name_invalid));
            }
        }
    }

    private void showDialogConnectWifi(byte band, int position, int pos_base) {
        // The AP's band, encryption, SSID and MAC are captured when the dialog opens, so plain
        // confirm uses them even if mScanObj changes later.
        byte extendAPWlanBand = mScanObj.getBand();
        byte extendAPEncrpyt = mScanObj.getEncrpytType();
        String extendSSID = mScanObj.getSSID();
        String extendAPMac = mScanObj.getMac();
        String key = "";
        // With CONFIG_SAVE_AP_PWD the dialog is pre-filled with the password saved under this AP's
        // MAC.
        if (GlobalConfig.CONFIG_SAVE_AP_PWD) {
            key = mSharePref.getString(extendAPMac, "");
        }
        WifiDialog fragment = WifiDialog.Companion.newInstance(extendSSID, key, mSavedBTName);
        fragment.setMMode(mMode);
        fragment.setOnConfirmListener(new WifiDialog.OnConfirmListener() {
            @Override
            public void onConfirmed(String key, EditText editText) {
                if (editText != null)
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);

                sendCommand2(editText, extendAPEncrpyt, extendAPWlanBand, pos_base, extendSSID, extendAPMac);
            }

            @Override
            public void onConfirmedWithServer(String mqttU, String mqttP, EditText editText) {
                if (TextUtils.isEmpty(mSavedBTName)) {
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.device_name_invalid));
                    return;
                }
                String[] hardwareSplit = mSavedBTName.split("_");
                if (hardwareSplit.length < 3) {
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.device_name_invalid));
                    return;
                }
                String hardware = hardwareSplit[2];
                String thingName = hardwareSplit[1];
                if (!thingName.isEmpty() && ThingType.AirPurifier.name().equals(mThingType)) {
                    if (thingName.equals("BA4")) {
                        mThingType = ThingType.AirPurifier_BA400.name();
                    } else if (thingName.equals("PO6")) {
                        mThingType = ThingType.AirPurifier_PO600.name();
                    } else if (thingName.equals("PO8")) {
                        mThingType = ThingType.AirPurifier_PO800.name();
                    } else {
                        mThingType = ThingType.AirPurifier.name();
                    }
                }
                addDeviceToService2(editText, mqttU, hardware, mThingType, band, position, pos_base);
            }

            @Override
            public void onCancel() {

            }
        });
        fragment.show(getSupportFragmentManager(), "wifidialog");
    }

    private void addDeviceToService2(EditText mEditConfirmPwd, String mqttU, String hardware, String mThingName, byte band, int position, int pos_base) {
        // Same registration as addDeviceToService; failure shows the Wi-Fi list again instead of
        // the search button.
        if (mAddSwService != null) {
            startWaiting(getString(R.string.creating_device), "", 40, getString(R.string.connect_timeout));
            mAddSwService.addBleToSiteWhere(hardware, mThingName, mqttU, new AddDeviceSiteWhereListener() {
                @Override
                public void onDeviceWifiAddSuccess(DeviceEntity deviceEntity) {
                    stopWaiting();
                    mDeviceAdd = deviceEntity;
                    handleDeviceResponse2(mEditConfirmPwd, deviceEntity, band, position, pos_base);
                }

                @Override
                public void onDeviceAddSwFailed(String message) {
                    stopWaiting();
                    AppUtils.showAlertMsg(context,
                            getString(R.string.notification),
                            message.isEmpty() ? getString(R.string.create_device_failed) : message, () -> show_WiFiList());
                }

                @Override
                public void onDeviceAddSwSuccess() {

                }
            });
        } else {
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.service_error));
        }
    }

    private void handleDeviceResponse2(EditText mEditConfirmPwd, DeviceEntity deviceEntity, byte band, int position, int pos_base) {
        HashMap<String, String> stringStringHashMap = deviceEntity.getConfigurationGatewayHashMap();
        // A device without configuration is deleted again; otherwise the server info is sent and,
        // for band 0 or 1, the AP profile follows through sendCommand2.
        if ((stringStringHashMap == null) || stringStringHashMap.isEmpty()) {
            deleteDevice(deviceEntity);
            AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.service_error));
        } else {
            String mMqttUser = AppUtils.getValueFromKey(stringStringHashMap, "mqttU");
            String mMqttPwd = ApiSecurity.decrypt(AppUtils.getValueFromKey(stringStringHashMap, "mqttP"), "YOUR_MQTT_DECRYPT_KEY");
            mTopicDevice = AppUtils.getValueFromKey(stringStringHashMap, "state_topic");
            sendConfigMqttServer(mMqttUser, mMqttPwd);
            switch (band) {
                case 0:
                case 1:
                    // An IndexOutOfBoundsException here deletes the new device and shows
                    // service_error.
                    try {
                        byte extendAPWlanBand = mScanObj.getBand();
                        sendCommand2(mEditConfirmPwd, mScanObj.getEncrpytType(), extendAPWlanBand, pos_base, mScanObj.getSSID(), mScanObj.getMac());
                    } catch (IndexOutOfBoundsException e) {
                        deleteDevice(deviceEntity);
                        LogUtils.e(e.getMessage());
                        AppUtils.showAlertMsg(this, getString(R.string.notification), getString(R.string.service_error));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void sendCommand2(EditText mEditConfirmPwd, byte extendAPEncrpyt, byte extendAPWlanBand, int pos_base, String extendSSID, String finalTargetAP_MAC) {
        boolean isValidKey = true;
        String targetAP_password = null;
        byte encryptType = 0;
        // Encryption codes: 0 open, 1 or 2 kept as they are, any other value sent as 1; the
        // password check uses the AP's raw encryption value.
        if (extendAPEncrpyt == 0) {

            encryptType = 0;
        } else {

            if (extendAPEncrpyt == 1) {
                encryptType = 1;
            } else if (extendAPEncrpyt == 2) {
                encryptType = 2;
            } else {
                encryptType = 1;
            }
            targetAP_password = mEditConfirmPwd.getText().toString();
            this.targetAP_password = targetAP_password;
            int ret = APPasswordCheck.checkWifiPassWord(targetAP_password.getBytes(), extendAPEncrpyt);
            // A rejected password is logged with a reason, WPA or WEP format for ret 0 and Invalid
            // Key otherwise, and a warning dialog is shown.
            if (ret != 1) {
                isValidKey = false;
                if (ret == 0 && extendAPEncrpyt == 1) {
                    Log.e(TAG, "WPA_WRONG_PASSWORD_FORMAT");
                } else if (ret == 0 && extendAPEncrpyt == 2) {
                    Log.e(TAG, "WEP_WRONG_PASSWORD_FORMAT");
                } else {
                    Log.e(TAG, "Invalid Key");
                }
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(BleVersion3Activity.this);
                builder.setTitle("Warning");
                builder.setMessage("The password is invalid!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                isValidKey = true;
            }
        }

        // pos_base 0: send the AP profile to the device, 1: show the AP as a QR code
        if (isValidKey && pos_base == 0) {
            // Same queueing as sendCommand: placeholder first, then a 30 s wait, then the profile
            // posted 2000 ms later.
            isConnectingWifi = true;
            mIsDoingConnectAP = false;
            mAPConnectedFlag = false;
            mChoiceForAdjust = POSITION_DEFAULT;
            mUIState = 53;
            isCheckPostiion = true;

            setAPDisconnectOnUI(extendSSID, encryptType);

            startWaiting_ConnectAP(getString(R.string.connect_to_device, extendSSID),
                    "waiting...", 30, getString(R.string.connect_timeout));

            mRemoteAPSSID = extendSSID;
            mRemoteAPMAC = finalTargetAP_MAC;

            byte finalEncryptType = encryptType;
            targetAP_password_prefs = targetAP_password;
            mNeedShowAPConnectedDialog = true;
            mWaitForConnectACK = true;
            show_fail_msg = false;
            String finalTargetAP_password = targetAP_password;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRemoteAPBuf = constructAPProfile(extendAPWlanBand, finalEncryptType, extendSSID,
                            finalTargetAP_MAC, finalTargetAP_password);
                    Cmd4BTConfigThread.sendAPProfileCmd(mRemoteAPBuf, mBTConfigHandler);
                }
            }, 2000);

        } else if (isValidKey && pos_base == 1) {
            targetAP_password_prefs = targetAP_password;
            String str = "";
            String SSID = extendSSID;
            if (extendAPEncrpyt == 0) {
                // Standard Wi-Fi QR text: SSID Home with WPA and password pass1234 gives
                // WIFI:S:Home;T:WPA;P:pass1234;;, and an open network omits T and P.
                str = "WIFI:S:" + SSID + ";;";
            } else if (extendAPEncrpyt == 1) {
                str = "WIFI:S:" + SSID + ";T:WPA;P:" + targetAP_password + ";;";
            } else if (extendAPEncrpyt == 2) {
                str = "WIFI:S:" + SSID + ";T:WEP;P:" + targetAP_password + ";;";
            }

            // UTF-8 character set and error correction level L; the 800 by 800 BitMatrix is copied
            // pixel by pixel into an RGB_565 bitmap, black for set modules.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            QRCodeWriter writer = new QRCodeWriter();
            try {
                BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, 800, 800, hints);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                mWlanScanListView_2G.setVisibility(View.INVISIBLE);
                mBTConfig.setBTConfigState(-1);
                show_qrcode_image(bmp);
            } catch (WriterException e) {
                Log.e("QR ERROR", "" + e);
                e.printStackTrace();
            }
        }

    }

    public void show_qrcode_image(Bitmap bmp) {
        // Clears return_bnt_state.
        return_bnt_state = false;
    }

    public void close_dialog() {
        // Dismisses and forgets both dialogs, so a second call does nothing.
        if (alertDialog_pwd != null) {
            alertDialog_pwd.dismiss();
            alertDialog_pwd = null;
        }
        if (alertDialog_custom_dialog != null) {
            alertDialog_custom_dialog.dismiss();
            alertDialog_custom_dialog = null;
        }
    }


    private void connectToAPOK()
    {
        // Marks the AP as connected, which blocks the wrong-key and failure handlers, and hides
        // both AP lists.
        mAPConnectedFlag = true;

        mWlanScanListView_2G.setVisibility(View.INVISIBLE);
        mWlanScanListView_5G.setVisibility(View.INVISIBLE);

        if (mWaitForConnectACK_2)
        {
            APConfig_info();
            mWaitForConnectACK_2 = false;
        }

        // With CONFIG_POSITION_DETECTION the RSSI is shifted by 100 before ranging, so -55 dBm
        // becomes 45 and is compared with the stored high and low thresholds.
        int extendAPRSSI = mExtendAPScanObjs.get(0).getRssi();

        if (GlobalConfig.CONFIG_POSITION_DECTECTION)
        {
            int mHighRssi = mSharePref.getInt(GlobalConfig.KEY_HIGH_RSSI, GlobalConfig.DEFAULT_HIGH_RSSI);
            int mLowRssi = mSharePref.getInt(GlobalConfig.KEY_LOW_RSSI, GlobalConfig.DEFAULT_LOW_RSSI);
            int rangeIndex = Rssi2Position.getRssiRangeIndex((byte) (extendAPRSSI + 100), mHighRssi, mLowRssi);
            showPositionAdjustDialog(rangeIndex);
            byte extendAPStrength = mParseScanObj.parseWifiStrength(extendAPRSSI);
            if (ap_info_rssi != null)
                ap_info_rssi.setImageResource(mParseScanObj.getStrengthDrawable(extendAPStrength));
        }
        else
        {
            // Without position detection, only the first connected report passes; later ones
            // return before stopWaiting.
            if (!mNeedShowAPConnectedDialog)
            {
                return;
            }
            else
            {
                mNeedShowAPConnectedDialog = false;
            }
            String SSID = mExtendAPScanObjs.get(0).getSSID();
            String MAC = mExtendAPScanObjs.get(0).getMac();
            byte Encrpyt = mExtendAPScanObjs.get(0).getEncrpytType();
        }
        stopWaiting();
    }


    protected void showPositionAdjustDialog(int rangeIndex) {
        final int index = rangeIndex;
        // Skipped when the user went back to the BLE screen, when the RSSI falls in no range
        // (index -1), or when mChoiceForAdjust equals POSITION_CANCEL.
        if (mClickBackToBTUI)
            return;

        if (index == -1)
            return;

        if (mChoiceForAdjust == POSITION_CANCEL)
            return;

        // Records the range index and state 80 and suppresses the wait-online dialog.
        mNeedShowWaitOnlineDialog = false;

        mUIState = 80;

        mPositionIndex = index;
    }


    private void wrongKeyForAP(String SSID) {
        // Acts only while no connection is marked, an AP was sent and the UI state is not 48, 49,
        // 65 or 54; it records state 64 and consumes isCheckPostiion so the dialog shows once.
        if (!mAPConnectedFlag) {

            if (mRemoteAPSSID != null) {
                if ((mUIState != 48)
                        && (mUIState != 49)
                        && (mUIState != 65)
                        && (mUIState != 54)) {

                    mUIState = 64;
                    if (isCheckPostiion) {

                        isCheckPostiion = false;
                        isConnectingWifi = false;

                        stopWaiting();
                        // The device created for this attempt is deleted before the dialog, so
                        // retrying registers it again.
                        deleteDevice(mDeviceAdd);

                        if (isFinishing()) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(BleVersion3Activity.this);

                        builder.setTitle("Warning");
                        builder.setMessage("The password is wrong!");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (GlobalConfig.CONFIG_SAVE_AP_PWD) {
                                    // forget the saved password of this AP
                                    SharedPreferences.Editor editor = mSharePref.edit();

                                    editor.putString(mRemoteAPMAC, "");

                                    editor.commit();
                                }
                                dialog.dismiss();

                                // OK returns to the device-side AP list, states 44 or 39 as in the
                                // cancel path, with a 30 s scan wait if the list is not ready.
                                if (mCheckBTConfigStateTimer.wlan2GEnabled == 0 && mCheckBTConfigStateTimer.wlan5GEnabled == 1) {
                                    mBTConfig.setBTConfigState(44);
                                    mWlanScanListView_5G.setVisibility(View.VISIBLE);
                                } else {
                                    mBTConfig.setBTConfigState(39);
                                    mWlanScanListView_2G.setVisibility(View.VISIBLE);
                                }
                                show_wifi_list = true;
                                isHomeAP_exist = false;
                                if (!BTConfig.wifi_list_ready) {
                                    startWaiting(getString(R.string.scan_wifi), "Waiting...", 30, getString(R.string.scan_timeout));
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
    }

    private void connectToAPFail()
    {
        // Same guards as wrongKeyForAP, also skipping after a wrong key (state 64) and in states
        // 80 or 81; show_fail_msg makes APConfig_info stop at once.
        if (!mAPConnectedFlag)
        {

            if (mRemoteAPSSID != null)
            {
                if ((mUIState != 48)
                    && (mUIState != 49)
                    && (mUIState != 64)
                    && (mUIState != 65)
                    && (mUIState != 54))
                {

                    if (mUIState != 80
                            && mUIState != 81)
                    {
                        if (isCheckPostiion)
                        {
                            show_fail_msg = true;

                            isCheckPostiion = false;

                            stopWaiting();
                            deleteDevice(mDeviceAdd);

                            if (isFinishing()) return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(BleVersion3Activity.this);

                            builder.setTitle(getString(R.string.service_error));
                            builder.setMessage(getString(R.string.connect_wifi_fail));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (mCheckBTConfigStateTimer.wlan2GEnabled == 0 && mCheckBTConfigStateTimer.wlan5GEnabled == 1) {
                                        mBTConfig.setBTConfigState(44);
                                        mWlanScanListView_5G.setVisibility(View.VISIBLE);
                                    } else {
                                        mBTConfig.setBTConfigState(39);
                                        mWlanScanListView_2G.setVisibility(View.VISIBLE);
                                    }
                                    show_wifi_list = true;
                                    isHomeAP_exist = false;

                                    if (!BTConfig.wifi_list_ready)
                                        startWaiting(getString(R.string.scan_wifi), "Waiting...", 30, getString(R.string.scan_timeout));
                                }
                            });

                            builder.create().show();
                        }
                    }
                }
            }
        }
    }

    // profile layout: [0] band, [1] encryption, [2..33] SSID, [34..39] BSSID, [40..] password
    private byte[] constructAPProfile(byte wlanBand, byte encryptType, String SSID,
                                      String APMAC, String key)
    {
        // 104 bytes gives room for 64 password bytes after offset 40; unused bytes stay zero, and
        // open networks leave the whole password area zero, e.g. SSID Home fills bytes 2 to 5
        // only.
        byte[] buf = new byte[104];
        byte[] byteSSID = SSID.getBytes();
        byte[] byteMAC = MacToByteArray(APMAC);

        buf[0] = wlanBand;
        buf[1] = encryptType;
        System.arraycopy(byteSSID, 0, buf, 2, byteSSID.length);
        System.arraycopy(byteMAC, 0, buf, 34, byteMAC.length);

        if (encryptType != 0) {
            byte[] bytePassword = key.getBytes();
            System.arraycopy(bytePassword, 0, buf, 40, bytePassword.length);
        }
        return buf;
    }

    private byte[] MacToByteArray(String MAC) {

        // A null, empty or colon-free string gives six zero bytes; otherwise each colon-separated
        // part is parsed as hex, so 0A:FF gives bytes 0x0A and 0xFF (-1 as a signed byte).
        if ((MAC == null) || MAC.isEmpty() || (!MAC.contains(":"))) {
            return new byte[6];
        }
        String[] macAddress = MAC.split(":");
        byte[] macAddressBytes = new byte[macAddress.length];

        for (int i = 0; i < macAddress.length; i++) {
            String hex = macAddress[i].substring(0);
            int b = Integer.parseInt(hex, 16);
            macAddressBytes[i] = (byte) b;

        }
        return macAddressBytes;
    }

    public void startWaiting(String msg, String title, int timeout_sec, String timeout_msg) {
        // Replaces any showing progress dialog, sleeping 400 ms on the calling thread after
        // dismissing it.
        if (isDestroyed()) return;
        if ((pd != null) && (pd.isShowing())) {
            pd.dismiss();

            try {
                Thread.sleep(400L);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The cancel action resets BTConfig state to -1, shows the search button, and cancels the
        // timer and the device list alert.
        pd = new BleProgressDialog(this, msg, () -> {
                try {

                    mBTConfig.setBTConfigState(-1);
                    show_home_button();

                    if (wait_timer != null) {
                        wait_timer.cancel();
                        wait_timer = null;
                    }
                } catch (Exception e) {
                    LogUtils.e("reset target BT error");
                }

                if (deviceList_alert != null) {
                    deviceList_alert.cancel();
                    deviceList_alert = null;
                }
            }
            , true);
        pd.setCancelable(false);

        pd.show();

        if (wait_timer != null) {
            wait_timer.cancel();
            wait_timer = null;
        }
        // a timeout of 0 means no timeout
        if (timeout_sec == 0) {
            return;
        }
        wait_timer = new Timer(true);

        WaitTimerStopTask task = new WaitTimerStopTask();
        task.setMsg(timeout_msg);
        if (timeout_sec > 0) {
            wait_timer.schedule(task, timeout_sec * 1000);
        } else {
            wait_timer.schedule(task, 60000);
        }
    }

    public void startWaiting_ConnectAP(String msg, String title, int timeout_sec, String timeout_msg) {
        // Same as startWaiting, except that the dialog gets false as its last argument and a timer
        // is always scheduled: 0 or less waits 60000 ms.
        if (isDestroyed()) return;
        if ((pd != null) && (pd.isShowing())) {
            pd.dismiss();

            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        pd = new BleProgressDialog(this, msg, () -> {
                try {

                    mBTConfig.setBTConfigState(-1);
                    show_home_button();

                    if (wait_timer != null) {
                        wait_timer.cancel();
                        wait_timer = null;
                    }
                } catch (Exception e) {
                    LogUtils.e("reset target BT error");
                }

                if (deviceList_alert != null) {
                    deviceList_alert.cancel();
                    deviceList_alert = null;
                }
            }, false);
        pd.setCancelable(false);

        pd.show();

        if (wait_timer != null) {
            wait_timer.cancel();
            wait_timer = null;
        }

        wait_timer = new Timer(true);

        WaitTimerStopTask task = new WaitTimerStopTask();
        task.setMsg(timeout_msg);
        if (timeout_sec > 0) {
            wait_timer.schedule(task, timeout_sec * 1000);
        } else {
            wait_timer.schedule(task, 60000);
        }
    }

    /**
     * Runs on the Timer's thread when a wait expires; UI work is posted with runOnUiThread.
     */
    public class WaitTimerStopTask extends TimerTask {

        private String msg = "";

        public void setMsg(String assignMsg) {
            msg = assignMsg;
        }

        @Override
        public void run() {
            try {
                // An empty message means no alert; otherwise a pending BLE scan is cancelled in
                // state -1, any other state is reset to -1, and a timeout dialog follows.
                if ((wait_timer != null) && (msg.length() > 0)) {

                    if(mBTConfig.getBTConfigState() == -1) {
                        mBTConfig.getBTBle().cancelBTScan();
                    } else {
                        mBTConfig.setBTConfigState(-1);
                    }
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        AcceptDialog dialog = AcceptDialog.newInstance(getString(R.string.notification), msg, getString(R.string.ok));
                        dialog.setConfirmListener(() -> {
                            // Only the literal texts Scan Timeout and Connection Timeout reset the
                            // state again on OK; the message is cleared afterwards.
                            if (msg.equals("Scan Timeout") || msg.equals("Connection Timeout")) {
                                mBTConfig.setBTConfigState(-1);
                                show_home_button();
                            }
                            msg = "";
                            if (deviceList_alert != null) {
                                deviceList_alert.cancel();
                                deviceList_alert = null;
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "Warning");
                    });
                }
            } catch (Exception ignore) {
                LogUtils.e("Timeout error");
            }
            // Always runs, even when no alert was shown, so an expired wait closes its dialog.
            stopWaiting();
        }
    }

    public void stopWaiting() {
        // Callable from any thread: the dismiss is sent to handler_pd, which ignores it while a
        // Wi-Fi connection is in progress.
        if (handler_pd != null) {
            handler_pd.sendEmptyMessage(0);
        }

        if (wait_timer != null) {
            wait_timer.cancel();
            wait_timer = null;
        }
    }

    private void releaseHandler() {
        // Removes pending UI messages, stops the status timer, drops BTConfig and the worker
        // handler, interrupts the worker and the server-info thread, and clears handler_pd.
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }
        if (mCheckBTConfigStateTimer != null) {
            mCheckBTConfigStateTimer.stopCheckStatusTimer();
            mCheckBTConfigStateTimer = null;
        }
        mBTConfig = null;

        if (mBTConfigHandler != null) {
            mBTConfigHandler.removeCallbacksAndMessages(null);
            mBTConfigHandler = null;
        }

        if (mBTConfigThread != null) {
            mBTConfigThread.interrupt();
            mBTConfigHandler = null;
        }
        if (mThreadConfig != null) {
            mThreadConfig.interrupt();
            mThreadConfig = null;
        }
        if (handler_pd != null) {
            handler_pd.removeCallbacksAndMessages(null);
            handler_pd = null;
        }
    }

    private BroadcastReceiver receiverBle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter off shows the turn-on prompt again; adapter on asks for location permission,
            // whose grant restarts the scan.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        showBlePermission(BluetoothAdapter.getDefaultAdapter());
                        break;
                    case BluetoothAdapter.STATE_ON:
                        askPermissionLocation();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void disableBle() {
        // Turns the default adapter off only when it is on.
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bleAdapter.isEnabled()) {
            bleAdapter.disable();
        }
    }

    private void deleteDevice(DeviceEntity mDeviceDisconnect) {
        // The add fragment's cleanup runs only when it exists, the screen is not finishing and a
        // gateway password is stored; the service delete always follows when the service exists.
        if (fragmentAddZigbee != null && !isFinishing() && AppTokenManager.getInstance().getGatewayPw(context) != null && !AppTokenManager.getInstance().getGatewayPw(context).isEmpty()) {
            fragmentAddZigbee.deleteThingWhenConfigFail();
        }
        if (mAddSwService != null) {
            mAddSwService.deleteDevice(mDeviceDisconnect);
        }
    }

    private void callGetMqttAccInstant(String mac) {
        // 30 s wait with config_timeout while the thing service returns an MQTT account for the
        // hardware id; an empty response or any error shows service_error.
        startWaiting_ConnectAP(getString(R.string.getting_config), "waiting...", 30, getString(R.string.config_timeout));
        ApiCallListener.callApi(this, ApiUtils.getThingService(getServerOpenHabIp()).getAccMqttForDevice(new MqttAccountOH(mac)), "MqttAccount", new ApiResponseListener<String>() {

            @Override
            public void success(String eventType, String response) {
                if (TextUtils.isEmpty(response)) {
                    stopWaiting();
                    showError(getString(R.string.service_error));
                } else {
                    // The hardware id is sent as the MQTT user and the response as the password,
                    // and the Wi-Fi dialog opens 3000 ms later.
                    sendConfigMqtt(mac, response);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopWaiting();
                            showDialogConnectWifi();
                        }
                    }, 3000);
                }
            }

            @Override
            public void error(String errorType, String errorCode) {
                stopWaiting();
                showError(getString(R.string.service_error));
            }

            @Override
            public void failure(String eventType, String errorCode) {
                stopWaiting();
                showError(getString(R.string.service_error));
            }
        }, "");
    }

    private void callGetMqttAcc(String mac, byte band, int position, int pos_base) {
        // Same as callGetMqttAccInstant, but it reopens the AP dialog for the chosen row.
        startWaiting_ConnectAP(getString(R.string.getting_config), "waiting...", 30, getString(R.string.config_timeout));
        ApiCallListener.callApi(this, ApiUtils.getThingService(getServerOpenHabIp()).getAccMqttForDevice(new MqttAccountOH(mac)), "MqttAccount", new ApiResponseListener<String>() {

            @Override
            public void success(String eventType, String response) {
                if (TextUtils.isEmpty(response)) {
                    stopWaiting();
                    showError(getString(R.string.service_error));
                } else {
                    sendConfigMqtt(mac, response);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopWaiting();
                            showDialogConnectWifi(band, position, pos_base);
                        }
                    }, 3000);
                }
            }

            @Override
            public void error(String errorType, String errorCode) {
                stopWaiting();
                showError(getString(R.string.service_error));
            }

            @Override
            public void failure(String eventType, String errorCode) {
                stopWaiting();
                showError(getString(R.string.service_error));
            }
        }, "");
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgMqttData msg) {
        // POSTING mode runs this on the thread that posted the event. Payloads are ignored until a
        // peripheral name with at least three underscore parts is known, since its third part is
        // the id to match.
        if ((msg == null) || (msg.getPayload() == null)) return;
        String mess = new String(msg.getPayload());
        if (TextUtils.isEmpty(mess)) return;
        if ((mSavedBTName == null) || mSavedBTName.isEmpty()) return;
        if (!mSavedBTName.contains("_")) return;
        String hardwareSplit[] =  mSavedBTName.split("_");
        if(hardwareSplit.length<3){
            return;
        }
        String mReportId = hardwareSplit[2];
        LogUtils.e("onDeviceOtherDisplayValue: " + msg.getTopic() + "   " + mReportId + "   " + mess);
        try {
            MqttMsgInfo info = new Gson().fromJson(mess, MqttMsgInfo.class);
            HashMap<String, String> values = info.getValuesHash();
            // ONLINE counts only for telemetry whose thing token contains the hardware id and
            // whose status value is ONLINE.
            if (info.getType().equals("telemetry")
                    && info.getThing_token().contains(mReportId)) {
                if (values.containsKey("status") && values.get("status").equals("ONLINE")) {
                    LogUtils.e("onDeviceOtherDisplayValue: " + "=================================    ONLINE");
                    isDeviceOnline = true;
                }
            }
        } catch (Exception e) {
            // payload is not valid JSON: fall back to plain text matching
            if (mess.contains(mReportId) && mess.contains("ONLINE") && mess.contains("telemetry")) {
                LogUtils.e("onDeviceOtherDisplayValue: " + "=================================    ONLINE");
                isDeviceOnline = true;
            }
        }
    }

    private void startCheckConfig() {
        // Starts a 60 s countdown ticking each second; ONLINE on a tick ends it with success and,
        // when flagged, a version refresh.
        releaseTimer();
        mTimer = new CountDownTimer(TIMEOUT_WAIT_ONLINE, 1000) {
            @Override
            public void onTick(long l) {
                if (isDeviceOnline) {
                    releaseTimer();
                    dismissDialogConfig();
                    showDialogConfirm(getString(R.string.add_device_success));
                    if (needTellServerSaveVersion&&mOtaViewModel!=null&&mDeviceAdd!=null) {
                        mOtaViewModel.doRequestCallRefreshVersionDevice(mDeviceAdd);
                    }
                }
            }

            @Override
            public void onFinish() {
                // At the end, ONLINE still counts as success; otherwise config_device_fail is
                // shown and the new device is deleted.
                dismissDialogConfig();
                if (isDeviceOnline) {
                    releaseTimer();
                    showDialogConfirm(getString(R.string.add_device_success));
                } else {
                    releaseTimer();
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.config_device_fail));
                    deleteDevice(mDeviceAdd);
                }
            }
        }.start();
    }

    private void releaseTimer() {
        // Cancels and forgets the countdown so a later start or onDestroy does not leave two
        // running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void startMqtt(String topic) {
        // Without a gateway password and with no dashboard MQTT connection, a new connection
        // subscribes to the topic; in every other case the topic is only subscribed.
        if (isDestroyed()) return;
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(this))) {
            if (!DashboardActivity.isMqttDashBoardConnected) {
                startConnectMqtt("mqtt.example", true, topic);
            } else {
                MQTTServiceCommand.subscribe(context, true, topic);
            }
        } else {
            MQTTServiceCommand.subscribe(context, true, topic);
        }
    }

    private void showConfigDialog() {
        // Replaces any showing config dialog with a non-cancelable spinner and no cancel button;
        // dismissDialogConfig closes it.
        if ((mProgressDialog != null) && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog = new ProcessDialog.Builder(this)
                .setTitle("")
                .setMsg(getString(R.string.waiting_config_device))
                .showProgressBar(true)
                .showCancelButton(false)
                .build();
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void dismissDialogConfig() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    //connect mqtt
    private void startConnectMqtt(String host, boolean needAuth, String... topics) {
        if (topics == null) return;
        String openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "");
        String gwId = AppTokenManager.getInstance().getGatewayPw(context);
        MqttAccountServer mqttAccountServer = AppUtilsKotlin.INSTANCE.getAccountMqttServer(new Gson(), this);
        String mqttUser = mqttAccountServer.getMqttU();
        String mqttPassword = mqttAccountServer.getMqttP();
        String serverUrl = "ssl://" + openHabIp + ":8883";
        String openHabMqttUser = AppTokenManager.getInstance().getOpenHabUser(context);
        String openHabMqttPassword = AppTokenManager.getInstance().getOpenHabPw(context);
        MQTTServiceCommand.setMqttConfig(this, "ssl://mqtt.example:32123", mqttUser, mqttPassword,
                (!openHabIp.isEmpty() && !gwId.isEmpty()) ? "" : serverUrl, (!openHabIp.isEmpty() && !gwId.isEmpty()) ? "" : openHabMqttUser, (!openHabIp.isEmpty() && !gwId.isEmpty()) ? "" : openHabMqttPassword);
        MQTTServiceCommand.connectAndSubscribe(this, false, topics);
    }

    @Override
    public DeviceEntity getDevice() {
        return null;
    }

    public void stopDeviceMqttService() {
        //do nothing
    }

    /**
     * Checks a tapped or QR-matched peripheral against the home device list before connecting.
     */
    private final class CheckDeviceExist extends AsyncTask<Void, Void, DeviceEntity> {

        private ScanObj mScanObj;

        public CheckDeviceExist(ScanObj scanObj) {
            mScanObj = scanObj;
        }

        @Override
        protected void onPreExecute() {
            // Shows checking_device with timeout 0, so no timer is scheduled; doConnectDevice
            // later replaces this dialog.
            startWaiting(getString(R.string.checking_device), "", 0, "");
        }

        @Override
        protected DeviceEntity doInBackground(Void... voids) {
            // The third underscore part of the name is matched against each device's hardwareId; a
            // match also stores that device's mqttU and mqttP as reconnect credentials.
            String hardwareSplit[] = mScanObj.getSSID().split("_");
            if (hardwareSplit.length < 3) return null;
            String mReportId = hardwareSplit[2];
            if (TextUtils.isEmpty(mReportId)) return null;
            if (mListDevices != null && !mListDevices.isEmpty()) {
                synchronized (mListDevices) {
                    for (DeviceEntity device : mListDevices) {
                        HashMap<String, String> extendData = device.getConfigurationGatewayHashMap();
                        String hardwareId = AppUtils.getValueFromKey(extendData, "hardwareId");
                        if (mReportId.equals(hardwareId)) {
                            String mqttU = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "mqttU");
                            String mqttP = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "mqttP");
                            mUserReconnect = new UserReconnectBle(mqttU, mqttP);
                            return device;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DeviceEntity device) {
            // A device in deleting status blocks the connect; any other match switches to
            // MODE_RECONNECT and stops with device_exist_in_your_home when no gateway password is
            // stored; otherwise the connect goes ahead.
            if ((device != null) && "deleting".equals(device.getStatus())) {
                stopWaiting();
                AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.cannot_add_device_deleting));
            } else {
                if (device != null) {
                    mMode = MODE_RECONNECT;
                    if (gwId.isEmpty()) {
                        AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.device_exist_in_your_home));
                        stopWaiting();
                        return;
                    }
                }
                doConnectDevice(mScanObj);
            }
        }
    }

    private final class CheckMatchAsync extends AsyncTask<List<ScanObj>, Void, Void> {
        @Override
        protected Void doInBackground(List<ScanObj>... listScan) {
            // An empty batch returns without checking, and QrCodeAddDeviceService compares the
            // saved QR record with the batch while holding its lock.
            List<ScanObj> mBTScanObjs = listScan[0];
            if ((mBTScanObjs == null) || mBTScanObjs.isEmpty()) return null;
            synchronized (mBTScanObjs) {
                LogUtils.d("On Checking match qr code");
                QrCodeAddDeviceService.INSTANCE.checkHasQrDataScanObj(mQrCodeResult, mBTScanObjs,
                        scanObj -> handleWhenDeviceMatch(scanObj),
                        () -> showError());
            }
            return null;
        }

        private Void handleWhenDeviceMatch(ScanObj scanObj) {
            // Runs on the UI thread; a null match clears isCheckingMatch and shows connect_fail,
            // and a match goes through the same existence check as a tap.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (scanObj == null) {
                    isCheckingMatch = false;
                    AppUtils.showAlertMsg(BleVersion3Activity.this, getString(R.string.notification), getString(R.string.connect_fail));
                } else {
                    mCheckDeviceExist = new CheckDeviceExist(scanObj);
                    mCheckDeviceExist.execute();
                }
            });
            return null;
        }

        private Void showError() {
            // A miss clears isCheckingMatch so the next scan batch is checked again.
            isCheckingMatch = false;
            LogUtils.e("Cannot find Scanobj device");
            return null;
        }
    }
}

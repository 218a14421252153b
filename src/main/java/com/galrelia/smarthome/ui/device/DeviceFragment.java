/*
 * Shows the current home's devices as a two-column card grid, narrowed by a tab, a type chip or a
 * search text, and keeps each card's state in step with MQTT traffic. getListDevice loads the list
 * from the server, and the local database stands in when offline, after a failed call and for demo
 * accounts. handleSyncDevices joins rooms and icon types, handleInitDevice applies cached states,
 * starts the master lookups and subscribes topics, and displayDeviceAsync filters rows into
 * DeviceListAdapter. Static AsyncTasks match MQTT messages to mDeviceEntities by device token,
 * change entities in place and schedule redraws. EventBus messages about devices, rooms and
 * gateway liveness trigger reloads or bulk disconnect updates.
 */
package com.galrelia.smarthome.ui.device;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseActionDeviceFragment;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.config.Contants;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.DeviceCommandService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.event.device.MsgAddDevice;
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice;
import com.galrelia.smarthome.service.event.device.MsgGetStateNoGw;
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName;
import com.galrelia.smarthome.service.event.mqtt.MsgStateGateway;
import com.galrelia.smarthome.service.model.DeviceNameType;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.device.DeviceName;
import com.galrelia.smarthome.service.model.device.air.AirData;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownObject;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.ota.OtaFirmwareProgress;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.model.save.SensorEnvSave;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.MqttUserData;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService;
import com.galrelia.smarthome.service.mqtt.StateDeviceService;
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment;
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerFragment;
import com.galrelia.smarthome.ui.dialog.ContextMenuDialog;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.StringUtils;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.galrelia.smarthome.utils.demo.DemoDataUtils;
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration;
import com.galrelia.smarthome.utils.view.SearchEditText;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.quavidex.mqttservice.MQTTServiceCommand;
import net.quavidex.mqttservice.MQTTServiceCommandSw;
import net.quavidex.mqttservice.MQTTServiceReceiverSw;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Implements the adapter, chip-row, click and carousel callbacks itself. Most MQTT-driven entry
 * points (onDisplayValueSW, onDeviceOtherDisplayValue, onDisplayValueRefreshSW) are overrides of
 * BaseActionDeviceFragment, so the base class decides when and on which thread they run.
 */
public class DeviceFragment extends BaseActionDeviceFragment implements ItemClickListener,
    DeviceTypeAdapter.ItemClickListener,
    View.OnClickListener,
    DiscreteScrollView.OnItemChangedListener {

  private static final String TAG = "DeviceFragment";
  /**
   * TYPE_* are positions in the filter dialog's menu and MODE_* are values of mTabMode. They share
   * numbers but are compared in different places: TYPE_* against itemPos in showDialogFilter,
   * MODE_* in displayDeviceAsync.
   */
  private static final int TYPE_ALL = 0;
  private static final int MODE_END_DEVICE = 1;
  private static final int MODE_PHYSICAL_DEVICE = 2;
  private static final int TYPE_CONTROL = 1;
  private static final int TYPE_SENSOR = 2;
  private static final int TYPE_CONFIG = 3;
  /**
   * Names handed to ApiCallListener.callApi. refreshTokenCompleted compares the name it receives
   * against the same constant before re-issuing the call, so a changed name would stop the retry
   * after a token refresh.
   */
  private static final String API_NAME_GET_LIST_DEVICE = "GetListDevice";
  private static final String API_NAME_REMOVE_DEVICE_ROOM = "RemoveDeviceRoom";

  private View mRootView;

  private TextView mNumOfType, mNumOfDevice;
  private View layoutAddevice, layoutNoData, iSearchNotFound, iSearchScreen;

  private RecyclerView mListDevices;
  private DeviceListAdapter mDeviceAdapter;

  private RecyclerView mListTypeDevice;
  private DeviceTypeAdapter mDeviceTypeAdapter;

  private GridLayoutManager mLayoutManager;

  private ImageView btnAddDevice;
  private TextView tContentAddDevice, tNodataFound, tCancelSearch;
  private Button bAddDevice;
  private TabLayout mTabDevice;
  private CardView cardTab;
  /**
   * Starts in end-device mode, which matches setupTabs adding tabHome as the selected tab.
   */
  private int mTabMode = MODE_END_DEVICE;

  private SearchEditText searchView;

  private TextView titleDevice;

  private TabLayout.Tab tabHome;
  private TabLayout.Tab tabSmart;

  private MqttRefreshHandlerService mRefreshService;

  private DeviceViewModel mDeviceViewModel;

  // Init List data
  private List<DeviceEntity> mDeviceFromDb;
  /**
   * The raw list from the last successful server response. setTopic builds MQTT subscriptions from
   * this list rather than from mDeviceEntities.
   */
  private List<DeviceEntity> mListDeviceFromServer = new ArrayList<>();
  /**
   * The mDeviceEntities reference from the previous display pass. On the next pass it is handed to
   * refreshStateDevice together with the new list, and then replaced.
   */
  private List<DeviceEntity> mListCurrentDevice = new ArrayList<>();
  /**
   * The working device list read by the UI thread and by the background tasks, hence volatile.
   * Loads replace it wholesale, while MQTT handlers change its entities in place. Positions taken
   * from it are not adapter positions.
   */
  private volatile List<DeviceEntity> mDeviceEntities = new ArrayList<>();
  /**
   * mAreaRooms holds the rooms currently used to join devices. mLastAreaRooms keeps the last
   * server room list and is used when both mAreaRooms and the database come up empty.
   */
  private List<AreaEntity> mAreaRooms = new ArrayList<>();
  private List<AreaEntity> mLastAreaRooms = new ArrayList<>();
  /**
   * Snapshot of mDeviceEntities taken just before a server refresh. mergeOldData copies runtime
   * state out of it into the fresh entities and removes entries from it as it goes.
   */
  private List<DeviceEntity> oldDataDevice;

  /**
   * Written by the filter dialog together with mMenuBottomSelected, which is passed back to the
   * dialog so it reopens on the same item.
   */
  private DeviceUtils.DisplayDeviceType mTypeDevice = DeviceUtils.DisplayDeviceType.All;
  /**
   * The chip selected in the type row. displayDeviceAsync switches on it to narrow the list; All
   * falls to the gateway-only filter.
   */
  private DeviceNameType mCurrentDeviceType = DeviceNameType.All;
  private String mCurrentSearchName = "";

  /**
   * Adapter position of the card last toggled or opened. updateTurnOnOffState reads it when the
   * command service calls back, so it must be set before a command is sent.
   */
  private int mCurrentDeviceSelect = 0;

  /**
   * In-flight Retrofit calls, kept so cancelCallApi can cancel them and null them out.
   */
  private Call<DeviceEntityResponse> deviceApi;
  private Call<GetAreaEntityResponse> homeApi;
  private Call<AreaEntityResponse> roomApi;
  private Call<ListRoleResponse> roleApi;

  /**
   * Counts MQTT connection failures. The failure handler in onCreateView retries only while the
   * count is below 3.
   */
  private int countFailMqttSW = 0;
  private double mScreenSize = 0;
  private DeviceEntity mCurrentDeviceRemove;
  private int mMenuBottomSelected = TYPE_ALL;

  /**
   * True when the last non-search display produced at least one device. initData skips the server
   * load while it is true, and displayDeviceAsync calls refreshStateDevice only when it is set.
   */
  private boolean isLoaded = false;

  /**
   * Icon device types from IconDeviceTypeService. getListDevice runs the full room-and-type join
   * only when this list is not empty.
   */
  private List<IconDeviceType> mDeviceTypes = new ArrayList<>();
  /**
   * Debounce handler for rename events. onStop clears its queue and drops it, so a pending reload
   * never fires after the fragment stops.
   */
  private Handler mHandleRenameDevice;
  /**
   * The most recently started instance of each background task. releaseAsyncTask cancels only
   * these, not earlier instances that may still be running.
   */
  private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
  private FindMasterVirtualDevice mFindMasterVirtualDevice;
  private UpdateStateSpAsync mUpdateStateSpAsync;
  private FindMasterIrDevice mFindMasterIrDevice;

  private DeviceCommandService mDeviceCommandService;

  private String textNoDeviceFound;
  /**
   * Search-mode flag, set when the search field gains focus and cleared by cancel or back. It
   * switches displayDeviceAsync to text matching and changes which empty-state views
   * showNoDataLayout shows.
   */
  private boolean searchModeEnable;
  private String textAddDevice;

  /**
   * Home token read once in onCreateView and used for the list call and the LiveData queries.
   * getLatestHome and getListRoom read their own local copy instead.
   */
  private String homeToken;
  private AreaViewModel mAreaViewModel;
  private boolean isLoadDevice = false;
  /**
   * The visible range captured when a scroll starts, with two extra rows at the end. The fields
   * are volatile so other threads see the latest pair.
   */
  private volatile int startPosition, endPosition;

  /**
   * Listens on the local broadcast action set up in onStart. Only onMessageArrived does any work,
   * and only for payloads carrying OTA progress. The receiver is registered in onResume and
   * unregistered in onStop.
   */
  private MQTTServiceReceiverSw mMqttReceiver = new MQTTServiceReceiverSw() {
    @Override
    public void onMessageArrived(Context context, String topic, byte[] payload) {

      if (payload != null) {
        // Decodes the payload with the platform default charset.
        String strPayload = new String(payload);
        // Uses a plain substring test. Any payload containing the word is parsed as OTA progress
        // JSON, and a parse failure drops the message without logging.
        if (strPayload.contains("progress")) { //request OTA
          OtaFirmwareProgress otaFirmwareProgress;
          try {
            otaFirmwareProgress = new Gson().fromJson(strPayload, OtaFirmwareProgress.class);
          } catch (JsonParseException e) {
            return;
          }
          if (otaFirmwareProgress != null && otaFirmwareProgress.data != null) {
            if (otaFirmwareProgress.data.thing_token != null && mDeviceAdapter != null) {
              // A progress message only needs a thing token. The adapter marks every card for that
              // token as updating firmware and redraws it.
              mDeviceAdapter.updateStatusFirmUpdatingForDeviceAndNotify(otaFirmwareProgress.data.thing_token);
            }
          }

        }
      }
    }

    @Override
    public void onConnectionStatus(Context context, boolean isConnect) {

    }

    @Override
    public void onConnectionSuccessful(Context context, String serverURI) {

    }

    @Override
    public void onSubscriptionSuccessful(Context context, String topic, String mqttId) {

    }

    @Override
    public void onPublishSuccessful(Context context, String topic, String payload) {

    }

    @Override
    public void onSubscriptionError(Context context, String topic, String mqttId, Exception e) {

    }

    @Override
    public void onException(Context context, String message, Exception e) {

    }
  };

  private IntentFilter filter;

  @Override
  public void onStart() {
    super.onStart();
    // The filter is built here, before onResume registers the receiver. If onResume ran with a
    // null filter, registration would be skipped.
    filter = new IntentFilter();
    filter.addAction(MQTTServiceCommandSw.getBroadcastActionSw());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs the base-class setup for the progress dialog, the MQTT parameters and the quick actions
    // before any view exists.
    initProgressDialog();
    initParamForMQTT();
    initQuickAction();

    mDeviceFromDb = new ArrayList<>();
    oldDataDevice = new ArrayList<>();
    mDeviceEntities = new ArrayList<>();

    if (getActivity() != null) {
      // The refresh service singleton is only taken while the fragment is attached. While it is
      // null, onDisplayValueRefreshSW and the refresh branches of the async tasks return early.
      mRefreshService = MqttRefreshHandlerService.INSTANCE;
    }

    mScreenSize = getSizeScreen();

    // The callback passed in is updateTurnOnOffState. It flips the card at mCurrentDeviceSelect,
    // so a command must be sent only after that position is set.
    mDeviceCommandService = new DeviceCommandService(getActivity(), this::updateTurnOnOffState);
  }

  @Override
  public boolean onBackPressed() {
    // Returning true consumes the back press. While searching, back leaves search mode instead of
    // leaving the screen.
    if (searchModeEnable) {
      disableSearchMode();
      return true;
    }
    return false;
  }

  @Override
  public void onDestroy() {
    // Tears down the ViewModel work, disposes the command service and cancels the tracked
    // background tasks. Posted redraws may still run and then find the fragment destroyed.
    super.onDestroy();
    if (mDeviceViewModel != null) {
      mDeviceViewModel.destroy();
    }

    if (this.mDeviceCommandService != null) {
      this.mDeviceCommandService.dispose();
    }

    releaseAsyncTask();
  }

  public boolean isEnableSearchMode() {
    return searchModeEnable;
  }

  /**
   * cancel(true) interrupts the worker thread and suppresses onPostExecute. The doInBackground
   * bodies never check isCancelled, so a running scan may still finish its loop, and each field is
   * nulled so a second call does nothing.
   */
  private void releaseAsyncTask() {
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

  @Override
  protected boolean getDarkMode() {
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

    mRootView = inflater.inflate(R.layout.fragment_device, container, false);
    // The DeviceViewModel is scoped to this fragment, so onDestroy can destroy it without
    // affecting other screens.
    mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
    homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
    // Timeout control
    mRootView.findViewById(R.id.quick_action_control).setVisibility(View.GONE);

    layoutNoData = mRootView.findViewById(R.id.layoutNoData);
    iSearchNotFound = mRootView.findViewById(R.id.iSearchNotFound);
    iSearchScreen = mRootView.findViewById(R.id.iSearchScreen);
    layoutAddevice = mRootView.findViewById(R.id.layoutAddevice);

    tNodataFound = mRootView.findViewById(R.id.tNodataFound);
    bAddDevice = mRootView.findViewById(R.id.bAddDevice);

    bAddDevice.setOnClickListener(this);
    mTabDevice = mRootView.findViewById(R.id.tabs);
    cardTab = mRootView.findViewById(R.id.card_tab);

    setupTabs();

    searchView = (SearchEditText) mRootView.findViewById(R.id.et_search);
    tCancelSearch = mRootView.findViewById(R.id.tCancelSearch);

    tContentAddDevice = mRootView.findViewById(R.id.txt_add_device);

    mListTypeDevice = (RecyclerView) mRootView.findViewById(R.id.list_type_devices);

    LinearLayoutManager horizontalLayoutManage = new LinearLayoutManager(getContext(),
        LinearLayoutManager.HORIZONTAL, false);

    mListTypeDevice.setLayoutManager(horizontalLayoutManage);
    mListTypeDevice.setHasFixedSize(true);
    mDeviceTypeAdapter = new DeviceTypeAdapter(getContext());
    mDeviceTypeAdapter.setItemClickListener(this);
    mListTypeDevice.setAdapter(mDeviceTypeAdapter);

    mRootView.findViewById(R.id.quick_action).setVisibility(View.VISIBLE);
    titleDevice = (TextView) mRootView.findViewById(R.id.title_device);
    titleDevice.setVisibility(View.GONE);
    mNumOfType = (TextView) mRootView.findViewById(R.id.num_of_type);
    mNumOfDevice = (TextView) mRootView.findViewById(R.id.txtNumDevice);
    mListDevices = (RecyclerView) mRootView.findViewById(R.id.list_devices);

    // Two fixed columns. The item decoration adds 16dp gaps between cells, and the bottom padding
    // of 80dp leaves room under the last row.
    mLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);

    mListDevices.setLayoutManager(mLayoutManager);
    mListDevices.addItemDecoration(
        new GridSpacingItemDecoration(2, AppUtils.dpToPx(16, getContext()), false));
    mListDevices.setPadding(AppUtils.dpToPx(16, getContext()), 0,
        AppUtils.dpToPx(16, getContext()), AppUtils.dpToPx(80, getContext()));
    mListDevices.setHasFixedSize(true);

    mDeviceAdapter = new DeviceListAdapter(getContext());
    mDeviceAdapter.setItemClickListener(this);
    // The adapter reports card clicks to this fragment and reports timeout-control events through
    // the listener the base class provides.
    mDeviceAdapter.setTimeoutControlListener(this);

    mListDevices.setAdapter(mDeviceAdapter);

    // Must run after mLayoutManager is assigned, because the scroll listener reads it.
    setupLookingPositionRecyclerView();

    btnAddDevice = (ImageView) mRootView.findViewById(R.id.btn_add_device);
    btnAddDevice.setOnClickListener(this);
    mRootView.findViewById(R.id.btn_filter).setOnClickListener(this);

    // The infrared and icon type lists go to the adapter before any device arrives, so cards can
    // resolve their icons on first bind.
    List<InfraredDeviceType> irType = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
    if (mDeviceAdapter != null && irType != null && !irType.isEmpty()) {

      mDeviceAdapter.addListDeviceType(irType);
    }

    // The same list is kept in mDeviceTypes; an empty list sends getListDevice down its reduced
    // path.
    mDeviceTypes = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
    mDeviceAdapter.addIconDeviceTypes(mDeviceTypes);

    setupSwipeRefresh((CustomSwipeToRefresh) mRootView.findViewById(R.id.swipe_layout));

    // Touching the title hides the keyboard. Returning false lets the touch continue to the views
    // beneath.
    mRootView.findViewById(R.id.ilTilte).setOnTouchListener((v, event) -> {
      AppUtils.hideSoftKeyboard(getActivity(), v);
      return false;
    });

    mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

    // On an MQTT failure the client disconnects and stops the service, then retries after one
    // second while countFailMqttSW is 0, 1 or 2. Without a gateway password it resubscribes to
    // per-device topics; otherwise it uses the single persistence topic. An empty topic list
    // returns before the counter increases.
    setMQTTConnectionFail(() -> {
      MQTTServiceCommand.disconnect(getContext());
      stopDeviceMqttService();
      if (countFailMqttSW < 3 && mDeviceEntities != null) {
        List<String> topi = new ArrayList<>();
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
          topi = DeviceUtils.INSTANCE.getTopics(mDeviceEntities, false);
        } else {
          topi.add(PersistenceService.INSTANCE.getPersistenceTopic());
        }
        if (topi == null || topi.size() <= 0) {
          return;
        }
        List<String> finalTopi = topi;
        // requireNonNull throws if the base class has no handler yet.
        Objects.requireNonNull(getMHandler()).postDelayed(() -> {
          startMQTTSw(finalTopi.toArray(new String[0]));
        }, 1000);
      }
      countFailMqttSW++;
    });

    // Must run after searchView, tCancelSearch and mDeviceViewModel are assigned above.
    initSearch();
    return mRootView;
  }

  public void initData() {
    // The server load runs only once the fragment is attached, the list has not produced visible
    // rows yet and the account is not a demo. The type chips are filled in every case.
    if (isAdded() && !isLoaded) {
      if (!isDemoAccount()) {
        getListDevice(homeToken);
      }
    }
    getListDeviceType();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loads the list here as well as in initData; each call creates a new request and overwrites
    // deviceApi.
    if (!isDemoAccount()) {
      getListDevice(homeToken);
    }

    // Must come before any path that reaches shouldSetLanguageToServer or cancelCallApi, since
    // both read accountViewModel.
    initAccountViewModel();

    // add observer when list device and need update list display
    mDeviceViewModel.getDeviceHome(homeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
      if (!isAdded()) {
        return;
      }

      // Every database emission is kept in mDeviceFromDb, so handleApiFail can fall back to it
      // later.
      mDeviceFromDb = deviceEntities;
      if (isDemoAccount()) {
        // Demo accounts take the database list only once, while mDeviceEntities is still empty. It
        // then serves as both the server list and the working list.
        if (!deviceEntities.isEmpty() && mDeviceEntities.isEmpty() && !isLoadDevice) {
          mListDeviceFromServer = deviceEntities;
          mDeviceEntities = deviceEntities;
          handleResponse(mDeviceEntities);
          getListDeviceType();
        }
      } else {
        // A real account uses the database copy only when there is no internet; otherwise the
        // server response in getListDevice drives the list. getAllState then asks for device
        // states from the base class.
        if (deviceEntities != null && !isConnectedInternet() && !deviceEntities.isEmpty()) {
          mDeviceEntities = deviceEntities;
          handleResponse(mDeviceEntities);
          getListDeviceType();
          getAllState();
        }
      }
    });
    mDeviceViewModel.getSearchingText()
        .observe(getViewLifecycleOwner(), searchingText -> {
          // The text comes from the search observable set up in initSearch, and from
          // disableSearchMode when it clears the value.
          mCurrentSearchName = searchingText;
          handleDisplayDevice();
        });
    mAreaViewModel.getAreaRoom(homeToken).observe(getViewLifecycleOwner(), areas -> {
      if (!areas.isEmpty()) {
        mAreaRooms = areas;
        // Rooms that reach the database after the devices: the listed devices join them, rows redrawn.
        getUpdateAreaAndDeviceType(mDeviceEntities, mAreaRooms, mDeviceTypes);
        handleDisplayDevice();
      }

      // Offline, once devices, rooms and icon types are all present, the list is joined again and
      // persisted, and states are requested.
      if (!mDeviceEntities.isEmpty() && !mAreaRooms.isEmpty() && !mDeviceTypes.isEmpty()
          && !isConnectedInternet()) {
        LogUtils.d("MessageUpdate: sync device from room " + mDeviceEntities.size());
        handleSyncDevices(mDeviceEntities);
        handleResponse(mDeviceEntities);
        getAllState();
      }
    });
    setNetworkChangeListener(new BaseFragment.NetworkChangeListener() {
      @Override
      public void handleWifiConnected() {
        // Reconnecting to Wi-Fi triggers a full refresh, which onRefresh still drops if it ran
        // less than 5 seconds earlier.
        onRefresh();
      }

      @Override
      public void handleWifiNotConnected() {

      }
    });
  }

  private void setupTabs() {
    if (mTabDevice == null) {
      return;
    }
    mTabDevice.setVisibility(View.VISIBLE);
    cardTab.setVisibility(View.VISIBLE);
    // tabHome is added selected. The listener below tells tabs apart by label text, so the labels
    // must keep containing the string resources set here.
    tabHome = mTabDevice.newTab();
    tabSmart = mTabDevice.newTab();
    tabHome.setText(getResources().getString(R.string.end_device));
    tabSmart.setText(getResources().getString(R.string.physical_device));

    mTabDevice.addTab(tabHome, true);
    mTabDevice.addTab(tabSmart, false);

    mTabDevice.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null && tab.getText() != null) {
          // Uses contains rather than equals because loadNumberDeviceTab rewrites the label with a
          // count, for example "label (3) ".
          if (tab.getText().toString().contains(getString(R.string.end_device))) {
            mTabMode = MODE_END_DEVICE;
          } else {
            mTabMode = MODE_PHYSICAL_DEVICE;
          }
        }
        // Redisplays on every selection, even when the tab text is null and mTabMode keeps its
        // value.
        handleDisplayDevice();
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
  }

  private void getListDeviceType() {
    // Fills the chip row only once, while the adapter is still empty. Later calls do nothing.
    if (mDeviceTypeAdapter != null && mDeviceTypeAdapter.getItemCount() <= 0) {
      String[] titles = getResources().getStringArray(R.array.list_device_type);

      // The array must hold at least eight titles, and their order must match the enum order used
      // below. With fewer titles the row stays empty.
      if (titles.length < 8) {
        return;
      }

      List<DeviceName> deviceNames = new ArrayList<>();
      deviceNames.add(new DeviceName(DeviceNameType.All, titles[0], R.drawable.ic_all_device));
      deviceNames.add(
          new DeviceName(DeviceNameType.Televison, titles[1], R.drawable.ic_television));
      deviceNames.add(
          new DeviceName(DeviceNameType.AirConditioner, titles[2], R.drawable.ic_airconditioner));
      deviceNames.add(new DeviceName(DeviceNameType.Lamp, titles[3], R.drawable.ic_lamp));
      deviceNames.add(new DeviceName(DeviceNameType.Curtain, titles[4], R.drawable.ic_curtain_type));
      deviceNames.add(new DeviceName(DeviceNameType.Switch, titles[5], R.drawable.ic_switch_type));
      deviceNames.add(new DeviceName(DeviceNameType.Sensor, titles[6], R.drawable.ic_sensor));
      deviceNames.add(new DeviceName(DeviceNameType.Other, titles[7], R.drawable.ic_more));

      mDeviceTypeAdapter.addDatas(deviceNames);

      // The count skips the All chip: 8 chips give "(7 " followed by the types label.
      mNumOfType.setText(
          "(" + (deviceNames.size() - 1) + " " + getString(R.string.types) + ")");
    }
  }

  private void handleResponse(List<DeviceEntity> deviceOnServerEntities) {
    // A detached or destroyed fragment ignores late results.
    if (isDestroyed() || isDetached()) {
      return;
    }

    if (mDeviceAdapter == null) {
      return;
    }

    // The tab bar and chip row are hidden when the home has no devices or search mode is on.
    if (deviceOnServerEntities == null || deviceOnServerEntities.isEmpty()) {
      mTabDevice.setVisibility(View.GONE);
      mListTypeDevice.setVisibility(View.GONE);
    } else {
      if (!searchModeEnable) {
        mTabDevice.setVisibility(View.VISIBLE);
        mListTypeDevice.setVisibility(View.VISIBLE);
      } else {
        mTabDevice.setVisibility(View.GONE);
        mListTypeDevice.setVisibility(View.GONE);
      }
    }

    // Only devices that belong to a gateway go on to handleInitDevice. There the filtered list is
    // used only for the cached-state lookup, while the other steps work on mDeviceEntities.
    List<DeviceEntity> listDeviceWithGw = DeviceUtils.INSTANCE.filterDevicesHasGateway(deviceOnServerEntities);

    handleInitDevice(listDeviceWithGw);
  }

  /**
   * Return true when not display layout scenes
   */
  private boolean notShowLayoutScenes() {
    boolean rs = false;
    if (searchModeEnable) {
      rs = true;
    } else if (!isOwnerOrAdmin()) {
      rs = true;
    }
    return rs;
  }

  private void handleInitDevice(List<DeviceEntity> deviceSortEntities) {

    // Reads the current MQTT liveness and records it as the gateway status, which
    // onMessageEvent(MsgStateGateway) later compares against.
    boolean status = MqttStatusService.INSTANCE.getStatus();
    setMGatewayStatus(status);
    if (isAdded() && !isDemoAccount()) {
      // With the gateway alive, mDeviceEntities is replaced by the cached last states of the
      // gateway devices, when the cache returns a list. Otherwise every working entity is marked
      // disconnected.
      if (status) {
        // Get list last state and display
        List<DeviceEntity> lst =
            StateDeviceService.getInstance().getListLastState(deviceSortEntities);
        LogUtils.d("State map: " + mGson.toJson(lst));
        if (lst != null) {
          mDeviceEntities = lst;
        }
      } else {
        Stream.of(mDeviceEntities).forEach(deviceEntity -> deviceEntity.setDisconnected(true));
      }
    }

    // Homes without a gateway password store the current list as their no-gateway last state.
    if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(getContext()))) {
      StateDeviceService.getInstance().setListLastStateNoGw(mDeviceEntities);
    }

    // Both lookups run with no arguments, so each takes its findAllDevice path over the whole
    // list.
    mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
    mFindMasterVirtualDevice.execute();
    mFindMasterIrDevice = new FindMasterIrDevice(this);
    mFindMasterIrDevice.execute();

    handleDisplayDevice();
    // Subscribes using the raw server list, not the merged working list.
    setTopic(mListDeviceFromServer);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers only when the filter from onStart exists.
    if (mMqttReceiver != null && filter != null) {
      LocalBroadcastManager.getInstance(requireContext())
          .registerReceiver(mMqttReceiver, filter);
    }
    if (mDeviceAdapter != null) {
      // A full redraw on return picks up state that changed while the screen was hidden.
      mDeviceAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mHandleRenameDevice != null) {
      // Cancels a pending debounced reload so it cannot run after the fragment stops.
      mHandleRenameDevice.removeCallbacksAndMessages(null);
      mHandleRenameDevice = null;
    }
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMqttReceiver);
  }

  @Override
  public void onRefresh() {
    // Demo accounts have nothing to fetch, so the spinner is just stopped.
    if (isAdded() && isDemoAccount()) {
      Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
    } else {
      // Refreshes are throttled to one per 5000 ms. A pull 3 seconds after the last refresh only
      // stops the spinner.
      if ((SystemClock.elapsedRealtime() - getLastRefresh()) < 5000L) {
        Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
      } else {
        // The timestamp is stored before the calls start, so overlapping triggers such as Wi-Fi
        // events fall inside the throttle.
        setLastRefresh(SystemClock.elapsedRealtime());
        setMSendRefreshSuccess(false);
        setRefreshAll(false);
        setRefreshSyncState();
        // The device list, home, rooms, roles and language are requested in parallel; their
        // results arrive in no fixed order.
        getListDevice(homeToken);
        getLatestHome();
        checkMqttServiceAlive();
        getListRoom();
        getListRole();
        shouldSetLanguageToServer();
      }
    }
  }

  private void cancelCallApi() {
    // Each call is cancelled and then nulled, so repeating the cancel does nothing. The pending
    // language change in the account ViewModel is cancelled too.
    if (deviceApi != null) {
      deviceApi.cancel();
      deviceApi = null;
    }
    if (homeApi != null) {
      homeApi.cancel();
      homeApi = null;
    }
    if (roomApi != null) {
      roomApi.cancel();
      roomApi = null;
    }
    if (roleApi != null) {
      roleApi.cancel();
      roleApi = null;
    }
    //cancel call API change language
    if (accountViewModel != null) {
      accountViewModel.cancelLanguageApi();
    }
  }

  @Override
  public void onClick(View v) {
    // Clicks are debounced with the same last-click time as the item and setting clicks. A second
    // tap within TIME_CLICK is dropped.
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    } else {
      setLastClickTime(SystemClock.elapsedRealtime());
    }
    int id = v.getId();
    if (id == R.id.bAddDevice) {
      onAddDevice();
    } else if (id == R.id.btn_add_device) {
      // Replaces the content container and adds the change to the back stack, so back returns to
      // this list.
      FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(),
          new AddDeviceFragment(),
          R.id.content,
          true);
    } else if (id == R.id.btn_filter) {
      showDialogFilter();
    }
  }

  private ShowDeviceValueAsync mShowDeviceValueAsync;
  private ShowDeviceStatusAsync mShowDeviceStatusAsync;
  private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;

  private void getListDevice(String token) {
    // A destroyed fragment skips the request.
    if (isDestroyed()) {
      return;
    }

    if (isAdded() && !isDemoAccount()) {
      Objects.requireNonNull(getSwipeLayout()).setRefreshing(true);
    }

    String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    // Requests a single page: offset 0, at most 500 assignments.
    deviceApi = ApiUtils.getDeviceService()
        .getListAssignments(accessToken, token, 0, 500);
    LogUtils.d("URL deviceApi: " + deviceApi.request().url());
    ApiCallListener.callApi(getActivity(), deviceApi, API_NAME_GET_LIST_DEVICE,
        new ApiResponseListener<DeviceEntityResponse>() {
          @Override
          public void success(String apiName, DeviceEntityResponse response) {
            if (getSwipeLayout() != null) {
              getSwipeLayout().setRefreshing(false);
            }
            setRefresh(false);
            if (response != null && response.getData() != null) {
              List<DeviceEntity> deviceEntities = response.getData().getAssignmentList();
              Log.d("ListDataDevice", deviceEntities.toString());
              mListDeviceFromServer = deviceEntities;
              LogUtils.d(
                  "MessageUpdate: list device size " + deviceEntities.size());
              // The full join needs both devices and icon types. Rooms are taken from the database
              // when empty, then from the last server list, and may stay empty.
              if (!deviceEntities.isEmpty() && !mDeviceTypes.isEmpty()) {
                if (mAreaRooms.isEmpty()) {
                  LogUtils.d("MessageUpdate: list device size with room is empty");
                  mAreaRooms = getListAreaRooms();
                }

                if (mAreaRooms.isEmpty()) {
                  mAreaRooms = mLastAreaRooms;
                }

                // When a list was already shown, it is copied first. mergeOldData then writes its
                // runtime state into the new entities in place and returns the same list.
                if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
                  oldDataDevice = new ArrayList<>(mDeviceEntities);
                  mDeviceEntities = mergeOldData(deviceEntities);
                }
                // handleSyncDevices replaces mDeviceEntities with the joined version of the merged
                // entities and persists it.
                handleSyncDevices(deviceEntities);
                handleResponse(mDeviceEntities);
                getAllState();
              } else {
                // Reached when the response is empty or the icon types are still missing. The
                // merge uses whatever snapshot is left, the adapter is cleared and the snapshot
                // emptied.
                handleSyncDevices(deviceEntities);
                mDeviceEntities = mergeOldData(deviceEntities);
                mDeviceAdapter.clear();

                oldDataDevice.clear();
                handleResponse(mDeviceEntities);
              }
            } else {
              // A response without data clears the cards but leaves mDeviceEntities as it was.
              mDeviceAdapter.clear();
            }
          }

          @Override
          public void error(String apiName, String message) {
            if (getSwipeLayout() != null) {
              getSwipeLayout().setRefreshing(false);
            }
            // Errors and failures both show the message and fall back to the latest database copy,
            // if it is not empty.
            handleApiFail(message);
          }

          @Override
          public void failure(String apiName, String message) {
            if (getSwipeLayout() != null) {
              getSwipeLayout().setRefreshing(false);
            }
            handleApiFail(message);

          }

          @Override
          public void refreshTokenCompleted(String apiName) {
            // After a token refresh the list is requested again with the same home token.
            if (API_NAME_GET_LIST_DEVICE.equals(apiName)) {
              getListDevice(token);
            }
          }
        });
  }

  private void getLatestHome() {
    // Needs an attached fragment because the result writes preferences through the context.
    if (getContext() == null || !isAdded()) return;

    String gatewayPassword = AppTokenManager.getInstance().getGatewayPw(getContext());
    // Only homes with a stored gateway password refresh their home record.
    if (gatewayPassword.isEmpty()) return;

    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    // This local homeToken hides the field; the field keeps the value read in onCreateView.
    String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
    homeApi = ApiUtils.getAreaService().getArea(token, homeToken);
    LogUtils.d("URL AreaApi: " + homeApi.request().url());
    ApiCallListener.callApi(getActivity(), homeApi, "API_NAME_GET_HOME",
        new ApiResponseListener<GetAreaEntityResponse>() {
          @Override
          public void success(String messageId, GetAreaEntityResponse response) {
            if (!isAdded() || isDetached() || response == null) {
              return;
            }
            AreaEntity area = response.getData();

            if (area != null && isAdded()) {
              if (!isAdded() || isDetached()) {
                return;
              }
              // The home's gateway id is stored as the gateway password, and the home token, name
              // and serialized area are stored too. The area is then updated in the database.
              AppTokenManager.getInstance().setGatewayPw(getContext(), area.getGatewayId());
              AppTokenManager.getInstance().setHomeToken(getContext(), area.getToken());
              AppTokenManager.getInstance().setHomeName(getContext(), area.getName());
              AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(area));

              new ViewModelProvider(DeviceFragment.this).get(AreaViewModel.class)
                  .updateAreaEntity(area, null);
            }
          }

          @Override
          public void error(String messageId, String error) {
            LogUtils.d("API_NAME_GET_HOME error: " + error);
          }

          @Override
          public void failure(String messageId, String error) {
            LogUtils.d("API_NAME_GET_HOME failure: " + error);
          }

          @Override
          public void refreshTokenCompleted(String apiName) {
            if ("API_NAME_GET_HOME".equals(apiName)) {
              getLatestHome();
            }
          }
        });
  }

  private void getListRoom() {
    if (isDestroyed()) {
      return;
    }

    String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());

    // Uses its own fresh read of the access and home tokens.
    roomApi = ApiUtils.getAreaService().getListRoom(accessToken, homeToken);
    LogUtils.d("URL roomApi: " + roomApi.request().url());
    ApiCallListener.callApi(getActivity(), roomApi, "API_NAME_GET_LIST_ROOM",
        new ApiResponseListener<AreaEntityResponse>() {
          @Override
          public void success(String apiName, AreaEntityResponse response) {
            if (response != null && response.getData() != null) {
              // The same list becomes both the current and the fallback rooms. A null data field
              // is ignored.
              mAreaRooms = response.getData();
              mLastAreaRooms = response.getData();
              if (mAreaRooms != null) {
                // Persisting the rooms makes the AreaViewModel LiveData emit, and the observer in
                // onActivityCreated joins them into the device list.
                mAreaViewModel.syncAreaRooms(homeToken, mAreaRooms);
              }
            }
          }

          @Override
          public void error(String apiName, String message) {
            showError(message);
          }

          @Override
          public void failure(String apiName, String message) {
            showError(message);
          }

          @Override
          public void refreshTokenCompleted(String apiName) {
            if ("API_NAME_GET_LIST_ROOM".equals(apiName)) {
              getListRoom();
            }
          }
        });
  }

  private void handleSyncDevices(List<DeviceEntity> deviceEntities) {
    // Joins the incoming entities with the current rooms and icon types, keeps the result as the
    // working list and persists it. The database emission reaches the device observer, which acts
    // only offline or for demo accounts.
    mDeviceEntities = getUpdateAreaAndDeviceType(deviceEntities, mAreaRooms, mDeviceTypes);

    mDeviceViewModel.syncDeviceEntities(homeToken, mDeviceEntities);
    LogUtils.d(
        "MessageUpdate: list device size - sync " + mDeviceEntities.size());
  }

  private void handleApiFail(String error) {
    showError(error);

    if (mDeviceFromDb != null && !mDeviceFromDb.isEmpty()) {
      // Falls back to the last database emission so cards still show after a failed call. An empty
      // copy leaves the screen unchanged.
      mDeviceEntities = mDeviceFromDb;
      handleResponse(mDeviceEntities);
    }
  }

  @Override
  public void onTurnOnOffClick(int position, boolean isTurnOn) {
    if (mDeviceAdapter == null) {
      return;
    }
    // Stored before any early return, so a later updateTurnOnOffState callback refers to this
    // card.
    mCurrentDeviceSelect = position;
    DeviceEntity device =
        Objects.requireNonNull(mDeviceAdapter).getItem(position);

    if (device == null || device.getDeviceToken() == null) {
      return;
    }

    String deviceTypeToken = device.getDeviceTypeToken();
    // IR controller cards have no toggle action here.
    if (deviceTypeToken.equals(ThingType.IrController2.getType())) {
      return;
    }
    // Both curtain generations open a detail screen instead of toggling. It is added over the
    // content and kept on the back stack.
    if (ThingType.Curtain1.getType().equals(deviceTypeToken)
        || ThingType.Curtain1New.getType().equals(deviceTypeToken)) {

      FragmentUtils.INSTANCE.addFragment(getFragmentManager(),
          CurtainOneLayerFragment.Companion.newInstance(device),
          R.id.content,
          true);
      return;
    } else if (ThingType.Curtain2Layer.getType().equals(deviceTypeToken)
        || ThingType.Curtain2LayerNew.getType().equals(deviceTypeToken)) {

      FragmentUtils.INSTANCE.addFragment(getFragmentManager(),
          CurtainTwoLayerFragment.Companion.newInstance(device),
          R.id.content,
          true);
      return;
    } else {
      if (mDeviceCommandService != null) {
        // Other devices get an on or off command. The whole working list goes along with the
        // device.
        mDeviceCommandService.sendCommand(device, isTurnOn, mDeviceEntities);
      }
    }
  }

  /**
   * Flips the stored status of the card the command was sent from: "active" becomes "off", and any
   * other value, "off" included, becomes "active". The row is redrawn with a payload after 200 ms.
   * It returns Void so it can serve as the callback passed to DeviceCommandService.
   */
  private Void updateTurnOnOffState() {
    DeviceEntity oldDevice =
        Objects.requireNonNull(mDeviceAdapter).getItem(mCurrentDeviceSelect);
    if (oldDevice == null) {
      return null;
    }
    oldDevice.setStatus(oldDevice.getStatus().equals("active") ? "off" : "active");
    updateSingleItemWithPl(mCurrentDeviceSelect);

    return null;
  }

  @Override
  public void onAddDevice() {
    FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(),
        new AddDeviceFragment(),
        R.id.content,
        true);
  }


  @Override
  public void onItemSettingClick(int position) {
    if (mDeviceAdapter == null) {
      return;
    }
    // Shares the click debounce with onClick and onItemDeviceClick.
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    } else {
      setLastClickTime(SystemClock.elapsedRealtime());
    }
    DeviceEntity entity =
        Objects.requireNonNull(mDeviceAdapter).getItem(position);

    if (entity == null || entity.getDeviceTypeToken() == null) {
      return;
    }
    // Opens the device's settings through the same dispatcher as a plain card tap.
    DeviceUtils.INSTANCE.onItemDeviceClick(entity, mDeviceEntities, getContext(),
        getFragmentManager());
  }

  @Override
  public void onItemDeviceClick(int position) {

    if (mDeviceAdapter == null && !isAdded()) {
      return;
    }

    DeviceEntity entity =
        Objects.requireNonNull(mDeviceAdapter).getItem(position);

    // Taps within TIME_CLICK of the last tap, or on an empty row, are dropped without touching the
    // timestamp.
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK || entity == null) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());

    mCurrentDeviceSelect = position;

    // A position at or past the end of mDeviceEntities refills the adapter with the whole working
    // list and opens nothing.
    if (position >= mDeviceEntities.size()) {

      Objects.requireNonNull(mDeviceAdapter).addDatas(mDeviceEntities);
      return;
    }
    // Camera cards cannot be reopened within 10 seconds of leaving the camera screen. For example,
    // leaving 4 seconds ago gives distanceTime 4 and an alert counting down 6 seconds.
    if (Contants.mEnableCountDownCamera) {
      if (entity.getDeviceTypeToken() != null && entity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
        long timeNow = System.currentTimeMillis();
        long timeCurrentExitCamera = PreferencesUtiles.getLatestTimeExitCamera(requireContext());
        long distanceTime = ((timeNow - timeCurrentExitCamera) / 1000);
        if (distanceTime < 10) {
          AppUtils.showAlertMsgWithCountDown(getContext()
              , getString(R.string.notification)
              , getString(R.string.please_choose_devices_after_ten_second)
              , (int) (10 - distanceTime));
          return;
        }
      }
    }
    if (entity != null && entity.getDeviceTypeToken() != null) {
      DeviceUtils.INSTANCE.onItemDeviceClick(entity, mDeviceEntities, getContext(),
          getFragmentManager());
    }
  }

  @Override
  public void onItemLongClick(int position, View transitionView) {
    if (mDeviceAdapter == null) {
      return;
    }

    // Only owners or admins on a real account get the long-press menu.
    if (!isOwnerOrAdmin() || isDemoAccount()) {
      return;
    }
    try {
      DeviceEntity entity =
          Objects.requireNonNull(mDeviceAdapter).getItem(position);

      mCurrentDeviceRemove = entity;
      SimpleDraweeView simpleDraweeView = (SimpleDraweeView) transitionView.findViewById(
          R.id.ivStatus);
      TextView tDevicePrivacy = (TextView) transitionView.findViewById(
          R.id.tDevicePrivacy);
      // The icon base URL comes from preferences. The popup reuses the card's current drawable and
      // privacy label, and gets the rooms so a device can be moved.
      String BASE_URL_G = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");

      String urlImg = DeviceUtils.INSTANCE.getRealIconUrl(BASE_URL_G,
          entity,
          IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList(),
          IconDeviceTypeService.INSTANCE.getIconDeviceTypeList()
      );
      getMDevicePopupPresenter().showAndHandleMenuDevice(getContext(),
          simpleDraweeView.getDrawable(),
          urlImg,
          entity.getDeviceName() == null ? "" : entity.getDeviceName(),
          tDevicePrivacy != null ? tDevicePrivacy.getText().toString() : "",
          entity,
          mAreaRooms
      );
    } catch (IndexOutOfBoundsException e) {
      LogUtils.e("Device index wrong in DashboardFragment");
    }
  }

  @Override
  public void onClickTypeDevice(int position) {
    try {
      // An out-of-range chip position leaves both the type and the selection as they were.
      mCurrentDeviceType = mDeviceTypeAdapter.getItem(position).getType();
    } catch (IndexOutOfBoundsException e) {
      return;
    }

    mDeviceTypeAdapter.setPosSelected(position);
    AppUtils.hideSoftKeyboard(getActivity());
    handleDisplayDevice();
  }

  @Override
  public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder, int position) {
    // Changes in the chip carousel go through the same path as a chip tap.
    onClickTypeDevice(position);
  }

  private void initSearch() {
    // Tapping the right drawable clears the text; that change flows through the search observable
    // like typing does.
    searchView.onRightDrawableClicked(it -> {
      it.getText().clear();
      return null;
    });
    // The ViewModel watches the field and publishes into getSearchingText, which the observer in
    // onActivityCreated turns into a redisplay.
    mDeviceViewModel.setUpSearchObservable(searchView);

    searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // Gaining focus enters search mode. Losing focus does not leave it; the cancel text or
          // back does.
          enableSearchMode();
        }
      }
    });
    tCancelSearch.setOnClickListener(view -> {
      disableSearchMode();
    });
  }

  private ArrayList<UpdateDeviceArea> getAreaAddDeviceList(DeviceEntity entity) {
    ArrayList<UpdateDeviceArea> arrayListSwitch = new ArrayList<>();
    // Pairs the entity's token with its device token as the only element of the list.
    UpdateDeviceArea updateDeviceArea =
        new UpdateDeviceArea(entity.getToken(), entity.getDeviceToken());
    arrayListSwitch.add(updateDeviceArea);
    return arrayListSwitch;
  }

  private void handleVinsmartSwitchMaster(DeviceEntity deviceEntity) {
    // Propagates this master's disconnected flag to the devices that hang off it, in the
    // background.
    mUpdateSwitchSlaveAsync = new UpdateSwitchSlaveAsync(this);
    mUpdateSwitchSlaveAsync.execute(deviceEntity);
  }

  private void handleStateVirtual(MqttMsgInfo msgInfo) {
    // Messages without values have nothing to copy into channel states.
    if (msgInfo.getValuesHash() == null || msgInfo.getValuesHash().isEmpty()) {
      return;
    }
    mUpdateStateVirtualAsync = new UpdateStateVirtualAsync(this);
    mUpdateStateVirtualAsync.execute(msgInfo);
  }

  private void handleStateSmartPlug(DeviceEntity deviceSp, MqttMsgInfo msgInfo) {
    if (msgInfo == null || msgInfo.getValuesHash() == null || msgInfo.getValuesHash()
        .isEmpty()) {
      return;
    }
    mUpdateStateSpAsync = new UpdateStateSpAsync(this, deviceSp);
    mUpdateStateSpAsync.execute(msgInfo);
  }

  /**
   * position indexes mDeviceEntities. The value is written to that entity, and every adapter row
   * with the same device token is redrawn.
   */
  private void updateValueDevices(int position, ParamsConstant.Sensor sensor, String value,
      boolean isActive) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }
      if (mDeviceEntities == null || mDeviceEntities.size() <= position) {
        return;
      }

      DeviceEntity origin =
          mDeviceEntities.get(
              position);

      if (origin == null || origin.getDeviceToken() == null) {
        return;
      }

      String token = origin.getDeviceToken();

      List<DeviceEntity> cacheList = Objects.requireNonNull(mDeviceAdapter).getDatas();
      for (int i = 0; i < cacheList.size(); i++) {
        DeviceEntity entity =
            cacheList.get(
                i);
        if (entity != null && entity.getDeviceToken() != null) {
          if (entity.getDeviceToken().equals(token)) {
            // Any reading marks the device active. Only temperature and humidity are stored; other
            // sensor kinds just redraw.
            origin.setStatus("active");
            switch (sensor) {
              case Temperature:
                origin.setTemp(value);
                break;

              case Humidity:
                origin.setHud(value);
                break;

              default:
                break;
            }
            updateSingleItem(i);
          }
        }
      }
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  /**
   * Copies a refreshed environment state into the working entity and redraws matching adapter
   * rows. The status here becomes the text "true" or "false", not the "active"/"off" pair used by
   * the other updaters.
   */
  private void updateValueEnvRefresh(int position, SensorEnvSave sensor, boolean isActive) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }
      if (mDeviceEntities == null || mDeviceEntities.size() <= position) {
        return;
      }

      DeviceEntity origin =
          mDeviceEntities.get(
              position);

      if (origin == null || origin.getDeviceToken() == null) {
        return;
      }

      String token = origin.getDeviceToken();

      List<DeviceEntity> cacheList = Objects.requireNonNull(mDeviceAdapter).getDatas();
      for (int i = 0; i < cacheList.size(); i++) {
        DeviceEntity entity = cacheList.get(i);
        if (entity.getDeviceToken().equals(token)) {
          origin.setStatus(isActive ? "true" : "false");
          origin.setStatusRealFromMQTT(sensor.getStatusRealFromMQTT());
          origin.setSubValue(sensor.getSubValueForTypeRefreshAll());
          origin.setSubStatus(sensor.getSubStatusForTypeOther());
          origin.setTemp(sensor.getTemp());
          origin.setHud(sensor.getHud());
          updateSingleItem(i);
        }
      }
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  private void updateStateFromClick(int position, boolean isActive) {
    if (getMHandler() == null) {
      // Creates the base handler on demand. This method, unlike updateSingleItem, does not give up
      // when the handler is missing.
      setMHandler(new Handler());
    }
    try {
      getMHandler().postDelayed(() -> {
        if (isDestroyed()) {
          return;
        }

        // After the 100 ms delay, position indexes the adapter's own list, not mDeviceEntities.
        if (Objects.requireNonNull(mDeviceAdapter).getDatas() == null || mDeviceAdapter.getDatas()
            .size()
            <= position) {
          return;
        }

        DeviceEntity origin =
            Objects.requireNonNull(mDeviceAdapter).getDatas()
                .get(position);

        if (origin == null || origin.getDeviceToken() == null) {
          return;
        }
        String deviceType = origin.getDeviceTypeToken();

        String status = (isActive) ? "active" : "off";
        origin.setStatus(status);
        // Only water-leak cards also get a sensor state: active means Leak and inactive means
        // Normal.
        if (deviceType.equals(ThingType.VinWaterLeak.getType())) {
          int sensorState = (isActive) ? DeviceUtils.WaterState.Leak.getCode()
              : DeviceUtils.WaterState.Normal.getCode();
          origin.setSensorState(sensorState);
        }

        if (mDeviceAdapter == null) {
          return;
        }

        // notifyItemChanged is posted to the RecyclerView so it runs on the UI thread.
        mListDevices.post(() -> mDeviceAdapter.notifyItemChanged(position));
      }, 100);
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  /**
   * Applies an on/off or alarm state to the working entity at position, then finds its adapter
   * rows by token. Entities marked "deleting" are left alone until the next reload.
   */
  private void updateStateDevices(int position, boolean isActive) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }
      if (mDeviceEntities == null || mDeviceEntities.size() <= position) {
        return;
      }
      DeviceEntity deviceEntity = mDeviceEntities.get(position);
      if (deviceEntity == null || deviceEntity.getDeviceToken() == null) {
        return;
      }
      if ("deleting".equals(deviceEntity.getStatus())) {
        return;
      }

      deviceEntity.setStatus(isActive ? "active" : "off");
      String token = deviceEntity.getDeviceToken();
      String deviceType = deviceEntity.getDeviceTypeToken();

      int status;

      //sensor
      if ((deviceType.equals(ThingType.VinWaterLeak.getType()) || deviceType.equals(
          ThingType.XiaomiWaterLeak.getType()))) {
        status = (isActive) ? DeviceUtils.WaterState.Leak.getCode()
            : DeviceUtils.WaterState.Normal.getCode();
        deviceEntity.setSensorState(status);
      }

      if ((deviceType.equals(ThingType.SmokeSensor.getType()) || deviceType.equals(
          ThingType.XiaomiSmoke.getType()))) {
        status = (isActive) ? DeviceUtils.SmokeState.Fire.getCode()
            : DeviceUtils.SmokeState.Normal.getCode();
        deviceEntity.setSensorState(status);
      }

      if ((deviceType.equals(ThingType.MotionSensor.getType()) || deviceType.equals(
          ThingType.LumiMotionSensor.getType()))) {
        status = (isActive) ? DeviceUtils.MotionState.MotionDetect.getCode()
            : DeviceUtils.MotionState.NoMotion.getCode();
        deviceEntity.setSensorState(status);
      }

      if (deviceType.equals(ThingType.SensorMagnet.getType()) || deviceType.equals(
          ThingType.VinDoorSensor.getType()) || deviceType.equals(ThingType.XiaomiLock.getType())) {
        status = (isActive) ? DeviceUtils.DoorState.Close.getCode()
            : DeviceUtils.DoorState.Open.getCode();
        deviceEntity.setSensorState(status);
      }

      // Air purifiers also keep a separate active flag.
      if ((deviceType.equals(ThingType.AirPurifier_BA400.getType()) || deviceType.equals(
          ThingType.AirPurifier_PO600.getType()) || deviceType.equals(
          ThingType.AirPurifier_PO800.getType()))) {
        deviceEntity.setActive(isActive);
      }

      List<DeviceEntity> cacheList = Objects.requireNonNull(mDeviceAdapter).getDatas();
      for (int i = 0; i < cacheList.size(); i++) {
        DeviceEntity itemDevice = cacheList.get(i);
        if (itemDevice != null && itemDevice.getDeviceToken() != null) {
          if (itemDevice.getDeviceToken().equals(token)) {
            LogUtils.s("deviceRoom: " + mGson.toJson(itemDevice));
            itemDevice.setStatus(isActive ? "active" : "off");

            // Water, smoke and door cards get a full redraw, and the method returns at the first
            // matching row. Motion sensors are not in this group, so they take the payload path.
            if ((deviceType.equals(ThingType.VinWaterLeak.getType()) || deviceType.equals(
                ThingType.XiaomiWaterLeak.getType())
                || deviceType.equals(ThingType.SmokeSensor.getType()) || deviceType.equals(
                ThingType.XiaomiSmoke.getType())
                || deviceType.equals(ThingType.SensorMagnet.getType()) || deviceType.equals(
                ThingType.VinDoorSensor.getType()) || deviceType.equals(
                ThingType.XiaomiLock.getType()))) {
              updateSingleItem(i);
              return;
            } else {
              updateSingleItemWithPl(i);
              // Virtual and IR cards re-check their master's connection for this single row.
              if (deviceType.equals(ThingType.VirtualDevice.getType())) {
                mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
                mFindMasterVirtualDevice.setCurrentPos(i);
                mFindMasterVirtualDevice.execute(itemDevice);
              }
              if (deviceType.equals(ThingType.IrDevice.getType())) {
                mFindMasterIrDevice = new FindMasterIrDevice(this);
                mFindMasterIrDevice.setCurrentPos(i);
                mFindMasterIrDevice.execute(itemDevice);
              }
              // Demo accounts persist the change, since no server refresh will supply it.
              if (isAdded() && isDemoAccount()) {
                mDeviceViewModel.updateDeviceEntity(itemDevice, null);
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
   * Applies a connection change to the entity at position and to the devices whose parent_uid
   * equals its uid. Virtual and IR devices skip their own flag, because their connection is
   * derived from a master by the lookup tasks.
   */
  private void updateStateIrDevices(int position, boolean isActive) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }
      if (mDeviceEntities == null || mDeviceEntities.size() <= position) {
        return;
      }
      DeviceEntity masterEntity = mDeviceEntities.get(position);
      if (masterEntity.getDeviceToken() == null) {
        return;
      }
      if ("deleting".equals(masterEntity.getStatus())) {
        return;
      }
      String deviceType = masterEntity.getDeviceTypeToken();
      if (!deviceType.equals(ThingType.VirtualDevice.getType()) && !deviceType.equals(
          ThingType.IrDevice.getType())) {

        // A device shows as disconnected only when it is inactive and the fragment is attached on
        // a real account; demo and detached cases always read as connected.
        masterEntity.setDisconnected(isAdded() && !isDemoAccount() && !isActive);
      }

      String token = masterEntity.getDeviceToken();
      List<DeviceEntity> cacheList = Objects.requireNonNull(mDeviceAdapter).getDatas();

      // This call also writes the same disconnected flag into each child entity before the rows
      // are redrawn.
      List<String> listChildToken = getListChildDeviceToken(masterEntity,
          isAdded() && !isDemoAccount() && !isActive);

      for (int i = 0; i < cacheList.size(); i++) {
        DeviceEntity itemDevice = cacheList.get(i);
        if (itemDevice != null && itemDevice.getDeviceToken() != null) {
          String deviceToken = itemDevice.getDeviceToken();
          if (deviceToken != null) {
            if ((deviceToken.equals(token))) {
              if (!deviceType.equals(ThingType.VirtualDevice.getType()) && !deviceType.equals(
                  ThingType.IrDevice.getType())) {
                itemDevice.setDisconnected(isAdded() && !isDemoAccount() && !isActive);
                updateSingleItem(i);
              }
            } else if (listChildToken.contains(itemDevice.getDeviceToken())) {
              updateSingleItem(i);
            }
          }
        }
      }
      // Switch masters and the IR controller also push their state to the devices that reference
      // them through parent_uid or bridge_id.
      if (deviceType.equals(ThingType.VinsmartSwitch1.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch2.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch2OneWire.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch1OneWire.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch3.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch4.getType()) || deviceType.equals(ThingType.IrController2.getType())) {
        handleVinsmartSwitchMaster(masterEntity);
      }

    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  private void updateStateVirtual(DeviceEntity virtualEntity, MqttMsgInfo msgInfo) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }

      if (virtualEntity == null || virtualEntity.getDeviceToken() == null) {
        return;
      }

      // Routes one message by device type. Switch masters and the IR controller update their
      // channel devices, and plugs and purifiers update their child switch. Other types are
      // ignored.
      String deviceType = virtualEntity.getDeviceTypeToken();
      if (deviceType.equals(ThingType.VinsmartSwitch1.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch2.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch2OneWire.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch1OneWire.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch3.getType()) || deviceType.equals(
          ThingType.VinsmartSwitch4.getType())
          || deviceType.equals(ThingType.IrController2.getType())) {
        handleStateVirtual(msgInfo);
      }

      if (deviceType.equals(ThingType.SmartPlug.getType()) || deviceType.equals(
          ThingType.VsmartPlug.getType()) || deviceType.equals(
          ThingType.AirPurifier_BA400.getType()) || deviceType.equals(
          ThingType.AirPurifier_PO600.getType()) || deviceType.equals(
          ThingType.AirPurifier_PO800.getType())) {
        handleStateSmartPlug(virtualEntity, msgInfo);
      }
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  @Override
  public void onDisplayValueSW(ParamsConstant.Sensor sensor, MqttMsgInfo msgInfo) {
    try {
      // Scans a reference to the current working list on a background thread; a reload that
      // replaces the field does not affect this scan.
      mShowDeviceValueAsync = new ShowDeviceValueAsync(this, sensor, msgInfo);
      mShowDeviceValueAsync.execute(mDeviceEntities);
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  @Override
  public void onDisplayValueRefreshSW(MqttMsgInfo msgInfo) {
    // Runs on the calling thread. Each device whose token equals the message's thing token gets
    // its connection and then its environment values applied.
    if (mRefreshService == null) {
      return;
    }
    if (mDeviceEntities == null) {
      return;
    }
    try {
      for (int i = 0; i < mDeviceEntities.size(); i++) {
        DeviceEntity deviceEntity =
            mDeviceEntities.get(
                i);
        if (deviceEntity != null && deviceEntity.getDeviceToken() != null) {
          if (deviceEntity.getDeviceToken().equals(msgInfo.getThing_token())) {
            SensorEnvSave generalSave = mRefreshService.getEnvState(msgInfo);
            // A null state stops the whole scan, not just this device.
            if (generalSave == null) {
              return;
            }
            updateStateIrDevices(i, !generalSave.isDisconnect());
            updateValueEnvRefresh(i, generalSave, true);
          }
        }
      }
    } catch (NullPointerException e) {
      LogUtils.e("Env Refresh Data not valid");
    }
  }

  @Override
  public void onDeviceOtherDisplayValue(MqttMsgInfo mqttMsgInfo) {
    try {
      if (mqttMsgInfo != null) {
        // Schedule, countdown and door-tamper messages are filtered out before any card is
        // touched.
        boolean isIgnore = checkIgnoreDataFromMQTT(mqttMsgInfo);
        if (!isIgnore) {
          mShowDeviceStatusAsync = new ShowDeviceStatusAsync(this, mqttMsgInfo);
          mShowDeviceStatusAsync.execute(mDeviceEntities);
        }
      }
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  private void setTopic(List<DeviceEntity> deviceEntities) {
    if (deviceEntities != null && !deviceEntities.isEmpty()) {

      List<String> topiclist = new ArrayList<>();
      String gwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
      // With a gateway, topics are set up once per fragment. The flag is set before any topic is
      // built, so later calls return here even if this call subscribes nothing.
      if (!TextUtils.isEmpty(gwPw)) {
        if (isSubscribeTopic()) {
          return;
        }
        setSubscribeTopic(true);
      }

      // The first Persistence-type device is cached once and reused by later calls.
      if (PersistenceService.INSTANCE.getPersistenceDevice() == null) {
        List<DeviceEntity> listSort =
            Stream.of(deviceEntities)
                .filter(deviceEntity -> deviceEntity != null
                    && ThingType.Persistence.getType().equals(deviceEntity.getDeviceTypeToken()))
                .toList();
        if (listSort != null && listSort.size() > 0) {
          DeviceEntity persistenceDevice = listSort.get(0);
          PersistenceService.INSTANCE.setPersistenceDevice(persistenceDevice);
        }
      }

      // Without the response service no topic is collected, and MQTT is not started.
      if (getMMqttResponseService() != null) {
        // Without a gateway password each device has its own topics; with one, the single
        // persistence topic carries everything.
        if (TextUtils.isEmpty(gwPw)) {
          List<String> lstTopic = DeviceUtils.INSTANCE.getTopics(deviceEntities, false);
          if (lstTopic != null && lstTopic.size() > 0) {
            topiclist.addAll(lstTopic);
          }
        } else {
          topiclist.add(PersistenceService.INSTANCE.getPersistenceTopic());
        }
      }

      topiclist = Stream.of(topiclist).filter(s -> !TextUtils.isEmpty(s)).toList();
      if (topiclist != null && !topiclist.isEmpty()) {
        List<String> requestOtaTopics = new ArrayList<>();
        // Builds one request-OTA topic per device token, or one from the gateway password. With a
        // gateway every device yields the same topic, and the contains check keeps a single copy.
        for (DeviceEntity entity : deviceEntities) {
          String requestOTATopic;
          if (TextUtils.isEmpty(gwPw)) {
            requestOTATopic = "VinIOT/VSMART/" + entity.getDeviceToken() + "/requestOTA";
          } else {
            requestOTATopic = "VinIOT/VSMART/" + gwPw + "/requestOTA";
          }
          if (!requestOtaTopics.contains(requestOTATopic)) {
            Log.d("listTopicOTA", "add_topic " + requestOTATopic);
            requestOtaTopics.add(requestOTATopic);
          }
        }
        getMMqttResponseService().setupListSubscribedTopic(requestOtaTopics);
        getMMqttResponseService().setupListSubscribedTopic(topiclist);
        // The OTA topics are registered with the response service, but only the state topics are
        // passed to the connection here.
        startMQTT(topiclist.toArray(new String[0]));
      }
    }
  }

  /**
   * Start MQTT Provider for control device
   */
  private void startMQTT(String... topics) {
    // Ignored while the fragment is not attached.
    if (!isAdded()) {
      return;
    }

    startMQTTSw(topics);
  }

  /*
   * Support management devices
   * */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgDeleteDevice msg) {
    // The card is marked "deleting" at once, which makes state updaters skip it. The list is
    // reloaded after 500 ms.
    if (msg.isSuccess()) {
      setDeletingDeviceWhenDeleteDevice(msg.getDeviceToken());
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          getListDevice(homeToken);
        }
      }, 500);

    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgGetStateNoGw msg) {
    String gwPw = AppTokenManager.getInstance().getGatewayPw(getContext());
    if (mDeviceEntities == null || mDeviceEntities.isEmpty() || msg == null
        || mDeviceAdapter == null) {
      return;
    }

    // A finished pass in a home without a gateway saves the working list as the last state, under
    // the list's lock, and redraws everything.
    if (msg.isDone() && gwPw.isEmpty()) {
      synchronized (mDeviceEntities) {
        StateDeviceService.getInstance()
            .setListLastStateNoGw(mDeviceEntities);
      }
      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> {
          if (mDeviceAdapter != null) {
            mListDevices.post(() -> {
              mDeviceAdapter.notifyDataSetChanged();
            });
          }
        });
      }
      return;
    }

    List<DeviceEntity> lstDevice = mDeviceAdapter.getDatas();
    ConcurrentHashMap<String, Boolean> mapStateNoGW =
        MapStateService.getInstance().getMapStateNoGw();
    // Otherwise only camera cards are updated: their disconnected flag comes from the no-gateway
    // map entry for their token, and each is redrawn.
    if (mapStateNoGW != null && !mapStateNoGW.isEmpty()) {
      for (int i = 0; i < lstDevice.size(); i++) {
        if (lstDevice.get(i).getDeviceToken() != null && !lstDevice.get(i)
            .getDeviceToken()
            .isEmpty()
            && mapStateNoGW.containsKey(lstDevice.get(i).getDeviceToken())) {
          if (lstDevice.get(i).getDeviceTypeToken() != null && lstDevice.get(i)
              .getDeviceTypeToken()
              .equals(ThingType.VsmCamera.getType())) {
            lstDevice.get(i)
                .setDisconnected(
                    mapStateNoGW.get(lstDevice.get(i).getDeviceToken()));
            int finalI = i;
            mListDevices.post(() -> {
              if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyItemChanged(finalI);
              }
            });
          }
        }
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgUpdateDeviceName msg) {
    if (msg == null) {
      return;
    }

    // Renames with an empty name are ignored. Each new rename restarts the 1 second timer, so a
    // burst of renames ends in a single reload.
    if (!TextUtils.isEmpty(msg.getName())) {
      if (mHandleRenameDevice == null) {
        mHandleRenameDevice = new Handler();
      }
      mHandleRenameDevice.removeCallbacksAndMessages(null);
      mHandleRenameDevice.postDelayed(() -> getListDevice(homeToken), 1000);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgAddDevice msg) {

    String deviceType = msg.getDeviceType();
    if (msg.isAdded()) {
      if (msg.isChangeTab()) {
        TabLayout.Tab tab = null;
        try {
          // Virtual and IR devices belong to the first tab, everything else to the second.
          // Selecting the tab fires the tab listener, which redisplays.
          tab = (ThingType.VirtualDevice.getType().equals(deviceType)
              || ThingType.IrDevice.getType().equals(deviceType))
              ? mTabDevice.getTabAt(0)
              : mTabDevice.getTabAt(1);
        } catch (IndexOutOfBoundsException e) {
          LogUtils.e(e.getMessage());
        }

        if (tab != null) {
          tab.select();
        }
      }

      // A new gateway triggers the full refresh, still under the 5 second throttle; any other
      // device reloads only the list.
      if (ThingType.Gateway.getType().equals(msg.getDeviceType())) {
        onRefresh();
      } else {
        getListDevice(homeToken);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(Message message) {
    Log.i(TAG, "onMessageEvent - what " + message.what);
    if (message == null) {
      return;
    }

    if (mDeviceAdapter == null) {
      return;
    }
    LogUtils.d("MessageUpdate: what " + message.what);
    // Room additions, updates, deletions and device-to-room moves reload the device list; a
    // dimension change only redraws.
    switch (message.what) {
      case ParamsConstant.ROOM_ADDED:
      case ParamsConstant.ROOM_UPDATED:
      case ParamsConstant.ROOM_DELETED:
      case ParamsConstant.ROOM_DEVICE_UPDATED:
        getListDevice(homeToken);
        break;
      case ParamsConstant.TYPE_DIMENSION_CHANGE:
        mListDevices.post(() -> {
          mDeviceAdapter.notifyDataSetChanged();
        });
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgStateGateway msg) {
    if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
      return;
    }

    boolean status = msg.isAlive();
    LogUtils.d("gw status: current:" + status + ", prev status:" + getMGatewayStatus());

    // When liveness has not changed, the update goes ahead only if the gateway entity's flag
    // disagrees. With true reported and the gateway entity disconnected, !true == true is false,
    // so flags are corrected. A list without exactly one gateway makes single() throw, which
    // returns.
    if (getMGatewayStatus() == status) {
      if (mDeviceEntities == null) {
        return;
      }

      try {
        DeviceEntity master = Stream.of(mDeviceEntities)
            .filter(device -> device != null && device.getDeviceTypeToken()
                .equals(ThingType.Gateway.getType()))
            .single();
        if (master == null || !master.isDisconnected() == status) {
          return;
        }
      } catch (Exception e) {
        return;
      }
    }

    setMGatewayStatus(status);

    // Every entity follows the gateway: connected when alive, and disconnected when down, unless
    // the fragment is detached or the account is a demo.
    Stream.of(mDeviceEntities)
        .forEach(entity -> entity.setDisconnected(status ? false : (isAdded() && !isDemoAccount())));
    updateManyItems();

    // After the gateway returns, fresh states are requested for all devices.
    if (status) {
      if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
        getAllState();
      }
    }
  }

  /**
   * Applies demo messages. It returns true once the message's device is found, even if no channel
   * matched, and false when no device has that token.
   */
  private boolean handleFakeMQTT(MqttMsgInfo msgInfo) {
    for (int i = 0; i < mDeviceEntities.size(); i++) {
      DeviceEntity deviceEntity =
          mDeviceEntities.get(i);
      if (deviceEntity.getDeviceToken().equals(msgInfo.getThing_token())) {
        HashMap<String, String> hashMap = msgInfo.getValuesHash();
        if (deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch1.getType()) ||
            deviceEntity.getDeviceTypeToken()
                .equals(ThingType.VinsmartSwitch1OneWire.getType()) ||
            deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch2.getType()) ||
            deviceEntity.getDeviceTypeToken()
                .equals(ThingType.VinsmartSwitch2OneWire.getType()) ||
            deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch3.getType()) ||
            deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartSwitch4.getType()) ||
            (deviceEntity.getDeviceTypeToken()
                .equals(ThingType.SmartPlug.getType()))) {
          // Switches and plugs resolve their channel devices. The first channel whose item_name
          // appears as a key is switched, and the on state is true when any value in the message
          // is "ON", not only that key's value.
          List<String> listItem =
              DeviceEntitySearchUtil.Companion.getInstance()
                  .getAllChannelDevice(deviceEntity);
          List<DeviceEntity> lstChildDevice =
              DeviceEntitySearchUtil.Companion.getInstance()
                  .getListDeviceFromSwitch(listItem, deviceEntity,
                      mDeviceEntities);
          for (DeviceEntity entity : lstChildDevice) {
            if (entity.getConfigurationGatewayHashMap() == null) {
              continue;
            }
            String itemName =
                entity.getConfigurationGatewayHashMap().get("item_name");
            if (itemName != null && !itemName.isEmpty() && hashMap.containsKey(itemName)) {
              updateStateDevices(mDeviceEntities.indexOf(entity),
                  hashMap.containsValue("ON"));
              return true;
            }
          }
        } else {
          // Other devices change only when some value is exactly "ON" or "OFF"; for example {a:
          // ON, b: OFF} counts as on.
          if (hashMap.containsValue("ON") || hashMap.containsValue("OFF")) {
            updateStateDevices(i, hashMap.containsValue("ON"));
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Runs on the calling thread; only the adapter update and spinner reset are posted to the UI
   * thread. The rows depend on search mode, tab, chip and role.
   */
  private void displayDeviceAsync() {
    if (mDeviceEntities != null) {
      Log.i("DisplayDevice",
          "displayDeviceAsync: 2087: " + " thread = " + Thread.currentThread() + ", " +
              "mDeviceEntities = " + mDeviceEntities.size() + ", searchModeEnable = " + searchModeEnable + "mCurrentSearchName = " + mCurrentSearchName );
    } else {
      Log.i("DisplayDevice",
          "displayDeviceAsync: 2092: " + " thread = " + Thread.currentThread() + ", " +
              "searchModeEnable = " + searchModeEnable + "mCurrentSearchName = " + mCurrentSearchName );
    }
    List<DeviceEntity> listSort;
    List<DeviceEntity> deviceListToAdd;

    // Filtering works on this copy as a fixed snapshot of the current list.
    List<DeviceEntity> deviceEntities = new ArrayList<>(mDeviceEntities);
    // An empty list, or a single entity whose token is empty, shows the empty state instead of
    // rows.
    if (mDeviceAdapter == null || mDeviceEntities.isEmpty() || (mDeviceEntities.size() == 1
        && TextUtils.isEmpty(mDeviceEntities.get(0).getToken())) || deviceEntities.isEmpty()) {
      if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
        return;
      }

      getActivity().runOnUiThread(() -> {
        mDeviceAdapter.addDatas(mDeviceEntities);
        showNoDataLayout(true);
        if (getSwipeLayout() != null) {
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
        }
      });
      return;
    }

    if (searchModeEnable) {
      // Matching is case- and accent-insensitive substring search on the device name. Only devices
      // whose area is the home, or whose room's parent is the home, qualify.
      String text = StringUtils.unaccent(mCurrentSearchName.toLowerCase());

      // An empty query shows the prompt screen and no rows.
      if (text.isEmpty()) {
        deviceListToAdd = new ArrayList<>();
        showNoDataLayout(true);
      } else {
        listSort = Stream.of(deviceEntities)
            .filter(item -> item != null
                && item.getDeviceName() != null
                && StringUtils.unaccent(item.getDeviceName().toLowerCase()).contains(text)
                && ((item.getAreaToken() != null && item.getAreaToken()
                .equals(homeToken)) || (item.getArea() != null
                && item.getArea().getParentAreaToken() != null && item.getArea()
                .getParentAreaToken()
                .equals(homeToken))))
            .toList();

        deviceListToAdd = listSort;
        if (deviceListToAdd == null || deviceListToAdd.isEmpty()) {
          deviceListToAdd = new ArrayList<>();
        }

        if (deviceListToAdd != null) {
          String tmp = deviceListToAdd.size() + " " + getNameTypeDevice(DeviceNameType.All,
              deviceListToAdd.size());
          tmp = getResources().getString(R.string.search_found, tmp, "");
          // The span starts where the search_found template ends when filled with empty strings,
          // and stops one character before the end of the text.
          int startIndex = getResources().getString(R.string.search_found, "", "")
              .trim()
              .length();
          StringUtils.setTextColorSpan(mNumOfDevice, tmp, startIndex, tmp.length() - 1,
              getResources().getColor(R.color.colorPrimary));
        }

        showNoDataLayout(deviceListToAdd.size() <= 0);
        deviceListToAdd = DeviceUtils.INSTANCE.sortListDeviceByName(deviceListToAdd);
      }

    } else {

      // The tab decides end versus physical devices first; the chip then narrows that subset.
      if (mTabMode ==
          MODE_END_DEVICE) // case end device
      {
        deviceListToAdd = DeviceUtils.INSTANCE.getEndDevice(deviceEntities);
      } else {
        deviceListToAdd = DeviceUtils.INSTANCE.getPhysicalDevice(deviceEntities);
      }
      switch (mCurrentDeviceType) {
        case Televison:
          deviceListToAdd = DeviceUtils.INSTANCE.getTelevisionDevices(deviceListToAdd);
          break;

        case AirConditioner:
          deviceListToAdd = DeviceUtils.INSTANCE.getAirConditionerDevices(deviceListToAdd);
          break;

        case Lamp:
          deviceListToAdd = DeviceUtils.INSTANCE.getLampDevices(deviceListToAdd);
          break;

        case Curtain:
          deviceListToAdd = DeviceUtils.INSTANCE.getCurtainDevices(deviceListToAdd);
          break;

        case Switch:
          deviceListToAdd = DeviceUtils.INSTANCE.getSwitchDevices(deviceListToAdd);
          break;

        case Sensor:
          deviceListToAdd = DeviceUtils.INSTANCE.getSensorDevices(deviceListToAdd);
          break;

        case Other:
          deviceListToAdd = DeviceUtils.INSTANCE.getOtherDevices(deviceListToAdd);
          break;

        // The All chip has no category filter; only devices with a gateway pass.
        default:
          deviceListToAdd = DeviceUtils.INSTANCE.filterDevicesHasGateway(deviceListToAdd);
          break;
      }

      if (deviceListToAdd == null) {
        deviceListToAdd = new ArrayList<>();
      }
      if (deviceListToAdd.isEmpty()) {
        isLoaded = false;
      } else {
        deviceListToAdd = DeviceUtils.INSTANCE.sortListDeviceByName(deviceListToAdd);
        isLoaded = true;
      }

      int deviceNum = deviceListToAdd.size();

      // Owners and admins get a blank DeviceEntity appended as the last row. deviceNum is taken
      // before the append, so 5 devices give 6 rows and a count of 5.
      if (isOwnerOrAdmin() && deviceNum != 0 && !isDemoAccount()) {
        deviceListToAdd.add(new DeviceEntity());
      }

      showNoDataLayout(deviceNum == 0);
      loadNumberDeviceTab();

      mNumOfDevice.setText(deviceNum + " " + getNameTypeDevice(mCurrentDeviceType, deviceNum));
    }

    // @Note Using Stream class check distinct device from entitiy
    List<DeviceEntity> finalList =
        Stream.of(deviceListToAdd).distinct().toList();

    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
      getActivity().runOnUiThread(() -> {
        if (getSwipeLayout() != null) {
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
        }
        mDeviceAdapter.addDatas(finalList);
        if (isLoaded) {
          // State is carried from the previous list to the current one only after a non-empty
          // display. The reference is then kept for the next pass.
          refreshStateDevice(mListCurrentDevice, mDeviceEntities);
        }
        mListCurrentDevice = mDeviceEntities;
      });
      // Camera state and telemetry subscriptions are refreshed on every successful display.
      getStateforCameras();
    }
  }

  private String getNameTypeDevice(DeviceNameType type, int deviceNum) {
    String name = "";
    // All and Other switch between two labels by count: more than 1 picks the plural resource, and
    // 0 or 1 picks the singular. Named categories use one word whatever the count.
    if (type == DeviceNameType.All || type == DeviceNameType.Other) {
      name = (deviceNum > 1) ? getResources().getString(R.string.device)
          : getResources().getString(R.string.device_title);
      name = name.toLowerCase();
    } else if (type == DeviceNameType.Televison) {
      name = getResources().getString(R.string.television);
      name = name.toLowerCase();
    } else if (type == DeviceNameType.AirConditioner) {
      name = getResources().getString(R.string.air_conditioner_title);
      name = name.toLowerCase();
    } else if (type == DeviceNameType.Lamp) {
      name = getResources().getString(R.string.lamp);
      name = name.toLowerCase();
    } else if (type == DeviceNameType.Curtain) {
      name = getResources().getString(R.string.curtain);
      name = name.toLowerCase();
    } else if (type == (DeviceNameType.Switch)) {
      name = getResources().getString(R.string.switch_label);
      name = name.toLowerCase();
    } else if (type == (DeviceNameType.Sensor)) {
      name = getResources().getString(R.string.sensor);
      name = name.toLowerCase();
    } else {
      // Unlisted types use the same labels as All but keep their original case.
      name = (deviceNum > 1) ? getResources().getString(R.string.device)
          : getResources().getString(R.string.device_title);
    }
    return name;
  }

  private void handleDisplayDevice() {

    // Every refresh of the rows goes through this single entry point.
    displayDeviceAsync();
  }

  private void showDialogFilter() {
    // Opens on the current selection. An unmatched position resets the filter to All.
    ContextMenuDialog dialog = ContextMenuDialog.newInstance(
        getResources().getStringArray(R.array.device_type_choose),
        mMenuBottomSelected);
    dialog.setOnMenuClickListener(itemPos -> {
      switch (itemPos) {
        case TYPE_CONTROL:
          mMenuBottomSelected = TYPE_CONTROL;
          mTypeDevice = DeviceUtils.DisplayDeviceType.Control;
          break;

        case TYPE_SENSOR:
          mMenuBottomSelected = TYPE_SENSOR;
          mTypeDevice = DeviceUtils.DisplayDeviceType.Sensor;
          break;

        case TYPE_CONFIG:
          mMenuBottomSelected = TYPE_CONFIG;
          mTypeDevice = DeviceUtils.DisplayDeviceType.Config;
          break;

        default:
          mMenuBottomSelected = TYPE_ALL;
          mTypeDevice = DeviceUtils.DisplayDeviceType.All;
          break;
      }

      handleDisplayDevice();
    });
    dialog.show(getFragmentManager(), "DeviceTypeChoose");
  }

  /**
   * Redraws one adapter row 200 ms later. The notify is posted to the RecyclerView, which runs it
   * on the UI thread, so background tasks can call this. Without a base handler nothing is
   * redrawn.
   */
  private void updateSingleItem(int position) {
    if (isDestroyed() || isDetached()) {
      return;
    }
    if (getMHandler() == null) {
      return;
    }
    getMHandler().postDelayed(() -> {
      if (mDeviceAdapter != null) {
        mListDevices.post(() -> {
          mDeviceAdapter.notifyItemChanged(position);
        });
      }
    }, 200);
  }

  private void updateSingleItemWithPl(int position) {
    if (isDestroyed() || isDetached()) {
      return;
    }
    if (getMHandler() == null) {
      return;
    }
    getMHandler().postDelayed(() -> {
      if (mDeviceAdapter != null) {
        mListDevices.post(() -> {
          // The "update_item" payload lets the adapter rebind part of the row instead of
          // recreating it.
          mDeviceAdapter.notifyItemChanged(position, "update_item");
        });
      }
    }, 200);
  }

  /**
   * The same 200 ms delay and UI-thread post, but for the whole list. The async tasks use it after
   * bulk changes.
   */
  private void updateManyItems() {
    if (isDestroyed() || isDetached()) {
      return;
    }
    if (getMHandler() == null) {
      return;
    }
    getMHandler().postDelayed(() -> {
      if (mDeviceAdapter != null) {
        mListDevices.post(() -> {
          mDeviceAdapter.notifyDataSetChanged();
        });
      }
    }, 200);
  }

  private void enableSearchMode() {
    searchModeEnable = true;

    tCancelSearch.setVisibility(View.VISIBLE);
    cardTab.setVisibility(View.GONE);
    mListTypeDevice.setVisibility(View.GONE);
    // Redisplays at once; with the field still empty, this shows the search prompt and no rows.
    displayDeviceAsync();
  }

  public void disableSearchMode() {
    if (!isAdded()) {
      return;
    }
    searchModeEnable = false;
    AppUtils.hideSoftKeyboard(requireActivity());

    // Reset filter
    searchView.setText("");
    // Clearing the LiveData value makes the search observer redisplay without search filtering.
    mDeviceViewModel.getSearchingText().setValue("");
    searchView.clearFocus();

    // Tabs and chips come back only when the home has devices.
    if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
      mTabDevice.setVisibility(View.VISIBLE);
      cardTab.setVisibility(View.VISIBLE);
      mListTypeDevice.setVisibility(View.VISIBLE);
    }
    tCancelSearch.setVisibility(View.GONE);
  }

  private void showNoDataLayout(boolean isShow) {
    if (!isAdded()) {
      return;
    }
    String text = "";
    // The list becomes INVISIBLE rather than GONE, so it keeps its layout space while the empty
    // view shows.
    layoutNoData.setVisibility(isShow ? View.VISIBLE : View.GONE);
    mListDevices.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

    if (searchModeEnable) {
      if (searchView.getText() != null) {
        text = searchView.getText().toString();
      } else {
        text = "";
      }
      layoutAddevice.setVisibility(View.GONE);
      mNumOfDevice.setVisibility(isShow ? View.GONE : View.VISIBLE);
      tNodataFound.setVisibility(View.VISIBLE);
      // In search mode an empty query asks for keywords and shows the search illustration; a query
      // with no matches says nothing was found.
      tNodataFound.setText(text.isEmpty() ? getResources().getString(
          R.string.please_enter_search_keywords)
          : getResources().getString(
              R.string.no_device_found));
      iSearchNotFound.setVisibility(searchModeEnable && text.isEmpty() ? View.GONE : View.VISIBLE);
      iSearchScreen.setVisibility(!searchModeEnable || !text.isEmpty() ? View.GONE : View.VISIBLE);
    } else {
      layoutAddevice.setVisibility(!isShow ? View.GONE : View.VISIBLE);
      iSearchNotFound.setVisibility(View.GONE);
      iSearchScreen.setVisibility(View.GONE);
      tNodataFound.setVisibility(View.GONE);
      // Only owners and admins see the add button.
      bAddDevice.setVisibility(isOwnerOrAdmin() ? View.VISIBLE : View.GONE);
      mNumOfDevice.setVisibility(isShow && (mDeviceEntities == null || mDeviceEntities.isEmpty())
          ? View.GONE : View.VISIBLE);

      if (isShow) {
        text = isOwnerOrAdmin() ? getResources().getString(R.string.msg_add_device)
            : getResources().getString(R.string.no_room_for_device);
        // When the home has devices but the filter removed them all, the text says nothing was
        // found. An empty home gets the add or no-room message, chosen by role.
        tContentAddDevice.setText(mDeviceEntities != null && !mDeviceEntities.isEmpty()
            ? getResources().getString(R.string.no_device_found) : text);
      }
    }

    if (isShow) {
      // When the home is entirely empty, both adapters are redrawn so stale rows disappear.
      if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
        mListDevices.post(() -> {
          mDeviceAdapter.notifyDataSetChanged();
        });
        mDeviceTypeAdapter.notifyDataSetChanged();
      }
    }
  }

  private void loadNumberDeviceTab() {
    // Counts only gateway devices that have an area token. For example, 3 end devices in rooms and
    // 1 without a room label the first tab "(3)".
    List<DeviceEntity> listSort = DeviceUtils.INSTANCE.filterDevicesHasGateway(mDeviceEntities);
    listSort = (listSort == null) ? mDeviceEntities : listSort;

    List<DeviceEntity> endDevice = DeviceUtils.INSTANCE.getEndDevice(listSort);
    List<DeviceEntity> physicalDevice = DeviceUtils.INSTANCE.getPhysicalDevice(listSort);

    List<DeviceEntity> filterEndDevices =
        Stream.of(endDevice)
            .filter(deviceEntity -> deviceEntity.getAreaToken() != null)
            .toList();

    List<DeviceEntity> filterPhysicalDevices =
        Stream.of(physicalDevice)
            .filter(deviceEntity -> deviceEntity.getAreaToken() != null)
            .toList();

    int endSize = (filterEndDevices == null) ? 0 : filterEndDevices.size();
    int physicalSize = (filterPhysicalDevices == null) ? 0 : filterPhysicalDevices.size();

    tabHome.setText(
        getResources().getString(R.string.end_device) + " (" + endSize + ") ");

    tabSmart.setText(
        getResources().getString(R.string.physical_device) + " (" + physicalSize + ") ");
  }

  /**
   * Collects the tokens of devices whose parent_uid equals the master's uid, skipping the master
   * itself. The boolean is written into each child's disconnected flag. A master without a uid
   * gives an empty immutable list.
   */
  private List<String> getListChildDeviceToken(DeviceEntity entity, boolean isActive) {
    if (entity == null || entity.getConfigurationGatewayHashMap() == null || !entity
        .getConfigurationGatewayHashMap().containsKey("uid")) {
      return Collections.emptyList();
    }

    String masterUID = entity.getConfigurationGatewayHashMap().get("uid");
    List<String> listResultToken = new ArrayList<>();
    for (DeviceEntity item : mDeviceEntities) {
      if (item == null || item.getConfigurationGatewayHashMap() == null || !item
          .getConfigurationGatewayHashMap()
          .containsKey("parent_uid")) {
        continue;
      }

      if (entity.getDeviceToken().equals(item.getDeviceToken())) {
        continue;
      }

      String parentUID = item.getConfigurationGatewayHashMap().get("parent_uid");
      if (parentUID == null) {
        continue;
      }
      if (parentUID.equals(masterUID)) {
        listResultToken.add(item.getDeviceToken());
        item.setDisconnected(isActive);
      }
    }

    return listResultToken;
  }

  /**
   * Decides from the message keys whether to skip a status message. Because HashMap order is
   * unspecified, the result can depend on which key comes first.
   */
  private boolean checkIgnoreDataFromMQTT(MqttMsgInfo mqttMsgInfo) {
    Map<String, String> hashMap = mqttMsgInfo.getValuesHash();
    if (hashMap == null) {
      return false;
    }

    boolean ignore = false;
    for (String key : hashMap.keySet()) {
      // A plain door-sensor key ends the scan and reports the message as relevant.
      if (key.contains("doorsensor") && !key.contains("_tamper") && !key.contains("_battery")) {
        ignore = false;
        break;
      }
      // A tamper key marks the message to skip but keeps scanning, so a later plain door-sensor
      // key can still clear the flag.
      if (key.contains("doorsensor") && key.contains("_tamper")) {
        ignore = true;
        continue;
      }
      try {
        // Values are parsed as schedule and countdown objects. Values that are not valid JSON
        // throw and are caught below, leaving the flag unchanged for that key.
        ScheduleObject scheduleObject = new Gson().fromJson(hashMap.get(key),
            ScheduleObject.class);
        CountdownObject countdownObject = new Gson().fromJson(hashMap.get(key),
            CountdownObject.class);

        // A lone schedule-status key, or any value with a schedule or countdown, marks the message
        // to skip.
        if (key.contains("_schedule_status") && hashMap.size() < 2) {
          ignore = true;
          continue;
        }

        if (scheduleObject != null
            && scheduleObject.getSchedule() != null) {
          ignore = true;
          continue;
        }

        if (countdownObject == null) {
          continue;
        }

        if (countdownObject.getCountdown() == null) {
          continue;
        }
        ignore = true;
      } catch (Exception e) {

      }
    }
    return ignore;
  }

  private void updateValueForSomeDevice(DeviceEntity deviceEntity, String template) {
    if (deviceEntity == null || mDeviceAdapter == null) return;
    // Only RGB controllers, dimmers and both curtain generations carry a values template. It goes
    // into the given entity and into the first adapter row with the same token.
    if (deviceEntity.getDeviceTypeToken().equals(ThingType.VinsmartRgbController.getType())
        || deviceEntity.getDeviceTypeToken().equals(ThingType.VinSmartDimmer.getType())
        || deviceEntity.getDeviceTypeToken().equals(ThingType.Curtain1.getType())
        || deviceEntity.getDeviceTypeToken().equals(ThingType.Curtain1New.getType())
        || deviceEntity.getDeviceTypeToken().equals(ThingType.Curtain2Layer.getType())
        || deviceEntity.getDeviceTypeToken().equals(ThingType.Curtain2LayerNew.getType())) {

      deviceEntity.updateValuesFromMQTT(template);

      try {
        List<DeviceEntity> listItemInRecycler = mDeviceAdapter.getDatas();

        for (int i = 0; i < listItemInRecycler.size(); i++) {
          if (listItemInRecycler.get(i).getDeviceToken().equals(deviceEntity.getDeviceToken())) {
            listItemInRecycler.get(i).updateValuesFromMQTT(template);
            int finalI = i;
            mListDevices.post(() -> {
              if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyItemChanged(finalI);
              }
            });
            break;
          }
        }
      } catch (Exception e) {
        LogUtils.e("updateValueForSomeDevice: " + e.toString());
      }
    }
  }


  /*** Get user role */
  private void getListRole() {
    // Posts an empty JSON body. On success the role list is stored, and MQTT credentials for the
    // current home are derived from it and saved as user and password.
    if (getContext() == null || isDestroyed()) {
      return;
    }

    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    JsonObject jsonObject = new JsonObject();
    roleApi = ApiUtils.getUserService().getListRole(token, jsonObject);
    LogUtils.d("URL roleApi: " + roleApi.request().url());
    ApiCallListener.callApi(getActivity(), roleApi, "API_NAME_GET_LIST_ROLE",
        new ApiResponseListener<ListRoleResponse>() {
          @Override
          public void success(String apiName, ListRoleResponse response) {
            if (response != null && response.getData() != null && !response.getData()
                .isEmpty()) {

              List listRoleData = response.getData();

              UserPreferencesUtils.setListRoleData(getContext(), listRoleData);
              MqttUserData mqttUserData = DeviceUtils.INSTANCE.decryptMqttAccount(listRoleData,
                  AppTokenManager.getInstance().getHomeToken(getContext()));
              AppTokenManager.getInstance().setOpenHabPw(getContext(), mqttUserData.getPw());
              AppTokenManager.getInstance().setOpenHabUser(getContext(), mqttUserData.getUser());
            }
          }

          // Role failures are silent and leave the stored credentials as they were.
          @Override
          public void error(String apiName, String message) {

          }

          @Override
          public void failure(String apiName, String message) {

          }

          @Override
          public void refreshTokenCompleted(String apiName) {
          }
        }
    );
  }

  private AccountViewModel accountViewModel;

  private void initAccountViewModel() {
    accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
    // initRepo needs the activity, so this must run once the fragment is attached.
    accountViewModel.initRepo(requireActivity());
  }

  private void shouldSetLanguageToServer() {
    UserData userData = UserPreferencesUtils.getUserData(requireContext());
    // The stored language is sent only when the user data is flagged for an update.
    if (userData != null && userData.getNeedUpdateLanguage()) {
      accountViewModel.changeLanguageUser(
          PreferencesUtiles.getSpString(requireContext(), "language", ""));
    }
  }

  /**
   * merge data from refresh for some device
   */
  private synchronized List<DeviceEntity> mergeOldData(List<DeviceEntity> newList) {
    if (oldDataDevice == null) return newList;
    try {
      int size = newList.size();
      DeviceEntity oldDevice = null;
      for (int i = 0; i < size; i++) {
        DeviceEntity newDevice = newList.get(i);
        // The entry held in oldDevice is removed at the start of the next outer iteration, not
        // inside the inner loop, so the snapshot is never changed while it is being iterated.
        if (oldDevice != null) {
          oldDataDevice.remove(oldDevice);
          oldDevice = null;
        }
        for (DeviceEntity it : oldDataDevice) {
          if (newDevice != null
              && newDevice.getDeviceToken() != null) {
            if (it != null
                && it.getDeviceToken() != null) {
              if (!newDevice.getDeviceToken().equals(it.getDeviceToken())) {
                continue;
              }
              if (ThingType.VinWaterLeak.getType()
                  .equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.XiaomiWaterLeak.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.SmokeSensor.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.XiaomiSmoke.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.SensorMagnet.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.VinDoorSensor.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.XiaomiLock.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.MotionSensor.getType().equals(newDevice.getDeviceTypeToken()) ||
                  ThingType.LumiMotionSensor.getType().equals(newDevice.getDeviceTypeToken())) {
                newDevice.setSensorState(it.getSensorState());
              } else if (ThingType.SensorEnvironment.getType()
                  .equals(newDevice.getDeviceTypeToken())) {
                newDevice.setTemp(it.getTemp());
                newDevice.setHud(it.getHud());
              }
              newDevice.setStatus(it.getStatus());
              newDevice.setStatusRealFromMQTT(it.getStatusRealFromMQTT());
              newDevice.setSubValue(it.getSubValue());
              newDevice.setSubStatus(it.getSubStatus());
              newDevice.setActive(it.isActive());
              newDevice.setValuesFromMQTT(it.getValuesFromMQTT());
              newDevice.setDisconnected(it.isDisconnected());
              newDevice.setDisconnectFromMaster(it.isDisconnectFromMaster());
              newList.set(i, newDevice);
            }
            // oldDevice is assigned on every inner pass whose new device has a token, so it holds
            // the last snapshot entry visited.
            oldDevice = it;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return newList;
  }

  private void setupLookingPositionRecyclerView() {
    mListDevices.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (mLayoutManager == null || !isAdded()) return;
        // States above 0 are dragging and settling. The range gets 2 extra rows at the end, so a
        // last visible row of 9 gives endPosition 11.
        if (newState > 0) {
          endPosition = mLayoutManager.findLastVisibleItemPosition() + 2;
          startPosition = mLayoutManager.findFirstVisibleItemPosition();
        }
      }
    });
  }

  // Get state for camera device
  private void getStateforCameras() {

    // Requests states for all camera devices. Telemetry topics are subscribed only for cameras
    // whose topic is not yet subscribed.
    if (mDeviceEntities == null || mDeviceEntities.isEmpty()) return;
    ArrayList<String> listToken = new ArrayList<>();
    List<String> listTopic = new ArrayList<>();

    for (DeviceEntity entity : mDeviceEntities) {
      if (entity != null && entity.getDeviceToken() != null &&
          entity.getDeviceTypeToken() != null && entity.getDeviceTypeToken()
          .equals(ThingType.VsmCamera.getType())) {
        listToken.add(entity.getDeviceToken());
        String topic = String
            .format("VSM/DMP/VSMART/SMH/%s/telemetry", entity.getDeviceToken());
        boolean isSubscribed = getMMqttResponseService().isSubscribedTopic(topic);
        if (!isSubscribed) {
          listTopic.add(topic);
        }
      }
    }

    if (listToken.size() > 0) {
      getRefreshStateByDeviceToken(listToken);
      if (!listTopic.isEmpty()) {
        getMMqttResponseService().setupListSubscribedTopic(listTopic);
        // Cameras report through a separate broker connection, started only when new topics exist.
        startConnectMQTT("telemetry-broker.example", false,
            listTopic.toArray(new String[listTopic.size()]));
      }
    }
  }

  /**
   * update state for device camera periodically when having response from MQTT Server
   */
  private void updateStateForCameraDevice(int position, boolean isActive) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) {
        return;
      }
      if (mDeviceEntities == null || mDeviceEntities.size() <= position) {
        return;
      }
      DeviceEntity item = mDeviceEntities.get(position);
      if (item != null && item.getDeviceToken() != null) {
        String status = item.getStatus();
        String token = item.getDeviceToken();
        if ("deleting".equals(status)) {
          return;
        }
        status = (isActive) ? "active" : "off";
        item.setStatus(status);
        item.setDisconnected(!isActive);
        List<DeviceEntity> cacheList = Objects.requireNonNull(mDeviceAdapter).getDatas();
        for (int i = 0; i < cacheList.size(); i++) {
          DeviceEntity itemDevice = cacheList.get(i);
          if (itemDevice != null && itemDevice.getDeviceToken() != null) {
            if (itemDevice.getDeviceToken().equals(token)) {
              itemDevice.setStatus((isActive) ? "active" : "off");
              itemDevice.setDisconnected(!isActive);
              updateSingleItemWithPl(i);
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  private void setDeletingDeviceWhenDeleteDevice(String deviceToken) {
    // Every adapter row with the token is marked "deleting" and redrawn. Updaters then skip it
    // until the list reloads.
    List<DeviceEntity> cacheList = mDeviceAdapter.getDatas();
    if (cacheList != null && !cacheList.isEmpty()) {
      int position = 0;
      for (DeviceEntity item : cacheList) {
        if (item != null
            && item.getDeviceToken() != null
            && item.getDeviceToken().equals(deviceToken)) {
          item.setStatus("deleting");
          updateSingleItem(position);
        }
        position++;
      }
    }
  }

  // save data to view dataDevice for ir device
  private void saveDataIrDevice(int position, MqttMsgInfo msgInfo) {

    // position is only checked against the list size; the IR device is found by uid further down.
    if (!isAdded() || mDeviceAdapter == null || mDeviceEntities.isEmpty()
        || mDeviceEntities.size() <= position) {
      return;
    }

    // The whole message is serialized; this JSON is what gets stored and later searched for a
    // device uid.
    String data = new Gson().toJson(msgInfo);

    if (data == null) {
      return;
    }

    String clientId = "";
    HashMap<String, String> hashMap = msgInfo.getValuesHash();
    if (!hashMap.isEmpty()) {
      for (String key : hashMap.keySet()) {
        // Takes the first key containing "_ircommand". Without one, the key stays empty and the
        // lookup below finds no value.
        if (key.contains("_ircommand")) {
          clientId = key;
          break;
        }
      }
    }

    AirData.Value air = mGson.fromJson(hashMap.get(clientId), AirData.Value.class);
    // An IR command that names a client but carries no values is not stored.
    if (air != null && air.clientId != null && !air.clientId.isEmpty() && air.values == null) {
      return;
    }

    try {
      // The first working entity whose gateway uid occurs anywhere in the message JSON is the IR
      // device. No match throws, which the catch below logs.
      DeviceEntity irDeviceEntity = mDeviceEntities.stream()
          .filter(device -> data.contains(
              device.getConfigurationGatewayClass().getUid())).findFirst().get();

      // The data is written to the entity, to preferences under its device token, to the database,
      // and to the first adapter row with that token.
      irDeviceEntity.setValuesFromMQTT(data);
      PreferencesUtiles.setSpString(requireContext(), irDeviceEntity.getDeviceToken(), data);
      mDeviceViewModel.updateDeviceEntity(irDeviceEntity, null);
      int i = 0;
      List<DeviceEntity> irDevices = mDeviceAdapter.getDatas();
      for (DeviceEntity itemDevice : irDevices) {
        if (itemDevice.getDeviceToken().equals(irDeviceEntity.getDeviceToken())) {
          itemDevice.setValuesFromMQTT(data);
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
   * Finds the first working entity with the message's thing token and applies a measurement,
   * registration or refresh to it on the worker thread. The returned index is only checked in
   * onPostExecute, and nothing is drawn from it.
   */
  private static class ShowDeviceValueAsync extends AsyncTask<List<DeviceEntity>, Void, Integer> {
    private MqttMsgInfo msgInfo;
    private ParamsConstant.Sensor sensor;
    private WeakReference<DeviceFragment> weakRefer;

    ShowDeviceValueAsync(DeviceFragment context, ParamsConstant.Sensor sensor, MqttMsgInfo msgInfo) {
      weakRefer = new WeakReference<>(context);
      this.msgInfo = msgInfo;
      this.sensor = sensor;
    }

    @Override
    protected Integer doInBackground(List<DeviceEntity>... voids) {
      int index = -1;
      if (voids[0] == null) {
        return index;
      }

      DeviceFragment fragment = weakRefer.get();
      // A collected fragment returns null rather than -1; onPostExecute treats both the same.
      if (fragment == null) {
        return null;
      }

      try {
        for (int i = 0; i < voids[0].size(); i++) {
          DeviceEntity deviceEntity = voids[0].get(i);
          if (deviceEntity != null && deviceEntity.getDeviceToken() != null) {
            if (deviceEntity.getDeviceToken().equals(msgInfo.getThing_token())) {
              // The message type is derived from the message itself and stored back into it before
              // dispatch.
              msgInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(msgInfo));
              String type = msgInfo.getType();
              String value = AppUtils.getValueFromKey(msgInfo.getValuesHash(), "itemState");
              // A registration changes connectivity. A null activity ends the task without
              // updating.
              if ("RegisterDevice".equals(type)) {

                Boolean isActive = DeviceUtils.INSTANCE.isDeviceActive(msgInfo);
                if (isActive == null) {
                  return index;
                }
                fragment.updateStateIrDevices(i, isActive);
              }
              if ("DeviceMeasurement".equals(type)) {
                float valueReceived;
                try {
                  // Measurements must parse as a float and are stored in Java float text: "23"
                  // becomes "23.0". Unparsable values are logged and skipped.
                  valueReceived = Float.parseFloat(value);
                  fragment.updateValueDevices(i, sensor, String.valueOf(valueReceived), true);
                } catch (NumberFormatException e) {
                  LogUtils.e("Error value env");
                }
              }
              if ("refresh".equals(type)) {
                if (fragment.mRefreshService == null) {
                  return index;
                }
                GeneralSave generalSave = fragment.mRefreshService.handleResponseState(msgInfo);
                if (generalSave == null) {
                  return index;
                }
                fragment.updateStateIrDevices(i, !generalSave.isDisconnect());
              }
              // Only the first device with the token is handled.
              return i;
            }
          }
        }
      } catch (NullPointerException e) {
        return index;
      }

      return index;
    }

    @Override
    protected void onPostExecute(Integer position) {
      if (position == null || position < 0) {
        return;
      }
    }
  }

  /**
   * Main router for status messages. Demo fake messages are handled first, then status, subStatus
   * and subvalue are copied to the exact-token device. The thing token is then substring-matched
   * against each device to choose a measurement, registration or refresh handler.
   */
  private static class ShowDeviceStatusAsync extends AsyncTask<List<DeviceEntity>, Void, Integer> {

    private WeakReference<DeviceFragment> mWeakFragment;
    private MqttMsgInfo mInfo;

    ShowDeviceStatusAsync(DeviceFragment fragment, MqttMsgInfo info) {
      mWeakFragment = new WeakReference<>(fragment);
      mInfo = info;
    }

    @Override
    protected Integer doInBackground(List<DeviceEntity>... voids) {
      DeviceFragment fragment = mWeakFragment.get();
      if (fragment == null) {
        return null;
      }

      List<DeviceEntity> lstDevice = voids[0];
      if (lstDevice == null) {
        return -1;
      }

      int index = -1;
      if (mInfo.getType() != null && mInfo.getType().equals(DemoDataUtils.Companion.getTYPE_DEMO()) &&
          fragment.isDemoAccount()) {

        // A handled demo message stops here. An unmatched one continues through the normal
        // routing.
        boolean ret = fragment.handleFakeMQTT(mInfo);
        if (ret) return index;
      }

      String sw_status = "";
      String sw_sub_status = "";
      String sw_sub_value = "";

      HashMap<String, String> hashMap = mInfo.getValuesHash();
      if (hashMap != null) {
        sw_status = AppUtils.getValueFromKey(hashMap, "status");
        sw_sub_status = AppUtils.getValueFromKey(hashMap, "subStatus");
        sw_sub_value = AppUtils.getValueFromKey(hashMap, "subvalue");
      } else {
        sw_status = "OFFLINE";
      }

      try {
        for (int i = 0; i < lstDevice.size(); i++) {
          DeviceEntity deviceEntity = lstDevice.get(i);
          if (deviceEntity != null && deviceEntity.getDeviceToken() != null) {
            if (deviceEntity.getDeviceToken().equals(mInfo.getThing_token())) {
              deviceEntity.setStatusRealFromMQTT(sw_status);
              deviceEntity.setSubStatus(sw_sub_status);
              deviceEntity.setSubValue(sw_sub_value);
            }
            String nodeType = deviceEntity.getDeviceTypeToken();
            String gwPw = AppTokenManager.getInstance().getGatewayPw(fragment.getContext());
            // Matching is by substring, so a thing token that embeds a device token, such as a
            // channel of a master, routes to that device. Messages from or about the gateway
            // itself are excluded.
            if (mInfo != null && !TextUtils.isEmpty(mInfo.getThing_token()) && mInfo.getThing_token()
                .contains(deviceEntity.getDeviceToken())) {
              if (!gwPw.equals(deviceEntity.getDeviceToken()) && !gwPw.equals(
                  mInfo.getThing_token())) {
                // Without a gateway every non-IR message is handled as a refresh. With one, or for
                // IR devices, the type is derived from the message.
                if (TextUtils.isEmpty(gwPw) && !ThingType.IrDevice.getType().equals(nodeType)) {
                  mInfo.setType("refresh");
                } else {
                  mInfo.setType(DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo));
                }
                String type = mInfo.getType();
                switch (type) {
                  case "DeviceMeasurement":
                    hashMap = mInfo.getValuesHash();
                    if (hashMap != null && !hashMap.isEmpty()) {
                      fragment.updateValueForSomeDevice(deviceEntity,
                          fragment.mGson.toJson(mInfo.getValuesHash()));
                      // update for vinsmart rgb led controller
                      for (Map.Entry<String, String> it : hashMap.entrySet()) {
                        String key = it.getKey();

                        // The first dimmer, RGB or battery key in iteration order ends the task.
                        // Dimmer and RGB keys first apply their on/off state unless it is
                        // "no_change".
                        if (key.contains("dimmer")) {
                          String state = DeviceUtils.INSTANCE.getStateDimmer(mInfo);
                          if (!"no_change".equals(state)) {
                            fragment.updateStateDevices(i, state.equals("active"));
                          }
                          return -1;
                        } else if (key.contains("rgb")) {
                          String state = DeviceUtils.INSTANCE.getStateRgb(mInfo);
                          if (!"no_change".equals(state)) {
                            fragment.updateStateDevices(i, state.equals("active"));
                          }
                          return -1;
                        }
                        if (key.contains("_battery")) {
                          return -1;
                        }
                      }
                      // Plugs hand the message to their child switch and stop.
                      if (ThingType.SmartPlug.getType().equals(deviceEntity.getDeviceTypeToken())
                          || ThingType.VsmartPlug.getType()
                          .equals(deviceEntity.getDeviceTypeToken())) {
                        fragment.updateStateVirtual(deviceEntity, mInfo);
                        return -1;
                      }

                      // IR devices, the IR controller, and any device whose uid occurs in the
                      // thing token store the raw IR data.
                      if (deviceEntity.getDeviceTypeToken()
                          .equals(ThingType.IrController2.getType())
                          || deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType())
                          || mInfo.getThing_token().contains(
                          deviceEntity.getConfigurationGatewayClass().getUid())) {
                        fragment.saveDataIrDevice(i, mInfo);
                      }

                      Boolean isActive = DeviceUtils.INSTANCE.isDeviceActive(mInfo,
                          !TextUtils.isEmpty(gwPw));
                      if (isActive == null) {
                        return -1;
                      }
                      fragment.updateStateDevices(i, isActive);
                    }
                    break;

                  // Registration changes connectivity: cameras through their own updater,
                  // everything else through the master-and-children path.
                  case "RegisterDevice":
                    Boolean isActive = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
                    if (isActive == null) {
                      return -1;
                    }

                    if (deviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                      fragment.updateStateForCameraDevice(i, isActive);
                    } else {
                      fragment.updateStateIrDevices(i, isActive);
                    }
                    break;

                  case "refresh":
                    MqttRefreshHandlerService refreshService = fragment.mRefreshService;

                    if (refreshService == null) {
                      return -1;
                    }
                    GeneralSave generalSave = fragment.mRefreshService.handleResponseState(mInfo);
                    if (generalSave == null) {
                      return -1;
                    }

                    // Without a gateway a refresh never marks the device disconnected.
                    boolean isDisconnectedFromMaster = false;
                    if (!TextUtils.isEmpty(gwPw)) {
                      isDisconnectedFromMaster = generalSave.isDisconnect();
                    }

                    Boolean isActived = generalSave.isActive();
                    if (deviceEntity.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
                      fragment.updateStateForCameraDevice(i, !isDisconnectedFromMaster);
                      // camera: keep scanning the remaining devices
                      continue;
                    } else {
                      // Other devices get connectivity, then the active flag when present, then IR
                      // data and the channel updates.
                      fragment.updateStateIrDevices(i, !isDisconnectedFromMaster);
                      if (isActived != null) {
                        fragment.updateStateDevices(i, isActived);
                      }
                      if (deviceEntity.getDeviceTypeToken()
                          .equals(ThingType.IrController2.getType())
                          || deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType())
                          || mInfo.getThing_token().contains(
                          deviceEntity.getConfigurationGatewayClass().getUid())) {
                        fragment.saveDataIrDevice(i, mInfo);
                      }
                    }

                    fragment.updateStateVirtual(deviceEntity, mInfo);
                    fragment.updateValueForSomeDevice(deviceEntity,
                        fragment.mGson.toJson(mInfo.getValuesHash()));
                    break;
                }
                // Routing stops at the first matched device, except for camera refreshes, which
                // continue above.
                return i;
              }
            }
          }
        }

      } catch (NullPointerException e) {
        return index;
      }

      return index;
    }
  }

  /**
   * Makes every working entity whose parent_uid or bridge_id equals the master's uid follow the
   * master's disconnected flag. It counts the changes and redraws once if any. The result is
   * always false.
   */
  private static class UpdateSwitchSlaveAsync extends AsyncTask<DeviceEntity, Void, Boolean> {

    private WeakReference<DeviceFragment> weakRefer;
    private int countMatch = 0;

    public UpdateSwitchSlaveAsync(DeviceFragment context) {
      weakRefer = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(DeviceEntity... deviceEntities) {
      try {
        DeviceFragment fragment = weakRefer.get();
        if (fragment == null) {
          return false;
        }

        DeviceEntity masterSwitch = deviceEntities[0];
        if (masterSwitch == null) {
          return false;
        }

        String masterUid =
            AppUtils.getValueFromKey(masterSwitch.getConfigurationGatewayHashMap(), "uid");
        if (TextUtils.isEmpty(masterUid)) {
          return false;
        }

        boolean isDisconnectFromMaster = masterSwitch.isDisconnected();

        for (int i = 0; i < fragment.mDeviceEntities.size(); i++) {
          DeviceEntity itemDevice = fragment.mDeviceEntities.get(i);
          // Devices being deleted keep their state.
          if (itemDevice == null || "deleting".equals(itemDevice.getStatus())) {
            continue;
          }

          String parentMasterUid = AppUtils.getValueFromKey(
              itemDevice.getConfigurationGatewayHashMap(), "parent_uid");
          String bridgeId =
              AppUtils.getValueFromKey(itemDevice.getConfigurationGatewayHashMap(), "bridge_id");
          if (masterUid.equals(parentMasterUid) || masterUid.equals(bridgeId)) {
            // Update slave device
            if (fragment.mDeviceEntities.get(i).isDisconnected() != isDisconnectFromMaster) {
              fragment.mDeviceEntities.get(i).setDisconnected(
                  !isDisconnectFromMaster ? false : fragment.isAdded() && !fragment.isDemoAccount());
              countMatch++;
            }
          }
        }

        if (countMatch > 0 && fragment.getActivity() != null) {
          fragment.updateManyItems();
        }
      } catch (NullPointerException e) {

      }

      return false;
    }
  }

  /**
   * Applies a plug or purifier message to the first working entity whose parent_uid equals the
   * plug's uid. Only that one child is updated.
   */
  private static class UpdateStateSpAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

    private WeakReference<DeviceFragment> weakRefer;
    private DeviceEntity mDeviceSp;

    public UpdateStateSpAsync(DeviceFragment context, DeviceEntity deviceSp) {
      mDeviceSp = deviceSp;
      weakRefer = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(MqttMsgInfo... msgInfos) {

      try {

        DeviceFragment fragment = weakRefer.get();
        if (fragment == null) {
          return null;
        }

        if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.isEmpty()) {
          return null;
        }

        int countMatch = 0;
        Map<String, String> hashMap = msgInfos[0].getValuesHash();
        if (hashMap == null || hashMap.isEmpty()) {
          return null;
        }

        String mParentUID = mDeviceSp.getConfigurationGatewayClass().getUid();
        List<DeviceEntity> listChildSw = Stream.of(fragment.mDeviceEntities)
            .filter(device -> device != null
                && device.getConfigurationGatewayHashMap() != null && mParentUID.equals(
                AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid")))
            .toList();

        for (Map.Entry<String, String> it : hashMap.entrySet()) {
          String key = it.getKey();
          // A plug-state or switch key sets the child's on/off status from the exact value "ON";
          // any other value turns it off.
          if (key.endsWith("plug1_state") || key.endsWith("_switch")) {
            if (listChildSw == null || listChildSw.isEmpty() || "deleting".equals(
                listChildSw.get(0).getStatus())) {
              continue;
            }
            boolean isActive =
                "ON".equals(it.getValue());// false: OFF, true: ON
            listChildSw.get(0).setStatus(isActive ? "active" : "off");
            LogUtils.d("Dashboard fragment:" + listChildSw.get(0).getDeviceName() + ":"
                + listChildSw.get(0).getStatus());
            countMatch++;
          }

          // Keys ending in "status" set connectivity: a value other than "ONLINE" inverts to true
          // and marks both plug and child disconnected, unless the fragment is detached or on a
          // demo account. For example, "OFFLINE" gives true.
          if (key.endsWith("status")) {
            boolean masterStatus =
                it.getValue().equals("ONLINE");
            masterStatus = !masterStatus;
            mDeviceSp.setDisconnected(masterStatus == false ? false : (fragment.isAdded()
                && !fragment.isDemoAccount()));

            if (listChildSw == null || listChildSw.isEmpty()) {
              continue;
            }

            listChildSw.get(0).setDisconnected(masterStatus == false ? false : (fragment.isAdded()
                && !fragment.isDemoAccount()));
            countMatch++;
          }
        }

        // The child entity replaces the adapter row with the same token, and that row is redrawn
        // with a payload.
        if (countMatch > 0) {
          List<DeviceEntity> lstDevice = fragment.mDeviceAdapter.getDatas();
          DeviceEntity currentDevice = listChildSw.get(0);
          for (int i = 0; i < lstDevice.size(); i++) {
            String token = lstDevice.get(i).getDeviceToken();
            if (token.equals(currentDevice.getDeviceToken())) {
              lstDevice.set(i, currentDevice);
              fragment.updateSingleItemWithPl(i);
              return null;
            }
          }
        }
      } catch (Exception ex) {

      }
      return null;
    }
  }

  /**
   * Updates switch channels. A key whose last character is dropped ends in "_switch", so
   * "abc_switch2" becomes "abc_switch". The first working entity whose item_name equals the full
   * key gets "active" for "ON" and "off" otherwise.
   */
  private static class UpdateStateVirtualAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

    private WeakReference<DeviceFragment> weakRefer;

    public UpdateStateVirtualAsync(DeviceFragment context) {
      weakRefer = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(MqttMsgInfo... msgInfos) {
      try {
        DeviceFragment fragment = weakRefer.get();
        if (fragment == null) {
          return null;
        }

        if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.isEmpty()) {
          return null;
        }

        Map<String, String> hashMap = msgInfos[0].getValuesHash();
        if (hashMap == null || hashMap.isEmpty()) {
          return null;
        }

        int countMatch = 0;
        for (Map.Entry<String, String> it : hashMap.entrySet()) {
          if (StringUtils.removeLastCharacter(it.getKey()).endsWith("_switch")) {
            List<DeviceEntity> listChannel = Stream.of(fragment.mDeviceEntities)
                .filter(device -> device != null
                    && device.getConfigurationGatewayHashMap() != null && it.getKey().equals(
                    AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "item_name")))
                .toList();
            if (listChannel != null && !listChannel.isEmpty()
                && !"deleting".equals(listChannel.get(0).getStatus())) {
              listChannel.get(0).getDeviceName();
              boolean isActive = "ON".equals(it.getValue());
              listChannel.get(0).setStatus(isActive ? "active" : "off");
              countMatch++;
            }
          }
        }

        // One full redraw covers all channels changed by this message.
        if (countMatch > 0) {
          fragment.updateManyItems();
        }
      } catch (Exception ex) {

      }
      return null;
    }
  }

  /**
   * Sets a virtual device's disconnected flag from its master, the working entity whose uid equals
   * its parent_uid. Called with a device, it updates that one and redraws its row; called with no
   * argument, it scans the whole list and redraws all.
   */
  private static class FindMasterVirtualDevice extends AsyncTask<DeviceEntity, Void, Integer> {

    private List<DeviceEntity> list = new ArrayList<>();
    private int currentPos = -1;

    private WeakReference<DeviceFragment> weakRef;

    public FindMasterVirtualDevice(DeviceFragment context) {
      weakRef = new WeakReference<>(context);
    }

    public void setCurrentPos(int currentPos) {
      this.currentPos = currentPos;
    }

    @Override
    protected Integer doInBackground(DeviceEntity... devices) {

      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return null;
      }
      if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.size() == 0) {
        // Returns 0 for an empty list and null otherwise; callers do not read the result.
        return 0;
      }

      if (devices != null && devices.length > 0) {
        findFromDevice(devices[0]);
      } else {
        findAllDevice();
      }
      return null;
    }

    private void findFromDevice(DeviceEntity deviceEntity) {
      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return;
      }
      String parentUID;
      list.clear();
      if (deviceEntity == null || deviceEntity.getDeviceToken() == null) {
        return;
      }

      if ("deleting".equals(deviceEntity.getStatus())) {
        return;
      }

      if (ThingType.VirtualDevice.getType().equals(deviceEntity.getDeviceTypeToken())) {
        parentUID = AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(),
            "parent_uid");
        // A virtual device without a parent reads as disconnected, unless the fragment is detached
        // or on a demo account. A negative currentPos skips the redraw.
        if (parentUID.isEmpty()) {
          deviceEntity.setDisconnected(
              !fragment.isAdded() || fragment.isDemoAccount() ? false : true);
          if (currentPos < 0) {
            return;
          }
          fragment.updateSingleItem(currentPos);

          return;
        }

        for (int i = 0; i < fragment.mDeviceEntities.size(); i++) {
          DeviceEntity itemDevice = fragment.mDeviceEntities.get(i);
          String uidMaster =
              AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(),
                  "parent_uid");
          try {
            if (AppUtils.getValueFromKey(itemDevice.getConfigurationGatewayHashMap(),
                "uid").equals(uidMaster)) {
              list.add(itemDevice);
            }
          } catch (Exception e) {
            LogUtils.e("Find master device Exception");
          }
        }

        // A missing master counts as disconnected. Only a found, connected master clears the flag.
        boolean isDisconnect = true;
        DeviceEntity masterEntity = null;
        if (list != null && !list.isEmpty()) {
          masterEntity = list.get(0);
          if (masterEntity != null && masterEntity.isDisconnected() == false) {
            isDisconnect = false;
          }
        }

        // Nothing is written or redrawn when the flag already matches.
        if (isDisconnect == deviceEntity.isDisconnected()) {
          return;
        }

        deviceEntity.setDisconnected(
            !fragment.isAdded() || fragment.isDemoAccount() ? false : isDisconnect);
        fragment.updateSingleItem(currentPos);
      }
    }

    private void findAllDevice() {
      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return;
      }

      int i;
      String parentUID;
      for (i = 0; i < fragment.mDeviceEntities.size(); i++) {
        list.clear();
        DeviceEntity entity =
            fragment.mDeviceEntities.get(
                i);
        if (entity == null || entity.getDeviceToken() == null) {
          continue;
        }
        if ("deleting".equals(entity.getStatus())) {
          continue;
        }
        if (ThingType.VirtualDevice.getType().equals(entity.getDeviceTypeToken())) {

          parentUID =
              AppUtils.getValueFromKey(entity.getConfigurationGatewayHashMap(),
                  "parent_uid");
          // Here, in the whole-list scan, a device without a parent is marked, but no row is
          // redrawn until the final full redraw.
          if (parentUID.isEmpty()) {
            fragment.mDeviceEntities.get(i)
                .setDisconnected(fragment.isAdded() && !fragment.isDemoAccount());
            continue;
          }

          // The master search runs under the list's lock, which is also held when
          // onMessageEvent(MsgGetStateNoGw) saves the last state.
          synchronized (fragment.mDeviceEntities) {
            try {
              for (DeviceEntity itemDevice : fragment.mDeviceEntities) {
                String uidMaster =
                    AppUtils.getValueFromKey(itemDevice.getConfigurationGatewayHashMap(),
                        "uid");
                if (uidMaster.equals(parentUID)) {
                  list.add(itemDevice);
                }
              }

              if (list != null && list.size() > 0) {
                DeviceEntity masterEntity = list.get(0);
                if (masterEntity == null || masterEntity.isDisconnected()) {
                  fragment.mDeviceEntities.get(i).setDisconnected(
                      !fragment.isAdded() || fragment.isDemoAccount() ? false : true);
                } else {
                  fragment.mDeviceEntities.get(i).setDisconnected(false);
                }
              } else {
                fragment.mDeviceEntities.get(i).setDisconnected(
                    !fragment.isAdded() || fragment.isDemoAccount() ? false : true);
              }
            } catch (Exception e) {
              LogUtils.e("Find master device Exception");
            }
          }
        }
      }

      fragment.updateManyItems();
    }
  }

  /**
   * The IR counterpart of FindMasterVirtualDevice. It links devices to their master through
   * bridge_id instead of parent_uid, and writes the flag with no demo or attachment check.
   */
  private static class FindMasterIrDevice extends AsyncTask<DeviceEntity, Void, Integer> {

    private List<DeviceEntity> list = new ArrayList<>();
    private int currentPos = -1;

    private WeakReference<DeviceFragment> weakRef;

    public FindMasterIrDevice(DeviceFragment context) {
      weakRef = new WeakReference<>(context);
    }

    public void setCurrentPos(int currentPos) {
      this.currentPos = currentPos;
    }

    @Override
    protected Integer doInBackground(DeviceEntity... devices) {

      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return null;
      }
      if (fragment.mDeviceEntities == null || fragment.mDeviceEntities.size() == 0) {
        return 0;
      }

      if (devices != null && devices.length > 0) {
        findFromDevice(devices[0]);
      } else {
        findAllDevice();
      }
      return null;
    }

    private void findFromDevice(DeviceEntity deviceEntity) {
      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return;
      }
      String bridgeId;
      list.clear();
      if (deviceEntity == null || deviceEntity.getDeviceToken() == null) {
        return;
      }

      if ("deleting".equals(deviceEntity.getStatus())) {
        return;
      }

      if (ThingType.IrDevice.getType().equals(deviceEntity.getDeviceTypeToken())) {
        bridgeId = AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(),
            "bridge_id");
        if (bridgeId.isEmpty()) {
          // An IR device without a bridge is always marked disconnected.
          deviceEntity.setDisconnected(true);
          if (currentPos < 0) {
            return;
          }
          fragment.updateSingleItem(currentPos);

          return;
        }

        for (int i = 0; i < fragment.mDeviceEntities.size(); i++) {
          DeviceEntity itemDevice = fragment.mDeviceEntities.get(i);
          String uidMaster =
              AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(),
                  "bridge_id");
          try {
            if (AppUtils.getValueFromKey(itemDevice.getConfigurationGatewayHashMap(),
                "uid").equals(uidMaster)) {
              list.add(itemDevice);
            }
          } catch (Exception e) {
            LogUtils.e("Find master device Exception");
          }
        }

        // As with virtual devices, only a found, connected bridge master clears the flag.
        boolean isDisconnect = true;
        DeviceEntity masterEntity = null;
        if (list != null && !list.isEmpty()) {
          masterEntity = list.get(0);
          if (masterEntity != null && masterEntity.isDisconnected() == false) {
            isDisconnect = false;
          }
        }

        if (isDisconnect == deviceEntity.isDisconnected()) {
          return;
        }

        deviceEntity.setDisconnected(isDisconnect);
        fragment.updateSingleItem(currentPos);
      }
    }

    private void findAllDevice() {
      DeviceFragment fragment = weakRef.get();
      if (fragment == null) {
        return;
      }

      int i;
      String bridgeID;
      for (i = 0; i < fragment.mDeviceEntities.size(); i++) {
        list.clear();
        DeviceEntity entity =
            fragment.mDeviceEntities.get(
                i);
        if (entity == null || entity.getDeviceToken() == null) {
          continue;
        }
        if ("deleting".equals(entity.getStatus())) {
          continue;
        }
        if (ThingType.IrDevice.getType().equals(entity.getDeviceTypeToken())) {

          bridgeID =
              AppUtils.getValueFromKey(entity.getConfigurationGatewayHashMap(),
                  "bridge_id");
          // In the full scan, devices without a bridge are marked but wait for the final full
          // redraw.
          if (bridgeID.isEmpty()) {
            fragment.mDeviceEntities.get(i).setDisconnected(true);
            continue;
          }

          synchronized (fragment.mDeviceEntities) {
            try {
              for (DeviceEntity itemDevice : fragment.mDeviceEntities) {
                String uidMaster =
                    AppUtils.getValueFromKey(itemDevice.getConfigurationGatewayHashMap(),
                        "uid");
                if (uidMaster.equals(bridgeID)) {
                  list.add(itemDevice);
                }
              }

              if (list != null && list.size() > 0) {
                DeviceEntity masterEntity = list.get(0);
                if (masterEntity == null || masterEntity.isDisconnected()) {
                  fragment.mDeviceEntities.get(i).setDisconnected(true);
                } else {
                  fragment.mDeviceEntities.get(i).setDisconnected(false);
                }
              } else {
                fragment.mDeviceEntities.get(i).setDisconnected(true);
              }
            } catch (Exception e) {
              LogUtils.e("Find master device Exception");
            }
          }
        }
      }

      // One full redraw after the scan covers every IR device changed.
      fragment.updateManyItems();
    }
  }

}

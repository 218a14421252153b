/*
 * Drives the room screen: it loads the current home's rooms and devices from the server and from
 * local view-model caches, then shows the rooms in a horizontal carousel kept in step with a strip
 * of room names. Below them it shows the focused room's devices in a grid, filtered by an
 * end-device or physical-device tab. MQTT callbacks from the base class start AsyncTask subclasses
 * that hold only a weak reference to the fragment. These tasks change the shared mDeviceEntities
 * and the adapter items, then schedule redraws through the main handler. EventBus messages,
 * pull-to-refresh and room or device actions all lead back to callData, which re-requests devices,
 * rooms and the home record. onCreate sets up services, onCreateView builds the views and
 * listeners, and onActivityCreated starts loading and observing data.
 */
package com.galrelia.smarthome.ui.room;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.area.AreaFilter;
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.device.air.AirData;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownObject;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceTypeResponse;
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
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.ui.device.RoomNameAdapter;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment;
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.room.detail.AddDeviceRoomFragment;
import com.galrelia.smarthome.ui.room.detail.EditRoomInfoDialog;
import com.galrelia.smarthome.ui.room.detail.TypeShowDevice;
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
import com.galrelia.smarthome.utils.view.SpacesItemDecoration;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.quavidex.mqttservice.MQTTServiceCommand;
import net.quavidex.mqttservice.MQTTServiceCommandSw;
import net.quavidex.mqttservice.MQTTServiceReceiverSw;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Acts as the listener for the room carousel, the device grid, the room-name strip and the room
 * popup, so each adapter and presenter calls back into this one instance.
 */
public class RoomFragment extends BaseActionDeviceFragment implements RoomAdapter.ItemClickListener,
    ItemClickListener, DiscreteScrollView.OnItemChangedListener, RoomNameAdapter.ItemClickListener,
    RoomPopupPresenter.ActionListener {
  /**
   * These names are passed to ApiCallListener.callApi and compared again in refreshTokenCompleted,
   * so a call that needed a token refresh is retried with the same arguments.
   */
  private static final String API_NAME_DELETE_AREA_ROOM = "DeleteAreaRoom";
  private static final String API_NAME_GET_ICON_DEVICE_TYPE = "GetIconDeviceType";
  private static final String API_NAME_GET_LIST_DEVICE = "GetListDeviceRoom";
  private static final String API_NAME_GET_LIST_ROOM = "GetListRoom";
  private static final String API_NAME_REMOVE_DEVICE_ROOM = "RemoveDeviceRoom";
  /**
   * mTabMode holds one of these two modes: end-device mode reads DeviceUtils.getEndDevice and
   * physical mode reads getPhysicalDevice. It starts in end-device mode, matching the first tab,
   * which is added as selected.
   */
  private static final int MODE_END_DEVICE = 1;
  private static final int MODE_PHYSICAL_DEVICE = 2;
  private static final String TAG = "RoomFragment";

  private AccountViewModel accountViewModel;
  /**
   * Child screens are held weakly so onBackPressed can hand the back key to whichever one is still
   * added, without this fragment keeping it alive.
   */
  private WeakReference<AddDeviceRoomFragment> addDeviceRoomFragment;
  /**
   * Set by the scroll listener to the first visible grid position and to the last visible position
   * plus two while the grid is scrolling.
   */
  private volatile int endPosition;
  private IntentFilter filter;
  private View lineShadow;
  private AreaEntity mAreaHome;
  private AreaViewModel mAreaViewModel;
  private AppCompatButton mBtnAddRoom;
  private AppCompatButton mBtnCreateRoom;
  private TextView mButtonDone;
  private DeviceListAdapter mDeviceAdapter;
  private DeviceCommandService mDeviceCommandService;
  /**
   * Full device list of the home, not just the focused room. It is replaced from API and cache
   * callbacks and read and changed by the background tasks, hence volatile; some of those readers
   * also synchronize on the list object.
   */
  private volatile List<DeviceEntity> mDeviceEntities;
  private List<IconDeviceType> mDeviceTypes;
  private DeviceViewModel mDeviceViewModel;
  /**
   * Devices ticked while the grid is in remove mode. It is cleared after a successful removal and
   * each time a room's devices are redrawn.
   */
  private ArrayList<DeviceEntity> mDevicesRemove;
  private FindMasterIrDevice mFindMasterIrDevice;
  private FindMasterVirtualDevice mFindMasterVirtualDevice;
  /**
   * Debounces reloads after device renames; it is created lazily and dropped in onStop.
   */
  private Handler mHandleRenameDevice;
  private String mHomeToken;
  private IconDeviceTypeViewModel mIconDeviceTypeViewModel;
  private ConstraintLayout mLayoutDevices;
  private GridLayoutManager mLayoutManager;
  private RecyclerView mListDevices;
  private DiscreteScrollView mListRoom;
  private RecyclerView mListRoomName;
  private LinearLayout mLnAddRoom;
  private LinearLayout mLnNoDeviceYet;
  private LinearLayout mLnNoRoomYet;
  private TextView mNoRoomMember;
  private TextView mNumEndDevice;
  private TextView mNumPhysDevice;
  private RecyclerView.AdapterDataObserver mObserverDataAdapter;
  private MqttRefreshHandlerService mRefreshService;
  private RoomAdapter mRoomAdapter;
  private RoomNameAdapter mRoomNameAdapter;
  private RoomPopupPresenter mRoomPopupPresenter;
  private ShowDeviceStatusAsync mShowDeviceStatusAsync;
  private ShowDeviceValueAsync mShowDeviceValueAsync;
  private TabLayout mTabDevice;
  private UpdateStateSpAsync mUpdateStateSpAsync;
  private UpdateStateVirtualAsync mUpdateStateVirtualAsync;
  private UpdateSwitchSlaveAsync mUpdateSwitchSlaveAsync;
  private String newRoomToken;
  private WeakReference<RemoveDeviceRoomFragment> removeDeviceRoomFragment;
  private volatile int startPosition;
  private CustomSwipeToRefresh swipeContainer;
  private TextView tNoRoom;
  /**
   * Only the end-device tab uses MODE_END_DEVICE; any other tab label switches this to
   * MODE_PHYSICAL_DEVICE.
   */
  private int mTabMode = MODE_END_DEVICE;
  private String areaToken = "";
  private int totalDeviceInRoom = 0;
  private List<AreaEntity> mAreaRoomEntities = new ArrayList<>();
  private List<DeviceEntity> mListCurrentDevice = new ArrayList<>();
  /**
   * Adapter position of the last toggled or tapped device; updateTurnOnOffState reads it when the
   * command service reports back.
   */
  private int mCurrentDeviceSelect = 0;
  /**
   * Counts MQTT connection failures; resubscription is only attempted while it is below three.
   */
  private int countFailMqttSW = 0;
  /**
   * Token of the room whose devices are on screen; onRefresh resets it to "" so the next display
   * is not treated as the same room.
   */
  private String mCurrentAreaSelectToken = null;
  /**
   * Carousel and name-strip positions are tracked separately so each sync method can skip
   * scrolling a list that is already in place.
   */
  private int mCurrentRoomSelected = 0;
  private int mCurrentRoomNameSelected = 0;
  /**
   * Row count for a horizontal grid; onCreateView raises it to three on larger screens.
   */
  private double mScreenSize = 0.0;
  private int mRows = DeviceUtils.ROW_SIZE.TWO.getRow();
  /**
   * isLoaded turns on after the first grid fill so later fills call refreshStateDevice.
   * isLoadDevice and isLoadRoom drop a request while the same kind is still pending.
   */
  private boolean isLoaded = false;
  private boolean isLoadDevice = false;
  private boolean isLoadRoom = false;

  /**
   * Only onMessageArrived does work here: firmware-progress payloads mark that device's tile as
   * updating, and every other message is ignored by this receiver.
   */
  private MQTTServiceReceiverSw mMqttReceiver = new MQTTServiceReceiverSw() {
    @Override
    public void onMessageArrived(Context context, String topic, byte[] payload) {
      if (payload != null) {
        // Bytes are decoded with the platform default charset.
        String data = new String(payload);

        // A plain substring test keeps Gson parsing off messages that cannot be progress reports.
        if (data.contains("progress")) {
          OtaFirmwareProgress dataProgress;
          try {
            dataProgress = new Gson().fromJson(data, OtaFirmwareProgress.class);
          } catch (JsonParseException e) {
            return;
          }

          // Any missing level in the parsed object, or an adapter not yet built, ends handling
          // without an update.
          if (dataProgress == null || dataProgress.data == null || dataProgress.data.thing_token == null || mDeviceAdapter == null) {
            return;
          }

          mDeviceAdapter.updateStatusFirmUpdatingForDeviceAndNotify(dataProgress.data.thing_token);
        }
      }
    }

    @Override
    public void onConnectionSuccessful(Context context, String topic) {

    }

    @Override
    public void onPublishSuccessful(Context context, String topic, String payload) {
      // unused
    }

    @Override
    public void onSubscriptionError(Context cntxt, String topic, String message, Exception e) {
      // unused
    }

    @Override
    public void onException(Context cntxt, String topic, Exception e) {
      // unused
    }

    @Override
    public void onSubscriptionSuccessful(Context cntxt, String topic, String message) {
      // unused
    }

    @Override
    public void onConnectionStatus(Context context, boolean status) {
      // unused
    }
  };

  @Override
  protected boolean getDarkMode() {
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The filter is built on every start; onResume registers the receiver with it, and onStop
    // unregisters it, so messages arrive only while the fragment is visible.
    filter = new IntentFilter();
    filter.addAction(MQTTServiceCommandSw.getBroadcastActionSw());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initProgressDialog();
    initParamForMQTT();
    if (getActivity() != null) {
      mRefreshService = MqttRefreshHandlerService.INSTANCE;
    }
    mDevicesRemove = new ArrayList<>();
    mScreenSize = getSizeScreen();
    mDeviceEntities = new ArrayList<>();
    mRoomPopupPresenter = new RoomPopupPresenter(this);
    // The completion callback flips the status of the device at mCurrentDeviceSelect, so that
    // position must be set before a command is sent.
    mDeviceCommandService =
        new DeviceCommandService(getActivity(), () -> updateTurnOnOffState());
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mMqttReceiver != null && filter != null) {
      // Unregistering first keeps at most one registration if onResume runs again while the
      // receiver is still registered.
      LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMqttReceiver);
      LocalBroadcastManager.getInstance(requireContext())
          .registerReceiver(mMqttReceiver, filter);
    }
  }

  @Override
  public void onDestroyView() {
    // The observer is detached before the views go away so the adapter does not call into a
    // destroyed view hierarchy.
    if (mObserverDataAdapter != null && mDeviceAdapter != null) {
      mDeviceAdapter.unregisterAdapterDataObserver(mObserverDataAdapter);
      mObserverDataAdapter = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Pending rename reloads are cancelled so callData does not run after the fragment stops; the
    // next rename event creates a fresh handler.
    if (mHandleRenameDevice != null) {
      mHandleRenameDevice.removeCallbacksAndMessages(null);
      mHandleRenameDevice = null;
    }
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMqttReceiver);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_room, container, false);
    // The home token is read once per view creation and used for the device request and for the
    // local room and device queries.
    mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
    AppUtils.hideSoftKeyboard(getActivity());

    mLnNoRoomYet = (LinearLayout) root.findViewById(R.id.ln_no_room_yet);
    mLnNoDeviceYet = (LinearLayout) root.findViewById(R.id.ln_no_device_room);
    // In sale mode the empty-device message is never shown; showMsgNoDeviceYet applies the same
    // rule later.
    if (isSale()) {
      mLnNoDeviceYet.setVisibility(View.INVISIBLE);
    }
    if (isOwnerOrAdmin()) {
      root.findViewById(R.id.btn_add_device_room).setVisibility(View.VISIBLE);
    } else {
      root.findViewById(R.id.btn_add_device_room).setVisibility(View.GONE);
    }
    // Taps closer together than TIME_CLICK since the last accepted click are dropped. When the
    // tabs are hidden, every device type is offered; otherwise only the types of the selected tab.
    DeviceUtils.INSTANCE.setPushDownAnim(root.findViewById(R.id.btn_add_device_room), v -> {
      if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
        return;
      }
      setLastClickTime(SystemClock.elapsedRealtime());
      if (mTabDevice != null && mTabDevice.getVisibility() == View.GONE) {
        goToAddDevice(TypeShowDevice.TYPE_SHOW_ALL);
      } else {
        goToAddDevice(mTabMode == MODE_END_DEVICE ? TypeShowDevice.TYPE_SHOW_END_DEVICE :
            TypeShowDevice.TYPE_SHOW_PHYSICAL_DEVICE);
      }
    });
    lineShadow = root.findViewById(R.id.line_shadow);
    mLayoutDevices = (ConstraintLayout) root.findViewById(R.id.cons_layout_device);
    tNoRoom = (TextView) root.findViewById(R.id.txt_no_room);
    mButtonDone = (TextView) root.findViewById(R.id.button_done);

    // The root takes focus so its key listener sees the back key.
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    // Back while the Done button is visible leaves remove mode and consumes the key. The room is
    // reloaded only if some devices were ticked, to undo their marks; otherwise false lets normal
    // back handling run.
    root.setOnKeyListener((v, keyCode, event) -> {
      boolean isProcessed = false;
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        if (mButtonDone.isShown()) {
          mDeviceAdapter.setRemoveMode(false);
          mButtonDone.setVisibility(View.INVISIBLE);
          if (mDevicesRemove != null && !mDevicesRemove.isEmpty()) {
            handleDisplayDevice(mCurrentAreaSelectToken);
          }
          isProcessed = true;
        }
      }
      return isProcessed;
    });

    mLnAddRoom = (LinearLayout) root.findViewById(R.id.ln_add_room);
    mBtnAddRoom = (AppCompatButton) root.findViewById(R.id.btn_add_room);
    // The add-room button and the create-room button below both replace this screen with
    // AddRoomFragment under the same debounce.
    mBtnAddRoom.setOnClickListener(v -> {
      if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
        return;
      }
      setLastClickTime(SystemClock.elapsedRealtime());
      FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), new AddRoomFragment(), R.id.content, true);
    });

    mBtnCreateRoom = (AppCompatButton) root.findViewById(R.id.btn_create_room);
    mBtnCreateRoom.setOnClickListener(v -> {
      if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
        return;
      }
      setLastClickTime(SystemClock.elapsedRealtime());
      FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), new AddRoomFragment(), R.id.content, true);
    });

    mNoRoomMember = (TextView) root.findViewById(R.id.no_room_member);

    setupTab(root);

    // ListRoom
    mListRoom = (DiscreteScrollView) root.findViewById(R.id.list_room);
    mListRoom.setOrientation(DSVOrientation.HORIZONTAL);

    mListRoom.setOverScrollEnabled(false);
    mListRoom.setSlideOnFling(true);
    mListRoom.addItemDecoration(
        new SpacesItemDecoration(0, 0));
    mListRoom.addOnItemChangedListener(this);
    mRoomAdapter = new RoomAdapter(getContext());
    mRoomAdapter.setMember(isMember());
    mRoomAdapter.setItemClickListener(this);
    mListRoom.setAdapter(mRoomAdapter);
    // Carousel items snap over 200 ms, and a minimum scale of 1 means neighbouring cards are not
    // shrunk.
    mListRoom.setItemTransitionTimeMillis(200);
    mListRoom.setItemTransformer(new ScaleTransformer.Builder()
        .setMinScale(1f)
        .build());

    // ListRoomName
    mListRoomName = (RecyclerView) root.findViewById(R.id.list_room_name);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    mListRoomName.setLayoutManager(layoutManager);
    mRoomNameAdapter = new RoomNameAdapter(getContext());
    mRoomNameAdapter.setItemClickListener(this);
    mListRoomName.setAdapter(mRoomNameAdapter);

    // Larger screens get three rows: a phone whose getSizeScreen value is above 5.5, or a tablet
    // above 9.9. For example, a phone reporting 6.1 gets THREE, and one reporting 5.0 keeps TWO.
    if (!isTablet()) {
      if (mScreenSize > 5.5)
        mRows = DeviceUtils.ROW_SIZE.THREE.getRow();
    } else {
      if (mScreenSize > 9.9)
        mRows = DeviceUtils.ROW_SIZE.THREE.getRow();
    }

    // ListDevice
    mListDevices = (RecyclerView) root.findViewById(R.id.list_devices);
    // The grid starts as two vertical columns, with 16 dp gaps and side padding.
    mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
    mListDevices.setLayoutManager(mLayoutManager);
    mListDevices.addItemDecoration(new GridSpacingItemDecoration(2, AppUtils.dpToPx(16, getContext()), false));
    // The 80 dp bottom padding (16 × 5) leaves room below the last row.
    mListDevices.setPadding(AppUtils.dpToPx(16, getContext()), 0, AppUtils.dpToPx(16, getContext()),
        AppUtils.dpToPx(16 * 5, getContext()));
    mListDevices.setHasFixedSize(true);

    mDeviceAdapter = new DeviceListAdapter(getContext());
    // setFromRoom marks the adapter as showing a single room's devices.
    mDeviceAdapter.setFromRoom(true);
    mDeviceAdapter.setItemClickListener(this);
    mDeviceAdapter.setTimeoutControlListener(this);
    mListDevices.setAdapter(mDeviceAdapter);

    setupLookingPositionRecyclerView();

    swipeContainer = root.findViewById(R.id.swipe_container);
    setupSwipeRefresh(swipeContainer);
    root.findViewById(R.id.rl_content).setOnClickListener(v -> AppUtils.hideSoftKeyboard(getContext(), v));

    // IR device types and icon types come from in-memory services. Icon types are fetched from the
    // server only when that cache is empty.
    List<InfraredDeviceType> infraredDeviceTypes = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
    if (mDeviceAdapter != null && infraredDeviceTypes != null && !infraredDeviceTypes.isEmpty()) {
      mDeviceAdapter.addListDeviceType(infraredDeviceTypes);
    }

    List<IconDeviceType> iconTypes = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
    if (iconTypes != null && !iconTypes.isEmpty()) {
      mDeviceTypes = iconTypes;
      if (mDeviceAdapter != null) {
        mDeviceAdapter.addIconDeviceTypes(mDeviceTypes);
      }
    } else {
      getListIconDeviceType();
    }

    mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

    // On MQTT failure the client is disconnected and the device service stopped. If fewer than
    // three failures have been counted, subscription restarts after one second.
    setMQTTConnectionFail(() -> {
      MQTTServiceCommand.disconnect(requireContext());
      stopDeviceMqttService();
      if (countFailMqttSW < 3 && mDeviceEntities != null) {
        String gatewayPw = AppTokenManager.getInstance().getGatewayPw(getContext());
        List<String> topics = new ArrayList<>();

        // Without a gateway password each device has its own topics; with one, only the
        // persistence topic is subscribed.
        if (TextUtils.isEmpty(gatewayPw)) {
          topics = DeviceUtils.INSTANCE.getTopics(mDeviceEntities, false);
        } else {
          topics.add(PersistenceService.INSTANCE.getPersistenceTopic());
        }

        // An empty topic list returns before the counter increments, so such failures are not
        // counted toward the three-attempt limit.
        if (topics == null || topics.size() <= 0) {
          return;
        }

        List<String> listTopic = Stream.of(topics)
            .filter(item -> !TextUtils.isEmpty(item))
            .toList();

        if (listTopic == null || listTopic.isEmpty()) {
          return;
        }
        // The retry is delayed 1000 ms on the base handler. For example, on the fourth failure the
        // count is already 3, so it only increments and no retry is posted.
        Objects.requireNonNull(getMHandler())
            .postDelayed(() -> startMQTTSw(listTopic.toArray(new String[0])), 1000);
      }
      countFailMqttSW++;
    });


    mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

    // The remove-device option is offered by default; removal and display later switch it as
    // devices appear or vanish.
    mRoomPopupPresenter.setShowRemoveDevice(true);

    return root;
  }

  @Override
  public boolean onBackPressed() {
    // Back goes first to the add-device child, then to the remove-device child, and only then to
    // the base class.
    if (addDeviceRoomFragment != null && addDeviceRoomFragment.get() != null &&
        addDeviceRoomFragment.get().isAdded()) {
      return addDeviceRoomFragment.get().onBackPressed();
    } else if (removeDeviceRoomFragment != null && removeDeviceRoomFragment.get() != null &&
        removeDeviceRoomFragment.get().isAdded()) {
      return removeDeviceRoomFragment.get().onBackPressed();
    } else {
      return super.onBackPressed();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Demo accounts skip the server calls but still observe the local room and device caches
    // below.
    if (!isDemoAccount()) {
      callData(false);
    }

    initAccountViewModel();

    // The three observers are bound to the view lifecycle, so they stop when the view is
    // destroyed.
    initAreaHome();
    loadListRoomLocal();
    loadListDeviceLocal();

    // Reconnecting to Wi-Fi triggers a full refresh, which onRefresh throttles to once every five
    // seconds.
    setNetworkChangeListener(new BaseFragment.NetworkChangeListener() {
      @Override
      public void handleWifiConnected() {
        RoomFragment.this.onRefresh();
      }

      @Override
      public void handleWifiNotConnected() {

      }
    });
  }

  /**
   * Starts three independent requests: devices, rooms and the home record. goToNew is passed only
   * to the room request so it can scroll to newRoomToken once rooms arrive.
   */
  private void callData(boolean goToNew) {
    getListDevice(mHomeToken);
    getListRoom(goToNew);
    getLatestHome();
  }

  private void setupTab(View root) {
    // With no tab layout in the view, none of the tab setup runs, and mNumEndDevice and
    // mNumPhysDevice stay null.
    mTabDevice = (TabLayout) root.findViewById(R.id.tabs);
    if (mTabDevice == null)
      return;

    // Each tab uses a custom view with the label in primary and the device count in secondary;
    // selection is drawn through the selected state of both texts.
    View tabEndDevice = getLayoutInflater().inflate(R.layout.tab_room_item, null);
    TextView primaryEnd = (TextView) tabEndDevice.findViewById(R.id.primary);
    mNumEndDevice = (TextView) tabEndDevice.findViewById(R.id.secondary);
    primaryEnd.setText(getString(R.string.end_device));
    mNumEndDevice.setSelected(true);
    primaryEnd.setSelected(true);

    View tabPhysicalDevice = getLayoutInflater().inflate(R.layout.tab_room_item, null);
    TextView primaryPhys = (TextView) tabPhysicalDevice.findViewById(R.id.primary);
    mNumPhysDevice = (TextView) tabPhysicalDevice.findViewById(R.id.secondary);
    primaryPhys.setText(getString(R.string.physical_device));

    // The end-device tab is added selected, which matches the initial MODE_END_DEVICE.
    mTabDevice.addTab(mTabDevice.newTab().setCustomView(tabEndDevice), true);
    mTabDevice.addTab(mTabDevice.newTab().setCustomView(tabPhysicalDevice), false);

    mTabDevice.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.primary);
        // The tab is identified by comparing its label with the end_device string; the selected
        // states of both tabs' texts are then swapped to match.
        boolean isEndDevice = getString(R.string.end_device).equals(textView.getText());
        mNumEndDevice.setSelected(isEndDevice);
        primaryEnd.setSelected(isEndDevice);
        mNumPhysDevice.setSelected(!isEndDevice);
        primaryPhys.setSelected(!isEndDevice);
        // The mode test uses contains while the highlight test uses equals; both agree when the
        // label is exactly the end_device text.
        if (textView.getText().toString().contains(getString(R.string.end_device)))
          mTabMode = MODE_END_DEVICE;
        else
          mTabMode = MODE_PHYSICAL_DEVICE;

        // Switching tab redraws the current room with the other device filter.
        handleDisplayDevice(mCurrentAreaSelectToken);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
  }

  @Override
  protected void showRemoveDeviceMode() {
    // Passes the focused room's token, set by onRoomFocus, and the home area so the child screen
    // can move devices back to the home.
    super.showRemoveDeviceMode();
    Bundle bundle = new Bundle();
    bundle.putString("KEY_AREA_TOKEN", areaToken);
    bundle.putSerializable("KEY_AREA_OBJECT", mAreaHome);

    // A still-alive child instance is reused and given new arguments; a new one is created only
    // when the weak reference is empty.
    if (removeDeviceRoomFragment == null || removeDeviceRoomFragment.get() == null) {
      removeDeviceRoomFragment = new WeakReference<>(new RemoveDeviceRoomFragment());
    }
    removeDeviceRoomFragment.get().setArguments(bundle);


    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), removeDeviceRoomFragment.get(),
        R.id.content, true);
  }

  private void setLayoutManager(int size) {
    // With more than two screens' worth of rows, the grid becomes a horizontal grid of mRows rows;
    // otherwise it stays two vertical columns. For example, with mRows = 2, five devices give 4 <
    // 5 and a horizontal grid, while four devices stay vertical.
    if (mRows * 2 < size) {
      mLayoutManager = new GridLayoutManager(getContext(), mRows, GridLayoutManager.HORIZONTAL, false);
    } else {
      mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
    }
    mListDevices.setLayoutManager(mLayoutManager);
  }

  private void setVisibleTabDevice(boolean isVisible) {
    // Both the tab layout and each tab view are hidden, so the tabs cannot be reached by touch or
    // layout.
    if (mTabDevice == null) {
      return;
    }
    mTabDevice.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    for (int i = 0; i < mTabDevice.getTabCount(); i++) {
      mTabDevice.getTabAt(i).view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onRemoveDevice(DeviceEntity device) {
    // Appends with no duplicate check; the same device ticked twice is sent twice.
    mDevicesRemove.add(device);
  }

  @Override
  protected void showDialogRemoveDevice(DeviceEntity deviceEntity) {
    // Confirms removing one device from the focused room; on confirm it takes the single-device
    // path of removeDevicesRoom.
    ChooseDialog removeDeviceDialog = ChooseDialog.newInstance(getString(R.string.remove_device),
        getString(R.string.room_remove_device_confirm_message));
    removeDeviceDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
      @Override
      public void onConfirmed() {
        removeDeviceDialog.dismiss();

        // A one-element list lets the single and batch paths share removeDevicesRoom.
        List<DeviceEntity> deviceEntities = new ArrayList<>();
        deviceEntities.add(deviceEntity);
        removeDevicesRoom(true, deviceEntities);
      }

      @Override
      public void onCancel() {
        removeDeviceDialog.dismiss();
      }
    });
    removeDeviceDialog.show(getFragmentManager(), "RemoveDeviceConfirm");
  }

  private void removeDevicesRoom(boolean isSingleDevice, List<DeviceEntity> deviceEntities) {
    showProcessDialog();
    // The request moves the listed devices out of mCurrentAreaSelectToken, the room currently
    // shown.
    String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());

    DeviceAreaRequest request = new DeviceAreaRequest(getAreaAddDeviceList(deviceEntities));
    Call call = ApiUtils.getAreaService().updateDeviceAreaOutRoom(accessToken, mHomeToken,
        mCurrentAreaSelectToken, request);
    ApiCallListener.callApi(getActivity(), call, API_NAME_REMOVE_DEVICE_ROOM, new ApiResponseListener<BaseResponse<Object>>() {
      @Override
      public void success(String apiMethodName, BaseResponse<Object> response) {
        // Only an explicit unsuccessful response stops here; a null response falls through to the
        // success path.
        if (response != null && !response.isSuccess()) {
          dismissProcessDialog();
          showError(response.getMessage() == null ? "" : response.getMessage());
          return;
        }
        // Without the home area loaded, the server change is made but the local records are left
        // as they are and only the progress dialog is closed.
        if (mAreaHome != null) {
          for (DeviceEntity deviceEntity : deviceEntities) {
            deviceEntity.setAreaToken(mAreaHome.getToken());
            deviceEntity.setArea(mAreaHome);
          }
          // Each removed device is moved to the home area locally before saving, so the room view
          // no longer lists it.
          mDeviceViewModel.updateDeviceEntities(deviceEntities, () -> {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.remove_device_room_success), getString(R.string.close));

            // ROOM_DEVICE_UPDATED comes back to onMessageEvent here, which reloads rooms and
            // devices.
            Message message = new Message();
            message.what = ParamsConstant.ROOM_DEVICE_UPDATED;
            EventBus.getDefault().post(message);

            dismissProcessDialog();
            mDeviceAdapter.setRemoveMode(false);
            mButtonDone.setVisibility(View.INVISIBLE);
            mDevicesRemove.clear();

            // The single-device path drops the tile at once; the batch path relies on the reload
            // triggered by the event above.
            if (isSingleDevice) {
              mDeviceAdapter.removeDeviceEntity(deviceEntities.get(0));
            }

            // Tiles with an empty token, such as the blank add-device tile, are not real devices.
            // If no real device remains, the remove option is hidden.
            List<DeviceEntity> listCheck = Stream.of(mDeviceAdapter.getDatas())
                .filter(item -> !TextUtils.isEmpty(item.getToken()))
                .toList();

            if (listCheck == null || listCheck.isEmpty()) {
              mRoomPopupPresenter.setShowRemoveDevice(false);
            }
          });
        } else {
          dismissProcessDialog();
        }
      }

      @Override
      public void error(String apiMethodName, String message) {
        dismissProcessDialog();
        showError(message);
      }

      @Override
      public void failure(String apiMethodName, String message) {
        dismissProcessDialog();
        showError(message);
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
        // After a token refresh the same removal is sent again with the same list and mode.
        if (API_NAME_REMOVE_DEVICE_ROOM.equals(apiMethodName)) {
          removeDevicesRoom(isSingleDevice, deviceEntities);
        }
      }
    });
  }

  private ArrayList<UpdateDeviceArea> getAreaAddDeviceList(List<DeviceEntity> deviceEntities) {
    // Returns null for a null or empty list; otherwise one entry per device, pairing its token
    // with its device token.
    if (deviceEntities == null || deviceEntities.isEmpty()) return null;

    ArrayList<UpdateDeviceArea> results = new ArrayList<>();
    for (DeviceEntity deviceEntity : deviceEntities) {
      results.add(new UpdateDeviceArea(deviceEntity.getToken(), deviceEntity.getDeviceToken()));
    }
    return results;
  }

  private void showDialogConfirmRemoveDevice() {
    // Confirms batch removal of the devices gathered in mDevicesRemove. That live list is passed
    // in and cleared after success.
    ChooseDialog removeDeviceDialog = ChooseDialog.newInstance(getString(R.string.remove_device),
        getString(R.string.room_remove_list_device_confirm_message));
    removeDeviceDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
      @Override
      public void onConfirmed() {
        removeDeviceDialog.dismiss();
        removeDevicesRoom(false, mDevicesRemove);
      }

      @Override
      public void onCancel() {
        removeDeviceDialog.dismiss();
      }
    });
    removeDeviceDialog.show(getFragmentManager(), "RemoveDeviceConfirm");
  }

  private void loadListRoomLocal() {
    // Cached rooms replace the in-memory list only when they are non-empty and differ from it. An
    // empty in-memory list asks the server, which isLoadRoom rate-limits.
    mAreaViewModel
        .getAreaRoom(mHomeToken).observe(getViewLifecycleOwner(), areaRooms -> {
      if (!isAdded()) {
        return;
      }
      if (!areaRooms.isEmpty() && !mAreaRoomEntities.equals(areaRooms)) {
        mAreaRoomEntities = areaRooms;
        handleResponseRoom(false, false);
      }

      if (mAreaRoomEntities != null && mAreaRoomEntities.isEmpty()) {
        getListRoom(false);
      }
    });
  }

  private void loadListDeviceLocal() {
    // The cache fills the grid only when nothing is loaded yet and no server request is pending,
    // so a cached list never overwrites fresher server data.
    mDeviceViewModel.getDeviceHome(mHomeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
      if (!isAdded()) {
        return;
      }
      if (!deviceEntities.isEmpty() && mDeviceEntities.isEmpty() && !isLoadDevice) {
        mDeviceEntities = deviceEntities;
        handleResponseDevice(mDeviceEntities);
        onRoomFocus(mCurrentRoomSelected);
      }
    });
  }

  private void initAreaHome() {
    String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
    // Keeps the home-level area that removed devices and devices of deleted rooms are reassigned
    // to.
    mAreaViewModel.getArea(homeToken).observe(getViewLifecycleOwner(), areaHome -> {
      if (areaHome != null) {
        mAreaHome = areaHome;
      }
    });
  }

  @Override
  protected void showEditRoomDialog(AreaEntity areaEntity) {
    // Shown on the activity's fragment manager, not this fragment's own manager.
    EditRoomInfoDialog.newInstance(areaEntity).show(requireActivity().getSupportFragmentManager(),
        "EditRoomInfoDialog");
  }

  @Override
  protected void showDialogConfirmDeleteRoom(AreaEntity areaEntity) {
    ChooseDialog deleteConfirmDialog = ChooseDialog.newInstance(getString(R.string.room_delete),
        getString(R.string.room_delete_confirm_message));
    // The activity is captured when the dialog is built and reused for the delete call and its
    // retries.
    Activity context = getActivity();
    deleteConfirmDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
      @Override
      public void onConfirmed() {
        deleteConfirmDialog.dismiss();
        // A null room closes the dialog without a request.
        if (areaEntity != null) {
          executeDeleteRoom(context, areaEntity);
        }
      }

      @Override
      public void onCancel() {
        deleteConfirmDialog.dismiss();
      }
    });
    deleteConfirmDialog.show(getFragmentManager(), "DeleteRoomConfirm");
  }

  private void executeDeleteRoom(Activity context, final AreaEntity areaEntity) {
    // Order: server delete, local delete, then devices still shown in the grid move to the home
    // area and are saved. A success dialog follows, and ROOM_UPDATED is posted only in the branch
    // where devices were moved.
    showProcessDialog();
    String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    Call call = ApiUtils.getAreaService().deleteAreaRoom(accessToken, areaEntity.getToken());
    ApiCallListener.callApi(context, call, API_NAME_DELETE_AREA_ROOM, new ApiResponseListener<BaseResponse<Object>>() {
      @Override
      public void success(String apiMethodName, BaseResponse<Object> response) {
        // The view model is rebuilt if it is missing when the response arrives.
        if (mAreaViewModel == null) {
          mAreaViewModel = new ViewModelProvider(RoomFragment.this).get(AreaViewModel.class);
        }

        mAreaViewModel.deleteAreaEntity(areaEntity, () -> {
          // The grid still shows the deleted room's devices, so these are the ones to reassign;
          // the blank add-device tile is skipped by its empty token.
          List<DeviceEntity> listTep = Stream.of(mDeviceAdapter.getDatas())
              .filter(item -> !TextUtils.isEmpty(item.getToken()))
              .toList();

          if (!listTep.isEmpty() && mAreaHome != null) {
            for (DeviceEntity deviceEntity : listTep) {
              deviceEntity.setAreaToken(mAreaHome.getToken());
              deviceEntity.setArea(mAreaHome);
            }

            mDeviceViewModel.updateDeviceEntities(listTep, () -> {
              dismissProcessDialog();
              Message message = new Message();
              message.what = ParamsConstant.ROOM_UPDATED;
              EventBus.getDefault().post(message);
              showDialogDeleteSuccess();
            });
          } else {
            // With no devices to move, or no home area, only the dialogs change.
            dismissProcessDialog();
            showDialogDeleteSuccess();
          }
        });
      }

      @Override
      public void error(String apiMethodName, String message) {
        dismissProcessDialog();
        showError(message);
      }

      @Override
      public void failure(String apiMethodName, String message) {
        dismissProcessDialog();
        showError(message);
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
        if (API_NAME_DELETE_AREA_ROOM.equals(apiMethodName)) {
          executeDeleteRoom(context, areaEntity);
        }
      }
    });
  }

  private void showDialogDeleteSuccess() {
    String content = getString(R.string.delete_success);
    String confirmLabel = getString(R.string.close);
    // The dialog cannot be cancelled, so ROOM_DELETED, which reloads the data, is posted only when
    // the user confirms.
    AcceptDialog acceptDialog = AcceptDialog
        .newInstance(getString(R.string.notification), content, confirmLabel);
    acceptDialog.setConfirmListener(() -> {
      Message message = new Message();
      message.what = ParamsConstant.ROOM_DELETED;
      EventBus.getDefault().post(message);
    });
    acceptDialog.setCancelable(false);
    acceptDialog.show(getFragmentManager(), "AddRoomSuccess");
  }

  @Override
  public void onRefresh() {
    // Every early exit stops the spinner: detached, demo, offline, or a refresh less than 5000 ms
    // ago. For example, a refresh at 10000 ms of elapsed time followed by a swipe at 13000 ms is
    // dropped.
    if (!isAdded()) {
      swipeContainer.setRefreshing(false);
      return;
    }
    if (isDemoAccount()) {
      swipeContainer.setRefreshing(false);
      return;
    }
    if (!isNetworkConnected()) {
      swipeContainer.setRefreshing(false);
      showError(getString(R.string.internet_disconnected));
      return;
    }

    if ((SystemClock.elapsedRealtime() - getLastRefresh()) < 5000L) {
      swipeContainer.setRefreshing(false);
      return;
    }

    setLastRefresh(SystemClock.elapsedRealtime());

    // Clearing the shown room token makes the next handleDisplayDevice treat the room as new.
    mCurrentAreaSelectToken = "";
    setMSendRefreshSuccess(false);
    setRefreshAll(false);
    setRefreshSyncState();

    // The ROOM_UPDATED posted below also reaches this fragment and calls callData again; the
    // isLoadRoom and isLoadDevice flags drop those duplicates while the first requests are
    // pending.
    callData(false);
    checkMqttServiceAlive();
    getListRole();
    shouldSetLanguageToServer();

    Message message = new Message();
    message.what = ParamsConstant.ROOM_UPDATED;
    EventBus.getDefault().post(message);
    Log.i("RoomFragment", "onRefresh - ");
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(Message message) {
    if (message != null) {
      // ROOM_ADDED keeps the new room's token and reloads with goToNew so the carousel scrolls to
      // that room; the other room events simply reload.
      switch (message.what) {
        case ParamsConstant.ROOM_ADDED:
          newRoomToken = message.getData().getString("TOKEN_NEW_ROOM");
          callData(true);
          break;
        case ParamsConstant.ROOM_UPDATED:
        case ParamsConstant.ROOM_DELETED:
        case ParamsConstant.ROOM_DEVICE_UPDATED:
          callData(false);
          break;
        // A dimension change redraws every tile once the grid's pending layout has run.
        case ParamsConstant.TYPE_DIMENSION_CHANGE:
          if (mDeviceAdapter == null) {
            return;
          }
          mListDevices.post(() -> mDeviceAdapter.notifyDataSetChanged());
          break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgDeleteDevice messageEvent) {
    // The tile is marked "deleting" at once, which the state updaters skip; the data is reloaded
    // 500 ms later.
    if (messageEvent.isSuccess()) {
      String deviceToken = messageEvent.getDeviceToken();
      setDeletingDeviceWhenDeleteDevice(deviceToken);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          callData(false);
        }
      }, 500);
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgGetStateNoGw messageEvent) {
    // Runs on the posting thread, so UI changes are posted to the main thread.
    String gatewayPw = AppTokenManager.getInstance().getGatewayPw(getContext());
    if (mDeviceEntities != null && !mDeviceEntities.isEmpty() && messageEvent != null && mDeviceAdapter != null) {
      // Once the no-gateway state fetch is done and there is no gateway password, last-known
      // states are applied to the whole list under its lock.
      if (messageEvent.isDone() && gatewayPw.isEmpty()) {
        synchronized (mDeviceEntities) {
          StateDeviceService.getInstance().setListLastStateNoGw(mDeviceEntities);
        }
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> {
            if (mDeviceAdapter == null) {
              return;
            }
            mListDevices.post(() -> mDeviceAdapter.notifyDataSetChanged());
          });
        }
      } else {
        // Otherwise only camera tiles whose device token is in the no-gateway map get that map's
        // disconnected value, each redrawn by position.
        List<DeviceEntity> listTemp = mDeviceAdapter.getDatas();
        ConcurrentHashMap<String, Boolean> mapNoGw = MapStateService.getInstance().getMapStateNoGw();
        if (mapNoGw != null && !mapNoGw.isEmpty()) {
          for (int i = 0; i < listTemp.size(); i++) {
            if (listTemp.get(i).getDeviceToken() != null &&
                !listTemp.get(i).getDeviceToken().isEmpty() &&
                mapNoGw.containsKey(listTemp.get(i).getDeviceToken())
                && listTemp.get(i).getDeviceTypeToken() != null &&
                listTemp.get(i).getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
              listTemp.get(i).setDisconnected(mapNoGw.get(listTemp.get(i).getDeviceToken()));

              final int index = i;
              mListDevices.post(() -> {
                if (mDeviceAdapter == null) {
                  return;
                }
                mDeviceAdapter.notifyItemChanged(index);
              });
            }
          }
        }
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgUpdateDeviceName messageEvent) {
    // Only a non-empty name triggers a reload. Each event restarts a one-second timer, so several
    // renames within a second cause one reload.
    if (messageEvent == null) return;

    if (!TextUtils.isEmpty(messageEvent.getName())) {
      if (mHandleRenameDevice == null) {
        mHandleRenameDevice = new Handler();
      }
      mHandleRenameDevice.removeCallbacksAndMessages(null);
      mHandleRenameDevice.postDelayed(() -> {
        LogUtils.s("refresh after change name of device");
        callData(false);
      }, 1000);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgAddDevice messageEvent) {
    if (messageEvent.isAdded()) {
      // A new gateway needs a full refresh, including MQTT and roles, subject to the five-second
      // throttle; other devices only need a data reload.
      if (ThingType.Gateway.getType().equals(messageEvent.getDeviceType())) {
        onRefresh();
      } else {
        callData(false);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgStateGateway messageEvent) {
    // Nothing happens before any devices are loaded.
    if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
      boolean isGatewayOn = messageEvent.isAlive();
      LogUtils.d("gw status: current:" + isGatewayOn + ", prev status:" + getMGatewayStatus());
      // When the reported status equals the stored one, the gateway's own disconnected flag
      // decides. single() throws unless exactly one gateway exists, which ends the handler. If the
      // flag already matches, nothing changes: for example, the gateway is alive and not
      // disconnected, so !false == true returns.
      if (getMGatewayStatus() == isGatewayOn) {
        if (mDeviceEntities == null) {
          return;
        }
        DeviceEntity gw;
        try {
          gw = Stream.of(mDeviceEntities)
              .filter(item -> item != null && item.getDeviceTypeToken().equals(ThingType.Gateway.getType()))
              .single();
        } catch (Exception ignored) {
          return;
        }
        if (gw == null || !gw.isDisconnected() == isGatewayOn) {
          return;
        }
      }

      // The new status is recorded, and every device is marked disconnected when the gateway is
      // down, unless the fragment is detached or in demo mode.
      setMGatewayStatus(isGatewayOn);
      Stream.of(mDeviceEntities).forEach(device -> device.setDisconnected(!isGatewayOn && isAdded() && !isDemoAccount()));

      updateManyItems();
      // A gateway that came back triggers a full refresh to reload states.
      if (isGatewayOn) {
        onRefresh();
      }
    }
  }

  private boolean isNetworkConnected() {
    // True only when an active network exists and reports itself connected.
    ConnectivityManager cm =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
  }

  private void handleResponseRoom(boolean isLayoutAnimated, boolean goToNew) {
    // Does nothing after destroy, without a room list, or when detached.
    if (isDestroyed()) {
      return;
    }
    if (mAreaRoomEntities == null) {
      return;
    }
    if (!isAdded()) {
      return;
    }

    // Rooms are sorted by name, ignoring case: "bedroom", "Attic", "kitchen" become Attic,
    // bedroom, kitchen.
    if (!mAreaRoomEntities.isEmpty()) {
      Collections.sort(mAreaRoomEntities, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
    }

    // Owners and admins outside demo get an add-new-room entry without a token appended to the
    // list itself; later position maths relies on it being last.
    if (isOwnerOrAdmin()) {
      if (mAreaRoomEntities != null && !mAreaRoomEntities.isEmpty() && !isDemoAccount()) {
        AreaEntity addNew = new AreaEntity();
        addNew.setName(getString(R.string.add_new_room));
        mAreaRoomEntities.add(addNew);
      }
    }

    // The carousel is refilled from scratch so it matches the sorted list, including the add-new
    // entry.
    mRoomAdapter.clear();
    mRoomAdapter.addAll(mAreaRoomEntities);

    // The name strip also receives the add-new entry, so its positions match the carousel's.
    handleDisplayRoomName(mAreaRoomEntities);
    handleDisplayRoom();

    // The layout animation is only set up when asked; the callers shown pass false.
    if (isLayoutAnimated) {
      LayoutAnimationController controller =
          AnimationUtils.loadLayoutAnimation(getContext(), R.anim.list_layout_anim);
      mListRoom.setLayoutAnimation(controller);
    }

    // After adding a room, the carousel scrolls to it. An unknown token gives index 0, which
    // syncPositionListRoom skips when 0 is already selected.
    if (goToNew) {
      int newPos = getRoomIndexByToken(newRoomToken);
      syncPositionListRoom(newPos);
    }
  }

  @Override
  public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder,
      int currentPosition) {
    // Re-selecting the focused card, and negative positions reported while the carousel settles,
    // are ignored.
    if (mCurrentRoomSelected != currentPosition && currentPosition >= 0) {
      onRoomFocus(currentPosition);
    }
  }

  private void onRoomFocus(int currentPosition) {
    // Records the position, shows that room's devices and moves the name strip. An empty adapter
    // throws IndexOutOfBoundsException, which is only logged. The add-new entry has no token, so
    // its grid is cleared.
    if (mRoomAdapter == null) return;
    mCurrentRoomSelected = currentPosition;
    try {
      AreaEntity room = mRoomAdapter.getItem(mCurrentRoomSelected);
      areaToken = room.getToken();
      handleDisplayDevice(areaToken);
      syncPositionListRoomName(mCurrentRoomSelected);
    } catch (IndexOutOfBoundsException e) {
      LogUtils.e(e.getMessage());
    }

    // Runs even when the lookup failed, so the add-room panel and the member message still follow
    // the adapter's size.
    handleShowAddNew(mRoomAdapter.getItemCount(), mCurrentRoomSelected);
  }

  private void handleShowAddNew(int dataSize, int currentPositon) {
    // This branch covers an empty list, or an owner or admin outside demo. Everyone else with
    // rooms gets the member message logic below.
    if (mAreaRoomEntities == null || mAreaRoomEntities.isEmpty() || (isOwnerOrAdmin() && !isDemoAccount())) {
      if (dataSize > 0 && mAreaRoomEntities != null && !mAreaRoomEntities.isEmpty()) {
        // The panel shows only on the last card, which for owners is the add-new entry: with three
        // rooms plus that entry, the size is 4 and position 3 shows it.
        if (currentPositon == dataSize - 1) {
          mLnAddRoom.setVisibility(View.VISIBLE);
        } else {
          mLnAddRoom.setVisibility(View.GONE);
        }
      } else {
        mLnAddRoom.setVisibility(View.GONE);
        mLnNoDeviceYet.setVisibility(View.GONE);

      }
    } else {
      // A member whose adapter is empty sees the no-room message; any room hides it.
      if (dataSize == 0) {
        setNoRoomMemberVisible(true);
      } else {
        setNoRoomMemberVisible(false);
      }
    }
  }

  private void setNoRoomMemberVisible(boolean isVisible) {
    if (mNoRoomMember != null) {
      mNoRoomMember.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  private void syncPositionListRoomName(int currentPosition) {
    // A repeated position does nothing, so calling this on every focus change does not restart the
    // scroll.
    if (mCurrentRoomNameSelected != currentPosition) {
      mRoomNameAdapter.setSelectedPos(currentPosition);
      mListRoomName.smoothScrollToPosition(currentPosition);
      mCurrentRoomNameSelected = currentPosition;
    }
  }

  @Override
  public void onItemDeviceClick(int position) {
    // Tap handling: the debounce comes first, then the camera cooldown, then navigation through
    // DeviceUtils.
    if (mDeviceAdapter == null) return;
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());
    mCurrentDeviceSelect = position;
    DeviceEntity selectedDevice = mDeviceAdapter.getItem(mCurrentDeviceSelect);

    // When the cooldown is on, a camera can be reopened only ten seconds after the last exit. For
    // example, an exit 4 s ago gives timeMiss 4 and a 6-second countdown.
    if (Contants.mEnableCountDownCamera && selectedDevice.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
      long lastExitCameraTime = PreferencesUtiles.getLatestTimeExitCamera(requireContext());
      long now = System.currentTimeMillis();
      long timeMiss = (now - lastExitCameraTime) / 1000;


      if (timeMiss < 10L) {
        AppUtils.showAlertMsgWithCountDown(getContext(), getString(R.string.notification), getString(R.string.please_choose_devices_after_ten_second), (int) (10L - timeMiss));
        return;
      }
    }

    // The full home list is passed so DeviceUtils can find the device's relatives, not just those
    // in this room.
    DeviceUtils.INSTANCE.onItemDeviceClick(selectedDevice, mDeviceEntities, getContext(), getFragmentManager());
  }

  @Override
  public void onItemSettingClick(int position) {
    // Opens the same screen as a tap, but needs a device type and has no camera cooldown.
    if (mDeviceAdapter == null) return;
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    }

    setLastClickTime(SystemClock.elapsedRealtime());
    DeviceEntity deviceEntity = mDeviceAdapter.getItem(position);

    if (deviceEntity == null || deviceEntity.getDeviceTypeToken() == null) {
      return;
    }

    DeviceUtils.INSTANCE.onItemDeviceClick(deviceEntity, mDeviceEntities, getContext(), getFragmentManager());
  }

  @Override
  public void onTurnOnOffClick(int position, boolean isOn) {
    // Toggles are not debounced; mCurrentDeviceSelect is set before any command so the completion
    // callback flips the right tile.
    if (mDeviceAdapter == null) {
      return;
    }
    mCurrentDeviceSelect = position;
    DeviceEntity deviceEntity = mDeviceAdapter.getItem(position);

    if (deviceEntity.getDeviceToken() == null) {
      return;
    }

    String deviceTypeToken = deviceEntity.getDeviceTypeToken();

    // IR controllers ignore the toggle, and curtains open their own control screen instead of
    // sending on/off.
    if (deviceTypeToken.equals(ThingType.IrController2.getType())) {
      return;
    }

    if (ThingType.Curtain1.getType().equals(deviceTypeToken) ||
        ThingType.Curtain1New.getType().equals(deviceTypeToken)) {
      FragmentUtils.INSTANCE.addFragment(getFragmentManager(), CurtainOneLayerFragment.Companion.newInstance(deviceEntity),
          R.id.content, true);
      return;
    }

    if (ThingType.Curtain2Layer.getType().equals(deviceTypeToken) ||
        ThingType.Curtain2LayerNew.getType().equals(deviceTypeToken)) {
      FragmentUtils.INSTANCE.addFragment(getFragmentManager(), CurtainTwoLayerFragment.Companion.newInstance(deviceEntity),
          R.id.content, true);
      return;
    }
    // Other devices get the on/off command through the shared service along with the full device
    // list.
    if (mDeviceCommandService != null) {
      mDeviceCommandService.sendCommand(deviceEntity, isOn, mDeviceEntities);
    }
  }

  /**
   * Switches "active" to "off" and anything else to "active" (for example, "off" becomes
   * "active"), then redraws that tile with a payload. It returns a null Void so it can serve as
   * the command service's completion callback.
   */
  private Void updateTurnOnOffState() {
    DeviceEntity deviceEntity = mDeviceAdapter.getItem(mCurrentDeviceSelect);
    if (deviceEntity == null) {
      return null;
    }
    deviceEntity.setStatus(deviceEntity.getStatus().equals("active") ? "off" : "active");
    updateSingleItemWithPl(mCurrentDeviceSelect);
    return null;
  }

  @Override
  public void onAddDevice() {
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());

    // The add-device tile opens the add-device screen filtered to the current tab.
    if (mTabMode == MODE_END_DEVICE) {
      goToAddDevice(TypeShowDevice.TYPE_SHOW_END_DEVICE);
    } else {
      goToAddDevice(TypeShowDevice.TYPE_SHOW_PHYSICAL_DEVICE);
    }
  }

  private void goToAddDevice(TypeShowDevice typeShowDevice) {
    try {
      // Opens the add-device screen for the focused room. With no rooms the lookup throws and
      // nothing opens; the child is held weakly for back handling.
      AreaEntity areaEntity = mRoomAdapter.getItem(mCurrentRoomSelected);
      addDeviceRoomFragment =
          new WeakReference<>(AddDeviceRoomFragment.newInstance(areaEntity, typeShowDevice));
      FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addDeviceRoomFragment.get(),
          R.id.content, true);
    } catch (IndexOutOfBoundsException e) {
    }
  }

  @Override
  public void onAddRoomClick() {

    // The add-new room card replaces this screen with the add-room form.
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());
    FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), new AddRoomFragment(), R.id.content, true);
  }

  @Override
  public void onRoomLongClick(int position, View anchor) {
    // Only owners and admins outside demo get the room menu, and only on the focused card.
    // totalDeviceInRoom comes from the latest loadNumberDeviceTab.
    if (mRoomAdapter != null && isOwnerOrAdmin() && getActivity() != null && !isDemoAccount()) {
      if (position == mCurrentRoomSelected) {
        try {
          mRoomPopupPresenter.showAndHandleMenuRoom(getActivity(), mRoomAdapter.getItem(position), totalDeviceInRoom);
        } catch (IndexOutOfBoundsException e) {
          LogUtils.e("Device index wrong in DashboardFragment");
        }
      }
    }
  }

  @Override
  public void onActionClick(int actionType, AreaEntity areaEntity) {
    // Popup actions pass through the same debounce as taps; a null room drops the action.
    onRoomActionClick(actionType, areaEntity);
  }

  private void onRoomActionClick(int actionType, AreaEntity areaEntity) {
    if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());
    if (areaEntity == null) {
      return;
    }
    // Adding from the room menu shows every device type, not just the current tab's.
    switch (actionType) {
      case RoomPopupPresenter.ADD_DEVICE_ROOM:
        goToAddDevice(TypeShowDevice.TYPE_SHOW_ALL);
        break;

      case RoomPopupPresenter.EDIT_ROOM:
        showEditRoomDialog(areaEntity);
        break;

      case RoomPopupPresenter.REMOVE_DIVICE_ROOM:
        showRemoveDeviceMode();
        break;

      case RoomPopupPresenter.DELETE_ROOM:
        showDialogConfirmDeleteRoom(areaEntity);
        break;
    }
  }

  @Override
  public void onItemLongClick(final int position, View anchor) {
    // The device popup reuses what the tile already shows: its drawn image, name and type text. It
    // also reads the stored icon style and the home's room list so the device can be moved.
    if (mDeviceAdapter != null && isOwnerOrAdmin() && !isDemoAccount()) {
      try {
        DeviceEntity deviceEntity = mDeviceAdapter.getItem(position);
        SimpleDraweeView imgView = (SimpleDraweeView) anchor.findViewById(R.id.img_device);
        Drawable imgDrawable = imgView != null ? imgView.getDrawable() : null;
        TextView tvName = (TextView) anchor.findViewById(R.id.tv_device_name);
        String deviceName = tvName != null ? tvName.getText().toString() : "";

        TextView tvType = (TextView) anchor.findViewById(R.id.tv_device_type);
        String deviceType = tvType != null ? tvType.getText().toString() : "";

        // The stored icon style, together with both type lists, picks the icon URL passed to the
        // popup.
        String storedIconType = PreferencesUtiles.getSpString(requireContext(), "device_icon_type", "");

        getMDevicePopupPresenter().showAndHandleMenuDevice(
            requireContext(),
            imgDrawable,
            DeviceUtils.INSTANCE.getRealIconUrl(storedIconType, deviceEntity, IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList(), IconDeviceTypeService.INSTANCE.getIconDeviceTypeList()),
            deviceName,
            deviceType,
            deviceEntity,
            getListAreaRooms()
        );

      } catch (IndexOutOfBoundsException e) {
        LogUtils.e("Device index wrong in DashboardFragment");
      }
    }
  }

  @Override
  public void onRoomNameClick(int currentPos) {
    // The name position is recorded first so the strip sync inside onRoomFocus sees no change and
    // does not scroll the strip back.
    mCurrentRoomNameSelected = currentPos;
    syncPositionListRoom(currentPos);
  }

  private void syncPositionListRoom(int currentPosition) {
    // mCurrentRoomSelected is set before the carousel finishes scrolling, so the later
    // onCurrentItemChanged sees an equal position and does not focus the room twice.
    if (currentPosition >= 0 && mCurrentRoomSelected != currentPosition) {
      mListRoom.smoothScrollToPosition(currentPosition);
      mCurrentRoomSelected = currentPosition;
      onRoomFocus(currentPosition);
    }
  }

  @Override
  public void onDestroy() {
    // Frees the command service and cancels the most recent instance of each background task.
    super.onDestroy();
    if (mDeviceCommandService != null) {
      mDeviceCommandService.dispose();
    }
    releaseAsyncTask();
  }

  @Override
  public void onDisplayValueSW(ParamsConstant.Sensor sensor, MqttMsgInfo info) {
    // A new task starts per sensor message over the full device list; the field only keeps the
    // latest one for cancellation.
    try {
      mShowDeviceValueAsync = new ShowDeviceValueAsync(this, sensor, info);
      mShowDeviceValueAsync.execute(mDeviceEntities);
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  @Override
  public void onDisplayValueRefreshSW(MqttMsgInfo info) {
    // Every device whose token matches gets its connection and its temperature and humidity from
    // the refresh service. A null result ends the loop, and a null token in the list is caught as
    // NullPointerException.
    if (mRefreshService == null || mDeviceEntities == null) return;
    try {
      for (int i = 0; i < mDeviceEntities.size(); i++) {
        if (mDeviceEntities.get(i).getDeviceToken().equals(info.getThing_token())) {
          SensorEnvSave save = mRefreshService.getEnvState(info);
          if (save == null) {
            return;
          }
          updateStateIrDevices(i, !save.isDisconnect());
          updateValueEnvRefresh(i, save, true);
        }
      }
    } catch (NullPointerException e) {
      LogUtils.e("Env Refresh Data not valid");
    }
  }

  @Override
  public void onDeviceOtherDisplayValue(MqttMsgInfo info) {
    try {
      // Messages that checkIgnoreDataFromMQTT flags are dropped before a status task is started.
      if (info == null || checkIgnoreDataFromMQTT(info)) {
        return;
      }
      mShowDeviceStatusAsync = new ShowDeviceStatusAsync(this, info);
      mShowDeviceStatusAsync.execute(mDeviceEntities);
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
    }
  }

  private boolean handleFakeMQTT(MqttMsgInfo info) {

    // Handles demo-mode messages itself. It returns true once the message's device is found, and
    // false when no device token matches.
    for (int i = 0; i < mDeviceEntities.size(); i++) {
      DeviceEntity device = mDeviceEntities.get(i);
      if (!device.getDeviceToken().equals(info.getThing_token())) {
        continue;
      }

      Map<String, String> values = info.getValuesHash();

      // For switches and plugs, the channel devices are looked up. The first one whose item_name
      // is a key in the message is set on when any value in the message is "ON".
      if (device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch1.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch1OneWire.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch2.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch2OneWire.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch3.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.VinsmartSwitch4.getType()) ||
          device.getDeviceTypeToken().equals(ThingType.SmartPlug.getType())) {
        List<String> deviceIdSupport = DeviceEntitySearchUtil.Companion.getInstance().getAllChannelDevice(device);

        List<DeviceEntity> simulateDevices = DeviceEntitySearchUtil.Companion.getInstance().getListDeviceFromSwitch(deviceIdSupport, device, mDeviceEntities);

        for (DeviceEntity simulateDevice : simulateDevices) {
          if (simulateDevice.getConfigurationGatewayHashMap() == null) {
            continue;
          }
          String itemName = simulateDevice.getConfigurationGatewayHashMap().get("item_name");

          if (itemName != null && !itemName.isEmpty() && values.containsKey(itemName)) {
            updateStateDevices(mDeviceEntities.indexOf(simulateDevice), values.containsValue("ON"));
            return true;
          }
        }

        // A switch or plug counts as handled even when none of its channels matched a key.
        return true;
      }

      // Other devices take their state from the presence of an "ON" value; messages with neither
      // "ON" nor "OFF" leave the state unchanged.
      if (values.containsValue("ON") || values.containsValue("OFF")) {
        updateStateDevices(i, values.containsValue("ON"));
      }

      return true;
    }

    return false;
  }

  private void handleDisplayRoom() {
    // Despite the name of the method it calls, the work runs on the calling thread.
    displayRoomAsync();
  }

  private void handleDisplayRoomName(List<AreaEntity> datas) {
    // Builds name/token pairs in carousel order, including the add-new entry. An empty list makes
    // the strip invisible, which keeps its space in the layout.
    List<AreaFilter> names = new ArrayList<>();
    if (datas != null && !datas.isEmpty()) {
      Stream.of(datas).forEach(item -> {
        names.add(new AreaFilter(item.getName(), item.getToken()));
      });
    }
    visibleRoomName(!names.isEmpty());
    mRoomNameAdapter.addDatas(names);
  }

  private void visibleRoomName(boolean isVisible) {
    if (mListRoomName != null) {
      mListRoomName.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void displayRoomAsync() {
    // No rooms hides the grid and the tabs and shows the no-room message.
    if (mAreaRoomEntities == null || mAreaRoomEntities.size() == 0) {
      showMsgNoRoomYet(true);
      showLayoutDevice(false);
      setVisibleTabDevice(false);
    } else {
      showMsgNoRoomYet(false);
      showLayoutDevice(true);
      setVisibleTabDevice(true);
      int itemsCount = mAreaRoomEntities.size();

      // If the list shrank past the selection, the selection moves to the last real room, skipping
      // the trailing add-new entry. For example, two rooms plus the entry and a selection of 5
      // give itemsCount 1. A single entry gives -1, which becomes 0.
      if (mCurrentRoomSelected > (itemsCount - 1)) {
        itemsCount = itemsCount - 2;
        mCurrentRoomSelected = (itemsCount >= 0) ? itemsCount : 0;
      }

      try {
        // Shows the devices of the room now selected.
        String areaToken = mAreaRoomEntities.get(mCurrentRoomSelected).getToken();
        handleDisplayDevice(areaToken);
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
  }


  private void showMsgNoRoomYet(boolean isShow) {
    // All view changes run on the UI thread, because callers include API callbacks.
    if (getActivity() == null) return;
    if (!isAdded()) {
      return;
    }
    getActivity().runOnUiThread(() -> {
      if (mLnNoRoomYet != null) {
        mLnNoRoomYet.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // The shadow line is shown only when rooms exist.
        lineShadow.setVisibility(isShow ? View.GONE : View.VISIBLE);

        // Owners and admins get a create-room button and prompt; members get a text saying no room
        // is assigned to them.
        if (isOwnerOrAdmin()) {
          mBtnCreateRoom.setVisibility(View.VISIBLE);
          tNoRoom.setText(getString(R.string.msg_add_room));
        } else {
          mBtnCreateRoom.setVisibility(View.GONE);
          tNoRoom.setText(getString(R.string.no_room_for_member));
        }
      }
    });
  }

  private void showLayoutDevice(boolean isShow) {
    if (getActivity() == null) return;
    // Only owners and admins have the device area toggled here; for members its visibility is left
    // as it was.
    if (isOwnerOrAdmin()) {
      getActivity().runOnUiThread(() -> {
        if (mLayoutDevices != null) {
          mLayoutDevices.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
      });
    }
  }

  private void showMsgNoDeviceYet(boolean isShow) {
    if (getActivity() == null) return;
    getActivity().runOnUiThread(() -> {
      if (mLnNoDeviceYet != null) {
        // With no rooms at all the empty-device message stays hidden whatever isShow says; sale
        // mode also hides it.
        if (mAreaRoomEntities != null && mAreaRoomEntities.isEmpty()) {
          mLnNoDeviceYet.setVisibility(View.GONE);
          return;
        }

        mLnNoDeviceYet.setVisibility(isShow && !isSale() ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) mLnNoDeviceYet.findViewById(R.id.no_device_layout_tv_add_device_to_my_room);
        textView.setText(getString(R.string.add_devices_to_my_room));
      }
    });
  }

  private void releaseAsyncTask() {
    // Cancels with interruption and clears each field; earlier instances whose fields were
    // overwritten are not tracked here.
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

  private Observable<DeviceEntityResponse> createDeviceObs(String deviceToken,
      String homeToken) {
    // Both helpers only wrap the Rx service calls for a device list and a room list.
    return ApiUtils.getDeviceService().getDeviceEntitiesObs(homeToken, deviceToken);
  }

  private Observable<AreaEntityResponse> createAreaObs(String areaToken,
      String homeToken) {
    return ApiUtils.getAreaService().getListRoomObs(homeToken, areaToken);
  }

  private void getListIconDeviceType() {
    // The spinner is started only for attached non-demo sessions.
    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    if (isAdded() && !isDemoAccount()) {
      swipeContainer.setRefreshing(true);
    }
    Call call = ApiUtils.getResourceService().getListIconDeviceType(token);
    ApiCallListener.callApi(getActivity(), call, API_NAME_GET_ICON_DEVICE_TYPE, new ApiResponseListener<IconDeviceTypeResponse>() {
      @Override
      public void success(String apiMethodName, IconDeviceTypeResponse response) {
        // Results are applied only if the fragment is still attached. They are saved locally
        // through the view model and handed to the adapter so tiles can show icons.
        if (response == null) return;
        List<IconDeviceType> deviceTypes = response.getData();
        if (deviceTypes != null && !deviceTypes.isEmpty()) {
          if (!isAdded() || isDetached()) return;
          if (mIconDeviceTypeViewModel == null) {
            mIconDeviceTypeViewModel =
                new ViewModelProvider(RoomFragment.this).get(IconDeviceTypeViewModel.class);
          }
          mIconDeviceTypeViewModel.syncIconDeviceType(deviceTypes);
          mDeviceTypes = deviceTypes;
          if (mDeviceAdapter != null) {
            mDeviceAdapter.addIconDeviceTypes(mDeviceTypes);
          }
        }
      }

      @Override
      public void error(String apiMethodName, String message) {
        Log.d(TAG, apiMethodName + " failure: " + message);
      }

      @Override
      public void failure(String apiMethodName, String message) {
        Log.d(TAG, apiMethodName + " failure: " + message);
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
        // After a token refresh the fetch is simply repeated.
        if (API_NAME_GET_ICON_DEVICE_TYPE.equals(apiMethodName)) {
          getListIconDeviceType();
        }
      }
    });
  }

  private void getListRoom(boolean goToNew) {
    // isLoadRoom is cleared in every callback path, and before the retry after a token refresh, so
    // later calls are not blocked.
    if (isLoadRoom) {
      return;
    }
    if (isDestroyed()) {
      return;
    }
    isLoadRoom = true;
    if (isAdded() && !isDemoAccount()) {
      swipeContainer.setRefreshing(true);
    }
    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());

    Call call = ApiUtils.getAreaService().getListRoom(token, homeToken);
    // Logs the request URL at debug level.
    LogUtils.d("URL roomApi: " + call.request().url());
    ApiCallListener.callApi(getActivity(), call, API_NAME_GET_LIST_ROOM, new ApiResponseListener<AreaEntityResponse>() {
      @Override
      public void success(String apiMethodName, AreaEntityResponse response) {
        isLoadRoom = false;
        if (swipeContainer != null) {
          swipeContainer.setRefreshing(false);
        }

        if (response != null) {
          // The server list replaces the in-memory one and is saved locally. An empty list clears
          // both the carousel and the strip and shows the no-room message.
          mAreaRoomEntities = response.getData();

          mAreaViewModel.syncAreaRooms(homeToken, mAreaRoomEntities);
          if (mAreaRoomEntities != null && !mAreaRoomEntities.isEmpty()) {
            mAreaViewModel.syncAreaRooms(homeToken, mAreaRoomEntities);
            handleResponseRoom(false, goToNew);
          } else {
            mRoomAdapter.clear();
            mRoomNameAdapter.clear();
            showMsgNoRoomYet(true);
          }
        }

        // A null list becomes empty so the later isEmpty checks do not fail.
        if (mAreaRoomEntities == null) {
          mAreaRoomEntities = new ArrayList<>();
        }
        // Devices are redrawn after rooms arrive so the grid and counts match the new room set,
        // and then the current room is refocused.
        handleResponseDevice(mDeviceEntities);
        onRoomFocus(mCurrentRoomSelected);
      }

      @Override
      public void error(String apiMethodName, String message) {
        isLoadRoom = false;
        handleApiRoomFail(message);
      }

      @Override
      public void failure(String apiMethodName, String message) {
        isLoadRoom = false;
        handleApiRoomFail(message);
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
        // Retries only the room call whose token refresh completed.
        if (API_NAME_GET_LIST_ROOM.equals(apiMethodName)) {
          isLoadRoom = false;
          getListRoom(goToNew);
        }
      }
    });
  }

  private void getListDevice(String homeToken) {
    // Loads at most the first 500 device assignments: page 0, size 500.
    if (isLoadDevice) {
      return;
    }
    if (isDestroyed()) {
      return;
    }
    isLoadDevice = true;
    if (isAdded() && !isDemoAccount()) {
      swipeContainer.setRefreshing(true);
    }
    String token = AppTokenManager.getInstance().getAccessToken(getContext());

    Call call = ApiUtils.getDeviceService().getListAssignments(token, homeToken, 0, 500);
    LogUtils.d("URL deviceApi on room: " + call.request().url());

    ApiCallListener.callApi(getActivity(), call, API_NAME_GET_LIST_DEVICE,
        new ApiResponseListener<DeviceEntityResponse>() {
          @Override
          public void success(String apiMethodName, DeviceEntityResponse response) {

            // The spinner and the guard are cleared before the response is inspected, so a null
            // response still unblocks later loads.
            setRefresh(false);
            isLoadDevice = false;
            if (swipeContainer != null) {
              swipeContainer.setRefreshing(false);
            }

            if (response == null) {
              return;
            }

            if (response.getData() != null) {
              List<DeviceEntity> listDevices = response.getData().getAssignmentList();

              // Live states in the adapter are copied into the new list so a reload does not reset
              // tiles to server defaults.
              if (!listDevices.isEmpty()) {
                listDevices =
                    syncStatusListDeviceResponseFromStatusLatestAdapter(listDevices);

                // The new list is adopted only once icon types are known, after area and type data
                // are merged in and saved locally; otherwise the previous list is redrawn.
                if (mDeviceTypes != null && !mDeviceTypes.isEmpty()) {
                  mDeviceEntities =
                      getUpdateAreaAndDeviceType(listDevices, mAreaRoomEntities, mDeviceTypes);
                  // sync local
                  mDeviceViewModel.syncDeviceEntities(homeToken, mDeviceEntities);
                }
                handleResponseDevice(mDeviceEntities);
                onRoomFocus(mCurrentRoomSelected);
              } else {
                // An empty result clears the grid and the list, and saves the empty list locally.
                mDeviceAdapter.clear();
                mDeviceEntities.clear();
                mDeviceViewModel.syncDeviceEntities(homeToken, mDeviceEntities);
              }

              // Topics are rebuilt from the device list and a full state fetch is requested for
              // it.
              setTopic(mDeviceEntities);
              getAllState();
            }
          }

          @Override
          public void error(String apiMethodName, String message) {
            handleApiFail(message);
          }

          @Override
          public void failure(String apiMethodName, String message) {
            handleApiFail(message);
          }

          @Override
          public void refreshTokenCompleted(String apiMethodName) {
            if (API_NAME_GET_LIST_DEVICE.equals(apiMethodName)) {
              isLoadDevice = false;
              getListDevice(homeToken);
            }
          }
        });
  }

  private List<DeviceEntity> syncStatusListDeviceResponseFromStatusLatestAdapter(
      List<DeviceEntity> oldList) {
    // For each new device whose device token matches a tile, its MQTT status, sub-status and
    // values and its connection flags are copied. Sensor types also copy their sensor state, and
    // environment sensors their temperature and humidity.
    if (mDeviceAdapter != null && mDeviceAdapter.getDatas().size() > 0) {
      for (DeviceEntity item : oldList) {
        for (DeviceEntity newItem : mDeviceAdapter.getDatas()) {
          if (item.getDeviceToken().equals(newItem.getDeviceToken())) {
            item.setStatus(newItem.getStatus());
            item.setStatusRealFromMQTT(newItem.getStatusRealFromMQTT());
            item.setValuesFromMQTT(newItem.getValuesFromMQTT());
            item.setSubStatus(newItem.getSubStatus());
            item.setSubValue(newItem.getSubValue());
            item.setActive(newItem.isActive());
            item.setDisconnected(newItem.isDisconnected());
            item.setDisconnectFromMaster(newItem.isDisconnectFromMaster());
            if ((ThingType.VinWaterLeak.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.XiaomiWaterLeak.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.SmokeSensor.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.XiaomiSmoke.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.SensorMagnet.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.VinDoorSensor.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.XiaomiLock.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.MotionSensor.getType().equals(item.getDeviceTypeToken())) ||
                (ThingType.LumiMotionSensor.getType().equals(item.getDeviceTypeToken()))) {
              item.setSensorState(newItem.getSensorState());
            } else if (ThingType.SensorEnvironment.getType().equals(item.getDeviceTypeToken())) {
              item.setTemp(newItem.getTemp());
              item.setHud(newItem.getHud());
            }
          }
        }
      }
    }

    // The same list object is returned, changed in place.
    return oldList;
  }

  private void getLatestHome() {
    // Runs only while attached, and only for homes that have a gateway password.
    if (getContext() == null) return;
    if (!isAdded()) {
      return;
    }
    String gatewayPw = AppTokenManager.getInstance().getGatewayPw(getContext());
    if (gatewayPw.isEmpty()) return;
    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());

    Call call = ApiUtils.getAreaService().getArea(token, homeToken);
    LogUtils.d("URL AreaApi: " + call.request().url());
    ApiCallListener.callApi(getActivity(), call, "API_NAME_GET_HOME", new ApiResponseListener<GetAreaEntityResponse>() {
      @Override
      public void success(String apiMethodName, GetAreaEntityResponse response) {
        if (!isAdded()) {
          return;
        }
        if (isDetached()) {
          return;
        }

        if (response == null) return;

        AreaEntity areaEntity = response.getData();
        // The attachment check is repeated because the response can arrive after the fragment
        // left.
        if (areaEntity == null || !isAdded() || isDetached()) return;

        // Stores the gateway id, home token, home name and the area as JSON, then updates the
        // cached home area.
        AppTokenManager.getInstance().setGatewayPw(getContext(), areaEntity.getGatewayId());
        AppTokenManager.getInstance().setHomeToken(getContext(), areaEntity.getToken());
        AppTokenManager.getInstance().setHomeName(getContext(), areaEntity.getName());
        AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(areaEntity));

        AreaViewModel areaViewModel = new ViewModelProvider(RoomFragment.this).get(AreaViewModel.class);
        areaViewModel.updateAreaEntity(areaEntity, null);
      }

      @Override
      public void error(String apiMethodName, String message) {
        LogUtils.d("API_NAME_GET_HOME error: " + message);
      }

      @Override
      public void failure(String apiMethodName, String message) {
        LogUtils.d("API_NAME_GET_HOME failure: " + message);
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
        if ("API_NAME_GET_HOME".equals(apiMethodName)) {
          getLatestHome();
        }
      }
    });
  }

  private void handleApiRoomFail(String msg) {
    // A failed room request still redraws any rooms already in memory, after showing the error.
    if (swipeContainer != null) {
      swipeContainer.setRefreshing(false);
    }
    showError(msg);

    if (mAreaRoomEntities != null && !mAreaRoomEntities.isEmpty()) {
      handleResponseRoom(false, false);
    }
  }

  private void handleApiFail(String msg) {
    isLoadDevice = false;
    if (swipeContainer != null) {
      swipeContainer.setRefreshing(false);
    }
    showError(msg);

    // A failed device request likewise redraws the devices already in memory.
    if (mDeviceEntities != null && !mDeviceEntities.isEmpty()) {
      handleResponseDevice(mDeviceEntities);
    }
  }

  private void handleResponseDevice(List<DeviceEntity> datas) {
    // Rebuilds device state after a new list: it applies the gateway status, starts the master
    // lookups and updates the tab counts.
    if (isDestroyed()) {
      return;
    }
    if (datas == null) {
      return;
    }

    if (mDeviceAdapter == null) {
      return;
    }
    // The grid is cleared here and refilled later by displayDeviceAsync when a room is focused.
    mDeviceAdapter.clear();

    // The tabs show only when filterDevices keeps at least one device.
    List<DeviceEntity> deviceEntities = DeviceUtils.INSTANCE.filterDevices(datas);
    if (datas.isEmpty()) {
      mTabDevice.setVisibility(View.GONE);
    } else {
      mTabDevice.setVisibility(deviceEntities == null || deviceEntities.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Gateway online: last-known states from StateDeviceService replace the list. Offline: every
    // device in the full list is marked disconnected, except when detached or in demo mode.
    boolean isGatewayOn = MqttStatusService.INSTANCE.getStatus();
    setMGatewayStatus(isGatewayOn);
    if (isAdded() && !isDemoAccount()) {
      if (isGatewayOn) {
        deviceEntities = StateDeviceService.getInstance().getListLastState(deviceEntities);
        LogUtils.d("State map: " + mGson.toJson(deviceEntities));
        if (deviceEntities != null) {
          mDeviceEntities = deviceEntities;
        }
      } else {
        Stream.of(mDeviceEntities).forEach(device -> device.setDisconnected(isAdded() && !isDemoAccount()));
      }
    }

    // Without a gateway password, the list is handed to the no-gateway state cache.
    String gatewayPw = AppTokenManager.getInstance().getGatewayPw(getContext());
    if (TextUtils.isEmpty(gatewayPw)) {
      StateDeviceService.getInstance().setListLastStateNoGw(mDeviceEntities);
    }

    // Both master lookups run over the whole list, since no device is passed, and end with one
    // full redraw each.
    mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
    mFindMasterVirtualDevice.execute();

    mFindMasterIrDevice = new FindMasterIrDevice(this);
    mFindMasterIrDevice.execute();

    loadNumberDeviceTab();
  }

  private void setTopic(List<DeviceEntity> datas) {
    // Does nothing for a null or empty list.
    if (datas == null || datas.isEmpty()) return;
    List<String> topicList = new ArrayList<>();
    String gatewayPw = AppTokenManager.getInstance().getGatewayPw(getContext());

    // With a gateway password, topics are set up only once, guarded by the base-class subscribe
    // flag.
    if (!TextUtils.isEmpty(gatewayPw)) {
      if (isSubscribeTopic()) return;
      setSubscribeTopic(true);
    }

    // The first persistence-type device found is remembered if none is known yet.
    if (PersistenceService.INSTANCE.getPersistenceDevice() == null) {
      List<DeviceEntity> items =
          Stream.of(datas)
              .filter(item -> item.getDeviceTypeToken() != null && ThingType.Persistence.getType().equals(item.getDeviceTypeToken()))
              .toList();

      if (items != null && items.size() > 0) {
        PersistenceService.INSTANCE.setPersistenceDevice(items.get(0));
      }
    }

    if (getMMqttResponseService() != null) {
      // Without a gateway password, each device's topics are subscribed; with one, only the
      // persistence topic. Nothing is added when the MQTT response service is missing.
      if (TextUtils.isEmpty(gatewayPw)) {
        List<String> topics = DeviceUtils.INSTANCE.getTopics(datas, false);
        if (topics != null && topics.size() > 0) {
          getMMqttResponseService().setupListSubscribedTopic(topics);
          topicList.addAll(topics);
        }
      } else {
        getMMqttResponseService().setupSubscribedTopic(PersistenceService.INSTANCE.getPersistenceTopic());
        topicList.add(PersistenceService.INSTANCE.getPersistenceTopic());
      }

      LogUtils.d("Topic Device: " + PersistenceService.INSTANCE.getPersistenceTopic());
    }

    // One OTA request topic per device token without a gateway password; with one, every device
    // maps to the same gateway topic, kept once. For example, three devices with a password give a
    // single topic.
    List<String> topicOTA = new ArrayList<>();
    for (DeviceEntity device : datas) {
      String topicTmp;
      if (TextUtils.isEmpty(gatewayPw)) {
        topicTmp = "VinIOT/VSMART/" + device.getDeviceToken() + "/requestOTA";
      } else {
        topicTmp = "VinIOT/VSMART/" + gatewayPw + "/requestOTA";
      }

      if (!topicOTA.contains(topicTmp)) {
        topicOTA.add(topicTmp);
      }
    }

    // If no regular topic is left after dropping empty ones, MQTT is not started at all, even when
    // OTA topics exist.
    List<String> finalTopicList = Stream.of(topicList)
        .filter(item -> !TextUtils.isEmpty(item))
        .toList();

    if (finalTopicList == null || finalTopicList.isEmpty()) return;
    finalTopicList.addAll(topicOTA);
    startMQTT(finalTopicList.toArray(new String[0]));
  }

  private void startMQTT(String... topics) {
    // Starts the subscriptions only while the fragment is attached.
    if (isAdded())
      startMQTTSw(topics);
  }

  private void handleDisplayDevice(String areaToken) {
    // Showing the same room again stops the spinner right away.
    if (this.mCurrentAreaSelectToken != null && this.mCurrentAreaSelectToken.equals(areaToken)) {
      swipeContainer.setRefreshing(false);
    }

    // The token is recorded after display, so the comparison above sees the previous room.
    displayDeviceAsync(areaToken);

    this.mCurrentAreaSelectToken = areaToken;
    loadNumberDeviceTab();
  }

  private void displayDeviceAsync(String areaToken) {
    // Fills the grid for one room; the filtering happens on the calling thread and the view
    // changes are posted to the UI thread.
    if (isDestroyed()) return;
    List<DeviceEntity> devices = new ArrayList<>();

    // An empty token, as on the add-new room entry, clears and hides the grid.
    if (TextUtils.isEmpty(areaToken)) {
      if (getActivity() == null) return;
      getActivity().runOnUiThread(() -> {
        swipeContainer.setRefreshing(false);
        mDeviceAdapter.clear();
        mLayoutDevices.setVisibility(View.GONE);
      });
    } else {
      if (mDeviceEntities == null) {
        mDeviceEntities = new ArrayList<>();
      }
      // Cameras are subscribed and refreshed on every room display, not only for this room.
      getStateforCameras();
      mNumEndDevice.setVisibility(View.VISIBLE);
      mNumPhysDevice.setVisibility(View.VISIBLE);
      TextView countTv = mNumEndDevice;
      List<DeviceEntity> devicesIn;
      // The tab picks which list is filtered and which count label is updated.
      if (mTabMode == MODE_END_DEVICE) {
        devicesIn = DeviceUtils.INSTANCE.getEndDevice(mDeviceEntities);
      } else {
        devicesIn = DeviceUtils.INSTANCE.getPhysicalDevice(mDeviceEntities);
        countTv = mNumPhysDevice;
      }

      try {
        if (devicesIn != null && !devicesIn.isEmpty()) {
          // Only devices whose area token equals the room token are kept.
          devices = Stream.of(devicesIn)
              .filter(device -> device.getAreaToken() != null &&
                  device.getAreaToken().equals(areaToken))
              .toList();
        }

        if (getActivity() != null) {
          List<DeviceEntity> finalDataList = devices;
          TextView finalCountTv = countTv;
          // The list is captured in final copies for the UI-thread lambda.
          getActivity().runOnUiThread(() -> {
            mLayoutDevices.setVisibility(View.VISIBLE);
            if (mDeviceAdapter == null) return;
            // An empty room clears the grid, shows "(0)" and the empty-device message.
            if (finalDataList.isEmpty()) {
              mRoomPopupPresenter.setShowRemoveDevice(true);
              mDeviceAdapter.addDatas(finalDataList);

              finalCountTv.setText("(0)");
              showMsgNoDeviceYet(true);
              return;
            }

            // Devices are sorted by name. Owners and admins outside demo get a blank DeviceEntity
            // at the end as the add-device tile, which has no token.
            List<DeviceEntity> result = DeviceUtils.INSTANCE.sortListDeviceByName(finalDataList);

            if (isOwnerOrAdmin() && !isDemoAccount()) {
              result.add(new DeviceEntity());
            }
            mRoomPopupPresenter.setShowRemoveDevice(true);
            showMsgNoDeviceYet(false);
            // A redraw always leaves remove mode and forgets any ticked devices.
            mDeviceAdapter.setRemoveMode(false);
            mButtonDone.setVisibility(View.INVISIBLE);
            mDevicesRemove.clear();
            mDeviceAdapter.addDatas(result);
            swipeContainer.setRefreshing(false);

            // After the first fill, states are carried over from the previous list to the current
            // one.
            if (isLoaded) {
              refreshStateDevice(mListCurrentDevice, mDeviceEntities);
            }

            // The field now shares the list object with mDeviceEntities rather than holding a
            // copy.
            mListCurrentDevice = mDeviceEntities;
            isLoaded = true;
          });
        }
      } catch (Exception ex) {
        swipeContainer.setRefreshing(false);
        LogUtils.e("Device display Error");
      }
    }
  }

  private void loadNumberDeviceTab() {
    // Counts use areaToken, the focused room's token; when filterDevicesHasGateway returns null,
    // the whole list is counted.
    List<DeviceEntity> data = DeviceUtils.INSTANCE.filterDevicesHasGateway(mDeviceEntities);

    if (data == null) {
      data = mDeviceEntities;
    }
    List<DeviceEntity> endDevices = DeviceUtils.INSTANCE.getEndDevice(data);
    List<DeviceEntity> phyDevices = DeviceUtils.INSTANCE.getPhysicalDevice(data);

    // Counts by the device's area token.
    List<DeviceEntity> listEnd = Stream.of(endDevices)
        .filter(device -> device.getAreaToken() != null &&
            device.getAreaToken().equals(areaToken))
        .toList();

    List<DeviceEntity> listPhy = Stream.of(phyDevices)
        .filter(device -> device.getAreaToken() != null &&
            device.getAreaToken().equals(areaToken))
        .toList();

    int countEnd = listEnd == null ? 0 : listEnd.size();
    int countPhy = listPhy == null ? 0 : listPhy.size();
    // totalDeviceInRoom counts every device in the room, of either kind, for the room menu.
    totalDeviceInRoom =
        Stream.of(data).filter(item -> item.getAreaToken() != null && item.getAreaToken().equals(areaToken)).toArray().length;
    mNumEndDevice.setText("(" + countEnd + ")");
    mNumPhysDevice.setText("(" + countPhy + ")");
    // Tabs show only when the room has at least one device. For example, three end devices and one
    // physical device show "(3)" and "(1)".
    setVisibleTabDevice(countEnd + countPhy > 0);
  }

  private void updateStateIrDevices(int index, boolean active) {
    // Applies a connection state to one device of the full list, to its tile, and to devices that
    // name it as parent.
    try {
      if (isDestroyed() || mDeviceAdapter == null) return;

      if (mDeviceEntities == null || mDeviceEntities.size() <= index) {
        return;
      }

      DeviceEntity deviceEntity = mDeviceEntities.get(index);

      if (deviceEntity.getDeviceToken() == null) {
        return;
      }

      String status = deviceEntity.getStatus();

      // Devices being deleted keep their state.
      if ("deleting".equals(status)) {
        return;
      }

      String deviceType = deviceEntity.getDeviceTypeToken();
      // Virtual and IR devices take their connection from their master, through the lookup tasks,
      // so it is not set here.
      if (!deviceType.equals(ThingType.VirtualDevice.getType()) && !deviceType.equals(ThingType.IrDevice.getType())) {
        deviceEntity.setDisconnected(isAdded() && !isDemoAccount() && !active);
      }

      String deviceToken = deviceEntity.getDeviceToken();

      List<DeviceEntity> temp = mDeviceAdapter.getDatas();

      // This call also marks every child whose parent_uid equals this device's uid with the same
      // disconnected value.
      List<String> childDeviceToken = getListChildDeviceToken(deviceEntity, isAdded() && !isDemoAccount() && !active);

      for (int i = 0; i < temp.size(); i++) {
        DeviceEntity item = temp.get(i);
        if (item.getDeviceToken() == null) {
          continue;
        }

        // The device's own tile and each child tile are redrawn; children are redrawn even if
        // their flag did not change.
        if (item.getDeviceToken().equals(deviceToken)) {
          if (deviceType.equals(ThingType.VirtualDevice.getType()) || deviceType.equals(ThingType.IrDevice.getType())) {
            continue;
          }
          item.setDisconnected(isAdded() && !isDemoAccount() && !active);

          updateSingleItem(i);
        } else if (childDeviceToken.contains(item.getDeviceToken())) {
          updateSingleItem(i);
        }
      }

      deviceType = deviceEntity.getDeviceTypeToken();
      // Switch masters and IR controllers pass their connection on to slave devices in a
      // background task.
      if (
          deviceType.equals(ThingType.VinsmartSwitch1.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch2.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch2OneWire.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch1OneWire.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch3.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch4.getType()) ||
              deviceType.equals(ThingType.IrController2.getType())) {
        String deviceName = deviceEntity.getDeviceName();

        handleVinsmartSwitchMaster(deviceEntity);
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void updateStateDevices(int index, boolean active) {
    // Applies an on/off state to one device of the full list and to its tile.
    try {
      if (isDestroyed() || mDeviceAdapter == null) return;
      if (mDeviceEntities == null || mDeviceEntities.size() <= index) {
        return;
      }

      DeviceEntity deviceEntity = mDeviceEntities.get(index);

      if (deviceEntity.getDeviceToken() == null) {
        return;
      }

      if ("deleting".equals(deviceEntity.getStatus())) {
        return;
      }

      // Status becomes "active" or "off", and sensors map active to their alarm state. For
      // example, active water-leak gives Leak, smoke gives Fire, motion gives MotionDetect, and a
      // door sensor or lock gives Close.
      String statusDevice = active ? "active" : "off";
      deviceEntity.setStatus(statusDevice);
      String deviceToken = deviceEntity.getDeviceToken();
      String deviceType = deviceEntity.getDeviceTypeToken();

      if (deviceType.equals(ThingType.VinWaterLeak.getType()) ||
          deviceType.equals(ThingType.XiaomiWaterLeak.getType())) {
        int sensorState = active ? DeviceUtils.WaterState.Leak.getCode() :
            DeviceUtils.WaterState.Normal.getCode();
        deviceEntity.setSensorState(sensorState);
      }
      if (deviceType.equals(ThingType.SmokeSensor.getType()) ||
          deviceType.equals(ThingType.XiaomiSmoke.getType())) {
        int sensorState = active ? DeviceUtils.SmokeState.Fire.getCode() :
            DeviceUtils.SmokeState.Normal.getCode();
        deviceEntity.setSensorState(sensorState);
      }
      if (deviceType.equals(ThingType.MotionSensor.getType()) ||
          deviceType.equals(ThingType.LumiMotionSensor.getType())) {
        int sensorState = active ? DeviceUtils.MotionState.MotionDetect.getCode() :
            DeviceUtils.MotionState.NoMotion.getCode();
        deviceEntity.setSensorState(sensorState);
      }
      // For door sensors and locks, active means Close and inactive means Open.
      if (deviceType.equals(ThingType.SensorMagnet.getType()) ||
          deviceType.equals(ThingType.VinDoorSensor.getType()) ||
          deviceType.equals(ThingType.XiaomiLock.getType())) {
        int sensorState = active ? DeviceUtils.DoorState.Close.getCode() : DeviceUtils.DoorState.Open.getCode();
        deviceEntity.setSensorState(sensorState);
      }

      // Only tiles with the same device token are touched.
      List<DeviceEntity> itemsData = mDeviceAdapter.getDatas();
      for (int i = 0; i < itemsData.size(); i++) {
        DeviceEntity item = itemsData.get(i);
        if (item.getDeviceToken() != null &&
            item.getDeviceToken().equals(deviceToken)) {
          statusDevice = active ? "active" : "off";
          item.setStatus(statusDevice);

          // Water, smoke and door-type sensors get a full redraw and the loop stops at the first
          // match; motion sensors fall through to the payload path.
          if (deviceType.equals(ThingType.VinWaterLeak.getType()) ||
              deviceType.equals(ThingType.XiaomiWaterLeak.getType()) ||
              deviceType.equals(ThingType.SmokeSensor.getType()) ||
              deviceType.equals(ThingType.XiaomiSmoke.getType()) ||
              deviceType.equals(ThingType.SensorMagnet.getType()) ||
              deviceType.equals(ThingType.VinDoorSensor.getType()) ||
              deviceType.equals(ThingType.XiaomiLock.getType())) {
            updateSingleItem(i);
            return;
          }

          // Other devices redraw with a payload. Virtual and IR devices also recheck their
          // master's connection at that tile position.
          updateSingleItemWithPl(i);
          if (deviceType.equals(ThingType.VirtualDevice.getType())) {
            mFindMasterVirtualDevice = new FindMasterVirtualDevice(this);
            mFindMasterVirtualDevice.setCurrentPos(i);
            mFindMasterVirtualDevice.execute(item);
          }

          if (deviceType.equals(ThingType.IrDevice.getType())) {
            mFindMasterIrDevice = new FindMasterIrDevice(this);
            mFindMasterIrDevice.setCurrentPos(i);
            mFindMasterIrDevice.execute(item);
          }

          // Demo state exists only locally, so it is saved to the local store.
          if (isAdded() && isDemoAccount()) {
            mDeviceViewModel.updateDeviceEntity(item, null);
          }
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void updateStateVirtual(DeviceEntity device, MqttMsgInfo info) {
    // Routes a message to the switch task or the plug task by the device's type; a device without
    // a token is skipped.
    try {
      if (isDestroyed() || mDeviceAdapter == null || device == null || device.getDeviceToken() == null)
        return;

      String deviceType = device.getDeviceTypeToken();
      if (
          deviceType.equals(ThingType.VinsmartSwitch1.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch2.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch2OneWire.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch1OneWire.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch3.getType()) ||
              deviceType.equals(ThingType.VinsmartSwitch4.getType()) ||
              deviceType.equals(ThingType.IrController2.getType())) {
        handleStateVirtual(info);
      }

      // Plugs update their child outlet through UpdateStateSpAsync.
      if (deviceType.equals(ThingType.SmartPlug.getType()) ||
          deviceType.equals(ThingType.VsmartPlug.getType())) {
        handleStateSmartPlug(device, info);
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void handleVinsmartSwitchMaster(DeviceEntity deviceMaster) {
    // Each call starts a new task; the field keeps only the latest for cancellation.
    mUpdateSwitchSlaveAsync = new UpdateSwitchSlaveAsync(this);
    mUpdateSwitchSlaveAsync.execute(deviceMaster);
  }

  private void handleStateVirtual(MqttMsgInfo info) {
    // Messages without values start no task.
    if (info == null || info.getValuesHash() == null || info.getValuesHash().isEmpty())
      return;

    mUpdateStateVirtualAsync = new UpdateStateVirtualAsync(this);
    mUpdateStateVirtualAsync.execute(info);
  }

  private void handleStateSmartPlug(DeviceEntity device, MqttMsgInfo info) {
    if (info == null || info.getValuesHash() == null || info.getValuesHash().isEmpty())
      return;

    mUpdateStateSpAsync = new UpdateStateSpAsync(this, device);
    mUpdateStateSpAsync.execute(info);
  }

  private void updateValueDevices(int index, ParamsConstant.Sensor type, String value, boolean active) {
    try {
      // Writes a temperature or humidity reading into the full-list entry and redraws every tile
      // with the same token; other sensor types only set the status.
      if (isDestroyed() || mDeviceAdapter == null) return;

      if (mDeviceEntities == null || mDeviceEntities.size() <= index) {
        return;
      }

      DeviceEntity deviceEntity = mDeviceEntities.get(index);
      String deviceToken = deviceEntity.getDeviceToken();

      List<DeviceEntity> temp = mDeviceAdapter.getDatas();
      for (int i = 0; i < temp.size(); i++) {
        DeviceEntity item = temp.get(i);
        if (item.getDeviceToken() != null &&
            item.getDeviceToken().equals(deviceToken)) {
          // Any reading marks the device "active".
          String statusDevice = "active";
          deviceEntity.setStatus(statusDevice);

          switch (type) {
            case Temperature:
              deviceEntity.setTemp(value);
              break;
            case Humidity:
              deviceEntity.setHud(value);
              break;
            default:
              break;
          }
          updateSingleItem(i);
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void updateValueEnvRefresh(int index, SensorEnvSave data, boolean isRefreshData) {
    try {
      // Environment refresh: status is the string "true" or "false" from isRefreshData, and
      // temperature and humidity come from the saved reading.
      if (isDestroyed() || mDeviceAdapter == null) return;

      if (mDeviceEntities == null || mDeviceEntities.size() <= index) {
        return;
      }

      DeviceEntity deviceEntity = mDeviceEntities.get(index);

      if (deviceEntity.getDeviceToken() == null) {
        return;
      }

      String deviceToken = deviceEntity.getDeviceToken();

      List<DeviceEntity> temp = mDeviceAdapter.getDatas();
      for (int i = 0; i < temp.size(); i++) {
        if (temp.get(i).getDeviceToken().equals(deviceToken)) {
          // All three values are written on the full-list entry, then the matching tile is
          // redrawn.
          String statusDevice = isRefreshData ? "true" : "false";
          deviceEntity.setStatus(statusDevice);
          deviceEntity.setTemp(data.getTemp());
          deviceEntity.setHud(data.getHud());

          updateSingleItem(i);
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void updateSingleItem(int pos) {
    // Can be called from background tasks: after 200 ms on the base handler, the notify is posted
    // to the grid so it runs on the UI thread. The position is fixed when the call is made.
    if (!isDestroyed() && !isDetached() && getMHandler() != null) {
      getMHandler().postDelayed(() -> {
        if (mDeviceAdapter != null) {
          mListDevices.post(() -> mDeviceAdapter.notifyItemChanged(pos));
        }
      }, 200L);
    }
  }

  private void updateSingleItemWithPl(int pos) {
    // The "update_item" payload lets the adapter do a partial bind of the tile instead of a full
    // rebind.
    if (!isDestroyed() && !isDetached() && getMHandler() != null) {
      getMHandler().postDelayed(() -> {
        if (mDeviceAdapter != null) {
          mListDevices.post(() -> mDeviceAdapter.notifyItemChanged(pos, "update_item"));
        }
      }, 200L);
    }
  }

  private void updateManyItems() {
    if (!isDestroyed() && !isDetached() && getMHandler() != null) {
      // Full redraw, used after a task changes many devices at once.
      getMHandler().postDelayed(() -> {
        if (mDeviceAdapter != null) {
          mListDevices.post(() -> mDeviceAdapter.notifyDataSetChanged());
        }
      }, 200L);
    }
  }

  private boolean checkIgnoreDataFromMQTT(MqttMsgInfo info) {
    // Returns true when the message should be dropped. A door-sensor key that is not a tamper or
    // battery key keeps the message at once.
    Map<String, String> map = info.getValuesHash();
    boolean isIgnore = false;
    if (map != null) {
      Iterator<String> iterator = map.keySet().iterator();
      do {
        String key = iterator.next();
        if (key.contains("doorsensor") && !key.contains("_tamper") && !key.contains("_battery")) {
          return false;
        }

        // door sensor tamper keys are ignored without parsing
        if (!key.contains("doorsensor") || !key.contains("_tamper")) {
          // Keys other than door tamper are parsed as both schedule and countdown JSON. Keys
          // carrying neither are skipped, and so are keys that fail to parse. A message whose only
          // key is a schedule-status key is not skipped, and so is ignored.
          try {
            ScheduleObject scheduleData = new Gson().fromJson(map.get(key), ScheduleObject.class);
            CountdownObject countdownData = new Gson().fromJson(map.get(key), CountdownObject.class);

            if ((!key.contains("_schedule_status") || map.size() >= 2)
                && (scheduleData == null || scheduleData.getSchedule() == null)
                && (countdownData == null || countdownData.getCountdown() == null)) {
              continue;
            }
          } catch (Exception e) {
            continue;
          }
        }

        // Reached by door tamper keys and by schedule or countdown payloads. For example, a map
        // with only a door tamper key skips parsing and returns true.
        isIgnore = true;
      } while (iterator.hasNext());
    }
    return isIgnore;
  }

  private List<String> getListChildDeviceToken(DeviceEntity deviceEntity, boolean isDisconnected) {
    // Returns an empty list when the device has no uid.
    if (deviceEntity == null || deviceEntity.getConfigurationGatewayHashMap() == null ||
        !deviceEntity.getConfigurationGatewayHashMap().containsKey("uid"))
      return Collections.emptyList();

    // Children are other devices whose parent_uid equals this uid. Each one found also gets the
    // disconnected flag passed in.
    String parentUid = deviceEntity.getConfigurationGatewayHashMap().get("uid");
    List<String> childDeviceTokenIds = new ArrayList<>();

    for (DeviceEntity device : mDeviceEntities) {
      if (device == null || device.getConfigurationGatewayHashMap() == null ||
          !device.getConfigurationGatewayHashMap().containsKey("parent_uid")) {
        continue;
      }

      if (deviceEntity.getDeviceToken().equals(device.getDeviceToken())) {
        continue;
      }

      String itemParent = device.getConfigurationGatewayHashMap().get("parent_uid");
      if (itemParent != null && itemParent.equals(parentUid)) {
        childDeviceTokenIds.add(device.getDeviceToken());
        device.setDisconnected(isDisconnected);
      }
    }
    return childDeviceTokenIds;
  }

  private void updateValueForSomeDevice(DeviceEntity device, String data) {
    if (device == null || mDeviceAdapter == null) return;
    // Only RGB controllers, dimmers and curtains take raw MQTT values, first on the full-list
    // entry and then on the first matching tile.
    if (device.getDeviceTypeToken().equals(ThingType.VinsmartRgbController.getType())
        || device.getDeviceTypeToken().equals(ThingType.VinSmartDimmer.getType())
        || device.getDeviceTypeToken().equals(ThingType.Curtain1.getType()) ||
        device.getDeviceTypeToken().equals(ThingType.Curtain1New.getType()) ||
        device.getDeviceTypeToken().equals(ThingType.Curtain2Layer.getType()) ||
        device.getDeviceTypeToken().equals(ThingType.Curtain2LayerNew.getType())) {
      device.updateValuesFromMQTT(data);

      try {
        List<DeviceEntity> temp = mDeviceAdapter.getDatas();

        for (int i = 0; i < temp.size(); i++) {
          DeviceEntity item = temp.get(i);
          if (item == null || item.getDeviceToken() == null) {
            continue;
          }

          if (item.getDeviceToken().equals(device.getDeviceToken())) {
            item.updateValuesFromMQTT(data);

            final int index = i;
            mListDevices.post(() -> {
              if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyItemChanged(index);
              }
            });

            return;
          }
        }
      } catch (Exception e) {
        LogUtils.e("updateValueForSomeDevice: " + e.toString());
      }
    }
  }

  private void getListRole() {
    // Stores the role list, then derives the home's MQTT user and password from it.
    if (getContext() == null) return;
    if (isDestroyed()) return;
    String token = AppTokenManager.getInstance().getAccessToken(getContext());
    Call call = ApiUtils.getUserService().getListRole(token, new JsonObject());
    LogUtils.d("URL roleApi: " + call.request().url());
    if (!isDemoAccount() && getSwipeLayout() != null) {
      getSwipeLayout().setRefreshing(true);
    }
    ApiCallListener.callApi(getActivity(), call, "API_NAME_GET_LIST_ROLE", new ApiResponseListener<ListRoleResponse>() {
      @Override
      public void success(String apiMethodName, ListRoleResponse response) {
        if (response == null) {
          return;
        }

        if (response.getData() == null || ((List) response.getData()).isEmpty()) {
          return;
        }

        List list = (List) response.getData();

        UserPreferencesUtils.setListRoleData(getContext(), list);

        // DeviceUtils.decryptMqttAccount picks the entry for the current home token from the role
        // list.
        MqttUserData mqttUser = DeviceUtils.INSTANCE.decryptMqttAccount(list, AppTokenManager.getInstance().getHomeToken(getContext()));

        AppTokenManager.getInstance().setOpenHabPw(getContext(), mqttUser.getPw());
        AppTokenManager.getInstance().setOpenHabUser(getContext(), mqttUser.getUser());
      }

      @Override
      public void error(String apiMethodName, String message) {
        if (!isDemoAccount() && getSwipeLayout() != null) {
          getSwipeLayout().setRefreshing(false);
        }
      }

      @Override
      public void failure(String apiMethodName, String message) {
        if (!isDemoAccount() && getSwipeLayout() != null) {
          getSwipeLayout().setRefreshing(false);
        }
      }

      @Override
      public void refreshTokenCompleted(String apiMethodName) {
      }
    });
  }

  private int getRoomIndexByToken(String areaToken) {
    // Returns the position of the room with that token, or 0 when the list or token is empty or no
    // room matches.
    if (mAreaRoomEntities == null || mAreaRoomEntities.isEmpty() || areaToken == null || areaToken.isEmpty())
      return 0;
    int index = 0;
    for (AreaEntity item : mAreaRoomEntities) {
      if (item.getToken().equals(areaToken)) {
        return index;
      }
      index++;
    }

    return 0;
  }

  private void initAccountViewModel() {
    // Set up in onActivityCreated before the network listener is registered, so
    // shouldSetLanguageToServer finds it during a refresh.
    accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
    accountViewModel.initRepo(requireActivity());
  }

  private void shouldSetLanguageToServer() {
    UserData userData = UserPreferencesUtils.getUserData(requireContext());
    if (userData == null) return;
    if (userData.getNeedUpdateLanguage()) {
      // Sends the stored language preference only when the user record asks for a language update.
      String language = PreferencesUtiles.getSpString(requireContext(), "language", "");
      accountViewModel.changeLanguageUser(language);
    }
  }

  private void setupLookingPositionRecyclerView() {
    mListDevices.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (mLayoutManager != null && isAdded()) {
          // Positions are recorded only while a scroll is in progress (dragging or settling), not
          // when it comes to rest.
          if (newState > 0) {
            endPosition = mLayoutManager.findLastVisibleItemPosition() + 2;
            startPosition = mLayoutManager.findFirstVisibleItemPosition();
          }
        }
      }
    });
  }

  private void getStateforCameras() {
    // Requests fresh state for every camera in the home. It subscribes each camera's telemetry
    // topic that is not yet subscribed and connects to a separate broker for them.
    if (mDeviceEntities == null || mDeviceEntities.isEmpty()) {
      return;
    }
    ArrayList<String> listToken = new ArrayList<>();
    ArrayList<String> cameraTopics = new ArrayList<>();
    for (DeviceEntity device : mDeviceEntities) {
      if (device == null || device.getDeviceToken() == null || device.getDeviceTypeToken() == null) continue;
      if (device.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
        listToken.add(device.getDeviceToken());
        String topic = String.format("VSM/DMP/VSMART/SMH/%s/telemetry", device.getDeviceToken());
        if (!getMMqttResponseService().isSubscribedTopic(topic)) {
          cameraTopics.add(topic);
        }
      }
    }
    if (listToken.size() > 0) {
      getRefreshStateByDeviceToken(listToken);
      if (!cameraTopics.isEmpty()) {
        getMMqttResponseService().setupListSubscribedTopic(cameraTopics);
        // Only new topics are passed, so repeated room displays do not resubscribe.
        startConnectMQTT("mqtt-broker.example", false, cameraTopics.toArray(new String[cameraTopics.size()]));
      }
    }
  }

  private void updateStateForCameraDevice(int index, boolean active) {
    try {
      if (isDestroyed() || mDeviceAdapter == null) return;

      if (mDeviceEntities == null || mDeviceEntities.size() <= index) {
        return;
      }

      DeviceEntity deviceEntity = mDeviceEntities.get(index);

      if (deviceEntity == null) {
        return;
      }

      if (deviceEntity.getDeviceToken() == null) {
        return;
      }

      String status = deviceEntity.getStatus();

      if ("deleting".equals(status)) {
        return;
      }

      String deviceToken = deviceEntity.getDeviceToken();

      // For cameras the status and the disconnected flag move together, with no attachment or demo
      // check, unlike the other updaters.
      String statusDevice = active ? "active" : "off";
      deviceEntity.setStatus(statusDevice);
      deviceEntity.setDisconnected(!active);

      List<DeviceEntity> itemsData = mDeviceAdapter.getDatas();

      for (int i = 0; i < itemsData.size(); i++) {
        DeviceEntity item = itemsData.get(i);
        if (item == null || item.getDeviceToken() == null) {
          continue;
        }
        if (item.getDeviceToken().equals(deviceToken)) {
          statusDevice = active ? "active" : "off";
          item.setStatus(statusDevice);

          item.setDisconnected(!active);
          updateSingleItemWithPl(i);
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex.getMessage());
    }
  }

  private void setDeletingDeviceWhenDeleteDevice(String deviceToken) {
    // Marks every tile with the token as "deleting" so the state updaters leave it alone until the
    // reload.
    List<DeviceEntity> itemsData = mDeviceAdapter.getDatas();
    if (itemsData == null || itemsData.isEmpty()) return;
    for (DeviceEntity item : itemsData) {
      if (item == null || item.getDeviceToken() == null) {
        continue;
      }
      if (item.getDeviceToken().equals(deviceToken)) {
        String statusDevice = "deleting";
        item.setStatus(statusDevice);
        updateSingleItem(itemsData.indexOf(item));
      }
    }
  }

  private void saveDataIrDevice(int index, MqttMsgInfo info) {
    // Stores an IR message's raw JSON on the IR device it belongs to and on its tile.
    if (!isAdded() || mDeviceAdapter == null) return;
    if (mDeviceEntities.isEmpty() || mDeviceEntities.size() <= index) {
      return;
    }

    // The whole message is serialized, and the device is later found by searching this text.
    String irDeviceData = new Gson().toJson(info);

    if (irDeviceData == null) return;

    if (irDeviceData != null) {
      Map<String, String> map = info.getValuesHash();
      String clientKey = "";
      if (!map.isEmpty()) {
        for (String key : map.keySet()) {
          if (key.contains("_ircommand")) {
            clientKey = key;
            break;
          }
        }
      }

      // With no ircommand key, map.get("") returns null and Gson turns a null string into a null
      // value, so processing continues.
      String irData = map.get(clientKey);
      AirData.Value value = mGson.fromJson(irData, AirData.Value.class);

      // A value that has a clientId but no values is not stored.
      if (value != null && !TextUtils.isEmpty(value.clientId) && (value.values == null)) {
        return;
      }
    }

    try {
      // The IR device is the first one whose gateway uid appears anywhere in the JSON text. With
      // no match, get() throws NoSuchElementException, which is logged.
      DeviceEntity ir = mDeviceEntities.stream()
          .filter(f -> irDeviceData.contains(f.getConfigurationGatewayClass().getUid()))
          .findFirst().get();

      ir.setValuesFromMQTT(irDeviceData);
      // The raw data is stored in preferences under the device token and saved to the local
      // database.
      PreferencesUtiles.setSpString(requireContext(), ir.getDeviceToken(), irDeviceData);
      mDeviceViewModel.updateDeviceEntity(ir, null);
      int i = 0;
      List<DeviceEntity> temp = mDeviceAdapter.getDatas();

      // Only the first matching tile is updated and redrawn.
      for (DeviceEntity itemDevice : temp) {
        if (itemDevice.getDeviceToken().equals(ir.getDeviceToken())) {
          itemDevice.setValuesFromMQTT(irDeviceData);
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
   * Callback get state of master virtual device
   */
  private static class FindMasterVirtualDevice extends AsyncTask<DeviceEntity, Void, Integer> {

    /**
     * The master list is reused for each lookup. currentPos is the tile to redraw; -1 means no
     * single tile.
     */
    private WeakReference<RoomFragment> mWeakReference;
    private List<DeviceEntity> list = new ArrayList<>();

    private int currentPos = -1;

    public FindMasterVirtualDevice(RoomFragment mContext) {
      mWeakReference = new WeakReference<>(mContext);
    }

    public void setCurrentPos(int currentPos) {
      this.currentPos = currentPos;
    }

    @Override
    protected Integer doInBackground(DeviceEntity... deviceEntities) {
      // A device argument checks that one device; no argument checks every virtual device. The
      // Integer result is not read by any onPostExecute.
      RoomFragment mActivity = mWeakReference.get();
      if (mActivity == null) return null;

      if (mActivity.mDeviceEntities == null || mActivity.mDeviceEntities.size() == 0) {
        return 0;
      }
      if (deviceEntities != null && deviceEntities.length > 0) {
        findFromDevice(mActivity, deviceEntities[0]);
      } else {
        findAllDevice(mActivity);
      }
      return null;
    }

    private void findFromDevice(RoomFragment mActivity, DeviceEntity device) {
      list.clear();
      if (device == null || device.getDeviceToken() == null) {
        return;
      }

      if ("deleting".equals(device.getStatus())) {
        return;
      }

      if (!ThingType.VirtualDevice.getType().equals(device.getDeviceTypeToken())) {
        return;
      }

      // A virtual device's master is the device whose uid equals its parent_uid. Without a
      // parent_uid the device is disconnected, unless detached or in demo mode.
      String hub_id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
      if (hub_id.isEmpty()) {
        device.setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
        if (currentPos < 0) {
          return;
        }
        mActivity.updateSingleItem(currentPos);
        return;
      }

      DeviceEntity dev;
      for (int i = 0; i < mActivity.mDeviceEntities.size(); i++) {
        dev = mActivity.mDeviceEntities.get(i);
        String mUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
        try {
          String uid = AppUtils.getValueFromKey(dev.getConfigurationGatewayHashMap(), "uid");
          if (uid.equals(mUid)) {
            list.add(dev);
          }
        } catch (Exception e) {
          LogUtils.e("Find master device Exception");
        }
      }

      // Disconnected if no master is found or the master is disconnected; the tile is redrawn only
      // when the flag changes.
      boolean disconnected = (list == null || list.isEmpty()) ||
          list.get(0) == null || list.get(0).isDisconnected();
      if (disconnected != device.isDisconnected()) {
        device.setDisconnected(
            !mActivity.isAdded() || mActivity.isDemoAccount() ? false : disconnected);
        mActivity.updateSingleItem(currentPos);
      }
    }

    /**
     * Same rule for every virtual device, with the master search holding the list's lock. One full
     * redraw follows.
     */
    private void findAllDevice(RoomFragment mActivity) {
      DeviceEntity device;
      for (int i = 0; i < mActivity.mDeviceEntities.size(); i++) {
        list.clear();
        device = mActivity.mDeviceEntities.get(i);

        if (device == null || device.getDeviceToken() == null) {
          continue;
        }

        if ("deleting".equals(device.getStatus())) {
          continue;
        }

        if (!ThingType.VirtualDevice.getType().equals(device.getDeviceTypeToken())) {
          continue;
        }

        String hub_id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
        if (hub_id.isEmpty()) {
          mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
          continue;
        }

        String mUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "parent_uid");
        synchronized (mActivity.mDeviceEntities) {
          try {
            for (DeviceEntity dev : mActivity.mDeviceEntities) {
              String uid = AppUtils.getValueFromKey(dev.getConfigurationGatewayHashMap(), "uid");
              if (uid.equals(mUid)) {
                list.add(dev);
              }
            }
            // Only the first master found is used.
            if (list != null && list.size() > 0) {
              if (list.get(0) != null && !list.get(0).isDisconnected()) {
                mActivity.mDeviceEntities.get(i).setDisconnected(false);
              } else {
                mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
              }
            } else {
              mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
            }
          } catch (Exception e) {
            LogUtils.e("Find master device Exception");
          }
        }
      }

      mActivity.updateManyItems();
    }
  }

  /**
   * Callback get state of master IR device
   */
  private static class FindMasterIrDevice extends AsyncTask<DeviceEntity, Void, Integer> {

    /**
     * Same lookup as FindMasterVirtualDevice, except that an IR device's master is the device
     * whose uid equals its bridge_id.
     */
    private WeakReference<RoomFragment> mWeakReference;
    private List<DeviceEntity> list = new ArrayList<>();

    private int currentPos = -1;

    public FindMasterIrDevice(RoomFragment mContext) {
      mWeakReference = new WeakReference<>(mContext);
    }

    public void setCurrentPos(int currentPos) {
      this.currentPos = currentPos;
    }

    @Override
    protected Integer doInBackground(DeviceEntity... deviceEntities) {
      RoomFragment mActivity = mWeakReference.get();
      if (mActivity == null) return null;

      if (mActivity.mDeviceEntities == null || mActivity.mDeviceEntities.size() == 0) {
        return 0;
      }
      if (deviceEntities != null && deviceEntities.length > 0) {
        findFromDevice(mActivity, deviceEntities[0]);
      } else {
        findAllDevice(mActivity);
      }
      return null;
    }

    /**
     * Checks one IR device against the master named by its bridge_id and redraws its tile when the
     * flag changes.
     */
    private void findFromDevice(RoomFragment mActivity, DeviceEntity device) {
      list.clear();
      if (device == null || device.getDeviceToken() == null) {
        return;
      }

      if ("deleting".equals(device.getStatus())) {
        return;
      }

      if (!ThingType.IrDevice.getType().equals(device.getDeviceTypeToken())) {
        return;
      }

      // An IR device with no bridge_id counts as disconnected, unless detached or in demo mode.
      String hub_id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
      if (hub_id.isEmpty()) {
        device.setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
        if (currentPos < 0) {
          return;
        }
        mActivity.updateSingleItem(currentPos);
        return;
      }

      DeviceEntity dev;
      for (int i = 0; i < mActivity.mDeviceEntities.size(); i++) {
        dev = mActivity.mDeviceEntities.get(i);
        String mUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
        try {
          String uid = AppUtils.getValueFromKey(dev.getConfigurationGatewayHashMap(), "uid");
          if (uid.equals(mUid)) {
            list.add(dev);
          }
        } catch (Exception e) {
          LogUtils.e("Find master device Exception");
        }
      }

      // Disconnected when no master is found or the first master found is disconnected.
      boolean disconnected = (list == null || list.isEmpty()) ||
          list.get(0) == null || list.get(0).isDisconnected();
      if (disconnected != device.isDisconnected()) {
        device.setDisconnected(
            !mActivity.isAdded() || mActivity.isDemoAccount() ? false : disconnected);
        mActivity.updateSingleItem(currentPos);
      }
    }

    /**
     * Checks every IR device under the list's lock while searching masters, then does one full
     * redraw.
     */
    private void findAllDevice(RoomFragment mActivity) {
      DeviceEntity device;
      for (int i = 0; i < mActivity.mDeviceEntities.size(); i++) {
        list.clear();
        device = mActivity.mDeviceEntities.get(i);

        if (device == null || device.getDeviceToken() == null) {
          continue;
        }

        if ("deleting".equals(device.getStatus())) {
          continue;
        }

        if (!ThingType.IrDevice.getType().equals(device.getDeviceTypeToken())) {
          continue;
        }

        String hub_id = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
        if (hub_id.isEmpty()) {
          mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
          continue;
        }

        String mUid = AppUtils.getValueFromKey(device.getConfigurationGatewayHashMap(), "bridge_id");
        synchronized (mActivity.mDeviceEntities) {
          try {
            for (DeviceEntity dev : mActivity.mDeviceEntities) {
              String uid = AppUtils.getValueFromKey(dev.getConfigurationGatewayHashMap(), "uid");
              if (uid.equals(mUid)) {
                list.add(dev);
              }
            }
            if (list != null && list.size() > 0) {
              if (list.get(0) != null && !list.get(0).isDisconnected()) {
                mActivity.mDeviceEntities.get(i).setDisconnected(false);
              } else {
                mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
              }
            } else {
              mActivity.mDeviceEntities.get(i).setDisconnected(!mActivity.isAdded() || mActivity.isDemoAccount() ? false : true);
            }
          } catch (Exception e) {
            LogUtils.e("Find master device Exception");
          }
        }
      }

      mActivity.updateManyItems();
    }
  }

  /**
   * Callback update state of device with type ThingType.SmartPlug
   */
  private static class UpdateStateSpAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

    /**
     * mDeviceSp is the plug itself. Its outlet is found as the device whose parent_uid equals the
     * plug's uid.
     */
    private WeakReference<RoomFragment> mWeakReference;
    private DeviceEntity mDeviceSp;

    public UpdateStateSpAsync(RoomFragment mContext, DeviceEntity device) {
      mDeviceSp = device;
      mWeakReference = new WeakReference<>(mContext);
    }

    /**
     * Any exception is swallowed and the task ends with null.
     */
    @Override
    protected Void doInBackground(MqttMsgInfo... mqttMsgInfos) {
      try {
        RoomFragment mActivity = mWeakReference.get();
        if (mActivity == null) return null;

        if (mActivity.mDeviceEntities == null || mActivity.mDeviceEntities.isEmpty()) {
          return null;
        }

        MqttMsgInfo mInfo = mqttMsgInfos[0];

        Map<String, String> values = mInfo.getValuesHash();
        if (values == null || values.isEmpty()) {
          return null;
        }

        // Only the first outlet found is updated.
        String parentUid = mDeviceSp.getConfigurationGatewayClass().getUid();
        List<DeviceEntity> deviceList =
            Stream.of(mActivity.mDeviceEntities)
                .filter(
                    item ->
                        item != null
                            && item.getConfigurationGatewayHashMap() != null
                            && parentUid.equals(
                            AppUtils.getValueFromKey(
                                item.getConfigurationGatewayHashMap(),
                                "parent_uid")))
                .toList();
        boolean isData = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
          String key = entry.getKey();
          // A key ending in plug1_state or _switch sets the outlet's status from "ON" ("active")
          // or anything else ("off"); an outlet being deleted is skipped.
          if (key.endsWith("plug1_state") || key.endsWith("_switch")) {
            if (deviceList == null ||
                deviceList.isEmpty() ||
                "deleting".equals(deviceList.get(0).getStatus())) {
              continue;
            }
            boolean isNewState = "ON".equals(entry.getValue());
            deviceList.get(0).setStatus(isNewState ? "active" : "off");
            LogUtils.d("Dashboard fragment:" + deviceList.get(0).getDeviceName() + ":" + deviceList.get(0).getStatus());
            isData = true;
          }
          // A key ending in status sets both the plug and the outlet disconnected unless the value
          // is "ONLINE", except when detached or in demo mode.
          if (key.endsWith("status")) {
            String statusDevice = entry.getValue();
            boolean disconnect = !statusDevice.equals("ONLINE");
            mDeviceSp.setDisconnected(mActivity.isAdded() && !mActivity.isDemoAccount() && disconnect);
            if (deviceList != null && !deviceList.isEmpty()) {
              deviceList.get(0).setDisconnected(mActivity.isAdded() && !mActivity.isDemoAccount() && disconnect);
              isData = true;
            }
          }
        }

        // isData is only set when an outlet exists, so get(0) below has an element.
        if (isData) {
          int i = 0;
          List<DeviceEntity> temp = mActivity.mDeviceAdapter.getDatas();
          DeviceEntity foundItem = deviceList.get(0);
          for (DeviceEntity item : temp) {
            if (item.getDeviceToken().equals(foundItem.getDeviceToken())) {
              // The matching tile is replaced by the updated outlet object before the redraw.
              temp.set(i, foundItem);
              mActivity.updateSingleItemWithPl(i);
              break;
            }
            i++;
          }
        }

      } catch (Exception ignored) {
      }
      return null;
    }
  }

  /**
   * Callback update state of device with type ThingType.VirtualDevice
   */
  private static class UpdateStateVirtualAsync extends AsyncTask<MqttMsgInfo, Void, Void> {

    /**
     * Sets channel devices' on/off state from switch messages.
     */
    private WeakReference<RoomFragment> mWeakReference;

    public UpdateStateVirtualAsync(RoomFragment mContext) {
      mWeakReference = new WeakReference<>(mContext);
    }

    @Override
    protected Void doInBackground(MqttMsgInfo... mqttMsgInfos) {
      try {
        RoomFragment mActivity = mWeakReference.get();
        if (mActivity == null) return null;

        if (mActivity.mDeviceEntities == null || mActivity.mDeviceEntities.isEmpty()) {
          return null;
        }

        MqttMsgInfo mInfo = mqttMsgInfos[0];

        Map<String, String> values = mInfo.getValuesHash();
        if (values == null || values.isEmpty()) {
          return null;
        }
        // countMatch counts devices changed, so the full redraw runs only when something changed.
        int countMatch = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
          String key = entry.getKey();
          // The test drops the key's last character, but the device is matched on the full key.
          // For example, "hall_switch1" passes as "hall_switch" and matches the device whose
          // item_name is "hall_switch1".
          key = StringUtils.removeLastCharacter(key);
          if (!key.endsWith("_switch")) {
            continue;
          }

          String value = entry.getValue();
          List<DeviceEntity> deviceList__ =
              Stream.of(mActivity.mDeviceEntities)
                  .filter(
                      item ->
                          item.getConfigurationGatewayHashMap() != null
                              && entry
                              .getKey()
                              .equals(
                                  AppUtils.getValueFromKey(
                                      item.getConfigurationGatewayHashMap(),
                                      "item_name")))
                  .toList();

          if (deviceList__ == null || deviceList__.isEmpty()) {
            continue;
          }

          if ("deleting".equals(deviceList__.get(0).getStatus())) {
            continue;
          }

          // "ON" gives "active" and any other value "off"; only the first matching device changes,
          // and devices being deleted are skipped.
          boolean isNewState = "ON".equals(value);
          deviceList__.get(0).setStatus(isNewState ? "active" : "off");

          countMatch++;
        }
        if (countMatch > 0) {
          mActivity.updateManyItems();
        }
      } catch (Exception e) {
      }
      return null;
    }
  }

  /**
   * Async update state slave when master inactive
   */
  private static class UpdateSwitchSlaveAsync extends AsyncTask<DeviceEntity, Void, Boolean> {
    /**
     * Passes a master's disconnected flag to every device whose parent_uid or bridge_id equals its
     * uid. countMatch counts changed devices so one full redraw covers them.
     */
    private int countMatch = 0;
    private WeakReference<RoomFragment> mWeakReference;

    public UpdateSwitchSlaveAsync(RoomFragment mContext) {
      mWeakReference = new WeakReference<>(mContext);
    }

    @Override
    protected Boolean doInBackground(DeviceEntity... deviceEntities) {
      try {

        RoomFragment mActivity = mWeakReference.get();
        if (mActivity == null) return false;

        // Returns false when the master or its uid is missing; a NullPointerException also returns
        // false.
        DeviceEntity deviceEntity = deviceEntities[0];
        if (deviceEntity == null) return false;

        String uid =
            AppUtils.getValueFromKey(
                deviceEntity.getConfigurationGatewayHashMap(),
                "uid");
        if (TextUtils.isEmpty(uid)) return false;

        boolean isDisconnect = deviceEntity.isDisconnected();

        for (int i = 0; i < mActivity.mDeviceEntities.size(); i++) {
          DeviceEntity item = mActivity.mDeviceEntities.get(i);
          if (item == null || "deleting".equals(item.getStatus())) {
            continue;
          }

          String parentMac =
              AppUtils.getValueFromKey(
                  item.getConfigurationGatewayHashMap(),
                  "parent_uid");

          String bridgeId = AppUtils.getValueFromKey(item.getConfigurationGatewayHashMap(),
              "bridge_id");
          if (uid.equals(parentMac) || uid.equals(bridgeId)) {
            // Only devices whose flag differs are changed, and they stay connected while detached
            // or in demo mode.
            if (mActivity.mDeviceEntities.get(i).isDisconnected() != isDisconnect) {
              mActivity.mDeviceEntities
                  .get(i)
                  .setDisconnected(mActivity.isAdded() && !mActivity.isDemoAccount() && isDisconnect);
              countMatch++;
            }
          }
        }

        if (countMatch > 0 && mActivity.getActivity() != null) {
          mActivity.updateManyItems();
        }
      } catch (NullPointerException ex) {
        return false;
      }
      // The result is false on every path and is not read.
      return false;
    }
  }


  /**
   * Callback set value, unit of sensor
   */
  private static class ShowDeviceValueAsync extends AsyncTask<List<DeviceEntity>, Void, Integer> {

    /**
     * Handles a sensor message for the first device whose token matches the message's thing token.
     */
    private MqttMsgInfo mInfo;
    private ParamsConstant.Sensor mSensorType;
    private WeakReference<RoomFragment> weakRef;

    ShowDeviceValueAsync(RoomFragment context, ParamsConstant.Sensor type, MqttMsgInfo info) {
      weakRef = new WeakReference<>(context);
      mInfo = info;
      mSensorType = type;
    }

    @Override
    protected Integer doInBackground(List<DeviceEntity>... params) {
      RoomFragment mActivity = weakRef.get();

      if (mActivity == null) return -1;

      // A null list or a missing fragment returns -1.
      List<DeviceEntity> deviceEntities = params[0];
      if (deviceEntities == null) return -1;

      try {
        for (int i = 0; i < deviceEntities.size(); i++) {
          if (deviceEntities.get(i).getDeviceToken().equals(mInfo.getThing_token())) {
            String measurePropertyType =
                DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo);
            mInfo.setType(measurePropertyType);
            String value = AppUtils.getValueFromKey(mInfo.getValuesHash(), "itemState");
            String typeToken = "RegisterDevice";

            // A RegisterDevice message updates the device's connection; DeviceMeasurement parses
            // itemState as a number.
            if (typeToken.equals(measurePropertyType)) {
              Boolean device = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
              if (device == null) return -1;
              mActivity.updateStateIrDevices(i, device);
            }
            typeToken = "DeviceMeasurement";

            if (typeToken.equals(measurePropertyType)) {
              try {
                // The reading is parsed as a float and written back, so "23" is stored as "23.0".
                // A reading that is not a number is only logged.
                float valueEnv = Float.parseFloat(value);

                mActivity.updateValueDevices(i, mSensorType, String.valueOf(valueEnv), true);
              } catch (NumberFormatException nfe) {
                LogUtils.e("Error value env");
              }
            }
            // Returns the index of the first matching device, or -1.
            return i;
          }
        }
      } catch (NullPointerException nullEx) {
        return -1;
      }

      return -1;
    }

    /**
     * Negative positions return early, and nothing else is done with the result.
     */
    @Override
    protected void onPostExecute(Integer position) {
      if (position < 0) return;
    }
  }

  /**
   * Callback set status of device
   */
  private static class ShowDeviceStatusAsync
      extends AsyncTask<List<DeviceEntity>, Void, Integer> {

    /**
     * Applies a device-status message to every device whose token appears in the message's thing
     * token.
     */
    private MqttMsgInfo mInfo;
    private WeakReference<RoomFragment> weakFragment;

    ShowDeviceStatusAsync(RoomFragment fragment, MqttMsgInfo info) {
      weakFragment = new WeakReference<>(fragment);
      mInfo = info;
    }

    /**
     * Returns null when the fragment is gone, and -1 when there is no list or a
     * NullPointerException is caught. Otherwise it returns the index of the first device handled.
     */
    @Override
    protected Integer doInBackground(List<DeviceEntity>... params) {
      RoomFragment mFragment = weakFragment.get();
      if (mFragment == null) return null;

      List<DeviceEntity> deviceEntities = params[0];
      if (deviceEntities == null) return -1;
      try {
        // Demo messages go to handleFakeMQTT first, and processing stops if it found the device.
        if (mInfo.getType() != null && mInfo.getType().equals(DemoDataUtils.Companion.getTYPE_DEMO()) && mFragment.isDemoAccount()) {
          boolean rs = mFragment.handleFakeMQTT(mInfo);
          if (rs) {
            return -1;
          }
        }

        // Without values the status is "OFFLINE" and the sub-status and sub-value are empty.
        boolean disconnect = true;
        HashMap<String, String> hashMap = mInfo.getValuesHash();
        String status = "OFFLINE";
        String subStatus = "";
        String subValue = "";
        if (hashMap != null) {
          status = AppUtils.getValueFromKey(hashMap, "status");
          subStatus = AppUtils.getValueFromKey(hashMap, "subStatus");
          subValue = AppUtils.getValueFromKey(hashMap, "subvalue");
        }

        // The status fields are written only on an exact token match. The checks below use a
        // substring test, so a device whose token appears inside the message token is also
        // processed.
        for (int i = 0; i < deviceEntities.size(); i++) {
          DeviceEntity deviceEntity = deviceEntities.get(i);
          if (deviceEntity == null) continue;
          if (deviceEntity.getDeviceToken() == null) continue;
          if (deviceEntity.getDeviceToken().equals(mInfo.getThing_token())) {

            deviceEntity.setStatusRealFromMQTT(status);
            deviceEntity.setSubValue(subValue);
            deviceEntity.setSubStatus(subStatus);
          }

          String deviceTypeToken = deviceEntity.getDeviceTypeToken();
          String gwPw = AppTokenManager.getInstance().getGatewayPw(mFragment.getContext());
          if (mInfo == null || TextUtils.isEmpty(mInfo.getThing_token())) {
            continue;
          }

          if (!mInfo.getThing_token().contains(deviceEntity.getDeviceToken())) {
            continue;
          }

          // Messages for the gateway itself, whose token equals the gateway password, are skipped.
          if (gwPw.equals(deviceEntity.getDeviceToken()) || gwPw.equals(mInfo.getThing_token())) {
            continue;
          }

          // Without a gateway password every non-IR device takes the "refresh" path; otherwise the
          // type comes from the message.
          if (TextUtils.isEmpty(gwPw) && !ThingType.IrDevice.getType().equals(deviceTypeToken)) {
            mInfo.setType("refresh");
          } else {
            String measurePropertyType =
                DeviceUtils.INSTANCE.getTypeMeasureOrState(mInfo);
            mInfo.setType(measurePropertyType);
          }

          // DeviceMeasurement updates values and state, RegisterDevice updates connection, and
          // refresh does both from the refresh service.
          switch (mInfo.getType()) {
            case "DeviceMeasurement":
              Map<String, String> value = mInfo.getValuesHash();
              if (value == null || value.isEmpty()) {
                return i;
              }

              // Raw values first go to RGB, dimmer and curtain tiles.
              mFragment.updateValueForSomeDevice(deviceEntity, mFragment.mGson.toJson(mInfo.getValuesHash()));

              // A dimmer or RGB key derives the on/off state and stops processing, leaving it
              // unchanged when the result is "no_change". A battery key stops with no state
              // change.
              for (Map.Entry<String, String> key : value.entrySet()) {
                String keyEntry = key.getKey();
                if (keyEntry.contains("dimmer")) {
                  String dimmer = DeviceUtils.INSTANCE.getStateDimmer(mInfo);
                  if (!"no_change".equals(dimmer)) {
                    mFragment.updateStateDevices(i, dimmer.equals("active"));
                  }
                  return -1;
                } else if (keyEntry.contains("rgb")) {
                  String rgb = DeviceUtils.INSTANCE.getStateRgb(mInfo);
                  if (!"no_change".equals(rgb)) {
                    mFragment.updateStateDevices(i, rgb.equals("active"));
                  }
                  return -1;
                } else if (keyEntry.contains("_battery")) {
                  return -1;
                }
              }

              // Plugs are handed to the outlet task and processing stops.
              if (ThingType.SmartPlug.getType().equals(deviceEntity.getDeviceTypeToken()) ||
                  ThingType.VsmartPlug.getType().equals(deviceEntity.getDeviceTypeToken())) {
                mFragment.updateStateVirtual(deviceEntity, mInfo);
                return -1;
              }

              // IR controllers and IR devices also store their raw data.
              if (deviceEntity.getDeviceTypeToken().equals(ThingType.IrController2.getType()) ||
                  deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType())) {
                mFragment.saveDataIrDevice(i, mInfo);
              }

              // isDeviceActive gets whether a gateway password exists; a null result leaves the
              // state unchanged.
              Boolean isActive = DeviceUtils.INSTANCE.isDeviceActive(mInfo,
                  !TextUtils.isEmpty(gwPw));
              if (isActive == null) return -1;
              mFragment.updateStateDevices(i, isActive);
              return i;

            // Cameras use the camera updater, which sets status and connection together; other
            // devices only update connection.
            case "RegisterDevice":
              Boolean device = DeviceUtils.INSTANCE.isDeviceActive(mInfo);
              if (device == null) return -1;

              if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                mFragment.updateStateForCameraDevice(i, device);
              } else {
                mFragment.updateStateIrDevices(i, device);
              }
              return i;

            // The refresh service turns the message into a saved state; without the service or a
            // result, processing stops.
            case "refresh":
              GeneralSave data;

              if (mFragment.mRefreshService != null) {
                data = mFragment.mRefreshService.handleResponseState(mInfo);
              } else return -1;

              if (data == null) return -1;

              // A disconnect counts only when a gateway password exists.
              disconnect = !TextUtils.isEmpty(gwPw) && data.isDisconnect();

              Boolean activeV2 = data.isActive();

              // Cameras only get their connection updated here, and the loop moves on to the next
              // device.
              if (deviceTypeToken.equals(ThingType.VsmCamera.getType())) {
                mFragment.updateStateForCameraDevice(i, !disconnect);
                continue;
              }

              // Other devices get connection, then on/off when known, then IR data, switch or plug
              // state and raw values, before returning this index.
              mFragment.updateStateIrDevices(i, !disconnect);
              if (activeV2 != null)
                mFragment.updateStateDevices(i, activeV2);

              if (deviceEntity.getDeviceTypeToken().equals(ThingType.IrController2.getType()) ||
                  deviceEntity.getDeviceTypeToken().equals(ThingType.IrDevice.getType())) {
                mFragment.saveDataIrDevice(i, mInfo);
              }

              mFragment.updateStateVirtual(deviceEntity, mInfo);
              mFragment.updateValueForSomeDevice(deviceEntity, mFragment.mGson.toJson(mInfo.getValuesHash()));
              return i;

            // Unknown types return the index without changing anything.
            default:
              return i;
          }
        }
      } catch (NullPointerException e) {
        return -1;
      }

      return -1;
    }
  }
}

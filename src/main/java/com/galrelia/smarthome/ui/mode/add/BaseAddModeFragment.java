/*
 * Builds the screen for creating a scene: the user names it, picks devices and automations, gives
 * each a command, and sends the result to the server. Devices come from a REST list call and from
 * a cached DeviceViewModel list, and a background task picks the persistence and coordinator
 * devices out of that list. EventBus messages apply selections and commands; each writes a JSON
 * command into mMapCommand, keyed by device token or rule uid, and the same map instance is handed
 * to SceneService and GenCommandService. Saving runs validateSaveMode, the icon dialog,
 * processCreateMode, doCreateMode and callApiCreateMode in that order. Subclasses provide
 * navigation to the pickers and the initial allow-lists.
 */
package com.galrelia.smarthome.ui.mode.add;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.AirService;
import com.galrelia.smarthome.service.device.AutomationService;
import com.galrelia.smarthome.service.device.CurtainService;
import com.galrelia.smarthome.service.device.CurtainTwoLayerService;
import com.galrelia.smarthome.service.device.DimmerService;
import com.galrelia.smarthome.service.device.GoogleHomeService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.IrobotService;
import com.galrelia.smarthome.service.device.LampService;
import com.galrelia.smarthome.service.device.SirentService;
import com.galrelia.smarthome.service.device.SmartPlugService;
import com.galrelia.smarthome.service.device.SoundPlugService;
import com.galrelia.smarthome.service.device.TelevisionService;
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService;
import com.galrelia.smarthome.service.device.VirtualService;
import com.galrelia.smarthome.service.device.XiaomiCleanService;
import com.galrelia.smarthome.service.device.XiaomiGenericService;
import com.galrelia.smarthome.service.device.service.ICommandService;
import com.galrelia.smarthome.service.event.mode.MsgAddMode;
import com.galrelia.smarthome.service.event.mode.MsgAutoSelected;
import com.galrelia.smarthome.service.event.mode.MsgChooseDeviceOfMode;
import com.galrelia.smarthome.service.event.mode.MsgCommandSound;
import com.galrelia.smarthome.service.event.mode.MsgCurtainTwoLayer;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.mode.Command;
import com.galrelia.smarthome.service.model.mode.CommandValues;
import com.galrelia.smarthome.service.model.mode.ModeHomeAddNew;
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest;
import com.galrelia.smarthome.service.scene.GenCommandService;
import com.galrelia.smarthome.service.scene.SceneService;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.AutoViewModel;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.mode.AutoAdapter;
import com.galrelia.smarthome.ui.mode.DeviceModeAdapter;
import com.galrelia.smarthome.ui.mode.ModeChooseFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import static android.os.SystemClock.elapsedRealtime;

/**
 * Abstract base that listens for its own view clicks, device tile events from DeviceModeAdapter
 * and automation tile events from AutoAdapter; subclasses only supply the four abstract hooks
 * declared below.
 */
public abstract class BaseAddModeFragment extends BaseFragment implements View.OnClickListener, DeviceModeAdapter.ItemClickListener, AutoAdapter.ItemClickListener {

    /**
     * Device token the persistence device must also carry in ConfigNxpDevice, but only when the
     * home token equals VIN_HOME_TOKEN.
     */
    private static final String PERSISTENCE_GW_TOKEN = "696969_persistence_gw";
    /**
     * Home token for which ConfigNxpDevice applies the stricter persistence filter that also
     * matches PERSISTENCE_GW_TOKEN.
     */
    private static final String VIN_HOME_TOKEN = "00000000-0000-0000-0000-000000000000";
    /**
     * Argument key for the names of the scenes that already exist; validateSaveMode rejects a new
     * name matching any of them.
     */
    protected static final String KEY_BUNDLE_ROOMS = "key_modes";
    /**
     * Request name given to ApiCallListener; refreshTokenCompleted compares it so that only this
     * call is retried after a token refresh.
     */
    private static final String API_NAME_GET_LIST_DEVICE = "GetListDevice";
    protected static final String TAG = "BaseAddModeFragment";
    private ImageView iBack;
    private SearchEditText mEdtModeName;
    protected RecyclerView mRecycleDevice;
    protected RecyclerView mRecycleAutomation;
    private TextView mTxtNumDevice;
    private TextView mTxtNumAuto;
    protected DeviceModeAdapter mDeviceModeAdapter;
    protected AutoAdapter mAutoAdapter;
    private TextView tTitleBar;
    private GridLayoutManager mLmDevice;
    protected DeviceViewModel mDeviceViewModel;
    private CardView cardAddAuto;
    private ConstraintLayout layoutAddDevice;
    private Button bAddAuto;
    private Button bAddDevice;
    /**
     * mIds holds the tokens of selected devices and mIdAutos the uids of selected rules; each
     * selection event replaces the whole list.
     */
    protected List<String> mIds, mIdAutos;
    /**
     * Maps a device token or rule uid to a JSON command, either one Command object or a
     * two-element list, in insertion order; entries removed or replaced here are seen through the
     * same map object passed to the services.
     */
    private HashMap<String, String> mMapCommand;
    private SceneService mSceneService;
    /**
     * Full device list from the server or the cached view model; selection events filter it by
     * token and GenCommandService receives it.
     */
    protected List<DeviceEntity> mListDevice;
    protected List<RuleModel> mListAutomation;
    private ImageIconViewModel mImageIconViewModel;
    private String mHomeToken = "";
    /**
     * Adapter position of the last tapped device, -1 until a tap; Command, sound and two-layer
     * curtain events are applied to this position.
     */
    private int mDeviceCurrentSelect = -1;
    /**
     * Id of the chosen scene icon; stays empty when the user skips the icon, and updateIconScene
     * only runs when it is set.
     */
    private String mImageId = "";
    /**
     * Icon variant matching the current icon-style preference; sent with the create request.
     */
    private String mAvatarRes = "";
    private ModeChooseFragment mModeChooseFragment;
    private List<IconDeviceType> mDeviceTypes = new ArrayList<>();
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private ConnectivityManager mConnectManager;
    private AreaEntity mArea;
    protected String mRoomToken = "";
    private GenCommandService mGenerateDeviceCommand;
    /**
     * True after a successful list response, false after an error or failure; the cached-list
     * observer uses it to decide between refetching and processing.
     */
    private boolean isCallDevice = false;
    /**
     * Names of existing scenes from the arguments; may stay null, which validateSaveMode treats as
     * no names to compare.
     */
    private List<String> mModeNameMap;
    /**
     * Makes initDeviceAllow run only once per fragment instance, whichever path delivers the first
     * device list.
     */
    private boolean isDeviceChecked = false;
    /**
     * Filled in by ConfigNxpDevice on a background thread and null until found; the persistence
     * device carries automation commands and the coordinator supplies the type and token for the
     * create request.
     */
    private DeviceEntity mPersistenceDevice, mCoordinatorDevice;
    private View mConfigAutoView, mConfigDeviceView;
    protected TextView mMsgWarningDevice, mMsgWarningAuto;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // These collections are built in onCreate, not onCreateView, so selections and commands
        // outlive a recreated view of the same fragment.
        super.onCreate(savedInstanceState);
        mIds = new ArrayList<>();
        mIdAutos = new ArrayList<>();
        mMapCommand = new LinkedHashMap<>();
        // SceneService gets the same map instance, so commands it writes are the ones this class
        // later reads, trims and sends.
        mSceneService = new SceneService(this, mMapCommand);
    }

    /**
     * Only TYPE_DIMENSION_CHANGE is handled: both lists are redrawn and, if an icon was chosen,
     * its variant is chosen again for the current style.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(Message event) {
        if (event != null && event.what == ParamsConstant.TYPE_DIMENSION_CHANGE) {
            if (mDeviceModeAdapter != null) {
                mDeviceModeAdapter.notifyDataSetChanged();
            }
            if (mAutoAdapter != null) {
                mAutoAdapter.notifyDataSetChanged();
            }
            // With no icon chosen there is nothing to look up, and mAvatarRes stays empty.
            if (!TextUtils.isEmpty(mImageId)) {
                updateIconScene();
            }
        }
    }

    /**
     * Looks up the chosen icon by id and picks the 1D or 3D variant from the "device_icon_type"
     * preference, falling back to 2D for any other value; a missing icon clears mAvatarRes. Each
     * call registers one more observer on the view lifecycle.
     */
    private void updateIconScene() {
        mImageIconViewModel.getImageIcon(mImageId).observe(getViewLifecycleOwner(), imageIcon -> {
            if (imageIcon != null) {
                String type = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
                if ("1D".equals(type)) {
                    mAvatarRes = imageIcon.getIcon1D();
                } else if ("3D".equals(type)) {
                    mAvatarRes = imageIcon.getIcon3D();
                } else {
                    mAvatarRes = imageIcon.getIcon2D();
                }
            } else {
                mAvatarRes = "";
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_mode, container, false);

        // Returning true consumes every touch on the root, so touches do not reach views
        // underneath this fragment.
        view.setOnTouchListener((v, event) -> true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getStringArrayList can give null when the key is absent, leaving mModeNameMap null.
            mModeNameMap = bundle.getStringArrayList(KEY_BUNDLE_ROOMS);
        }

        setMarginStatusBar(view, R.id.height_status_bar);

        setTitle(view, getResources().getString(R.string.create_scene));

        iBack = view.findViewById(R.id.iv_back);
        // Save and the two config layouts are given this fragment as listener, so their taps reach
        // onClick and share its debounce.
        DeviceUtils.INSTANCE.setPushDownAnim(view.findViewById(R.id.tv_save), this);
        DeviceUtils.INSTANCE.setPushDownAnim(view.findViewById(R.id.ly_config_auto), this);
        DeviceUtils.INSTANCE.setPushDownAnim(view.findViewById(R.id.ly_config_device), this);

        tTitleBar = view.findViewById(R.id.title_bar);
        bAddAuto = view.findViewById(R.id.btn_add_scene_fav);
        bAddDevice = view.findViewById(R.id.btn_add_scene_device);

        bAddAuto.setOnClickListener(this);
        bAddDevice.setOnClickListener(this);

        cardAddAuto = view.findViewById(R.id.card_add_scene);
        layoutAddDevice = view.findViewById(R.id.layout_add_device);

        mConfigAutoView = view.findViewById(R.id.ly_config_auto);
        mConfigDeviceView = view.findViewById(R.id.ly_config_device);

        mEdtModeName = view.findViewById(R.id.edit_scene_name);
        // The field limits length as the user types; validateSaveMode checks the length again with
        // AppUtils.isNameLengthValid.
        mEdtModeName.setMaxLength(getResources().getInteger(R.integer.area_max_length));

        mEdtModeName.requestFocus();
        if (mEdtModeName.isFocusable()) {
            // The keyboard is requested 500 ms after focus rather than straight away, and only if
            // the field is focusable.
            mEdtModeName.postDelayed(() -> AppUtils.showSoftKeyboard(getContext(), mEdtModeName), 500);
        }

        // The right drawable clears the text; the callback has to return a value, so it returns
        // null.
        mEdtModeName.onRightDrawableClicked(editText -> {
            editText.getText().clear();
            return null;
        });

        mMsgWarningDevice = view.findViewById(R.id.txt_msg_no_device);
        mMsgWarningAuto = view.findViewById(R.id.txt_msg_no_auto);

        mTxtNumDevice = view.findViewById(R.id.num_device);
        mTxtNumAuto = view.findViewById(R.id.num_auto);

        mRecycleDevice = view.findViewById(R.id.recycleDevice);
        // Device tiles use a vertical grid of two columns.
        mLmDevice = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mRecycleDevice.setLayoutManager(mLmDevice);
        mDeviceModeAdapter = new DeviceModeAdapter(getContext());
        mDeviceModeAdapter.setItemClickListener(this);
        mDeviceModeAdapter.setFavMode(true);
        mRecycleDevice.setAdapter(mDeviceModeAdapter);

        mRecycleAutomation = view.findViewById(R.id.recycleAuto);
        // Automation cards scroll horizontally in a single row.
        LinearLayoutManager lmAuto = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mRecycleAutomation.setLayoutManager(lmAuto);
        mAutoAdapter = new AutoAdapter(getContext());
        mAutoAdapter.setItemClickListener(this);
        mRecycleAutomation.setAdapter(mAutoAdapter);

        // IR device types reach the adapter only when the list is non-null and non-empty; icon
        // types are always passed.
        List<InfraredDeviceType> infraredDeviceTypeList = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (infraredDeviceTypeList != null && !infraredDeviceTypeList.isEmpty())
            mDeviceModeAdapter.addListDeviceType(infraredDeviceTypeList);

        mDeviceTypes = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        mDeviceModeAdapter.addIconDeviceTypes(mDeviceTypes);

        mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
        // Scene images go to the device adapter; null and empty emissions are ignored.
        mImageIconViewModel.getListImageAuto().observe(getViewLifecycleOwner(), imageIcons -> {
            if (imageIcons == null) {
                return;
            }
            if (!imageIcons.isEmpty()) {
                mDeviceModeAdapter.addImageIconScenes(imageIcons);
            }
        });

        mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        // The cached list is only used when the list is non-empty and the device has no network
        // connection. Before any successful server call the fetch is retried; after one, the
        // cached list is scanned for persistence and coordinator devices and initDeviceAllow runs
        // if it has not run yet.
        mDeviceViewModel.getDeviceHome(mHomeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
            if (deviceEntities != null && deviceEntities.size() > 0) {
                if (!AppUtils.isConnectedToNetwork(getContext())) {
                    mListDevice = deviceEntities;
                    if (!isCallDevice) {
                        getListDevice();
                    } else {
                        new ConfigNxpDevice().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceEntities);
                        if (!isDeviceChecked) {
                            initDeviceAllow();
                            isDeviceChecked = true;
                        }
                    }
                }
            }
        });

        // Each emission replaces the automation list and runs initAutoAllow again, so the
        // allow-list follows every change.
        new ViewModelProvider(this).get(AutoViewModel.class).getAllAutos(mHomeToken).observe(getViewLifecycleOwner(), rulesModel -> {
            mListAutomation = rulesModel;
            initAutoAllow();
        });

        initProgressDialog();
        AreaViewModel mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        Gson gson = new Gson();
        String room = AppTokenManager.getInstance().getArea(getContext());
        // The stored area JSON is parsed here; doCreateMode reads its gateway id, and a null mArea
        // there ends in that method's NullPointerException handler with the system error message.
        mArea = gson.fromJson(room, AreaEntity.class);
        // The server fetch starts on every view creation, independently of the cached-list
        // observer above.
        getListDevice();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mConnectManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When a network becomes available and no persistence device has been found yet, the
        // device list is fetched again, since automation entries cannot get commands without that
        // device.
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                if (mPersistenceDevice == null) {
                    getListDevice();
                }
            }
        };
        // Registered per view and unregistered in onDestroyView, so each registration has exactly
        // one matching unregister.
        mConnectManager.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetworkCallback);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initTitle uses iBack, which onCreateView has already set by the time this runs.
        initTitle();
    }

    @Override
    protected boolean getDarkMode() {
        return isNightMode();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the network callback registered in onViewCreated; the guard covers a view
        // that was destroyed before registration.
        if (mConnectManager != null && mNetworkCallback != null) {
            mConnectManager.unregisterNetworkCallback(mNetworkCallback);
        }
        if (mDeviceModeAdapter != null) {
            // Clearing the listener and the adapter reference lets event handlers that check
            // mDeviceModeAdapter for null return early after the view is gone.
            mDeviceModeAdapter.setItemClickListener(null);
        }
        mDeviceModeAdapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records the chosen icon's id and, using the same preference rule as updateIconScene, its 1D,
     * 3D or default 2D variant.
     */
    private void updateAvatar(ImageIcon imageIcon) {
        mImageId = imageIcon.getId();
        String type = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
        if ("1D".equals(type)) {
            mAvatarRes = imageIcon.getIcon1D();
        } else if ("3D".equals(type)) {
            mAvatarRes = imageIcon.getIcon3D();
        } else {
            mAvatarRes = imageIcon.getIcon2D();
        }
    }

    @Override
    public void onTurnOnOffClick(int position, boolean isTrue) {
        // The type token is lower-cased before comparison. Types outside the five listed ones, for
        // example a plug, open the command flow through onItemDeviceClick; listed types, such as a
        // virtual or IR device, just flip their choose flag. A null entity goes to the else
        // branch, where updateStateDevices returns at its null check.
        DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
        if (deviceEntity != null && !Arrays.asList(ThingType.VirtualDevice.getType(), ThingType.IrDevice.getType(), ThingType.VinSmartDimmer.getType(), ThingType.VinsmartRgbController.getType(), ThingType.GoogleHome.getType()).contains(deviceEntity.getDeviceTypeToken().toLowerCase())) {
            onItemDeviceClick(position);
        } else {
            updateStateDevices(position, isTrue);
        }
    }

    @Override
    public void onItemDeviceClick(int position) {
        // Ignore repeated clicks within one second
        if (elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(elapsedRealtime());
        // The position is stored before SceneService handles the tap, because the Command,
        // MsgCommandSound or MsgCurtainTwoLayer event that follows reads mDeviceCurrentSelect to
        // find the tile.
        mDeviceCurrentSelect = position;
        DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
        mSceneService.handleDeviceModeClick(deviceEntity);
    }

    @Override
    public void onAddDevice() {
        // Uses the same last-click time as onClick and onAddAuto, so two taps less than TIME_CLICK
        // apart across any of these controls count as one.
        if (elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(elapsedRealtime());
        transitToSetupDevice();
    }

    @Override
    public void onTurnOnOffAuto(int position, boolean isTrue) {
        // Toggling an automation has no debounce, unlike the add and item handlers.
        updateStateAuto(position, isTrue);
    }

    @Override
    public void onItemAutoClick(int position) {

    }

    @Override
    public void onAddAuto() {
        // Debounced like onAddDevice before the subclass opens the automation picker.
        if (elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(elapsedRealtime());
        transitToSetupAuto();
    }

    /**
     * Sets the back button listener and tints its icon black with SRC_ATOP, so only opaque pixels
     * take the color.
     */
    private void initTitle() {
        iBack.setOnClickListener(this);
        iBack.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
    }

    private void updateStateDevices(int position, boolean state) {
        try {
            // Notifying the adapter while RecyclerView computes layout throws
            // IllegalStateException, so the update is skipped in that state.
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;
                mDeviceModeAdapter.getItem(position).setChoose(state);
                mDeviceModeAdapter.notifyItemChanged(position);
                // Only plain devices have their command rewritten by SceneService; automation
                // entries carry a rule and keep their command.
                if (deviceEntity.getRule() == null) {
                    mSceneService.updateCommandDevice(deviceEntity);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateStateAuto(int position, boolean state) {
        try {
            DeviceEntity entity = mAutoAdapter.getItem(position);
            if (entity == null) {
                return;
            }
            // The command is updated before the layout check, so the toggle is recorded in
            // mMapCommand even when the redraw is skipped.
            if (entity.getRule() != null) {
                mSceneService.updateCommandAuto(entity, state);
            }

            if (mRecycleAutomation != null && !mRecycleAutomation.isComputingLayout()) {
                mAutoAdapter.getItem(position).setChoose(state);
                // The whole automation list is redrawn, not just the changed card.
                mAutoAdapter.notifyDataSetChanged();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateStateHomeStatus(int position, String state) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;
                // Area status tiles show the text value of the command, for example "indoor".
                mDeviceModeAdapter.getItem(position).setHomeStatus(state);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateStateIrobotStatus(int position, String status) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;

                // Unknown status strings fall back to the Dock code; a known string takes its code
                // from the service's command map, so the tile's sensor state always holds a valid
                // code.
                int defaultStateCode = DeviceUtils.IrobotState.Dock.getCode();
                Map<String, Integer> mapCommand = IrobotService.Companion.getMMapCommand();

                if (mapCommand.containsKey(status)) {
                    defaultStateCode = mapCommand.get(status);
                }
                mDeviceModeAdapter.getItem(position).setSensorState(defaultStateCode);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void updateStateXiaomiCleanStatus(int position, String command) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;

                // Same lookup as updateStateIrobotStatus, but using the cleaning-device state enum
                // and that service's command map.
                int defaultStateCode = DeviceUtils.XiaomiCleanState.Dock.getCode();
                Map<String, Integer> mapCommand = XiaomiCleanService.Companion.getMMapCommand();

                if (mapCommand.containsKey(command)) {
                    defaultStateCode = mapCommand.get(command);
                }
                mDeviceModeAdapter.getItem(position).setSensorState(defaultStateCode);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStateGoogleStatus(int position, boolean status) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;
                // Unlike updateStateDevices, this only changes the tile and never asks
                // SceneService to rewrite the command.
                mDeviceModeAdapter.getItem(position).setChoose(status);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateSoundStatus(int position, String soundState) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity deviceEntity = mDeviceModeAdapter.getItem(position);
                if (deviceEntity == null)
                    return;
                // The sound tile shows the combined state string derived from the voice and music
                // commands.
                mDeviceModeAdapter.getItem(position).setSoundStatus(soundState);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateCurtain2LayerStatus(int position, int state) {
        try {
            if (mRecycleDevice != null && !mRecycleDevice.isComputingLayout()) {
                DeviceEntity entity = mDeviceModeAdapter.getItem(position);
                if (entity == null) {
                    return;
                }
                // Any non-zero curtain state counts as chosen: 0 leaves the tile off, and 1 or 2
                // turn it on.
                mDeviceModeAdapter.getItem(position).setChoose(state != 0);
                mDeviceModeAdapter.notifyItemChanged(position);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The debounce applies to every id, including back, so a quick second tap right after
        // another control is dropped.
        if (elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(elapsedRealtime());
        switch (view.getId()) {
            case R.id.iv_back:
                // Back pops one fragment without saving; mMapCommand and the selections are
                // discarded with this fragment.
                backFragment(1);
                break;

            case R.id.tv_save:
                // Save only validates here; creation starts later from the icon dialog callbacks.
                validateSaveMode();
                break;

            case R.id.btn_select_mode:
                showDialogChooseMode();
                break;

            case R.id.btn_add_scene_fav:
            case R.id.ly_config_auto:
                transitToSetupAuto();
                break;
            case R.id.btn_add_scene_device:
            case R.id.ly_config_device:
                transitToSetupDevice();
                break;
        }
    }

    /**
     * The add-automation card and the automation list are mutually exclusive: one is VISIBLE while
     * the other is GONE.
     */
    public void showCardAddAutomation(boolean isShow) {
        cardAddAuto.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mRecycleAutomation.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Same swap for the add-device layout and the device grid.
     */
    public void showCardAddDevice(boolean isShow) {
        layoutAddDevice.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mRecycleDevice.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Called after the debounce to open the subclass's automation picker, whose result comes back
     * as MsgAutoSelected.
     */
    protected abstract void transitToSetupAuto();

    /**
     * Opens the subclass's device picker, whose result comes back as MsgChooseDeviceOfMode.
     */
    protected abstract void transitToSetupDevice();

    /**
     * Runs after every automation list emission to set up the automations that may be chosen.
     */
    protected abstract void initAutoAllow();

    /**
     * Runs once, after the first device list is processed, guarded by isDeviceChecked.
     */
    protected abstract void initDeviceAllow();

    /**
     * Collects the rule uids of entries in mListDevice that carry a rule; plain devices are
     * filtered out.
     */
    private List<String> getAutomationChoose() {
        return Stream.of(mListDevice)
                .filter(entity -> entity.getRule() != null)
                .map(deviceEntity -> deviceEntity.getRule().getUid()).toList();
    }

    private void validateSaveMode() {

        // The name is trimmed before every check, so a name of spaces counts as empty.
        String txt = mEdtModeName.getText().toString().trim();

        // Connectivity is checked first, so an offline user sees that alert before any name error.
        if (!isConnectedInternet()) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.internet_disconnected));
            return;
        }

        if (TextUtils.isEmpty(txt)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.mode_room_invalid));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(getContext(), mEdtModeName);
            return;
        }

        // Each name failure below shows its alert, focuses the field and opens the keyboard again
        // before returning.
        if (!AppUtils.isNameLengthValid(txt)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.name_smallequal_100));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(getContext(), mEdtModeName);
            return;
        }
        if (!VerifyUtils.isMatchingNameRegex(txt)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.scene_name_not_allow_contain_special_character));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(getContext(), mEdtModeName);
            return;
        }

        boolean isNameExits = false;
        if (mModeNameMap != null) {
            for (String mode : mModeNameMap) {
                // Names are compared case-insensitively, so "Night" is rejected when "night"
                // already exists.
                if (mode.toLowerCase().equals(txt.toLowerCase())) {
                    isNameExits = true;
                    break;
                }
            }
        }
        if (isNameExits) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.mode_room_exits));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(getContext(), mEdtModeName);
            return;
        }

        // Adapter sizes include the blank entity appended after the data by
        // handleDeviceAndCommand. One device plus that entity gives 2 and passes; an empty or
        // placeholder-only list gives 0 or 1, so at least one list must exceed 1.
        int iDevice = mDeviceModeAdapter.getDatas().size();
        int iAuto = mAutoAdapter.getDatas().size();

        if (iDevice <= 1 && iAuto <= 1) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.must_has_device_or_auto));
            return;
        }

        // A valid name opens the icon dialog; choosing or skipping an icon continues with
        // processCreateMode.
        showDialogChooseMode();
    }

    private void processCreateMode() {
        // The progress dialog is not cancelable and times out after 60000 ms, which is 60 seconds,
        // showing the retry text.
        showProcessDialog(false, false, 60000L, getString(R.string.retry_process));

        // Entries without a type token are dropped, which removes the blank placeholder entity
        // appended after the data.
        List<DeviceEntity> listDevice = Stream.of(mDeviceModeAdapter.getDatas())
                .filter(d -> d != null && !TextUtils.isEmpty(d.getDeviceTypeToken())).toList();

        // Get list device automation allow choose
        List<DeviceEntity> autoChose = Stream.of(mAutoAdapter.getDatas()).filter(deviceEntity -> deviceEntity.getRule() != null).toList();

        // Automation entries are appended after the devices, so device commands come first in what
        // is passed to GenCommandService.
        if (autoChose.size() > 0) {
            listDevice.addAll(autoChose);
        }

        // With nothing selected, the scene is created with an empty command list.
        if (listDevice.size() <= 0) {
            doCreateMode(null);
            return;
        }

        // GenCommandService gets this fragment, the shared Gson, the full device list and the
        // command map; its callback gets the generated commands, and an empty result is sent as
        // null, which doCreateMode turns into an empty list.
        mGenerateDeviceCommand = new GenCommandService(this, mGson, mListDevice, mMapCommand, list -> {
            if (list.size() <= 0) {
                doCreateMode(null);
            } else {
                doCreateMode(list);
            }
        });
        mGenerateDeviceCommand.handleDataIfNeedSplit(listDevice);
    }

    private void doCreateMode(List<Command> commands) {
        try {
            // The list always exists, so the request never carries null commands.
            List<Command> listCommand = new ArrayList<>();
            if (commands != null && commands.size() > 0) {
                listCommand.addAll(commands);
            }
            String mCustomerToken = AppTokenManager.getInstance().getCustomerToken(getContext());
            String mUToken = AppTokenManager.getInstance().getHomeToken(getContext());
            String mode_name = mEdtModeName.getText().toString().trim();
            String type = "";
            // Without a coordinator the type is the upper-cased Coordinator type and the token is
            // empty; with one, both come from that device.
            if (mCoordinatorDevice == null) {
                type = ThingType.Coordinator.getType().toUpperCase();
            } else {
                type = DeviceUtils.INSTANCE.getCoordinatorType(mCoordinatorDevice.getDeviceTypeToken());
            }
            String token = mCoordinatorDevice == null ? "" : mCoordinatorDevice.getToken();
            ModeHomeRequest requests = new ModeHomeRequest(mUToken,
                    mRoomToken,
                    listCommand,
                    mCustomerToken,
                    mImageId,
                    mAvatarRes,
                    mode_name,
                    mArea.getGatewayId(),
                    type,
                    token);
            callApiCreateMode(requests);
        } catch (NullPointerException e) {
            e.printStackTrace();
            showResult(false, getString(R.string.system_error));
        }
    }

    private void callApiCreateMode(ModeHomeRequest request) {
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<ModeHomeAddNew> responseCall = ApiUtils.getModeService().createMode(accessToken, request);
        // "CreateMode" is the request name; unlike the list call, no token-refresh retry is
        // handled for it.
        ApiCallListener.callApi(getActivity(), responseCall, "CreateMode", new ApiResponseListener<ModeHomeAddNew>() {
            @Override
            public void success(String requestName, ModeHomeAddNew response) {
                // An HTTP success can still carry a failed result, which is shown as a service
                // error.
                if (response.isSuccess()) {
                    showResult(true, "");
                } else {
                    showResult(false, getString(R.string.service_error));
                }
            }

            @Override
            public void error(String requestName, String message) {
                showResult(false, message);
            }

            @Override
            public void failure(String requestName, String message) {
                showResult(false, message);
            }
        });
    }

    private void showResult(boolean isSuccess, String message) {
        // Callbacks can arrive after the fragment is destroyed; returning early avoids touching a
        // dismissed dialog or a detached activity.
        if (isDestroyed()) return;
        dismissProcessDialog();
        if (isSuccess) {
            // The event is posted before the dialog, so subscribers hear about the new scene even
            // if the user never presses OK.
            doNotifyAddSuccess();
            AcceptDialog confirmDialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.add_mode_success), getString(R.string.ok));
            confirmDialog.setConfirmListener(() -> backFragment(1));
            // The dialog cannot be cancelled, so leaving it means pressing OK, which pops back one
            // fragment.
            confirmDialog.setCancelable(false);
            confirmDialog.show(requireActivity().getSupportFragmentManager(), "AddSuccess");
        } else {
            if (message != null && TextUtils.isEmpty(message)) {
                AppUtils.showAlertMsg(getContext(), getString(R.string.notification), message);
            } else {
                AppUtils.showAlertMsg(getContext(), getString(R.string.notification), message);
            }
        }
    }

    /**
     * Posts MsgAddMode(true) on the default EventBus for any subscriber that tracks added scenes.
     */
    private void doNotifyAddSuccess() {
        Log.d(TAG, "doNotifyAddSuccess");

        MsgAddMode msgAddMode = new MsgAddMode(true);
        EventBus.getDefault().post(msgAddMode);
    }

    private void showDialogChooseMode() {
        // A new dialog is built on every call, so its callbacks always belong to the current
        // fragment.
        mModeChooseFragment = null;

        mModeChooseFragment = new ModeChooseFragment();
        mModeChooseFragment.setModeChooseSelection(new ModeChooseFragment.ModeChooseSelection() {
            @Override
            public void onModeSelected(ImageIcon imageRoomIcon) {

                // Connectivity is checked again on selection, since the network may have dropped
                // while the dialog was open.
                if (!isConnectedInternet()) {

                    AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.internet_disconnected));
                    return;
                }
                updateAvatar(imageRoomIcon);

                processCreateMode();
            }

            @Override
            public void onImageSkip() {
                // Skipping keeps whatever icon was recorded before, which starts out as empty id
                // and avatar.
                processCreateMode();
            }
        });

        if (mModeChooseFragment != null && !mModeChooseFragment.isVisible() && !mModeChooseFragment.isRemoving()) {
            // Uses the child fragment manager, so the dialog belongs to this fragment and is
            // removed with it.
            mModeChooseFragment.show(getChildFragmentManager(), ModeChooseFragment.class.getSimpleName());
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgChooseDeviceOfMode msg) {
        if (msg == null) return;

        // The new token list replaces the old one, and the config shortcut is shown only while at
        // least one device is selected.
        mIds = msg.getTokens();

        mConfigDeviceView.setVisibility(hasDevice() ? View.VISIBLE : View.INVISIBLE);

        try {
            // Selected devices are looked up in the full list by device token; entries without a
            // token never match.
            List<DeviceEntity> mListDeviceSelect = Stream.of(mListDevice).filter(value -> value.getDeviceToken() != null && mIds.contains(value.getDeviceToken())).toList();

            // Candidates for removal are all map keys not in the new selection, including rule
            // uids, because automation commands share the map.
            List<String> listKeyMapCommand = new ArrayList<>();
            for (Map.Entry<String, String> entry : mMapCommand.entrySet()) {
                String key = entry.getKey();
                if (!mIds.contains(key)) {
                    listKeyMapCommand.add(key);
                }
            }
            // A key is removed only if a device-grid entry with that token has no rule. Example:
            // map {A, B, R1} with selection [A] gives candidates B and R1; B is a plain device
            // tile and is removed, while R1 has no device tile and is kept.
            for (int i = 0; i < listKeyMapCommand.size(); i++) {
                // With an empty grid no key can be matched, so the loop stops without removing
                // anything.
                if (mDeviceModeAdapter.getDatas().isEmpty()) break;

                String activeToken = listKeyMapCommand.get(i);
                List<DeviceEntity> deviceEntities = Stream.of(mDeviceModeAdapter.getDatas()).filter(value -> value.getDeviceToken() != null && value.getDeviceToken().equals(activeToken)).toList();
                if (deviceEntities == null || deviceEntities.isEmpty()) {
                    continue;
                }

                DeviceEntity entity = deviceEntities.get(0);
                if (entity != null && entity.getRule() == null) mMapCommand.remove(listKeyMapCommand.get(i));
            }

            // A non-empty selection is merged with the tiles already shown; an empty one clears
            // the grid, and updateNumDevice(0) blanks the count and shows the add layout.
            if (mListDeviceSelect != null && mListDeviceSelect.size() > 0) {
                handleDeviceAddOrNew(mListDeviceSelect);
            } else {
                if (mDeviceModeAdapter == null) return;
                List<DeviceEntity> listDeviceEntity = mDeviceModeAdapter.getDatas();
                mDeviceModeAdapter.removeListItem(listDeviceEntity);
                updateNumDevice(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgAutoSelected msg) {
        if (msg == null) return;

        // Same flow as the device handler, using rule uids and the automation adapter.
        mIdAutos = msg.getIds();
        mConfigAutoView.setVisibility(hasAuto() ? View.VISIBLE : View.INVISIBLE);

        try {
            // Rules are matched by uid against the latest automation list from AutoViewModel.
            List<RuleModel> mListAutoSelect = Stream.of(mListAutomation).filter(rule -> mIdAutos.contains(rule.getUid())).toList();

            List<String> listKeyMapCommand = new ArrayList<>();
            for (Map.Entry<String, String> entry : mMapCommand.entrySet()) {
                String key = entry.getKey();
                if (!mIdAutos.contains(key)) {
                    listKeyMapCommand.add(key);
                }
            }
            // Here the opposite filter applies: only keys whose automation card carries a rule are
            // removed, so device commands are never removed by this handler.
            for (int i = 0; i < listKeyMapCommand.size(); i++) {
                if (mAutoAdapter.getDatas().isEmpty()) break;

                String activeToken = listKeyMapCommand.get(i);
                List<DeviceEntity> autos = Stream.of(mAutoAdapter.getDatas()).filter(auto -> auto != null && auto.getDeviceToken() != null && auto.getDeviceToken().equals(activeToken)).toList();
                if (autos == null || autos.isEmpty()) {
                    continue;
                }

                DeviceEntity entity = autos.get(0);
                if (entity != null && entity.getRule() != null) {
                    mMapCommand.remove(listKeyMapCommand.get(i));
                }
            }

            if (mListAutoSelect != null && mListAutoSelect.size() > 0) {
                List<DeviceEntity> mListAutoNew = new ArrayList<>();
                for (int i = 0; i < mListAutoSelect.size(); i++) {
                    // Each selected rule is wrapped in a DeviceEntity whose token and device token
                    // are both the rule uid and whose type is that of the persistence device; with
                    // no persistence device yet, this throws and the catch below shows the system
                    // error alert.
                    DeviceEntity entity = new DeviceEntity();
                    entity.setToken(mListAutoSelect.get(i).getUid());
                    entity.setDeviceToken(mListAutoSelect.get(i).getUid());
                    entity.setDeviceTypeToken(mPersistenceDevice.getDeviceTypeToken());
                    entity.setRule(mListAutoSelect.get(i));
                    mListAutoNew.add(entity);
                }
                handleAutoAddOrNew(mListAutoNew);
            } else {
                // With nothing selected, the count is cleared, the add card is shown and then the
                // cards are removed.
                updateNumAuto(0);
                showCardAddAutomation(true);
                if (mAutoAdapter == null) {
                    return;
                }
                mAutoAdapter.clearAllData();
            }
        } catch (Exception e) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.system_error));
        }

    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(Command command) {
        if (command != null) {
            // The command is serialized once up front; each branch stores that JSON under the
            // device token, replacing any earlier command for it.
            String commandData = mGson.toJson(command);
            try {
                DeviceEntity entity = mDeviceModeAdapter.getItem(mDeviceCurrentSelect);
                if (entity == null) return;
                String token = entity.getDeviceToken();
                String deviceType = entity.getDeviceTypeToken();

                // IR values go through a JSON round trip into CommandValues instead of a cast, so
                // they are read whatever object Gson produced for them.
                if (deviceType.equals(ThingType.IrDevice.getType())) {
                    String devieIr = entity.getConfigurationGatewayClass().getIr_type();//Type check ir_type
                    CommandValues commandValues = mGson.fromJson(mGson.toJson(command.getCommandValues()), CommandValues.class);
                    String value = commandValues.getValue();
                    // AC counts as on unless AirService reports the value as off, TV uses the isOn
                    // flag, and any other IR kind uses the TV on-check on the value.
                    switch (devieIr) {
                        case "AC":
                        case "Air Conditioner":
                            updateStateDevices(mDeviceCurrentSelect, !AirService.getInstance().isAirOff(value));
                            break;
                        case "TV":
                            updateStateDevices(mDeviceCurrentSelect, commandValues.isOn());
                            break;
                        default:
                            updateStateDevices(mDeviceCurrentSelect, TelevisionService.Companion.isTvOn(value));
                            break;
                    }
                    mMapCommand.put(token, commandData);
                    return;
                }

                // The remaining branches cast the values directly; each has its own service read
                // the on/off state and then stores the command.
                if (deviceType.equals(ThingType.LightPhilipsZigbee.getType())
                        || deviceType.equals(ThingType.LightPhilips.getType())
                        || deviceType.equals(ThingType.VinsmartRgbController.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    updateStateDevices(mDeviceCurrentSelect, LampService.Companion.isLampActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                if (deviceType.equals(ThingType.Curtain1.getType())
                        || deviceType.equals(ThingType.Curtain1New.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new CurtainService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                if (deviceType.equals(ThingType.VirtualDevice.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new VirtualService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                // Area status updates the status text on the tile rather than the choose flag.
                if (deviceType.equals(ThingType.AreaStatus.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    updateStateHomeStatus(mDeviceCurrentSelect, value);
                    mMapCommand.put(token, commandData);
                    return;
                }

                // The docking-state device maps the value to a sensor code instead of a boolean.
                if (deviceType.equals(ThingType.Irobot.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    updateStateIrobotStatus(mDeviceCurrentSelect, value);
                    mMapCommand.put(token, commandData);
                    return;
                }

                if (deviceType.equals(ThingType.GoogleHome.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new GoogleHomeService();
                    updateStateGoogleStatus(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                if (deviceType.equals(ThingType.SmartPlug.getType()) || deviceType.equals(ThingType.XiaomiPlug.getType()) || deviceType.equals(ThingType.VsmartPlug.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new SmartPlugService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                // The four generic types split on the cleaning-device check: cleaning devices get
                // a sensor state, the others a plain on/off flag.
                if (deviceType.equals(ThingType.XiaomiGeneric1.getType())
                        || deviceType.equals(ThingType.XiaomiGeneric2.getType())
                        || deviceType.equals(ThingType.XiaomiGeneric3.getType())
                        || deviceType.equals(ThingType.XiaomiGeneric4.getType())) {
                    if (DeviceUtils.INSTANCE.isXiaomiCleanDevice(entity)) {
                        String command1 = ((CommandValues) (command.getCommandValues())).getValue();
                        updateStateXiaomiCleanStatus(mDeviceCurrentSelect, command1);
                        mMapCommand.put(token, commandData);
                    } else {
                        String value = ((CommandValues) (command.getCommandValues())).getValue();
                        ICommandService service = new XiaomiGenericService();
                        updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                        mMapCommand.put(token, commandData);
                    }
                    return;
                }

                if (deviceType.equals(ThingType.VinsmartSiren.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new SirentService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                if (deviceType.equals(ThingType.ValveWaterGeekLink.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new ValveWaterGeekLinkService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                    return;
                }

                // A type matching none of these branches leaves the tile unchanged and stores
                // nothing.
                if (deviceType.equals(ThingType.VinSmartDimmer.getType())) {
                    String value = ((CommandValues) (command.getCommandValues())).getValue();
                    ICommandService service = new DimmerService();
                    updateStateDevices(mDeviceCurrentSelect, service.isActive(value));
                    mMapCommand.put(token, commandData);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgCommandSound event) {
        // Voice then music, the same order createInitCommand uses for coordinators, so readers of
        // the stored list see the same layout.
        List<Command> commands = new ArrayList<>();
        commands.add(event.getVoice());
        commands.add(event.getMusic());

        DeviceEntity entity = mDeviceModeAdapter.getItem(mDeviceCurrentSelect);
        if (entity == null) return;
        String token = entity.getDeviceToken();
        Type listCommandType = new TypeToken<List<Command>>() {
        }.getType();
        // The pair is stored as one JSON list under the device token, replacing any single command
        // there.
        mMapCommand.put(token, mGson.toJson(commands, listCommandType));
        updateSoundStatus(mDeviceCurrentSelect, SoundPlugService.Companion.getStateSoundDevice(mGson, event.getVoice(), event.getMusic()));
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgCurtainTwoLayer event) {
        // Layer one then layer two, matching the order createInitCommand uses for two-layer
        // curtains.
        List<Command> commands = new ArrayList<>();
        commands.add(event.getCurtain1());
        commands.add(event.getCurtain2());

        DeviceEntity entity = mDeviceModeAdapter.getItem(mDeviceCurrentSelect);
        if (entity == null) return;
        String token = entity.getDeviceToken();
        Type listCommandType = new TypeToken<List<Command>>() {
        }.getType();
        mMapCommand.put(token, mGson.toJson(commands, listCommandType));
        // The state derived from both layers decides the tile: zero is off, anything else is
        // chosen.
        updateCurtain2LayerStatus(mDeviceCurrentSelect, CurtainTwoLayerService.Companion.getStateCurtain(mGson, event.getCurtain1(), event.getCurtain2()));
    }

    // Merges the newly selected devices with those already shown
    private void handleDeviceAddOrNew(List<DeviceEntity> newDevices) {
        if (mDeviceModeAdapter == null) {
            return;
        }

        // Old tiles exclude the blank placeholder; rule entries that sit in the device grid are
        // collected separately so the merge always keeps them.
        List<DeviceEntity> oldDevices = Stream.of(mDeviceModeAdapter.getDatas())
                .filter(d -> d != null && !TextUtils.isEmpty(d.getDeviceTypeToken())).toList();

        // Get list device automation allow choose
        List<DeviceEntity> autoChose = Stream.of(mDeviceModeAdapter.getDatas()).filter(deviceEntity -> deviceEntity.getRule() != null).toList();

        List<String> listOldId = Stream.of(oldDevices).map(DeviceEntity::getToken).toList();
        List<String> listNewId = Stream.of(newDevices).map(DeviceEntity::getToken).toList();
        List<DeviceEntity> deviceNew = new ArrayList<>();
        // After retainAll, listOldId holds only tokens both shown and still selected. Example:
        // shown [A, B] and selected [B, C] leave [B], and the result is B as shown, then C, then
        // any rule entries; A is dropped.
        listOldId.retainAll(listNewId);
        // With no overlap the new selection replaces the grid outright, plus the rule entries;
        // shown [A] with selected [C] gives [C].
        if (listOldId.size() <= 0) {
            newDevices.addAll(autoChose);
            updateItem(newDevices, true);
        } else {
            // Tiles kept from the old list keep their choose flags and states instead of being
            // replaced by fresh entities.
            deviceNew.addAll(Stream.of(oldDevices).filter(value -> listOldId.contains(value.getToken())).toList());
            deviceNew.addAll(Stream.of(newDevices).filter(value -> !listOldId.contains(value.getToken())).toList());
            deviceNew.addAll(autoChose);
            List<DeviceEntity> result = new ArrayList<>(deviceNew);
            updateItem(result, true);
        }
    }

    private boolean hasDevice() {
        // True when at least one device token is selected; used to show the config shortcut.
        return mIds != null && mIds.size() > 0;
    }

    private boolean hasAuto() {
        return mIdAutos != null && mIdAutos.size() > 0;
    }

    /**
     * Same merge as handleDeviceAddOrNew but for automation cards, with no extra rule entries
     * appended.
     */
    private void handleAutoAddOrNew(List<DeviceEntity> newDevices) {
        if (mAutoAdapter == null) {
            return;
        }

        List<DeviceEntity> oldDevices = Stream.of(mAutoAdapter.getDatas()).filter(deviceEntity -> deviceEntity.getRule() != null).toList();

        List<String> listOldId = Stream.of(oldDevices).map(DeviceEntity::getToken).toList();
        List<String> listNewId = Stream.of(newDevices).map(DeviceEntity::getToken).toList();
        List<DeviceEntity> deviceNew = new ArrayList<>();
        listOldId.retainAll(listNewId);
        if (listOldId.size() <= 0) {
            updateItem(newDevices, false);
        } else {
            deviceNew.addAll(Stream.of(oldDevices).filter(value -> listOldId.contains(value.getToken())).toList());
            deviceNew.addAll(Stream.of(newDevices).filter(value -> !listOldId.contains(value.getToken())).toList());
            List<DeviceEntity> result = new ArrayList<>(deviceNew);
            updateItem(result, false);
        }
    }

    private void updateItem(List<DeviceEntity> listDeviceAddNew, boolean isDevice) {
        // Work is posted to the base fragment's handler instead of running inline; without a
        // handler the update is dropped.
        if (getMHandler() == null) return;

        getMHandler().post(() -> handleDeviceAndCommand(listDeviceAddNew, isDevice));
    }

    private void handleDeviceAndCommand(List<DeviceEntity> listDeviceAddNew, boolean isDevice) {
        if (isDevice) {
            // An empty or null list shows the add card and hides the list before returning.
            showCardAddDevice(listDeviceAddNew == null || listDeviceAddNew.size() <= 0);
        } else {
            showCardAddAutomation(listDeviceAddNew == null || listDeviceAddNew.size() <= 0);
        }

        if (listDeviceAddNew == null || listDeviceAddNew.size() <= 0) {
            return;
        }

        if (isDevice) {
            // The blank entity appended after the data is the placeholder that processCreateMode
            // and validateSaveMode account for.
            mDeviceModeAdapter.addDatas(listDeviceAddNew, true);
            mDeviceModeAdapter.addSingleItem(new DeviceEntity());
            updateNumDevice(listDeviceAddNew.size());
        } else {
            mAutoAdapter.addDatas(listDeviceAddNew);
            mAutoAdapter.addSingleItem(new DeviceEntity());
            // The automation count uses the full list size, like the device count above.
            updateNumAuto(listDeviceAddNew.size());
        }

        for (DeviceEntity mDeviceEntity : listDeviceAddNew) {
            // Skip entries that already have a command
            if (mDeviceEntity.getRule() != null && mMapCommand.get(mDeviceEntity.getRule().getUid()) != null)
                continue;
            // This check also covers automation entries, whose device token equals their rule uid.
            if (mMapCommand.get(mDeviceEntity.getDeviceToken()) != null) continue;

            Command mCommand = new Command("", "", null);

            if (mDeviceEntity.getRule() != null) {
                // Rule commands are addressed to the persistence device, so without it the entry
                // gets no command on this pass.
                if (mPersistenceDevice == null) continue;
                mCommand.setAssignmentToken(mPersistenceDevice.getToken());
                mCommand.setDeviceToken(mPersistenceDevice.getDeviceToken());

                try {
                    createRuleCommand(mDeviceEntity.getRule(), mCommand);
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
            } else {
                //init command
                mCommand.setAssignmentToken(mDeviceEntity.getToken());
                mCommand.setDeviceToken(mDeviceEntity.getDeviceToken());

                //set command values
                try {
                    // Failures while building a default are logged, and the entry is left without
                    // a stored command.
                    createInitCommand(mDeviceEntity, mCommand);
                } catch (Exception e) {
                    LogUtils.e("init command scene error");
                }
            }
        }
    }

    /**
     * The rule text comes from AutomationService with its flag set to false and is sent on the
     * persistence device's first command channel, or an empty channel if it has none.
     */
    private void createRuleCommand(RuleModel ruleModel, Command mCommand) {
        String strCommandRule = AutomationService.Companion.getCommandRule(false, ruleModel);
        String persistenceChannel = "";
        try {
            // Only an empty channel list is caught; a missing link object throws to the caller,
            // which logs it.
            persistenceChannel = mPersistenceDevice.getItemChannelLinkClass().getCommand().get(0);
        } catch (IndexOutOfBoundsException ignored) {
        }
        mCommand.setCommandValues(new CommandValues(persistenceChannel, strCommandRule, ""));

        // Keyed by the rule uid
        mMapCommand.put(ruleModel.getUid(), mGson.toJson(mCommand));
    }

    /**
     * Gives a freshly added device a default command so it is saved even if never configured.
     * Example defaults: lamp "OFF", curtain "0", area status "indoor", cleaning device
     * "app_charge", docking device "dock". The if statements are independent; the final chain
     * decides whether one command or a two-command list is stored.
     */
    private void createInitCommand(DeviceEntity deviceEntity, Command mCommand) {
        String token = deviceEntity.getDeviceToken();
        String deviceType = deviceEntity.getDeviceTypeToken();
        String nameChannel;
        //IR Device
        if (deviceType.equals(ThingType.IrDevice.getType())) {
            //check ir type
            String devieIr = deviceEntity.getConfigurationGatewayClass().getIr_type(); // ir_type

            // A null IR type throws here, which the caller's catch logs.
            switch (devieIr) {
                case "AC":
                case "Air Conditioner":
                    String irCmd = "";
                    try {
                        String gatewayToken = deviceEntity.getConfigurationGatewayClass().getUid();
                        String irCodeset = deviceEntity.getConfigurationGatewayClass().getIr_codeset();
                        String irType = deviceEntity.getConfigurationGatewayClass().getIr_type();
                        String brandCode = AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(), "brandCode");


                        // AC gets an IR code built from a default AirConditionerInfo with its flag
                        // false; a missing configuration field leaves the value empty.
                        irCmd = AirService.getInstance().generateAirIrCmd(new AirConditionerInfo(), gatewayToken, irCodeset, irType, brandCode, false, "");
                    } catch (NullPointerException ignored) {
                    }

                    mCommand.setCommandValues(new CommandValues("", irCmd, ""));
                    break;
                case "TV":
                    ICommandService service = new TelevisionService();
                    String msgir = "";
                    try {
                        // TV gets a generated IR command with its flag false; a missing field
                        // leaves it empty.
                        msgir = service.generateCommand("", deviceEntity.getConfigurationGatewayClass().getUid(), deviceEntity.getConfigurationGatewayClass().getIr_codeset(), false, null);
                    } catch (NullPointerException ignored) {
                    }
                    mCommand.setCommandValues(new CommandValues("", msgir, ""));
                    break;
                default:
                    // Other IR kinds get the literal "POWER OFF" value.
                    mCommand.setCommandValues(new CommandValues("", "POWER OFF", ""));
            }
        }

        //Lamp
        if (deviceType.equals(ThingType.LightPhilipsZigbee.getType())
                || deviceType.equals(ThingType.LightPhilips.getType())
                || deviceType.equals(ThingType.VinsmartRgbController.getType())
        ) {
            // Lamps and RGB controllers use null as the last value; the other defaults use an
            // empty string.
            mCommand.setCommandValues(new CommandValues("", "OFF", null));
        }

        //Curtain
        if (deviceType.equals(ThingType.Curtain1.getType())
                || deviceType.equals(ThingType.Curtain1New.getType())) {
            mCommand.setCommandValues(new CommandValues("", "0", ""));
        }
        //Virtual Device
        if (deviceType.equals(ThingType.VirtualDevice.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }
        if (deviceType.equals(ThingType.VinsmartSwitch1.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }
        //Area status
        if (deviceType.equals(ThingType.AreaStatus.getType())) {
            mCommand.setCommandValues(new CommandValues("", "indoor", ""));
        }

        //google home
        if (deviceType.equals(ThingType.GoogleHome.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }

        if (deviceType.equals(ThingType.SmartPlug.getType()) || deviceType.equals(ThingType.XiaomiPlug.getType()) || deviceType.equals(ThingType.VsmartPlug.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }


        if (deviceType.equals(ThingType.XiaomiGeneric1.getType())
                || deviceType.equals(ThingType.XiaomiGeneric2.getType())
                || deviceType.equals(ThingType.XiaomiGeneric3.getType())
                || deviceType.equals(ThingType.XiaomiGeneric4.getType())) {
            if (DeviceUtils.INSTANCE.isXiaomiCleanDevice(deviceEntity)) {
                mCommand.setCommandValues(new CommandValues("", "app_charge", ""));
            } else {
                mCommand.setCommandValues(new CommandValues("", "OFF", ""));
            }
        }

        if (deviceType.equals(ThingType.VinSmartDimmer.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }

        if (deviceType.equals(ThingType.VinsmartSiren.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }

        if (deviceType.equals(ThingType.ValveWaterGeekLink.getType())) {
            mCommand.setCommandValues(new CommandValues("", "OFF", ""));
        }

        if (deviceType.equals(ThingType.Irobot.getType())) {
            mCommand.setCommandValues(new CommandValues("", "dock", ""));
        }

        //Coordinator
        if (deviceType.equals(ThingType.Coordinator.getType()) || deviceType.equals(ThingType.CoordinatorEmber.getType())) {
            // Coordinators store two commands, voice then music, each on the first channel of its
            // list or an empty channel when the list is null or empty.
            Command mCoordinatorVoice = new Command();
            mCoordinatorVoice.setDeviceToken(mCommand.getDeviceToken());
            mCoordinatorVoice.setAssignmentToken(mCommand.getAssignmentToken());
            if (deviceEntity.getItemChannelLinkClass().getVoice() != null && deviceEntity.getItemChannelLinkClass().getVoice().size() > 0) {
                nameChannel = deviceEntity.getItemChannelLinkClass().getVoice().get(0);
                mCoordinatorVoice.setCommandValues(new CommandValues(nameChannel, "", ""));
            } else {
                mCoordinatorVoice.setCommandValues(new CommandValues("", "", ""));
            }

            Command mCoordinatorSound = new Command();
            mCoordinatorSound.setDeviceToken(mCommand.getDeviceToken());
            mCoordinatorSound.setAssignmentToken(mCommand.getAssignmentToken());

            if (deviceEntity.getItemChannelLinkClass().getMusic() != null && deviceEntity.getItemChannelLinkClass().getMusic().size() > 0) {
                nameChannel = deviceEntity.getItemChannelLinkClass().getMusic().get(0);
                mCoordinatorSound.setCommandValues(new CommandValues(nameChannel, "", ""));
            } else {
                mCoordinatorSound.setCommandValues(new CommandValues("", "", ""));
            }

            Type listCommandType = new TypeToken<List<Command>>() {
            }.getType();
            List<Command> commands = new ArrayList<>();
            commands.add(mCoordinatorVoice);
            commands.add(mCoordinatorSound);
            mMapCommand.put(token, mGson.toJson(commands, listCommandType));
        } else if (deviceType.equals(ThingType.Curtain2Layer.getType()) || deviceType.equals(ThingType.Curtain2LayerNew.getType())) {
            // Two-layer curtains need both channel lists; an empty one makes get(0) throw, so the
            // caller logs it and stores no command.
            String curtain1Channel = deviceEntity.getItemChannelLinkClass().getCommand1().get(0);
            String curtain2Channel = deviceEntity.getItemChannelLinkClass().getCommand2().get(0);

            Command mCurtain1 = new Command();
            mCurtain1.setDeviceToken(mCommand.getDeviceToken());
            mCurtain1.setAssignmentToken(mCommand.getAssignmentToken());
            mCurtain1.setCommandValues(new CommandValues(curtain1Channel, "0", ""));

            Command mCurtain2 = new Command();
            mCurtain2.setDeviceToken(mCommand.getDeviceToken());
            mCurtain2.setAssignmentToken(mCommand.getAssignmentToken());
            mCurtain2.setCommandValues(new CommandValues(curtain2Channel, "0", ""));

            Type listCommandType = new TypeToken<List<Command>>() {
            }.getType();
            List<Command> commands = new ArrayList<>();
            commands.add(mCurtain1);
            commands.add(mCurtain2);
            mMapCommand.put(token, mGson.toJson(commands, listCommandType));
        } else {
            // Types with no matching branch above store the command as the caller built it, with
            // no values set here.
            mMapCommand.put(token, mGson.toJson(mCommand));
        }
    }

    private void getListDevice() {
        showProcessDialog();
        String mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        String mUToken = AppTokenManager.getInstance().getHomeToken(getContext());
        // Requests page 0 with a size of 500, so only the first 500 assignments of the home are
        // loaded.
        Call<DeviceEntityResponse> responseCall = ApiUtils.getDeviceService().getListAssignments(mAccessToken, mUToken, 0, 500);
        LogUtils.d("URL deviceApi: " + responseCall.request().url());
        ApiCallListener.callApi(getActivity(), responseCall, API_NAME_GET_LIST_DEVICE, new ApiResponseListener<DeviceEntityResponse>() {
            @Override
            public void success(String requestName, DeviceEntityResponse response) {
                // The flag is set before the checks, so an empty or malformed response still
                // counts as a completed call for the observer.
                isCallDevice = true;
                if (response == null || response.getData() == null) {
                    showError(getString(R.string.service_error));
                    return;
                }
                List<DeviceEntity> lstDeviceResponse = response.getData().getAssignmentList();
                // An empty assignment list or missing icon types counts as a service error, since
                // tiles cannot be typed without them.
                if (lstDeviceResponse.isEmpty() || mDeviceTypes == null || mDeviceTypes.isEmpty()) {
                    showError(getString(R.string.service_error));
                    return;
                }

                // Assignments are enriched with the room list and icon types before use.
                List<DeviceEntity> lstDeviceUpdate = getUpdateAreaAndDeviceType(lstDeviceResponse, getListAreaRooms(), mDeviceTypes);

                dismissProcessDialog();

                initData(lstDeviceUpdate);
            }

            @Override
            public void error(String requestName, String message) {
                isCallDevice = false;
                showError(message);
            }

            @Override
            public void failure(String requestName, String message) {
                isCallDevice = false;
                showError(message);
            }

            @Override
            public void refreshTokenCompleted(String requestName) {
                // After a token refresh only this request is retried, and it starts again from
                // scratch.
                if (API_NAME_GET_LIST_DEVICE.equals(requestName)) {
                    getListDevice();
                }
            }
        });
    }

    private void initData(List<DeviceEntity> mDeviceEntityList) {
        // Reload the persistence and coordinator devices
        mListDevice = mDeviceEntityList;

        // initData is called only after a successful response, where isCallDevice is already true,
        // so that call always takes the else branch.
        if (mListDevice == null && !isCallDevice) {
            getListDevice();
        } else {
            // SERIAL_EXECUTOR runs the scans one at a time, so a scan started by the observer and
            // one started by the fetch never overlap; the later one overwrites what it finds.
            new ConfigNxpDevice().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mDeviceEntityList);
            if (!isDeviceChecked) {
                initDeviceAllow();
                isDeviceChecked = true;
            }
        }
    }

    private void updateNumDevice(int num) {
        if (mTxtNumDevice != null) {
            // A count of 3 shows "(3)"; zero shows nothing, and zero or less also brings back the
            // add layout.
            if (num != 0)
                mTxtNumDevice.setText("(" + num + ")");
            else
                mTxtNumDevice.setText("");
        }

        showCardAddDevice(num <= 0);
    }

    /**
     * Unlike updateNumDevice, this never toggles the add card; callers do that.
     */
    private void updateNumAuto(int num) {
        if (mTxtNumAuto != null) {
            if (num != 0)
                mTxtNumAuto.setText("(" + num + ")");
            else mTxtNumAuto.setText("");
        }
    }

    /**
     * Scans a device list on a background thread for the persistence device, filtered more
     * strictly when the home token equals VIN_HOME_TOKEN, and for the first Coordinator or
     * CoordinatorEmber device. A field is written only when a match is found, so an earlier match
     * survives a later list that lacks one.
     */
    private final class ConfigNxpDevice extends AsyncTask<List<DeviceEntity>, Void, Void> {

        @Override
        protected Void doInBackground(List<DeviceEntity>... lists) {
            // Only the first list passed to executeOnExecutor is read; every call site passes
            // exactly one.
            List<DeviceEntity> deviceEntities = lists[0];
            if (deviceEntities != null && deviceEntities.size() > 0) {

                List<DeviceEntity> persistence, coordinator;
                if (mHomeToken.equals(VIN_HOME_TOKEN)) {
                    persistence = Stream.of(deviceEntities)
                            .filter(deviceEntity -> deviceEntity != null && PERSISTENCE_GW_TOKEN.equals(deviceEntity.getDeviceToken()) && ThingType.Persistence.getType().equals(deviceEntity.getDeviceTypeToken())).toList();
                } else {
                    persistence = Stream.of(deviceEntities).filter(deviceEntity -> deviceEntity != null && ThingType.Persistence.getType().equals(deviceEntity.getDeviceTypeToken())).toList();
                }

                // The first persistence match wins when several exist; the same applies to
                // coordinators below.
                if (persistence != null && persistence.size() > 0)
                    mPersistenceDevice = persistence.get(0);

                coordinator = Stream.of(deviceEntities).filter(deviceEntity -> deviceEntity != null && (ThingType.Coordinator.getType().equals(deviceEntity.getDeviceTypeToken()) || ThingType.CoordinatorEmber.getType().equals(deviceEntity.getDeviceTypeToken()))
                ).toList();
                if (coordinator != null && coordinator.size() > 0)
                    mCoordinatorDevice = coordinator.get(0);
            }
            return null;
        }
    }
}

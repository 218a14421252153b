/*
 * Lets the user pick a device type to add, or scan a QR code that decides the type. The fragment
 * opens the scanner activity, then routes its result through QrCodeAddDeviceService into the
 * matching setup fragment. A tap on the grid goes to a per-type fragment instead. Gateway entries
 * also depend on stored gateway data, the current area and the first gateway device in the home,
 * all kept up to date by LiveData observers and area and role API calls. A background thread
 * broadcasts the phone's local IP, and any new thread interrupts the previous one.
 */
package com.galrelia.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.google.gson.JsonObject;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.adddevice.IQrCodeResult;
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService;
import com.galrelia.smarthome.service.adddevice.QrCodeResult;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp;
import com.galrelia.smarthome.service.model.DeviceTypeInfo;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.MqttUserData;
import com.galrelia.smarthome.service.nsd.GetIpSender;
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity;
import com.galrelia.smarthome.ui.device.addble.SensorTypeFragment;
import com.galrelia.smarthome.ui.device.addsmart.ControllerListFragment;
import com.galrelia.smarthome.ui.device.addsmart.SmartPlugListFragment;
import com.galrelia.smarthome.ui.device.addsmart.camera.ListCameraFragment;
import com.galrelia.smarthome.ui.device.gateway.ChooseConnectionGatewayFragment;
import com.galrelia.smarthome.ui.device.gateway.GatewayDetailFragment;
import com.galrelia.smarthome.ui.device.vinswitch.CurtainConfigFragment;
import com.galrelia.smarthome.ui.device.vinswitch.LightSwitchFragment;
import com.galrelia.smarthome.ui.device.vinswitch.SecuritySwitchFragment;
import com.galrelia.smarthome.ui.device.vinswitch.VinSwitchFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.SmartHomeThreadPool;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Fragment that owns the add-device menu grid and the QR-scan entry point, and hands off to the
 * per-type setup fragments.
 */
public class AddDeviceFragment extends BaseFragment implements View.OnClickListener,
        DeviceTypeBaseAdapter.ItemClickListener {

    /**
     * Behavior-type value meaning the screen was opened to replace an existing device; it
     * suppresses some automatic navigation and is passed on to a few child fragments.
     */
    public static final int TYPE_FROM_REPLACE_DEVICE_FRAGMENT = 0;
    private static final String DEVICE_TYPE = "device_type";
    private static final String BEHAVIOR_TYPE = "BEHAVIOR_TYPE";
    private static final String API_NAME_GET_HOME = "GetAreaApi";
    /**
     * The type constants from GATEWAY to SECURITY match the indices of STYLE1 and NAME_TYPE, so a
     * grid position can be compared with them directly in onItemClick.
     */
    private static final int GATEWAY = 0;
    private static final int SENSOR = 1;
    private static final int SWITCH = 2;
    private static final int CAMERA = 3;
    private static final int CONTROLLER = 4;
    private static final int LIGHT = 5;
    private static final int CURTAIN = 6;
    private static final int SOCKET = 7;
    private static final int SECURITY = 8;
    /**
     * Icon for each grid entry, in the same order as NAME_TYPE; its length sets how many entries
     * loadListDevice builds.
     */
    private static final int[] STYLE1 = {
            R.drawable.ic_gateway_st1, R.drawable.ic_sensor_st1, R.drawable.ic_switch_st1,
            R.drawable.ic_camera_smart_st1, R.drawable.ic_controller_st1,
            R.drawable.ic_light_smart_st1, R.drawable.ic_curtainer_st1,
            R.drawable.ic_socket_st1, R.drawable.ic_security_st1};
    /**
     * Request code used to recognise the scanner's answer in onActivityResult.
     */
    public static final int REQUEST_QRCODE_DEVICE = 103;
    private GridLayoutManager mGmDevice;
    /**
     * Only one IP-broadcast thread is kept; getIpGw, releaseThread and onDestroyView interrupt it
     * and clear this reference.
     */
    private Thread mGetIpThread;
    private QrCodeResultViewModel mQrCodeResultViewModel;
    private SimpleDraweeView mQrCode;
    private DeviceTypeBaseAdapter mDeviceTypeAdapter;
    private String mDeviceType;
    /**
     * First gateway-type device of the home, or null until the device observer finds one; it is
     * passed to GatewayDetailFragment.
     */
    private DeviceEntity mGatewayDevice;
    /**
     * Stays -1 unless arguments are present, so by default the fragment is not in replace mode.
     */
    private int typeBehavior = -1;
    /**
     * Starts from the area JSON stored by AppTokenManager and is replaced by each non-null value
     * the AreaViewModel emits.
     */
    private AreaEntity mAreaEntity;

    /**
     * Default English labels; loadListDevice overwrites this shared static array with localized
     * strings before building items.
     */
    private static String[] NAME_TYPE = {"Gateway", "Sensor", "Switch", "Camera", "Controller", "Smart Lighting", "Curtain", "Socket", "Other"};
    private DeviceViewModel mDeviceViewModel;

    /**
     * Factory that stores the device type token and behavior type in the arguments, where
     * onCreateView reads them back.
     */
    public static AddDeviceFragment newInstance(String deviceTypeToken, int type) {
        AddDeviceFragment fragment = new AddDeviceFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_TYPE, deviceTypeToken);
        args.putInt(BEHAVIOR_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initProgressDialog(getString(R.string.checking_connection), false);
        // Only on a fresh creation does the scanner open on its own, 500 ms later, so recreating
        // the fragment from saved state does not reopen it.
        if (savedInstanceState == null) {
            // popup qr code after 500ms
            SmartHomeThreadPool.THREAD_POOL_SMART_HOME_EXECUTOR
                    .schedule(AddDeviceFragment.this::startActivityQRCode, 500, TimeUnit.MILLISECONDS);
        }
    }


    private void startActivityQRCode() {
        Intent intent = new Intent(getContext(), QRCodeScannerActivity.class);
        // The scanner's answer comes back in onActivityResult under REQUEST_QRCODE_DEVICE.
        startActivityForResult(intent, REQUEST_QRCODE_DEVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);

        // Returning true consumes every touch on the root, so taps do not reach views lying under
        // this fragment.
        view.setOnTouchListener((v, event) -> true);

        setMarginStatusBar(view, R.id.height_status_bar);

        mQrCode = view.findViewById(R.id.btn_qrcode);
        mQrCode.setOnClickListener(this);

        View btnLeft = view.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(this);

        RecyclerView rvDevice = view.findViewById(R.id.rv_device);
        int numberColumn = getResources().getInteger(R.integer.column_add_device);
        mGmDevice = new GridLayoutManager(getContext(), numberColumn);
        rvDevice.setLayoutManager(mGmDevice);
        rvDevice.setHasFixedSize(true);
        rvDevice.addItemDecoration(new GridSpacingItemDecoration(numberColumn, (int) getResources().getDimension(R.dimen._10sdp), false));
        mDeviceTypeAdapter = new DeviceTypeBaseAdapter();
        mDeviceTypeAdapter.setItemClickListener(this);
        rvDevice.setAdapter(mDeviceTypeAdapter);

        // The home token picks both the area and the device list that are observed below.
        String mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        AreaViewModel areaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        String areaEntity = AppTokenManager.getInstance().getArea(requireContext());
        // Gson returns null for a null JSON string, so mAreaEntity can be null until the LiveData
        // emits an area; handleGateway relies on the NullPointerException catch for that case.
        AreaEntity areaDefault = mGson.fromJson(areaEntity, AreaEntity.class);
        mAreaEntity = areaDefault;
        LiveData<AreaEntity> areaLiveData = areaViewModel.getArea(mHomeToken);
        areaLiveData.observe(getViewLifecycleOwner(), mArea -> {
            if (mArea != null)
                mAreaEntity = mArea;
        });
        // Grid items are built 500 ms later through the handler, not inline.
        lazyDisplay();
        // Scoped to the activity, so a scan result set here can be read by the setup fragment that
        // is opened next.
        mQrCodeResultViewModel = new ViewModelProvider(getActivity()).get(QrCodeResultViewModel.class);
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        mDeviceViewModel.getDeviceHome(mHomeToken)
                .observe(this.getViewLifecycleOwner(),
                        deviceEntities -> {
                            if (deviceEntities == null) {
                                return;
                            }
                            // Keeps only gateway-type devices; the first match becomes
                            // mGatewayDevice, and an empty match leaves the previous value as it
                            // was.
                            List<DeviceEntity> deviceResultList = Stream.of(deviceEntities).filter(deviceEntity ->
                                    ThingType.Gateway.getType().equals(deviceEntity.getDeviceTypeToken())).toList();
                            if (deviceResultList != null && deviceResultList.size() > 0) {
                                DeviceEntity gateWayDevice = deviceResultList.get(0);
                                mGatewayDevice = gateWayDevice;
                            }
                        });
        // Refreshes the area, starts the role request and the IP broadcast, then loads and
        // animates the scan button.
        getLatestHome();
        getListRole(() -> null);
        getIpGw();
        setupGif();
        setVisibleAnim(true);
        // Read last, but still before any scan result can arrive; onActivityResult needs
        // mDeviceType and typeBehavior for a cancelled scan.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDeviceType = arguments.getString(DEVICE_TYPE);
            typeBehavior = arguments.getInt(BEHAVIOR_TYPE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the role and area requests again once the activity exists; both return early when
        // no gateway value is stored.
        getListRole();
        getLatestHome();
    }

    /**
     * Broadcasts a "getip" message holding this phone's local IP on a new thread, after
     * interrupting any thread still running from an earlier call.
     */
    private void getIpGw() {
        String ip = AppUtils.getLocalIpAddress();
        MsgGetIp ipGroupMsg = new MsgGetIp(1, ip, "getip");
        if (mGetIpThread != null) {
            mGetIpThread.interrupt();
            mGetIpThread = null;
        }
        // GetIpSender gets the Gson JSON of the message; the listener frees the thread on both
        // resolve success and failure.
        mGetIpThread = new Thread(new GetIpSender(getActivity(), "SendIp",
                mGson.toJson(ipGroupMsg), new NsdDiscoveryListener() {
            @Override
            public void onDiscoveryResolveSuccess() {
                releaseThread();
            }

            @Override
            public void onDiscoveryFail() {
                releaseThread();
            }
        }));
        mGetIpThread.start();
    }

    /**
     * Interrupts and forgets the current IP thread; calling it again when nothing is running does
     * nothing.
     */
    private void releaseThread() {
        if (mGetIpThread != null) {
            mGetIpThread.interrupt();
            mGetIpThread = null;
        }
    }

    /**
     * Delays the list build by 500 ms; when the base handler is null, nothing is scheduled.
     */
    private void lazyDisplay() {
        if (getMHandler() != null) {
            getMHandler().postDelayed(AddDeviceFragment.this::loadListDevice, 500);
        }
    }

    /**
     * Builds one DeviceTypeInfo per icon with id i + 1; for example index 3 gives id 4, the camera
     * icon and the camera label.
     */
    private void loadListDevice() {
        // The post is delayed, so the fragment may already be detached; without a context the
        // getString calls below would fail.
        if (getContext() == null) {
            return;
        }

        NAME_TYPE = new String[]{getString(R.string.gateway_menu), getString(R.string.sensor), getString(R.string.switch_label),
                getString(R.string.camera_menu), getString(R.string.controller_menu), getString(R.string.smartlighting_menu),
                getString(R.string.curtain), getString(R.string.socket_menu), getString(R.string.other_menu)};

        List<DeviceTypeInfo> items = new ArrayList<>();
        String typeIcon = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
        int[] typeIcons;
        // Every branch picks STYLE1, so the stored icon style does not change the result.
        switch (typeIcon) {
            case "1D":
                typeIcons = STYLE1;
                break;
            case "3D":
                typeIcons = STYLE1;
                break;
            default:
                typeIcons = STYLE1;
        }

        for (int i = 0; i < typeIcons.length; i++) {
            items.add(new DeviceTypeInfo(i + 1, 0, typeIcons[i], NAME_TYPE[i]));
        }
        // The view may have been destroyed during the 500 ms delay, and onDestroyView nulls the
        // adapter, hence both checks.
        if (!isDestroyed() && mDeviceTypeAdapter != null) {
            mDeviceTypeAdapter.addDatas(items);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the scan animation before the view is torn down.
        setVisibleAnim(false);
        super.onDestroyView();
        if (mGetIpThread != null) {
            mGetIpThread.interrupt();
            mGetIpThread = null;
        }
        // Releases the view-bound grid objects and detaches this fragment as the adapter's click
        // listener.
        mGmDevice = null;
        if (mDeviceTypeAdapter != null) {
            mDeviceTypeAdapter.setItemClickListener(null);
        }
        mDeviceTypeAdapter = null;
    }

    @Override
    protected boolean getDarkMode() {
        return isNightMode();
    }

    /**
     * The QR button opens the scanner again; the left button goes back one fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qrcode:
                startActivityQRCode();
                break;
            case R.id.btn_left:
                // pressed back
                backFragment(1);
                break;
        }
    }

    /**
     * Opens the setup flow for the tapped grid entry after a debounce and after clearing any
     * earlier scan state.
     */
    @Override
    public void onItemClick(int position) {
        Log.d(getName(), "onItemClick " + position);
        // Taps that come sooner than TIME_CLICK after the last accepted tap are ignored; only
        // accepted taps update the stored time.
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return;
        }
        setLastClickTime(SystemClock.elapsedRealtime());
        // Clears the shared scan result and the stored "qrcode" preference, so the chosen flow
        // starts without data from an earlier scan.
        if (mQrCodeResultViewModel != null) {
            mQrCodeResultViewModel.getResult().setValue(null);
        }
        PreferencesUtiles.removePref(getActivity(), "qrcode");
        Fragment fragment;
        switch (position) {
            // The gateway flow continues only when both isAdmin and isMember return false;
            // otherwise a permission error is shown.
            case GATEWAY:
                if (!isAdmin() && !isMember())
                    checkGatewayAvailable(position);
                else
                    showError(getString(R.string.gateway_action_permission_denied));
                break;
            case SENSOR:
                // start sensor type
                SensorTypeFragment sensorTypeFragment = new SensorTypeFragment();
                // Sensor, controller and socket screens are told whether this is a replace-device
                // flow; the other screens are not.
                sensorTypeFragment.setOpenFromReplaceDevice(typeBehavior == TYPE_FROM_REPLACE_DEVICE_FRAGMENT);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), sensorTypeFragment, R.id.content,
                        true);
                break;
            case SWITCH:
                // start switch
                fragment = new VinSwitchFragment();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, R.id.content,
                        true);
                break;
            case CAMERA:
                // start camera list
                fragment = ListCameraFragment.Companion.newInstance();
                // Camera uses the parent fragment manager, while the other entries use
                // getFragmentManager.
                FragmentUtils.INSTANCE.addFragment(getParentFragmentManager(), fragment, R.id.content,
                        true);
                break;
            case CONTROLLER:
                ControllerListFragment controllerListFragment = new ControllerListFragment();
                controllerListFragment.setOpenFromReplaceDevice(typeBehavior == TYPE_FROM_REPLACE_DEVICE_FRAGMENT);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), controllerListFragment, R.id.content,
                        true);
                break;
            case LIGHT:
                fragment = new LightSwitchFragment();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, R.id.content,
                        true);
                break;
            case CURTAIN:
                fragment = new CurtainConfigFragment();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, R.id.content,
                        true);
                break;
            case SOCKET:
                SmartPlugListFragment smartPlugListFragment = new SmartPlugListFragment();
                smartPlugListFragment.setOpenFromReplaceDevice(typeBehavior == TYPE_FROM_REPLACE_DEVICE_FRAGMENT);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), smartPlugListFragment, R.id.content,
                        true);
                break;
            // SECURITY is the last index, labelled with the "other" menu string.
            case SECURITY:
                fragment = new SecuritySwitchFragment();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, R.id.content,
                        true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK the scanned text is parsed, and any other result takes the fallback based
        // on the argument type.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_QRCODE_DEVICE:
                    // The scanner returns its decoded text under the "qr_code_result" extra.
                    String qrCode = data.getStringExtra("qr_code_result");
                    QrCodeAddDeviceService.INSTANCE.handleResult(getContext(), qrCode, new IQrCodeResult() {
                        @Override
                        public void onHandleSuccess(QrCodeResult qrCodeResult) {
                            String typeToken = qrCodeResult.getType();
                            // A type that is null, empty or Unknown ends in the unknown-device
                            // alert, and nothing is navigated to.
                            if (typeToken != null && !typeToken.isEmpty()
                                    && !ThingType.Unknown.getType().equals(qrCodeResult.getType())) {
                                if (mQrCodeResultViewModel == null) {
                                    AppUtils.showAlertMsg(
                                            getContext(),
                                            getString(R.string.notification),
                                            getString(R.string.unknown_error));
                                } else {
                                    // Stores the result in the activity-scoped view model before
                                    // navigating, so the next fragment can read the serial and
                                    // type.
                                    mQrCodeResultViewModel.getResult().setValue(qrCodeResult);
                                    // Gateway codes follow the same permission and availability
                                    // checks as tapping the gateway entry; every other type goes
                                    // to the screen chosen by startProperlyFragment, together with
                                    // the scanned serial.
                                    if (ThingType.Gateway.getType().equals(typeToken)) {
                                        if (!isAdmin() && !isMember())
                                            checkGatewayAvailable(GATEWAY);
                                        else
                                            showError(getString(R.string.gateway_action_permission_denied));
                                    }
                                    else {
                                        QrCodeAddDeviceService.INSTANCE
                                                .startProperlyFragment(typeToken, getFragmentManager(),
                                                        getActivity(), qrCodeResult.getSerial(), false
                                                );
                                    }
                                }
                            } else {
                                AppUtils.showAlertMsg(
                                        getContext(),
                                        getString(R.string.notification),
                                        getString(R.string.unknown_device));
                            }
                        }

                        @Override
                        public void onHandleFailed(String message) {
                            AppUtils.showAlertMsg(
                                    getContext(),
                                    getString(R.string.notification),
                                    message);
                        }
                    });
                    break;
            }
        }
        else {
            // The scan was not OK: with no type argument nothing happens.
            if (TextUtils.isEmpty(mDeviceType)) {
                return;
            }
            // Otherwise a result holding only the argument type is stored; for example,
            // newInstance(token, 1) followed by a cancelled scan opens the fragment for that token
            // with a null serial, while behavior type 0 only stores the result.
            mQrCodeResultViewModel.getResult().setValue(new QrCodeResult(mDeviceType, "", ""));
            if (typeBehavior == TYPE_FROM_REPLACE_DEVICE_FRAGMENT)
                return;
            QrCodeAddDeviceService.INSTANCE
                    .startProperlyFragment(mDeviceType, getFragmentManager(),
                            getActivity(), null, false
                    );
        }
    }

    /**
     * A missing or empty stored gateway value sends the user to choose a gateway connection;
     * otherwise the area decides the next screen.
     */
    private void checkGatewayAvailable(int postion) {
        String pass = AppTokenManager.getInstance()
                .getGatewayPw(getContext());
        if (pass == null || TextUtils.isEmpty(pass)) {
            handleGoScreenNotOpenHab(postion);
        } else {
            handleGoScreenAvailOpenHab(postion);
        }
    }

    /**
     * // 1. Gateway
     */
    private void handleGoScreenNotOpenHab(int postion) {
        // Only GATEWAY leads anywhere; other positions are ignored.
        switch (postion) {
            case GATEWAY:
                // start add gateway
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), ChooseConnectionGatewayFragment
                        .Companion.newInstance(DeviceUtils.GatewayCheckMode.Normal.getMode()), R.id.content,
                        true);
                break;
            default: break;
                //nothing
        }

    }

    /**
     * // 1. Gateway
     */
    private void handleGoScreenAvailOpenHab(int postion) {
        // A NullPointerException from handleGateway, such as a null area, becomes a system-error
        // message rather than a crash.
        switch (postion) {
            case GATEWAY:
                // start Gateway
                try {
                    handleGateway();
                } catch (NullPointerException e) {
                    showError(getString(R.string.system_error));
                }
                break;
            default: break;
            //nothing
        }

    }

    /**
     * Reads the gateway id from the current area, so mAreaEntity must be set before this runs.
     */
    private void handleGateway() throws NullPointerException {
        String gatewayId = mAreaEntity.getGatewayId();
        // With no gateway id the connection chooser replaces this fragment; with an id the gateway
        // detail is added on top, using the observed gateway device, which may still be null.
        if (gatewayId == null || TextUtils.isEmpty(gatewayId)) {
            FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), ChooseConnectionGatewayFragment
                    .Companion.newInstance(DeviceUtils.GatewayCheckMode.Normal.getMode()), R.id.content,
                    true);
        } else {
            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), GatewayDetailFragment.Companion.newInstance(mGatewayDevice),
                    R.id.content,
                    true);
        }
    }

    /**
     * The event bus delivers on the posting thread; a dimension-change message rebuilds the grid
     * items after the usual delay.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = false)
    public void onMessageEvent(final Message message) {
        switch (message.what) {
            case ParamsConstant.TYPE_DIMENSION_CHANGE:
                lazyDisplay();
                break;
            default:
        }
    }

    @Override
    protected void doWhenLandscape() {
        updateLayout();
    }

    @Override
    protected void doWhenPortrait() {
        updateLayout();
    }

    /**
     * Takes the column count from resources again, so the grid follows the orientation; it needs
     * mGmDevice, which is set only while the view exists.
     */
    private void updateLayout() {
        int numberColumn = getResources().getInteger(R.integer.column_add_device);
        mGmDevice.setSpanCount(numberColumn);
        mGmDevice.requestLayout();
    }

    /**
     * Fetches the current area, saves it and pushes it into the AreaViewModel that the
     * onCreateView observer watches.
     */
    private void getLatestHome() {
        if (getContext() == null || !isAdded()) {
            return;
        }

        // Skips the request when the stored gateway value is empty.
        if (AppTokenManager.getInstance().getGatewayPw(getContext()).isEmpty()) {
            return;
        }

        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        Call<GetAreaEntityResponse> callApi = ApiUtils.getAreaService().getArea(accessToken,
                homeToken);
        LogUtils.d("URL AreaApi: " + callApi.request().url());

        ApiCallListener.callApi(getActivity(), callApi, API_NAME_GET_HOME,
                new ApiResponseListener<GetAreaEntityResponse>() {
                    @Override
                    public void success(String requestTag, GetAreaEntityResponse response) {
                        // The response can arrive after the fragment has left, so the checks are
                        // made before touching context or view models.
                        if (!isAdded() || isDetached() || response == null) {
                            return;
                        }
                        AreaEntity areaEntity = response.getData();
                        if (areaEntity == null || !isAdded() || isDetached()) {
                            return;
                        }
                        // The area's gateway id is saved as the value later read by getGatewayPw,
                        // so checkGatewayAvailable and these early returns see it.
                        AppTokenManager.getInstance().setGatewayPw(getContext(), areaEntity.getGatewayId());
                        AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(areaEntity));
                        AreaViewModel areaViewModel =
                                new ViewModelProvider(AddDeviceFragment.this).get(AreaViewModel.class);
                        // Updating the view model makes the area observer replace mAreaEntity with
                        // this area.
                        areaViewModel.updateAreaEntity(areaEntity, null);
                    }

                    @Override
                    public void error(String requestTag, String message) {
                        LogUtils.d("GetAreaApi error: " + message);
                    }

                    @Override
                    public void failure(String requestTag, String message) {
                        LogUtils.d("GetAreaApi failure: " + message);
                    }

                    @Override
                    public void refreshTokenCompleted(String requestTag) {
                        // After a token refresh the area request is sent again, but only when the
                        // refresh was for this request's tag.
                        if (API_NAME_GET_HOME.equals(requestTag)) {
                            getLatestHome();
                        }
                    }
                });
    }

    /**
     * Loads the animated barcode asset into the QR button and starts it as soon as Fresco sets the
     * final image.
     */
    private void setupGif() {
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                animatable.start();
            }
        };

        Uri uri = Uri.parse("asset:///bar_code.gif");
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setControllerListener(controllerListener)
                .build();
        mQrCode.setController(controller);
    }

    /**
     * Starts or stops the button animation; before the image has loaded there is no animatable,
     * and the resulting NullPointerException is only logged.
     */
    private void setVisibleAnim(boolean visible) {
        try {
            Animatable animatable = mQrCode.getController().getAnimatable();
            if (visible)
                animatable.start();
            else
                animatable.stop();
        } catch (NullPointerException e) {
            LogUtils.e("Anim null");
        }
    }

    /**
     * Loads the role list, saves it and stores the MQTT user and password decrypted for the
     * current home, then starts the IP thread.
     */
    private void getListRole() {
        if (getContext() == null || !isAdded()) {
            return;
        }

        if (AppTokenManager.getInstance().getGatewayPw(getContext()).isEmpty()) {
            return;
        }

        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        // The role request is sent with an empty JSON body.
        Call<ListRoleResponse> callApi = ApiUtils.getUserService().getListRole(accessToken, new JsonObject());

        ApiCallListener.callApi(getActivity(), callApi, "ListRole", new ApiResponseListener<ListRoleResponse>() {
            @Override
            public void success(String requestTag, ListRoleResponse response) {
                // Nothing is stored unless the data is non-null and the fragment is still added.
                if (response != null && response.getData() != null && isAdded()) {
                    List listMqttUser = response.getData();
                    UserPreferencesUtils.setListRoleData(getContext(), listMqttUser);
                    MqttUserData mqttUserData =
                            DeviceUtils.INSTANCE.decryptMqttAccount(
                                    listMqttUser,
                                     AppTokenManager.getInstance().getHomeToken(getContext())
                            );

                    AppTokenManager.getInstance().setOpenHabPw(getContext(), mqttUserData.getPw());
                    AppTokenManager.getInstance().setOpenHabUser(getContext(), mqttUserData.getUser());
                    LogUtils.e("getListRole " + mqttUserData.getUser());
                     startThreadGetIp();
                }
            }

            // Errors and failures are ignored, so the stored role data and MQTT account keep their
            // previous values.
            @Override
            public void error(String requestTag, String message) {

            }

            @Override
            public void failure(String requestTag, String message) {

            }
        });
    }
}

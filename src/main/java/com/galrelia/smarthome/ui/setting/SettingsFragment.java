/*
 * Builds the settings screen: rows that open child screens inside R.id.content, inline pickers for
 * theme and device icon style, a language bottom menu, the account header and logout. onCreateView
 * wires the views, fills the three picker adapters from fixed lists, marks the stored choices, and
 * then asks the server for account data while the copy kept in preferences is shown. The LED
 * configuration row depends on shared state: the gateway value in gwId and the first coordinator
 * found among the home's devices. The device observer, the device list API and the gateway add and
 * delete events all update that state. Picker choices are written to preferences and applied
 * either by restarting the activity or by posting an EventBus message. Fingerprint support chains
 * biometric authentication, a phone-state permission request and a registration API call, and
 * stores the returned hash as JSON.
 */
package com.galrelia.smarthome.ui.setting;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.event.device.MsgAddDevice;
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.setting.IconTypeInfo;
import com.galrelia.smarthome.service.model.setting.LangInfo;
import com.galrelia.smarthome.service.model.setting.ThemeInfo;
import com.galrelia.smarthome.service.model.user.FingerPrint;
import com.galrelia.smarthome.service.model.user.FingerPrintResponse;
import com.galrelia.smarthome.service.model.user.FirebaseData;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.service.security.IFingerHashService;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.deploy.DeployInterface;
import com.galrelia.smarthome.ui.deploy.deployer.DeployerFragment;
import com.galrelia.smarthome.ui.deploy.filter.ProjectFilterFragment;
import com.galrelia.smarthome.ui.deploy.operator.OperatorFragment;
import com.galrelia.smarthome.ui.deploy.returnhome.ReturnHomeFragment;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.setting.cleantemporarydata.CleanTemporaryDataBottomSheet;
import com.galrelia.smarthome.ui.setting.favdevc.FavouriteDeviceFragment;
import com.galrelia.smarthome.ui.setting.favmode.FavouriteModeFragment;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeFragment;
import com.galrelia.smarthome.ui.setting.invitation.InviteMessageFragment;
import com.galrelia.smarthome.ui.setting.led.CoordinatorSettingFragment;
import com.galrelia.smarthome.ui.setting.manadevice.DeviceManagementFragment;
import com.galrelia.smarthome.ui.setting.notification.NotificationFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.ExpandableHeightListView;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LocaleLanguage;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.NightModeHelper;
import com.galrelia.smarthome.utils.PermissionUtil;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.ThemeHelper;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * The fragment itself is the listener for the three picker adapters, the biometric library and the
 * permission helper, so each result comes back into one of the override methods below.
 */
public class SettingsFragment extends BaseFragment
        implements View.OnClickListener, LangBaseAdapter.LanguageChange, ThemeBaseAdapter.ThemeChange, IconTypeAdapter.IconTypeChange, BiometricCallback, PermissionUtil.PermissionResult {

    private static final String TAG = "SettingsFragment";
    /**
     * Tag under which the logout confirmation dialog is shown.
     */
    public static final String API_NAME_LOGOUT = "Logout";

    private ExpandableHeightListView mListLang;
    private LangBaseAdapter mLangAdapter;
    private ExpandableHeightListView mListTheme;
    private ThemeBaseAdapter mThemeAdapter;

    private ExpandableHeightListView mListIconType;
    private IconTypeAdapter mIconTypeAdapter;

    private SimpleDraweeView mUserAvatar;


    private Switch mTouchSwitch;
    private TextView mUserName;
    private TextView mUserLevel;
    private RelativeLayout mTouchId;

    private RelativeLayout mFaceId;

    /**
     * Backing data for the language adapter; the positions in this list are the values passed to
     * setSelectLanguage.
     */
    private List<LangInfo> mLangInfos;

    private List<ThemeInfo> mThemeInfos;

    private List<IconTypeInfo> mIconTypeInfos;

    private ImageView mNavLang;

    private ImageView mNavTheme;

    private ImageView mNavDeviceIcon;

    private Button mBtnLogout;
    /**
     * Loaded after the first layout pass; the show methods leave their lists hidden while it is
     * still null.
     */
    private Animation mDropDownAnim;
    private NightModeHelper mNightModeHelper;
    private AccountViewModel mAccountViewModel;

    // fingerprint set up
    private BiometricManager mBiometricManager;
    /**
     * Stores and reads the fingerprint record as a JSON string.
     */
    private IFingerHashService mFingerHashService;
    /**
     * The LED configuration row. The device checks show it only when a coordinator is known, the
     * user is owner or admin, and gwId is non-empty.
     */
    private View rlLedConfig;
    /**
     * First coordinator device found in the home. It stays null until the device observer or
     * getListDevice finds one, and clicks on the LED row are ignored while it is null.
     */
    private DeviceEntity mCoordinatorDevice;
    /**
     * Gateway value read from AppTokenManager. It starts empty, so every isEmpty check that hides
     * the LED row holds before it is read.
     */
    private String gwId = "";

    /**
     * Created only for owners and admins, inside onCreateView.
     */
    private DeviceViewModel mDeviceViewModel;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created here so setupLang, setupTheme and setupIconType can clear and
        // refill them each time the view is rebuilt.
        mLangInfos = new ArrayList<>();
        mThemeInfos = new ArrayList<>();
        mIconTypeInfos = new ArrayList<>();

        // Requires the fragment to be attached, because getActivity is dereferenced directly.
        mFingerHashService = new com.galrelia.smarthome.service.security.SecurityManager(getActivity().getApplicationContext());
        mNightModeHelper = new NightModeHelper(getActivity());

        // Read before onCreateView so showSettingLed sees the current gateway value on the first
        // layout.
        gwId = AppTokenManager.getInstance().getGatewayPw(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Hides the shared header bar and back button and applies only the status bar margin.
        setupHeader(v);

        // Must be assigned before showSettingLed runs further down, because that method
        // dereferences it.
        rlLedConfig = v.findViewById(R.id.rl_config_led);

        mTouchId = v.findViewById(R.id.rl_touch_id);
        mTouchSwitch = v.findViewById(R.id.onoff_touch_id);

        mFaceId = v.findViewById(R.id.rl_face_id);

        v.findViewById(R.id.rl_account).setOnClickListener(this);
        v.findViewById(R.id.rl_invitations).setOnClickListener(this);
        rlLedConfig.setOnClickListener(this);
        // deploy, operator
        if (isDeploy() || isOperator()) {
            // The transfer row is offered to deploy and operator roles; onClick picks the target
            // fragment by role.
            v.findViewById(R.id.rl_transfer_home).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rl_transfer_home).setOnClickListener(this);
        } else {
            v.findViewById(R.id.rl_transfer_home).setVisibility(View.GONE);
        }
        // operator
        if (isOperator()) {
            // Only operators get the return-home row.
            v.findViewById(R.id.rl_return_home).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rl_return_home).setOnClickListener(this);
        } else {
            v.findViewById(R.id.rl_return_home).setVisibility(View.GONE);
        }
        v.findViewById(R.id.rl_my_home).setOnClickListener(this);
        v.findViewById(R.id.rl_notification).setOnClickListener(this);
        v.findViewById(R.id.rl_fav_mode).setOnClickListener(this);
        v.findViewById(R.id.rl_fav_device).setOnClickListener(this);
        v.findViewById(R.id.rl_devices).setOnClickListener(this);
        v.findViewById(R.id.rl_language).setOnClickListener(this);
        v.findViewById(R.id.rl_clear_temporary_data).setOnClickListener(this);
        v.findViewById(R.id.rl_theme).setOnClickListener(this);
        v.findViewById(R.id.rl_device_icon).setOnClickListener(this);

        // Sets the first visibility from role and gwId. The device observer below may change it
        // once devices arrive.
        showSettingLed();

        v.findViewById(R.id.support).setOnClickListener(this);

        mUserAvatar= v.findViewById(R.id.img_user);
        mUserName = v.findViewById(R.id.user_name);
        mUserLevel = v.findViewById(R.id.level);
        mBtnLogout = v.findViewById(R.id.btn_logout);
        mBtnLogout.setOnClickListener(this);
        mNavLang = v.findViewById(R.id.nav_lang);
        mNavTheme = v.findViewById(R.id.nav_theme);
        mNavDeviceIcon = v.findViewById(R.id.nav_device_icon);

        mListLang = v.findViewById(R.id.list_lang);
        mListLang.setExpanded(true);
        // The adapter must exist before setupLang runs, because setupLang pushes the language list
        // into it.
        mLangAdapter= new LangBaseAdapter();
        mLangAdapter.setLanguageChange(this);
        mListLang.setAdapter(mLangAdapter);

        mListTheme = v.findViewById(R.id.list_theme);
        mListTheme.setExpanded(true);
        mThemeAdapter = new ThemeBaseAdapter();
        mThemeAdapter.setLanguageChange(this);
        mListTheme.setAdapter(mThemeAdapter);

        mListIconType = v.findViewById(R.id.list_icon_type);
        mListIconType.setExpanded(true);
        mIconTypeAdapter = new IconTypeAdapter();
        mIconTypeAdapter.setIconTypeChange(this);
        mListIconType.setAdapter(mIconTypeAdapter);

        // Deferred to the view's message queue. Until this runs, mDropDownAnim is null and taps on
        // the theme or icon rows do not open those lists. The context check covers a fragment that
        // detached before the post ran.
        v.post(() -> {
            if (getContext() != null && getResources() != null) {
                mDropDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.down_from_top);
            }
        });

        handleFingerPrint();

        // The adapters are filled before the selections are marked, because the check methods pick
        // positions in these lists.
        setupLang();
        setupTheme();
        setupIconType();

        checkLangSelected();

        checkThemeSelected();

        checkIconTypeSelected();

        // Hides or shows the device management row by role.
        checkItemDisplayForMember(v);

        // Only owners and admins observe the home's devices to locate a coordinator for the LED
        // row.
        if (isOwnerOrAdmin()) {
            String tokenHome = AppTokenManager.getInstance().getHomeToken(getContext());
            //show coordinator
            mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
            mDeviceViewModel.getDeviceHome(tokenHome).observe(getViewLifecycleOwner(), deviceEntities -> {
                // An empty or missing device list from the view model, or a detached fragment,
                // falls through to the else branch and getListDevice fetches the list from the API
                // instead.
                if (deviceEntities != null && !deviceEntities.isEmpty() && isAdded()) {
                    // Read again because a gateway may have been added since onCreate.
                    gwId = AppTokenManager.getInstance().getGatewayPw(requireContext());
                    // Keeps devices whose type token matches either coordinator type; a null token
                    // is dropped before the comparison.
                    List<DeviceEntity> coordinatorList = Stream.of(deviceEntities)
                            .filter(deviceEntity -> deviceEntity.getDeviceTypeToken() != null && (ThingType.Coordinator.getType().equals(deviceEntity.getDeviceTypeToken()) || ThingType.CoordinatorEmber.getType().equals(deviceEntity.getDeviceTypeToken())))
                            .toList();
                    // The role is checked again because this observer stays active while the role
                    // can change. For example, a list with one coordinator but an empty gwId still
                    // hides the row.
                    if (coordinatorList == null || coordinatorList.isEmpty() || !isOwnerOrAdmin() || gwId.isEmpty()) {
                        rlLedConfig.setVisibility(View.GONE);
                    } else {
                        rlLedConfig.setVisibility(View.VISIBLE);
                        // Only the first coordinator is used when a home has several.
                        mCoordinatorDevice = coordinatorList.get(0);
                    }
                } else {
                    getListDevice(tokenHome);
                }
            });
        }
        //demo account
        if (isDemoAccount()) {
            // Demo accounts cannot open the home settings row.
            v.findViewById(R.id.rl_my_home).setVisibility(View.GONE);
        }

        // Must run before a logout can be confirmed, because onConfirmed returns early while
        // mAccountViewModel is null.
        initVm();
        // Starts the server refresh. Meanwhile onViewCreated shows the cached user data so the
        // header is filled straight away.
        getAccountInfo();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cached copy is shown at once; getAccountInfo overwrites it when the server answers.
        UserData userData = UserPreferencesUtils.getUserData(getContext());
        if (userData != null) {
            displayAccInfo(userData);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a Wi-Fi reconnection triggers a refresh; losing the connection does nothing here.
        setNetworkChangeListener(new NetworkChangeListener() {
            @Override
            public void handleWifiConnected() {
                // Roles are reloaded first because the role label in displayAccInfo and the rule
                // in showSettingLed both read the role checks. The lambda returns null because the
                // callback type needs a return value.
                getListRole(() -> {
                    getAccountInfo();
                    showSettingLed();
                    return null;
                });
            }

            @Override
            public void handleWifiNotConnected() {

            }
        });
    }

    private void checkItemDisplayForMember(View v) {
        // The device management row is shown only to an owner who is not on a demo account; admins
        // and members do not see it.
        if (!isOwner() || isDemoAccount()) {
            v.findViewById(R.id.rl_devices).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.rl_devices).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Init view model
     */
    private void initVm() {
        // Scoped to this fragment, so it survives configuration changes and ends with the
        // fragment.
        mAccountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        mAccountViewModel.initRepo(getActivity());
        // Any emission, success or not, closes the progress dialog opened in logout and stops the
        // MQTT services.
        mAccountViewModel.actionLogout().observe(getViewLifecycleOwner(), success -> {
            dismissProcessDialog();
            stopAllMqttService();
        });
    }

    /**
     * String events are handled on the posting thread and switch the child screen to the favourite
     * mode or favourite device list; any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(@NonNull String message) {
        if ("transit_to_scene_fav".equals(message)) {
            FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new FavouriteModeFragment(), R.id.content, true);

        } else if ("transit_to_device_fav".equals(message)) {
            FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new FavouriteDeviceFragment(), R.id.content, true);
        }
    }
    /**
     * Runs on the posting thread. Any exception thrown while touching the view is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgDeleteDevice message) {
        if (message.isSuccess()) {
            // The GateWay was deleted
            if (ThingType.Gateway.getType().equals(message.getDeviceTypeToken())) {
                try {
                    // Deleting the gateway clears gwId, so later showSettingLed calls keep the LED
                    // row hidden.
                    rlLedConfig.setVisibility(View.GONE);
                    gwId = "";
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Queued onto the main thread. A new gateway hides the row for now and reloads gwId. The row
     * comes back only when showSettingLed or a device result runs again with a coordinator known.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MsgAddDevice message) {
        if (message.isAdded()) {
            // The GateWay was added
            if (ThingType.Gateway.getType().equals(message.getDeviceType())) {
                try {
                    rlLedConfig.setVisibility(View.GONE);
                    gwId = AppTokenManager.getInstance().getGatewayPw(requireContext());
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce shared with the base class: a click within TIME_CLICK of the previous one is
        // dropped. For example, a last click at 5000 ms and this one at 5100 ms is ignored
        // whenever TIME_CLICK is above 100 ms.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        // Stamped before dispatch, so even a click that then returns early, like the LED row with
        // no coordinator, restarts the debounce window.
        setLastClickTime(SystemClock.elapsedRealtime());
        switch (v.getId()) {
            case R.id.rl_clear_temporary_data:
                CleanTemporaryDataBottomSheet cleanTemporaryDataBottomSheet = new CleanTemporaryDataBottomSheet();
                cleanTemporaryDataBottomSheet.setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
                // Shown on the activity's fragment manager rather than the child manager, with an
                // empty tag.
                cleanTemporaryDataBottomSheet.show(getActivity().getSupportFragmentManager(), "");
                break;
            case R.id.btn_logout:
                // Checks the network and asks for confirmation before anything is sent.
                logout();
                break;
            case R.id.rl_account:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new AccountSettingFragment(), R.id.content, true);
                break;
            case R.id.rl_language:
                toggleListLang();
                break;
            case R.id.rl_theme:
                toggleListTheme();
                break;
            case R.id.rl_device_icon:
                toggleListDeviceIcon();
                break;
            case R.id.rl_my_home: {
                // Deploy, operator and sale roles pick a project instead of editing a home. The
                // filter gets deployInterface so it can close itself or come back here.
                if (isDeploy() || isOperator() || isSale()) {
                    ProjectFilterFragment fragment = new ProjectFilterFragment();
                    fragment.callback = deployInterface;
                    fragment.setFromSetting(true);
                    FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), fragment, R.id.content, true);
                } else {
                    FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new SettingMyHomeFragment(), R.id.content, true);
                }
                break;
            }
            case R.id.rl_invitations:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new InviteMessageFragment(), R.id.content, true);
                break;
            case R.id.rl_notification:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new NotificationFragment(), R.id.content, true);
                break;
            case R.id.rl_fav_mode:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new FavouriteModeFragment(), R.id.content, true);
                break;
            case R.id.rl_fav_device:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new FavouriteDeviceFragment(), R.id.content, true);
                break;
            case R.id.rl_devices: {
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new DeviceManagementFragment(), R.id.content, true);
                break;
            }
            case R.id.rl_config_led: {
                // No coordinator found yet, so the click does nothing.
                if (mCoordinatorDevice == null) {
                    return;
                }
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), CoordinatorSettingFragment.Companion.newInstance(mCoordinatorDevice), R.id.content, true);
                break;
            }
            case R.id.rl_transfer_home:
                BaseFragment fragment;
                // The row is visible only to deploy or operator roles, so the else branch serves
                // operators.
                if (isDeploy()) {
                    fragment = new DeployerFragment();
                    ((DeployerFragment) fragment).setCallback(deployInterface);
                } else {
                    fragment = new OperatorFragment();
                    ((OperatorFragment) fragment).setCallback(deployInterface);
                }
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), fragment, R.id.content, true);
                break;
            case R.id.rl_return_home:
                ReturnHomeFragment returnHomeFragment = new ReturnHomeFragment();
                // deployInterface lets the return-home screen pop back to this list.
                returnHomeFragment.callback = deployInterface;
                ReturnHomeFragment.Companion.setRequestedHomeInfo(false);
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), returnHomeFragment, R.id.content, true);

                break;
            case R.id.support:
                FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), new SupportFragment(), R.id.content, true);
                break;
        }
    }

    private void removeTransferFragment() {
        // Removes whichever child currently fills R.id.content; deployInterface calls this when a
        // null home token comes back.
        getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentById(R.id.content)).commit();
    }

    private void showSettingLed() {
        // Hides the row for members or when there is no gateway value; otherwise it shows the row
        // and binds the click again. It does not check for a coordinator, so the row can be
        // visible while mCoordinatorDevice is null, and then a click does nothing.
        if (isMember() || gwId.isEmpty()) {
            rlLedConfig.setVisibility(View.GONE);
        } else {
            rlLedConfig.setVisibility(View.VISIBLE);
            rlLedConfig.setOnClickListener(this);
        }
    }

    /**
     *Settings -> Logout
     */
    private void logout() {
        // Without a network connection no logout is attempted, and an alert says why.
        if (!AppUtils.isConnectedToNetwork(requireContext())) {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.internet_disconnected));
            return;
        }
        final ChooseDialog dialog = ChooseDialog.newInstance(getString(R.string.logout), getString(R.string.logout_confirm));
        dialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                // Handles a confirm that arrives before initVm has created the view model.
                if (mAccountViewModel == null) return;
                initProgressDialog(getString(R.string.processing), false);
                // The actionLogout observer set up in initVm dismisses this dialog once the view
                // model reports back.
                showProcessDialog(false, true, 10000L, getString(R.string.logout_fail));
                mAccountViewModel.doLogout();
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
        // Shown through the fragment manager that holds this fragment, not the child manager used
        // for R.id.content.
        dialog.show(getFragmentManager(), API_NAME_LOGOUT);
    }

    private void toggleListLang() {
        // The other two inline lists close first. Language then opens as a bottom menu rather than
        // the inline mListLang, and a pick there calls changeLang on the night mode helper.
        hideListTheme();
        hideListDeviceIcon();

        BottomMenuLanguageLayout.Companion.getInstance().setOnClick(view -> {
            mNightModeHelper.changeLang();
        }).show(getFragmentManager(), "");
    }

    private void toggleListTheme() {
        // Only one inline list is open at a time: the others close first, then this one flips.
        // isShown is false when any ancestor is hidden, so the list opens in that case.
        hideListLang();
        hideListDeviceIcon();
        if (mListTheme != null) {
            if (mListTheme.isShown()) {
                hideListTheme();
            } else {
                showListTheme();
            }
        }
    }

    private void toggleListDeviceIcon() {
        // Same one-open-at-a-time rule as toggleListTheme, applied to the icon style list.
        hideListLang();
        hideListTheme();
        if (mListIconType != null) {
            if (mListIconType.isShown()) {
                hideListDeviceIcon();
            } else {
                showDeviceIcon();
            }
        }
    }

    private void hideListLang() {
        // The arrow rotation shows the state: 90 degrees when collapsed, -90 when expanded.
        mNavLang.setRotation(90);
        mListLang.setVisibility(View.GONE);
    }

    private void showListLang() {
        // Does nothing until mDropDownAnim has loaded, so an early tap leaves the list closed and
        // its arrow unchanged.
        if (mDropDownAnim != null) {
            mNavLang.setRotation(-90);
            mListLang.startAnimation(mDropDownAnim);
            mListLang.setVisibility(View.VISIBLE);
        }
    }

    private void showListTheme() {
        // Same guard as showListLang: no animation loaded means no change.
        if (mDropDownAnim != null) {
            mNavTheme.setRotation(-90);
            mListTheme.startAnimation(mDropDownAnim);
            mListTheme.setVisibility(View.VISIBLE);
        }
    }

    private void hideListTheme() {
        mNavTheme.setRotation(90);
        mListTheme.setVisibility(View.GONE);
    }

    private void hideListDeviceIcon() {
        mNavDeviceIcon.setRotation(90);
        mListIconType.setVisibility(View.GONE);
    }

    private void showDeviceIcon() {
        // Same guard: while the animation is not loaded the icon list stays closed.
        if (mDropDownAnim != null) {
            mNavDeviceIcon.setRotation(-90);
            mListIconType.startAnimation(mDropDownAnim);
            mListIconType.setVisibility(View.VISIBLE);
        }
    }

    private void setupHeader(View v) {
        setMarginStatusBar(v, R.id.height_status_bar);
        v.findViewById(R.id.header_bar).setVisibility(View.GONE);
        v.findViewById(R.id.back).setVisibility(View.GONE);
    }



    private void handleFingerPrint() {
        boolean isSupported = AppUtils.isFingerprintAuthAvailable(getContext());
        if (!isSupported) {
            mTouchId.setVisibility(View.GONE);
        } else {
            mTouchId.setVisibility(View.GONE);
        }
    }

    private void startFingerAuth() {
        // Builds the biometric prompt and starts it with this fragment as the callback; the
        // results come back through the BiometricCallback methods below. mBiometricManager is
        // assigned only here, and onAuthenticationCancelled relies on it.
        mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build();

        mBiometricManager.authenticate(this);
    }

    private void setupLang() {
        // Rebuilds the list from scratch: it clears the list or creates it when null, then adds
        // English and Vietnamese. The adapter positions 0 and 1 are what checkLangSelected uses;
        // the numeric ids 1 and 2 are a separate value.
        if (null != mLangInfos) {
            mLangInfos.clear();
        }

        if (null == mLangInfos) {
            mLangInfos = new ArrayList<>();
        }

        mLangInfos.add(new LangInfo(1, "en", "English"));
        mLangInfos.add(new LangInfo(2, "vi", "Tiếng Việt"));
        mLangAdapter.addLangs(mLangInfos);
    }

    private void setupTheme() {
        if (null != mThemeInfos) {
            mThemeInfos.clear();
        }

        if (null == mThemeInfos) {
            mThemeInfos = new ArrayList<>();
        }

        // The order gives position 0 for light and 1 for dark, matching checkThemeSelected;
        // onThemeChange also treats 1 as dark.
        mThemeInfos.add(new ThemeInfo(1, R.color.bg_active, getString(R.string.light_theme)));
        mThemeInfos.add(new ThemeInfo(2, R.color.black, getString(R.string.dark_theme)));
        mThemeAdapter.addThemes(mThemeInfos);
    }
    private void setupIconType() {
        if (null != mIconTypeInfos) {
            mIconTypeInfos.clear();
        }

        if (null == mIconTypeInfos) {
            mIconTypeInfos = new ArrayList<>();
        }

        // These codes are stored under device_icon_type, and their order gives the positions 0, 1
        // and 2 that checkIconTypeSelected uses.
        mIconTypeInfos.add(new IconTypeInfo("1D", getString(R.string.style_1)));
        mIconTypeInfos.add(new IconTypeInfo("2D", getString(R.string.style_2)));
        mIconTypeInfos.add(new IconTypeInfo("3D", getString(R.string.style_3)));
        mIconTypeAdapter.addIconTypes(mIconTypeInfos);
    }

    private void checkLangSelected() {
        // A stored code selects the matching position; for example, vi gives 1. The loop does not
        // break, which is harmless because the codes are unique. A stored code that matches no
        // entry selects nothing.
        String currentLanguage = PreferencesUtiles.getSpString(getContext(), "language", "");
        if (!TextUtils.isEmpty(currentLanguage)) {
            for (int lang = 0; lang < mLangInfos.size(); lang++) {
                if (mLangInfos.get(lang).getLang().equals(currentLanguage)) {
                    updateSelectedLang(lang);
                }
            }
        } else {
            // With nothing stored, the device locale decides: en gives 0, and any other language,
            // for example fr, gives 1.
            if (Locale.getDefault().getLanguage().equals("en")) {
                updateSelectedLang(0);
            } else {
                updateSelectedLang(1);
            }
        }
    }

    private void checkThemeSelected() {
        // Returns without marking a theme when the fragment is detached.
        if (getActivity() == null) return;
        // Any stored value other than dark, including the light default, selects position 0.
        boolean isNightMode = "dark".equals(PreferencesUtiles.getSpString(getActivity().getApplicationContext(), "theme", "light"));
        updateSelectedTheme(isNightMode ? 1 : 0);
    }

    private void checkIconTypeSelected() {
        String iconType = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
        // 1D maps to 0 and 3D maps to 2; every other value, including 2D and the empty default,
        // maps to 1.
        int type = "1D".equals(iconType) ? 0 : "3D".equals(iconType)? 2 : 1;
        updateSelectedIconType(type);
    }

    private void updateSelectedLang(int position) {
        mLangAdapter.setSelectLanguage(position);
    }

    private void updateSelectedTheme(int position) {
        mThemeAdapter.setSelectTheme(position);
    }

    private void updateSelectedIconType(int position) {
        mIconTypeAdapter.setSelectIconType(position);
    }

    @Override
    public void onLanguageChange(String mLanguage) {
        // Saved first so the choice persists; the locale is then set on this fragment's resources
        // before changeLang is called on the helper.
        PreferencesUtiles.setSpString(getContext(), "language", mLanguage);
        LocaleLanguage.setLocale(mLanguage, getResources());
        mNightModeHelper.changeLang();


    }
    @Override
    public void onThemeChange(int theme) {
        // A theme value of 1 means dark. The preference is stored as
        // Configuration.UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO. Both branches apply the matching
        // theme name and restart the activity so every screen is redrawn with it.
        boolean isNightMode = theme == 1;
        PreferencesUtiles.setSpInt(getContext(), "theme", isNightMode? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        if (isNightMode) {
            ThemeHelper.applyTheme("dark", getActivity().getApplicationContext());
            mNightModeHelper.restartActivity();
        } else {
            ThemeHelper.applyTheme("light", getActivity().getApplicationContext());
            mNightModeHelper.restartActivity();
        }
    }

    private void updateTheme() {
    }

    private void refreshResource() {
            // Finishes the current activity and starts a fresh DashboardActivity.
            Intent intent = new Intent(getActivity(), DashboardActivity.class);
            getActivity().finish();
            startActivity(intent);
    }
    private void refreshNavMenu() {
        DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
    }

    @Override
    protected boolean getDarkMode() {
        // Reports no dark mode to the base class, whichever theme is chosen.
        return false;
    }

    @Override
    public void onIconTypeChange(String iconType) {
        // Saved first, then a Message with TYPE_DIMENSION_CHANGE is broadcast so subscribers can
        // react to the new style. This fragment's own Message handler ignores that what value.
        PreferencesUtiles.setSpString(getContext(), "device_icon_type", iconType);
        Message message = new Message();
        message.what = ParamsConstant.TYPE_DIMENSION_CHANGE;
        EventBus.getDefault().post(message);
    }

    // fingerprint set up
    @Override
    public void onSdkVersionNotSupported() {
        // Each failure callback shows an error toast with its own string resource; cancellation
        // below uses a warning toast instead.
        CustomToast.makeText(getActivity(), getString(R.string.biometric_error_sdk_not_supported), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        CustomToast.makeText(getActivity(), getString(R.string.biometric_error_hardware_not_supported), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        CustomToast.makeText(getActivity(), getString(R.string.biometric_error_fingerprint_not_available), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        CustomToast.makeText(getActivity(), getString(R.string.biometric_error_permission_not_granted), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        // The library's error text is shown as it is.
        CustomToast.makeText(getActivity(), error, Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onAuthenticationFailed() {
        CustomToast.makeText(getActivity(), getString(R.string.biometric_failure), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    @Override
    public void onAuthenticationCancelled() {
        CustomToast.makeText(getActivity(), getString(R.string.biometric_cancelled), Toast.LENGTH_LONG, CustomToast.TypeToast.WARNING).show();
        // Needs mBiometricManager, which only startFingerAuth sets.
        mBiometricManager.cancelAuthentication();

    }

    @Override
    public void onAuthenticationSuccessful() {
        handleAuthSuccess();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The fragment may be detached when the system error arrives; without an activity no toast
        // is shown.
        if (getActivity() == null) return;
        CustomToast.makeText(getActivity(), getString(R.string.biometric_failure), Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR).show();
    }

    private void handleAuthSuccess() {
        // A switch that is already checked means the user is turning fingerprint on, so permission
        // is requested and registration follows. Otherwise the stored hash is deleted and the
        // switch is forced off.
        if (mTouchSwitch.isChecked()) {
            askPermission();
        } else {
            mFingerHashService.deleteHash();
            mTouchSwitch.setChecked(false);
        }
    }

    private void callApiRegisterFinger() {
        // Skipped when the fragment is destroyed or detached, because the API helper needs the
        // activity.
        if (isDestroyed() || getActivity() == null) {
            return;
        }
        // The process dialog appears before the IMEI check. Registration needs a non-empty IMEI,
        // and an empty one ends in the unknown error message.
        showProcessDialog();
        String imei = AppUtils.getIMEI(getContext());
        if (TextUtils.isEmpty(imei)) {
            showErrorFinger(getString(R.string.unknown_error));
            return;
        }
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call call = ApiUtils.getUserService().registerFinger(accessToken, imei);
        // Success closes the dialog and validates the response. Error and failure both turn the
        // switch off and show the message.
        ApiCallListener.callApi(getActivity(), call, "API_SEND_FINGER", new ApiResponseListener<FingerPrintResponse>() {
            @Override
            public void success(String tag, FingerPrintResponse response) {
                dismissProcessDialog();
                handleResponseFinger(response);
            }

            @Override
            public void error(String tag, String message) {
                showErrorFinger(message);
            }

            @Override
            public void failure(String tag, String message) {
                showErrorFinger(message);
            }
        });
    }

    private void handleResponseFinger(FingerPrintResponse response) {
        // A missing response or data, or an empty hash below, counts as a service error.
        if (null == response || null == response.getData()) {
            showErrorFinger(getString(R.string.service_error));
            return;
        }

        FingerPrint finger = response.getData();
        if (TextUtils.isEmpty(finger.getHash())) {
            showErrorFinger(getString(R.string.service_error));
        } else {
            if (null != mFingerHashService) {
                // The current customer token is stored with the hash so the offline check in
                // handleInternetLogic can match it against the signed-in user.
                finger.setUserName(AppTokenManager.getInstance().getCustomerToken(getContext()));
                mFingerHashService.saveHash(getMGson().toJson(finger));
                mTouchSwitch.setChecked(true);
            } else {
                // Without a hash service nothing can be stored, so the switch is turned off with a
                // system error.
                showErrorFinger(getString(R.string.system_error));
            }
        }

    }

    private void showErrorFinger(String message) {
        // Every registration failure leaves the switch off.
        mTouchSwitch.setChecked(false);
        showError(message);
    }

    /**
     * Requests the phone state permission; once granted, the fingerprint is registered.
     */
    private void askPermission() {
        // onGrantedAll goes on to registration, and onError turns the switch back off.
        PermissionUtil permission = new PermissionUtil(this);
        permission.setPermissionResult(this);
        permission.requestPermission(new String[]{
                Manifest.permission.READ_PHONE_STATE,
        });

    }
    @Override
    public void onGrantedAll() {
        callApiRegisterFinger();
    }

    @Override
    public void onError() {
        mTouchSwitch.setChecked(false);
    }

    private void checkFingerRegistered() {
        // No stored hash, or JSON that parses to null, means the switch is off. Otherwise
        // handleInternetLogic checks whether the record is still valid.
        String fingerStr = mFingerHashService.getHash();
        if (TextUtils.isEmpty(fingerStr)) {
            mTouchSwitch.setChecked(false);
        } else {
            FingerPrint finger = getMGson().fromJson(fingerStr, FingerPrint.class);
            if (null == finger) {
                mTouchSwitch.setChecked(false);
            } else {
                handleInternetLogic(finger);
            }
        }
    }

    private void handleInternetLogic(FingerPrint finger) {
        if (finger == null) return;
        // When online, the server decides. When offline, the switch is on only if the stored user
        // name equals the current customer token and the hash is non-empty.
        if (isConnectedInternet()) {
            callApiCheckFinger(finger);
        } else {
            String user = AppTokenManager.getInstance().getCustomerToken(getContext());
            if (finger.getUserName().equals(user) && !TextUtils.isEmpty(finger.getHash())) {
                mTouchSwitch.setChecked(true);
            } else {
                mTouchSwitch.setChecked(false);
            }
        }
    }

    private void callApiCheckFinger(FingerPrint finger) {
        if (finger == null || getActivity() == null) return;
        Call call = ApiUtils.getUserService().checkFinger(finger);
        // A null response or data turns the switch off; otherwise the switch takes the server's
        // Boolean. Error and failure leave the switch as it was.
        ApiCallListener.callApi(getActivity(), call, "Finger", new ApiResponseListener<BaseResponse<Boolean>>() {
            @Override
            public void success(String tag, BaseResponse<Boolean> response) {
                if (response == null || null == response.getData()) {
                    mTouchSwitch.setChecked(false);
                    return;
                }
                mTouchSwitch.setChecked(response.getData());
            }

            @Override
            public void error(String tag, String message) {
                // nothing
            }

            @Override
            public void failure(String tag, String message) {
                // nothing
            }
        });
    }

    private void getAccountInfo() {
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        // Uses the OAuth2 user service through callApiUat. When a token refresh finishes for this
        // tag, the call is repeated.
        Call call = ApiUtils.getUserServiceOauth2().getAccountDetail(accessToken);
        ApiCallListener.callApiUat(getActivity(), call, "GetAccountInfo", new ApiResponseListener<UserData>() {
            @Override
            public void success(String tag, UserData response) {
                // The result is dropped if the fragment has detached, because requireContext below
                // would throw.
                if (!isAdded()) return;
                if (response != null) {
                    // The username becomes the customer token that the fingerprint checks compare
                    // against.
                    AppTokenManager.getInstance().setCustomerToken(getContext(), response.getUsername());
                    String customerId = response.getUserId();
                    // Falls back to getId when getUserId is empty.
                    if (TextUtils.isEmpty(customerId)) customerId = response.getId();
                    AppTokenManager.getInstance().setCustomerId(getContext(), customerId);
                    // Before saving, the stored firebase token is attached together with a device
                    // label made of ANDROID- followed by the Android id.
                    response.setFirebaseTokens(new FirebaseData(PreferencesUtiles.getSpString(requireContext(), "firebase", ""), "ANDROID-" + AppUtils.getAndroidId(requireContext())));
                    UserPreferencesUtils.setUserData(getContext(), response);
                    displayAccInfo(response);
                } else {
                    // A null body falls back to the cached user, when one exists.
                    UserData userData = UserPreferencesUtils.getUserData(getContext());
                    if (userData != null) {
                        displayAccInfo(userData);
                    }
                }
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetAccountInfo".equals(tag)) {
                    getAccountInfo();
                }
            }

            @Override
            public void error(String tag, String message) {
                // Errors and failures also show the cached copy, when there is one, so the header
                // keeps the last known data.
                UserData userData = UserPreferencesUtils.getUserData(getContext());
                if (userData != null) {
                    displayAccInfo(userData);
                }
            }


            @Override
            public void failure(String tag, String message) {
                UserData userData = UserPreferencesUtils.getUserData(getContext());
                if (userData != null) {
                    displayAccInfo(userData);
                }
            }
        });
    }

    private void displayAccInfo(UserData userData) {
        // Skipped when the fragment is detached or destroyed. Other problems, such as getView
        // returning null, are caught and logged.
        if (isDetached() || isDestroyed()) return;
        try {
            if (!TextUtils.isEmpty(userData.getProfileImageUrl())) {
                mUserAvatar.setImageURI(userData.getProfileImageUrl());
            }
            // The name is picked in order: last name, then username, then email. If all three are
            // empty, the text view is left as it was.
            String login = userData.getLastName();

            if (!TextUtils.isEmpty(login)) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(login);
            } else if (!TextUtils.isEmpty(userData.getUsername())) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(userData.getUsername());

            } else if (!TextUtils.isEmpty(userData.getEmail())) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(userData.getEmail());
            }
            getView().findViewById(R.id.ln_level).setVisibility(View.VISIBLE);
            // Member and admin get their own labels; operator, deploy and any other role are shown
            // as owner.
            String roleName = isMember()
                    ? getResources().getString(R.string.member)
                    : isAdmin() ? getResources().getString(R.string.admin)
                    : isOperator() ? getResources().getString(R.string.owner)
                    : isDeploy() ? getResources().getString(R.string.owner)
                    : getResources().getString(R.string.owner);
            mUserLevel.setText(roleName);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message message) {
        // Only ACCOUNT_UPDATE is handled, by redrawing from the saved user data. Other what
        // values, including TYPE_DIMENSION_CHANGE, are ignored.
        if (message.what == ParamsConstant.ACCOUNT_UPDATE) {
            UserData userData = UserPreferencesUtils.getUserData(getContext());
            if (userData != null) {
                displayAccInfo(userData);
            }
        }
    }

    /**
     * Loads the home's devices to find the coordinator.
     */
    private void getListDevice(String tokenHome) {
        // The observer in onCreateView can call this after the fragment detaches, so the call is
        // skipped in that case.
        if (!isAdded()) return;
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        // Fetches page 0 with up to 500 assignments in a single call.
        Call listAssignments = ApiUtils.getDeviceService().getListAssignments(accessToken, tokenHome, 0, 500);
        LogUtils.d("URL deviceApi: " + listAssignments.request().url());
        ApiCallListener.callApi(getActivity(), listAssignments, "API_NAME_GET_LIST_DEVICE", new ApiResponseListener<DeviceEntityResponse>() {
            @Override
            public void success(String tag, DeviceEntityResponse response) {
                // gwId is refreshed only when the response is successful and lists at least one
                // device.
                if (isAdded() && response != null && response.isSuccess() && response.getData() != null && !response.getData().getAssignmentList().isEmpty()) {
                    gwId = AppTokenManager.getInstance().getGatewayPw(requireContext());
                }
                // A null response or data leaves the LED row unchanged.
                if (response == null || response.getData() == null) {
                    return;
                }
                // Uses the same coordinator filter and visibility rule as the device observer in
                // onCreateView.
                List<DeviceEntity> coordinatorList = Stream.of(response.getData().getAssignmentList())
                        .filter(deviceEntity -> deviceEntity.getDeviceTypeToken() != null && (ThingType.Coordinator.getType().equals(deviceEntity.getDeviceTypeToken()) || ThingType.CoordinatorEmber.getType().equals(deviceEntity.getDeviceTypeToken())))
                        .toList();
                if (coordinatorList == null || coordinatorList.isEmpty() || !isOwnerOrAdmin() || gwId.isEmpty()) {
                    rlLedConfig.setVisibility(View.GONE);
                } else {
                    rlLedConfig.setVisibility(View.VISIBLE);
                    mCoordinatorDevice = coordinatorList.get(0);
                }
            }

            @Override
            public void error(String tag, String message) {
            }

            @Override
            public void refreshTokenCompleted(String tag) {

            }

            @Override
            public void failure(String tag, String message) {

            }
        });
    }

    /**
     * Deployer interface
     */
    final DeployInterface deployInterface = new DeployInterface() {
        @Override
        public void goToHomeManagement(String homeToken) {
            // A null home token removes the current child screen; a non-null token needs no action
            // here.
            if (homeToken == null) {
                removeTransferFragment();
            }
        }

        @Override
        public void backToSettingFragment() {
            // Returns from a deploy screen to the settings list by popping the child back stack.
            getChildFragmentManager().popBackStack();
        }
    };
}

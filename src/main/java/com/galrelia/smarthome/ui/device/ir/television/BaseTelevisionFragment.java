/*
 * Drives an infrared TV remote screen. The remote layout is inflated into a plain FrameLayout, and
 * it is rebuilt in place when the device rotates. Direction, menu, home, mute, input and TV
 * buttons pass their command strings to the subclass's generateCommand, while the settings button
 * flips the pager. The device comes from the fragment arguments. Each emission of the home device
 * list then sets the IR controller, its channel link and the MQTT topics to subscribe. doSendCmd
 * tries the local openHAB REST API and falls back to the subclass's doSendCmdSw, run on an
 * AsyncTask.
 */
package com.galrelia.smarthome.ui.device.ir.television;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceBaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.device.AirService;
import com.galrelia.smarthome.service.device.TelevisionService.IrTvCommand;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DisconnectMessage;
import com.galrelia.smarthome.service.model.mode.Command;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public abstract class BaseTelevisionFragment extends DeviceBaseFragment implements View.OnClickListener {
    protected Button mOkBtn;
    private RelativeLayout mRootTv;
    private TextView mMsgDisconnectTitle;
    private TextView mMsgDisconnectStatus;

    /**
     * This class never reads isVolOn; it is left for subclasses.
     */
    protected boolean isVolOn = false;
    /**
     * Set by both showDisconnectState and showUpdatingState, so a firmware update blocks toggleTv
     * just as a lost connection does.
     */
    protected boolean isTvDisconnected = false;
    /**
     * Stays empty until the device-list observer finds an IR controller channel link for the TV's
     * gateway.
     */
    protected String mChannelLink = "";

    protected DeviceEntity mTvDevice;
    protected DeviceEntity mDeviceIrMaster;

    protected List<Fragment> mListFragment;
    protected TvPagerAdapter mPagerAdapter;
    protected ViewPager mViewPager;
    protected List<DeviceEntity> mListDevice;
    /**
     * Only handleRotate sets this, and this class never clears it; it is already true when
     * initTvLayout runs during the rebuild.
     */
    protected boolean isChangeOrientation = false;
    /**
     * Remembers which view lifecycle owner already observes the device list, so a rebuild under
     * the same owner does not add a second observer.
     */
    private LifecycleOwner mDeviceObserverOwner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOpenHabAvailable();
        initParamForMQTT();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper stays the fragment's root view, so a rotation can swap its contents without
        // replacing the view the fragment returned.
        FrameLayout layout = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, layout);

        return layout;
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        // Removes the previous inflation first; without this, each rotation would stack another
        // copy of the remote inside the wrapper.
        container.removeAllViewsInLayout();
        // With a non-null root, inflate attaches the layout and returns the root, so subview is
        // the wrapper and lookups search the new children.
        View subview = inflater.inflate(R.layout.fragment_tv_controller, container);

        initView(subview);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View view) {
        // Consume all touches so they don't reach views underneath
        view.setOnTouchListener((v, motionEvent) -> true);
        setMarginStatusBar(view, R.id.height_status_bar);

        mRootTv = view.findViewById(R.id.root_tv);
        mMsgDisconnectTitle = view.findViewById(R.id.txt_msg_title);
        mMsgDisconnectStatus = view.findViewById(R.id.txt_msg_desc);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        mOkBtn = view.findViewById(R.id.ok_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(mOkBtn, this);

        initActionButton(view);

        // The arguments carry the device under "device_data" and an optional Command under
        // "command_data".
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTvDevice = (DeviceEntity) bundle.getSerializable("device_data");
            Command command = (Command) bundle.getSerializable("command_data");
            // A NullPointerException from a missing device or device name is logged and swallowed,
            // so the buttons and topics are still set up.
            try {
                initDevice(view, mTvDevice, command);
            } catch (NullPointerException e) {
                LogUtils.e(e.getMessage());
            }
        }

        String idHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        // On a rotation rebuild the view lifecycle owner is usually unchanged, so this block runs
        // only for a new view.
        if (mDeviceObserverOwner != getViewLifecycleOwner()) {
        mDeviceObserverOwner = getViewLifecycleOwner();
        deviceViewModel.getDeviceHome(idHomeToken).observe(mDeviceObserverOwner, lstDevice -> {
            if (mTvDevice != null && mTvDevice.getConfigurationGatewayClass() != null) {
                // A null bridge id becomes "" before the lookups, so the helpers get an empty id
                // rather than null.
                String gatewayId = mTvDevice.getConfigurationGatewayClass().getBridge_id() == null
                        ? "" : mTvDevice.getConfigurationGatewayClass().getBridge_id();
                mChannelLink = AirService.getInstance().getIrControllerChannelLink(gatewayId, lstDevice);

                mListDevice = lstDevice;
                String stateTopic = mTvDevice.getConfigurationGatewayClass().getState_topic();
                stateTopic = TextUtils.isEmpty(stateTopic) ? mTvDevice.getConfigurationGatewayClass().getState_topic()
                        : stateTopic;
                mDeviceIrMaster = AirService.getInstance().getIrController(gatewayId, mListDevice);
                // The IR topic falls back to "" when no IR controller matches the gateway or it
                // has no state topic.
                String irTopic = mDeviceIrMaster == null || mDeviceIrMaster.getConfigurationGatewayClass()
                        .getState_topic() == null ?
                        "" : mDeviceIrMaster.getConfigurationGatewayClass().getState_topic();

                setupTopic(stateTopic, irTopic);
            }
        });
        }

        setupAction(view);
        setupLayout(view);

        initTvLayout(view);
    }

    protected abstract void initTvLayout(View view);

    private void initActionButton(View view) {
        ImageView upBtn = view.findViewById(R.id.up_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(upBtn, v -> {
            generateCommand(v, IrTvCommand.UP.getCommand());
        });

        ImageView downBtn = view.findViewById(R.id.down_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(downBtn, v -> {
            generateCommand(v, IrTvCommand.DOWN.getCommand());
        });
        ImageView leftBtn = view.findViewById(R.id.left_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(leftBtn, v -> {
            generateCommand(v, IrTvCommand.LEFT.getCommand());
        });
        ImageView rightBtn = view.findViewById(R.id.right_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(rightBtn, v -> {
            generateCommand(v, IrTvCommand.RIGHT.getCommand());
        });
        ImageView menuBtn = view.findViewById(R.id.menu_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(menuBtn, v -> {
            generateCommand(v, IrTvCommand.MENU.getCommand());
        });
        ImageView homeBtn = view.findViewById(R.id.home_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(homeBtn, v -> {
            generateCommand(v, IrTvCommand.HOME.getCommand());
        });
        ImageView assistanceBtn = view.findViewById(R.id.assistance_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(assistanceBtn, v -> {
            // The assistance button sends RETURN; no command of its own exists for it.
            generateCommand(v, IrTvCommand.RETURN.getCommand());
        });
        ImageView muteBtn = view.findViewById(R.id.mute_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(muteBtn, v -> {
            generateCommand(v, IrTvCommand.MUTE.getCommand());
        });
        ImageView inputBtn = view.findViewById(R.id.input_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(inputBtn, v -> {
            generateCommand(v, IrTvCommand.INPUT.getCommand());
        });
        ImageView tvBtn = view.findViewById(R.id.tv_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(tvBtn, v -> {
            generateCommand(v, IrTvCommand.TV.getCommand());
        });

        // The settings button sends no IR command; it only switches the pager page.
        ImageView settingBtn = view.findViewById(R.id.setting_btn);
        DeviceUtils.INSTANCE.setPushDownAnim(settingBtn, v -> {
            doChangeLayout(settingBtn);
        });

    }

    private void doChangeLayout(ImageView v) {
        if (mViewPager != null) {
            // Toggles between the first two pages: page 0 goes to 1, and page 1 or any other page
            // goes to 0.
            int pos = mViewPager.getCurrentItem() == 0 ? 1 : 0;
            mViewPager.setCurrentItem(pos, true);
        }
    }

    private void setupLayout(View view) {
        isNightMode();
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    protected void setupAction(View view) {
        setupActionDevice(view);
    }

    /**
     * A firmware update takes priority, so the disconnect state is applied only when no update is
     * running.
     */
    protected void initDevice(View view, DeviceEntity deviceEntity, Command command) {
        setTitle(view, deviceEntity.getDeviceName());
        if (deviceEntity.isFirmUpdating()) {
            showUpdatingState(true);
        } else {
            showDisconnectState(deviceEntity.isDisconnected());
        }
    }

    /**
     * Pages come straight from the list it was given, and it keeps that same list reference, so
     * later changes to the list change what getItem and getCount return.
     */
    public class TvPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;

        public TvPagerAdapter(@NonNull FragmentManager fm, List<Fragment> listFragment) {
            super(fm);
            mFragments = listFragment;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the page index as text, so page 1 is titled "1".
            return position + "";
        }

    }

    /**
     * With an empty gateway password, it subscribes to the TV's own state topic and the IR
     * controller's topic. Otherwise it subscribes only to a single telemetry topic built from the
     * password.
     */
    private void setupTopic(String state_topic, String irChannel) {
        List<String> lstTopic = new ArrayList<>();
        String pw = AppTokenManager.getInstance().getGatewayPw(requireContext());
        if (pw.isEmpty()) {
            lstTopic.add(state_topic);
            lstTopic.add(irChannel);
        } else {
            lstTopic.add(String.format("VSM/DMP/VSMART/SMH/%s/telemetry", pw));
        }
        setTopic(lstTopic);
    }

    protected void setTopic(List<String> lstTopic) {
        // Without a response service, nothing is registered and MQTT is not started.
        if (getMMqttResponseService() == null) {
            return;
        }
        getMMqttResponseService().setupListSubscribedTopic(lstTopic);
        String[] myArray = lstTopic.toArray(new String[0]);
        startMQTT(myArray);
    }

    private void startMQTT(String... args) {
        if (isDestroyed()) {
            return;
        }

        String serverIP = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        boolean isConnectOpenHabServer = OpenhabConnectService.getInstance().isConnectOpen();

        // The local broker is used only when an openHAB IP is saved and the connect service
        // reports an open connection. If already connected, it only adds subscriptions; in all
        // other cases it goes through startMQTTSw.
        if (!TextUtils.isEmpty(serverIP) && isConnectOpenHabServer) {
            if (!isMqttConnected()) {
                startConnectMQTT(serverIP, false, args);
            } else {
                subscribeTopic(args);
            }
        } else {
            startMQTTSw(args);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the most recently started command task is held here, and that is the one cancelled.
        if (mCallCmdAsync != null) {
            mCallCmdAsync.cancel(true);
            mCallCmdAsync = null;
        }
    }

    @Override
    public DeviceEntity getDevice() {
        return mTvDevice;
    }

    // Listener
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) {
            backFragment(1);
        } else if (id == R.id.ok_btn) {
            generateCommand(view, IrTvCommand.ENTER.getCommand());
        }
        else if (id == R.id.button_edit_action) {
            handleEditAction();
        }
    }

    /**
     * Does nothing while the TV is marked disconnected or updating; otherwise it sends POWER,
     * using the OK button as the source view.
     */
    public void toggleTv() {
        if (isTvDisconnected) {
            return;
        }
        generateCommand(mOkBtn, IrTvCommand.POWER.getCommand());
    }

    protected void showDisconnectState(boolean isDisconnected) {
        // Guards against callbacks that arrive after the fragment is gone, when the views may no
        // longer be usable.
        if (isDestroyed() || isDetached()) {
            return;
        }

        isTvDisconnected = isDisconnected;

        // Hides the whole remote while disconnected, leaving only the disconnect message visible.
        mRootTv.setVisibility(isDisconnected ? View.GONE : View.VISIBLE);
        updateStateDisconnected(isDisconnected);
    }

    /**
     * The parameter means "updating", but it also sets isTvDisconnected, so a running update
     * disables the remote.
     */
    protected void showUpdatingState(boolean isDisconnected) {
        if (isDestroyed() || isDetached()) {
            return;
        }

        isTvDisconnected = isDisconnected;

        mRootTv.setVisibility(isDisconnected ? View.GONE : View.VISIBLE);

        updateStateUpdateOTA(isDisconnected);
    }

    private CallCmdAsync mCallCmdAsync;

    protected abstract void generateCommand(View view, String command);

    /**
     * Uses REST only when an openHAB IP is saved and openHAB is available. Both an error and a
     * failure response retry the same command through doCallCmdSw, so a command falls back at most
     * once per call.
     */
    protected void doSendCmd(String channelLink, String command) {
        if (TextUtils.isEmpty(PreferencesUtiles.getSpString(getContext(), "openhab_ip", "")) ||
                !openHabAvailable()) {
            doCallCmdSw(channelLink, command);
        } else {
            Call call = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelLink, command);
            ApiCallListener.callApi(getActivity(), call, "SendCmd", new ApiResponseListener<Object>() {
                @Override
                public void success(String tag, Object response) {
                    handleSendCmdSuccess(command);
                }

                @Override
                public void error(String tag, String message) {
                    doCallCmdSw(channelLink, command);
                }

                @Override
                public void failure(String tag, String message) {
                    doCallCmdSw(channelLink, command);
                }
            });
        }
    }

    protected abstract void doSendCmdSw(String channelLink, String cmd);

    /**
     * Each call replaces the stored task, so onDestroy can cancel only the latest one.
     */
    protected void doCallCmdSw(String channelLink, String cmd) {
        mCallCmdAsync = new CallCmdAsync(channelLink, cmd);
        mCallCmdAsync.execute();
    }

    /**
     * Runs the subclass's send off the main thread. It has no completion step, so
     * handleSendCmdSuccess is never called on this path.
     */
    private class CallCmdAsync extends AsyncTask<Void, Void, Void> {
        private String channelLink, command;

        public CallCmdAsync(String channelLink, String command) {
            this.channelLink = channelLink;
            this.command = command;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            doSendCmdSw(channelLink, command);

            return null;
        }
    }

    /**
     * Empty hook, called only after a successful openHAB REST send.
     */
    protected void handleSendCmdSuccess(String cmd) {
    }

    // handle rotate
    @Override
    protected void doWhenLandscape() {
        handleRotate();
    }

    @Override
    protected void doWhenPortrait() {
        handleRotate();
    }

    /**
     * getView() is the FrameLayout from onCreateView, so the cast holds. Setting the flag first
     * lets initTvLayout see the rotation when the layout is rebuilt.
     */
    private void handleRotate() {
        isChangeOrientation = true;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    @Override
    public void updateStateDisconnected(boolean disConnected, View view) {
        if (!disConnected) {
            mMsgDisconnectTitle.setVisibility(View.GONE);
            mMsgDisconnectStatus.setVisibility(View.GONE);
        } else {
            DisconnectMessage msg = DeviceUtils.INSTANCE.getDisconnectMessage(getContext(), disConnected);
            // With no message available, both views keep whatever visibility and text they had
            // before.
            if (msg == null) {
                return;
            }

            mMsgDisconnectTitle.setVisibility(View.VISIBLE);
            mMsgDisconnectStatus.setVisibility(View.VISIBLE);
            mMsgDisconnectTitle.setText(msg.getTitle());
            mMsgDisconnectStatus.setText(msg.getDetail());
        }
    }

}

/*
 * Base screen for an infrared TV remote. It inflates the shared controller layout and wires the
 * arrow, OK, back and edit buttons, while subclasses supply page content through initTvLayout,
 * build commands through generateCommand and perform the actual send through doSendCmdSw. While
 * the view is built, it reads the device from the arguments. It then observes the home's device
 * list to find the IR controller matching the TV's bridge id, and subscribes over MQTT to the TV's
 * and that controller's state topics. Commands go out through the OpenHab REST API when an OpenHab
 * address is stored; otherwise, or when that request fails, they go through doSendCmdSw on a
 * background AsyncTask. On rotation the same container is emptied and re-inflated, so initView
 * runs again on fresh views.
 */
package com.galrelia.smarthome.ui.device.ir.television;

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

import com.facebook.drawee.view.SimpleDraweeView;
import com.thekhaeng.pushdownanim.PushDownAnim;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceCreateBaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.AirService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.TelevisionService;
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.mode.Command;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public abstract class BaseCreateTelevisionFragment extends DeviceCreateBaseFragment implements View.OnClickListener {

    protected ImageView mBtnOnOff;
    protected Button mOkBtn;

    protected TextView mTxtStatus;
    private RelativeLayout mRootTv;
    protected View mRootDisconnect;
    private SimpleDraweeView mImageDevice;

    //Dot control
    protected View mLeftDot, mRightDot, mTopDot, mBottomDot;

    protected ViewPager mViewPager;
    protected TvPagerAdapter mPagerAdapter;

    protected List<Fragment> mListFragment;
    protected List<DeviceEntity> mListDevice;

    protected DeviceEntity mTvDevice;
    protected DeviceEntity mDeviceIrMaster;

    /**
     * Holds only the most recently started fallback send, which is the one onDestroy cancels.
     */
    private CallCmdAsync mCallCmdAsync;
    /**
     * Remembers which view lifecycle owner already has the device-list observer, so re-running
     * initView after rotation does not register a second one.
     */
    private LifecycleOwner mObservedOwner;
    protected boolean isVolOn = false;
    protected boolean isTvDisconnected = false;
    /**
     * IR controller channel link, computed from the device list. It stays empty until the observer
     * has run at least once.
     */
    protected String mChannelLink = "";
    /**
     * Set by handleRotate and never cleared here, so it stays true once any rotation has happened.
     */
    protected boolean isChangeOrientation = false;


    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOpenHabAvailable();
        initParamForMQTT();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare FrameLayout is returned as the fragment view so rotation can swap its contents
        // while the root view stays the same. handleRotate relies on getView() being this
        // container.
        FrameLayout layout = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, layout);
        return layout;
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Drops the previous layout first; without this, a rotation would stack the new controller
        // on top of the old one. inflate with a root attaches the layout and returns that root, so
        // initView receives the container itself.
        viewGroup.removeAllViewsInLayout();
        View subview = inflater.inflate(R.layout.fragment_tv_controller, viewGroup);
        initView(subview);
    }

    protected void initView(View viewGroup) {
        // Returning true consumes every touch that reaches the root, so taps on empty areas are
        // not passed on to views behind this fragment.
        viewGroup.setOnTouchListener((view, motionEvent) -> true);

        setMarginStatusBar(viewGroup, R.id.height_status_bar);

        mRootTv = viewGroup.findViewById(R.id.root_tv);
        mRootDisconnect = viewGroup.findViewById(R.id.root_disconnect);
        mImageDevice = viewGroup.findViewById(R.id.image_device);

        mTxtStatus = viewGroup.findViewById(R.id.txt_status);
        mBtnOnOff = viewGroup.findViewById(R.id.btn_tv_on_off);

        View mBtnBack = viewGroup.findViewById(R.id.btn_home);
        mBtnBack.setOnClickListener(this);

        mOkBtn = viewGroup.findViewById(R.id.btn_tv_ok);
        mOkBtn.setOnClickListener(this);

        mLeftDot = viewGroup.findViewById(R.id.dot_left);
        mRightDot = viewGroup.findViewById(R.id.dot_right);
        mTopDot = viewGroup.findViewById(R.id.dot_up);
        mBottomDot = viewGroup.findViewById(R.id.dot_down);

        ImageView mBtnUp = viewGroup.findViewById(R.id.btn_tv_up);
        // Each arrow gets the PushDownAnim press effect, and its click sends the matching command
        // through the subclass's generateCommand.
        PushDownAnim.setPushDownAnimTo(mBtnUp)
                .setScale(1, 8).
                setOnClickListener(v -> {
                    generateCommand(TelevisionService.IrTvCommand.UP.getCommand());
                });
        ImageView mBtnDown = viewGroup.findViewById(R.id.btn_tv_down);
        PushDownAnim.setPushDownAnimTo(mBtnDown)
                .setScale(1, 8).
                setOnClickListener(v -> {
                    generateCommand(TelevisionService.IrTvCommand.DOWN.getCommand());
                });
        ImageView mBtnLeft = viewGroup.findViewById(R.id.btn_tv_left);
        PushDownAnim.setPushDownAnimTo(mBtnLeft)
                .setScale(1, 8).
                setOnClickListener(v -> {
                    generateCommand(TelevisionService.IrTvCommand.LEFT.getCommand());
                });

        ImageView mBtnRight = viewGroup.findViewById(R.id.btn_tv_right);
        PushDownAnim.setPushDownAnimTo(mBtnRight)
                .setScale(1, 8).
                setOnClickListener(v -> {
                    generateCommand(TelevisionService.IrTvCommand.RIGHT.getCommand());
                });

        // Arguments carry the Serializable device under device_data and a Command under
        // command_data. A NullPointerException from initDevice, such as one from a missing device,
        // is only logged, so the rest of the screen still builds.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mTvDevice = (DeviceEntity) bundle.getSerializable("device_data");
            Command commandScript = (Command) bundle.getSerializable("command_data");
            try {
                initDevice(viewGroup, mTvDevice, commandScript);
            } catch (NullPointerException ex) {
                LogUtils.e(ex.getMessage());
            }
        }

        String mHomeToken = AppTokenManager.getInstance().getHomeToken(BaseCreateTelevisionFragment.this.getContext());

        // ViewModelProvider(this) is scoped to the fragment, so every initView call gets the same
        // DeviceViewModel.
        DeviceViewModel mViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

        LifecycleOwner viewOwner = getViewLifecycleOwner();
        if (mObservedOwner != viewOwner) {
            mObservedOwner = viewOwner;
            // Fires on each device-list update while the view is alive, and recomputes the channel
            // link, the IR controller and the subscribed topics from the latest list. It exits
            // early while no device has been read from the arguments.
            mViewModel.getDeviceHome(mHomeToken).observe(viewOwner, deviceEntities -> {
                if (mTvDevice == null)
                    return;
                // A missing bridge id becomes an empty string before both controller lookups.
                String mirGatewayId = mTvDevice.getConfigurationGatewayClass().getBridge_id() == null ? "" : mTvDevice.getConfigurationGatewayClass().getBridge_id();
                mChannelLink = AirService.getInstance().getIrControllerChannelLink(mirGatewayId, deviceEntities);
                mListDevice = deviceEntities;

                String mTvStateTopic = mTvDevice.getConfigurationGatewayClass().getState_topic();
                String mIrControlStateTopic = TextUtils.isEmpty(mTvStateTopic) ? mTvDevice.getConfigurationGatewayClass().getState_topic() : mTvStateTopic;

                mDeviceIrMaster = AirService.getInstance().getIrController(mirGatewayId, mListDevice);
                // When no controller matches, or it has no state topic, an empty string is
                // subscribed in its place.
                String masterIrStateTopic = mDeviceIrMaster != null && mDeviceIrMaster.getConfigurationGatewayClass().getState_topic() != null ? mDeviceIrMaster.getConfigurationGatewayClass().getState_topic() : "";
                setupTopic(mIrControlStateTopic, masterIrStateTopic);
            });
        }

        // The device image is drawn only once the IR device type list is loaded and non-empty.
        List<InfraredDeviceType> infraredDeviceTypeList = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (infraredDeviceTypeList != null && !infraredDeviceTypeList.isEmpty()) {
            DeviceUtils.INSTANCE.displayDeviceImageOnOff(mTvDevice, infraredDeviceTypeList, null, mImageDevice);
        }

        // Subclass layout setup runs last, after the shared buttons, arguments and theme have been
        // applied to this view.
        setupAction(viewGroup);

        setupLayout(viewGroup);

        initTvLayout(viewGroup);
    }

    private void setupLayout(View viewGroup) {
        // Night mode swaps the panel background, the four arrow icons and the four dot backgrounds
        // between dark and light drawables. They are reapplied on every inflation, including after
        // rotation.
        boolean isDarkMode = isNightMode();

        viewGroup.findViewById(R.id.tv_controller).setBackgroundResource(isDarkMode ? R.drawable.ic_bg_aircond_dark : R.drawable.ic_bg_television);

        ImageView mBtnUp = viewGroup.findViewById(R.id.btn_tv_up);
        mBtnUp.setImageResource(isDarkMode ? R.drawable.ic_tv_up_dark : R.drawable.ic_tv_up);

        ImageView mBtnDown = viewGroup.findViewById(R.id.btn_tv_down);
        mBtnDown.setImageResource(isDarkMode ? R.drawable.ic_tv_down_dark : R.drawable.ic_tv_down);

        ImageView mBtnLeft = viewGroup.findViewById(R.id.btn_tv_left);
        mBtnLeft.setImageResource(isDarkMode ? R.drawable.ic_tv_left_dark : R.drawable.ic_tv_left);

        ImageView mBtnRight = viewGroup.findViewById(R.id.btn_tv_right);
        mBtnRight.setImageResource(isDarkMode ? R.drawable.ic_tv_right_dark : R.drawable.ic_tv_right);

        viewGroup.findViewById(R.id.dot_up).setBackground(isDarkMode ? getResources().getDrawable(R.drawable.btn_circle_grey) : getResources().getDrawable(R.drawable.btn_circle_blue));
        viewGroup.findViewById(R.id.dot_down).setBackground(isDarkMode ? getResources().getDrawable(R.drawable.btn_circle_grey) : getResources().getDrawable(R.drawable.btn_circle_blue));
        viewGroup.findViewById(R.id.dot_left).setBackground(isDarkMode ? getResources().getDrawable(R.drawable.btn_circle_grey) : getResources().getDrawable(R.drawable.btn_circle_blue));
        viewGroup.findViewById(R.id.dot_right).setBackground(isDarkMode ? getResources().getDrawable(R.drawable.btn_circle_grey) : getResources().getDrawable(R.drawable.btn_circle_blue));
    }

    protected void setupAction(View viewGroup) {
        // The edit button is shown and wired only for an owner or admin who is not on a demo
        // account. Otherwise its visibility is left as the layout defines it.
        if (isOwnerOrAdmin() && !isDemoAccount()) {
            TextView mEdit = viewGroup.findViewById(R.id.btn_edit);
            mEdit.setVisibility(View.VISIBLE);
            mEdit.setText(this.getString(com.galrelia.smarthome.R.string.edit_text));
            mEdit.setTextColor(this.getResources().getColor(com.galrelia.smarthome.R.color.btn_login_blue));
            mEdit.setOnClickListener(this);
        }
    }

    /**
     * Subclasses may override this to read more from the device or the Command. item must be
     * non-null here, since its name is read first.
     */
    protected void initDevice(View viewGroup, DeviceEntity item, Command scriptBox) {
        setTitle(viewGroup, item.getDeviceName());
        showDisconnectState(item.isDisconnected());
        isTvDisconnected = item.isDisconnected();
    }

    /**
     * Always passes exactly two topics, the TV's state topic first and the IR controller's second,
     * even when the second is empty.
     */
    private void setupTopic(String deviceStateTopic, String masterIrStateTopic) {
        List<String> topics = new ArrayList<>();

        topics.add(deviceStateTopic);
        topics.add(masterIrStateTopic);

        this.setTopic(topics);
    }

    /**
     * Without an MQTT response service, nothing is registered or subscribed.
     */
    protected void setTopic(List<String> topics) {
        if (getMMqttResponseService() == null) {
            return;
        }
        getMMqttResponseService().setupListSubscribedTopic(topics);
        startMQTT(topics.toArray(new String[0]));
    }

    /**
     * Does nothing once the fragment is destroyed. It uses the software MQTT path when no OpenHab
     * address is stored or OpenHab is unavailable. With OpenHab available, it connects first if
     * not yet connected and otherwise only subscribes.
     */
    private void startMQTT(String... topic) {
        if (isDestroyed()) return;

        String mOpenHabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        if (TextUtils.isEmpty(mOpenHabIp) || !isOpenHabAvailable()) {
            startMQTTSw(topic);
        } else {
            if (!isMqttConnected()) {
                startConnectMQTT(mOpenHabIp, false, topic);
            } else {
                subscribeTopic(topic);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts a send that is already running in the background. Only the
        // last task started is held here.
        if (mCallCmdAsync != null) {
            mCallCmdAsync.cancel(true);
            mCallCmdAsync = null;
        }
    }

    @Override
    public DeviceEntity getDevice() {
        return mTvDevice;
    }

    @Override
    public void onClick(View v) {
        // Handles only back, OK and edit; the arrow buttons use their own listeners set in
        // initView.
        switch (v.getId()) {
            case R.id.btn_home:
                backFragment(1);
                break;

            case R.id.btn_tv_ok:
                generateCommand(TelevisionService.IrTvCommand.ENTER.getCommand());
                break;

            case R.id.btn_edit:
                handleEditAction();
                break;
            default:
                break;
        }
    }
    /**
     * POSTING runs this on whichever thread posted the event. Any successful deletion message
     * closes this screen by going back one step.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgDeleteDevice messageResponse) {
        if (messageResponse.isSuccess()) {
            backFragment(1);
        }
    }

    protected abstract void initTvLayout(View viewGroup);

    protected abstract void generateCommand(String command);

    /**
     * Sends the power command unless the TV is marked disconnected, in which case the tap is
     * ignored.
     */
    public void toggleTv() {
        if (isTvDisconnected) {
            return;
        }
        generateCommand(TelevisionService.IrTvCommand.POWER.getCommand());
    }

    /**
     * Posted to the UI thread so it may be called from any thread, which means the flag changes
     * only when the post runs. The TV panel becomes INVISIBLE and keeps its space, while the
     * disconnect panel is removed with GONE.
     */
    protected void showDisconnectState(boolean isDisconnected) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isTvDisconnected = isDisconnected;
                mRootTv.setVisibility(isDisconnected ? View.INVISIBLE : View.VISIBLE);
                mRootDisconnect.setVisibility(isDisconnected ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Hook that runs only after the OpenHab REST send succeeds; the fallback path through
     * doCallCmdSw never calls it.
     */
    protected void handleSendCmdSuccess(String command) {

    }

    /**
     * Without a stored OpenHab address, the command goes straight to the fallback. Otherwise it is
     * posted to the OpenHab thing service, and both an error response and a failed call resend it
     * through doCallCmdSw.
     */
    protected void doSendCmd(String idDeviceIR, String command) {

        String mOpenHabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        if (TextUtils.isEmpty(mOpenHabIp)) {
            doCallCmdSw(idDeviceIR, command);
            return;
        }

        Call objectCall = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(idDeviceIR, command);
        ApiCallListener.callApi(getActivity(), objectCall, "SendCmd", new ApiResponseListener<Object>() {
            @Override
            public void success(String tag, Object o) {
                handleSendCmdSuccess(command);
            }

            @Override
            public void error(String tag, String message) {
                doCallCmdSw(idDeviceIR, command);
            }

            @Override
            public void failure(String tag, String message) {
                doCallCmdSw(idDeviceIR, command);
            }
        });
    }

    /**
     * Replaces the stored reference without cancelling a task that is already running, then starts
     * the new one.
     */
    protected void doCallCmdSw(String channel, String command) {
        mCallCmdAsync = new CallCmdAsync(channel, command);
        mCallCmdAsync.execute();
    }

    protected abstract void doSendCmdSw(String channel, String command);

    @Override
    protected void doWhenLandscape() {
        handleRotate();
    }

    @Override
    protected void doWhenPortrait() {
        handleRotate();
    }

    /**
     * Re-inflates into getView(), the FrameLayout from onCreateView, and rebuilds everything
     * through initView. The device-list observer is not added again because the view lifecycle
     * owner is unchanged.
     */
    private void handleRotate() {
        isChangeOrientation = true;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    /**
     * Pages are taken straight from the given list. Page titles are just the position as text, for
     * example "0" and "1".
     */
    protected class TvPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragments;

        public TvPagerAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.mFragments = fragments;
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

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return position + "";
        }
    }

    /**
     * doInBackground runs doSendCmdSw on a worker thread, so that method must not touch views
     * directly. The task returns nothing and has no onPostExecute.
     */
    private class CallCmdAsync extends AsyncTask<Void, Void, Void> {

        private String channelLink;
        private String command;

        public CallCmdAsync(String channel, String command) {
            this.channelLink = channel;
            this.command = command;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            doSendCmdSw(channelLink, command);
            return null;
        }
    }
}

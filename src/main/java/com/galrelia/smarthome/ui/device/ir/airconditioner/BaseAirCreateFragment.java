/*
 * Builds the shared screen for setting up and driving an infrared air-conditioner: a temperature
 * arc with up and down buttons, grids of mode, fan and swing choices, an on/off button and an
 * on/off timer row. Subclasses supply the layout, the temperature-to-progress map, the upper
 * temperature, the fan column count, and the on/off, fan-list and device-info handling. The view
 * is built inside a bare FrameLayout and rebuilt into it on every rotation, after which initData
 * posts work that fills the lists, reads the device from the "device_data" argument and observes
 * the home's device list to resolve the channel link. User changes update the current mode, fan
 * and temperature fields, refresh the widgets and may call the doChange callbacks. Commands go
 * first to a server stored under the "openhab_ip" preference and otherwise to a background task
 * calling doSendCmdSw.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.marcinmoskala.arcseekbar.ProgressListener;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceCreateBaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.AirService;
import com.galrelia.smarthome.service.model.ModeAirInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration;
import com.galrelia.timerpicker.popupwindow.TimePickerPopWin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public abstract class BaseAirCreateFragment extends DeviceCreateBaseFragment implements View.OnClickListener, IAirControllerService {

    protected ImageView mBtnOnOffAir;
    /**
     * Index into mListAirInfo of the selected mode, set by updateModeItem; the default 0 is the
     * first seeded entry, AUTO.
     */
    protected int mModeCurrent = 0;
    /**
     * Index into mListFanInfo of the selected fan speed, set by updateFanItem.
     */
    protected int mFanCurrent = 0;
    /**
     * Current setting in degrees; upTemp and downTemp keep it between MIN_TEMP and MAX_TEMP, and
     * dragging the arc sets it to MIN_TEMP plus the progress.
     */
    protected int mCurrentTemp = 18;
    private DeviceEntity mAirDevice;
    /**
     * Set to true by updateStateFan on every view build; fan grid clicks are ignored while it is
     * false.
     */
    protected boolean isFanOn = false;
    /**
     * Read from the device status only on the first load, so a rotation rebuild keeps whatever
     * on/off state the screen already has.
     */
    protected boolean isAirOn;
    protected ArcSeekBar mProgressBarTemp;
    private TextView mTextTemp;
    /**
     * Filled by setupMapTemp and read by updateTempUI to turn a temperature into arc progress.
     */
    protected Map<Integer, Integer> mMapTemp;
    protected RecyclerView mListAirMode, mListFanMode;
    private RecyclerView mListSwing;
    protected ModeAirAdapter mModeAirAdapter;
    protected ModeFanAdapter mModeFanAdapter;
    protected FrameLayout mLnFanOnOff;
    private ImageView mBtnUpTemp, mBtnDownTemp;
    private RelativeLayout mRlOnOff;
    private TextView mOnTimeAir, mTimeAir;
    private ImageView mOffTimeAir;
    protected SimpleDraweeView mImageDevice;
    protected static final int MIN_TEMP = 18;
    protected static int MAX_TEMP = 30;
    private ScrollView mRootAir;
    private View mRootDisconnect;
    private Handler mHandler;
    /**
     * Stays empty until the device-list observer resolves it from the device's gateway bridge id.
     */
    protected String mChannelLink = "";
    protected List<ModeAirInfo> mListAirInfo;
    protected List<ModeAirInfo> mListFanInfo;
    private List<ModeAirInfo> mListSwingInfo;
    protected List<DeviceEntity> mListDevice;
    protected static final int NUM_OF_COLUMN = 4;
    /**
     * Set by handleRotate and never cleared, so every later rebuild skips re-reading isAirOn.
     */
    protected boolean isChangeOrientation = false;
    /**
     * Raised when doSendCmd starts and lowered when the server call returns with any of its three
     * outcomes.
     */
    protected boolean isSendingCmd = false;

    SwingAdapter mSwingAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The three lists are created once per fragment, not per view, so they and their active
        // flags survive rotation rebuilds; the display methods seed them only while they are
        // empty.
        super.onCreate(savedInstanceState);
        initProgressDialog(getString(R.string.processing), false);
        mListAirInfo = new ArrayList<>();
        mListFanInfo = new ArrayList<>();
        mListSwingInfo = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare container lets a rotation swap only its child: populateViewForOrientation empties
        // it and the subclass inflates the new layout into it.
        final FrameLayout rootView = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, rootView);

        return rootView;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    /**
     * The returned view is handed straight to initView and is never added to fakeView here, so the
     * implementation must attach it to fakeView and it must contain every id that initView looks
     * up.
     */
    protected abstract View getViewLayout(LayoutInflater inflater, ViewGroup fakeView);

    /**
     * Order matters here: the fan container must be found before updateStateFan uses it, mHandler
     * must exist before initData posts, and the temperature map and bound are set up before the
     * posted task reaches updateAirInfo.
     */
    private void initView(View view) {
        setMarginStatusBar(view, R.id.height_status_bar);
        mProgressBarTemp = view.findViewById(R.id.pb);

        int[] mColors = getResources().getIntArray(R.array.progressAirCondGradientColors);
        mProgressBarTemp.setProgressGradient(mColors);
        // While the arc is dragged only the label changes; releasing it sends the new temperature,
        // so one drag results in one command.
        mProgressBarTemp.setOnProgressChangedListener(new ProgressListener() {
            @Override
            public void invoke(int i) {
                updateTempFromProgress(i, false);
            }
        });
        mProgressBarTemp.setOnStopTrackingTouch(new ProgressListener() {
            @Override
            public void invoke(int i) {
                updateTempFromProgress(i, true);
            }
        });

        mTextTemp = view.findViewById(R.id.temp_air_conditioner);
        // The label starts at MIN_TEMP whatever mCurrentTemp is, until updateTempUI or
        // updateTempFromProgress runs.
        mTextTemp.setText(MIN_TEMP + getString(R.string.celcius));

        mBtnOnOffAir = view.findViewById(R.id.btn_onoff);
        // The power button goes straight to the subclass's doOnOffAir; the other buttons are
        // routed through onClick.
        DeviceUtils.INSTANCE.setPushDownAnim(mBtnOnOffAir, v -> doOnOffAir());
        mBtnUpTemp = view.findViewById(R.id.img_up);
        DeviceUtils.INSTANCE.setPushDownAnim(mBtnUpTemp, this);
        mBtnDownTemp = view.findViewById(R.id.img_dow);
        DeviceUtils.INSTANCE.setPushDownAnim(mBtnDownTemp, this);
        ImageView mBackImage = view.findViewById(R.id.img_back);
        mBackImage.setOnClickListener(this);
        setupSave(view);
        mRlOnOff = view.findViewById(R.id.rl_onoff);
        mOnTimeAir = view.findViewById(R.id.txt_on_air);
        mOffTimeAir = view.findViewById(R.id.img_off_air);
        mTimeAir = view.findViewById(R.id.time_air);
        mLnFanOnOff = view.findViewById(R.id.ln_fan_onoff);
        mLnFanOnOff.setOnClickListener(this);
        ImageView mFanImage = view.findViewById(R.id.img_fan);
        mFanImage.setOnClickListener(this);
        mImageDevice = view.findViewById(R.id.img_device);
        initMode(view);
        initModeFan(view);
        initSwing(view);
        // Created on the thread that builds the view, so tasks posted to it later run on that
        // thread; each rebuild makes a new one.
        mHandler = new Handler();
        RelativeLayout relSetOnOff = view.findViewById(R.id.rl_set_onoff);
        relSetOnOff.setOnClickListener(this);
        mRootAir = view.findViewById(R.id.root_air);
        mRootDisconnect = view.findViewById(R.id.root_disconnect);
        setupMapTemp();
        setupMaxTemp();
        checkNightMode(view);
        updateStateFan();

        initData(view);
    }

    private void initMode(View view) {
        mListAirMode = view.findViewById(R.id.list_mode_air);
        GridLayoutManager mGridManager = new GridLayoutManager(getContext(), NUM_OF_COLUMN);
        mListAirMode.setLayoutManager(mGridManager);
        mModeAirAdapter = new ModeAirAdapter(getContext());
        // A tap selects the mode and sends it immediately.
        mModeAirAdapter.setItemClickListener((view1, position) -> {
            updateModeItem(position, true);
        });
        mListAirMode.setAdapter(mModeAirAdapter);
    }

    private void initModeFan(View view) {
        mListFanMode = view.findViewById(R.id.list_fan_mode);
        // The same column count is given to the spacing decoration below, so the gaps line up with
        // the grid's columns.
        GridLayoutManager mGridManager = new GridLayoutManager(getContext(), getColumnFan());
        mListFanMode.setLayoutManager(mGridManager);
        int mSpanCount = getColumnFan();
        int spacing = getResources().getInteger(R.integer.space_fan);
        // The space_fan resource holds a dp value, converted to pixels before being used as
        // spacing.
        int spacingDp = AppUtils.dpToPx(spacing, getContext());
        boolean includeEdge = false;
        mListFanMode.addItemDecoration(new GridSpacingItemDecoration(mSpanCount, spacingDp, includeEdge));
        mModeFanAdapter = new ModeFanAdapter(getContext());
        mModeFanAdapter.setItemClickListener((view1, position) -> {
            if (isFanOn) {
                updateFanItem(position, true);
            }
        });
        mListFanMode.setAdapter(mModeFanAdapter);
    }

    private void initSwing(View view) {
        mListSwing = view.findViewById(R.id.list_swing);
        // Two columns, one for the horizontal item and one for the vertical item seeded by
        // displaySwing.
        GridLayoutManager mGridManager = new GridLayoutManager(getContext(), 2);
        mListSwing.setLayoutManager(mGridManager);

        mListSwing.addItemDecoration(new GridSpacingItemDecoration(2, AppUtils.dpToPx(16.0F, getContext()), false));

        mSwingAdapter = new SwingAdapter(getContext());
        // A tap flips the tapped item's active flag and redraws only that cell; nothing is sent
        // from this listener.
        mSwingAdapter.setItemClickListener(position -> {
            ModeAirInfo modeAirInfo = mSwingAdapter.getItem(position);
            boolean isActive = modeAirInfo.isActive();
            modeAirInfo.getId();
            isActive = !isActive;
            modeAirInfo.setActive(isActive);
            mSwingAdapter.notifyItemChanged(position);
        });
        mListSwing.setAdapter(mSwingAdapter);
    }

    private void setupSave(View view) {
        TextView mTitleText = view.findViewById(R.id.txt_edit);
        mTitleText.setVisibility(View.VISIBLE);
        mTitleText.setText(getString(R.string.save));
        mTitleText.setTextColor(getResources().getColor(R.color.btn_login_blue));
        mTitleText.setOnClickListener(this);
    }

    private void populateViewForOrientation(final LayoutInflater inflater, final ViewGroup rootView) {
        // Clears the previous layout without requesting a layout pass; initView then rebinds every
        // view field and adapter to the new views.
        rootView.removeAllViewsInLayout();
        View subView = getViewLayout(inflater, rootView);
        initView(subView);
    }

    protected abstract void setupMapTemp();

    protected abstract void setupMaxTemp();

    private void checkNightMode(View view) {
        if (isNightMode()) {
            View root = view.findViewById(R.id.container);
            root.setBackgroundResource(R.drawable.ic_bg_aircond_dark);
            View buttonTemp = view.findViewById(R.id.img_temp);
            buttonTemp.setBackgroundResource(R.drawable.ic_bg_temp_dark);
        }
    }

    private LiveData<List<DeviceEntity>> mDeviceLiveData;
    private Observer<List<DeviceEntity>> mDeviceObserver;

    private void initData(View view) {
        // Deferred to a later message so the lists are filled and the device is loaded after
        // onCreateView has returned the root view. Each rebuild posts this again and replaces the
        // previous observer.
        mHandler.postDelayed(() -> {
            displayModeAir();
            displayModeFan();
            displaySwing();
            Bundle bundle = getArguments();
            // Without arguments the lists are still shown, but no device is loaded and no observer
            // is registered.
            if (bundle != null) {
                mAirDevice = (DeviceEntity) bundle.getSerializable("device_data");
                if (mAirDevice == null) return;
                if (!isChangeOrientation) {
                    // The device counts as on only when its status is exactly "active"; a null
                    // status would throw here.
                    isAirOn = mAirDevice.getStatus().equals("active");
                }
                String token = AppTokenManager.getInstance().getHomeToken(getContext());
                // Scoped to this fragment, so rebuilds get the same view model instance.
                DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
                if (mDeviceLiveData != null && mDeviceObserver != null) {
                    mDeviceLiveData.removeObserver(mDeviceObserver);
                }
                mDeviceLiveData = deviceViewModel.getDeviceHome(token);
                // Runs on each emission: resolves the channel link from the device's bridge id and
                // the full device list, keeps the list for subclasses, then lets the subclass
                // refresh using the view captured from the build that registered this observer.
                mDeviceObserver = (List<DeviceEntity> smartDeviceData) -> {
                    String bridgeId = mAirDevice.getConfigurationGatewayClass().getBridge_id();
                    mChannelLink = AirService.getInstance().getIrControllerChannelLink(bridgeId, smartDeviceData);
                    mListDevice = smartDeviceData;
                    updateAirInfo(view, mAirDevice);
                };
                // Tied to the view lifecycle, so delivery stops when the view is destroyed.
                mDeviceLiveData.observe(getViewLifecycleOwner(), mDeviceObserver);
            }
        }, 0);
    }

    /**
     * Called once per device-list emission with the view from the current build and the device
     * read from the arguments.
     */
    protected abstract void updateAirInfo(View view, DeviceEntity mAirDevice);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallCmdAsync != null) {
            // Passing true lets a running task's thread be interrupted; only the most recently
            // started task is cancelled.
            mCallCmdAsync.cancel(true);
            mCallCmdAsync = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                backFragment(1);
                break;
            case R.id.img_up:
                upTemp();
                break;
            case R.id.img_dow:
                downTemp();
                break;
            case R.id.rl_set_onoff:
                showPopupSetTime();
                break;
            case R.id.txt_edit:
                handleEditAction();
                break;
        }
    }

    private void updateStateFan() {
        isFanOn = true;
        mLnFanOnOff.setSelected(true);
    }

    /**
     * When the state is true the temperature controls, fan and mode rows and all three grids are
     * shown and the device image is hidden; when it is false they become INVISIBLE so the layout
     * keeps its space. Any exception, such as getView() returning null, is logged and the
     * remaining steps are skipped.
     */
    protected void updateStateIrController(boolean state) {

        int viewShow = View.VISIBLE;
        int viewHide = View.INVISIBLE;
        int visibility = state ? viewShow : viewHide;
        try {
            mBtnOnOffAir.setSelected(state);
            mBtnOnOffAir.setColorFilter(state ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.text_unselected));
            mBtnUpTemp.setVisibility(visibility);
            mBtnDownTemp.setVisibility(visibility);
            mTextTemp.setVisibility(visibility);
            mProgressBarTemp.setVisibility(visibility);
            int visibilityImageDevice = state ? View.GONE : View.VISIBLE;
            mImageDevice.setVisibility(visibilityImageDevice);
            updateStateOnOff(mImageDevice, state);
            View root = getView();
            root.findViewById(R.id.min_temp).setVisibility(visibility);
            root.findViewById(R.id.max_temp).setVisibility(visibility);
            root.findViewById(R.id.ln_temp).setVisibility(visibility);
            mLnFanOnOff.setVisibility(visibility);
            root.findViewById(R.id.rl_fan_mode).setVisibility(visibility);
            root.findViewById(R.id.rl_mode).setVisibility(visibility);
            mListAirMode.setVisibility(visibility);
            mListFanMode.setVisibility(visibility);
            mListSwing.setVisibility(visibility);
        } catch (Exception ignored) {
            LogUtils.e(ignored.getMessage());
        }
    }

    private void showPopupSetTime() {
        // The picker's confirm callback only forwards the on/off choice and the time text to
        // setOnOffTime.
        TimePickerPopWin pickerPopWin = new TimePickerPopWin.Builder(getActivity(), (hour, min, timeDesc, currentTime, isOn) -> setOnOffTime(isOn, currentTime)).colorCancel(R.color.red).colorConfirm(R.color.btn_login_blue).build();
        pickerPopWin.showPopWin(getActivity());
    }

    /**
     * At the bound the value stays put but is still resent: with MAX_TEMP 30 and mCurrentTemp 30
     * the result is 30 and doChangeTemp still runs.
     */
    private void upTemp() {
        if (mCurrentTemp >= MAX_TEMP) {
            mCurrentTemp = MAX_TEMP;
        } else {
            mCurrentTemp++;
        }
        updateTempUI(mCurrentTemp, true);
    }

    private void downTemp() {
        // At 18 a press keeps 18 and still sends the temperature.
        if (mCurrentTemp <= MIN_TEMP) {
            mCurrentTemp = MIN_TEMP;
        } else {
            mCurrentTemp--;
        }
        updateTempUI(mCurrentTemp, true);
    }

    protected void updateTempUI(int temp, boolean isSendApi) {
        // Posted so that it runs after work already queued on the handler, such as initData's
        // task; the destroyed check is made when it runs, not when it is posted.
        mHandler.post(() -> {
            if (isDestroyed()) return;
            mCurrentTemp = temp;
            try {
                if (mProgressBarTemp != null) {
                    // The lookup result is unboxed, so a temperature with no entry in mMapTemp, or
                    // a map that is not set, throws a NullPointerException that is caught below
                    // and leaves the arc unchanged.
                    mProgressBarTemp.setProgress(mMapTemp.get(temp));
                }
                if (mTextTemp != null) {
                    mTextTemp.setText(temp + getString(R.string.celcius));
                }
            } catch (NullPointerException e) {
                LogUtils.e("Temp out of index in Air");
            }
            if (isSendApi) {
                doChangeTemp();
            }
        });
    }

    private void updateTempFromProgress(int progress, boolean isSendApi) {
        mHandler.post(() -> {
            if (isDestroyed()) return;
            // Progress counts up from MIN_TEMP, so progress 0 gives 18 and progress 12 gives 30;
            // the arc itself is left as the user placed it.
            mCurrentTemp = MIN_TEMP + progress;
            try {
                if (mTextTemp != null) {
                    mTextTemp.setText(mCurrentTemp + getString(R.string.celcius));
                }
            } catch (NullPointerException e) {
                LogUtils.e("Temp out of index in Air");
            }
            if (isSendApi) {
                doChangeTemp();
            }
        });
    }

    /**
     * Only updates the timer row's look and text; no command is sent from here.
     */
    private void setOnOffTime(boolean isOn, String time) {
        if (isDestroyed()) return;
        mRlOnOff.setSelected(isOn);
        mOffTimeAir.setVisibility(isOn ? View.GONE : View.VISIBLE);
        mOnTimeAir.setVisibility(isOn ? View.VISIBLE : View.GONE);
        mTimeAir.setTextColor(isOn ? getResources().getColor(android.R.color.black) : getResources().getColor(R.color.circle_grey));
        mTimeAir.setText(time);
    }

    protected void updateModeItem(int position, boolean isSendApi) {
        // Single selection: the item at position becomes active and all others inactive, so
        // position 2 marks DRY; a position outside the list clears every item.
        mModeCurrent = position;
        for (int i = 0; i < mListAirInfo.size(); i++) {
            if (i == position) {
                mListAirInfo.get(i).setActive(true);
            } else {
                mListAirInfo.get(i).setActive(false);
            }
        }
        mModeAirAdapter.notifyDataSetChanged();
        if (isSendApi) {
            doChangeMode(position);
        }
    }

    protected abstract int getColumnFan();

    protected void updateFanItem(int position, boolean isSendApi) {
        // Checked before touching the fields, so late callbacks after destruction change nothing.
        if (isDestroyed()) return;
        mFanCurrent = position;
        for (int i = 0; i < mListFanInfo.size(); i++) {
            if (i == position) {
                mListFanInfo.get(i).setActive(true);
            } else {
                mListFanInfo.get(i).setActive(false);
            }
        }
        mModeFanAdapter.notifyDataSetChanged();
        if (isSendApi) {
            doChangeFan();
        }
    }

    protected void updateHorSwing(boolean isSwing) {
        if (!isAdded()) return;
        if (mListSwingInfo.size() > 0) {
            // Index 0 is the horizontal item, as seeded by displaySwing.
            mListSwingInfo.get(0).setActive(isSwing);
            if (mSwingAdapter != null) {
                mSwingAdapter.notifyItemChanged(0);
            }
        }
    }

    protected void updateVerSwing(boolean isSwing) {
        if (!isAdded()) return;
        if (mListSwingInfo.size() > 0) {
            // Index 1 is the vertical item, as seeded by displaySwing.
            mListSwingInfo.get(1).setActive(isSwing);
            if (mSwingAdapter != null) {
                mSwingAdapter.notifyItemChanged(1);
            }
        }
    }

    protected void showDisconnectState(boolean isDisconnect) {
        if (isDestroyed()) return;
        // The main content becomes INVISIBLE rather than GONE, so its layout is kept, while the
        // disconnect view is removed from layout entirely when connected.
        mRootAir.setVisibility(isDisconnect ? View.INVISIBLE : View.VISIBLE);
        mRootDisconnect.setVisibility(isDisconnect ? View.VISIBLE : View.GONE);
        Drawable drawableId = isNightMode() ? getResources().getDrawable(R.drawable.template_circle_dark) : getResources().getDrawable(R.drawable.template_circle);
        mRootDisconnect.findViewById(R.id.img_outer).setBackground(drawableId);
    }

    protected abstract void doOnOffAir();

    protected abstract void displayModeFan();

    protected void displayModeAir() {
        if (mListAirInfo == null) return;
        // Seeds four modes once, with ids 1 to 4 and AUTO active; on later rebuilds the existing
        // list, with its current selection, is handed to the new adapter.
        if (mListAirInfo.size() <= 0) {
            mListAirInfo.add(new ModeAirInfo(1, R.drawable.ic_air_auto, true, "AUTO"));
            mListAirInfo.add(new ModeAirInfo(2, R.drawable.ic_air_cool, false, "COOL"));
            mListAirInfo.add(new ModeAirInfo(3, R.drawable.ic_air_dry, false, "DRY"));
            mListAirInfo.add(new ModeAirInfo(4, R.drawable.ic_air_heat, false, "HEAT"));
        }
        if (isDestroyed()) return;
        mModeAirAdapter.addDatas(mListAirInfo);
    }

    private void displaySwing() {
        if (mListSwingInfo == null) return;
        if (mListSwingInfo.size() <= 0) {
            // Each swing item's id is the ordinal of its SwingMode value, and both start inactive.
            mListSwingInfo.add(new ModeAirInfo(AirService.SwingMode.Horizontal.ordinal(), R.drawable.ic_hor_swing, getString(R.string.horizontal), false, ""));
            mListSwingInfo.add(new ModeAirInfo(AirService.SwingMode.Vertical.ordinal(), R.drawable.ic_ver_swing, getString(R.string.vertical), false, ""));
        }
        if (isDestroyed()) return;
        mSwingAdapter.addListSwing(mListSwingInfo);
    }

    @Override
    public DeviceEntity getDevice() {
        return mAirDevice;
    }

    protected void doSendCmd(String channelLink, String cmd) {
        isSendingCmd = true;

        String openhabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        // An empty stored address or an unavailable server skips the network call and goes
        // straight to the background fallback.
        if (!TextUtils.isEmpty(openhabIp) && isOpenHabAvailable()) {
            Call call = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelLink, cmd);
            // requireActivity throws if the fragment is no longer attached when a command is sent.
            ApiCallListener.callApi(this.requireActivity(), call, "SendCmd", new ApiResponseListener<Object>() {
                @Override
                public void success(String nameApi, Object obj) {
                    isSendingCmd = false;
                }

                @Override
                public void error(String nameApi, String error) {
                    isSendingCmd = false;
                    // An error response and a transport failure both retry the same command
                    // through the fallback task; success only lowers the flag.
                    doCallCmdSwAsync(channelLink, cmd);
                }

                @Override
                public void failure(String nameApi, String error) {
                    isSendingCmd = false;
                    doCallCmdSwAsync(channelLink, cmd);
                }
            }, "");

        } else {
            doCallCmdSwAsync(channelLink, cmd);
        }
    }

    /**
     * Holds only the latest task: each new command replaces the reference, so onDestroy can cancel
     * only that one.
     */
    private CallCmdAsync mCallCmdAsync;

    protected void doCallCmdSwAsync(String channelLink, String cmd) {
        mCallCmdAsync = new CallCmdAsync(channelLink, cmd);
        mCallCmdAsync.execute();
    }

    /**
     * Runs doSendCmdSw off the main thread; nothing is done with its result when it finishes.
     */
    private final class CallCmdAsync extends AsyncTask<Void, Void, Void> {

        private String channelLink;
        private String command;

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

    @Override
    protected void doWhenLandscape() {
        // Both orientation hooks rebuild the same way; getViewLayout decides which layout is used.
        handleRotate();
    }

    @Override
    protected void doWhenPortrait() {
        handleRotate();
    }

    private void handleRotate() {
        // The data lists and current mode, fan and temperature values are kept, while views,
        // adapters and the handler are recreated and initData posts its task again into the
        // existing root container.
        isChangeOrientation = true;
        final ViewGroup rootView = (ViewGroup) getView();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, rootView);
    }
}

/*
 * Runs an infrared air-conditioner control screen: it builds a temperature arc, up and down
 * buttons, mode, fan and swing grids, and an on/off timer label, and turns taps into device
 * commands. Subclasses supply the layout, the temperature-to-progress map, the limits, the fan
 * column count, power toggling and the device-specific data display. Each command either goes to
 * an openHAB server over REST when a server IP is stored and reachable, or falls back to a
 * background task. A snapshot of the last known good device state (currentAirInfo) lets the UI
 * roll back when a command times out or is rejected. On rotation the whole view is re-inflated
 * into the same root.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner;

import android.content.res.Resources;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.marcinmoskala.arcseekbar.ProgressListener;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceBaseFragment;
import com.galrelia.smarthome.base.SafeClicked;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.AirService;
import com.galrelia.smarthome.service.model.ModeAirInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo;
import com.galrelia.smarthome.service.model.device.air.AirMqttData;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import retrofit2.Call;

/**
 * Abstract base for air-conditioner screens; a concrete screen must provide getViewLayout,
 * setupMapTemp, setupMaxTemp, getColumnFan, doOnOffAir, displayModeFan and updateAirInfo, which
 * are called while the view is built.
 */
public abstract class BaseAirConditionerFragment extends DeviceBaseFragment implements View.OnClickListener,
                                                                                        IAirControllerService {

    /**
     * Index of the selected row in mListAirInfo, not the mode's id.
     */
    protected int mModeCurrent = 0;
    protected int mFanCurrent = 0;
    protected ImageView mBtnOnOffAir;
    /**
     * Temperature last committed for sending; upTemp, downTemp, updateUITemp and a finished arc
     * drag copy tempPrev into it.
     */
    protected int mCurrentTemp = DEFAULT_TEMP;
    private ImageView mBtnUpTemp;
    private ImageView mBtnDownTemp;
    private TextView mTextTemp;

    /**
     * Maps a temperature in degrees to an arc progress value; updateUITemp moves the arc only for
     * temperatures present as keys.
     */
    protected Map<Integer, Integer> mMapTemp;
    protected ArcSeekBar mProgressBarTemp;

    private Handler mHandler;
    protected FrameLayout mLnFanOnOff;

    /**
     * Gates fan-grid taps; updateStateFan sets it to true every time the view is built.
     */
    protected boolean isFanOn = false;

    protected RecyclerView mListAirMode;
    protected RecyclerView mListFanMode;
    private RecyclerView mListSwing;
    protected ModeAirAdapter mModeAirAdapter;
    protected ModeFanAdapter mModeFanAdapter;
    protected SwingAdapter mSwingAdapter;

    protected List<ModeAirInfo> mListAirInfo;
    protected List<ModeAirInfo> mListFanInfo;
    protected List<ModeAirInfo> mListSwingInfo;

    protected SimpleDraweeView mImageDevice;

    /**
     * Static and not final, so these limits are shared by every instance and any reassignment
     * affects all air-conditioner screens.
     */
    protected static int DEFAULT_TEMP = 25;
    protected static int MAX_TEMP = 30;
    protected static int MIN_TEMP = 18;
    protected static final int NUM_OF_COLUMN = 4;

    DeviceEntity mAirDevice;
    private RelativeLayout mRlOnOff;
    private TextView mOnTimeAir;
    private ImageView mOffTimeAir;
    private TextView mTimeAir;
    private ScrollView mRootAir;
    private View mRootDisconnect;
    /**
     * Device list from the latest home-device emission, kept for subclasses after the channel link
     * is resolved.
     */
    protected List<DeviceEntity> mListDevice;
    private CallCmdAsync mCallCmdAsync;
    /**
     * Channel link of the IR controller, resolved from the device's bridge id each time the
     * home-device list arrives; empty until then.
     */
    protected String mChannelLink = "";

    // save current air conditioner info
    protected AirMqttData currentAirInfo;
    /**
     * Chained assignment: field initializers run in order, so this also resets mCurrentTemp to
     * DEFAULT_TEMP, which is 25 unless reassigned.
     */
    protected int tempPrev = mCurrentTemp = DEFAULT_TEMP;
    protected boolean isAirOn;
    /**
     * Set by handleRotate so initData keeps the current power state instead of re-reading it from
     * the device argument.
     */
    protected boolean isChangeOrientation = false;
    /**
     * True from the start of doSendCmd until the openHAB call returns; the fallback path never
     * sets it.
     */
    protected boolean isSendingCmd = false;

    protected String errorMessageNotSupport = "";

    private LiveData<?> mDeviceHomeData;

    /**
     * Removes the old LiveData's observers before storing the new one, so rebuilding the view on
     * rotation does not leave two observers each calling updateAirInfo.
     */
    private <T> LiveData<T> replaceDeviceHomeData(LiveData<T> data) {
        if (mDeviceHomeData != null) {
            mDeviceHomeData.removeObservers(getViewLifecycleOwner());
        }
        mDeviceHomeData = data;
        return data;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initProgressDialog(getString(R.string.processing), false);
        mListAirInfo = new ArrayList<>();
        mListFanInfo = new ArrayList<>();
        mListSwingInfo = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A plain FrameLayout is returned as a stable root so handleRotate can swap the inflated
        // content inside it without replacing the fragment's view.
        FrameLayout viewRoot = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, viewRoot);
        return viewRoot;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.errorMessageNotSupport = getResources().getString(R.string.command_not_support);
        // initDefaultOldData reads mAirDevice, which initData set during onCreateView; that
        // callback runs before this one, so the device argument must already be present.
        initDefaultOldData();
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Clears the previous orientation's views before inflating the new layout into the same
        // root.
        viewGroup.removeAllViewsInLayout();
        initView(getViewLayout(inflater, viewGroup));
    }

    // create view landscape or portrait
    abstract protected View getViewLayout(LayoutInflater inflater, ViewGroup container);

    private void initView(View view) {
        setMarginStatusBar(view, R.id.height_status_bar);
        mProgressBarTemp = view.findViewById(R.id.pb);
        int colors[] = getResources().getIntArray(R.array.progressAirCondGradientColors);
        mProgressBarTemp.setProgressGradient(colors);
        // During a drag only tempPrev follows the arc; the command is sent once, by the
        // stop-tracking listener below.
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
        // Shows the minimum temperature until device data arrives and updateUITemp replaces it.
        mTextTemp.setText(MIN_TEMP + getString(R.string.celcius));
        mBtnOnOffAir = view.findViewById(R.id.img_on_off);

        DeviceUtils.INSTANCE.setPushDownAnim(mBtnOnOffAir, (view1) -> doOnOffAir());

        mBtnUpTemp = view.findViewById(R.id.img_up);

        DeviceUtils.INSTANCE.setPushDownAnim(mBtnUpTemp, new SafeClicked() {
            @Override
            public void onSafeClicked() {
                upTemp();
            }
        });
        mBtnDownTemp = view.findViewById(R.id.img_down);

        DeviceUtils.INSTANCE.setPushDownAnim(mBtnDownTemp, new SafeClicked() {
            @Override
            public void onSafeClicked() {
                downTemp();
            }
        });
        ImageView imgBack = view.findViewById(R.id.back);
        imgBack.setOnClickListener(this);

        setupActionDevice(view);

        mRlOnOff = view.findViewById(R.id.rl_onoff);
        mOnTimeAir = view.findViewById(R.id.txt_on_air);
        mOffTimeAir = view.findViewById(R.id.img_off_air);
        mTimeAir = view.findViewById(R.id.time_air);

        mLnFanOnOff = view.findViewById(R.id.ln_fan_onoff);
        mLnFanOnOff.setOnClickListener(this);
        ImageView imgFan = view.findViewById(R.id.img_fan);
        imgFan.setOnClickListener(this);
        mImageDevice = view.findViewById(R.id.img_device);
        initMode(view);

        initModeFan(view);
        initSwing(view);
        mHandler = new Handler();

        RelativeLayout rlSetOnOff = view.findViewById(R.id.rl_set_onoff);
        rlSetOnOff.setOnClickListener(this);

        mRootAir = view.findViewById(R.id.root_air);
        mRootDisconnect = view.findViewById(R.id.root_disconnect);
        // The map is set up before the maximum so setupMaxTemp can rely on it; both must be ready
        // before initData triggers updateAirInfo.
        setupMapTemp();
        setupMaxTemp();

        checkNightMode(view);
        // The fan section is always shown as on, so fan taps work immediately after every rebuild.
        updateStateFan();
        initData(view);
    }

    private void checkNightMode(View view) {
        if (isNightMode()) {
            view.findViewById(R.id.img_bg).setBackgroundResource(R.drawable.ic_bg_aircond_dark);
            view.findViewById(R.id.img_temp).setBackgroundResource(R.drawable.ic_bg_temp_dark);
        }
    }

    // init default map temp, convert to progress
    abstract protected void setupMapTemp();

    abstract protected void setupMaxTemp();

    private void initData(View view) {

        // Skips all setup if the fragment is already going away, since the adapters and view
        // lookups below need a live view.
        if (isDestroyed() || isDetached()) {
            return;
        }

        displayModeAir();
        displayModeFan();
        displaySwing();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAirDevice = (DeviceEntity) bundle.getSerializable("device_data");
            if (mAirDevice == null) {
                return;
            }
            if (!isChangeOrientation) {
                // Power state comes from the device's status string; only the exact value "active"
                // counts as on.
                isAirOn = mAirDevice.getStatus().equals("active");
            }
            String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
            DeviceViewModel deviceViewModel = new ViewModelProvider(BaseAirConditionerFragment.this).get(DeviceViewModel.class);
            // The observer is tied to the view lifecycle and replaced on rotation; each non-null
            // list re-resolves the channel link and redraws device info on the view passed in.
            replaceDeviceHomeData(deviceViewModel.getDeviceHome(homeToken)).observe(getViewLifecycleOwner(), listDevice -> {
                if (listDevice != null) {
                    String bridge_id = mAirDevice.getConfigurationGatewayClass().getBridge_id();
                    mChannelLink = AirService.getInstance().getIrControllerChannelLink(bridge_id, listDevice);
                    mListDevice = listDevice;
                    updateAirInfo(view, mAirDevice);
                }
            });

        }
    }

    // abstract for all ir controller
    protected abstract void updateAirInfo(View view, DeviceEntity device);

    private void initMode(View view) {
        mListAirMode = view.findViewById(R.id.list_mode_air);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), NUM_OF_COLUMN);
        mListAirMode.setLayoutManager(mLayoutManager);
        mModeAirAdapter = new ModeAirAdapter(getContext());
        // A tap selects the item and, with isChange true, sends the new mode immediately.
        mModeAirAdapter.setItemClickListener((view1, pos) -> {
            updateModeItem(pos, true);
        });
        mListAirMode.setAdapter(mModeAirAdapter);
    }

    private void initModeFan(View view) {
        mListFanMode = view.findViewById(R.id.list_fan_mode);
        // Column count comes from the subclass, while the spacing decoration below uses
        // NUM_OF_COLUMN spans.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), getColumnFan());
        mListFanMode.setLayoutManager(mLayoutManager);
        int spanCount = NUM_OF_COLUMN;
        int spacing = AppUtils.dpToPx(getResources().getInteger(R.integer.space_fan), getContext());
        boolean includeEdge = false;
        mListFanMode.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        mModeFanAdapter = new ModeFanAdapter(getContext());
        mModeFanAdapter.setItemClickListener((view1, pos) -> {
            // Fan taps are ignored while isFanOn is false.
            if (isFanOn) {
                updateFanItem(pos, true);
            }
        });
        mListFanMode.setAdapter(mModeFanAdapter);
    }

    private void initSwing(View view) {
        mListSwing = view.findViewById(R.id.list_swing);
        // Some layouts have no swing list; the method then leaves mSwingAdapter null, which
        // updateHorSwing and updateVerSwing check for.
        if (mListSwing == null) {
            return;
        }
        // Two columns, one per swing direction, with 16 dp gaps converted to pixels and no outer
        // edge spacing.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        mListSwing.setLayoutManager(mLayoutManager);
        int spanCount = 2; // 2 columns
        int spacing = AppUtils.dpToPx(16, getContext());
        boolean includeEdge = false;
        mListSwing.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        mSwingAdapter = new SwingAdapter(getContext());
        // The item's active flag is flipped and redrawn locally before the command goes out; a
        // NullPointerException from the lookup or command is logged rather than thrown.
        mSwingAdapter.setItemClickListener((pos) -> {
            try {
                ModeAirInfo modeAirInfo = mSwingAdapter.getItem(pos);
                modeAirInfo.setActive(!modeAirInfo.isActive());
                mSwingAdapter.notifyItemChanged(pos);
                doOnOffHorSwing();
            } catch (NullPointerException e) {
                LogUtils.e("Swing command error");
            }
        });
        mListSwing.setAdapter(mSwingAdapter);

    }

    abstract protected int getColumnFan();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the last command task with interruption and drops the reference; only the most
        // recent task is tracked.
        if (mCallCmdAsync != null) {
            mCallCmdAsync.cancel(true);
            mCallCmdAsync = null;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_set_onoff:
                showPopupSetTime();
                break;
            case R.id.back:
                // Pops one fragment off the back stack.
                backFragment(1);
                break;
            case R.id.img_setting_device:
                handleEditAction();
                break;
        }
    }

    private void updateStateFan() {
        isFanOn = true;
        mLnFanOnOff.setSelected(true);
    }

    /**
     * Power on shows temperature, fan, mode and swing controls and hides the device picture; power
     * off does the reverse, using INVISIBLE so the layout keeps its size. Any exception, such as a
     * missing view after detachment, is only logged.
     */
    protected void updateStateIrController(boolean isOn) {

        int updateStateUI = isOn ? View.VISIBLE : View.INVISIBLE;
        try {
            mBtnOnOffAir.setSelected(isOn);
            Resources resources = getResources();
            mBtnOnOffAir.setColorFilter(isOn ? resources.getColor(R.color.colorPrimary) : resources.getColor(R.color.text_unselected));
            mBtnUpTemp.setVisibility(updateStateUI);
            mBtnDownTemp.setVisibility(updateStateUI);
            mTextTemp.setVisibility(updateStateUI);
            mProgressBarTemp.setVisibility(updateStateUI);
            mImageDevice.setVisibility(isOn ? View.GONE : View.VISIBLE);
            updateStateOnOff(mImageDevice, isOn);
            getView().findViewById(R.id.min_temp).setVisibility(updateStateUI);
            getView().findViewById(R.id.max_temp).setVisibility(updateStateUI);
            getView().findViewById(R.id.ln_temp).setVisibility(updateStateUI);
            mLnFanOnOff.setVisibility(updateStateUI);
            getView().findViewById(R.id.rl_fan_mode).setVisibility(updateStateUI);
            getView().findViewById(R.id.rl_mode).setVisibility(updateStateUI);
            mListAirMode.setVisibility(updateStateUI);
            mListFanMode.setVisibility(updateStateUI);
            mListSwing.setVisibility(updateStateUI);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

    }

    private void showPopupSetTime() {
        // The picked time and on/off choice only update the timer labels through setOnOffTime; no
        // device command is sent from here.
        TimePickerPopWin mTimePickerPopWin = new TimePickerPopWin.Builder(getActivity(), (hours, minute, meridiem, time, isOn) -> {
            setOnOffTime(isOn, time);
        }).colorCancel(R.color.red)
                .colorConfirm(R.color.btn_login_blue)
                .build();

        mTimePickerPopWin.showPopWin(getActivity());
    }

    /**
     * Clamps at MAX_TEMP; at 30 with a maximum of 30 the value stays 30 but a command is still
     * sent.
     */
    private void upTemp() {
        if (tempPrev >= MAX_TEMP) {
            tempPrev = MAX_TEMP;
        } else {
            tempPrev++;
        }
        mCurrentTemp = tempPrev;
        sendControl(true);
    }

    /**
     * Clamps at MIN_TEMP; at 18 the value stays 18 and a command is still sent.
     */
    private void downTemp() {
        if (tempPrev <= MIN_TEMP) {
            tempPrev = MIN_TEMP;
        } else {
            tempPrev--;
        }
        mCurrentTemp = tempPrev;
        sendControl(true);
    }

    /**
     * Copies tempPrev into mCurrentTemp, moves the arc only when the map has that temperature, and
     * always refreshes the text while the fragment is attached.
     */
    public void updateUITemp() {
        if (!isAdded()) {
            return;
        }
        mCurrentTemp = tempPrev;
        if (mProgressBarTemp != null && mMapTemp != null && mMapTemp.containsKey(mCurrentTemp)) {
            mProgressBarTemp.setProgress(mMapTemp.get(mCurrentTemp));
        }
        // Logs the value only when it equals 25.
        if (mCurrentTemp == 25) {
            LogUtils.s("Temp: " + mCurrentTemp);
        }
        if (mTextTemp != null) {
            mTextTemp.setText(mCurrentTemp + getString(R.string.celcius));
        }
    }

    /**
     * Non-positive values are ignored; others are clamped first, so with limits 18 to 30 an input
     * of 35 shows 30, 10 shows 18 and 0 changes nothing.
     */
    public void updateUITemp(int tempNew) {
        if (tempNew > 0) {
            if (tempNew < MIN_TEMP) {
                tempNew = MIN_TEMP;
            }
            if (tempNew > MAX_TEMP) {
                tempNew = MAX_TEMP;
            }
            tempPrev = tempNew;
            updateUITemp();
        }
    }

    protected void sendControl(boolean isChangeTemp) {
        // Posting defers the command until after the current touch or click handling finishes, and
        // the destroyed check drops it if the fragment went away meanwhile.
        mHandler.post(() -> {
            if (isDestroyed()) {
                return;
            }

            if (isChangeTemp) {
                doChangeTemp();

            }
        });
    }

    private void updateTempFromProgress( int i, boolean isStop) {
        mHandler.post(() -> {
            if (isDestroyed()) {
                return;
            }

            // Arc progress counts from the minimum, so with MIN_TEMP 18 a progress of 7 means 25
            // degrees.
            tempPrev = i + MIN_TEMP;
            if (isStop) {
                mCurrentTemp = tempPrev;
                doChangeTemp();
            }
        });
    }

    /**
     * Only changes the timer row's look: on shows the on label and black time text, off shows the
     * off icon and grey text.
     */
    private void setOnOffTime(boolean isOn, String time) {
        if (isDestroyed()) {
            return;
        }

        mRlOnOff.setSelected(isOn);
        mOffTimeAir.setVisibility(isOn ? View.GONE : View.VISIBLE);
        mOnTimeAir.setVisibility(isOn ? View.VISIBLE : View.GONE);
        mTimeAir.setTextColor(isOn ? getResources().getColor(android.R.color.black) : getResources().getColor(R.color.circle_grey));
        mTimeAir.setText(time);
    }

    protected void updateModeItem(int pos, boolean isChange) {
        // Stores the row position and marks exactly one entry active; with isChange false, as used
        // by revertOldData, the UI updates without sending a command.
        mModeCurrent = pos;
        for (int i = 0; i < mListAirInfo.size(); i++) {
            if (i == pos) {
                mListAirInfo.get(i).setActive(true);
            } else {
                mListAirInfo.get(i).setActive(false);
            }
        }
        mModeAirAdapter.notifyDataSetChanged();
        if (isChange) {
            doChangeMode(pos);
        }
    }

    /**
     * Same single-selection update as updateModeItem, but for the fan list, and skipped once the
     * fragment is destroyed.
     */
    protected void updateFanItem(int pos, boolean isChange) {
        if (isDestroyed()) {
            return;
        }

        mFanCurrent = pos;
        for (int i = 0; i < mListFanInfo.size(); i++) {
            if (i == pos) {
                mListFanInfo.get(i).setActive(true);
            } else {
                mListFanInfo.get(i).setActive(false);
            }
        }
        mModeFanAdapter.notifyDataSetChanged();

        if (isChange) {
            doChangeFan();
        }
    }

    protected void updateHorSwing(boolean active) {

        if (isAdded() && mListSwingInfo != null && mSwingAdapter != null) {
            // Index 0 is the horizontal entry because displaySwing adds it first; the list must
            // already hold both entries.
            mListSwingInfo.get(0).setActive(active);
            mSwingAdapter.notifyItemChanged(0);
        }
    }

    protected void updateVerSwing(boolean active) {
        if (isAdded() && mListSwingInfo != null && mSwingAdapter != null) {
            // Index 1 is the vertical entry, added second by displaySwing.
            mListSwingInfo.get(1).setActive(active);
            mSwingAdapter.notifyItemChanged(1);
        }
    }

    /**
     * Disconnect and OTA-update states share the same overlay view, so whichever call ran last
     * decides what is visible.
     */
    protected void showDisconnectState(boolean isDisconnect) {
        if (isDestroyed()) {
            return;
        }

        mRootAir.setVisibility(isDisconnect ? View.INVISIBLE : View.VISIBLE);
        mRootDisconnect.setVisibility(isDisconnect ? View.VISIBLE : View.GONE);
        updateStateDisconnected(isDisconnect);
    }

    protected void showUpdatingState(boolean isUpdating) {
        if (isDestroyed()) {
            return;
        }

        mRootAir.setVisibility(isUpdating ? View.INVISIBLE : View.VISIBLE);
        mRootDisconnect.setVisibility(isUpdating ? View.VISIBLE : View.GONE);
        updateStateUpdateOTA(isUpdating);
    }

    abstract protected void doOnOffAir();

    abstract protected void displayModeFan();

    protected void displayModeAir() {
        if (mListAirInfo == null) {
            return;
        }
        // Defaults are added only when the list is empty, so a rebuild after rotation reuses the
        // existing entries and their active flags; AUTO starts active with id 1.
        if (mListAirInfo.size() <= 0) {
            mListAirInfo.add(new ModeAirInfo(1, R.drawable.ic_air_auto,
                    true, "AUTO"));
            mListAirInfo.add(new ModeAirInfo(2, R.drawable.ic_air_cool,
                    false, "COOL"));
            mListAirInfo.add(new ModeAirInfo(3, R.drawable.ic_air_dry,
                    false, "DRY"));
            mListAirInfo.add(new ModeAirInfo(4, R.drawable.ic_air_heat,
                    false, "HEAT"));
        }
        if (isDestroyed()) {
            return;
        }
        // Hands the same list instance to the adapter, so later setActive calls on mListAirInfo
        // show after notifyDataSetChanged.
        mModeAirAdapter.addDatas(mListAirInfo);
    }

    private void displaySwing() {
        if (mListSwingInfo == null) {
            return;
        }
        if (mListSwingInfo.size() <= 0) {
            // Entry ids are the SwingMode ordinals and both directions start inactive.
            mListSwingInfo.add(new ModeAirInfo(AirService.SwingMode.Horizontal.ordinal(), R.drawable.ic_hor_swing,
                    getString(R.string.horizontal), false, ""));
            mListSwingInfo.add(new ModeAirInfo(AirService.SwingMode.Vertical.ordinal(), R.drawable.ic_ver_swing,
                    getString(R.string.vertical), false, ""));

        }
        if (isDestroyed()) {
            return;
        }
        mSwingAdapter.addListSwing(mListSwingInfo);
    }

    @Override
    public DeviceEntity getDevice() {
        return mAirDevice;
    }

    @Override
    protected void doWhenLandscape() {
       handleRotate();
    }

    @Override
    protected void doWhenPortrait() {
       handleRotate();
    }

    private void handleRotate(){
        // Flagging the rotation before re-inflating keeps initData from overwriting isAirOn with
        // the value from the arguments.
        isChangeOrientation = true;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    /**
     * With a stored openHAB IP and a reachable server, the command is posted over REST under a
     * 10-second progress dialog whose timeout reverts the UI; otherwise it goes straight to the
     * background task.
     */
    protected void doSendCmd(String channelName, String command) {
        isSendingCmd = true;
        String openHabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        if (!TextUtils.isEmpty(openHabIp) && openHabAvailable()) {
            showProcessDialogWithCallBack(false, true, 10000L, getString(R.string.no_response_from_device), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timeout callback may not run on the main thread, so the revert,
                            // which touches views, is posted to it.
                            revertOldData();
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
            Call call = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelName, command);
            ApiCallListener.callApi(requireActivity(), call, "SendCmd", new ApiResponseListener<Object>() {
                @Override
                public void success(String tag, Object data) {
                    isSendingCmd = false;
                    // On success the temperature display is refreshed from tempPrev.
                    updateUITemp();
                }

                @Override
                public void error(String tag, String message) {
                    dismissProcessDialog();
                    // A rejection whose message equals the "not supported" string rolls the UI
                    // back to the snapshot; on any error the command is still retried through the
                    // background task.
                    if (message.equals(errorMessageNotSupport)) {
                        revertOldData();

                    }
                    isSendingCmd = false;
                    doCallCmdSwAsync(channelName, command);
                }

                @Override
                public void failure(String tag, String message) {
                    dismissProcessDialog();
                    isSendingCmd = false;
                    // Network failure also falls back to the background task with the same channel
                    // and command.
                    doCallCmdSwAsync(channelName, command);
                }
            }, "");
        } else {
            doCallCmdSwAsync(channelName, command);
        }
    }

    protected void doCallCmdSwAsync(String linkChannel, String command) {
        // Replaces the tracked task without cancelling the previous one, so onDestroy can only
        // cancel the newest.
        mCallCmdAsync = new CallCmdAsync(linkChannel, command);
        mCallCmdAsync.execute();
    }

    /**
     * Restores power, temperature, mode, fan and swing from the snapshot; mode and fan go through
     * updateModeItem and updateFanItem with isChange false, so rolling back sends nothing.
     */
    protected void revertOldData() {
        if (currentAirInfo != null && currentAirInfo.getConditionerInfo() != null) {
            // A null active flag counts as off.
            updateStateIrController(currentAirInfo.isActive() == null ? false : currentAirInfo.isActive());
            updateUITemp(currentAirInfo.getConditionerInfo().getTemp());
            updateModeItem(mModeAirAdapter.getPosItemSelected(currentAirInfo.getConditionerInfo().getMode()), false);
            updateFanItem(mModeFanAdapter.getPosItemSelected(currentAirInfo.getConditionerInfo().getFan()), false);
            updateHorSwing(currentAirInfo.getConditionerInfo().isHorSwOn());
            updateVerSwing(currentAirInfo.getConditionerInfo().isVerSwOn());
            // Progress is the temperature minus 18, so a snapshot temperature of 24 gives progress
            // 6.
            revertSeekBar(currentAirInfo.getConditionerInfo().getTemp() - 18);
        }
    }

    protected void revertSeekBar(int i) {
        if (mProgressBarTemp != null) {
            mProgressBarTemp.setProgress(i);
        }
        if (mMapTemp != null) {
            // Adds 18 back, so progress 6 shows 24 degrees; the text is written only once the
            // temperature map exists.
            mTextTemp.setText(i + 18 + getString(R.string.celcius));
        }
    }

    protected void updateOldData(AirMqttData info) {
        if (info == null || info.getConditionerInfo() == null) {
            return;
        }
        // Only reports with a temperature of at least 18 and real fan and mode values, not "--",
        // replace the snapshot, so placeholder reports never become the rollback target.
        if (info.getConditionerInfo().getTemp() >= 18 &&
                !info.getConditionerInfo().getFan().equals("--") &&
                !info.getConditionerInfo().getMode().equals("--")) {
            currentAirInfo = info;
        }
    }

    protected void initDefaultOldData() {
        // Starting snapshot: default temperature, AUTO mode, FAN_AU fan, both swings off, with
        // power and disconnect flags taken from the device argument.
        currentAirInfo = new AirMqttData(
                "refresh",
                new AirConditionerInfo(
                        mAirDevice.getDeviceToken(),
                        DEFAULT_TEMP,
                        "AUTO",
                        "FAN_AU",
                        false,
                        false
                ),
                mAirDevice.isActive(),
                mAirDevice.isDisconnectFromMaster()
        );
    }

    /**
     * Inner, non-static task, so it keeps a reference to the fragment and can call its methods;
     * onPreExecute runs on the main thread and doInBackground on a worker thread.
     */
    private final class CallCmdAsync extends AsyncTask<Void, Void, Void> {
        private String channelLink;
        private String command;

        public CallCmdAsync(String channelLink, String command) {
            this.channelLink = channelLink;
            this.command = command;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips the dialog when the fragment is not attached, but the background send below
            // still runs.
            if (!isAdded()) {
                return;
            }

            // Same 10-second guard as the REST path: if no response dismisses the dialog in time,
            // the UI reverts to the snapshot.
            showProcessDialogWithCallBack(false, true, 10000L, getString(R.string.no_response_from_device), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            revertOldData();
                        }
                    });
                    return Unit.INSTANCE;
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The send runs off the main thread; nothing is returned and onPostExecute adds no
            // handling of its own.
            doSendCmdSw(channelLink, command);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}

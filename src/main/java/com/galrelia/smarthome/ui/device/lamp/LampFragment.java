/*
 * Drives the control screen for one lamp device, which arrives as a serialized argument: an arc
 * seek bar sets brightness, two child fragments supply a hue, and a toggle button sends ON or OFF.
 * Brightness is shown by blending from black (mSubColors[0]) to the selected hue (mSubColors[1])
 * at the bar's ratio, and the blend is turned into an HSV string and sent as a command. Commands
 * go first over HTTP to a server whose IP is stored under the openhab_ip preference, and
 * otherwise, or on error, through CallCmdAsync. Incoming MQTT messages are parsed off the main
 * thread by DisplayLampColorAsync into a MsgLampColor, and its onPostExecute applies the result to
 * the bar, the colors and the on/off views. The fields isLampActive, isLampDisconnected,
 * mCurrentColor, mColorDisPlay and mSubColors are shared by all these paths, and color changes are
 * ignored while isLampActive is false.
 */
package com.galrelia.smarthome.ui.device.lamp;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceBaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.LampService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.device.command.ICommandListener;
import com.galrelia.smarthome.service.event.device.MsgLampBrightnessChange;
import com.galrelia.smarthome.service.event.device.MsgLampColor;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DisconnectMessage;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.model.save.LampSave;
import com.galrelia.smarthome.service.model.save.SensorEnvSave;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.demo.DemoDataUtils;
import com.galrelia.smarthome.utils.view.scroll.ScrollAbleView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class LampFragment extends DeviceBaseFragment
        implements View.OnClickListener, ColorSelectListener {
    /**
     * SWITCH and COLOR are suffixes matched against MQTT value-hash keys in DisplayLampColorAsync;
     * COLOR is also stored as the MsgLampColor value that onPostExecute later tests with contains.
     */
    public static final String SWITCH = "_switch";
    /**
     * Passed to ApiCallListener.callApi as the api name and handed back to the response callbacks.
     */
    private static final String API_NAME_SEND_CMD = "SendCmd";
    /**
     * Gradient stop positions used by getColor: ratio 0 maps to mSubColors[0] and ratio 1 to
     * mSubColors[1].
     */
    private static final float[] SUBBAR_POSITIONS = new float[]{0, 1};
    public static final String COLOR = "_color";
    /**
     * Step that the increment and decrement buttons add to or subtract from the bar progress;
     * doAdjustBrightness clamps the result to 0..max.
     */
    private static final int OFF_SET_BRIGHTNESS = 10;
    protected SimpleDraweeView mImageDevice;
    /**
     * Elapsed-realtime stamp of the last command that got past the throttle in doSendCmd; a
     * non-demo command sent within TIME_CLICK of it is dropped. This is separate from the
     * getLastClickTime stamp that the buttons use.
     */
    protected long LAST_CLICK_TIME;
    private View mRootDisconnect;
    private ArcSeekBar mBarColor;
    /**
     * Two-stop gradient: index 0 stays opaque black and index 1 is overwritten by updateSubColors
     * with the selected hue.
     */
    private int[] mSubColors = new int[]{0xFF000000, 0xFFFF0000};
    private CallCmdAsync mCallCmdAsync;
    private DisplayLampColorAsync mDisplayLampColorAsync;
    private ScrollAbleView mRootLamp;
    private View iSchedule;
    private TextView mTxtDisSum;
    private TextView mTxtDisDetail;
    private TextView mTxtBrightness;
    /**
     * Progress last sent or applied. It starts at -1, so the first stop-tracking event always
     * differs from it and sends.
     */
    private int oldBrightValue = -1;
    /**
     * mCurrentColor holds the full selected hue; mColorDisPlay holds that hue blended toward black
     * by the current brightness.
     */
    private int mCurrentColor = Color.WHITE;
    private int mColorDisPlay;
    private int mPosFromTemplate;
    /**
     * Written from DisplayLampColorAsync.doInBackground and read on the main thread; the code also
     * guards it against null before unboxing.
     */
    private volatile Boolean isLampActive = false;
    private volatile boolean isLampDisconnected = false;
    /**
     * HSV string of the selected hue with 0 as its third field; it is sent in place of the blended
     * color whenever the bar is at 0.
     */
    private String mColorBrMin;
    /**
     * First command channel of the device, set in updateLampInfo; every command in this class
     * targets it.
     */
    private String mLampChannelLink;
    private DeviceEntity mLampDevice;
    private MqttRefreshHandlerService mRefreshService;
    /**
     * True only while an HTTP command from doSendCmd awaits its callback; color and on/off sends
     * are skipped during that time.
     */
    private boolean isSendingCmd;
    private ImageView mOnOffLamp;

    /**
     * Android re-creates fragments through this no-argument constructor, so the device travels in
     * the arguments Bundle built by newInstance.
     */
    public LampFragment() {
        mColorBrMin = "";
        mLampChannelLink = "";
        mPosFromTemplate = 0;
        isSendingCmd = false;
    }

    /**
     * The device is stored under "device_data" and read back in onViewCreated, so DeviceEntity
     * must be Serializable.
     */
    public static LampFragment newInstance(DeviceEntity device) {
        LampFragment fragment = new LampFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_data", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog set up here is shown by doSendCmd and dismissed in
        // DisplayLampColorAsync.onPostExecute.
        checkOpenHabAvailable();
        initParamForMQTT();
        initProgressDialog(getString(R.string.processing));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_lamp_controller, container, false);

        // Returning true consumes every touch on the root, so touches do not fall through to views
        // underneath this fragment.
        view.setOnTouchListener((v, event) -> true);
        setMarginStatusBar(view, R.id.height_status_bar);

        view.findViewById(R.id.back).setOnClickListener(this);

        mRootLamp = view.findViewById(R.id.root_lamp);
        mRootDisconnect = view.findViewById(R.id.root_disconnect);
        mImageDevice = view.findViewById(R.id.img_device);
        mTxtBrightness = view.findViewById(R.id.brightness);
        mTxtDisSum = view.findViewById(R.id.txt_disconnect_state);
        mTxtDisDetail = view.findViewById(R.id.txt_disconnect_detail);
        iSchedule =  view.findViewById(R.id.btn_setting);
        //setup action for arcSeekBar
        setupSeekBar(view);

        //set action
        ImageView btn_inc = view.findViewById(R.id.btn_inc);
        DeviceUtils.INSTANCE.setPushDownAnim(btn_inc, this);

        ImageView btn_dec = view.findViewById(R.id.btn_dec);
        DeviceUtils.INSTANCE.setPushDownAnim(btn_dec, this);

        mOnOffLamp = view.findViewById(R.id.btn_off_on);
        // The toggle sends the opposite of the button's selected state; the button and controls
        // change only later, when showOnOffState runs for an incoming state.
        DeviceUtils.INSTANCE.setPushDownAnim(mOnOffLamp, v -> onOffLamp(!mOnOffLamp.isSelected()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // updateLampInfo runs before initData, so the active flag, channel link and disconnect
        // views are set before saved colors are restored and the child fragments are added.
        mRefreshService = getMRefreshService();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLampDevice = (DeviceEntity) bundle.getSerializable("device_data");
            if (mLampDevice != null) {
                updateLampInfo(view, mLampDevice);
                doSubscriberLamp(mLampDevice);
                initData(view, bundle, mLampDevice);
            }
        }

        //update text view demo account
        if (isDemoAccount()) {
            // Demo accounts always show a fixed 100% label here.
            mTxtBrightness.setText("100%");
        }

        setupActionDevice();
    }

    private void setupSeekBar(View view) {
        mBarColor = view.findViewById(R.id.arc_color);

        // While dragging, only the label and the local colors are updated (isSend false); the
        // command goes out from the stop-tracking listener, so one drag yields at most one
        // command.
        mBarColor.setOnProgressChangedListener(progress -> {
            updateColorOpacity(mTxtBrightness, mBarColor, progress);
            updateNewState(progress, false);
        });
        mBarColor.setOnStartTrackingTouch(position -> {

        });
        // A release at the same progress as oldBrightValue sends nothing, so tapping the bar
        // without moving it does not resend.
        mBarColor.setOnStopTrackingTouch(progress -> {
            if (progress != oldBrightValue) {
                oldBrightValue = progress;
                updateNewState(progress, true);
            }
        });

    }

    private void updateSeekBarColor(int color) {
        if (mBarColor != null) {
            mBarColor.setProgressColor(color);
        }
    }

    /**
     * While the lamp is active, this blends black to the hue at progress/max, stores the result as
     * the display color, optionally sends it, and posts MsgLampBrightnessChange on EventBus.
     * Example: max 100, progress 50, hue 0xFFFF0000 gives ratio 0.5, red 0+0.5*255+0.5 = 128, so
     * the blend is 0xFF800000.
     */
    private void updateNewState(int progress, boolean isSend) {
        if (isLampActive != null && isLampActive) {
            int mColorBrightness = getColor((float) progress / mBarColor.getMaxProgress(), mSubColors, SUBBAR_POSITIONS);
            updateDisplayColor(mColorBrightness);
            updateLampColor(mColorBrightness, isSend);
            MsgLampBrightnessChange msgLampBrightnessChange = new MsgLampBrightnessChange(0, mColorBrightness, mCurrentColor);
            EventBus.getDefault().post(msgLampBrightnessChange);
        }
    }

    /**
     * Needs a device with a non-empty token. Saved state is restored first, so color_pick and
     * color_display in the bundle carry the restored values. The same arguments Bundle, still
     * holding device_data, is extended and handed to ModeCircleFragment.
     */
    private void initData(View view, Bundle bundle, DeviceEntity lampDevice) {
        if (lampDevice == null) {
            return;
        }
        String deviceToken = lampDevice.getDeviceToken();
        if (deviceToken.isEmpty()) {
            return;
        }

        initSaveState(deviceToken);

        // pick color fragment
        ModePicFragment colorPicFragment = new ModePicFragment();
        colorPicFragment.setColorSelectListener(this);

        //circle
        ModeCircleFragment modeCircleFragment = new ModeCircleFragment();
        modeCircleFragment.setColorSelectListener(this);
        bundle.putInt("color_pick", mCurrentColor);
        bundle.putInt("color_display", mColorDisPlay);
        modeCircleFragment.setArguments(bundle);
        modeCircleFragment.setScrollView(mRootLamp);
        // initSaveState ran before this replace, so its updateCurrentColor found no
        // ModeCircleFragment yet; the restored color reaches the circle only through color_pick.
        FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), modeCircleFragment, R.id.mode_circle, false, false); //init circle fragment

        FragmentUtils.INSTANCE.replaceFragment(getChildFragmentManager(), colorPicFragment, R.id.color_content, false, false);
    }

    /**
     * Reads the LampSave JSON stored under the device token in getMMapState. With no entry the
     * defaults stay, and any stored color equal to -123456 is skipped.
     */
    private void initSaveState(String deviceToken) {
        String homeState = getMMapState().get(deviceToken);
        if (homeState == null) {
            return;
        }
        LampSave lampSave = mGson.fromJson(homeState, LampSave.class);
        int tempColor = lampSave.getColorForPick();
        int colorDisplay = lampSave.getColorDisplay();
        if (tempColor != -123456) {
            updateCurrentColor(tempColor);
            updateSubColors(tempColor);
        }
        if (colorDisplay != -123456) {
            updateDisplayColor(colorDisplay);
            // The third comma-separated field of the display color's HSV string becomes the bar
            // progress, truncated. For example, a third field of "49.8" gives progress 49 and
            // oldBrightValue 49.
            String percentStr = AppUtils.convertRgbToHsv(colorDisplay);
            String[] percents = percentStr.split(",");
            if (percents.length > 2) {
                try {
                    float percent = Float.parseFloat(percents[2]);
                    mBarColor.setProgress((int) percent);
                    oldBrightValue = (int) percent;
                } catch (NumberFormatException e) {
                    LogUtils.e("parse progress fail");
                }
            }
        }
    }

    @Override
    public DeviceEntity getDevice() {
        return mLampDevice;
    }

    /**
     * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no pending message
     * touches the views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDisplayLampColorAsync != null) {
            mDisplayLampColorAsync.cancel(true);
            mDisplayLampColorAsync = null;
        }
        if (mCallCmdAsync != null) {
            mCallCmdAsync.cancel(true);
            mCallCmdAsync = null;
        }
    }

    /**
     * Status "active" sets isLampActive. Any exception in the block, such as a null status or an
     * empty command list, is logged and skips the remaining steps, leaving the channel link as "".
     */
    private void updateLampInfo(View view, DeviceEntity lampDevice) {
        if (lampDevice == null) {
            return;
        }
        try {
            //get value
            isLampActive = lampDevice.getStatus().equals("active");
            isLampDisconnected = lampDevice.isDisconnected();

            //set value
            String deviceName = lampDevice.getDeviceName();
            TextView deviceNameTxt = view.findViewById(R.id.device_name);
            deviceNameTxt.setText(deviceName);

            // Only the first command channel is kept; every command from this screen goes to it.
            mLampChannelLink = lampDevice.getItemChannelLinkClass().getCommand().get(0);
            showDisconnectState(isLampDisconnected, lampDevice.isFirmUpdating());
            showOnOffState(view, isLampActive);

        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * The persistence topic is passed to the response service, when one exists, before the
     * connection starts; a NullPointerException on this path is logged and ignored.
     */
    private void doSubscriberLamp(DeviceEntity lampDevice) {
        if (lampDevice == null) {
            return;
        }
        try {
            String topic = PersistenceService.INSTANCE.getPersistenceTopic();
            if (getMMqttResponseService() != null) {
                getMMqttResponseService().setupSubscribedTopic(topic);
            }
            startMQTT(topic);
        } catch (NullPointerException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Does nothing once destroyed. With a stored openhab_ip and isOpenHabAvailable() true, it
     * connects to that broker, or only subscribes if already connected; otherwise it hands the
     * topics to startMQTTSw.
     */
    private void startMQTT(String... topics) {
        if (isDestroyed()) {
            return;
        }
        String openHabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
       if(!TextUtils.isEmpty(openHabIp) && isOpenHabAvailable()){
            if (!isMqttConnected()) {
                startConnectMQTT(openHabIp, false, topics);
            } else {
                subscribeTopic(topics);
            }
        }
       else{
           startMQTTSw(topics);
       }
    }

    /**
     * The progress argument is an ARGB color, not a bar value. At bar 0 the blend is plain black,
     * so mColorBrMin, which keeps the hue's first two fields, is sent instead.
     */
    private void updateLampColor(int progress, boolean isSend) {
        String hsv = AppUtils.convertRgbToHsv(progress);
        if (isSend && !isSendingCmd) {
            String progressColor = (mBarColor.getProgress() == 0) ? mColorBrMin : hsv;
            doSendCmd(mLampChannelLink, progressColor);
        }
    }

    /**
     * Sends "ON" or "OFF" on the lamp channel, unless an HTTP command is still pending.
     */
    private void onOffLamp(boolean isActive){
        String state = isActive ? "ON" : "OFF" ;
        if (!isSendingCmd){
            doSendCmd(mLampChannelLink, state);
        }
    }

    /**
     * Unlike updateLampColor, the third HSV field is replaced by the bar progress as an integer
     * string rather than taken from the blended color. For example, progress 40 makes the third
     * field "40". A string with fewer than three fields is sent unchanged.
     */
    private void updateLampColorTemplate(int progress, boolean isSend) {
        String hsv = AppUtils.convertRgbToHsv(progress);
        String[] hsvList = hsv.split(",");
        if (hsvList.length > 2) {
            hsvList[2] = String.valueOf(mBarColor.getProgress());
        }
        hsv = TextUtils.join(",", hsvList);
        LogUtils.d("HSV: " + hsv);
        if (isSend && !isSendingCmd) {
            String progressColor = (mBarColor.getProgress() == 0) ? mColorBrMin : hsv;
            doSendCmd(mLampChannelLink, progressColor);
        }
    }

    /**
     * If the HSV string has fewer than three fields, mColorBrMin keeps its previous value.
     */
    private void updateColorMin(int color) {
        String hsv = AppUtils.convertRgbToHsv(color);
        LogUtils.d("Color from min hsv: " + hsv);

        String[] hsvList = hsv.split(",");
        if (hsvList.length > 2) {
            mColorBrMin = hsvList[0] + "," + hsvList[1] + "," + "0";
        }
    }

    /**
     * Saves a snapshot of colors and flags under the device token. It is called from the HTTP
     * success callback on the main thread and from CallCmdAsync on a background thread, and it
     * needs mLampDevice to be non-null.
     */
    private void updateDeviceLocal() {
        String mToken = mLampDevice.getDeviceToken();
        if (mToken == null || mToken.isEmpty()){
            return;
        }
        LampSave lampSave = new LampSave();
        lampSave.setColorForPick(mCurrentColor);
        lampSave.setColorDisplay(mColorDisPlay);
        lampSave.setActive(isLampActive);
        lampSave.setDisconnect(isLampDisconnected);
        saveAll(mToken, lampSave);
    }

    /**
     * A detached fragment sends nothing. Demo accounts route to DemoDataUtils without the throttle
     * or the dialog.
     */
    private void doSendCmd(String channelName, String cmdValue) {
        if (!isAdded()) {
            return;
        }

        if (isDemoAccount()) {
            DemoDataUtils.Companion.getInstance().sendDemoCommand(PersistenceService.INSTANCE.getPersistenceTopic(), mLampDevice, channelName, cmdValue);
            return;
        }

        // Throttle: a command arriving less than TIME_CLICK after the previous one is dropped
        // without any feedback.
        if ((SystemClock.elapsedRealtime() - LAST_CLICK_TIME) < TIME_CLICK) {
            return;
        }
        LAST_CLICK_TIME = SystemClock.elapsedRealtime();
        // The dialog times out after 10000 ms with the no-response text; a parsed incoming message
        // dismisses it earlier.
        showProcessDialog(false, true, 10000L, getString(R.string.no_response_from_device));
        String openHabIp = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        // HTTP is tried only when an IP is stored and openHabAvailable() holds; otherwise the
        // command goes straight to the background path.
        if (!TextUtils.isEmpty(openHabIp) && openHabAvailable()) {
            Call call = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelName, cmdValue);
            // Set after the call is built and cleared in all three callbacks, so the flag covers
            // exactly the HTTP round trip.
            isSendingCmd = true;

            ApiCallListener.callApi(getActivity(), call, API_NAME_SEND_CMD, new ApiResponseListener<Object>() {

                @Override
                public void success(String apiName, Object result) {
                    isSendingCmd = false;
                    if (mLampDevice == null) {
                        return;
                    }
                    // Only the HTTP success path persists here; the fallback path persists inside
                    // CallCmdAsync.
                    updateDeviceLocal();
                }

                @Override
                public void error(String apiName, String message) {
                    isSendingCmd = false;
                    // On error or failure the same channel and value are retried through
                    // CallCmdAsync, so one command can go out over both paths.
                    callCmdSw(channelName, cmdValue);
                }

                @Override
                public void failure(String apiName, String message) {
                    isSendingCmd = false;
                    callCmdSw(channelName, cmdValue);
                }

            });
        } else {
            callCmdSw(channelName, cmdValue);
        }
    }

    /**
     * When the configured gateway uid is non-empty, it is passed to callRefreshDevice.
     */
    @Override
    protected void handleWhenTimeoutControl() {
        if (mLampDevice != null) {
            String gatewayUid = mLampDevice.getConfigurationGatewayClass().getUid();
            if (!TextUtils.isEmpty(gatewayUid))
                callRefreshDevice(gatewayUid);
        }
    }

    /**
     * Each call replaces mCallCmdAsync, so onDestroy cancels only the most recent task.
     */
    private void callCmdSw(String channelName, String value) {
        mCallCmdAsync = new CallCmdAsync(channelName, value);
        mCallCmdAsync.execute();
    }

    /**
     * Shows the integer progress followed by the R.string.percent text.
     */
    private void updateColorOpacity(TextView textView, ArcSeekBar bar, int progress) {
        textView.setText(progress + getResources().getString(R.string.percent));
    }

    /**
     * Piecewise-linear gradient: a ratio of at least 1 returns the last color, and a ratio at or
     * below the first stop returns the first color. Otherwise the two stops around the ratio are
     * interpolated. Example with stops {0,1}, ratio 0.25 and black to 0xFF0000FF: blue
     * 0+0.25*255+0.5 = 64.25, so the result is 0xFF000040. A NaN ratio, such as 0/0 from a max of
     * 0, fails every comparison and yields opaque white.
     */
    public int getColor(float ratio, int[] colors, float[] subBarPosition) {
        if (ratio >= 1.0f) return colors[colors.length - 1];

        for (int i = 0; i < subBarPosition.length; i++) {
            if (ratio <= subBarPosition[i]) {
                if (i == 0) return colors[0];
                return getColorFrom(
                        colors[i - 1],
                        colors[i],
                        getAreaRadio(
                                ratio,
                                subBarPosition[i - 1],
                                subBarPosition[i]
                        )
                );
            }
        }
        return 0xFFFFFFFF;
    }

    /**
     * Stores the hue, tints the arc with it, and forwards it to the circle fragment when one is
     * attached.
     */
    private void updateCurrentColor(int newColor) {
        mCurrentColor = newColor;
        updateSeekBarColor(newColor);
        //update mode circle fragment
        Fragment fragmentById = getChildFragmentManager().findFragmentById(R.id.mode_circle);
        if (fragmentById instanceof ModeCircleFragment) {
            ((ModeCircleFragment) fragmentById).updateColor(newColor);
        }
    }

    private void updateDisplayColor(int newColor) {
        mColorDisPlay = newColor;
    }

    /**
     * Alpha is fixed at 255 at both ends, so the result is always opaque whatever alpha the inputs
     * carry. Adding .5 before the int cast rounds non-negative channel values to the nearest
     * integer.
     */
    public int getColorFrom(int from, int to, float ratioArea) {

        int fromA = 255;

        int fromR = Color.red(from);
        int fromG = Color.green(from);
        int fromB = Color.blue(from);

        int toA = 255;
        int toR = Color.red(to);
        int toG = Color.green(to);
        int toB = Color.blue(to);

        int colorA = (int) (fromA + ratioArea * (toA - fromA) + .5);
        int colorR = (int) (fromR + ratioArea * (toR - fromR) + .5);
        int colorG = (int) (fromG + ratioArea * (toG - fromG) + .5);
        int colorB = (int) (fromB + ratioArea * (toB - fromB) + .5);

        return Color.argb(colorA, colorR, colorG, colorB);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                backFragment(1);
                break;

            case R.id.btn_inc:
                // The buttons throttle on the base-class click time, which is separate from
                // LAST_CLICK_TIME, so a press must pass both checks before a command goes out.
                if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                doAdjustBrightness(true);
                break;
            case R.id.btn_dec:
                if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                doAdjustBrightness(false);
                break;
        }
    }

    /**
     * Moves progress by OFF_SET_BRIGHTNESS within 0..max. With max 100: 85 gives 95 and 95 gives
     * 100 going up, while 7 gives 0 going down. An unchanged value (100 going up, 0 going down)
     * returns without sending.
     */
    private void doAdjustBrightness(boolean add) {
        if (mBarColor == null) {
            return;
        }
        int progress = mBarColor.getProgress();
        final int maxProgress = mBarColor.getMaxProgress();
        int newProgress = maxProgress;

        if (add) {
            if (progress < maxProgress) {
                if (progress <= maxProgress - OFF_SET_BRIGHTNESS){
                    newProgress = progress + OFF_SET_BRIGHTNESS;
                }
                else {
                    newProgress = maxProgress;
                }

            }
        } else {
            if (progress < OFF_SET_BRIGHTNESS) {
                newProgress = 0;
            }else {
                newProgress = progress - OFF_SET_BRIGHTNESS;
            }
        }


        if (progress == newProgress) {
            return;
        }

        mBarColor.setProgress(newProgress);
        // Recording the value keeps a later stop-tracking event at the same progress from
        // resending it.
        oldBrightValue = newProgress;
        updateNewState(newProgress, true);

    }

    /**
     * Handles hues from ModePicFragment. The arc and circle take the new hue at once, but a
     * command goes out only if the blend differs from the current display color. At progress 0
     * every hue blends to opaque black, so once the display is black a new hue is stored but not
     * sent.
     */
    @Override
    public void onColorSelected(int color) {
        Log.d("LampFragment", "onColorSelected " + color);
        if (isLampActive != null && isLampActive) {
            updateSubColors(color);
            int mColorBrightness = getColor((float) mBarColor.getProgress() / mBarColor.getMaxProgress(), mSubColors, SUBBAR_POSITIONS);
            updateCurrentColor(color);
            if (mColorBrightness != mColorDisPlay) {
                updateDisplayColor(mColorBrightness);
                updateLampColorTemplate(mColorBrightness, true);
                Fragment fragmentById = getChildFragmentManager().findFragmentById(R.id.mode_circle);
                if (fragmentById != null && fragmentById instanceof ModeCircleFragment) {
                    ((ModeCircleFragment) fragmentById).updateColor(color);
                }
            }
        }
    }

    /**
     * Mutates the shared gradient array in place and recomputes mColorBrMin from the same hue.
     */
    private void updateSubColors(int color) {
        mSubColors[1] = color;
        updateColorMin(color);
    }

    /**
     * Handles hues from ModeCircleFragment: unlike the picker path, there is no check for an
     * unchanged blend, and the send uses updateLampColor, which takes the brightness from the
     * blend.
     */
    @Override
    public void onColorSelected(int color, ArcSeekBar bar) {
        Log.d("LampFragment", "onColorSelected of mode circle: " + color);
        if (isLampActive != null && isLampActive) {
            updateSubColors(color);
            int mColorBrightness = getColor((float) mBarColor.getProgress() / mBarColor.getMaxProgress(), mSubColors, SUBBAR_POSITIONS);
            updateCurrentColor(color);
            updateDisplayColor(mColorBrightness);
            updateLampColor(mColorBrightness, true);
        }
    }

    /**
     * Each message starts a new task, and the field keeps only the latest one for onDestroy to
     * cancel.
     */
    @Override
    public void onDeviceOtherDisplayValue(MqttMsgInfo info) {
        // execute display async task here
        if (info != null) {
            mDisplayLampColorAsync = new DisplayLampColorAsync(this);
            mDisplayLampColorAsync.execute(info);
        }
    }

    /**
     * Applies a refresh message only when the fragment is attached, the service exists and the
     * message token matches the device. It updates the entity's status, sub-status and sub-value
     * fields and leaves the views alone.
     */
    @Override
    public void onDisplayValueRefreshSW(MqttMsgInfo info) {
        if (!isAdded()) {
            return;
        }
        if (mLampDevice == null || mLampDevice.getDeviceToken() == null) {
            return;
        }
        if (mRefreshService == null || info == null) {
            return;
        }
        if (!mLampDevice.getDeviceToken().equals(info.getThing_token())) {
            return;
        }

        SensorEnvSave sensorEnvSave = mRefreshService.getEnvState(info);
        if (sensorEnvSave == null) {
            return;
        }

        mLampDevice.setStatusRealFromMQTT(sensorEnvSave.getStatusRealFromMQTT());
        mLampDevice.setSubStatus(sensorEnvSave.getSubStatusForTypeOther());
        // update state for device
        mLampDevice.setSubValue(sensorEnvSave.getSubValueForTypeRefreshAll());
    }

    /**
     * mFragment is checked in onPostExecute and supplies the view for showOnOffState, while both
     * task methods read and write the outer fragment's fields directly.
     */
    private class DisplayLampColorAsync extends AsyncTask<MqttMsgInfo, Void, MsgLampColor> {
        private WeakReference<Fragment> mFragment;

        public DisplayLampColorAsync(Fragment lampFragment) {
            mFragment = new WeakReference<>(lampFragment);
        }

        @Override
        protected MsgLampColor doInBackground(MqttMsgInfo... mqttMsgInfos) {
            MqttMsgInfo iReceived = mqttMsgInfos[0];
            if (iReceived == null)
                return null;

            // Messages for any other thing token are dropped; this needs mLampDevice to be set.
            String iToken = mLampDevice.getDeviceToken();
            if (iToken == null || !iToken.equals(iReceived.getThing_token())) // check thingToken equals or not
                return null;

            MsgLampColor color = new MsgLampColor(0, false);
            String typeMeasureOrState = DeviceUtils.INSTANCE.getTypeMeasureOrState(iReceived);
            HashMap<String, String> valuesHash = iReceived.getValuesHash();
            // An empty or missing value hash drops the message, even for RegisterDevice.
            if (valuesHash == null || valuesHash.isEmpty())
                return null;
            color.setType(typeMeasureOrState);

            // A null active result drops the message; otherwise disconnection is the inverse of
            // the active flag.
            if (color.getType().equals("RegisterDevice")) {
                Boolean active = DeviceUtils.INSTANCE.isDeviceActive(iReceived);
                if (active == null) {
                    return null;
                }
                isLampDisconnected = !active;
                return color;
            }
            if (color.getType().equals("refresh")) {
                int iColor;
                int iBrightPercent;
                if (getMRefreshService() == null) {
                    return null;
                }
                GeneralSave generalSave = getMRefreshService().handleResponseState(iReceived);
                if (generalSave == null) {
                    return null;
                }
                isLampDisconnected = generalSave.isDisconnect();

                // A null active value from the refresh keeps the previous isLampActive.
                if (generalSave.isActive() != null) {
                    isLampActive = generalSave.isActive();
                }

                // Without a lamp state, the message still returns with the default color values it
                // was created with.
                LampSave lampSave = getMRefreshService().getLampState(iReceived);
                if (lampSave != null) {
                    iColor = lampSave.getColorForPick();
                    iBrightPercent = lampSave.getBr();
                    color.setColor(iColor);
                    color.setBrightness(iBrightPercent);
                }
                return color;
            } else if ("DeviceMeasurement".equals(color.getType())) {
                for (Map.Entry<String, String> entry : valuesHash.entrySet()) {
                    String key = entry.getKey();
                    String strValue = entry.getValue();
                    // Any key ending in "command" drops the whole message, but flag changes from
                    // entries read before it stay in place.
                    if (key.endsWith("command")) {
                        return null;
                    }
                    if (key.endsWith(SWITCH)) {
                        if (strValue.contains("ON")) {
                            isLampActive = true;
                        }
                        if (strValue.contains("OFF")) {
                            isLampActive = false;
                        }
                    }
                    // Color entries are read four ways: while inactive, brightness -1 and color
                    // -123456; a plain number sets brightness only; a non-numeric value of at most
                    // 3 characters sets nothing to apply; otherwise an "h,s,v" string is parsed.
                    if (key.endsWith(COLOR)) {
                        color.setValue(COLOR);
                        if (!isLampActive) {
                            color.setActive(false);
                            color.setBrightness(-1);
                            color.setColor(-123456);
                            continue;
                        }
                        try {
                            // Example: "42.7" gives brightness 42 with color -123456, so
                            // onPostExecute moves the bar and keeps the colors.
                            float mPercent = Float.valueOf(strValue);
                            color.setActive(true);
                            color.setBrightness((int) mPercent);
                            color.setColor(-123456);
                        } catch (NumberFormatException nf) {
                            //try update color
                            if (strValue.length() <= 3) {
                                color.setActive(true);
                                color.setBrightness(-1);
                                color.setColor(-123456);
                                continue;
                            }
                            color.setActive(true);
                            // Saturation is divided by 100 and value is forced to 1, so the color
                            // is the pure hue. Brightness is the rounded third field:
                            // "120,50,75.6" gives the color at hue 120, saturation 0.5, value 1,
                            // with brightness 76.
                            String[] valueSplit = strValue.split(",");
                            try {
                                int mPercent = Math.round(Float.parseFloat(valueSplit[2]));
                                int mColor = Color.HSVToColor(new float[]{
                                        Float.parseFloat(valueSplit[0]),
                                        Float.parseFloat(valueSplit[1]) / 100,
                                        1});
                                color.setColor(mColor);
                                color.setBrightness(mPercent);

                            } catch (Exception parseException) {
                                // A non-numeric field or fewer than three fields drops the whole
                                // message.
                                return null;
                            }
                        }
                    }
                }
            }
            return color;
        }

        /**
         * Bails out if the fragment is destroyed or gone, the message is null or there is no
         * handler; the UI update is then posted to that handler.
         */
        @Override
        protected void onPostExecute(MsgLampColor msgLampColor) {
            if (isDestroyed()) {
                return;
            }
            if (mFragment.get() == null) {
                return;
            }
            if (msgLampColor == null) {
                return;
            }
            if (getMHandler() == null) {
                return;
            }
            // The dialog is dismissed before any branch, so every applied message ends the wait
            // started by doSendCmd.
            getMHandler().post(() -> {
                dismissProcessDialog();
                // The disconnected flag takes priority over every message type and only switches
                // the screen to its disconnected view.
                if (isLampDisconnected) {
                    showDisconnectState(true, mLampDevice.isFirmUpdating());
                    return;
                } else if (msgLampColor.getType().equals("RegisterDevice")) {
                    showDisconnectState(false, mLampDevice.isFirmUpdating());
                    return;
                } else if (msgLampColor.getType().equals("refresh")) {
                    //update state
                    showDisconnectState(isLampDisconnected, mLampDevice.isFirmUpdating());
                    // For refresh, brightness -1 leaves the bar as it is, and color -123456 leaves
                    // all colors as they are.
                    if (isLampActive == null) {
                        return;
                    }
                    showOnOffState(mFragment.get().getView(), isLampActive);
                    if (!isLampActive) {
                        return;
                    }
                    int color = msgLampColor.getColor();
                    int mPercent = msgLampColor.getBrightness();
                    if (mPercent != -1) {
                        mBarColor.setProgress(mPercent);
                        oldBrightValue = mPercent;
                    }

                    if (color != -123456) {
                         mPercent = mBarColor.getProgress();
                        // update color display, arc, circle, sub circle and display
                        if (mPercent > 0) {
                            // At progress 0 the gradient end keeps the old hue while mCurrentColor
                            // takes the new one, and the blend is black either way.
                            updateSubColors(color);
                        }
                        int mColorBrightness = getColor((float) mPercent / mBarColor.getMaxProgress(), mSubColors, SUBBAR_POSITIONS);
                        updateCurrentColor(color);
                        updateDisplayColor(mColorBrightness);
                        MsgLampBrightnessChange msgLampBrightnessChange = new MsgLampBrightnessChange(0, mColorBrightness, color);
                        EventBus.getDefault().post(msgLampBrightnessChange);
                    }
                } else { // command hsv
                    // This branch covers DeviceMeasurement and any other type. Only color entries
                    // set a value, so other messages stop at the empty-value check after the
                    // on/off state is refreshed.
                    int color = msgLampColor.getColor();
                    int mPercent = msgLampColor.getBrightness();
                    // update state
                    showOnOffState(mFragment.get().getView(), isLampActive);
                    if (!isLampActive) {
                        return;
                    }
                    // get value
                    String value = msgLampColor.getValue();
                    if (TextUtils.isEmpty(value)) {
                        return;
                    }
                    // Unlike refresh, brightness is applied here only when a color also arrived.
                    if (value.contains(COLOR)) {
                        if (color != -123456) {
                            if (mPercent != -1) {
                                mBarColor.setProgress(mPercent);
                                oldBrightValue = mPercent;
                            }
                            mPercent = mBarColor.getProgress();
                            // update color display, arc, circle, sub circle and display
                            if (mPercent > 0) {
                                updateSubColors(color);
                            }
                            int mColorBrightness = getColor((float) mPercent / mBarColor.getMaxProgress(), mSubColors, SUBBAR_POSITIONS);
                            updateCurrentColor(color);
                            updateDisplayColor(mColorBrightness);
                            MsgLampBrightnessChange msgLampBrightnessChange = new MsgLampBrightnessChange(0, mColorBrightness, color);
                            EventBus.getDefault().post(msgLampBrightnessChange);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the LampService send on a background thread with a listener that does nothing.
     */
    private class CallCmdAsync extends AsyncTask<Void, Void, Void> {
        private String channelLink;
        private String command;

        public CallCmdAsync(String channel, String value) {
            channelLink = channel;
            command = value;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LampService lampService = new LampService();
            lampService.doSendCmdViaApi(getActivity(), channelLink, command, mLampDevice, null, new ICommandListener() {
                @Override
                public void onSendSuccess() {
                }

                @Override
                public void onSendFailed() {
                }

            }, "");
            // Persists right after doSendCmdViaApi returns, without waiting for either listener
            // callback.
            updateDeviceLocal();
            return null;
        }
    }

    /**
     * Shows the disconnected view for a disconnect or a firmware update; when updating, the OTA
     * state text is shown instead of the disconnect text.
     */
    private void showDisconnectState(boolean isDisconnected, boolean isFirmUpdating) {
        // The schedule button is hidden when disconnected, updating, on a demo account or for
        // members.
        iSchedule.setVisibility((isDisconnected || isFirmUpdating || isDemoAccount() || isMember()) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the lamp controls' layout space, while the disconnect root uses GONE
        // when not shown.
        mRootLamp.setVisibility(isDisconnected || isFirmUpdating ? View.INVISIBLE : View.VISIBLE);
        mRootDisconnect.setVisibility(isDisconnected || isFirmUpdating ? View.VISIBLE : View.GONE);
        if (isFirmUpdating) {
            updateStateUpdateOTA(true);
        } else {
            updateStateDisconnected(isDisconnected);
        }
    }

    /**
     * Connected hides both texts. Otherwise it fills them from DeviceUtils, and a null message
     * leaves the texts as they were.
     */
    @Override
    public void updateStateDisconnected(boolean isDisconnected, View txtDisconnect) {
        if (mTxtDisSum == null || mTxtDisDetail == null) {
            return;
        }
        if (!isDisconnected) {
            mTxtDisSum.setVisibility(View.GONE);
            mTxtDisDetail.setVisibility(View.GONE);
            return;
        }
        DisconnectMessage disconnectionStr = DeviceUtils.INSTANCE.getDisconnectMessage(getContext(), isDisconnected);
        if (disconnectionStr == null) {
            return;
        }
        mTxtDisSum.setVisibility(View.VISIBLE);
        mTxtDisDetail.setVisibility(View.VISIBLE);
        mTxtDisSum.setText(disconnectionStr.getTitle());
        mTxtDisDetail.setText(disconnectionStr.getDetail());
    }

    /**
     * A null view changes nothing, not even isLampActive.
     */
    private void showOnOffState(View view, boolean isActive) {
        if (view == null) {
            return;
        }
        // Every incoming on/off update goes through here, so the button's selected state and
        // isLampActive stay in step.
        isLampActive = isActive;
        // The controls use INVISIBLE so the layout keeps their space while the lamp is off.
        int visibility = isActive ? View.VISIBLE : View.INVISIBLE;
        mOnOffLamp.setSelected(isActive);
        mOnOffLamp.setColorFilter(isActive ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.text_unselected), PorterDuff.Mode.SRC_ATOP);
        view.findViewById(R.id.color_content).setVisibility(visibility);
        view.findViewById(R.id.mode_circle_wrapper).setVisibility(visibility);
        view.findViewById(R.id.view_circle_center).setVisibility(visibility);
        view.findViewById(R.id.btn_inc).setVisibility(visibility);
        view.findViewById(R.id.btn_dec).setVisibility(visibility);
        view.findViewById(R.id.arc_color).setVisibility(visibility);
        view.findViewById(R.id.mode_circle).setVisibility(visibility);
        view.findViewById(R.id.wrapper_info).setVisibility(visibility);
        // The device image appears only while the lamp is off and hides the moment it turns on.
        if (mImageDevice != null) {
            if (isLampActive) {
                mImageDevice.setVisibility(View.GONE);
            }
            else {
                mImageDevice.setVisibility(View.VISIBLE);
            }
        }
        updateStateOnOff(mImageDevice, isLampActive);
    }

    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    public int getPosFromTemplate() {
        return mPosFromTemplate;
    }

    public void setPosFromTemplate(int mPosFromTemplate) {
        this.mPosFromTemplate = mPosFromTemplate;
    }

    /**
     * Despite the parameter names, this returns the position of ratio between the first and second
     * stop: with stops 0 and 1 and ratio 0.3 it returns 0.3.
     */
    private float getAreaRadio(float ratio, float max, float min) {
        return (ratio - max) / (min - max);
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }
}

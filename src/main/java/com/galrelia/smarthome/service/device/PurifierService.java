/*
 * Keeps one shared service that caches air purifier state per channel link and sends purifier
 * commands through an IR controller taken from the device list. getInstance lazily creates the
 * instance, a static feature-to-channel map and a Gson object. doSendCmdViaApi uses
 * getIrController to find the controller whose gateway uid equals the purifier's bridge id. It
 * then builds a CommandSiteWhere body from that controller and the stored tokens and posts it
 * through the mode service. When a token refresh completes for this API name, the whole send runs
 * again with the same arguments.
 */
package com.galrelia.smarthome.service.device;

import android.app.Activity;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierInfo;
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere;
import com.galrelia.smarthome.service.model.mode.CommandValues;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class PurifierService extends BaseService {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static volatile PurifierService instance;
    /**
     * Channel names that getInstance maps to each AirPurifierFeature value.
     */
    private static final String Channel_Anion = "AirPurifier_Anion";
    private static final String Channel_Humidify = "AirPurifier_Humidify";
    private static final String Channel_Lock = "AirPurifier_Lock";
    private static final String Channel_Mode = "AirPurifier_Mode";
    private static final String Channel_Mute = "AirPurifier_Mute";
    private static final String Channel_Power = "AirPurifier_Power";
    private static final String Channel_Spd = "AirPurifier_Spd";
    private static final String Channel_Time = "AirPurifier_Time";
    private static final String Channel_Timer = "AirPurifier_Timer";
    private static final String Channel_Uv = "AirPurifier_Uv";

    /**
     * Last known purifier state keyed by channel link; getAirInfo reads it and setAirInfo writes
     * it.
     */
    private Map<String, AirPurifierInfo> mMapAirDeviceInfo = new HashMap<>();

    /**
     * Filled on the first getInstance call with one channel name for each of the ten
     * AirPurifierFeature values.
     */
    private static Map<AirPurifierFeature, String> MapPurifierFeature;

    private static Gson mGson;

    /**
     * Passed to callApi and compared in refreshTokenCompleted, so only this request is repeated
     * after a token refresh.
     */
    protected static final String API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW";


    /**
     * Each static member is created only while it is still null, so the map and Gson are built
     * once and then shared by all callers.
     */
    public static PurifierService getInstance() {
        if (instance == null) {
            instance = new PurifierService();
        }
        if (MapPurifierFeature == null) {
            MapPurifierFeature = new HashMap<>();
            MapPurifierFeature.put(AirPurifierFeature.Power, Channel_Power);
            MapPurifierFeature.put(AirPurifierFeature.Mode, Channel_Mode);
            MapPurifierFeature.put(AirPurifierFeature.Spd, Channel_Spd);
            MapPurifierFeature.put(AirPurifierFeature.Humidify, Channel_Humidify);
            MapPurifierFeature.put(AirPurifierFeature.Anion, Channel_Anion);
            MapPurifierFeature.put(AirPurifierFeature.Lock, Channel_Lock);
            MapPurifierFeature.put(AirPurifierFeature.Timer, Channel_Timer);
            MapPurifierFeature.put(AirPurifierFeature.Time, Channel_Time);
            MapPurifierFeature.put(AirPurifierFeature.Mute, Channel_Mute);
            MapPurifierFeature.put(AirPurifierFeature.Uv, Channel_Uv);


        }
        if (mGson == null) {
            mGson = new Gson();
        }
        return instance;
    }

    public enum AirPurifierFeature {
        Power, Mode, Spd, Humidify, Anion, Lock, Timer, Time, Mute, Uv
    }

    /**
     * A link with no entry gets a new empty AirPurifierInfo that is not stored, so changes to it
     * are kept only if passed back to setAirInfo.
     */
    public AirPurifierInfo getAirInfo(String channelLink) {
        if (mMapAirDeviceInfo.get(channelLink) == null)
            return new AirPurifierInfo();
        return mMapAirDeviceInfo.get(channelLink);
    }

    /**
     * Replaces any earlier entry for the same link.
     */
    public void setAirInfo(String channelLink, AirPurifierInfo deviceInfo) {
        mMapAirDeviceInfo.put(channelLink, deviceInfo);
    }

    /**
     * Returns the first IR command link of the first non-null device whose gateway uid equals the
     * argument; any exception, including no match or an empty command list, is caught and gives
     * "".
     */
    public String getIrControllerChannelLink(String configurationGatewayClass, List<DeviceEntity> deviceList) {
        try {
            DeviceEntity irControllerDevice =
                    Stream.of(deviceList).filter(d -> d != null && d.getConfigurationGatewayClass() != null
                            && d.getConfigurationGatewayClass().getUid().equals(configurationGatewayClass)).findFirst().get();
            return irControllerDevice.getItemChannelLinkClass().getIrcommand().get(0);
        } catch (Exception e) {

        }
        return "";

    }

    /**
     * Same search as getIrControllerChannelLink, but returns the device itself, or null when
     * nothing matches; only NoSuchElementException is caught, so other exceptions reach the
     * caller.
     */
    public DeviceEntity getIrController(String configurationGatewayClass, List<DeviceEntity> deviceList) {
        DeviceEntity irControllerDevice = null;
        try {
            irControllerDevice = Stream.of(deviceList).filter(d -> d != null && d.getConfigurationGatewayClass() != null
                    && d.getConfigurationGatewayClass().getUid().equals(configurationGatewayClass)).findFirst().get();
        } catch (NoSuchElementException e) {

        }

        return irControllerDevice;
    }

    /**
     * Sends one command for the given channel. It stops silently when the activity is gone or no
     * IR controller matches, and shows a system error when the device list is null.
     */
    @Override
    public void doSendCmdViaApi(Activity act, String channel, String command, DeviceEntity deviceItem, List<DeviceEntity> deviceList) {
        WeakReference<Activity> weakAct = new WeakReference<>(act);
        if (weakAct.get() == null) {
            return;
        }

        if (deviceList == null) {
            showError(act, act.getString(R.string.system_error));
            return;
        }

        String accessToken = AppTokenManager.getInstance().getAccessToken(act);
        String customerToken = AppTokenManager.getInstance().getCustomerToken(act);

        // The purifier's bridge id is matched against the controller's gateway uid, so deviceItem
        // must carry a gateway class.
        String bridge_id = deviceItem.getConfigurationGatewayClass().getBridge_id();
        String device_token = deviceItem.getDeviceToken();

        DeviceEntity irControllerEntity = PurifierService.getInstance().getIrController(bridge_id, deviceList);
        if (irControllerEntity == null) {
            return;
        }

        String irDeviceType = irControllerEntity.getDeviceTypeToken();
        // The hardware link is looked up in the controller's channel link map, not the purifier's.
        String hardwardLink = getCommandToken(irControllerEntity.getItemChannelLinkHashMap(), channel);
        String irGWUUID = irControllerEntity.getDeviceToken();

        // Built before the branch below can replace device_token, so the command values keep the
        // purifier's own token.
        CommandValues commandValues = new CommandValues(channel, command, device_token);

        String mGatewayPw = AppTokenManager.getInstance().getGatewayPw(weakAct.get());

        String gateway_id;

        // Without a gateway password the IR controller token is sent instead, and the device path keeps the device token
        if (TextUtils.isEmpty(mGatewayPw)) {
            gateway_id = irControllerEntity.getDeviceToken();

        } else {
            // With a stored password, the request path uses the controller's token and the
            // password becomes the gateway id.
            device_token = irControllerEntity.getDeviceToken();
            gateway_id = mGatewayPw;

        }

        String site_token = AppTokenManager.getInstance().getHomeToken(weakAct.get());

        // The last argument is true exactly when no gateway password is stored, matching the
        // branch above.
        CommandSiteWhere body = new CommandSiteWhere(site_token, hardwardLink, commandValues,
                customerToken, irGWUUID, irDeviceType,
                gateway_id, null, TextUtils.isEmpty(mGatewayPw));

        // device_token here is whichever token the branch chose, so the request path depends on
        // whether a password is stored.
        ApiCallListener.callApi(act, ApiUtils.getModeService().executeDevice(accessToken, device_token, body), API_NAME_EXECUTE_DEVICE_SW, new ApiResponseListener<BaseResponse>() {
            @Override
            public void success(String apiName, BaseResponse response) {
                showSuccess(weakAct.get(), weakAct.get().getString(R.string.exec_successfully));
            }

            @Override
            public void error(String apiName, String errorMsg) {
                showError(weakAct.get(), errorMsg);
            }

            @Override
            public void failure(String apiName, String errorMsg) {
                showError(weakAct.get(), errorMsg);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                // The repeat call reads the access token again, so it picks up the refreshed one.
                if (API_NAME_EXECUTE_DEVICE_SW.equals(apiName)) {
                    doSendCmdViaApi(act, channel, command, deviceItem, deviceList);
                }
            }
        });

    }
}

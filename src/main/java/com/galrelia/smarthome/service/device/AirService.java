/*
 * Builds JSON infrared commands for air conditioners and sends channel commands for IR devices to
 * the server. A per-device AirConditionerInfo map, keyed by device token, holds the last known
 * temperature, mode, fan and swing settings. The generate methods read those settings into an
 * IrDeviceAirData, wrap it in an IrDeviceControlRequest and serialize it with one shared Gson,
 * while the getIrAirCreateInfo methods parse such JSON back into an AirConditionerInfo.
 * doSendCmdViaApi finds the device's IR controller in the device list, builds a CommandSiteWhere
 * from stored tokens and calls the execute endpoint, repeating itself after a token refresh.
 * getInstance creates the static Gson and feature map, so it must run before any static helper
 * that uses them.
 */
package com.galrelia.smarthome.service.device;

import android.app.Activity;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.IrDeviceAirData;
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest;
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo;
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere;
import com.galrelia.smarthome.service.model.mode.CommandValues;
import com.galrelia.smarthome.service.model.thing.openhab.MetadataIr;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirService extends BaseService {

    /**
     * Used both to tag the execute call and to match the name passed to refreshTokenCompleted, so
     * only this call is repeated after a token refresh.
     */
    protected static final String API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW";
    /**
     * Compared against irAirUID in every power-off branch. For this UID the off command carries
     * fixed values (temperature "25", mode AUTO, fan FAN_AU) and no channel, key or request id.
     * Other UIDs get nulls for temperature, mode and fan.
     */
    private static final String VINSMART_AIR =  "1R_VSM_20192";

    /**
     * Keys of MapAirFeature; generateChannelLink turns each one into its channel name.
     */
    public enum AirFeature {
        Power,
        Fan,
        Mode,
        Temp
    }

    public enum SwingMode {
        Horizontal,
        Vertical
    }

    /**
     * Lower-case names are field keys, while the upper-case strings are the values written into
     * IrDeviceAirData, such as mode COOL or fan FAN_AU.
     */
    public static final String power = "power";
    public static final String temp = "temp";
    public static final String mode = "mode";
    public static final String value = "value";
    public static final String dry = "DRY";
    public static final String cool = "COOL";
    public static final String auto = "AUTO";
    public static final String heat = "HEAT";
    public static final String fan = "fan";
    public static final String fan_vinsmart = "FAN";
    public static final String fan_auto = "FAN_AU";
    /**
     * Built by concatenation: fan1 is "FAN" + "_LO", which gives "FAN_LO"; fan2 and fan3 likewise
     * give "FAN_MED" and "FAN_HI".
     */
    public static final String fan1 = fan_vinsmart+"_LO";
    public static final String fan2 = fan_vinsmart+"_MED";
    public static final String fan3 = fan_vinsmart+"_HI";
    public static final String swingHorOn = "SW_H_ON";
    public static final String swingHorOff = "SW_H_OFF";
    public static final String swingVerOn = "SW_V_ON";
    public static final String swingVerOff = "SW_V_OFF";
    /**
     * Marker written into the swing fields when a swing flag is set, and compared in
     * getIrAirCreateInfoScene to rebuild the swing booleans.
     */
    public static final String on = "ON";
    public static final String off = "";
    /**
     * First argument of every IrDeviceAirData built here; isAirOff searches a state string for
     * POWER_OFF.
     */
    public static final String POWER_ON = "ON";
    public static final String POWER_OFF = "OFF";
    public static final String FUNC_POWER = "POWER";
    public static final String FUNC_TEMP = "TEMP";
    public static final String FUNC_MODE = "MODE";
    public static final String FUNC_FAN = "FAN";
    public static final String FUNC_SWING = "SWING";


    /**
     * Last settings per device token. generateAirIrCmd creates entries on demand and setAirInfo
     * replaces them; nothing in this class removes them.
     */
    private Map<String, AirConditionerInfo> mMapAirDeviceInfo = new HashMap<>();
    private static Gson mGson;

    private static volatile AirService instance;
    private static final String Channel_Temperature = "AirConditioner_Temperature";
    private static final String Channel_Fan_Mode = "AirConditioner_FanMode";
    private static final String Channel_Mode = "AirConditioner_Mode";
    private static final String Channel_Power = "AirConditioner_Switch";
    /**
     * Static, and filled only the first time getInstance runs; until then it is null.
     */
    private static Map<AirFeature, String> MapAirFeature;

    /**
     * Lazily creates the singleton, then the static feature map and Gson. Because these are static
     * and set here rather than in a constructor, static callers such as isToggle depend on this
     * method having run first.
     */
    public static AirService getInstance() {
        if (instance == null) {
            instance = new AirService();
        }

        if (MapAirFeature == null) {
            MapAirFeature = new HashMap<>();
            MapAirFeature.put(AirFeature.Power, Channel_Power);
            MapAirFeature.put(AirFeature.Fan, Channel_Fan_Mode);
            MapAirFeature.put(AirFeature.Mode, Channel_Mode);
            MapAirFeature.put(AirFeature.Temp, Channel_Temperature);
        }

        if (mGson == null) {
            mGson = new Gson();
        }
        return instance;
    }

    /**
     * A missing token yields a fresh default object that is not stored, so changes to it are lost
     * unless passed to setAirInfo.
     */
    public AirConditionerInfo getAirInfo(String deviceToken) {
        if (mMapAirDeviceInfo.get(deviceToken) == null)
            return new AirConditionerInfo();
        return mMapAirDeviceInfo.get(deviceToken);
    }

    /**
     * Overwrites any earlier info for the token; HashMap also accepts a null token as a key.
     */
    public void setAirInfo(String dToken, AirConditionerInfo airInfo) {
        mMapAirDeviceInfo.put(dToken, airInfo);
    }

    /**
     * generate ir command for air conditioner
     *
     * @param deviceToken ir air device token
     * @param controllerUid ir controller uid (not uid ir air)
     * @param irAirUID ir air uid
     * @param irAirChannelUID ir air channel uid
     * @param power true: on, false: off
     * @param requestId request id, null when empty
     * @return command
     */
    public String generateAirIrCmd(String deviceToken, String controllerUid, String irAirUID,
                                   String irAirChannelUID, String irAirKey, boolean power, String requestId,
                                   boolean is1rAirCmd, String currentState) {
        // An unknown device gets a default info that is stored right away, so later calls for the
        // same token read and share that one object.
        AirConditionerInfo airInfo = mMapAirDeviceInfo.get(deviceToken);
        if (airInfo == null) {
            airInfo = new AirConditionerInfo();
            airInfo.setDeviceToken(deviceToken);
            setAirInfo(deviceToken, airInfo);
        }

        // An empty request id becomes null, and a default Gson leaves null fields out of the JSON,
        // so the key is omitted instead of sent empty.
        requestId = TextUtils.isEmpty(requestId) ? null : requestId;
        IrDeviceControlRequest irAirOn;
        if (power) {
            IrDeviceAirData airData;
            // The 1R path ignores stored state and always sends ON, "25", COOL and FAN_AU with
            // empty swing values.
            if (is1rAirCmd) {
                airData = new IrDeviceAirData(POWER_ON, "25", cool, fan_auto, irAirUID,"","", irAirChannelUID, irAirKey, requestId);
            }else {
                // Stored values are upper-cased; for example temperature 24 becomes "24", and each
                // swing flag becomes "ON" when set or "" when not.
                airData = new IrDeviceAirData(POWER_ON, String.valueOf(airInfo.getTemp()).toUpperCase(),
                        airInfo.getMode().toUpperCase(),airInfo.getFan().toUpperCase(), irAirUID,
                        airInfo.isHorSwOn() ? AirService.on : "",
                        airInfo.isVerSwOn() ? AirService.on : "", irAirChannelUID, irAirKey, requestId);
            }
            // Only this method passes currentState into the request, using the four-argument
            // constructor.
            irAirOn = new IrDeviceControlRequest(airData, controllerUid, null, currentState);
            return mGson.toJson(irAirOn);
        } else {
            IrDeviceAirData airData;
            // Power-off ignores the stored settings. Only the VINSMART_AIR UID gets fixed values;
            // every other UID sends nulls with its channel, key and request id.
            if(irAirUID.equals(VINSMART_AIR))  airData = new IrDeviceAirData(POWER_OFF, "25", auto, fan_auto, irAirUID );
            else airData = new IrDeviceAirData(POWER_OFF, null, null, null, irAirUID, null,null, irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid, null, currentState);
            return mGson.toJson(irAirOn);
        }
    }

    /**
     * Same as generateAirIrCmd except that mode is always COOL, the 1R path and currentState are
     * absent, and the request uses the two-argument constructor.
     */
    public String generateAirIrCmdTest(String deviceToken, String controllerUid, String irAirUID,
                                   String irAirChannelUID, String irAirKey, boolean power, String requestId) {
        AirConditionerInfo airInfo = mMapAirDeviceInfo.get(deviceToken);
        if (airInfo == null) {
            airInfo = new AirConditionerInfo();
            airInfo.setDeviceToken(deviceToken);
            setAirInfo(deviceToken, airInfo);
        }

        requestId = TextUtils.isEmpty(requestId) ? null : requestId;
        IrDeviceControlRequest irAirOn;
        if (power) {
            IrDeviceAirData airData = new IrDeviceAirData(POWER_ON, String.valueOf(airInfo.getTemp()).toUpperCase(),
                        cool ,airInfo.getFan().toUpperCase(), irAirUID,
                        airInfo.isHorSwOn() ? AirService.on : "",
                        airInfo.isVerSwOn() ? AirService.on : "", irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        } else {
            IrDeviceAirData airData;
            if(irAirUID.equals(VINSMART_AIR))  airData = new IrDeviceAirData(POWER_OFF, "25", auto, fan_auto, irAirUID );
            else airData = new IrDeviceAirData(POWER_OFF, null, null, null, irAirUID, null,null, irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        }
    }

    /**
     * Always builds an ON command with "25", AUTO and FAN_AU and null swing values; it reads no
     * stored state and sends no key.
     */
    public String generateCommandOn(String controllerUid, String irAirUID, String irAirChannelUID, String requestId){
        IrDeviceAirData airData = new IrDeviceAirData(POWER_ON, "25",auto, fan_auto, irAirUID, null, null, irAirChannelUID, requestId);
        IrDeviceControlRequest command = new IrDeviceControlRequest(airData, controllerUid);
        return mGson.toJson(command);
    }

    /** generate ir command for air conditioner
     *
     * @param airInfo ir air device info
     * @param controllerUid ir controller uid (not uid ir air)
     * @param irAirUID ir air uid
     * @param irAirChannelUID ir air channel uid
     * @param power true: on, false: off
     * @param requestId request id, null when empty
     * @return command
     */
    public String generateAirIrCmd(AirConditionerInfo airInfo, String controllerUid,
                                   String irAirUID, String irAirChannelUID, String irAirKey, boolean power,
                                   String requestId) {
        // Works on the given airInfo without touching the map. Unlike the token overload, values
        // are not upper-cased and both swing fields are always "".
        requestId = TextUtils.isEmpty(requestId) ? null : requestId;
        IrDeviceControlRequest irAirOn;
        if (power) {
            IrDeviceAirData airData = new IrDeviceAirData(POWER_ON, String.valueOf(airInfo.getTemp()),
                    airInfo.getMode(), airInfo.getFan(), irAirUID, "", "", irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        } else {
            IrDeviceAirData airData;
            if(irAirUID.equals(VINSMART_AIR))  airData = new IrDeviceAirData(POWER_OFF, "25", auto, fan_auto, irAirUID );
            else airData = new IrDeviceAirData(POWER_OFF, null, null, null, irAirUID, "","", irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        }
    }

    /**
     * Scene variant: like the airInfo overload, but swing flags are carried as "ON" or "". For the
     * VINSMART_AIR UID the off command also carries them.
     */
    public String generateAirIrCmdOnScene(AirConditionerInfo airInfo, String controllerUid,
                                          String irAirUID, String irAirChannelUID, String irAirKey, boolean power,
                                          String requestId){
        requestId = TextUtils.isEmpty(requestId) ? null : requestId;
        IrDeviceControlRequest irAirOn;
        if (power) {
            IrDeviceAirData airData = new IrDeviceAirData(POWER_ON, String.valueOf(airInfo.getTemp()),
                    airInfo.getMode(),airInfo.getFan(), irAirUID, airInfo.isHorSwOn() ? AirService.on : "",
                    airInfo.isVerSwOn() ? AirService.on : "", irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        } else {
            IrDeviceAirData airData;
            if(irAirUID.equals(VINSMART_AIR))  airData = new IrDeviceAirData(POWER_OFF, "25", auto, fan_auto, irAirUID, airInfo.isHorSwOn() ? AirService.on : "",
                    airInfo.isVerSwOn() ? AirService.on : "" );
            else airData = new IrDeviceAirData(POWER_OFF, null, null, null, irAirUID, "","", irAirChannelUID, irAirKey, requestId);
            irAirOn = new IrDeviceControlRequest(airData, controllerUid);
            return mGson.toJson(irAirOn);
        }
    }


    /**
     * Plain substring test: "OFF" returns true, "ON" returns false and null returns false; any
     * state that contains "OFF", such as "SW_V_OFF", also counts as off.
     */
    public static boolean isAirOff(String currentState) {
        if(currentState == null) return false;
        return currentState.contains(POWER_OFF);
    }

    /**
     * Reverses a generated command into settings. Any failure gives a default AirConditionerInfo,
     * whether from bad JSON, missing values or a non-numeric temperature.
     */
    public AirConditionerInfo getIrAirCreateInfo(String cmdGatewayValue) {
        if (cmdGatewayValue == null || TextUtils.isEmpty(cmdGatewayValue)) {
            return new AirConditionerInfo();
        }

        try {
            IrDeviceControlRequest irCommand = mGson.fromJson(cmdGatewayValue, IrDeviceControlRequest.class);
            // The values object is turned back into JSON and parsed as IrDeviceAirData so its
            // fields can be read with typed getters.
            IrDeviceAirData irAirData = mGson.fromJson(mGson.toJson(irCommand.getValues()), IrDeviceAirData.class);
            // Integer.valueOf throws on a null or non-numeric temperature, and the catch below
            // turns that into the default; "25" becomes 25. The device token is left as "".
            return new AirConditionerInfo("", Integer.valueOf(irAirData.getTemp()),
                    irAirData.getMode(), irAirData.getFanSpeed());
        } catch (Exception e) {
            return new AirConditionerInfo();
        }
    }

    public AirConditionerInfo getIrAirCreateInfoScene(String cmdGatewayValue) {
        if (cmdGatewayValue == null || TextUtils.isEmpty(cmdGatewayValue)) {
            return new AirConditionerInfo();
        }

        try {
            IrDeviceControlRequest irCommand = mGson.fromJson(cmdGatewayValue, IrDeviceControlRequest.class);
            IrDeviceAirData irAirData = mGson.fromJson(mGson.toJson(irCommand.getValues()), IrDeviceAirData.class);
            // Same as getIrAirCreateInfo but also restores swing: a field equal to "ON" gives
            // true, and anything else, including null, gives false.
            return new AirConditionerInfo("", Integer.valueOf(irAirData.getTemp()),
                    irAirData.getMode(), irAirData.getFanSpeed(), AirService.on.equals(irAirData.getSwingH()), AirService.on.equals(irAirData.getSwingV()));
        } catch (Exception e) {
            return new AirConditionerInfo();
        }
    }

    /**
     * Example: Temp maps to "AirConditioner_Temperature". Before getInstance has filled
     * MapAirFeature, this lookup throws NullPointerException.
     */
    public String generateChannelLink(AirFeature airFeature) throws NullPointerException {
        return MapAirFeature.get(airFeature);
    }

    /** get ir controller item channel link
     * @param irControllerUid ir controller uid
     * @param allDevices all device in room
     * @return channel link, empty if ir controller not found
     */
    public String getIrControllerChannelLink(String irControllerUid,
                                             List<DeviceEntity> allDevices) {
        // Matches on the gateway-class UID and takes the first hit. When nothing matches, get()
        // throws; when the ircommand list is empty, get(0) throws. Either case ends in the catch
        // and returns "".
        try {
            DeviceEntity irController = Stream.of(allDevices)
                    .filter(deviceEntity -> deviceEntity != null
                            && deviceEntity.getConfigurationGatewayClass() != null
                            && !TextUtils.isEmpty(deviceEntity.getConfigurationGatewayClass().getUid())
                            && deviceEntity.getConfigurationGatewayClass().getUid().equals(irControllerUid))
                    .findFirst()
                    .get();
            return irController.getItemChannelLinkClass().getIrcommand().get(0);
        }catch (Exception e){
            return "";
        }
    }

    /** get ir controller
     * @param irControllerUid ir controller uid
     * @param allDevices all device in room
     * @return ir controller, null if not found
     */
    public DeviceEntity getIrController(String irControllerUid,
                                        List<DeviceEntity> allDevices) {
        // Same filter as getIrControllerChannelLink, but returns the first matching entity itself.
        // No match or a null list is caught, logged and returned as null.
        try {
            DeviceEntity irController = Stream.of(allDevices)
                    .filter(deviceEntity -> deviceEntity != null
                            && deviceEntity.getConfigurationGatewayClass() != null
                            && !TextUtils.isEmpty(deviceEntity.getConfigurationGatewayClass().getUid())
                            && deviceEntity.getConfigurationGatewayClass().getUid().equals(irControllerUid))
                    .findFirst()
                    .get();

            return irController;
        }catch (Exception e){
            LogUtils.e("getIrController: " + e.toString());
            return null;
        }
    }


    /** get ir device
     * @param irDeviceUid ir device uid
     * @param allDevices all device in room
     * @return ir device
     */
    public DeviceEntity getIrDevice(String irDeviceUid,
                                    List<DeviceEntity> allDevices) {
        // Same lookup as getIrController under a different name, returning the first entity whose
        // gateway UID equals irDeviceUid, or null without logging.
        try {
            DeviceEntity irController = Stream.of(allDevices)
                    .filter(deviceEntity -> deviceEntity != null
                            && deviceEntity.getConfigurationGatewayClass() != null
                            && !TextUtils.isEmpty(deviceEntity.getConfigurationGatewayClass().getUid())
                            && deviceEntity.getConfigurationGatewayClass().getUid().equals(irDeviceUid))
                    .findFirst()
                    .get();

            return irController;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Sends one channel command for an IR device through the server. It gives feedback only
     * through showSuccess and showError and repeats the whole call after a token refresh.
     */
    @Override
    public void doSendCmdViaApi(Activity activity, String channelAcr, String cmd, DeviceEntity irDevice,
                                List<DeviceEntity> allDevices) {
        // A null activity makes get() return null, so the method returns before sending anything.
        WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        if (weakActivity.get() == null) {
            return;
        }

        if (allDevices == null) {
            showError(activity, activity.getString(R.string.system_error));
            return;
        }

        String accessToken = AppTokenManager.getInstance().getAccessToken(activity);
        String customToken = AppTokenManager.getInstance().getCustomerToken(activity);

        // The IR device's bridge_id names its controller, which is then found by gateway UID. If
        // no controller is found the method returns silently, with no error shown.
        String irControllerUid = irDevice.getConfigurationGatewayClass().getBridge_id();
        String irAirUID = irDevice.getDeviceToken();
        DeviceEntity irController =  AirService.getInstance().getIrController(irControllerUid, allDevices);
        if(irController == null) return;
        String deviceTypeToken = irController.getDeviceTypeToken();
        HashMap<String, List<String>> mapChannel = irController.getItemChannelLinkHashMap();

        // The command token is resolved for channelAcr from the controller's channel-link map.
        String commandToken = getCommandToken(mapChannel, channelAcr);

        String irCodeUid = irController.getDeviceToken();
        String irChanelUid = irAirUID;

        // Built before the gateway branch, so the values always carry the air device token even
        // when irChanelUid is later switched to the controller token.
        CommandValues commandValues = new CommandValues(channelAcr, cmd, irChanelUid);
        String gwToken = AppTokenManager.getInstance().getGatewayPw(weakActivity.get());
        String executeToken;
        // With a gateway password the command is executed on the controller itself
        if (TextUtils.isEmpty(gwToken)) {
            // Without a gateway password, the execute token is the controller token while the
            // request path keeps the air device token.
            executeToken = irController.getDeviceToken();
        } else {
            irChanelUid = irController.getDeviceToken();
            executeToken = gwToken;
        }
        String siteToken = AppTokenManager.getInstance().getHomeToken(weakActivity.get());
        // The last argument is true only when there is no gateway password, matching the branch
        // above.
        CommandSiteWhere commandSiteWhere = new CommandSiteWhere(siteToken,
                commandToken, commandValues, customToken, irCodeUid, deviceTypeToken, executeToken,
                null, TextUtils.isEmpty(gwToken));

         // irChanelUid is either the air device token or, with a gateway password, the controller
         // token.
         ApiCallListener.callApi(activity, ApiUtils.getModeService()
                 .executeDevice(accessToken, irChanelUid, commandSiteWhere)
                ,API_NAME_EXECUTE_DEVICE_SW, new ApiResponseListener<BaseResponse>() {
             @Override
             public void success(String apiName, BaseResponse object) {
                 showSuccess(weakActivity.get(), weakActivity.get().getString(R.string.exec_successfully));
             }

             @Override
             public void error(String apiName, String errorMsg) {
                 String error = null;
                 // An empty or literal "null" error message is shown as "command not supported";
                 // any other message is replaced by a generic send error.
                 if (TextUtils.isEmpty(errorMsg) || "null".equalsIgnoreCase(errorMsg)) {
                     error = activity.getString(R.string.command_not_support);
                 } else {
                     error = activity.getString(R.string.send_command_error);
                 }
                 showError(weakActivity.get(), error);
             }

             @Override
             public void failure(String apiName, String errorMsg) {
                 showError(weakActivity.get(), errorMsg);
             }

             @Override
             public void refreshTokenCompleted(String apiName) {
                 // Repeats with the same arguments after a token refresh, so accessToken and the
                 // other tokens are read again.
                 if (API_NAME_EXECUTE_DEVICE_SW.equals(apiName)) {
                     doSendCmdViaApi(activity, channelAcr, cmd, irDevice, allDevices);
                 }

             }
         });
    }

    /**
     * Same flow as the overload above, but every outcome is also forwarded to listener after the
     * toast. The early returns for a null activity, null device list or missing controller do not
     * call listener.
     */
    public void doSendCmdViaApi(Activity activity, String channelAcr, String cmd, DeviceEntity irDevice,
                                List<DeviceEntity> allDevices, ApiResponseListener<Object> listener) {
        WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        if (weakActivity.get() == null) {
            return;
        }

        if (allDevices == null) {
            showError(activity, activity.getString(R.string.system_error));
            return;
        }

        String accessToken = AppTokenManager.getInstance().getAccessToken(activity);
        String customToken = AppTokenManager.getInstance().getCustomerToken(activity);

        String irControllerUid = irDevice.getConfigurationGatewayClass().getBridge_id();
        String irAirUID = irDevice.getDeviceToken();
        DeviceEntity irController =  AirService.getInstance().getIrController(irControllerUid, allDevices);
        if(irController == null) return;
        String deviceTypeToken = irController.getDeviceTypeToken();
        HashMap<String, List<String>> mapChannel = irController.getItemChannelLinkHashMap();

        String commandToken = getCommandToken(mapChannel, channelAcr);

        String irCodeUid = irController.getDeviceToken();
        String irChanelUid = irAirUID;

        CommandValues commandValues = new CommandValues(channelAcr, cmd, irChanelUid);
        String gwToken = AppTokenManager.getInstance().getGatewayPw(weakActivity.get());
        String executeToken;
        // With a gateway password the command is executed on the controller itself
        if (TextUtils.isEmpty(gwToken)) {
            executeToken = irController.getDeviceToken();
        } else {
            irChanelUid = irController.getDeviceToken();
            executeToken = gwToken;
        }
        String siteToken = AppTokenManager.getInstance().getHomeToken(weakActivity.get());
        CommandSiteWhere commandSiteWhere = new CommandSiteWhere(siteToken,
                commandToken, commandValues, customToken, irCodeUid, deviceTypeToken, executeToken,
                null, TextUtils.isEmpty(gwToken));

        ApiCallListener.callApi(activity, ApiUtils.getModeService()
                        .executeDevice(accessToken, irChanelUid, commandSiteWhere)
                ,API_NAME_EXECUTE_DEVICE_SW, new ApiResponseListener<BaseResponse>() {
                    @Override
                    public void success(String apiName, BaseResponse object) {
                        showSuccess(weakActivity.get(), weakActivity.get().getString(R.string.exec_successfully));
                        listener.success(apiName, object);
                    }

                    @Override
                    public void error(String apiName, String errorMsg) {
                        String error = null;
                        if (TextUtils.isEmpty(errorMsg) || "null".equalsIgnoreCase(errorMsg)) {
                            error = activity.getString(R.string.command_not_support);
                        } else {
                            error = activity.getString(R.string.send_command_error);
                        }
                        showError(weakActivity.get(), error);

                        // The listener gets the mapped message, not the raw server text.
                        listener.error(apiName, error);
                    }

                    @Override
                    public void failure(String apiName, String errorMsg) {
                        showError(weakActivity.get(), errorMsg);
                        listener.failure(apiName, errorMsg);
                    }

                    @Override
                    public void refreshTokenCompleted(String apiName) {
                        if (API_NAME_EXECUTE_DEVICE_SW.equals(apiName)) {
                            // The retry passes the same listener, so a refreshed call still
                            // reports to the original caller.
                            doSendCmdViaApi(activity, channelAcr, cmd, irDevice, allDevices, listener);
                        }

                    }
                });
    }

    /**
     * Three-way result: null when channelConfig has no "metadata" entry or it is malformed JSON,
     * otherwise the parsed toggle flag. Only JsonSyntaxException is caught. The method uses the
     * static mGson, so getInstance must already have run.
     */
    public static Boolean isToggle(HashMap<String, String> channelConfig){
        String item = AppUtils.getValueFromKey(channelConfig, "metadata");
        if(TextUtils.isEmpty(item))
            return null;
        try {
            MetadataIr metadataIr = mGson.fromJson(item, MetadataIr.class);
            return metadataIr.getToggle();
        } catch (JsonSyntaxException e){
            return null;
        }
    }
}

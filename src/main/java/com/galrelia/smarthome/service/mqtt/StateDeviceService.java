/*
 * Singleton that copies cached last states from MapStateService onto DeviceEntity objects in
 * place, picking how to parse each saved message by the device type token. initState must be
 * called first: it creates the Gson and holds the activity only through a WeakReference, and both
 * list methods return without work once that activity is gone. getListLastState restores values,
 * status and connectivity from the message map, while setListLastStateNoGw restores only the
 * disconnected flag from the NoGw map.
 */
package com.galrelia.smarthome.service.mqtt;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.model.save.SensorEnvSave;
import com.galrelia.smarthome.service.model.save.SensorSave;
import com.galrelia.smarthome.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class StateDeviceService {
  private static volatile StateDeviceService mInstance;
  private Gson mGson;
  private String mClassName;
  private WeakReference<AppCompatActivity> mActivity;

  private StateDeviceService() {
  }

  public static StateDeviceService getInstance() {
    if (mInstance == null) {
      synchronized (StateDeviceService.class) {
        if (mInstance == null) {
          mInstance = new StateDeviceService();
        }
      }
    }
    return mInstance;
  }

  public void initState(AppCompatActivity activity) {
    mGson = new Gson();
    mActivity = new WeakReference<>(activity);
  }

  public List<DeviceEntity> getListLastState(List<DeviceEntity> mList) {
    // If initState was never called, mActivity is null and this line throws NullPointerException
    // outside the try block.
    if (mList == null || mActivity.get() == null) return null;
    try {
      ConcurrentHashMap<String, String> mapState = MapStateService.getInstance().getMapState();
      // Null when MapStateService.initMapState has not run; callers then get null rather than the
      // unchanged list.
      if (mapState == null) return null;
      for (DeviceEntity deviceEntity : mList) {
        // A null entity maps to an empty token and is skipped below.
        String token = (deviceEntity == null) ? "" : deviceEntity.getDeviceToken();
        if (TextUtils.isEmpty(token)) continue;
        // Devices being deleted keep their current state and status.
        if (deviceEntity != null && "deleting".equals(deviceEntity.getStatus()))
          continue;
        String typeToken = deviceEntity.getDeviceTypeToken();
        if (TextUtils.isEmpty(typeToken)) continue;
        // Environment sensors: temp, hud and disconnection are copied, and the status is forced to
        // "active" whatever was saved.
        if (ThingType.SensorEnvironment.getType().equals(typeToken)) {
          if (!mapState.containsKey(token)) continue;
          String lastState = mapState.get(token);
          SensorEnvSave sensorEnvSave = mGson.fromJson(lastState, SensorEnvSave.class);
          if (sensorEnvSave == null) continue;
          deviceEntity.setTemp(sensorEnvSave.getTemp());
          deviceEntity.setHud(sensorEnvSave.getHud());
          deviceEntity.setDisconnected(sensorEnvSave.isDisconnect());
          deviceEntity.setStatus("active");
          deviceEntity.setStatusRealFromMQTT(sensorEnvSave.getStatusRealFromMQTT());
          deviceEntity.setSubStatus(sensorEnvSave.getSubStatusForTypeOther());
          deviceEntity.setSubValue(sensorEnvSave.getSubValueForTypeRefreshAll());

        } else if (ThingType.VinWaterLeak.getType().equals(typeToken)
                || ThingType.XiaomiWaterLeak.getType().equals(typeToken)
                || ThingType.SmokeSensor.getType().equals(typeToken)
                || ThingType.XiaomiSmoke.getType().equals(typeToken)
                || ThingType.SensorMagnet.getType().equals(typeToken)
                || ThingType.VinDoorSensor.getType().equals(typeToken)
                || ThingType.XiaomiLock.getType().equals(typeToken)
                || ThingType.MotionSensor.getType().equals(typeToken)
                || ThingType.LumiMotionSensor.getType().equals(typeToken)) {
          // Binary sensors: the status changes only when the saved active flag is present, true
          // giving "active" and false giving "off", while the sensor state is always copied.
          if (!mapState.containsKey(token)) continue;
          String lastState = mapState.get(token);
          SensorSave deviceSensor = mGson.fromJson(lastState, SensorSave.class);
          if (deviceSensor == null) continue;
          deviceEntity.setStatusRealFromMQTT(deviceSensor.getStatusRealFromMQTT());
          deviceEntity.setSubStatus(deviceSensor.getSubStatusForTypeOther());
          deviceEntity.setSubValue(deviceSensor.getSubValueForTypeRefreshAll());
          if (deviceSensor.isActive() != null)
            deviceEntity.setStatus(deviceSensor.isActive() ? "active" : "off");
          deviceEntity.setSensorState(deviceSensor.getState());
          // A saved entry without a disconnect flag leaves the entity's current flag untouched.
          if (deviceSensor.isDisconnect() != null) {
            deviceEntity.setDisconnected(
                    deviceSensor.isDisconnect() == null ? false : deviceSensor.isDisconnect()
            );
          }
        } else {

          // Every other type uses the general save format, with the same present-only rules for
          // status and disconnection.
          if (!mapState.containsKey(token)) continue;
          String lastState = mapState.get(token);
          GeneralSave deviceGeneral = mGson.fromJson(lastState, GeneralSave.class);
          if (deviceGeneral == null) continue;
          deviceEntity.setStatusRealFromMQTT(deviceGeneral.getStatusRealFromMQTT());
          deviceEntity.setSubStatus(deviceGeneral.getSubStatusForTypeOther());
          deviceEntity.setSubValue(deviceGeneral.getSubValueForTypeRefreshAll());
          if (deviceGeneral.isActive() != null) {
            deviceEntity.setStatus(deviceGeneral.isActive() ? "active" : "off");
          }
          if (deviceGeneral.isDisconnect() != null) {
            deviceEntity.setDisconnected(deviceGeneral.isDisconnect() == null ? false : deviceGeneral.isDisconnect());
          }
        }
      }
      // The same list instance comes back, with its elements changed in place.
      return mList;
    } catch (Exception e) {
      // Any failure, such as malformed saved JSON for one device, stops the loop and yields null;
      // entities handled before that keep their new values.
      LogUtils.e("State Exception: " + e.getMessage());
    }
    return null;
  }

  /**
   * Sets the disconnected flag of each listed device that has an entry in the NoGw map; devices
   * without an entry keep their flag.
   */
  public void setListLastStateNoGw(List<DeviceEntity> mList) {
    if (mList == null || mActivity.get() == null) return;
    try {
      ConcurrentHashMap<String, Boolean> mapState = MapStateService.getInstance().getMapStateNoGw();
      for (DeviceEntity deviceEntity : mList) {
        if (deviceEntity == null) continue;
        String token = deviceEntity.getDeviceToken();
        if (TextUtils.isEmpty(token)) continue;
        // With no map loaded, every entity is skipped and the list stays unchanged.
        if (mapState == null) continue;
        if (mapState.containsKey(token)) {
          deviceEntity.setDisconnected(mapState.get(token));
        }
      }
    } catch (Exception e) {
      LogUtils.e("State Exception: " + e.getMessage());
    }
  }

  /**
   * Only stored and returned; nothing else in this class reads it.
   */
  public String getClassName() {
    return mClassName;
  }

  public void setClassName(String className) {
    this.mClassName = className;
  }
}

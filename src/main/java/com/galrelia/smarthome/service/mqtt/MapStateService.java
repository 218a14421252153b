/*
 * Process-wide cache of device state keyed by device token: one map holds each device's last
 * message string, the other a disconnected flag for the NoGw case. initMapState must run first,
 * because it loads both maps from shared preferences and creates the Gson used for saving. Before
 * that, the put methods silently drop data and the getters return null. Changes stay in memory
 * until saveMapState or saveMapStateNoGw writes the JSON back.
 */
package com.galrelia.smarthome.service.mqtt;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class MapStateService {
  private static volatile MapStateService instance;
  private ConcurrentHashMap<String, String> mapState;
  private ConcurrentHashMap<String, Boolean> mapStateStatus;
  private Gson gson;

  // Private constructor to prevent instantiation
  private MapStateService() {
  }

  public static MapStateService getInstance() {
    if (instance == null) {
      synchronized (MapStateService.class) {
        if (instance == null) {
          instance = new MapStateService();
        }
      }
    }
    return instance;
  }

  public void initMapState(Context context) {
    gson = new Gson();
    try {
      // An absent key yields "", which Gson parses to null, hence the fallback to an empty map.
      String dataSave = PreferencesUtiles.getSpString(context, "device_states", "");
      Type type = new TypeToken<ConcurrentHashMap<String, String>>() {}.getType();
      mapState = gson.fromJson(dataSave, type);
      if (mapState == null) {
        mapState = new ConcurrentHashMap<>();
      }
    } catch (JsonSyntaxException jsonException) {
      mapState = new ConcurrentHashMap<>();
    }

    try {
      String dataSave = PreferencesUtiles.getSpString(context, "device_states_no_gw", "");
      Type type = new TypeToken<ConcurrentHashMap<String, Boolean>>() {}.getType();
      mapStateStatus = gson.fromJson(dataSave, type);
      if (mapStateStatus == null) {
        mapStateStatus = new ConcurrentHashMap<>();
      }
    } catch (JsonSyntaxException jsonException) {
      mapStateStatus = new ConcurrentHashMap<>();
    }
  }

  /**
   * Returns the live map, not a copy, so changes made by callers alter the cached state.
   */
  public ConcurrentHashMap<String, String> getMapState() {
    return mapState;
  }

  public ConcurrentHashMap<String, Boolean> getMapStateNoGw() {
    return mapStateStatus;
  }

  public void putData(String deviceToken, String msg) {
    if (mapState == null) return;
    // ConcurrentHashMap rejects a null key or value with NullPointerException.
    mapState.put(deviceToken, msg);
  }

  public void putDataNoGw(String deviceToken, boolean isDisconnected) {
    if (mapStateStatus == null) return;
    mapStateStatus.put(deviceToken, isDisconnected);
  }

  /**
   * The map is serialized now and written asynchronously; later puts need another save.
   */
  public void saveMapState(Context context) {
    if (mapState != null) {
      PreferencesUtiles.setSpStringAsync(context, "device_states", gson.toJson(mapState));
    }
  }

  public void saveMapStateNoGw(Context context) {
    if (mapStateStatus != null) {
      // Stores the map contents
      PreferencesUtiles.setSpStringAsync(context, "device_states_no_gw", gson.toJson(mapStateStatus));
    }
  }


  /**
   * Empties memory only; stored preferences keep the old data until a save call.
   */
  public void clearMap() {

    if (mapState != null) mapState.clear();

    if (mapStateStatus != null) mapStateStatus.clear();
  }
}

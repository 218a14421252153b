/*
 * Binds a list of smart-home devices to three card kinds in a RecyclerView: a temperature/humidity
 * card, an "add device" tile and a general device card. getItemViewType picks the kind from the
 * device's tokens, onCreateViewHolder inflates the matching layout, and onBindViewHolder sends
 * each holder to initLayoutEnv, initLayoutAdd or initLayoutNormal. The general card is built in
 * steps: dimming for disconnected or deleting devices, a status line chosen by device type, an
 * icon, and then curtain, lamp, IR and camera steps that may overwrite the text and icon. Click
 * handlers in the holders pass adapter positions to ItemClickListener. A tap that switches a
 * control device shows a spinner and starts a timer that reports to TimeoutControlService if no
 * rebind arrives first. All of this reads the shared mDatas list and the remove, favourite and
 * room flags.
 */
package com.galrelia.smarthome.ui.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.SafeClicked;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.ui.device.helper.DeviceHelperKt;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.color.LineColorView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int DATA_TYPE_COLOR = 0;
    private final int DATA_TYPE_BRIGHT = 1;

    /**
     * Backing list for every position. addDatas stores the caller's list itself rather than a
     * copy, so clearAll, removeDeviceEntity and the remove buttons also change that caller's list.
     */
    private List<DeviceEntity> mDatas = new ArrayList<>();
    private List<InfraredDeviceType> mListDeviceType = new ArrayList<>();
    private List<IconDeviceType> mIconDeviceTypes = new ArrayList<>();
    private Context mContext;
    private ItemClickListener mClickListener;
    private boolean mIsRemoveMode;
    private boolean isFavMode;
    /**
     * Icon style read once in the constructor and used by initLayoutNormal and the IR and camera
     * steps. displayCurtainValue and initLayoutEnv read the preference again on each bind and use
     * a local copy.
     */
    private String deviceIconType = "";
    /**
     * Receives the device whose on/off command got no rebind before the spinner timer ran out.
     * While it is null, timeouts only reset the spinner.
     */
    private TimeoutControlService mTimeoutControlService;
    private boolean isFromRoom;

    /**
     * Ordinals are the view-type ints the adapter passes to RecyclerView. getItemViewType only
     * returns NORMAL, IR_CONTROLLER, TEXT, ENV_SENSOR and ADD_DEVICE. onCreateViewHolder gives
     * every type except ENV_SENSOR and ADD_DEVICE the general device card.
     */
    private enum DeviceStatusType {
        TYPE_NORMAL,
        TYPE_IR_CONTROLLER,
        TYPE_IR_DEVICE,
        TYPE_TEXT,
        TYPE_SENSOR_MAGNET,
        TYPE_SENSOR_HT,
        TYPE_AIR_CONDITIONER,
        TYPE_LIGHT_PHILIPS,
        TYPE_ENV_SENSOR,
        TYPE_ADD_DEVICE,
    }

    public void setTimeoutControlListener(TimeoutControlService listener) {
        this.mTimeoutControlService = listener;
    }

    /**
     * Marks each device with this token as FIRMWARE_UPDATING and rebinds its row without a
     * payload, so initLayoutNormal shows the updating text. deviceToken must not be null, because
     * equals is called on it.
     */
    public void updateStatusFirmUpdatingForDeviceAndNotify(String deviceToken) {
        for (DeviceEntity item : mDatas) {
            if (deviceToken.equals(item.getDeviceToken())) {
                item.setSubStatus("FIRMWARE_UPDATING");
                notifyItemChanged(mDatas.indexOf(item));
            }
        }
    }

    /**
     * Replaces the whole data set and rebinds every row. The list is kept by reference.
     */
    public void addDatas(List<DeviceEntity> listDevices) {
        this.mDatas = listDevices;
        notifyDataSetChanged();
    }

    public void setFavMode(boolean isFavMode) {
        this.isFavMode = isFavMode;
        notifyDataSetChanged();
    }

    public void setRemoveMode(boolean isRemove) {
        this.mIsRemoveMode = isRemove;
        notifyDataSetChanged();
    }

    public List<DeviceEntity> getDatas() {
        return mDatas;
    }

    public void addListDeviceType(List<InfraredDeviceType> listType) {
        this.mListDeviceType = listType;
        notifyDataSetChanged();
    }

    public void addIconDeviceTypes(List<IconDeviceType> iconDeviceTypes) {
        this.mIconDeviceTypes = iconDeviceTypes;
        notifyDataSetChanged();
    }

    /**
     * Reads the icon style preference once, with an empty default. Later changes to it reach
     * initLayoutNormal only through a new adapter.
     */
    public DeviceListAdapter(Context mContext) {
        this.mContext = mContext;
        deviceIconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
    }

    /**
     * For an out-of-range position this returns a new, blank DeviceEntity instead of throwing.
     * That entity is not added to mDatas.
     */
    public DeviceEntity getItem(int pos) {
        DeviceEntity device;
        try {
            device = mDatas.get(pos);
        } catch (IndexOutOfBoundsException e) {
            device = new DeviceEntity();
        }
        return device;
    }

    public void clearAll() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not call notify. The new text shows only when the add tile is bound again.
     */
    public void setFromRoom(boolean fromRoom) {
        isFromRoom = fromRoom;
    }

    @Override
    public int getItemViewType(int position) {
        DeviceEntity device = mDatas.get(position);
        // An item with an empty or null token is treated as the placeholder "add device" entry.
        if (TextUtils.isEmpty(device.getToken()))
            return DeviceStatusType.TYPE_ADD_DEVICE.ordinal();

        String tokenType = device.getDeviceTypeToken();
        // A null or empty type token also maps to the add tile. Among the token tests the first
        // match wins, so the environment and HT tests run before the broader contains(Sensor)
        // test, and IR controller uses an exact match.
        if (!TextUtils.isEmpty(tokenType)) {
            if (tokenType.equals(ThingType.IrController2.getType())) {
                return DeviceStatusType.TYPE_IR_CONTROLLER.ordinal();
            } else if (tokenType.contains(ThingType.SensorEnvironment.getType()) || tokenType.contains(ThingType.LumiSensorHt.getType())) {
                return DeviceStatusType.TYPE_ENV_SENSOR.ordinal();
            } else if (tokenType.contains(ThingType.Sensor.getType())) {
                return DeviceStatusType.TYPE_TEXT.ordinal();
            }
        } else {
            return DeviceStatusType.TYPE_ADD_DEVICE.ordinal();
        }
        return DeviceStatusType.TYPE_NORMAL.ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        // The layout is chosen when the holder is created. The favourite flag therefore affects
        // only holders created after it changes.
        if (viewType == DeviceStatusType.TYPE_ENV_SENSOR.ordinal()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.env_sensor_item, parent, false);
            vh = new EnvViewHolder(v);
        } else if (viewType == DeviceStatusType.TYPE_ADD_DEVICE.ordinal()) {
            if (isFavMode) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_device_more_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_device_item, parent, false);
            }
            vh = new AddViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false);
            vh = new DeviceViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Dispatch uses the holder's own view type. Each holder class must match the type from
        // getItemViewType, or the casts below fail.
        final int viewType = holder.getItemViewType();
        if (viewType == DeviceStatusType.TYPE_ENV_SENSOR.ordinal()) {
            initLayoutEnv((EnvViewHolder) holder, position);
        } else if (viewType == DeviceStatusType.TYPE_ADD_DEVICE.ordinal()) {
            initLayoutAdd((AddViewHolder) holder);
        } else {
            initLayoutNormal((DeviceViewHolder) holder, position);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {
        // With no payload this is a full bind. With a payload, general device cards first clear
        // the command spinner and show the icon again, then bind fully. Env cards and add tiles
        // with a payload are left as they are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (holder.getItemViewType() != DeviceStatusType.TYPE_ENV_SENSOR.ordinal() && holder.getItemViewType() != DeviceStatusType.TYPE_ADD_DEVICE.ordinal()) {
                ((DeviceViewHolder) holder).mPbCmd.setVisibility(View.GONE);
                ((DeviceViewHolder) holder).mDeviceAvar.setVisibility(View.VISIBLE);
                onBindViewHolder(holder, position);
            }
        }
    }

    /**
     * Removes by equals and rebinds every row, so the list change runs before any listener sees
     * the new state.
     */
    public void removeDeviceEntity(DeviceEntity entity) {
        mDatas.remove(entity);
        notifyDataSetChanged();
    }

    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
            notifyDataSetChanged();
        }
    }

    private void initLayoutNormal(final DeviceViewHolder holder, int position) {
        final DeviceEntity device = mDatas.get(position);
        // Holders are reused, so a pending spinner timeout from the item bound before must be
        // cancelled. Otherwise it would hide this item's views or report a timeout for the wrong
        // device.
        if (holder.mTimer != null) {
            holder.mTimer.removeCallbacksAndMessages(null);
            holder.mTimer = null;
        }
        holder.mPbCmd.setVisibility(View.GONE);
        holder.mDeviceAvar.setVisibility(View.VISIBLE);
        int sensorState = device.getSensorState();
        // getStatus must not be null here. Any value other than "active" or "deleting" counts as
        // neither.
        boolean isActive = device.getStatus().equals("active");
        boolean isDeleteStatus = device.getStatus().equals("deleting");
        final boolean isDisconnected = device.isDisconnected();

        LogUtils.s(String.format("Name: %s, isDisconnected: %s, isDeleting: %s", device.getDeviceName(), isDisconnected, isDeleteStatus));

        // Disconnected or deleting devices get a see-through background and no elevation.
        // Connected ones get a white, raised card.
        if (!isDisconnected && !isDeleteStatus) {
            LogUtils.s(String.format("Name: %s", device.getDeviceName()));
            holder.cardItem.setCardBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.cardItem.setElevation(mContext.getResources().getDimensionPixelOffset(R.dimen._2sdp));
        } else {
            holder.cardItem.setCardBackgroundColor(mContext.getResources().getColor(R.color.white_trans_60));
            holder.cardItem.setElevation(0);
        }

        holder.mDeviceName.setText(device.getDeviceName());
        holder.mDeviceName.setSelected(!isDisconnected && !isDeleteStatus);

        String tokenType = device.getDeviceTypeToken();
        // Door, water, smoke and motion sensors map sensorState codes from DeviceUtils to readable
        // text. setValueStateDevice then replaces that text with deleting, updating or
        // disconnected when those apply.
        if (tokenType.contains(ThingType.Sensor.getType())) {
            holder.mDeviceValue.setVisibility(View.VISIBLE);
            if (tokenType.contains(ThingType.SensorMagnet.getType()) || tokenType.contains(ThingType.VinDoorSensor.getType()) || tokenType.contains(ThingType.XiaomiLock.getType())) {
                // The placeholder "__" stays when sensorState matches neither the open nor the
                // close code.
                String value = "__";
                if (sensorState == DeviceUtils.DoorState.Open.getCode()) {
                    value = mContext.getString(R.string.open);
                } else if (sensorState == DeviceUtils.DoorState.Close.getCode()) {
                    value = mContext.getString(R.string.door_close);
                }
                setValueStateDevice(holder, isDisconnected, isDeleteStatus, value);
            } else if (tokenType.contains(ThingType.LumiSensorHt.getType())) {
                setValueStateDevice(holder, isDisconnected, isDeleteStatus, mContext.getString(R.string.sensor_ht_value));
            } else {
                // Other sensor types show their raw status string, for example "active".
                setValueStateDevice(holder, isDisconnected, isDeleteStatus, device.getStatus());
            }
        } else if (tokenType.equals(ThingType.VinWaterLeak.getType()) || tokenType.equals(ThingType.XiaomiWaterLeak.getType())) {
            holder.mDeviceValue.setVisibility(View.VISIBLE);
            String value = "__";
            if (sensorState == DeviceUtils.WaterState.Leak.getCode()) {
                value = mContext.getString(R.string.water_leak);
            } else if (sensorState == DeviceUtils.WaterState.Normal.getCode()) {
                value = mContext.getString(R.string.water_normal);
            }
            setValueStateDevice(holder, isDisconnected, isDeleteStatus, value);
        } else if (tokenType.equals(ThingType.SmokeSensor.getType()) || tokenType.equals(ThingType.XiaomiSmoke.getType())) {
            holder.mDeviceValue.setVisibility(View.VISIBLE);
            String value = "__";
            if (sensorState == DeviceUtils.SmokeState.Fire.getCode()) {

                value = mContext.getString(R.string.has_fire);
            } else if (sensorState == DeviceUtils.SmokeState.Normal.getCode()) {

                value = mContext.getString(R.string.has_no_fire);
            }

            setValueStateDevice(holder, isDisconnected, isDeleteStatus, value);
        } else if (tokenType.equals(ThingType.MotionSensor.getType()) || tokenType.equals(ThingType.LumiMotionSensor.getType())) {
            holder.mDeviceValue.setVisibility(View.VISIBLE);
            String value = "__";
            if (sensorState == DeviceUtils.MotionState.MotionDetect.getCode()) {

                value = mContext.getString(R.string.motion_detect);
            } else if (sensorState == DeviceUtils.MotionState.NoMotion.getCode()) {

                value = mContext.getString(R.string.no_motion);
            }
            setValueStateDevice(holder, isDisconnected, isDeleteStatus, value);
        } else {
            // Priority for non-sensor devices: deleting, then firmware updating, then disconnected
            // (initializing or disconnected text), else the status line is hidden. The curtain
            // step later may show it again.
            if (isDeleteStatus) {
                holder.mDeviceValue.setVisibility(View.VISIBLE);
                holder.mDeviceValue.setText(mContext.getString(R.string.deleting));
            } else if (device.isFirmUpdating()) {
                holder.mDeviceValue.setVisibility(View.VISIBLE);
                holder.mDeviceValue.setText(mContext.getString(R.string.status_updating));
            } else if (isDisconnected) {
                holder.mDeviceValue.setVisibility(View.VISIBLE);

                // DeviceHelperKt decides from the raw MQTT status whether a disconnected device is
                // still coming online.
                if (DeviceHelperKt.isShowTextInitializing(device.getStatusRealFromMQTT())) {
                    holder.mDeviceValue.setText(mContext.getString(R.string.initializing));
                } else {
                    holder.mDeviceValue.setText(mContext.getString(R.string.disconnected));
                }
            } else {
                holder.mDeviceValue.setVisibility(View.GONE);
            }
        }
        // In the "1D" icon style the on/off icon helper is used for every type. Otherwise the lit
        // state depends on the type list below.
        if ("1D".equals(deviceIconType)) {
            DeviceUtils.INSTANCE.displayDeviceIconOnOff(device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar);
        } else {
            // Devices not in this list are drawn lit only when connected and status is "active".
            // Listed switches, scenes, curtains, plugs, the IR controller, the air purifier and
            // the gateway are lit whenever connected and not deleting.
            if (!tokenType.equals(ThingType.VinsmartSwitch1.getType()) && !tokenType.equals(ThingType.VinsmartSwitch2.getType())
                    && !tokenType.equals(ThingType.VinsmartSwitch2OneWire.getType())
                    && !tokenType.equals(ThingType.VinsmartSwitch1OneWire.getType())
                    && !tokenType.equals(ThingType.VinsmartSwitch3.getType())
                    && !tokenType.equals(ThingType.VinsmartSwitch4.getType())
                    && !tokenType.equals(ThingType.VinsmartScene2.getType())
                    && !tokenType.equals(ThingType.VinsmartScene4.getType())
                    && !tokenType.equals(ThingType.VinsmartScene1.getType())
                    && !tokenType.equals(ThingType.VinsmartScene3.getType())
                    && !tokenType.equals(ThingType.VinsmartScene4Old.getType())
                    && !tokenType.equals(ThingType.CurtainSwitch2.getType())
                    && !tokenType.equals(ThingType.CurtainSwitch1New.getType())
                    && !tokenType.equals(ThingType.CurtainSwitch2New.getType())
                    && !tokenType.equals(ThingType.Curtain1.getType())
                    && !tokenType.equals(ThingType.Curtain2Layer.getType())
                    && !tokenType.equals(ThingType.Curtain2LayerNew.getType())
                    && !tokenType.equals(ThingType.IrController2.getType())
                    && !tokenType.equals(ThingType.SmartPlug.getType())
                    && !tokenType.equals(ThingType.VsmartPlug.getType())
                    && !tokenType.equals(ThingType.AirPurifier.getType())
                    && !tokenType.equals(ThingType.Gateway.getType())
            )

                DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, !isDisconnected && isActive);
            else {
                DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, !isDisconnected && !isDeleteStatus);
            }
        }

        // Red text marks disconnected or deleting devices, black marks normal ones.
        if (!isDisconnected && !isDeleteStatus) {
            holder.mDeviceValue.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        } else {
            holder.mDeviceValue.setTextColor(ContextCompat.getColor(mContext, R.color.red_disconnect));
        }
        holder.mDeviceValue.setSelected(true);
        // Remove mode swaps the settings button for the remove button on every card. setRemoveMode
        // rebinds all rows to apply it.
        if (mIsRemoveMode) {
            holder.mSetting.setVisibility(View.GONE);
            holder.mRemove.setVisibility(View.VISIBLE);
        } else {
            holder.mSetting.setVisibility(View.VISIBLE);
            holder.mRemove.setVisibility(View.GONE);
        }

        holder.mSetting.setSelected(!isDisconnected && !isDeleteStatus);
        AreaEntity area = device.getArea();
        // The room label is hidden when there is no area, the name is empty, or the area type
        // token is "home" in any letter case.
        if (area != null && !TextUtils.isEmpty(area.getName()) && !"home".equalsIgnoreCase(area.getAreaTypeToken())) {
            String areaName = area.getName();
            holder.mDeviceRoom.setText(areaName);
            holder.mDeviceRoom.setSelected(!isDisconnected && !isDeleteStatus && isActive);
        } else {
            holder.mDeviceRoom.setText("");
        }

        // These steps run last on purpose. They overwrite the status text and icon set above for
        // curtains, lamps, IR devices and cameras, and each receives disconnected-or-deleting as
        // one "disabled" flag.
        displayCurtainValue(holder, device, isActive, isDisconnected || isDeleteStatus);
        displayLampValue(holder, device, isActive, isDisconnected || isDeleteStatus);
        displayStateForIrSingleState(holder, device, isDisconnected || isDeleteStatus);
        displayStateForCamera(holder, device, isDisconnected || isDeleteStatus);
    }

    private void displayCurtainValue(DeviceViewHolder holder, DeviceEntity device, boolean isActive, boolean isDisabled) {
        String value = "";
        String deviceIconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
        // When disabled, only visibility is forced. The deleting or disconnected text set earlier
        // stays.
        if (!isDisabled) {
            if (device.getDeviceTypeToken().equals(ThingType.Curtain1.getType())
                    || device.getDeviceTypeToken().equals(ThingType.Curtain1New.getType())
            ) {
                // An inactive curtain hides its status line. An active one shows a position such
                // as "40.0" stored under a key ending in _switch1, which getValueString turns into
                // "40" and this step shows as the curtain label with "(40%)".
                holder.mDeviceValue.setVisibility(!isActive ? View.GONE : View.VISIBLE);
                String val1 = getValueString(device.getValuesFromMQTTHashMap(), "_switch1");
                if (!val1.isEmpty()) {
                    // A value of exactly "0" shows the close string instead of "0%". An empty
                    // value leaves the text empty.
                    value = mContext.getString(R.string.curtain) + "(" + (!val1.equals("0") ? (val1 + "%") : mContext.getString(R.string.close)) + ")";
                }
                // The icon is drawn off only when the close string appears, which means position
                // 0. An empty value counts as open.
                if (value.contains(mContext.getString(R.string.close))) {
                    DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, false);
                } else {
                    DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, true);
                }
                holder.mDeviceValue.setText(value);
            } else if (device.getDeviceTypeToken().equals(ThingType.Curtain2Layer.getType()) || device.getDeviceTypeToken().equals(ThingType.Curtain2LayerNew.getType())) {
                holder.mDeviceValue.setVisibility(!isActive ? View.GONE : View.VISIBLE);
                String val1 = getValueString(device.getValuesFromMQTTHashMap(), "_switch1");
                String val2 = getValueString(device.getValuesFromMQTTHashMap(), "_switch2");
                String curtain1 = "";
                String curtain2 = "";
                if (!val1.isEmpty()) {
                    curtain1 = mContext.getString(R.string.curtain1) + "(" + (!val1.equals("0") ? (val1 + "%") : mContext.getString(R.string.close)) + ")";
                }
                if (!val2.isEmpty()) {
                    curtain2 = mContext.getString(R.string.curtain2) + "(" + (!val2.equals("0") ? (val2 + "%") : mContext.getString(R.string.close)) + ")";
                }
                // The two-layer icon is off only when both layers read "0". If one layer is
                // missing, its text is empty and lacks the close string, so the icon is drawn on.
                if (curtain1.contains(mContext.getString(R.string.close)) && curtain2.contains(mContext.getString(R.string.close))) {
                    DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, false);
                } else {
                    DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, true);
                }

                // Joins the layers with " - " when both exist. Otherwise it shows whichever one is
                // present, or an empty string.
                if (curtain1.isEmpty()) {
                    value = curtain2;
                } else {
                    if (!curtain2.isEmpty()) {
                        value = curtain1 + " - " + curtain2;
                    } else {
                        value = curtain1;
                    }
                }
                holder.mDeviceValue.setText(value);
            }
        } else {
            holder.mDeviceValue.setVisibility(View.VISIBLE);
        }
    }

    private void displayLampValue(DeviceViewHolder holder, DeviceEntity device, boolean isActive, boolean isDisabled) {
        if (!isDisabled) {
            // The dimmer shows only a brightness label from a key ending in _dimmer, for example
            // "75.0" becomes "75%". With no value the label is hidden, and its text becomes just
            // "%".
            if (device.getDeviceTypeToken().equals(ThingType.VinSmartDimmer.getType())) {
                holder.fColor.setVisibility(View.GONE);
                holder.vColor.setBackground(null);
                String valModes = getValueColorLamp(ThingType.VinSmartDimmer.getType(), device.getValuesFromMQTTHashMap());
                if (!valModes.isEmpty()) {
                    holder.lBright.setVisibility(!isActive ? View.GONE : View.VISIBLE);
                } else {
                    holder.lBright.setVisibility(View.GONE);
                }

                holder.tBright.setText(valModes + "%");

            } else if (device.getDeviceTypeToken().equals(ThingType.VinsmartRgbController.getType())) {
                String valModes = getValueColorLamp(ThingType.VinsmartRgbController.getType(), device.getValuesFromMQTTHashMap());
                if (!valModes.isEmpty()) {
                    holder.fColor.setVisibility(!isActive ? View.GONE : View.VISIBLE);
                    holder.lBright.setVisibility(!isActive ? View.GONE : View.VISIBLE);
                    String[] colors = valModes.split(",");
                    // The parts must parse as numbers, but getValueColorLamp only checks that
                    // there are at least three comma-separated parts. With "120.0,80.0,60.0"
                    // stored, getValueString yields "120,80,60": hue 120, saturation 80,
                    // brightness 60.
                    int hue = (int) Float.parseFloat(colors[0]);
                    int saturation = (int) Float.parseFloat(colors[1]);
                    int brightness = (int) Float.parseFloat(colors[2]);
                    // The swatch uses hue and saturation scaled from 0–100 to 0–1, with a fixed
                    // third component. Brightness appears only as the percentage text.
                    float[] hsv = new float[]{hue, saturation / 100f, 100};
                    holder.vColor.setColor(Color.HSVToColor(hsv));
                    // Near-white colours, with hue and saturation both under 5 (for example
                    // "0,2,90"), show the bordered blank view instead of the colour swatch.
                    if (hue < 5 && saturation < 5) {
                        holder.vBorder.setVisibility(View.VISIBLE);
                        holder.vColor.setVisibility(View.GONE);
                    } else {
                        holder.vBorder.setVisibility(View.GONE);
                        holder.vColor.setVisibility(View.VISIBLE);
                    }
                    holder.tBright.setText(brightness + "%");
                } else {
                    holder.fColor.setVisibility(View.GONE);
                    holder.lBright.setVisibility(View.GONE);
                }
            } else {
                // Every other device type resets the colour and brightness views. The holder may
                // have shown a lamp before it was reused.
                holder.fColor.setVisibility(View.GONE);
                holder.vBorder.setVisibility(View.GONE);
                holder.vColor.setBackground(null);
                holder.lBright.setVisibility(View.GONE);
                holder.tBright.setText("");
            }
        } else {
            holder.fColor.setVisibility(View.GONE);
            holder.vColor.setBackground(null);
            holder.lBright.setVisibility(View.GONE);
            holder.tBright.setText("");
        }
    }

    private void setValueStateDevice(DeviceViewHolder holder, boolean isDisconnected, boolean isDeleteStatus, String value) {
        // Reads the device through the holder's current adapter position, not the bound position.
        // Only the firmware and MQTT status checks use it.
        DeviceEntity device = getDatas().get(holder.getAdapterPosition());
        // Same priority as the non-sensor branch: deleting, updating, disconnected or
        // initializing, and only then the sensor-specific value.
        if (isDeleteStatus) {
            holder.mDeviceValue.setText(mContext.getString(R.string.deleting));
        } else if (device.isFirmUpdating()) {
            holder.mDeviceValue.setText(mContext.getString(R.string.status_updating));
        } else if (isDisconnected) {

            if (DeviceHelperKt.isShowTextInitializing(device.getStatusRealFromMQTT())) {
                holder.mDeviceValue.setText(mContext.getString(R.string.initializing));
            } else {
                holder.mDeviceValue.setText(mContext.getString(R.string.disconnected));
            }
        } else {
            holder.mDeviceValue.setText(value);
        }
    }

    private void displayStateForIrSingleState(DeviceViewHolder holder, DeviceEntity device, boolean isDisabled) {
        if (device.getDeviceTypeToken().equals(ThingType.IrDevice.getType())) {
            // IR devices with gateway ir_type "AC" keep the icon drawn earlier.
            // getConfigurationGatewayClass must be non-null for IR devices.
            if ("AC".equals(device.getConfigurationGatewayClass().getIr_type())) return;
            DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, !isDisabled);
        }
    }

    private void displayStateForCamera(DeviceViewHolder holder, DeviceEntity device, boolean isDisabled) {
        // Cameras are drawn lit whenever they are neither disconnected nor deleting, whatever
        // their status string says.
        if (device.getDeviceTypeToken().equals(ThingType.VsmCamera.getType())) {
            if (!isDisabled) {
                DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, true);
            } else {
                DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, false);
            }
        }
    }

    private void initLayoutEnv(final EnvViewHolder holder, int position) {
        final DeviceEntity device = mDatas.get(position);
        AreaEntity area = device.getArea();
        boolean isActive = device.getStatus().equals("active");
        boolean isDeleteStatus = device.getStatus().equals("deleting");
        final boolean isDisconnected = device.isDisconnected();

        holder.mDeviceName.setText(device.getDeviceName());
        holder.mDeviceName.setSelected(!isDisconnected && !isDeleteStatus);
        // Env cards are dimmed through alpha rather than background colour, at 60% for
        // disconnected or deleting devices.
        if (!isDisconnected && !isDeleteStatus) {
            holder.mCard.setAlpha(1f);
            holder.mCard.setElevation(mContext.getResources().getDimensionPixelOffset(R.dimen._2sdp));
        } else {
            holder.mCard.setAlpha(0.6f);
            holder.mCard.setElevation(0);
        }

        // Reads the icon style fresh on each bind instead of using the value cached in the
        // constructor.
        String deviceIconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
        DeviceUtils.INSTANCE.displayDeviceIcon(deviceIconType, device, mListDeviceType, mIconDeviceTypes, holder.mDeviceAvar, !isDisconnected && !isDeleteStatus);

        holder.mTemp.setSelected(!isDisconnected && !isDeleteStatus);
        holder.mHud.setSelected(!isDisconnected && !isDeleteStatus);
        // When deleting or disconnected, the temperature is blank and the humidity field carries
        // the state text.
        if (isDeleteStatus) {
            holder.mTemp.setText("");
            holder.mHud.setText(mContext.getString(R.string.deleting));
        } else if (isDisconnected) {
            holder.mTemp.setText("");
            holder.mHud.setText(mContext.getString(R.string.disconnected));
        } else {
            // Missing readings show "__" followed by the unit, so an empty temperature shows "__"
            // plus the celsius string.
            String textTemp = TextUtils.isEmpty(device.getTemp()) ? "__" : device.getTemp();
            String temp = textTemp + mContext.getString(R.string.celcius);
            holder.mTemp.setText(temp);

            String textHud = !TextUtils.isEmpty(device.getHud()) ? device.getHud() : "__";
            String hud = textHud + mContext.getString(R.string.percent);
            holder.mHud.setText(hud);
        }

        // Unlike the general card, the room is shown only when the area has a parent area token.
        if (area != null && !TextUtils.isEmpty(area.getParentAreaToken())) {
            String areaName = area.getName();
            holder.mDeviceRoom.setText(areaName);
            holder.mDeviceRoom.setSelected(!isDisconnected && !isDeleteStatus);
        } else {
            holder.mDeviceRoom.setText("");
        }
        if (mIsRemoveMode) {
            holder.mSetting.setVisibility(View.GONE);
            holder.mRemove.setVisibility(View.VISIBLE);
        } else {
            holder.mSetting.setVisibility(View.VISIBLE);
            holder.mRemove.setVisibility(View.GONE);
        }

        holder.mSetting.setSelected(!isDisconnected && !isDeleteStatus);
        // Connected, non-deleting cards get the primary colour outline. Others get the unselected
        // text colour.
        holder.mCard.setStrokeColor(!isDisconnected && !isDeleteStatus ? mContext.getResources().getColor(R.color.colorPrimary) : mContext.getResources().getColor(R.color.text_unselected));

    }

    private void initLayoutAdd(final AddViewHolder holder) {
        // Label priority: favourite mode, then room context, then the default add-device text.
        if (isFavMode) {
            holder.mTvRoomName.setText(mContext.getString(R.string.add_fav_device));
        } else {
            if (isFromRoom) {
                holder.mTvRoomName.setText(mContext.getString(R.string.add_devices_to_room));
            } else {
                holder.mTvRoomName.setText(mContext.getString(R.string.add_device));
            }

        }
    }

    // Returns the value of the first key ending with the given suffix, with ".0" stripped
    private String getValueString(HashMap<String, String> values, String key) {
        String res = "";
        if (values != null && !values.isEmpty()) {
            for (String item : values.keySet()) {
                // A key must be longer than the suffix. Its last suffix-length-plus-one characters
                // only need to contain the suffix, so "abc_switch1" matches "_switch1". HashMap
                // order decides which match is found first.
                if (item.length() > key.length()) {
                    if (item.substring(item.length() - key.length() - 1).contains(key)) {
                        res = values.get(item);
                        // Every ".0" is removed, so "50.0" becomes "50". A null map value is
                        // returned as null.
                        if (res != null && res.contains(".0"))
                            res = res.replace(".0", "");
                        break;
                    }
                }
            }
        }
        return res;
    }

    private String getValueColorLamp(String token, HashMap<String, String> values) {
        String res = "";
        // Dimmers read the _dimmer value directly. RGB controllers accept _color only if it has at
        // least three comma-separated parts. Any other token is logged and gives "".
        if (token.equals(ThingType.VinSmartDimmer.getType())) {
            res = getValueString(values, "_dimmer");
        } else if (token.equals(ThingType.VinsmartRgbController.getType())) {
            String resColor = getValueString(values, "_color");
            if (!resColor.isEmpty() && resColor.contains(",") && resColor.split(",").length >= 3) {
                res = resColor;
            }
        } else {
            LogUtils.e("getValueColorLamp wrong device type token ==== " + token);
        }

        return res;
    }

    @Override
    public int getItemCount() {
        // Guards against a null list so RecyclerView sees zero rows instead of failing.
        if (mDatas == null) return 0;
        return mDatas.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Holder for the general device card. Its click listeners are set up once here and look up the
     * current item through getAdapterPosition at click time.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView mDeviceAvar;
        private TextView mDeviceName;
        private TextView mDeviceRoom;
        private TextView mDeviceValue;
        private FrameLayout mSetting;
        private FrameLayout mRemove;
        private MaterialCardView mCard;
        private CardView cardItem;
        private AVLoadingIndicatorView mPbCmd;
        private Handler mTimer;
        private LineColorView vColor;
        private View vBorder;
        private View fColor;
        private View lBright;
        private TextView tBright;


        public DeviceViewHolder(View itemView) {
            super(itemView);
            cardItem = (CardView) itemView.findViewById(R.id.card_item);
            mDeviceAvar = (SimpleDraweeView) itemView.findViewById(R.id.dev_avar_item_dev);
            mDeviceName = (TextView) itemView.findViewById(R.id.tv_dev_name_item_dev);
            mDeviceRoom = (TextView) itemView.findViewById(R.id.tv_dev_room_item_dev);
            mDeviceValue = (TextView) itemView.findViewById(R.id.tv_dev_state_item_dev);
            mSetting = (FrameLayout) itemView.findViewById(R.id.layout_setting);
            mRemove = (FrameLayout) itemView.findViewById(R.id.layout_remove);
            // mCard and cardItem both refer to the same card_item view, cast as MaterialCardView
            // and CardView.
            mCard = (MaterialCardView) itemView.findViewById(R.id.card_item);
            mPbCmd = (AVLoadingIndicatorView) itemView.findViewById(R.id.pb_cmd);
            vColor = (LineColorView) itemView.findViewById(R.id.view_color);
            vBorder = itemView.findViewById(R.id.view_border);
            fColor = itemView.findViewById(R.id.frame_color);
            lBright = itemView.findViewById(R.id.linear_bright);
            tBright = (TextView) itemView.findViewById(R.id.txt_bright);

            // Settings taps are ignored while the device is deleting. A stale position that causes
            // an IndexOutOfBoundsException is logged, not thrown.
            DeviceUtils.INSTANCE.setPushDownAnimWithDurationSmall(mSetting, view -> {
                try {
                    if (isDeleting(getAdapterPosition())) return;
                    if (mClickListener != null) {
                        mClickListener.onItemSettingClick(getAdapterPosition());
                    }
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.e("Index device wrong");
                }
            });
            // The entity is taken out of mDatas and the list rebound before the listener is told,
            // so the listener gets the removed entity.
            DeviceUtils.INSTANCE.setPushDownAnimWithDurationSmall(mRemove, view -> {
                if (isDeleting(getAdapterPosition())) return;
                // isDeleting returns false for NO_POSITION because its lookup throws, so this
                // check is what stops a click on a detached holder.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (mClickListener != null) {
                    DeviceEntity entity = mDatas.get(getAdapterPosition());
                    mDatas.remove(entity);
                    notifyDataSetChanged();
                    mClickListener.onRemoveDevice(entity);
                }
            });
            DeviceUtils.INSTANCE.setPushDownAnimWithDurationSmall(itemView, new SafeClicked() {
                @Override
                public void onSafeClicked() {
                    // Two-layer curtains always open their detail view, even when disconnected,
                    // before any control logic runs.
                    if (isDeleting(getAdapterPosition())) return;
                    try {
                        DeviceEntity entity = mDatas.get(getAdapterPosition());
                        if (entity.getDeviceTypeToken().equals(ThingType.Curtain2Layer.getType()) || entity.getDeviceTypeToken().equals(ThingType.Curtain2LayerNew.getType())) {
                            if (mClickListener != null) {
                                mClickListener.onItemDeviceClick(getAdapterPosition());
                            }
                            return;
                        }
                        // For disconnected devices, control types ignore the tap and other types
                        // still open their detail view.
                        if (entity.isDisconnected()) {
                            if (!DeviceUtils.INSTANCE.isControlDevice(entity.getDeviceTypeToken())) {
                                if (mClickListener != null) {
                                    mClickListener.onItemDeviceClick(getAdapterPosition());
                                }
                            }
                            return;
                        }

                        boolean isActive = entity.getStatus().equals("active");
                        LogUtils.d("command send " + " " + isActive);
                        if (mClickListener != null) {
                            // Connected non-control devices open details. Control devices send the
                            // opposite of their current active state and wait for a status update.
                            if (!DeviceUtils.INSTANCE.isControlDevice(entity.getDeviceTypeToken())) {
                                mClickListener.onItemDeviceClick(getAdapterPosition());
                            } else {
                                // The spinner replaces the icon until a payload rebind or the
                                // timer below restores it.
                                mClickListener.onTurnOnOffClick(getAdapterPosition(), !isActive);
                                mPbCmd.setVisibility(View.VISIBLE);
                                mDeviceAvar.setVisibility(View.INVISIBLE);
                                // Cancels a previous pending timeout so repeated taps keep only
                                // the newest timer.
                                if (mTimer != null) {
                                    mTimer.removeCallbacksAndMessages(null);
                                    mTimer = null;
                                }
                                // Created on the click thread's looper. The delay below is 1000 ms
                                // for demo accounts and 10000 ms otherwise.
                                mTimer = new Handler();
                                // The spinner stays up until a rebind hides it or this
                                // timer fires. A status update that arrives first rebinds with a
                                // payload and hides mPbCmd. isShown() is then false, so the
                                // timeout callback only fires when no update came back in time.
                                mTimer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mContext != null) {
                                            if (mPbCmd.isShown() && mTimeoutControlService != null) {
                                                try {
                                                    mTimeoutControlService.onTimeoutControl(mDatas.get(getAdapterPosition()));
                                                } catch (IndexOutOfBoundsException ignore) {
                                                }
                                            }
                                            // The spinner and icon are reset on every timeout,
                                            // whether or not the timeout was reported.
                                            mPbCmd.setVisibility(View.GONE);
                                            mDeviceAvar.setVisibility(View.VISIBLE);
                                        }

                                    }
                                }, AppTokenManager.getInstance().isDemoAccount(mContext) ? 1000 : 10000);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the tap path, including a stale position or null status,
                        // is logged and the tap is dropped.
                        LogUtils.e("Index device wrong");
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false while deleting so the long press is not consumed. Otherwise it
                    // returns true even with no listener.
                    if (isDeleting(getAdapterPosition())) return false;
                    LogUtils.d("Long click throw");
                    if (mClickListener != null) {
                        mClickListener.onItemLongClick(getAdapterPosition(), v);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Holder for the env card. Its settings button opens the device view instead of a settings
     * callback.
     */
    public class EnvViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView mDeviceAvar;
        private TextView mDeviceName;
        private TextView mDeviceRoom;
        private FrameLayout mSetting;
        private FrameLayout mRemove;
        private MaterialCardView mCard;
        private TextView mTemp, mHud;

        public EnvViewHolder(View itemView) {
            super(itemView);
            mDeviceAvar = (SimpleDraweeView) itemView.findViewById(R.id.dev_avar_item_dev);
            mDeviceName = (TextView) itemView.findViewById(R.id.tv_dev_name_item_dev);
            mDeviceRoom = (TextView) itemView.findViewById(R.id.tv_dev_room_item_dev);
            mTemp = (TextView) itemView.findViewById(R.id.temp);
            mHud = (TextView) itemView.findViewById(R.id.humidity);
            mSetting = (FrameLayout) itemView.findViewById(R.id.layout_setting);
            mRemove = (FrameLayout) itemView.findViewById(R.id.layout_remove);
            mCard = (MaterialCardView) itemView.findViewById(R.id.card_item);
            // Settings taps call onItemDeviceClick, not onItemSettingClick as on the general card.
            DeviceUtils.INSTANCE.setPushDownAnimWithDurationSmall(mSetting, view -> {
                if (isDeleting(getAdapterPosition())) return;
                if (mClickListener != null) {
                    mClickListener.onItemDeviceClick(getAdapterPosition());
                }
            });
            DeviceUtils.INSTANCE.setPushDownAnimWithDurationSmall(mRemove, view -> {
                if (isDeleting(getAdapterPosition())) return;
                if (mClickListener != null) {
                    DeviceEntity entity = mDatas.get(getAdapterPosition());
                    mDatas.remove(entity);
                    notifyDataSetChanged();
                    mClickListener.onRemoveDevice(entity);
                }
            });
            itemView.setOnClickListener(view -> {
                if (isDeleting(getAdapterPosition())) return;
                if (mClickListener != null) {
                    mClickListener.onItemDeviceClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isDeleting(getAdapterPosition())) return false;
                    if (mClickListener != null) {
                        mClickListener.onItemLongClick(getAdapterPosition(), v);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Any failed lookup, such as NO_POSITION or an out-of-range index, counts as not deleting.
     */
    private boolean isDeleting(int adapterPosition) {
        try {
            return "deleting".equals(mDatas.get(adapterPosition).getStatus());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The whole tile and its add icon both call onAddDevice, so a tap anywhere on the tile does
     * the same thing.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mAddDevice;
        private TextView mTvRoomName;

        public AddViewHolder(View itemView) {
            super(itemView);
            mAddDevice = itemView.findViewById(R.id.add_device);
            mTvRoomName = itemView.findViewById(R.id.tv_dev_room_item_dev);
            itemView.setOnClickListener(this);
            mAddDevice.setOnClickListener(view -> {
                if (mClickListener != null) {
                    mClickListener.onAddDevice();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onAddDevice();
            }
        }
    }

    /**
     * Called from the spinner timer with the device at the holder's current position, only when
     * the spinner is still showing at the deadline.
     */
    public interface TimeoutControlService {
        void onTimeoutControl(DeviceEntity deviceEntity);
    }
}

/*
 * Shows a list of devices, each row with its name, room label, icon and a warning image that
 * blinks red when the device's token is in the warning list and shows gray otherwise. Each add
 * method replaces one list wholesale and rebinds every row. Binding reads the icon-type preference
 * again for each row and hands the device, both type lists and the icon view to DeviceUtils to
 * draw the icon. Row clicks go to an optional listener as the row's position.
 */
package com.galrelia.smarthome.ui.automation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

public class AutomationWarningDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the position captured when the row was last bound, not the holder's live position.
     */
    public interface ItemClickListener{
        void onItemDeviceClick(int position);
    }

    private List<DeviceEntity> mDatas;
    private Context mContext;
    private ItemClickListener mClickListener;
    private List<InfraredDeviceType> mListDeviceType;
    private List<IconDeviceType> mIconDeviceTypes;
    /**
     * Device tokens that get the red blinking warning, matched by String equality through
     * List.contains.
     */
    private List<String> mListDeviceWarning;

    public AutomationWarningDeviceAdapter(Context context) {
        mDatas = new ArrayList<>();
        mListDeviceType = new ArrayList<>();
        mIconDeviceTypes = new ArrayList<>();
        mListDeviceWarning = new ArrayList<>();
        mContext = context;
    }

    /**
     * Stores the given list object itself, so later changes the caller makes show only after
     * another notify.
     */
    public void addListDeviceType(List<InfraredDeviceType> listDeviceType){
        mListDeviceType = listDeviceType;
        notifyDataSetChanged();
    }

    public void addIconDeviceTypes(List<IconDeviceType> list){
        mIconDeviceTypes = list;
        notifyDataSetChanged();
    }

    /**
     * A null list here makes getItemCount throw, since it calls size without a null check.
     */
    public void addDatas(List<DeviceEntity> list) {
        mDatas = list;
        notifyDataSetChanged();
    }

    public void addListDeviceWarning(List<String> list) {
        mListDeviceWarning = list;
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1.
     */
    public DeviceEntity getItem(int position) {
        return mDatas.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_warning,parent,false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        initLayoutNormal((DeviceViewHolder)holder,position);
    }

    /**
     * Empties the list last passed to addDatas, which is the caller's own object, so that list
     * must be mutable.
     */
    public void clear() {
        this.mDatas.clear();
        notifyDataSetChanged();
    }

    private void initLayoutNormal(final DeviceViewHolder viewHolder, final int position) {
        final DeviceEntity storage = mDatas.get(position);
        final AreaEntity area = storage.getArea();
        // Only "true", in any letter case, parses to true; null or any other text gives false.
        final boolean status =  Boolean.parseBoolean(storage.getStatus());
        final boolean disconnect = storage.isDisconnected();
        viewHolder.mDeviceName.setText(storage.getDeviceName());
        // The name is highlighted only when the device is both connected and on; a "true" status
        // on a disconnected device stays unhighlighted.
        viewHolder.mDeviceName.setSelected(!disconnect && status);
        // The lambda keeps the bind-time position, so if rows shift without a rebind the click
        // reports the old index.
        viewHolder.itemView.setOnClickListener(v -> {
            if (mClickListener != null)
                mClickListener.onItemDeviceClick(position);
        });

        // An empty string is the fallback when no icon type has been saved.
        String iconType = PreferencesUtiles.getSpString(mContext,"device_icon_type","");
        DeviceUtils.INSTANCE.displayDeviceIcon(iconType, storage,mListDeviceType,mIconDeviceTypes,viewHolder.mDeviceAvar,true);

        // The room label shows only when the area has a parent token; its highlight follows status
        // alone and ignores the disconnected flag.
        if(area == null || TextUtils.isEmpty(area.getParentAreaToken())){
            viewHolder.mDeviceRoom.setVisibility(View.GONE);
        }else{
            viewHolder.mDeviceRoom.setVisibility(View.VISIBLE);
            viewHolder.mDeviceRoom.setText(area.getName());
            viewHolder.mDeviceRoom.setSelected(status);
        }

        // A null warning list is tolerated here and treated as "no warnings".
        if(mListDeviceWarning != null && mListDeviceWarning.contains(storage.getDeviceToken())) {
            viewHolder.mImgWarning.setBackgroundResource(R.drawable.device_warning_red);
            manageBlinkEffect(viewHolder.mImgWarning);
        }else{
            // Holders are recycled, so a row that blinked for a warned device must have its
            // animation removed, or it would keep blinking for the next device bound to it.
            viewHolder.mImgWarning.setAnimation(null);
            viewHolder.mImgWarning.setBackgroundResource(R.drawable.device_warning_gray);
            viewHolder.mImgWarning.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Alpha runs from 0 to 1 in 100 ms and then back in reverse, endlessly, so one full blink
     * takes 200 ms, after a 20 ms start offset.
     */
    private void manageBlinkEffect(ImageView warningView) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(100); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        warningView.startAnimation(anim);
    }

    /**
     * Looks up the row's four views once so that binding does not search the layout again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView mDeviceAvar;
        private TextView mDeviceName;
        private TextView mDeviceRoom;
        private ImageView mImgWarning;

        public DeviceViewHolder(View view) {
            super(view);
            mDeviceAvar = (SimpleDraweeView)view.findViewById(R.id.device_ava);
            mDeviceName = (TextView)view.findViewById(R.id.device_name);
            mDeviceRoom = (TextView)view.findViewById(R.id.device_room);
            // No cast is needed because the generic findViewById infers ImageView from the field
            // type.
            mImgWarning =  view.findViewById(R.id.imgWarning);
        }
    }
}

/*
 * Shows AreaEntity rows in two layouts: an entry with a non-empty token becomes a room card with
 * icon, name and settings icon, and an entry with an empty or null token becomes an add tile. The
 * adapter owns its list; addAll replaces the contents and clear empties them, each followed by a
 * full redraw. Taps go to ItemClickListener: the add tile calls onAddRoomClick, while a click on a
 * card's container and a long press on its icon both call onRoomLongClick with the position and
 * the touched view. setMember only takes effect on the next bind.
 */
package com.galrelia.smarthome.ui.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NotifyDataSetChanged")
public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getData hands out this live list, so changes made through it are not announced to the
     * RecyclerView.
     */
    private List<AreaEntity> mDatas = new ArrayList<>();
    private Context mContext;
    private ItemClickListener mItemClickListener;
    private boolean isMember;

    public RoomAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Clearing first makes each call a full replacement; the entries are copied in, so the
     * caller's list is not held.
     */
    public void addAll(List<AreaEntity> items) {
        mDatas.clear();
        mDatas.addAll(items);
        notifyDataSetChanged();
    }

    public List<AreaEntity> getData(){
        return mDatas;
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public AreaEntity getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // TextUtils.isEmpty counts both null and "" as empty, so an entry without a token renders
        // as the add tile.
        if (!TextUtils.isEmpty(mDatas.get(position).getToken())) {
            return TYPE_NORMAL;
        }
        return TYPE_ADD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_item, parent, false);
            return new RoomViewHolder(view);
        } else if (viewType == RoomAdapter.TYPE_ADD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_room_item, parent, false);
            return new AddRoomViewHolder(view);
        } else {
            // Only reached if the view type is neither constant, which getItemViewType never
            // returns.
            throw new RuntimeException("The type has to be NORMAL or ADD_ROOM");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, so each cast matches the holder built in
        // onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case TYPE_NORMAL:
                initLayoutNormal((RoomViewHolder) holder, position);
                break;
            case TYPE_ADD:
                initLayoutAdd((AddRoomViewHolder) holder, position);
                break;
        }
    }

    private void initLayoutAdd(AddRoomViewHolder holder, int position) {

    }

    private void initLayoutNormal(RoomViewHolder holder, int position) {
        AreaEntity area = mDatas.get(position);

        // Members get no settings icon; others see it.
        holder.vSetting.setVisibility(isMember ? View.GONE : View.VISIBLE);

        holder.mIcon.setImageURI(area.getImageUrl());

        // A null name is written as "" so a recycled card does not keep the previous room's name.
        if (area.getName() != null) {
            holder.mRoomName.setText(area.getName());
        } else {
            holder.mRoomName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public interface ItemClickListener {
        void onAddRoomClick();

        void onRoomLongClick(int pos, View view);
    }

    public void setItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView mIcon;
        private TextView mRoomName;
        private ImageView vSetting;

        public RoomViewHolder(@NonNull View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.imv_room_icon);
            mRoomName = itemView.findViewById(R.id.txv_room_name);
            vSetting = itemView.findViewById(R.id.imv_setting);
            // Tints the settings icon white once per holder, not on every bind.
            vSetting.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.white, null), PorterDuff.Mode.SRC_ATOP);

            // A plain click on the card's container is reported through onRoomLongClick, the same
            // callback the icon's long press uses.
            itemView.findViewById(R.id.constrain).setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onRoomLongClick(getAdapterPosition(), v);
                }
            });
            mIcon.setOnLongClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onRoomLongClick(getAdapterPosition(), v);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            });
        }
    }

    public class AddRoomViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mAddRoom;

        public AddRoomViewHolder(@NonNull View itemView) {
            super(itemView);
            mAddRoom = itemView.findViewById(R.id.constrain_add_room);
            mAddRoom.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onAddRoomClick();
                }
            });
        }
    }

    /**
     * These values are what getItemViewType returns and what onCreateViewHolder and
     * onBindViewHolder switch on.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ADD = 2;

    /**
     * Stores the flag without redrawing; rows already shown keep their settings icon until bound
     * again.
     */
    public void setMember(boolean member) {
        isMember = member;
    }
}

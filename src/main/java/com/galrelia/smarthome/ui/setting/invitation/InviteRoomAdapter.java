/*
 * Drives a room picker for invitations whose first row is an all-rooms tile and whose other rows
 * are rooms, each with a highlight and a checkbox. addDatas wraps each AreaEntity in an AreaVHData
 * holding its checkbox flag, so checked states live in the adapter and survive rebinding and
 * recycling. Two states coexist: mPosSelected, a single highlighted position moved by tapping a
 * row, and per-room checkbox flags toggled through the check area or by
 * updateDataCheckboxByAreaToken. Taps report to the ItemClickListener, and the receiver reads the
 * highlighted room back through getPosSelected and getItem.
 */
package com.galrelia.smarthome.ui.setting.invitation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.util.ArrayList;
import java.util.List;

public class InviteRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Index of the highlighted row; it starts at 0, so the all-rooms tile is highlighted until
     * another row is tapped, and addDatas does not reset it.
     */
    private int mPosSelected = 0;
    private ItemClickListener mClickListener;
    private List<AreaVHData> mDatas;
    private Context mContext;

    /**
     * Only each constant's ordinal is used, as the integer view type.
     */
    private enum RoomType {
        TYPE_ALL,
        TYPE_NORMAL;
    }

    public InviteRoomAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on position: index 0 is always the all-rooms tile, whatever entity
        // is stored at index 0 of mDatas.
        if (position == 0) {
            return RoomType.TYPE_ALL.ordinal();
        } else {
            return RoomType.TYPE_NORMAL.ordinal();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == RoomType.TYPE_NORMAL.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_room, parent, false);
            return new RoomViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_room_all, parent, false);
            return new AllRoomViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches by the same position rule used in getItemViewType, so each cast matches the
        // holder created for that type.
        if (getItemViewType(position) == RoomType.TYPE_NORMAL.ordinal()) {
            onBindRoomViewHolder((RoomViewHolder) holder, position);
        } else {
            onBindAllRoomViewHolder((AllRoomViewHolder) holder, position);
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Replaces all rows and resets every checkbox to unchecked. The first entity fills the
     * all-rooms slot: getItem(0) returns it, but its name and image are not drawn. An empty list
     * leaves no rows at all, not even the all-rooms tile.
     */
    public void addDatas(List<AreaEntity> list) {
        mDatas.clear();
        for (AreaEntity areaEntity : list) {
            mDatas.add(new AreaVHData(areaEntity, false));
        }
        notifyDataSetChanged();
    }

    public int getPosSelected() {
        return mPosSelected;
    }

    /**
     * Sets the flag of the first room whose token equals areaToken, then stops; with no match
     * nothing changes. It does not notify, so the on-screen checkbox follows only on that row's
     * next bind.
     */
    public void updateDataCheckboxByAreaToken(String areaToken, boolean isChecked) {
        for (AreaVHData datum : mDatas) {
            if (areaToken.equals(datum.areaEntity.getToken())) {
                int index = mDatas.indexOf(datum);
                if (index < 0) continue;
                datum.isSelectedCheckBox = isChecked;
                return;
            }
        }
    }

    /**
     * A position outside 0 to size minus one throws IndexOutOfBoundsException from the backing
     * list.
     */
    public AreaEntity getItem(int position) throws IndexOutOfBoundsException {
        return mDatas.get(position).areaEntity;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * onRoomSelected only signals that the highlight moved, and the receiver reads getPosSelected;
     * onRoomChecked carries the room and its new flag.
     */
    public interface ItemClickListener {
        void onRoomSelected();

        void onRoomChecked(AreaEntity areaEntity, boolean isChecked);
    }

    //ROOM
    public class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final FrameLayout mCard;
        private final SimpleDraweeView mRoomImg;
        private TextView mRoomName;
        private View mRoomCheckView;
        private final AppCompatCheckBox mRoomCheckBox;

        public RoomViewHolder(@NonNull View itemView) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mRoomImg = itemView.findViewById(R.id.room_img);
            mRoomName = itemView.findViewById(R.id.room_name);
            mRoomCheckView = itemView.findViewById(R.id.room_check_view);
            mRoomCheckBox = itemView.findViewById(R.id.room_check);
            itemView.setOnClickListener(this);
            // Toggles the stored flag, redraws only this row, then reports the new value. Example:
            // an unchecked room at position 3 is tapped, its flag becomes true, row 3 rebinds
            // checked and onRoomChecked(room, true) fires.
            mRoomCheckView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos >= 0) {
                    AreaVHData datum = mDatas.get(pos);
                    datum.isSelectedCheckBox = !datum.isSelectedCheckBox;
                    notifyItemChanged(pos);
                    mClickListener.onRoomChecked(datum.areaEntity, datum.isSelectedCheckBox);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                int pos = getAdapterPosition();
                if (pos >= 0) {
                    mPosSelected = pos;
                    notifyDataSetChanged();
                    mClickListener.onRoomSelected();
                }
            }
        }
    }


    /**
     * Tile for position 0; tapping it moves the highlight back to 0 through the same flow as a
     * room tap.
     */
    public class AllRoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final FrameLayout mCard;
        private final ImageView mRoomImg;

        public AllRoomViewHolder(@NonNull View itemView) {

            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mRoomImg = itemView.findViewById(R.id.room_img);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null && getAdapterPosition() >= 0) {
                mPosSelected = getAdapterPosition();
                notifyDataSetChanged();
                mClickListener.onRoomSelected();
            }
        }
    }


    private void onBindRoomViewHolder(RoomViewHolder holder, int pos) {

        AreaVHData datum = mDatas.get(pos);
        // The card's selected state draws the highlight, so only the row at mPosSelected shows it.
        holder.mCard.setSelected(pos == mPosSelected);
        if (pos != 0) {
            // Rooms without an image URL get the default drawable, which also replaces any image a
            // recycled holder still shows.
            if (!TextUtils.isEmpty(datum.areaEntity.getImageUrl())) {
                holder.mRoomImg.setImageURI(datum.areaEntity.getImageUrl());
            } else {
                holder.mRoomImg.setImageResource(R.drawable.ic_room_default);
            }
            holder.mRoomName.setText(datum.areaEntity.getName());
        }
        // Set on every bind so a recycled holder never keeps another room's checkbox state.
        holder.mRoomCheckBox.setChecked(datum.isSelectedCheckBox);
    }

    private void onBindAllRoomViewHolder(AllRoomViewHolder holder, int pos) {
        // The icon is tinted with SRC_ATOP, white when this tile is highlighted and colorPrimary
        // otherwise.
        if (pos == mPosSelected) {
            holder.mRoomImg.setColorFilter(mContext.getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.mRoomImg.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        holder.mCard.setSelected(pos == mPosSelected);
    }

    /**
     * Per-row pair of a room and its checkbox flag; the public fields are changed in place by the
     * holders and updateDataCheckboxByAreaToken.
     */
    public static class AreaVHData {
        public AreaEntity areaEntity;
        public boolean isSelectedCheckBox;

        public AreaVHData(AreaEntity areaEntity, boolean isSelectedCheckBox) {
            this.areaEntity = areaEntity;
            this.isSelectedCheckBox = isSelectedCheckBox;
        }
    }
}

/*
 * Shows a room picker in which position 0 is always an "all rooms" entry with its own layout, and
 * every later position is a room drawn from the area list. The data list is expected to hold an
 * entry at index 0 for that row: it is counted in getItemCount, but binding never reads it. One
 * selected position is highlighted with a primary-colour name and a selected card. A click only
 * reports the position to the listener, and the highlight moves only when the caller passes that
 * position to setPosSelected.
 */
package com.galrelia.smarthome.ui.automation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.util.ArrayList;
import java.util.List;

public class ChooseRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onRoomSelected(int position);
    }

    private List<AreaEntity> mDatas;
    private Context mContext;
    private ItemClickListener mClickListener;
    /**
     * Starts on 0, so the "all rooms" row is selected by default.
     */
    private int mPosSelected = 0;

    public ChooseRoomAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addDatas(List<AreaEntity> list) {
        mDatas = list;
        notifyDataSetChanged();
    }

    /**
     * There is no bounds check; a value outside 0..size-1 leaves no row highlighted.
     */
    public void setPosSelected(int posSelected) {
        this.mPosSelected = posSelected;
        notifyDataSetChanged();
    }

    public AreaEntity getItem(int position) throws IndexOutOfBoundsException {
        return mDatas.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position decides the type: a list of three gives ALL, NORMAL, NORMAL whatever
        // the entries hold.
        if (position == 0) {
            return RoomType.TYPE_ALL.ordinal();
        } else {
            return RoomType.TYPE_NORMAL.ordinal();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than NORMAL gets the "all rooms" layout and holder.
        if (viewType == RoomType.TYPE_NORMAL.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_room, parent, false);
            return new RoomViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_all, parent, false);
            return new AllRoomViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Works the type out again from the position, so the cast matches the holder created for
        // that type.
        if (getItemViewType(position) == RoomType.TYPE_NORMAL.ordinal()) {
            onBindRoomViewHolder((RoomViewHolder) holder, position);
        } else {
            onBindAllRoomViewHolder((AllRoomViewHolder) holder, position);
        }
    }

    private void onBindRoomViewHolder(final RoomViewHolder holder, final int position) {
        final AreaEntity storage = this.mDatas.get(position);
        // The card and name colour both follow mPosSelected, so each rebind after setPosSelected
        // moves the highlight.
        holder.mCard.setSelected(position == mPosSelected);
        holder.mRoomName.setTextColor(position == mPosSelected ?
                mContext.getResources().getColor(R.color.colorPrimary) :
                mContext.getResources().getColor(R.color.black));
        if(position != 0) {
            // TextUtils.isEmpty also treats a null URL as empty, so rooms without an image show
            // the default drawable.
            if (TextUtils.isEmpty(storage.getImageUrl())) {
                holder.mRoomImg.setActualImageResource(R.drawable.ic_room_default);
            } else {
                holder.mRoomImg.setImageURI(storage.getImageUrl());
            }
            holder.mRoomName.setText(storage.getName());
        }
    }

    private void onBindAllRoomViewHolder(final AllRoomViewHolder holder, final int position) {
        // SRC_ATOP tints only the image's opaque pixels: white for the selected row, gray
        // otherwise.
        if (position == mPosSelected) {
            holder.mRoomImg.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.mRoomImg.setColorFilter(mContext.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        }
        holder.mRoomName.setTextColor(position == mPosSelected ?
                mContext.getResources().getColor(R.color.colorPrimary) :
                mContext.getResources().getColor(R.color.black));
        holder.mCard.setSelected(position == mPosSelected);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Uses a FrameLayout card and a plain ImageView, unlike room rows, which use a
     * SimpleDraweeView for images loaded from URLs.
     */
    private class AllRoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout mCard;
        private ImageView mRoomImg;
        private TextView mRoomName;

        public AllRoomViewHolder(View view) {
            super(view);
            mCard = (FrameLayout) view.findViewById(R.id.card);
            mRoomImg = (ImageView) view.findViewById(R.id.room_img);
            mRoomName = (TextView) view.findViewById(R.id.room_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so it reflects the current position and
            // can be RecyclerView.NO_POSITION while the row is being removed.
            if (mClickListener != null)
                mClickListener.onRoomSelected(getAdapterPosition());
        }
    }

    private class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mCard;
        private SimpleDraweeView mRoomImg;
        private TextView mRoomName;

        public RoomViewHolder(View view) {
            super(view);
            // The "view_select" view carries the selected state that onBindRoomViewHolder sets.
            mCard = view.findViewById(R.id.view_select);
            mRoomImg = (SimpleDraweeView) view.findViewById(R.id.room_img);
            mRoomName = (TextView) view.findViewById(R.id.room_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null)
                mClickListener.onRoomSelected(getAdapterPosition());
        }
    }

    /**
     * Ordinals serve as view-type ints (TYPE_ALL 0, TYPE_NORMAL 1), so reordering the constants
     * changes those values.
     */
    private enum RoomType {
        TYPE_ALL,
        TYPE_NORMAL
    }
}

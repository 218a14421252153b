/*
 * Shows a list of mode entries as RecyclerView rows, each with an icon and a name inside a
 * background container. addDatas replaces the whole list, and setModeClick decides whether rows
 * show active highlighting (MODE_AIR) or all use the plain look (any other value). A tap on a row
 * goes through its holder's click handler to the optional ItemClickListener, along with the
 * adapter position. setModeClick does not refresh rows by itself, so a change only shows once rows
 * are rebound, for example after addDatas.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ModeAirInfo;
import com.galrelia.smarthome.ui.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ModeAirAdapter extends RecyclerView.Adapter<ModeAirAdapter.AirViewHolder> {
    public static final int MODE_AIR = 1;
    public static final int MODE_FAN = 2;
    private Context mContext;
    private List<ModeAirInfo> mDatas;
    /**
     * Defaults to MODE_AIR, so rows show their active state until another mode is set.
     */
    private int mModeClick = MODE_AIR;
    private ItemClickListener mItemClickListener;

    public ModeAirAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public ModeAirInfo getItem(int position) {
        return mDatas.get(position);
    }

    public void setModeClick(int modeClick) {
        mModeClick = modeClick;
    }

    @Override
    public AirViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.air_mode_item, parent, false);
        return new AirViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AirViewHolder holder, int position) {
        ModeAirInfo modeAirInfo = mDatas.get(position);
        boolean isActiveBool = modeAirInfo.isActive();
        // Converted to an int because the same value also serves as the Typeface style argument
        // below.
        int isActive = isActiveBool ? 1 : 0;
        holder.mModeImg.setImageResource(modeAirInfo.getResId());
        // The active flag only counts in air mode, where an active row gets a white icon tint and
        // a selected background and other rows get the primary tint.
        if (mModeClick == MODE_AIR) {
            if (isActive != 0) {
                holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
            holder.mBgCard.setSelected(isActiveBool);
            // Style 1 is bold for the active mode, 0 is normal
            holder.mModeName.setTypeface(null, isActive);
        } else {
            // In any other mode every row looks inactive, whatever isActive says.
            holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            holder.mBgCard.setSelected(false);
            holder.mModeName.setTypeface(null, 0);
        }
        holder.mModeName.setText(modeAirInfo.getModeName());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void addDatas(List<ModeAirInfo> datas) {
        // Keeps the caller's list rather than a copy, so later changes to that list reach the
        // adapter; notifyDataSetChanged rebinds every row.
        mDatas = datas;
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int pos);
    }

    public class AirViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout mBgCard;
        private ImageView mModeImg;
        private TextView mModeName;

        public AirViewHolder(View itemView) {
            super(itemView);
            mBgCard = itemView.findViewById(R.id.mode_name_container);
            mModeImg = itemView.findViewById(R.id.mode_icon);
            mModeName = itemView.findViewById(R.id.mode_name);
            // Registers this holder as the row's click handler, together with the press animation.
            DeviceUtils.INSTANCE.setPushDownAnim(itemView, this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // Can pass RecyclerView.NO_POSITION (-1) if the row is being removed or laid out
                // again when tapped.
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}

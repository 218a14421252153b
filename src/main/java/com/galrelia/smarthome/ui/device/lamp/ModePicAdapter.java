/*
 * Feeds a RecyclerView from a list of LampInfo modes. An entry named exactly "Add Mode" gets an
 * add tile, and every other entry gets a mode tile. One position can be marked selected: that tile
 * is tinted with the mode's own color and shows an edit icon, while the rest use a neutral border.
 * Taps are not acted on here but forwarded to an ItemClickListener as edit, select or add events.
 * The adapter never changes the selection itself; only setSelectedPos moves the highlight.
 */
package com.galrelia.smarthome.ui.device.lamp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.LampInfo;

import java.util.ArrayList;
import java.util.List;

public class ModePicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ADD = 2;

    private Context mContext;
    private List<LampInfo> mDatas;
    private int mSelectedPos = RecyclerView.NO_POSITION;
    private ItemClickListener mItemClickListener;


    public ModePicAdapter(Context context) {
        this.mContext = context;
        mDatas = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show up on the next bind.
     * The list must not be null, since getItemCount calls size().
     */
    public void setDatas(List<LampInfo> lampInfos) {
        mDatas = lampInfos;
        notifyDataSetChanged();
    }

    /**
     * Pass RecyclerView.NO_POSITION (-1) to clear the highlight. Every row is rebound, since both
     * the old and the new selected rows change.
     */
    public void setSelectedPos(int selectedPos) {
        this.mSelectedPos = selectedPos;
        notifyDataSetChanged();
    }
    public LampInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The match is exact and case-sensitive, so "add mode" renders as a normal tile. A null
        // mode name throws here.
        if (!mDatas.get(position).getModeName().equals("Add Mode")) {
            return TYPE_NORMAL;
        }
        return TYPE_ADD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_NORMAL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lamp_picture_mode_item, parent, false);
            return new ModeViewHolder(v);
        } else if (viewType == TYPE_ADD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lamp_picture_add_item, parent, false);
            return new AddViewHolder(v);
        } else {
            // Not reachable through getItemViewType, which only returns TYPE_NORMAL or TYPE_ADD.
            throw new RuntimeException("The type has to be NORMAL or ADD_MODE");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case TYPE_NORMAL:
                initLayoutNormal((ModeViewHolder) holder, position);
                break;
            case TYPE_ADD:
                initLayoutAdd((AddViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    private void initLayoutAdd(AddViewHolder holder, int position) {

    }

    private void initLayoutNormal(ModeViewHolder holder, int position) {
        LampInfo info = mDatas.get(position);
        holder.mModeName.setText(info.getModeName());
        holder.mModeIcon.setImageResource(info.getResId());
        // Both branches set text color, background, tint and edit visibility, because recycled
        // holders keep whatever the previous row set. The selected tint comes from
        // Color.parseColor, so getColor() must be a form such as "#FF8800" or "#80FF8800";
        // anything else throws IllegalArgumentException.
        if (position == mSelectedPos) {
            holder.mModeName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.mBg.setBackground(mContext.getResources().getDrawable(R.drawable.lamp_bg_active));
            holder.mBg.getBackground().setColorFilter(Color.parseColor(info.getColor()), PorterDuff.Mode.SRC_ATOP);
            holder.mEditMode.setVisibility(View.VISIBLE);
        } else {
            holder.mModeName.setTextColor(mContext.getResources().getColor(R.color.border_track));
            holder.mBg.setBackground(mContext.getResources().getDrawable(R.drawable.lamp_bg_border));
            holder.mBg.getBackground().setColorFilter(mContext.getResources().getColor(R.color.lamp_item_bg), PorterDuff.Mode.SRC_ATOP);
            holder.mEditMode.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Positions passed to these callbacks come from getAdapterPosition. They can be
     * RecyclerView.NO_POSITION (-1) when the row is being removed or the data changed before the
     * next layout.
     */
    public interface ItemClickListener {
        void onEditClick(int pos);

        void onItemSelected(int pos);

        void onAddModeClick();
    }

    /**
     * The whole add tile is the click target, and it reports no position.
     */
    private final class AddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                mItemClickListener.onAddModeClick();
            }
        }
    }

    public class ModeViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mBg;
        private SimpleDraweeView mModeIcon;
        private TextView mModeName;
        private ImageView mEditMode;

        public ModeViewHolder(@NonNull View itemView) {
            super(itemView);
            mBg = itemView.findViewById(R.id.bg);
            mModeIcon = itemView.findViewById(R.id.mode_avatar);
            mModeName = itemView.findViewById(R.id.mode_name);
            mEditMode = itemView.findViewById(R.id.mode_edit);
            // The edit icon and the tile body carry separate listeners, so a tap on the icon
            // reports an edit rather than a selection.
            mEditMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onEditClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemSelected(getAdapterPosition());
                    }
                }
            });
        }
    }
}

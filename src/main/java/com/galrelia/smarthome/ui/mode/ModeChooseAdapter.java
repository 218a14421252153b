/*
 * Single-choice grid of icon options. Each cell shows the icon variant chosen by the
 * device_icon_type preference, tinted with the primary color, and the cell at mSelectedPosition is
 * marked selected. Tapping a cell records its position and rebinds every cell, so both the old and
 * the new selection redraw.
 */
package com.galrelia.smarthome.ui.mode;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

public class ModeChooseAdapter extends RecyclerView.Adapter<ModeChooseAdapter.ModeViewHolder> {

    private List<ImageIcon> mDatas = new ArrayList<>();
    /**
     * -1 means nothing is selected; the fragment checks for it before reading an item.
     */
    private int mSelectedPosition = -1;


    public void addDatas(List<ImageIcon> list) {
        // Replaces the data by reference without resetting the selection, so a stored position now
        // points into the new list.
        this.mDatas = list;
        notifyDataSetChanged();
    }

    public ImageIcon getItem(int position) {
        return mDatas.get(position);
    }

    public void setSelectedPosition(int position) {
        // Does not notify. The fragment calls it just before addDatas, whose full refresh draws
        // the selection.
        this.mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mode_avail_item, parent, false);
        return new ModeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModeViewHolder holder, int position) {
        ImageIcon infor = getItem(position);
        holder.mRootLayout.setSelected(position == mSelectedPosition);
        // Read on every bind. Values other than 1D or 3D, including the empty default, select the
        // 2D icon.
        String typeIcon = PreferencesUtiles.getSpString(holder.itemView.getContext(), "device_icon_type", "");
        if ("1D".equals(typeIcon))
            holder.mIcon.setImageURI(infor.getIcon1D());
        else if ("3D".equals(typeIcon))
            holder.mIcon.setImageURI(infor.getIcon3D());
        else holder.mIcon.setImageURI(infor.getIcon2D());

        holder.mIcon.setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ModeViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView mIcon;
        private ConstraintLayout mRootLayout;

        public ModeViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.mode_icon);
            mRootLayout = view.findViewById(R.id.layout_root);
            mRootLayout.setOnClickListener(view1 -> {
                // While an item is being removed, getAdapterPosition can be -1, which clears the
                // selection.
                mSelectedPosition = getAdapterPosition();
                notifyDataSetChanged();
            });
        }
    }
}

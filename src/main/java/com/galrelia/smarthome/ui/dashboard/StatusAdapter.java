/*
 * Shows mode entries in a RecyclerView, drawing an add tile for any entry with a null id and a
 * status cell for every other entry. Each status cell takes its name from the entry and its icon
 * URL from a matching ImageIcon in the saved icon style, or else from the entry's own image URL.
 * Outside demo mode it also shows a sync-failure or synchronizing badge. Clicks, long clicks and
 * add-tile taps go to an ItemClickListener with the adapter position. addDatas and
 * addImageIconScenes replace their lists by reference and redraw every cell.
 */
package com.galrelia.smarthome.ui.dashboard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context mContext;
  private ItemClickListener mClickListener;
  private List<ModeHomeInfo> mDatas;
  private List<ImageIcon> mImageIcons;
  private boolean mIsDemoMode;

  /**
   * Keeps the passed list itself; it must not be null, since binding calls isEmpty on it.
   */
  public void addImageIconScenes(List<ImageIcon> mImageIcons) {
    this.mImageIcons = mImageIcons;
    notifyDataSetChanged();
  }

  public StatusAdapter(Context context, boolean isDemoMode) {
    this.mDatas = new ArrayList<>();
    this.mImageIcons = new ArrayList<>();
    this.mContext = context;
    this.mIsDemoMode = isDemoMode;
  }

  /**
   * Keeps the caller's list by reference, so later edits to it only appear after another notify
   * call; it must not be null, because getItemCount calls size on it.
   */
  public void addDatas(List<ModeHomeInfo> datas) {
    this.mDatas = datas;
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // An entry without an id stands for the add placeholder; the ordinal is the view type handed
    // back to onCreateViewHolder.
    if (mDatas.get(position).getId() == null) {
      return StatusAdapter.ItemLayoutType.TYPE_ADD.ordinal();
    }
    return StatusAdapter.ItemLayoutType.TYPE_NORMAL.ordinal();
  }

  public ModeHomeInfo getItem(int position) {
    return mDatas.get(position);
  }

  // inflates the cell layout from xml when needed
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == StatusAdapter.ItemLayoutType.TYPE_ADD.ordinal()) {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.dashboard_status_add, parent, false);
      return new AddViewHolder(view);
    } else {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.dashboard_status_item, parent, false);
      return new StatusViewHolder(view);
    }
  }

  // binds the data to the ImageView and TextView in each cell
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    String url = "";
    ModeHomeInfo mode = mDatas.get(position);
    // Add tiles have a null id, so they return here unbound, which also keeps the cast below from
    // being applied to an AddViewHolder.
    if (mode == null || mode.getId() == null) return;
    StatusViewHolder viewHolder = (StatusViewHolder) holder;
    viewHolder.mStatusName.setText(mode.getName());
    // The entry's own image URL is used only when no icons are loaded or the entry has no image
    // id; if icons exist but none has a matching id, url stays empty.
    if (mImageIcons.isEmpty() || TextUtils.isEmpty(mode.getImageId())) {
      if (!TextUtils.isEmpty(mode.getImageUrl())) {
        url = mode.getImageUrl();
      }
    } else {
      List<ImageIcon> ft =
          Stream.of(mImageIcons)
              .filter(it -> it.getId() != null && it.getId().equals(mode.getImageId()))
              .toList();
      if (ft != null && ft.size() > 0) {
        ImageIcon icon = ft.get(0);
        // The saved icon style picks the variant: "1D" gives getIcon1D, "3D" gives getIcon3D, and
        // any other value, including an unset preference, gives getIcon2D.
        String code_2d = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
        url = "1D".equals(code_2d) ? icon.getIcon1D() : "3D".equals(code_2d) ? icon.getIcon3D() : icon.getIcon2D();
      }
    }

    if (this.mIsDemoMode) {
      viewHolder.mSynchronizing.setVisibility(View.INVISIBLE);
    } else {
      // A FAIL or DEVICE_FAILED state shows the failure badge even when the mode is also pending;
      // a pending mode with no failure shows the synchronizing badge instead.
      if ("FAIL".equals(mode.getState()) || "DEVICE_FAILED".equals(mode.getState())) {
        viewHolder.mSynchronizing.setVisibility(View.VISIBLE);
        viewHolder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail);
      } else {
        if (mode.isPending()) {
          viewHolder.mSynchronizing.setVisibility(View.VISIBLE);
          viewHolder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing);
        } else {
          viewHolder.mSynchronizing.setVisibility(View.INVISIBLE);
        }
      }
    }
    viewHolder.mIcon.setImageURI(url);
    viewHolder.mStatusName.setText(mode.getName());
    // SRC_ATOP draws the primary color only over the icon's non-transparent pixels, so the image
    // is tinted while its shape is kept.
    viewHolder.mIcon.setColorFilter(
        mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
  }

  // total number of cells
  @Override
  public int getItemCount() {
    return mDatas.size();
  }

  // stores and recycles views as they are scrolled off screen
  public class StatusViewHolder extends RecyclerView.ViewHolder {
    private TextView mStatusName;
    private SimpleDraweeView mIcon;
    private AppCompatImageView mSynchronizing;

    public StatusViewHolder(View itemView) {
      super(itemView);
      mIcon = itemView.findViewById(R.id.img_add_avatar);
      mStatusName = itemView.findViewById(R.id.status_name);
      mSynchronizing = itemView.findViewById(R.id.synchronizing);
      DeviceUtils.INSTANCE.setPushDownAnim(
          itemView,
          v -> {
            if (mClickListener != null) {
              try {
                // The adapter position can be stale, or NO_POSITION (-1) while layout is changing,
                // so an out-of-range index is caught and logged instead of crashing.
                mClickListener.onStateChange(getAdapterPosition(), mDatas.get(getAdapterPosition()).isActive());
              } catch (IndexOutOfBoundsException e) {
                LogUtils.e("Index scene dashboard invalid");
              }
            }
          });

      itemView.setOnLongClickListener(
          v -> {
            try {
              if (mClickListener != null) mClickListener.onSceneLongClick(getAdapterPosition(), v);
            } catch (IndexOutOfBoundsException e) {
              LogUtils.e("Index scene dashboard invalid");
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
          });
    }
  }

  public class AddViewHolder extends RecyclerView.ViewHolder {
    public AddViewHolder(@NonNull View itemView) {
      super(itemView);
      itemView.setOnClickListener(v -> mClickListener.onAddModeClicked());
    }
  }

  private enum ItemLayoutType {
    TYPE_NORMAL,
    TYPE_ADD;
  }

  // allows to clicks events to be caught
  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.mClickListener = itemClickListener;
  }

  public interface ItemClickListener {
    void onAddModeClicked();

    void onSceneLongClick(int position, View v);

    void onStateChange(int position, boolean state);
  }
}

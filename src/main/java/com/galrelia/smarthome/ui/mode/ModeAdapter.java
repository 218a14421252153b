/*
 * Adapter for scenes (modes). An item whose id is null is drawn as an add-scene tile; the others
 * are drawn as cards with icon, name, state text and a sync indicator. addAll and
 * addImageIconScenes each replace their list as a whole and trigger a full rebind. A card's icon
 * URL is looked up in the icon catalogue by image id and the stored icon-style preference, falling
 * back to the scene's own URL. Clicks, edit taps and long presses go to one optional
 * ItemClickListener, using the adapter position at the time of the click.
 */
package com.galrelia.smarthome.ui.mode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.scene.SceneService;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

public class ModeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ModeHomeInfo> mModeList;
    private ItemClickListener mClickListener;
    private Context mContext;
    private boolean isDemoMode;
    private List<ImageIcon> mImageIcons = new ArrayList<>();

    public ModeAdapter(Context context, boolean isDemo) {
        this.mContext = context;
        mModeList = new ArrayList<>();
        isDemoMode = isDemo;
    }

    public void addImageIconScenes(List<ImageIcon> imageIcons) {
        // Must be non-null, since binding calls isEmpty on it. It is kept by reference, so the
        // caller's later changes show on the next bind.
        this.mImageIcons = imageIcons;
        notifyDataSetChanged();
    }

    public void addAll(List<ModeHomeInfo> list) {
        // A null list is ignored and the current data kept. Otherwise the caller's list becomes
        // the backing list itself, so clearAllData later empties the caller's list too.
        if (list == null)
            return;
        mModeList = list;
        notifyDataSetChanged();
    }

    public void clearAllData() {
        // Clears the shared list in place; notify runs even when nothing was cleared.
        if (mModeList != null && !mModeList.isEmpty()) {
            mModeList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * contains mode item from mode list
     *
     * @param mode id
     */
    public boolean containsSyncById(String mode) {
        // Linear scan by sync id; equals is called on each item's sync id, so none may be null. An
        // empty list yields false.
        for (ModeHomeInfo mode2 : mModeList) {
            if (mode2.getSyncId().equals(mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get List of SceneId
     */
    public List<String> getListSceneID() {
        List<String> listSceneID = new ArrayList<>();
        // Sync ids come back in list order, duplicates included.
        for (ModeHomeInfo mode : mModeList) {
            listSceneID.add(mode.getSyncId());
        }
        return listSceneID;
    }

    public List<ModeHomeInfo> getModeList() {
        // Returns the live backing list, not a copy.
        return mModeList;
    }

    /**
     * convenience method for getting data at click position
     *
     * @param id
     */
    public ModeHomeInfo getItem(int id) {
        return mModeList.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        // A null id marks the add tile. View types are the enum ordinals: 0 for normal, 1 for add.
        if (mModeList.get(position).getId() == null) {
            return ItemLayoutType.TYPE_ADD.ordinal();
        } else {
            return ItemLayoutType.TYPE_NORMAL.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == ItemLayoutType.TYPE_ADD.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_add_smart, parent, false);
            vh = new AddViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.mode_item_std, parent, false);
            vh = new ModeViewHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemCount() {
        try {
            // A null backing list is reported as zero items by catching the NullPointerException.
            return mModeList.size();
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    /**
     * sets up the actual views with data
     */
    @Override
    public
    void onBindViewHolder(RecyclerView.ViewHolder holder,
                          int position) {
        // Any holder not of the normal type is treated as the add tile and cast to AddViewHolder.
        if (holder.getItemViewType() == ItemLayoutType.TYPE_NORMAL.ordinal()) {
            initLayoutNormal((ModeViewHolder) holder, position);
        } else {
            AddViewHolder view = (AddViewHolder) holder;
            view.tContent.setText(mContext.getResources().getString(R.string.add_scene));
        }
    }

    private void initLayoutNormal(ModeViewHolder holder, int position) {
        ModeHomeInfo infor = mModeList.get(position);
        String state = SceneService.Companion.getStateScene(mContext, infor.getState(),infor.isPending());
        String preferenceUrl;
        // With no catalogue or no image id, the scene's own URL is used, or an empty string.
        // Otherwise the first catalogue icon with a matching id is taken, and its 1D, 3D or 2D
        // variant is chosen by the device_icon_type preference. Any other value, including the
        // empty default, picks 2D; no match gives an empty string.
        if (mImageIcons.isEmpty() || TextUtils.isEmpty(infor.getImageId())) {
            if (!TextUtils.isEmpty(infor.getImageUrl()))
                preferenceUrl = infor.getImageUrl();
            else
                preferenceUrl = "";
        } else {
            List<ImageIcon> imageList = Stream.of(mImageIcons).filter(value ->
                    value.getId() != null && value.getId().equals(infor.getImageId())).toList();
            if (imageList != null && imageList.size() > 0) {
                ImageIcon imageIcon = imageList.get(0);
                String typeIcon = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
                if ("1D".equals(typeIcon)) preferenceUrl = imageIcon.getIcon1D();
                else if ("3D".equals(typeIcon))
                    preferenceUrl = imageIcon.getIcon3D();
                else preferenceUrl = imageIcon.getIcon2D();
            } else {
                preferenceUrl = "";
            }
        }
        // Hidden in demo mode. A FAIL or DEVICE_FAILED state shows the failure icon even when
        // pending; otherwise a pending scene shows the synchronizing icon. INVISIBLE keeps the
        // indicator's space in the layout.
        if (isDemoMode) holder.mSynchronizing.setVisibility(View.INVISIBLE);
        else if ("FAIL".equals(infor.getState())
                || "DEVICE_FAILED".equals(infor.getState())) {
            holder.mSynchronizing.setVisibility(View.VISIBLE);
            holder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail);
        } else {
            if (infor.isPending()) {
                holder.mSynchronizing.setVisibility(View.VISIBLE);
                holder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing);
            } else {
                holder.mSynchronizing.setVisibility(View.INVISIBLE);
            }
        }

        // Tints the icon's drawn pixels a fixed green, RGB 23, 173, 116.
        holder.mModeUrl.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP);
        holder.mModeUrl.setImageURI(preferenceUrl);
        holder.mModeName.setText(infor.getName());
        holder.mState.setText(state);
        // Recycled holders need both branches: the listener is cleared when the scene is not
        // editable and replaced when it is. This overrides the one set in the ModeViewHolder
        // constructor.
        if (!infor.isEdited()) {
            holder.mBtnEdit.setVisibility(View.INVISIBLE);
            holder.mBtnEdit.setOnClickListener(null);
        } else {
            holder.mBtnEdit.setVisibility(View.VISIBLE);
            holder.mBtnEdit.setOnClickListener(v -> {
                // getAdapterPosition is -1 (NO_POSITION) while the item is being removed or before
                // layout, which makes get throw; the tap is then only logged.
                try {
                    if (mClickListener != null)
                        mClickListener.onEditModeClick(mModeList
                                .get(holder.getAdapterPosition()));
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.e("wrong index");
                }
            });
        }
    }


    // callbacks for clicks on the list items
    public interface ItemClickListener {
        void addAddModeClicked();

        void onEditModeClick(ModeHomeInfo modeInfor);

        void onActiveModeSelect(ModeHomeInfo modeInfor);

        void onLongSceneClick(ModeHomeInfo modeInfor, View view);
    }

    // ViewHolder for each mode item in RecycleView
    public class ModeViewHolder extends
            RecyclerView.ViewHolder {
        private TextView mModeName;
        private View mBtnEdit;
        private SimpleDraweeView mModeUrl;
        private TextView mState;
        private AppCompatImageView mSynchronizing;

        /**
         * Listeners are set once per holder and read the item at the click-time position, so they
         * stay right after the holder is rebound to another item.
         */
        public ModeViewHolder(View itemView) {
            super(itemView);
            mModeName = itemView.findViewById(R.id.mode_name);
            mBtnEdit = itemView.findViewById(R.id.btn_edit);
            mModeUrl = itemView.findViewById(R.id.mode_url);
            mState = itemView.findViewById(R.id.state);
            mSynchronizing = itemView.findViewById(R.id.synchronizing);
            mBtnEdit.setOnClickListener(v -> {
                try {
                    if (mClickListener != null)
                        mClickListener.onEditModeClick(mModeList
                                .get(getAdapterPosition()));
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.e("wrong index");
                }

            });

            DeviceUtils.INSTANCE.setPushDownAnim(itemView, v -> {
                try {
                    if (mClickListener != null)
                        mClickListener.onActiveModeSelect(mModeList
                                .get(getAdapterPosition()));
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.e("wrong index");
                }
            });

            itemView.setOnLongClickListener(v -> {
                try {
                    if (mClickListener != null)
                        mClickListener.onLongSceneClick(mModeList.get(getAdapterPosition()),
                                v);
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.e("wrong index");
                }
                // Returning true consumes the long press, so a normal click is not also delivered.
                return true;
            });
        }

    }

    // View holder use for add new scene item
    public class AddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mBtnAdd;
        private TextView tContent;

        public AddViewHolder(View itemView) {
            super(itemView);
            mBtnAdd = itemView.findViewById(R.id.btn_add_smart);
            tContent = itemView.findViewById(R.id.tv_content);

            // Both the whole tile and its add button raise the same addAddModeClicked callback.
            itemView.setOnClickListener(this);
            mBtnAdd.setOnClickListener(v -> {
                if (mClickListener != null)
                    mClickListener.addAddModeClicked();
            });
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null)
                mClickListener.addAddModeClicked();
        }
    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        // May be null or replaced at any time; every callback site checks for null when the click
        // happens.
        this.mClickListener = itemClickListener;
    }

    // define two type view for rend on list
    public enum ItemLayoutType {
        TYPE_NORMAL,
        TYPE_ADD
    }

}

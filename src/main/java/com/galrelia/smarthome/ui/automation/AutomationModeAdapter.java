/*
 * Shows automation rules in a RecyclerView, one row per rule with an icon, name, on/off switch and
 * sync indicator, and renders any rule whose id is null as an "add" row instead. The list given to
 * the constructor or addAll is kept by reference, so clearAll empties the caller's list too. Row
 * icons come from mImageIcons matched by image id, with the variant picked from a stored
 * preference, or else from the rule's own image URL. Row taps, toggles and long presses go to the
 * ItemClickListener set by setItemClickListener, and setEnableItem lets the caller push a changed
 * enabled flag back into one row.
 */
package com.galrelia.smarthome.ui.automation;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

public class AutomationModeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list used for counts, view types and every click lookup; entries with a null id
     * become add rows.
     */
    private List<RuleModel> mRuleModelListFiltered;
    /**
     * Starts empty, so rows use the rule's image URL until addImageIconScenes supplies a catalog.
     */
    private List<ImageIcon> mImageIcons = new ArrayList<>();
    private Context mContext;


    private ItemClickListener mClickListener;
    /**
     * Read only while binding, so changing it through the setter affects rows only once they are
     * rebound.
     */
    private boolean shouldHideThreeDot;
    /**
     * When true, binding always shows the switch and hides the sync icon, whatever the rule's
     * state.
     */
    private boolean isDemoMode;

    /**
     * Ordinals serve as the int view types, so the order here must match between getItemViewType
     * and onCreateViewHolder.
     */
    private enum ItemLayoutType {
        TYPE_NORMAL, TYPE_ADD
    }

    public AutomationModeAdapter(Context context, List<RuleModel> list, boolean isDemoMode) {
        mContext = context;
        mRuleModelListFiltered = list;
        this.isDemoMode = isDemoMode;
    }

    /**
     * Replaces the reference rather than copying, so later changes the caller makes to this list
     * show up on the next notify.
     */
    public void addAll(List<RuleModel> modeModels) {
        mRuleModelListFiltered = modeModels;
        notifyDataSetChanged();
    }

    /**
     * Clears in place, which also empties whatever list the caller passed in.
     */
    public void clearAll() {
        mRuleModelListFiltered.clear();
        notifyDataSetChanged();
    }

    public void addImageIconScenes(List<ImageIcon> images) {
        mImageIcons = images;
        notifyDataSetChanged();
    }

    public RuleModel getItem(int position) {
        return mRuleModelListFiltered.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A rule without an id marks the add slot; every other rule gets the normal row.
        if (mRuleModelListFiltered.get(position).getId() == null) {
            return ItemLayoutType.TYPE_ADD.ordinal();
        } else {
            return ItemLayoutType.TYPE_NORMAL.ordinal();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == ItemLayoutType.TYPE_ADD.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_add_smart, viewGroup, false);
            return new AddViewHolder(v);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mode_item_std_auto, viewGroup, false);
            return new ModeViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return mRuleModelListFiltered.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type decides the cast, so it always matches the class built in
        // onCreateViewHolder.
        if (holder.getItemViewType() == ItemLayoutType.TYPE_NORMAL.ordinal()) {
            initLayoutNormal((ModeViewHolder) holder, position);
        } else {
            ((AddViewHolder) holder).tContent.setText(mContext.getResources().getString(R.string.add_more_auto));
        }
    }

    /**
     * Binds one rule by resolving its icon URI, its effective enabled state, and which of switch
     * or sync icon to show.
     */
    private void initLayoutNormal(ModeViewHolder holder, int position) {
        RuleModel modeModel = mRuleModelListFiltered.get(position);
        String uriIcon = "";

        // When a catalog exists and the rule has an image id, only the catalog is consulted; if no
        // icon matches, uriIcon stays empty and the rule's image URL is not tried.
        if (!mImageIcons.isEmpty() && !TextUtils.isEmpty(modeModel.getImageId())) {
            List<ImageIcon> imageIcons = Stream.of(mImageIcons).filter(i -> i.getId() != null && i.getId().equals(modeModel.getImageId())).toList();
            if (imageIcons != null && imageIcons.size() > 0) {
                ImageIcon icon = imageIcons.get(0);
                // "1D" selects the 1D icon, "3D" the 3D icon, and any other value, including the
                // empty default, the 2D icon.
                String typeOfDevice = PreferencesUtiles.getSpString(mContext, "device_icon_type", "");
                uriIcon = "1D".equals(typeOfDevice) ? icon.getIcon1D() :
                        ("3D".equals(typeOfDevice) ? icon.getIcon3D() : icon.getIcon2D());
            }
        } else {
            if (!TextUtils.isEmpty(modeModel.getImageUrl())) {
                uriIcon = modeModel.getImageUrl();
            } else {
                uriIcon = "";
            }
        }

        holder.mModeName.setText(modeModel.getName());
        holder.mBtnEdit.setVisibility(modeModel.isEdited() ? View.VISIBLE : View.INVISIBLE);
        boolean isModeEnable;
        // A status detail of HANDLER_INITIALIZING_ERROR or DISABLED (any case) forces the switch
        // off; for example isEnable true with detail "disabled" shows off, while any other detail
        // or a null status shows isEnable as is.
        if(modeModel.getStatus() != null) {
            String stateRuleDetail=modeModel.getStatus().getStatusDetail();
            isModeEnable = ! ("HANDLER_INITIALIZING_ERROR".equalsIgnoreCase(stateRuleDetail) || "DISABLED".equalsIgnoreCase(stateRuleDetail))? modeModel.isEnable() : false;
        }else{
            isModeEnable=modeModel.isEnable();
        }
        // Applied after the isEdited check, so this flag decides the edit button's final
        // visibility.
        holder.mBtnEdit.setVisibility(shouldHideThreeDot ? View.GONE : View.VISIBLE);
        holder.mOnOff.setChecked(isModeEnable);


        // Tint is green when enabled and grey otherwise, the same colors the switch click handler
        // applies.
        if (isModeEnable) {
            holder.mModeUrl.setColorFilter(Color.rgb(23, 173, 116), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.mModeUrl.setColorFilter(Color.rgb(204, 204, 204), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        holder.mModeUrl.setImageURI(uriIcon);

        // In demo mode the switch is always shown so it can be toggled
        if (isDemoMode) {
            holder.mSynchronizing.setVisibility(View.INVISIBLE);
            holder.mOnOff.setVisibility(View.VISIBLE);
        } else {
            // A failed state wins over pending: the fail icon replaces the switch, and only a
            // non-failed pending rule shows the synchronizing icon.
            if ("FAIL".equals(modeModel.getState()) || "DEVICE_FAILED".equals(modeModel.getState())) {
                holder.mSynchronizing.setVisibility(View.VISIBLE);
                holder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail);
                holder.mOnOff.setVisibility(View.INVISIBLE);
            }else {
                if (modeModel.isPending()) {
                    holder.mSynchronizing.setVisibility(View.VISIBLE);
                    holder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing);
                    holder.mOnOff.setVisibility(View.INVISIBLE);
                } else {
                    holder.mSynchronizing.setVisibility(View.INVISIBLE);
                    holder.mOnOff.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setShouldHideThreeDot(boolean shouldHideThreeDot) {
        this.shouldHideThreeDot = shouldHideThreeDot;
    }

    public class ModeViewHolder extends RecyclerView.ViewHolder {
        private TextView mModeName;
        private AppCompatImageView mSynchronizing;
        private View mBtnEdit;
        private SimpleDraweeView mModeUrl;
        private SwitchCompat mOnOff;

        public ModeViewHolder(@NonNull View itemView) {
            super(itemView);
            mModeName = itemView.findViewById(R.id.tv_mode_name);
            mSynchronizing = itemView.findViewById(R.id.iv_sync);
            mBtnEdit = itemView.findViewById(R.id.btn_edit_three_dot);
            mModeUrl = itemView.findViewById(R.id.iv_mode_url);
            mOnOff = itemView.findViewById(R.id.notificationOnOff);
            // Drag moves on the switch are consumed so sliding the thumb does nothing, while other
            // events return false and still reach the click handler.
            mOnOff.setOnTouchListener((view, motionEvent) -> {
                if(motionEvent.getActionMasked()== MotionEvent.ACTION_MOVE) return true;
                return false;
            });
            // SwitchCompat has already flipped its state by the time this runs, so isChecked is
            // the new value; the tint is updated here directly so the row changes without a
            // rebind.
            mOnOff.setOnClickListener(v -> {
                if (mClickListener != null) {
                    // The range check skips clicks while the holder has no valid adapter position,
                    // such as during a layout change, when getAdapterPosition returns a negative
                    // value.
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < mRuleModelListFiltered.size()) {
                        boolean isChecked = mOnOff.isChecked();
                        mClickListener.onEnableAutomation(mRuleModelListFiltered.get(getAdapterPosition()), isChecked);
                        mOnOff.setChecked(isChecked);
                        if (isChecked) {
                            mModeUrl.setColorFilter(Color.rgb(23, 173, 116), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mModeUrl.setColorFilter(Color.rgb(204, 204, 204), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }

            });
            mBtnEdit.setOnClickListener(v -> {
                if (mClickListener != null) {
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < mRuleModelListFiltered.size()) {
                        RuleModel modeModel = mRuleModelListFiltered.get(getAdapterPosition());
                        mClickListener.onEditModeClick(modeModel);
                    }
                }
            });

            // Returns false, so the long press is not consumed after the listener is told.
            itemView.setOnLongClickListener(v -> {
                if (mClickListener != null) {
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < mRuleModelListFiltered.size()) {
                        mClickListener.onItemLongClicked(mRuleModelListFiltered.get(getAdapterPosition()), itemView);
                    }
                }
                return false;
            });
        }
    }

    /**
     * Both the whole row and its add button call onAddAutoClicked, so a tap anywhere on the row
     * starts adding.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tContent;
        private ImageView mBtnAdd;

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            mBtnAdd = itemView.findViewById(R.id.add_mode);
            tContent = itemView.findViewById(R.id.tContent);
            itemView.setOnClickListener(this);
            mBtnAdd.setOnClickListener(v->{
                if (mClickListener != null) {
                    mClickListener.onAddAutoClicked();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onAddAutoClicked();
            }
        }

    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        /**
         * Edit mode is clicked
         *
         * @param modeModel current mode model
         */
        void onEditModeClick(RuleModel modeModel);

        /**
         * Enable/disable mode is clicked
         *
         * @param modeModel current mode model
         */
        void onEnableAutomation(RuleModel modeModel, boolean isEnable);

        /**
         * When click on add_auto button
         */
        void onAddAutoClicked();

        /**
         * When long click on auto item
         *
         * @param view     current view
         * @param modeItem current mode item
         */
        void onItemLongClicked(RuleModel modeItem, View view);
    }

    /**
     * Finds the rule with indexOf, which depends on RuleModel equality, and does nothing when it
     * is absent. Only isEnable changes, so a disabling status detail can still show the switch off
     * after the rebind.
     */
    public void setEnableItem(RuleModel modeModel, boolean isEnable) {
        if (mRuleModelListFiltered != null && !mRuleModelListFiltered.isEmpty()) {
            int index = mRuleModelListFiltered.indexOf(modeModel);
            if (index >= 0 && index < mRuleModelListFiltered.size()) {
                mRuleModelListFiltered.get(index).setEnable(isEnable);
                notifyItemChanged(index);
            }
        }
    }
}

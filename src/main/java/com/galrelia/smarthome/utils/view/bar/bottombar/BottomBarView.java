/*
 * A card-style bottom navigation bar that builds one equal-width clickable cell per icon item,
 * switches between selected and unselected icons when a cell is tapped, reports the tapped index
 * to a listener, and can slide itself out of view and back. initNavigation must run before any
 * click or setSelectItem call, since it fills lstItem and the parallel lstViewItem list. A tap
 * flows from onClick through handleItemCLick to notifyItemChanged and then the listener.
 * setHidingAnimation drives a BottomBarAnimation on this view and blocks taps while the bar is
 * hidden.
 */
package com.galrelia.smarthome.utils.view.bar.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.card.MaterialCardView;
import com.galrelia.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class BottomBarView extends RelativeLayout implements View.OnClickListener {
    private final int ITEM_ID_PREFIX = 100;
    private Context mContext;
    private LinearLayout linearNavigation;
    private MaterialCardView cardNavigation;
    /**
     * Cell containers in the same order as lstItem, so one index names the same tab in both.
     */
    private List<RelativeLayout> lstViewItem;
    private BottomBarIconItem lstItem[];
    /**
     * Resting and hidden Y offsets in pixels, read from dimension resources; setHidingAnimation
     * slides the bar between them.
     */
    private int defaultY, hidingY;
    private boolean isHiding = false;

    @SuppressWarnings("unused")
    public interface OnBottombarListener {
        void onItemClick(int selected);
    }

    private OnBottombarListener listener;
    private BottomBarAnimation barAnimation;

    @SuppressWarnings("unused")
    public BottomBarView(Context context) {
        super(context);
        initLayout(context, null);
    }

    @SuppressWarnings("unused")
    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    @SuppressWarnings("unused")
    public BottomBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RelativeLayout) {
            handleItemCLick(v);
        }
    }

    private void initLayout(Context context, AttributeSet attrs) {
        mContext = context;
        lstViewItem = new ArrayList<>();

        inflate(mContext, R.layout.layout_bottom_bar, this);
        cardNavigation = findViewById(R.id.card_navigation);
        linearNavigation = findViewById(R.id.linear_navigation);

        defaultY = getResources().getDimensionPixelSize(R.dimen._7sdp);
        hidingY = getResources().getDimensionPixelOffset(R.dimen._100sdp);
        setY(defaultY);
    }

    private void initLayoutWeightSum(int weightSum) {
        linearNavigation.setWeightSum(weightSum);
    }

    private void initItem(BottomBarIconItem item, int id) {
        if (mContext == null) {
            return;
        }

        ImageView imageView = new ImageView(mContext);
        RelativeLayout relativeLayout = new RelativeLayout(mContext);

        // Width 0 with weight 1 shares the bar equally; weightSum equals the item count, so with
        // four items each cell gets a quarter.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        relativeLayout.setLayoutParams(layoutParams);

        LayoutParams lp;
        // An item width of 0 stretches the icon across its cell; otherwise the item's own width is
        // used.
        if (item.getWidth() == 0) {
            lp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    item.getHeight());
        } else {
            lp = new LayoutParams(
                    item.getWidth(),
                    item.getHeight());
        }

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // handleItemCLick matches a tapped view to its position by this id.
        relativeLayout.setId(id);
        relativeLayout.setClickable(true);
        relativeLayout.setFocusable(true);
        relativeLayout.setOnClickListener(this);
        imageView.setLayoutParams(lp);
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(item.isSelected() ? item.getIconSelected() : item.getIconUnSelected());
        imageView.setScaleType(item.getImageScaleType());
        imageView.setPadding(item.getPadding(), item.getPadding(), item.getPadding(), item.getPadding());
        relativeLayout.addView(imageView);
        lstViewItem.add(relativeLayout);
        linearNavigation.addView(relativeLayout);
    }

    private void handleItemCLick(View view) {
        if (isHiding) { // if state hiding don't allow user click any
            return;
        }

        // Index of the tapped cell, which also indexes lstItem.
        int selected = lstViewItem.indexOf(view);
        // An item lacking either icon acts as a plain button: the listener hears the index, but no
        // selection flag or icon changes.
        if (lstItem[selected].getIconSelected() == null || lstItem[selected].getIconUnSelected() == null) {
            listener.onItemClick(selected);
            return;
        }

        // Example with three items, cell 0 selected and a tap on cell 1: cell 0 gets its
        // unselected icon, cell 1 is marked and notified, and cell 2 is reset too.
        for (int pos = 0; pos < lstViewItem.size(); pos++) {
            if (lstViewItem.get(pos).getId() == view.getId()) {
                BottomBarIconItem item = lstItem[pos];
                // Tapping the tab that is already selected ends here, without calling the
                // listener.
                if (item.isSelected()) {
                    return;
                }
                item.setSelected(true);
                notifyItemChanged(pos);
            } else {
                getImageViewItem(lstViewItem.get(pos)).setImageDrawable(lstItem[pos].getIconUnSelected());
            }
        }
    }

    /**
     * Sets the selected flag on this position alone, shows its selected icon, then reports the
     * position to the listener.
     */
    private void notifyItemChanged(int position) {
        for (int pos = 0; pos < lstItem.length; pos++) {
            lstItem[pos].setSelected(pos == position);
        }

        getImageViewItem(lstViewItem.get(position)).setImageDrawable(lstItem[position].getIconSelected());

        listener.onItemClick(position);
    }

    private void initBarAnimation() {
        if (barAnimation == null) {
            barAnimation = new BottomBarAnimation();
        }
    }

    private void initBarAnimationTransitionY(int toY) {
        initBarAnimation();
        barAnimation.initAnimator(BottomBarAnimation.ANIMATION_TYPE.TYPE_HIDING_TRANSITION_Y, toY, BottomBarView.this);
    }

    // Warning: must be only ImageView at index 0 of RelativeLayout in UI
    private ImageView getImageViewItem(View item) {
        // A cell without an ImageView as its first child yields a detached new ImageView, so
        // callers can set a drawable without a null check.
        if (item instanceof RelativeLayout) {
            RelativeLayout containerItem = (RelativeLayout) item;
            if (containerItem.getChildCount() > 0 && containerItem.getChildAt(0) instanceof ImageView) {
                return (ImageView) containerItem.getChildAt(0);
            }
        }

        return new ImageView(mContext);
    }

    public void initNavigation(BottomBarIconItem... item) {
        // Stored even when null or empty.
        lstItem = item;

        if (item == null || item.length == 0) {
            return;
        }

        initLayoutWeightSum(item.length);

        for (int pos = 0; pos < item.length; pos++) {
            int id = 0;
            // The first five positions get fixed tab ids; default falls through to case 0, so a
            // sixth or later item also gets the home id.
            switch (pos) {
                default:
                case 0:
                    id = R.id.tab_main_home;
                    break;
                case 1:
                    id = R.id.tab_main_room;
                    break;
                case 2:
                    id = R.id.tab_main_micro;
                    break;
                case 3:
                    id = R.id.tab_main_scene_auto;
                    break;
                case 4:
                    id = R.id.tab_main_account;
                    break;
            }

            initItem(item[pos], id);
        }
    }

    public void setSelectItem(int position) {
        // Runs the tap path, so it does nothing while hidden and calls the listener just like a
        // user tap.
        handleItemCLick(lstViewItem.get(position));
    }

    public void setHidingAnimation(boolean hiding) {
        isHiding = hiding;
        // A fresh animator on each call starts the slide from wherever the bar currently is.
        initBarAnimationTransitionY(hiding ? hidingY : defaultY);
        barAnimation.startAnimation();
    }

    public void setOnBottomBarListener(OnBottombarListener listener) {
        this.listener = listener;
    }
}

/*
 * Shows a bottom-sheet menu whose optional header and list of tappable rows are set through
 * chained setters before the fragment is shown. onViewCreated binds the header and container
 * views. onActivityCreated then runs initLayout, which styles the header according to layoutType,
 * tints the header icon and builds one row per BottomMenuItem in code. The setter values are read
 * only at that point, so later header changes need notifyDataHeaderChanged. A row click is mapped
 * from its view id back to the item's id or position and passed to interactListener.
 */
package com.galrelia.smarthome.utils.view.menu.bottom;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galrelia.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BottomMenuLayout extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Sync states read by showingSyncIcon; any other value, including SYNC_READY or null, hides
     * the sync icon.
     */
    public static final String SYNC_STATUS_FAIL = "FAIL";
    public static final String SYNC_WAITING = "WAITING";
    public static final String SYNC_READY = "SYNC_READY";

    private LAYOUT_TYPE layoutType = LAYOUT_TYPE.HEADER;
    private BottomMenuLayoutListener interactListener;
    private BottomMenuLayoutListener.HeaderInteractionListener headerListener;
    private BottomMenuLayoutListener.LayoutChangeListener layoutChangeListener;

    private LinearLayout lContainer;
    private RelativeLayout rHeader;
    private SimpleDraweeView iHeader;
    private SimpleDraweeView iBigHeader;
    private AppCompatImageView iSync;
    private TextView tTitleHeader;
    private TextView tDescriptionHeader;

    private Drawable iconHeader;
    private String iconURL;
    private String titleHeader;
    private String descriptionHeader;
    private String syncStatus;
    private List<BottomMenuItem> lstMenu;
    /**
     * Rows built by initMenu, searched by handleViewClick to find the clicked row.
     */
    private List<LinearLayout> lstLinearView;
    private boolean isEnable;

    public static BottomMenuLayout newInstance() {
        return new BottomMenuLayout();
    }

    @Override
    public void onDestroy() {
        // Drops the menu data and views; a reused instance shows no rows until setMenu is called
        // again, because initMenu returns early on a null list.
        lstLinearView = null;
        lstMenu = null;
        lContainer = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bottom_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lContainer = view.findViewById(R.id.linear_container);
        rHeader = view.findViewById(R.id.relative_header);
        iHeader = view.findViewById(R.id.img_header);
        iBigHeader = view.findViewById(R.id.img_big_header);
        iSync = view.findViewById(R.id.img_sync);
        tTitleHeader = view.findViewById(R.id.txt_title_header);
        tDescriptionHeader = view.findViewById(R.id.txt_description_header);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onViewCreated has bound the views and the setters have stored their
        // values, so initLayout can fill them in.
        initLayout();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        handleViewClick(v);
    }

    private void initLayout() {
        if (layoutType == LAYOUT_TYPE.NO_HEADER) {
            rHeader.setVisibility(View.GONE);
        } else if (layoutType == LAYOUT_TYPE.HEADER) {
            rHeader.setVisibility(View.VISIBLE);
            tDescriptionHeader.setVisibility(View.GONE);
            tTitleHeader.setText(titleHeader);
            // A null URL means the drawable icon is used; in this type only, an empty URL falls
            // back to the default scene image instead of being loaded.
            if (iconURL == null) {
                iHeader.setImageDrawable(iconHeader);
            } else {
                if (iconURL.isEmpty()) {
                    iHeader.setImageDrawable(getResources().getDrawable(R.drawable.scene_default));
                } else {
                    iHeader.setImageURI(iconURL);
                }
            }
        } else if (layoutType == LAYOUT_TYPE.HEADER_WITH_SYNC_ICON) {
            rHeader.setVisibility(View.VISIBLE);
            tDescriptionHeader.setVisibility(View.GONE);
            iSync.setVisibility(View.VISIBLE);
            tTitleHeader.setText(titleHeader);
            if (iconURL == null) {
                iHeader.setImageDrawable(iconHeader);
            } else {
                iHeader.setImageURI(iconURL);
            }
            // Runs after iSync was made visible, so a status other than FAIL or WAITING hides it
            // again.
            showingSyncIcon();

        } else if (layoutType == LAYOUT_TYPE.HEADER_WITH_DESCRIPTION) {
            rHeader.setVisibility(View.VISIBLE);
            tDescriptionHeader.setVisibility(View.VISIBLE);
            if (iconURL == null) {
                iHeader.setImageDrawable(iconHeader);
            } else {
                iHeader.setImageURI(iconURL);
            }
            tTitleHeader.setText(titleHeader);
            tDescriptionHeader.setText(descriptionHeader);

        } else if (layoutType == LAYOUT_TYPE.HEADER_BIG_ICON_WITH_DESCRIPTION) {
            rHeader.setVisibility(View.VISIBLE);
            tDescriptionHeader.setVisibility(View.VISIBLE);
            // Swaps the small header image for the big one, so the icon below is written to
            // iBigHeader.
            iHeader.setVisibility(View.GONE);
            iBigHeader.setVisibility(View.VISIBLE);
            if (iconURL == null) {
                iBigHeader.setImageDrawable(iconHeader);
            } else {
                iBigHeader.setImageURI(iconURL);
            }
            tTitleHeader.setText(titleHeader);
            tDescriptionHeader.setText(descriptionHeader);

        } else if (layoutType == LAYOUT_TYPE.HEADER_WITH_DESCRIPTION_AND_SWITCH_BUTTON) {
            rHeader.setVisibility(View.VISIBLE);
            tDescriptionHeader.setVisibility(View.VISIBLE);
            // Here iSync is shown with whatever image the layout gives it, and syncStatus is not
            // consulted.
            iSync.setVisibility(View.VISIBLE);
            if (iconURL == null) {
                iHeader.setImageDrawable(iconHeader);
            } else {
                iHeader.setImageURI(iconURL);
            }
            tTitleHeader.setText(titleHeader);
            tDescriptionHeader.setText(descriptionHeader);
        }

        //fill color if need
        fillColorIconHeaderIfNeed();

        //init menu items
        initMenu();
    }

    /**
     * Always starts a fresh row list, so handleViewClick has a list to iterate even when a null or
     * empty menu adds no rows.
     */
    private void initMenu() {
        lstLinearView = new ArrayList<>();
        if (lstMenu == null) {
            return;
        }
        if (lstMenu.size() == 0) {
            return;
        }
        for (int i = 0; i < lstMenu.size(); i++) {
            int idMenu = i;
            if (lstMenu.get(i).getIdItem() != -1) {
                idMenu = lstMenu.get(i).getIdItem();
            }

            // The view id is the item's own id, or its position when unset, plus the offset: a
            // third item with no id gets 2 + 1021 = 1023, and an item with id 5 gets 1026. Every
            // row except the last is followed by a divider.
            initLayoutItem(idMenu + BottomMenuItem.DEFAULT_ID_BOTTOM_MENU_ITEM, lstMenu.get(i), i < lstMenu.size() - 1);
        }
    }

    /**
     * Builds one fixed-height row holding a small icon and a single-line label cut off with an
     * ellipsis. The row is appended to lContainer, followed by a divider when asked for.
     */
    private void initLayoutItem(int idItem, BottomMenuItem item, boolean isNeedToAddDivider) {
        //init linear layout container for a single item
        LinearLayout lItem = new LinearLayout(requireContext());
        LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen._40sdp));
        lItem.setGravity(Gravity.CENTER_VERTICAL);
        // The view id is the only link between a row and its item; handleViewClick reverses the
        // offset to recover it.
        lItem.setId(idItem);
        lItem.setClickable(true);
        lItem.setFocusable(true);
        lItem.setOnClickListener(this);
        lItem.setLayoutParams(lpItem);

        //init image
        ImageView iItem = new ImageView(requireContext());
        LinearLayout.LayoutParams lpIIm = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen._15sdp)
                , getResources().getDimensionPixelOffset(R.dimen._15sdp));
        lpIIm.setMargins(getResources().getDimensionPixelOffset(R.dimen._10sdp), 0,
                getResources().getDimensionPixelOffset(R.dimen._15sdp), 0);
        iItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iItem.setAdjustViewBounds(true);
        if (item.isHighLight()) {
            //set color for icon
            iItem.setColorFilter(getResources().getColor(item.getColorHighLight()), PorterDuff.Mode.SRC_ATOP);
        }
        iItem.setImageDrawable(item.getIconItem());
        iItem.setLayoutParams(lpIIm);

        //init text
        TextView tItem = new TextView(requireContext());
        LinearLayout.LayoutParams lpTText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        tItem.setText(item.getContentItem());
        tItem.setTextColor(item.isHighLight() ? getResources().getColor(item.getColorHighLight())
                : getResources().getColor(R.color.black));
        tItem.setLayoutParams(lpTText);
        tItem.setGravity(Gravity.CENTER_VERTICAL);
        tItem.setMaxLines(1);
        tItem.setEllipsize(TextUtils.TruncateAt.END);

        //add icon and text to linear layout
        lItem.addView(iItem);
        lItem.addView(tItem);

        //add to root item
        lContainer.addView(lItem);

        //add gray line
        if (isNeedToAddDivider) {
            View viewLine = new View(requireContext());
            viewLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , getResources().getDimensionPixelOffset(R.dimen._1sdp)));
            viewLine.setBackgroundColor(getResources().getColor(R.color.gray));
            // Draws the divider as a thin gray line at 30% opacity.
            viewLine.setAlpha(0.3f);
            lContainer.addView(viewLine);
        }

        //add to list view for managing click event
        lstLinearView.add(lItem);
    }

    /**
     * Only rows register this fragment as their click listener, so each click comes from a row;
     * view id 1023 reports 2. Without an interactListener, clicks are ignored. If two items share
     * an id, their rows share a view id and onItemClick fires once for each of them.
     */
    private void handleViewClick(View view) {
        if (interactListener == null) {
            return;
        }
        for (LinearLayout v : lstLinearView) {
            if (v.getId() == view.getId()) {
                interactListener.onItemClick(v.getId() - BottomMenuItem.DEFAULT_ID_BOTTOM_MENU_ITEM);
            }
        }
    }

    private void fillColorIconHeaderIfNeed() {
        // Applies a fixed RGB tint to the small header icon for every type except the switch one;
        // in the big-icon type that icon is hidden, so the big icon stays untinted.
        if (layoutType != LAYOUT_TYPE.HEADER_WITH_DESCRIPTION_AND_SWITCH_BUTTON) {
            iHeader.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void showingSyncIcon() {
        // FAIL and WAITING each show their own image.
        if (SYNC_STATUS_FAIL.equals(syncStatus)) {
            iSync.setVisibility(View.VISIBLE);
            iSync.setImageResource(R.drawable.mode_sync_fail);
        } else if (SYNC_WAITING.equals(syncStatus)) {
            iSync.setVisibility(View.VISIBLE);
            iSync.setImageResource(R.drawable.mode_synchronizing);
        } else {
            iSync.setVisibility(View.GONE);
        }
    }

    /**
     * The setters only store a value and return this for chaining; initLayout reads the values, so
     * call them before the fragment is shown.
     */
    public BottomMenuLayout setLayoutType(LAYOUT_TYPE layoutType) {
        this.layoutType = layoutType;
        return this;
    }

    public BottomMenuLayout setSyncStatus(@NonNull String syncStatus) {
        this.syncStatus = syncStatus;
        return this;
    }

    public BottomMenuLayout setEnable(boolean enable) {
        isEnable = enable;
        return this;
    }

    public BottomMenuLayout setTitleHeader(@NonNull String titleHeader) {
        this.titleHeader = titleHeader;
        return this;
    }

    public BottomMenuLayout setDescriptionHeader(String descriptionHeader) {
        this.descriptionHeader = descriptionHeader;
        return this;
    }

    public BottomMenuLayout setIconHeader(@NonNull Drawable iconHeader) {
        this.iconHeader = iconHeader;
        return this;
    }

    public BottomMenuLayout setIconHeader(String iconURL) {
        this.iconURL = iconURL;
        return this;
    }

    /**
     * Rejects an empty array with a RuntimeException and replaces any earlier menu with a copy of
     * the given items.
     */
    public BottomMenuLayout setMenu(@NonNull BottomMenuItem... items) {
        if (items.length == 0) {
            throw new RuntimeException("BottomMenuLayout setMenu fail, the list menu is empty !");
        }
        lstMenu = new ArrayList<>();
        lstMenu.addAll(Arrays.asList(items));
        return this;
    }

    /**
     * The views are null before onViewCreated, so each one is checked; before then the call does
     * nothing and initLayout uses the stored values later. It always writes the icon to the small
     * header image and does not apply HEADER's empty-URL fallback.
     */
    public void notifyDataHeaderChanged() {
        if (iHeader != null) {
            if (iconURL == null) {
                iHeader.setImageDrawable(iconHeader);
            } else {
                iHeader.setImageURI(iconURL);
            }
        }
        if (tTitleHeader != null) {
            tTitleHeader.setText(titleHeader);
        }
        if (tDescriptionHeader != null) {
            tDescriptionHeader.setText(descriptionHeader);
        }
    }

    public BottomMenuLayout setInteractListener(@NonNull BottomMenuLayoutListener interactListener) {
        this.interactListener = interactListener;
        return this;
    }

    public BottomMenuLayout setLayoutChangeListener(@NonNull BottomMenuLayoutListener.LayoutChangeListener layoutChangeListener) {
        this.layoutChangeListener = layoutChangeListener;
        return this;
    }

    public BottomMenuLayout setHeaderListener(BottomMenuLayoutListener.HeaderInteractionListener headerListener) {
        this.headerListener = headerListener;
        return this;
    }

    public enum LAYOUT_TYPE {
        NO_HEADER,
        HEADER, //only have icon and title
        HEADER_WITH_SYNC_ICON,
        HEADER_WITH_DESCRIPTION,
        HEADER_WITH_DESCRIPTION_AND_SWITCH_BUTTON,
        HEADER_BIG_ICON_WITH_DESCRIPTION
    }
}

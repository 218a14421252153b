/*
 * Shows a menu built from a string array, one inflated row per entry, with an optional check icon
 * on one row. A row tap passes the row index to an OnMenuClickListener and then dismisses, while a
 * tap on the surrounding frame just dismisses. The menu container slides up from one own height
 * below over 400 ms, and uses a hardware layer only while the animation runs.
 */
package com.galrelia.smarthome.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galrelia.smarthome.R;

public class ContextMenuDialog extends DialogFragment {
    private static final String KEY_MENUS = "key_menus";
    private static final String KEY_SELECTED_POSITION = "selected_position";

    private LinearLayout mLinearLayout;
    private LinearLayout mMenuLayout;

    private String[] mMenus;

    private OnMenuClickListener mOnMenuClickListener;
    private int mLastTextColor = 0;

    // For the position to display an indicator icon
    private int mSelectedPosition = -1;

    /**
     * Without a selected position, mSelectedPosition stays -1 and no row shows the check icon.
     */
    public static ContextMenuDialog newInstance(final String[] menus) {
        final ContextMenuDialog dialog = new ContextMenuDialog();
        final Bundle args = new Bundle();
        args.putStringArray(KEY_MENUS, menus);
        dialog.setArguments(args);
        return dialog;
    }

    public static ContextMenuDialog newInstance(final String[] menus, int selectedPosition) {
        final ContextMenuDialog dialog = new ContextMenuDialog();
        final Bundle args = new Bundle();
        args.putStringArray(KEY_MENUS, menus);
        args.putInt(KEY_SELECTED_POSITION, selectedPosition);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnMenuClickListener(final OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Window window = getDialog().getWindow();
        // Returns early if the dialog has no window, leaving the default sizing.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width, height wraps the content
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_context_menu, container, false);
        if (getArguments() != null) {
            mMenus = getArguments().getStringArray(KEY_MENUS);
            // The key check keeps -1 when the single-argument factory was used. A position outside
            // 0..length-1 likewise marks no row.
            if (getArguments().containsKey(KEY_SELECTED_POSITION)) {
                mSelectedPosition = getArguments().getInt(KEY_SELECTED_POSITION, -1);
            }
        }
        mLinearLayout = view.findViewById(R.id.menu_container);
        mMenuLayout = view.findViewById(R.id.context_menu_layout);

        // A null or empty array yields an empty menu that still animates and can be dismissed from
        // the frame.
        if (mMenus != null && mMenus.length > 0) {
            for (int i = 0; i < mMenus.length; i++) {
                // Inflating with a null parent means layout_* attributes on the row's root are not
                // applied; the container's default layout params are used on addView.
                final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_context_menu, null);
                if (mSelectedPosition == i) {
                    layout.findViewById(R.id.ic_choose).setVisibility(View.VISIBLE);
                }
                ((TextView) layout.findViewById(R.id.menu_text)).setText(mMenus[i]);
                // Copies i because a lambda can capture only effectively final locals, so each row
                // keeps its own index.
                int position = i;
                layout.setOnClickListener(v -> {
                    // Dismissal sits inside the null check, so without a listener a row tap leaves
                    // the dialog open.
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener.onClick(position);
                        dismiss();
                    }
                });
                mMenuLayout.addView(layout);
            }
        }
        final FrameLayout vgOne = view.findViewById(R.id.wrap_content);
        vgOne.setOnClickListener(v -> dismiss());
        // Started before the view is attached; the animation runs once the container is first
        // drawn.
        showPopupAnim();
        return view;
    }

    private void showPopupAnim() {
        // Only the Y offset moves, from 1.0 times the view's own height to 0. For example, a 300
        // px tall container starts 300 px lower and slides into place.
        final Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnim.setDuration(400);
        translateAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // Drop the hardware layer after the animation ends.
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLinearLayout.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Optimize the view for animation using a hardware layer for performance.
        mLinearLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mLinearLayout.startAnimation(translateAnim);
    }

    public interface OnMenuClickListener {
        void onClick(int position);
    }
}

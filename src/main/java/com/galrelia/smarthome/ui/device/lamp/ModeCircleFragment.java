/*
 * Shows a color wheel seeded from the fragment arguments and reports each finished user pick to a
 * ColorSelectListener through its two-argument method, passing no slider. While the user drags, an
 * optional ScrollAbleView has scrolling turned off so the wheel gets the touches, and it is turned
 * back on when a pick is delivered. The fragment also joins the default EventBus between onStart
 * and onStop unless setRegisterUpdateFromEventBus(false) was called. updateColor and getColor let
 * the host move or read the wheel while its view exists.
 */
package com.galrelia.smarthome.ui.device.lamp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.event.device.MsgLampBrightnessChange;
import com.galrelia.smarthome.ui.dashboard.BackPressImpl;
import com.galrelia.smarthome.ui.dashboard.OnBackPressListener;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.view.scroll.ScrollAbleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.defaults.colorpicker.ColorPickerView;

public class ModeCircleFragment extends Fragment implements OnBackPressListener {
    public static final String COLOR_PICK = "color_pick";
    public static final String COLOR_DISPLAY = "color_display";
    private ColorPickerView mColorPickerView;
    private ColorSelectListener mColorSelectListener;
    private boolean isRegister = true;
    private ScrollAbleView scrollView;

    public void setColorSelectListener(ColorSelectListener colorSelectListener) {
        mColorSelectListener = colorSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mode_circle, container, false);

        mColorPickerView = root.findViewById(R.id.color_picker_view);
        // fromUser is false for programmatic changes, so those neither lock scrolling nor reach
        // the listener. Scrolling is restored only when a propagated user pick reaches a set
        // listener. The one-argument onColorSelected is never called here.
        mColorPickerView.subscribe((color, fromUser, shouldPropagate) -> {
            LogUtils.d("Color pick:" + color);
            if (fromUser) {
                if (scrollView != null){
                    scrollView.setScrollingEnabled(false);
                }
            }
            if (fromUser && shouldPropagate) {
                if (mColorSelectListener != null) {
                    mColorSelectListener.onColorSelected(color, null);
                    if (scrollView != null){
                        scrollView.setScrollingEnabled(true);
                    }
                }
            }

        });
        Bundle bundle = getArguments();
        // A missing bundle, a missing key or a stored 0 all fall back to white, so fully
        // transparent (0) can't be chosen as the start color.
        int colorPick = 0;
        if (bundle != null) {
            colorPick = bundle.getInt(COLOR_PICK, 0);
            bundle.getInt(COLOR_DISPLAY, 0);
        }

        if (colorPick == 0) {
            colorPick = Color.WHITE;
        }

        mColorPickerView.setInitialColor(colorPick);
        return root;
    }


    @Override
    public boolean onBackPressed() {
        return new BackPressImpl(this).onBackPressed();
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // isRegister lets a host opt out before the fragment starts. The isRegistered check
            // avoids a second registration, which EventBus rejects with an exception.
            if (isRegister && !EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mColorPickerView = null;
    }

    public void setRegisterUpdateFromEventBus(boolean isRegister) {
        this.isRegister = isRegister;
        // Applies the change at once only while attached; otherwise the flag just governs the next
        // onStart.
        if (isAdded()) {
            if (isRegister) {
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
            } else {
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MsgLampBrightnessChange event) {

    }

    /**
     * Ignored when no view exists, that is before onCreateView or after onDestroyView.
     */
    public void updateColor(int colorId) {
        if (mColorPickerView != null) {
            mColorPickerView.setInitialColor(colorId);
        }
    }

    /**
     * Returns 0 when the view is gone, which callers can't tell apart from a transparent color.
     */
    public int getColor() {
        if (mColorPickerView == null) {
            return 0;
        }
        return mColorPickerView.getColor();
    }

    public void setScrollView(ScrollAbleView scrollView) {
        this.scrollView = scrollView;
    }
}

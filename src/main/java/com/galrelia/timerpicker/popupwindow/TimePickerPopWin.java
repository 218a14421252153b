/*
 * Builds its whole view in code inside the constructor, which only the nested Builder can call,
 * from the Builder's activity, listener and two color resources. Confirm reads the 24-hour picker
 * values and derives the 12-hour text. It then hands everything, with the switch state, to the
 * listener and dismisses the window. Cancel dismisses without calling the listener. showPopWin
 * anchors the window to the activity's decor view at the bottom edge.
 */
package com.galrelia.timerpicker.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * A pop-up at the bottom of the screen to pick the time at which a device turns on or off, as the air
 * conditioner screens use it: a time picker, an on/off switch, Cancel and Confirm. Confirm hands the
 * picked hour and minute, "AM"/"PM", the time as "hh:mm AM" and the switch's state to the listener.
 */
public class TimePickerPopWin extends PopupWindow {

    public interface OnTimePickListener {
        void onTimePickCompleted(int hour, int minute, String meridiem, String time, boolean isOn);
    }

    private TimePickerPopWin(Builder builder) {
        // The last argument, true, makes the window focusable, so the picker and buttons inside it
        // can take focus and input.
        super(new LinearLayout(builder.activity), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFFFFFFF);
        TimePicker picker = new TimePicker(builder.activity);
        Switch on = new Switch(builder.activity);
        // The switch starts on, and its label follows each change, so the text shown matches what
        // Confirm passes as isOn.
        on.setChecked(true);
        on.setText("ON");
        on.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> button.setText(checked ? "ON" : "OFF"));
        LinearLayout buttons = new LinearLayout(builder.activity);
        Button cancel = new Button(builder.activity);
        cancel.setText(android.R.string.cancel);
        cancel.setTextColor(ContextCompat.getColor(builder.activity, builder.colorCancel));
        cancel.setOnClickListener(v -> dismiss());
        Button confirm = new Button(builder.activity);
        confirm.setText(android.R.string.ok);
        confirm.setTextColor(ContextCompat.getColor(builder.activity, builder.colorConfirm));
        confirm.setOnClickListener(v -> {
            int hour = picker.getHour();
            int minute = picker.getMinute();
            // getHour runs from 0 to 23. For example, 00:05 gives meridiem AM, hour12 12 and
            // "12:05 AM", and 13:07 gives PM, 1 and "01:07 PM", while the listener still gets the
            // raw hour, 0 or 13.
            String meridiem = hour < 12 ? "AM" : "PM";
            int hour12 = hour % 12 == 0 ? 12 : hour % 12;
            // Locale.US keeps the digits ASCII whatever the device locale is.
            String time = String.format(Locale.US, "%02d:%02d %s", hour12, minute, meridiem);
            builder.listener.onTimePickCompleted(hour, minute, meridiem, time, on.isChecked());
            dismiss();
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        content.addView(picker);
        content.addView(on);
        content.addView(buttons);
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        private final Activity activity;
        private final OnTimePickListener listener;
        /**
         * These are color resource ids, resolved through ContextCompat only when the window is
         * built.
         */
        private int colorCancel = android.R.color.darker_gray;
        private int colorConfirm = android.R.color.black;

        public Builder(Activity activity, OnTimePickListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder colorCancel(int colorRes) {
            colorCancel = colorRes;
            return this;
        }

        public Builder colorConfirm(int colorRes) {
            colorConfirm = colorRes;
            return this;
        }

        public TimePickerPopWin build() {
            return new TimePickerPopWin(this);
        }
    }
}

/*
 * Shows a cancelable dialog holding a 24-hour time picker that starts at 00:00, over a transparent
 * window background. Every constructor runs initDialog, which inflates the layout and wires both
 * buttons to onClick. show(boolean, listener) stores the listener and opens the dialog unless the
 * Activity is already destroyed. The set button dismisses the dialog and hands the picked time,
 * formatted as "HH:mm", to the listener, while the cancel button only dismisses.
 */
package com.galrelia.smarthome.utils.view.dialog.timepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class SimpleTimePickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept for show(), which casts it to Activity, so every constructor must receive an Activity
     * context or show() throws ClassCastException.
     */
    private Context mContext;
    private Button bOk;
    private Button bCancel;
    private TimePicker picker;
    private OnSimpleDialogListener listener;

    public SimpleTimePickerDialog(@NonNull Context context) {
        super(context);
        initDialog(context);
    }

    public SimpleTimePickerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initDialog(context);
    }

    protected SimpleTimePickerDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_time) {
            // Dismissing does not reset the picker, so the time read next is still the one the
            // user chose.
            dismiss();
            if (listener != null) {
                listener.onPositiveClick(getTimeStringFromPicker());
            }
        } else if (v.getId() == R.id.cancel_button) {
            dismiss();
        }
    }

    private void initDialog(Context context) {
        this.mContext = context;
        setCancelable(true);
        setContentView(R.layout.dialog_simple_time_picker);
        bOk = findViewById(R.id.set_time);
        bCancel = findViewById(R.id.cancel_button);
        bCancel.setSelected(true);
        bOk.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        picker = findViewById(R.id.timepicker);
        picker.setIs24HourView(true);
        picker.setCurrentHour(0);
        picker.setCurrentMinute(0);
        // Stops the picker's number fields from taking focus, so they cannot raise the soft
        // keyboard and values change only by scrolling.
        picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        //set transparent state
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private String getTimeStringFromPicker() {
        return getTimeStringFromInt(picker.getCurrentHour(), picker.getCurrentMinute());
    }

    public void show(boolean isDestroyed, @NonNull OnSimpleDialogListener listener) {
        if (((Activity) mContext).isDestroyed()) {
            return;
        }
        // If either check returns early, the earlier listener stays in place and nothing is shown.
        if (isDestroyed) {
            return;
        }
        this.listener = listener;
        show();
    }

    /**
     * Pads each part to two digits, e.g. hour 9 and minute 5 give "09:05".
     */
    private String getTimeStringFromInt(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    public interface OnSimpleDialogListener {
        void onPositiveClick(String time);
    }
}

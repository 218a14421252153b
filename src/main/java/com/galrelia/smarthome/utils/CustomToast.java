/*
 * Builds a toast from the toast_custom layout, colours its background and icon according to
 * TypeToast, and hands it to ToastQueue instead of showing it here. makeText returns the queued
 * ToastCustom, or null when there is no activity or building the view throws.
 */
package com.galrelia.smarthome.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.ui.toast.ToastCustom;
import com.galrelia.smarthome.ui.toast.ToastQueue;

public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    private static final long LONG = 6000l;
    private static final long SHORT = 3000l;

    /**
     * The duration is passed straight to ToastCustom; the LONG and SHORT constants here are not
     * used by this method.
     */
    public static ToastCustom makeText(Activity activity, String message, int duration, TypeToast type) {
        if (activity == null) {
            return null;
        }

        LogUtils.d("ToastCustom", "makeText message: " + message);
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.toast_custom, null, false);
            ToastCustom toast = new ToastCustom(activity, view);
            toast.setDuration(duration);
            toast.setMessage(message);

            //Get text view from view
            TextView textToast = view.findViewById(R.id.textMessage);
            //Get relative layout from view
            RelativeLayout backgroundToast = view.findViewById(R.id.bg_toast);
            //Get image from view
            ImageView imgToast = view.findViewById(R.id.imgToast);

            //Set message for text view
            textToast.setText(message);
            //Set layout base by type
            switch (type) {
                case ERROR: {
                    backgroundToast.setBackgroundResource(R.drawable.error_shape);
                    imgToast.setImageResource(R.drawable.ic_toast_warning);
                    break;
                }
                case SUCCESS: {
                    backgroundToast.setBackgroundResource(R.drawable.success_shape);
                    imgToast.setImageResource(R.drawable.ic_toast_correct);
                    break;
                }
                case WARNING: {
                    backgroundToast.setBackgroundResource(R.drawable.warning_shape);
                    imgToast.setImageResource(R.drawable.ic_toast_correct);
                    break;
                }
            }

            // The toast goes to ToastQueue, and this method never calls show itself.
            ToastQueue.getInstance().enqueue(toast);
            return toast;

        } catch (Exception e) {
            LogUtils.d("ToastCustom", e.toString());

        }
        return null;
    }

    public enum TypeToast {
        SUCCESS, ERROR, WARNING
    }
}

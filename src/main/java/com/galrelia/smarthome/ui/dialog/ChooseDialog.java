/*
 * Shows a two-button confirm/cancel dialog with an optional HTML warning line. Each newInstance
 * variant stores the title and message in the arguments, plus either an isIr flag or custom labels
 * for both buttons. onCreateView reads these and wires each button to dismiss and then call
 * onConfirmed or onCancel. A tap on the wrap_content frame dismisses without calling either
 * method. The warning text comes from setWarningMsg and must be set before the view is created,
 * since displayInfo reads it only once.
 */
package com.galrelia.smarthome.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrelia.smarthome.R;

public class ChooseDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MSG = "msg";
    private static final String BTN_POS = "pos";
    private static final String BTN_NAV = "nav";
    private static final String ISIR = "isIr";
    /**
     * Like the warning text, this is kept only in a field, so a system-recreated instance has no
     * listener and no warning.
     */
    public OnConfirmListener mRemoveDeviceListener;
    private TextView mTitle;
    private TextView mMsg;
    // Warning
    private TextView mMsgWarning;
    private String mWarningData = "";

    public static ChooseDialog newInstance(final String title, final String msg) {
        ChooseDialog dialog = new ChooseDialog();
        final Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MSG, msg);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public static ChooseDialog newInstance(final String title, final String msg, final Boolean isIr) {
        ChooseDialog dialog = new ChooseDialog();
        final Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MSG, msg);
        // isIr is unboxed by putBoolean, so passing null throws a NullPointerException.
        args.putBoolean(ISIR, isIr);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public static ChooseDialog newInstance(final String title, final String msg, final String btnPos, final String btnNav) {
        ChooseDialog dialog = new ChooseDialog();
        final Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MSG, msg);
        args.putString(BTN_POS, btnPos);
        args.putString(BTN_NAV, btnNav);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public void setOnConfirmListener(final OnConfirmListener listener) {
        this.mRemoveDeviceListener = listener;
    }

    public void setWarningMsg(final String data) {
        mWarningData = data;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Window window = getDialog().getWindow();
        window.getAttributes();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width, height wraps the content
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_dialog, container, false);
        final FrameLayout vgOne = view.findViewById(R.id.wrap_content);
        // This close path calls neither onConfirmed nor onCancel.
        vgOne.setOnClickListener(v -> {
            dismiss();
        });
        final Bundle bundle = getArguments();
        final Boolean isIr = bundle.getBoolean(ISIR, false);
        final Button buttonOne = view.findViewById(R.id.ok_button);
        // The isIr label is applied first, so a non-empty custom positive label set below would
        // replace it; no factory sets both.
        if (isIr) {
            buttonOne.setText(R.string.learn_button);
        }
        buttonOne.setOnClickListener(v -> {
            dismiss();
            if (mRemoveDeviceListener != null) {
                mRemoveDeviceListener.onConfirmed();
            }
        });
        final Button buttonTwo = view.findViewById(R.id.cancel_button);
        buttonTwo.setOnClickListener(v -> {
            dismiss();
            if (mRemoveDeviceListener != null) {
                mRemoveDeviceListener.onCancel();
            }
        });
        mTitle = view.findViewById(R.id.title);
        mMsg = view.findViewById(R.id.msg);
        mMsgWarning = view.findViewById(R.id.msg_warning);
        if (bundle != null) {
            final String title = bundle.getString(TITLE, "");
            final String msg = bundle.getString(MSG, "");
            final String btnName = bundle.getString(BTN_POS, "");
            final String btnNav = bundle.getString(BTN_NAV, "");
            // Empty or missing labels keep the text already on the buttons.
            if (!btnName.equals("")) buttonOne.setText(btnName);
            if (!btnNav.equals("")) buttonTwo.setText(btnNav);
            displayInfo(title, msg);
        }
        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, final String tag) {
        // A commit after the host saved its state throws and is only logged, so the dialog does
        // not appear.
        try {
            final FragmentTransaction trans = manager.beginTransaction();
            trans.add(this, tag);
            trans.commit();
        } catch (Exception ex) {
            Log.d("ABSDIALOGFRAG", "Exception", ex);
        }
    }

    private void displayInfo(final String title, final String msg) {
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            mMsg.setText(msg);
        }
        // The warning stays hidden unless text was supplied. The text is parsed as HTML, so tags
        // like <b> are rendered rather than shown.
        if (!TextUtils.isEmpty(mWarningData)) {
            mMsgWarning.setVisibility(View.VISIBLE);
            mMsgWarning.setText(Html.fromHtml(mWarningData));
        }
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public interface OnConfirmListener {
        void onConfirmed();

        void onCancel();
    }
}

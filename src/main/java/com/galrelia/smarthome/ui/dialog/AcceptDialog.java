/*
 * Shows a one-button message dialog that the user can only leave through its button. newInstance
 * packs the title, message and button label into the fragment arguments, and onCreateView reads
 * them back. The button dismisses the dialog before notifying a DialogConfirmListener. show adds
 * the fragment through its own transaction and logs any failure rather than rethrowing it.
 */
package com.galrelia.smarthome.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class AcceptDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MSG = "msg";
    private static final String BTN_POS = "pos";
    /**
     * Held only in this field, not in the arguments, so an instance recreated by the system starts
     * with no listener and the button just dismisses.
     */
    public DialogConfirmListener mDialogConfirmListener;
    private TextView mTitle;
    private TextView mMsg;

    public static AcceptDialog newInstance(final String title, final String msg, final String btnPos) {
        AcceptDialog dialog = new AcceptDialog();
        final Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MSG, msg);
        args.putString(BTN_POS, btnPos);
        dialog.setArguments(args);
        // Makes the dialog ignore the back key and outside touches.
        dialog.setCancelable(false);
        return dialog;
    }


    public void setConfirmListener(final DialogConfirmListener listener) {
        this.mDialogConfirmListener = listener;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getDialog() must be non-null here. The transparent window background lets only the
        // inflated layout's own background show.
        final Window window = getDialog().getWindow();
        window.getAttributes();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width, height wraps the content
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_confirm, container, false);
        final FrameLayout vgOne = view.findViewById(R.id.wrap_content);
        final Button buttonOne = view.findViewById(R.id.ok_button);
        buttonOne.setOnClickListener(v -> {
            dismiss();
            if (mDialogConfirmListener != null) {
                mDialogConfirmListener.onConfirmed();
            }
        });
        mTitle = view.findViewById(R.id.title);
        mMsg = view.findViewById(R.id.msg);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            final String title = bundle.getString(TITLE, "");
            final String msg = bundle.getString(MSG, "");
            final String btnName = bundle.getString(BTN_POS, "");
            // Bundle.getString returns the empty default for a missing or null label, so either
            // case keeps the layout's own button text.
            if (!btnName.equals("")) buttonOne.setText(btnName);
            displayInfo(title, msg);
        }
        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, final String tag) {
        try {
            // commit() throws IllegalStateException once the host has saved its state. That
            // exception is caught and logged, and the dialog is then not shown.
            final FragmentTransaction trans = manager.beginTransaction();
            trans.add(this, tag);
            trans.commit();
        } catch (Exception ex) {
            Log.d(AcceptDialog.class.getSimpleName(), "Exception", ex);
        }
    }

    private void displayInfo(final String title, final String msg) {
        // An empty title or message keeps the layout text; the other is still set.
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            mMsg.setText(msg);
        }
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public interface DialogConfirmListener {
        void onConfirmed();
    }

    
}

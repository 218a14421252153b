/*
 * Shows a progress dialog that a nested Builder sets up with an optional title, message, cancel
 * button and progress bar, using one of two layouts. show records when it started and posts a
 * delayed message; the handler dismisses the dialog if it has been showing for more than 60
 * seconds, and dismiss drops any pending messages. startScanZigbee runs a countdown that writes
 * the seconds left into the message view, then tells the listener and dismisses. onStop clears the
 * listener and cancels the countdown, so a listener set before one showing does not carry over to
 * the next.
 */
package com.galrelia.smarthome.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class ProcessDialog extends Dialog {

    private final static String TAG = "ProcessDialog";
    /**
     * Self-dismiss limit in milliseconds: 60 seconds.
     */
    private final int TIME_OUT = 60 * 1000;
    private final static int TIME_PERIOD = 1000;
    /**
     * Message id the handler uses for the timeout check.
     */
    private final int MSG_DIALOG_TIME_OUT = 101;

    /**
     * Set by show; the handler measures the time shown from it.
     */
    private long startShowTime = 0;
    private Handler mHandler;

    private CountDownTimer mCountDownTimer;

    private String message;
    private boolean showCancelBtn = false;

    private boolean showOnlyProgressBar = false;
    private boolean showProgressBar = true;
    private String cancelText = "";
    private CancelActionListener mCancelActionListener;
    private TextView mTxtMsg;
    private String title = "";

    public ProcessDialog(Context context, Builder builder) {
        super(context);
        // The handler is created without a looper argument, so it uses the looper of the thread
        // that builds the dialog.
        mHandler = new Handler(msg -> {
            if (msg.what == MSG_DIALOG_TIME_OUT && isShowing()) {
                // The message is delivered about 1.2 s after the limit, so this check passes on
                // the first delivery after a normal show.
                if (System.currentTimeMillis() - startShowTime > TIME_OUT) {
                    dismiss();
                    LogUtils.d(TAG, "dialog timeout => self dismiss");
                }
            }
            // Returning false lets the Handler run its own handleMessage after this callback.
            return false;
        });
        this.message = builder.message;
        this.showCancelBtn = builder.showCancelBtn;
        this.showOnlyProgressBar = builder.showOnlyProgressBar;
        // Builder booleans default to false, so the progress bar stays hidden unless the builder
        // turns it on.
        this.showProgressBar = builder.showProgressBar;
        this.title = builder.title;
        this.cancelText = builder.txtCancel;
    }

    public interface CancelActionListener {
        void onCancelPress();

        default void onFinishScan() {
        }
    }

    public void setCancelActionListener(CancelActionListener listener) {
        mCancelActionListener = listener;
    }

    @Override
    public void show() {
        startShowTime = System.currentTimeMillis();
        // Delay is TIME_OUT plus 2%: 60000 + 1200 = 61200 ms, a margin past the 60000 ms check in
        // the handler.
        mHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIME_OUT, TIME_OUT + (long) (TIME_OUT * 0.02));
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        FrameLayout mLoadingLayout;
        ProgressBar mProgressBar;

        // requireNonNull throws if the dialog has no window, before the window calls below.
        Objects.requireNonNull(window).getAttributes();

        // A transparent window background lets the layout draw its own background; the width fills
        // the screen and the height wraps the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // In only-progress mode a different layout is used, and the method returns below before it
        // looks up the progress bar, cancel button, title or message views.
        if (showOnlyProgressBar) {
            setContentView(R.layout.fragment_process_dialog);
        } else {
            setContentView(R.layout.fragment_process);
        }

        mLoadingLayout = findViewById(R.id.root_layout);
        // Tapping the root closes the dialog only when no cancel button is configured.
        mLoadingLayout.setOnClickListener(v -> {
            if (!showCancelBtn) {
                dismiss();
            }
        });

        if (showOnlyProgressBar) {
            // mTxtMsg stays null on this path, so the countdown's onTick shows no text.
            return;
        }

        mProgressBar = findViewById(R.id.progressbar);
        Button mCancelBtn = findViewById(R.id.cancel_action);
        mCancelBtn.setOnClickListener(v -> {
            // The countdown is cancelled so its onFinish does not call onFinishScan after the user
            // cancelled. The listener is kept first, as dismiss runs onStop, which clears it.
            CancelActionListener listener = mCancelActionListener;
            dismiss();
            if (this.mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = null;
            if (listener != null) {
                listener.onCancelPress();
            }
        });
        mTxtMsg = findViewById(R.id.msg_progress);
        TextView dialogTitle = findViewById(R.id.title);

        //set title, message, text for cancel button
        if (!TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            mTxtMsg.setVisibility(View.VISIBLE);
            mTxtMsg.setText(message);
        } else {
            mTxtMsg.setVisibility(View.GONE);
        }

        // An empty cancel text keeps the button text from the layout.
        if (!TextUtils.isEmpty(cancelText)) {
            mCancelBtn.setText(cancelText);
        }

        if (!showCancelBtn) {
            mCancelBtn.setVisibility(View.GONE);
        }

        if (!showProgressBar) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * timeout is in seconds: 30 gives a 30000 ms countdown that ticks every 1000 ms. A call made
     * while a countdown exists is ignored.
     */
    public void startScanZigbee(int timeout) {
        //Counts down the given number of seconds, showing the time left, then dismisses the dialog
        if (mCountDownTimer == null) {
            mCountDownTimer = new CountDownTimer(timeout * 1000, TIME_PERIOD) {
                @Override
                public void onTick(long l) {
                    if (mTxtMsg != null) {
                        // Shows whole seconds left, truncated: 29999 ms becomes "29s".
                        mTxtMsg.setText(l / 1000 + "s");
                    }
                }

                @Override
                public void onFinish() {
                    // The listener is told before the dialog is dismissed, since onStop clears it
                    // during dismissal.
                    if (mCancelActionListener != null) {
                        mCancelActionListener.onFinishScan();
                    }

                    // Any error from dismissing is caught and logged rather than thrown from the
                    // timer callback.
                    try {
                        if (isShowing()) {
                            dismiss();
                        }
                    } catch (Exception e) {
                        LogUtils.e("Dismiss Error");
                    }

                }
            }.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the listener here means a later countdown finish or cancel press cannot reach
        // it after the dialog stops.
        this.mCancelActionListener = null;
        if (this.mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes the pending timeout message so it cannot act after this dismissal.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public static class Builder {
        /**
         * The context is held weakly, so build returns null once it has been collected.
         */
        private WeakReference<Context> mContext;
        private String message;
        private boolean showCancelBtn;

        private boolean showOnlyProgressBar;
        private boolean showProgressBar;
        private String txtCancel;
        private String title;

        public Builder(Context mContext) {
            this.mContext = new WeakReference<>(mContext);
        }

        public Builder setMsg(String message) {
            this.message = message;
            return this;
        }

        public Builder showCancelButton(boolean isShow) {
            this.showCancelBtn = isShow;
            return this;
        }

        public Builder showProgressBar(boolean isShow) {
            this.showProgressBar = isShow;
            return this;
        }

        /**
         * Sets showProgressBar to the same value: showProgressBar(true) followed by
         * showOnlyProgressBar(false) leaves the progress bar hidden.
         */
        public Builder showOnlyProgressBar(boolean isShow) {
            this.showProgressBar = isShow;
            this.showOnlyProgressBar = isShow;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelText(String text) {
            this.txtCancel = text;
            return this;
        }

        public ProcessDialog build() {
            if (this.mContext.get() != null) {
                return new ProcessDialog(this.mContext.get(), this);
            } else {
                return null;
            }
        }
    }
}

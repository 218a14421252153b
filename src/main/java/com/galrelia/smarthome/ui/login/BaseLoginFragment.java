/*
 * Base for login-flow fragments that must be hosted by LoginActivity, since several methods cast
 * the host to it. On API 23 and above, the subclass's dark-mode choice is passed to the activity
 * to theme the system bars. It also gives each fragment a Handler and small view helpers.
 */
package com.galrelia.smarthome.ui.login;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrelia.smarthome.R;

public abstract class BaseLoginFragment extends Fragment {

    protected Handler mHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((LoginActivity) requireActivity()).setSystemBarTheme(getDarkMode());
        }
    }

    protected abstract boolean getDarkMode();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes all pending callbacks and messages, so nothing a subclass posted
        // runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void setMarginStatusBar(@NonNull View view, @IdRes int id) {
        View statusBar = view.findViewById(id);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        // Gives the placeholder view the status bar's height, so content laid out below it is not
        // covered.
        params.height = ((LoginActivity) requireActivity()).getStatusBarHeight();
        statusBar.setLayoutParams(params);
    }

    protected void setTitle(@NonNull View view, String str) {
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(str);
    }

    protected void backFragment() {
        requireActivity().onBackPressed();
    }
}

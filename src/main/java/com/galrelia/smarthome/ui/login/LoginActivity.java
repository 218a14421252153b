/*
 * Hosts the login flow in R.id.login_content, starting with a LoginFragment under the tag
 * Oauth2LoginFragment2. On first creation and on each new intent, it resets to that fragment and
 * clears the local database tables; first creation also stops the singleton service. A
 * soft-keyboard listener is registered in onCreate and removed in onDestroy. It forwards keyboard
 * show and hide events to whichever of three tagged login fragments is visible.
 */
package com.galrelia.smarthome.ui.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.database.DeleteTableService;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.openid.LoginFragment;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.KeyboardUtils;

public class LoginActivity extends BaseActivity {
    public static final int REQUEST_CODE = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs only on first creation. After a configuration change the fragment manager restores
        // the fragment itself, and repeating this would replace it and clear the tables.
        if (savedInstanceState == null) {
            FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), new LoginFragment(), R.id.login_content, false, false, "Oauth2LoginFragment2");
            DeleteTableService.INSTANCE.deleteAllTable(getApplication());
            AppUtils.stopSingletonService(this);
        }
        KeyboardUtils.addKeyboardToggleListener(this, keyboardCallback);
    }

    /**
     * Each fragment is looked up by tag on its own, so the event reaches every one that is
     * visible. A missing fragment, or one of another class, fails the instanceof check, which also
     * covers null. ForgetPasswordFragment gets two thirds of the height in integer math, e.g. 900
     * * 2 / 3 = 600.
     */
    private KeyboardUtils.SoftKeyboardToggleListener keyboardCallback = (isShown, keyboardHeight) -> {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("Oauth2LoginFragment2");
        if (fragment instanceof LoginFragment
                && fragment.isVisible()) {
            if (isShown) {
                ((LoginFragment) fragment).showUIWhenShowKeyboard(keyboardHeight);
            } else {
                ((LoginFragment) fragment).hideUIWhenShowKeyboard();
            }
        }
        final Fragment forgotPasswordFragment = getSupportFragmentManager().findFragmentByTag("ForgetPasswordFragment");
        if (forgotPasswordFragment instanceof ForgetPasswordFragment
                && forgotPasswordFragment.isVisible()) {
            if (isShown) {
                ((ForgetPasswordFragment) forgotPasswordFragment).showUIWhenShowKeyboard(keyboardHeight * 2 / 3);
            } else {
                ((ForgetPasswordFragment) forgotPasswordFragment).hideUIWhenShowKeyboard();
            }
        }
        final Fragment submitOtpFragment = getSupportFragmentManager().findFragmentByTag("SubmitOtpFragment");
        if (submitOtpFragment instanceof SubmitOtpFragment
                && submitOtpFragment.isVisible()) {
            if (isShown) {
                ((SubmitOtpFragment) submitOtpFragment).showUIWhenShowKeyboard(keyboardHeight);
            } else {
                ((SubmitOtpFragment) submitOtpFragment).hideUIWhenShowKeyboard();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed on every destroy, matching the registration made on every creation.
        KeyboardUtils.removeKeyboardToggleListener(keyboardCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, this path does not stop the singleton service. It always puts a fresh
        // LoginFragment in the container, whatever was shown there.
        FragmentUtils.INSTANCE.replaceFragment(getSupportFragmentManager(), new LoginFragment(), R.id.login_content, false, false, "Oauth2LoginFragment2");
        DeleteTableService.INSTANCE.deleteAllTable(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the shared project-filter flag each time the login screen comes back to the
        // foreground.
        BaseActivity.Companion.setProjectFiltered(false);
    }

    @Override
    public DeviceEntity getDevice() {
        // The login screen has no associated device, so callers of getDevice must handle null
        // here.
        return null;
    }
}

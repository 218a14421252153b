// Stand-in for com.an.biometric (a fingerprint prompt library), which no registry serves: only what the app calls.
// A sign-in device, not rebuilt: there is no fingerprint sensor here, so authenticate answers, as the
// library does on such a phone, that the SDK is too old or that biometric authentication is not supported
// or not available. It never reports a success.
package com.an.biometric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BiometricManager {
    private final Context context;
    private BiometricCallback callback;

    private BiometricManager(BiometricBuilder builder) {
        context = builder.context;
    }

    public void authenticate(BiometricCallback callback) {
        this.callback = callback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onSdkVersionNotSupported();
        } else if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            callback.onBiometricAuthenticationNotSupported();
        } else {
            callback.onBiometricAuthenticationNotAvailable();
        }
    }

    public void cancelAuthentication() {
        callback = null;
    }

    public static class BiometricBuilder {
        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String text) {
            this.negativeButtonText = text;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}

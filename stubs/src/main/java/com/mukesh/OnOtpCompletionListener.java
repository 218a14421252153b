// Stand-in for OtpView (com.mukesh, android-otpview-pinview), which no registry serves: only what the app calls.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}

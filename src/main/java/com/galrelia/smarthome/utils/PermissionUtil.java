/*
 * Requests Android runtime permissions through RxPermissions and reports the outcome to a single
 * listener that is set beforehand. The fragment given at construction is preferred as the host and
 * the activity is used otherwise; with neither, a request returns without any callback. Both
 * request methods ignore the returned subscription. requestPermission reports once for the whole
 * set, while requestPermission1 reports once per permission.
 */
package com.galrelia.smarthome.utils;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionUtil {
    /**
     * May stay null, and each callback checks it, so results are dropped when no listener is set.
     */
    private PermissionResult mResult;
    private Fragment mFragment;
    private static PermissionUtil instance;
    private AppCompatActivity mActivity;

    public PermissionUtil(Fragment fragment) {
        this.mFragment = fragment;
    }

    public PermissionUtil(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    public void setPermissionResult(PermissionResult permissionResult) {
        this.mResult = permissionResult;
    }

    @SuppressLint("CheckResult")
    public void requestPermission(String[] permission) {
        RxPermissions rxPermissions = null;
        if (mFragment != null) {
            rxPermissions = new RxPermissions(mFragment);
        }
        if (mActivity != null && rxPermissions == null) {
            rxPermissions = new RxPermissions(mActivity);
        }
        if (rxPermissions == null) {
            return;
        }
        // request emits one boolean that is true only when every permission in the array is
        // granted, so any single denial goes to onError.
        rxPermissions.request(permission).subscribe(granted -> {
            if (granted) {
                if (mResult != null) {
                    mResult.onGrantedAll();
                }
            } else {
                if (mResult != null) {
                    mResult.onError();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    public void requestPermission1(String[] permission) {
        RxPermissions rxPermissions = null;
        if (mFragment != null) {
            rxPermissions = new RxPermissions(mFragment);
        }
        if (mActivity != null && rxPermissions == null) {
            rxPermissions = new RxPermissions(mActivity);
        }
        if (rxPermissions == null) {
            return;
        }

        // requestEach emits one result per permission, so an array of three can call onGrantedAll
        // up to three times and can mix callbacks, for example two grants and one onError.
        rxPermissions.requestEach(permission)
                .subscribe(permission1 -> {
                    if (permission1.granted) {
                        // Permission is granted
                        if (mResult != null) {
                            mResult.onGrantedAll();
                        }
                    } else if (permission1.shouldShowRequestPermissionRationale) {
                        if (mResult != null) {
                            mResult.onError();
                        }
                        // Denied permission without ask never again
                    } else {
                        if (mResult != null) {
                            // The never-ask-again case is reported only to listeners that
                            // implement PermissionResult1; a plain PermissionResult receives
                            // nothing for it.
                            if (mResult instanceof PermissionResult1) {
                                ((PermissionResult1) mResult).everChooseDidNotAskAgain();
                            }
                        }
                        // Denied permission with ask never again
                    }
                });
    }

    public interface PermissionResult {
        void onGrantedAll();

        void onError();
    }

    public interface PermissionResult1 extends PermissionResult {
        void everChooseDidNotAskAgain();
    }


}

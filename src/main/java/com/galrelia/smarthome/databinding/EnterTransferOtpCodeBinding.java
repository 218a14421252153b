/*
 * Binding for the enter_transfer_otp_code layout, exposing its OtpView as a field. Every inflate
 * overload ends in ViewDataBinding.inflateInternal with that layout id, filling in the default
 * DataBindingComponent when none is given, and bind wraps a view that is already inflated.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.mukesh.OtpView;
import com.galrelia.smarthome.R;

public abstract class EnterTransferOtpCodeBinding extends ViewDataBinding {
  @NonNull
  public final OtpView otpView;

  protected EnterTransferOtpCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      OtpView otpView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.otpView = otpView;
  }

  @NonNull
  public static EnterTransferOtpCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnterTransferOtpCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true and root is non-null, the inflated view is added to root;
    // otherwise root only supplies layout parameters.
    return ViewDataBinding.<EnterTransferOtpCodeBinding>inflateInternal(inflater, R.layout.enter_transfer_otp_code, root, attachToRoot, component);
  }

  @NonNull
  public static EnterTransferOtpCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnterTransferOtpCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so the root view comes back detached and without parent layout
    // parameters.
    return ViewDataBinding.<EnterTransferOtpCodeBinding>inflateInternal(inflater, R.layout.enter_transfer_otp_code, null, false, component);
  }

  public static EnterTransferOtpCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EnterTransferOtpCodeBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from this layout, because the result is cast to this type.
    return (EnterTransferOtpCodeBinding)bind(component, view, R.layout.enter_transfer_otp_code);
  }
}

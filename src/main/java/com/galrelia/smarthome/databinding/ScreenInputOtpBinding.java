/*
 * Holds the three included-layout bindings of the screen_input_otp layout and the static ways to
 * create the binding. The inflate overloads go through ViewDataBinding.inflateInternal and the
 * bind overloads go through ViewDataBinding.bind, both with R.layout.screen_input_otp.
 * DataBindingUtil's default component is filled in when none is given. The protected constructor
 * takes the resolved child bindings from a subtype and fixes them in final fields.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenInputOtpBinding extends ViewDataBinding {
  @NonNull
  public final EnterTransferOtpCodeBinding loEnterOtp;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  /**
   * Parameters come in the order loEnterOtp, loGreenBottomBtn, loHeader. This differs from the
   * order in which the includes fill the tree's slots, so callers must match arguments by type,
   * not by position.
   */
  protected ScreenInputOtpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EnterTransferOtpCodeBinding loEnterOtp, LayoutBottomButtonBinding loGreenBottomBtn,
      LayoutHeaderBlackBinding loHeader) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loEnterOtp = loEnterOtp;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
  }

  @NonNull
  public static ScreenInputOtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ScreenInputOtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenInputOtpBinding>inflateInternal(inflater, R.layout.screen_input_otp, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenInputOtpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ScreenInputOtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the root comes back detached for the caller to
    // place.
    return ViewDataBinding.<ScreenInputOtpBinding>inflateInternal(inflater, R.layout.screen_input_otp, null, false, component);
  }

  public static ScreenInputOtpBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ScreenInputOtpBinding bind(@NonNull View view, @Nullable Object component) {
    return (ScreenInputOtpBinding)bind(component, view, R.layout.screen_input_otp);
  }
}

/*
 * Declares the binding type for the successful-transfer screen: two included-layout bindings, the
 * header and the green bottom button, plus the detail text view, all fixed when a subclass
 * constructor runs. The static factories inflate R.layout.screen_transfer_successful or wrap a
 * view already inflated from it, each one reaching the base class's inflateInternal or bind. The
 * overloads without a component use DataBindingUtil's default one.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenTransferSuccessfulBinding extends ViewDataBinding {
  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final TextView tvTransferSuccessDetail;

  protected ScreenTransferSuccessfulBinding(Object _bindingComponent, View _root, int _localFieldCount, LayoutBottomButtonBinding loGreenBottomBtn, LayoutHeaderBlackBinding loHeader, TextView tvTransferSuccessDetail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.tvTransferSuccessDetail = tvTransferSuccessDetail;
  }

  @NonNull
  public static ScreenTransferSuccessfulBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, the inflated tree is added to root at once; with false, root, if
    // given, only supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferSuccessfulBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenTransferSuccessfulBinding>inflateInternal(inflater, R.layout.screen_transfer_successful, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenTransferSuccessfulBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferSuccessfulBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ScreenTransferSuccessfulBinding>inflateInternal(inflater, R.layout.screen_transfer_successful, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout instead of inflating a new one.
   */
  public static ScreenTransferSuccessfulBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenTransferSuccessfulBinding bind(@NonNull View view, @Nullable Object component) {
    return (ScreenTransferSuccessfulBinding)bind(component, view, R.layout.screen_transfer_successful);
  }
}

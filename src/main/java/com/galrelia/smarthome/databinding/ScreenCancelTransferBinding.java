/*
 * Exposes the views of screen_cancel_transfer as typed fields: four text views and a plain view,
 * vVertical. The inflate and bind overloads all end in ViewDataBinding.inflateInternal or bind
 * with that layout id, and they pass DataBindingUtil.getDefaultComponent() when no component is
 * given. The fields are final and set only in the constructor, so one binding object always refers
 * to a single inflated view tree.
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

public abstract class ScreenCancelTransferBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView55;

  @NonNull
  public final TextView tvAgreeCancel;

  @NonNull
  public final TextView tvErrorDescription;

  @NonNull
  public final TextView tvStay;

  /**
   * Typed as View, not a subclass, so only View methods are available on it.
   */
  @NonNull
  public final View vVertical;

  /**
   * The subclass passes 0 for _localFieldCount, because no fields of this layout are observed.
   */
  protected ScreenCancelTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView55, TextView tvAgreeCancel, TextView tvErrorDescription, TextView tvStay,
      View vVertical) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView55 = textView55;
    this.tvAgreeCancel = tvAgreeCancel;
    this.tvErrorDescription = tvErrorDescription;
    this.tvStay = tvStay;
    this.vVertical = vVertical;
  }

  @NonNull
  public static ScreenCancelTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenCancelTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenCancelTransferBinding>inflateInternal(inflater, R.layout.screen_cancel_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenCancelTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenCancelTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the returned root gets no layout
    // parameters from a parent.
    return ViewDataBinding.<ScreenCancelTransferBinding>inflateInternal(inflater, R.layout.screen_cancel_transfer, null, false, component);
  }

  @NonNull
  public static ScreenCancelTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenCancelTransferBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of screen_cancel_transfer.
    return (ScreenCancelTransferBinding)bind(component, view, R.layout.screen_cancel_transfer);
  }
}

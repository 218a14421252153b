/*
 * Typed handle for the fragment_user_receive_transfer layout, carrying six child bindings, one per
 * included screen. Static factories either inflate the layout or bind a view already inflated from
 * it. Overloads without a component use DataBindingUtil's default and forward to the deprecated
 * overloads. Those pass R.layout.fragment_user_receive_transfer to ViewDataBinding to obtain the
 * concrete subclass, which stores the children through the protected constructor.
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

public abstract class FragmentUserReceiveTransferBinding extends ViewDataBinding {
  @NonNull
  public final ScreenAcceptTransferBinding screenAcceptTransfer;

  /**
   * screenBackCancel is typed as the cancel-transfer screen, the same type that
   * FragmentReturnHomeBinding uses for its field of that name.
   */
  @NonNull
  public final ScreenCancelTransferBinding screenBackCancel;

  @NonNull
  public final ScreenInputOtpBinding screenInputOtp;

  @NonNull
  public final LayoutNotifyErrorBinding screenNotify;

  @NonNull
  public final ScreenReceiveSuccessfulBinding screenReceiveSuccessful;

  @NonNull
  public final ScreenTransferFailureBinding screenTransferFailure;

  /**
   * The field count goes to the base class for change tracking; the six children are kept as
   * given.
   */
  protected FragmentUserReceiveTransferBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ScreenAcceptTransferBinding screenAcceptTransfer,
      ScreenCancelTransferBinding screenBackCancel, ScreenInputOtpBinding screenInputOtp,
      LayoutNotifyErrorBinding screenNotify,
      ScreenReceiveSuccessfulBinding screenReceiveSuccessful,
      ScreenTransferFailureBinding screenTransferFailure) {
    super(_bindingComponent, _root, _localFieldCount);
    this.screenAcceptTransfer = screenAcceptTransfer;
    this.screenBackCancel = screenBackCancel;
    this.screenInputOtp = screenInputOtp;
    this.screenNotify = screenNotify;
    this.screenReceiveSuccessful = screenReceiveSuccessful;
    this.screenTransferFailure = screenTransferFailure;
  }

  @NonNull
  public static FragmentUserReceiveTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component for callers that have none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUserReceiveTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is true the new view is added to root; if false, root only provides layout
    // parameters.
    return ViewDataBinding.<FragmentUserReceiveTransferBinding>inflateInternal(inflater, R.layout.fragment_user_receive_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentUserReceiveTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUserReceiveTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the returned root view stays detached.
    return ViewDataBinding.<FragmentUserReceiveTransferBinding>inflateInternal(inflater, R.layout.fragment_user_receive_transfer, null, false, component);
  }

  @NonNull
  public static FragmentUserReceiveTransferBinding bind(@NonNull View view) {
    // Binds with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUserReceiveTransferBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must come from fragment_user_receive_transfer, since that layout id picks the
    // binding class to cast.
    return (FragmentUserReceiveTransferBinding)bind(component, view, R.layout.fragment_user_receive_transfer);
  }
}

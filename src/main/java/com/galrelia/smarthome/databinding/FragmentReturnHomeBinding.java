/*
 * Typed handle for the fragment_return_home layout, exposing five child bindings for its included
 * screens plus static factories that inflate the layout or bind an existing view. The overloads
 * without a component fill in DataBindingUtil's default component and forward to the deprecated
 * overloads. Those overloads hand R.layout.fragment_return_home to ViewDataBinding, which builds
 * the concrete subclass. That subclass passes the children through the protected constructor.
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

public abstract class FragmentReturnHomeBinding extends ViewDataBinding {
  /**
   * Field names and types differ: screenAcceptTransfer holds the confirm-transfer screen, and
   * screenBackCancel holds the cancel-transfer screen.
   */
  @NonNull
  public final ScreenTransferConfirmTransferBinding screenAcceptTransfer;

  @NonNull
  public final ScreenCancelTransferBinding screenBackCancel;

  @NonNull
  public final LayoutNotifyErrorBinding screenNotify;

  @NonNull
  public final ScreenReturnReasonBinding screenReturnReason;

  @NonNull
  public final ScreenTransferSuccessfulBinding screenTransferSuccessful;

  /**
   * _localFieldCount goes straight to the base class, which sizes its change tracking from it.
   * Each child argument is stored as given.
   */
  protected FragmentReturnHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ScreenTransferConfirmTransferBinding screenAcceptTransfer,
      ScreenCancelTransferBinding screenBackCancel, LayoutNotifyErrorBinding screenNotify,
      ScreenReturnReasonBinding screenReturnReason,
      ScreenTransferSuccessfulBinding screenTransferSuccessful) {
    super(_bindingComponent, _root, _localFieldCount);
    this.screenAcceptTransfer = screenAcceptTransfer;
    this.screenBackCancel = screenBackCancel;
    this.screenNotify = screenNotify;
    this.screenReturnReason = screenReturnReason;
    this.screenTransferSuccessful = screenTransferSuccessful;
  }

  @NonNull
  public static FragmentReturnHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so callers need not pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentReturnHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the root argument only supplies layout parameters; with true, the
    // inflated view is also added to it.
    return ViewDataBinding.<FragmentReturnHomeBinding>inflateInternal(inflater, R.layout.fragment_return_home, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentReturnHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentReturnHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return ViewDataBinding.<FragmentReturnHomeBinding>inflateInternal(inflater, R.layout.fragment_return_home, null, false, component);
  }

  @NonNull
  public static FragmentReturnHomeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentReturnHomeBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of binding the view against fragment_return_home, so the view must have
    // been inflated from that layout.
    return (FragmentReturnHomeBinding)bind(component, view, R.layout.fragment_return_home);
  }
}

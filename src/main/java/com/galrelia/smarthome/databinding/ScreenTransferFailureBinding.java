/*
 * Holds the views of a transfer failure screen: two action texts and a reason text, with no
 * binding variables. An instance comes either from an inflate overload building
 * screen_transfer_failure or from bind on a view inflated from that layout. ViewDataBinding
 * returns the instance that fills the three fields. Overloads without a component argument pass
 * DataBindingUtil's default component.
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

public abstract class ScreenTransferFailureBinding extends ViewDataBinding {
  /**
   * Exposed for the caller to attach handling; the binding sets no listener.
   */
  @NonNull
  public final TextView tvBackToHomeManagement;

  /**
   * Exposed like the other action text, with no handling set here.
   */
  @NonNull
  public final TextView tvPerformTransferAgain;

  /**
   * No variable writes this text; callers set the reason directly.
   */
  @NonNull
  public final TextView tvReason;

  protected ScreenTransferFailureBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView tvBackToHomeManagement, TextView tvPerformTransferAgain, TextView tvReason) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvBackToHomeManagement = tvBackToHomeManagement;
    this.tvPerformTransferAgain = tvPerformTransferAgain;
    this.tvReason = tvReason;
  }

  @NonNull
  public static ScreenTransferFailureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferFailureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the inflated view takes layout params from root without being added
    // to it.
    return ViewDataBinding.<ScreenTransferFailureBinding>inflateInternal(inflater, R.layout.screen_transfer_failure, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenTransferFailureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferFailureBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent means the XML root's layout params are not resolved against any container.
    return ViewDataBinding.<ScreenTransferFailureBinding>inflateInternal(inflater, R.layout.screen_transfer_failure, null, false, component);
  }

  public static ScreenTransferFailureBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenTransferFailureBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from screen_transfer_failure.
    return (ScreenTransferFailureBinding)bind(component, view, R.layout.screen_transfer_failure);
  }
}

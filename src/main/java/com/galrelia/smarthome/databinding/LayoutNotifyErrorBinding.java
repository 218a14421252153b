/*
 * Holds the views of an error notice layout, a close image and an error description text, with no
 * binding variables. An instance comes either from an inflate overload building
 * layout_notify_error or from bind on a view inflated from that layout. In both cases
 * ViewDataBinding returns the subclass that fills the fields. Overloads without a component
 * argument pass DataBindingUtil's default component.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutNotifyErrorBinding extends ViewDataBinding {
  /**
   * Close control exposed as an ImageView; the binding sets no listener on it.
   */
  @NonNull
  public final ImageView btnClose;

  /**
   * No variable writes this text; callers set the description on the TextView directly.
   */
  @NonNull
  public final TextView tvErrorDescription;

  protected LayoutNotifyErrorBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView btnClose, TextView tvErrorDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnClose = btnClose;
    this.tvErrorDescription = tvErrorDescription;
  }

  @NonNull
  public static LayoutNotifyErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutNotifyErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the view takes layout params from root but is not added to it.
    return ViewDataBinding.<LayoutNotifyErrorBinding>inflateInternal(inflater, R.layout.layout_notify_error, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutNotifyErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutNotifyErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates without a parent, so layout params declared on the XML root are not resolved.
    return ViewDataBinding.<LayoutNotifyErrorBinding>inflateInternal(inflater, R.layout.layout_notify_error, null, false, component);
  }

  public static LayoutNotifyErrorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutNotifyErrorBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from layout_notify_error.
    return (LayoutNotifyErrorBinding)bind(component, view, R.layout.layout_notify_error);
  }
}
